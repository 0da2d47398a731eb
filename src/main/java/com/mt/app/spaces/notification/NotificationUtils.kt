package com.mt.app.spaces.notification

import android.app.Notification
import android.app.NotificationManager
import android.app.Person
import android.content.Context
import android.media.RingtoneManager
import android.os.Build
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.MailNotificationsHub
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.files.attach.AttachModel
import org.json.JSONObject

object NotificationUtils {

    private fun manager(): NotificationManager {
        return SpacesApp.getInstance().applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Removes every notification of the app, and with them the mail messages kept for redrawing
     * them.
     */
    @JvmStatic
    fun cancel() {
        manager().cancelAll()
        MailNotificationsHub.messagesByContacts.clear()
    }

    @JvmStatic
    fun cancel(tag: String?, id: Int) {
        manager().cancel(tag, id)
    }

    /**
     * Plays the default notification sound once (a message arrived in the open dialog).
     */
    @JvmStatic
    fun playNotification() {
        val context = SpacesApp.getInstance().applicationContext
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        RingtoneManager.getRingtone(context, uri)?.play()
    }

    /**
     * The picture a message notification shows: the preview of the message's first picture or
     * video attachment, or null when it has none.
     */
    @JvmStatic
    fun urlOfNotificationPicture(messageJson: JSONObject, contactJson: JSONObject): String? {
        if (!messageJson.has("attaches_widget")) return null
        val attaches = ArrayList<AttachModel>()
        Toolkit.getAttachmentsFromMail(messageJson.getJSONObject("attaches_widget"), attaches)
        return when (val attach = attaches.firstOrNull {
            it is AttachModel.PictureAttachModel || it is AttachModel.VideoAttachModel
        }) {
            is AttachModel.PictureAttachModel -> attach.picture?.showLink
            is AttachModel.VideoAttachModel -> attach.video?.previewPicture
            else -> null
        }
    }

    /**
     * Redraws the messaging notification of contact conId from messages (text and picture
     * entries), keeping its title, actions and intent. An empty list removes the notification.
     * The redraw is silent unless alert is true. Needs Android P; earlier it does nothing.
     */
    @JvmStatic
    @JvmOverloads
    fun updateMessagingNotification(
        conId: Long,
        notification: Notification,
        messages: List<MailNotificationsHub.Message>,
        alert: Boolean = false
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val context = SpacesApp.getInstance().applicationContext
        val nm = manager()
        // The shown notification is found the way the push commands find it: by the contact id.
        val tag = nm.activeNotifications.firstOrNull {
            it.id == conId.toInt() && it.groupKey.contains(conId.toString())
        }?.tag

        if (messages.isEmpty()) {
            nm.cancel(tag, conId.toInt())
            return
        }

        val extras = notification.extras
        val user = extras.getParcelable<Person>(Notification.EXTRA_MESSAGING_PERSON) ?: messages.first().person
        val style = Notification.MessagingStyle(user)
        style.conversationTitle = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
        style.isGroupConversation = extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false)
        for (m in messages) {
            val message = Notification.MessagingStyle.Message(m.text, m.time, m.person)
            if (m.imageUri != null) {
                message.setData("image/*", m.imageUri)
            }
            style.addMessage(message)
        }

        val builder = Notification.Builder.recoverBuilder(context, notification)
            .setStyle(style)
            .setOnlyAlertOnce(!alert)
        nm.notify(tag, conId.toInt(), builder.build())
    }
}
