/*
 * Turns an API response about an incoming mail message into a system notification for its sender.
 * It looks up the pushed message's preview by its nid, prepares the contact name and text, and
 * raises the launcher badge count. It then builds a NotificationObject that opens the dialog
 * screen for that contact. On Android P and later, unless no_big_picture is set, it attaches a
 * Person and records the message in MailNotificationsHub. If the message has a picture or video
 * attachment, the image is loaded into a NotificationPictureTarget kept on the command instead of
 * sending here; otherwise the notification is sent at once.
 */
package com.mt.app.spaces.notification.GCM.commands

import android.app.Person
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.classes.IconCountManager
import com.mt.app.spaces.classes.MailNotificationsHub
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.text.TextObject
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.mail.MessageModel
import com.mt.app.spaces.notification.NotificationObject
import me.leolin.shortcutbadger.ShortcutBadger
import org.json.JSONObject

/**
 * messageData is the pushed payload whose nid selects the entry in messages_preview; command holds
 * the picture target while the image loads.
 */
class MessageReceiveQueryCallback(
    private val messageData: JSONObject,
    private val act: Int,
    private val command: MessageReceiveCommand) : (Int, JSONObject) -> Unit {
    override fun invoke(code: Int, data: JSONObject) {
        // messages_preview and contact arrive as JSON strings, so each is parsed again; a missing
        // key or nid throws JSONException and nothing is shown.
        val messagesQuery = data.getString("messages_preview")
        val messagesJson = JSONObject(messagesQuery)
        val messageJson = messagesJson.getJSONObject(messageData.getString("nid"))

        val contactString = data.getString("contact")
        val contactJson = JSONObject(contactString)
        val username = contactJson.getString("name")
        val preparedName = TextObject(username).prepare()
        // Attachment-only messages show a localized label instead of text, and a message without
        // text gets an empty string.
        val text = when {
            messageJson.has("only_attaches") -> SpacesApp.s(R.string.attachment)
            else -> messageJson.optString("text", "")
        }
        val preparedText = TextObject(text).prepare()
        val spannable = SpannableString(preparedText)
        // The span starts at spannable.length - preparedText.length, which is 0, so the whole
        // attachment label is underlined; a 10-character label gets span 0..10.
        if(messageJson.has("only_attaches")){
            spannable.setSpan(UnderlineSpan(), spannable.length-preparedText.length, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // The badge counter is kept per contact under NEW_MESSAGE_<nid>. A SecurityException from
        // badge updating is caught, so the notification is still built and sent.
        val contactNid = contactJson.getInt("nid")
        try{
            IconCountManager.getInstance().incrCnt("NEW_MESSAGE_$contactNid")
            ShortcutBadger.applyCount(SpacesApp.getInstance(), IconCountManager.getInstance().count)
        }catch (e: SecurityException){
            e.printStackTrace()
        }
        // One notification a contact, under the contact's id: the edit, erase, read and reaction commands and
        // the reply service find it by that id.
        val notification = NotificationObject(
            SpacesApp.getInstance().applicationContext,
            null,
            contactNid,
            preparedName,
            spannable,
            "Новое сообщение от $preparedName",
            ""
        ).apply {
            setNotificationIntent(Intent(
                SpacesApp.getInstance().applicationContext,
                MailDialogActivity::class.java
            ).also {
                it.putExtra("data", ContactModel(contactJson))
                it.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            })
        }
        // A positive no_big_picture skips both the Person and the hub record, whatever the Android
        // version.
        if (data.has("no_big_picture") && data.optInt("no_big_picture", 0) > 0) {
            notification.setNoBigPicture(true)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val model = MessageModel(messageJson)
            // The contact is filled from the contact JSON so that its avatar bitmap can serve as
            // the Person icon.
            model.contact?.setAttributes(contactJson)
            val person = Person.Builder()
                .setIcon(
                    Icon.createWithBitmap(model.contact!!.avatarBitmap)
                )
                .setName(preparedName)
                .build()
            notification.setPerson(person)
            // The message is kept for redrawing the notification when it is edited, erased or reacted to.
            (MailNotificationsHub.messagesByContacts.get(contactNid) ?: ArrayList<MailNotificationsHub.Message>()
                .also { MailNotificationsHub.messagesByContacts.put(contactNid, it) })
                .add(MailNotificationsHub.Message(messageData.getLong("nid"), spannable, System.currentTimeMillis(), person))
        }
        // The first picture or video attachment supplies the notification image
        val picture = if(messageJson.has("attaches_widget")){
            val attaches = ArrayList<AttachModel>()
            Toolkit.getAttachmentsFromMail(
                messageJson.getJSONObject("attaches_widget"),
                attaches
            )
            // The first picture or video wins. A picture gives its showLink, a video its preview
            // picture, and any other attachment gives null.
            when (val attach = attaches.firstOrNull {
                it is AttachModel.PictureAttachModel || it is AttachModel.VideoAttachModel
            }) {
                is AttachModel.PictureAttachModel -> attach.picture!!.showLink
                is AttachModel.VideoAttachModel -> attach.video!!.previewPicture
                else -> null
            }
        }else{
            null
        }
        if (picture != null) {
            command.target = NotificationPictureTarget(notification)
            // The picture load is posted to the UI thread.
            SpacesApp.runUI {
                SpacesApp.loadPictureWithCommand(picture, command.target)
            }
        } else {
            notification.send()
        }
    }
}
