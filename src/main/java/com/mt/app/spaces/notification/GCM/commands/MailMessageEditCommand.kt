/*
 * Handles a push command for an edited mail message, on Android P and later only. It looks for an
 * active notification that belongs to the message's contact. If one exists, it fetches the message
 * again and rewrites that message's text in the contact's cached list in MailNotificationsHub. If
 * the message has a picture, the picture is loaded and cached, an image entry is put back into the
 * list, and the notification is rebuilt. Without a picture, the notification is rebuilt at once.
 */
package com.mt.app.spaces.notification.GCM.commands

import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.service.notification.StatusBarNotification
import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.MailNotificationsHub
import com.mt.app.spaces.classes.Picture
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.text.TextObject
import com.mt.app.spaces.models.mail.MessageModel
import com.mt.app.spaces.notification.GCM.GCMCommandInterface
import com.mt.app.spaces.notification.NotificationUtils
import org.json.JSONObject

class MailMessageEditCommand: GCMCommandInterface
{
    // Kept in a field so the load target outlives the onSuccess lambda; each edit that has a
    // picture replaces it.
    private var target: CustomTarget<Bitmap>? = null

    override fun execute(data: JSONObject)
    {
        // On devices below API 28 the command returns at once and nothing is changed.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return

        // The payload's "data" entry is a JSON string that must be parsed again; getString,
        // getLong and getJSONObject throw if a key is missing, and nothing here catches that.
        val secondaryData = JSONObject(data.getString("data"))
        val messageId = secondaryData.getLong("nid")
        val conId = secondaryData.getJSONObject("contact").getLong("nid")

        val nm = SpacesApp.getInstance().applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var statusBarNotification: StatusBarNotification? = null

        // A match needs the notification id to equal the contact id as an Int and the group key to
        // contain its digits. For example, conId 42 matches id 42 with a group key containing
        // "42". Only the first match is used.
        for(sbn in nm.activeNotifications)
        {
            if(sbn.id == conId.toInt() && sbn.groupKey.contains(conId.toString()))
            {
                statusBarNotification = sbn
                break
            }
        }

        if(statusBarNotification != null)
        {
            val requestParams = ApiParams()

            requestParams.put("Contact", conId)
            requestParams.put("MeSsages", messageId)
            requestParams.put("Con", 1)
            requestParams.put("Beacon", 1)
            requestParams.put("Read", 0)
            requestParams.put("Fromapp", 1)

            // Asks getMessagesByIds for this single message of this contact.
            val query = ApiQuery.post(ApiQuery.getAction("api/mail"), "getMessagesByIds", requestParams)

            val finalStatusBarNotification = statusBarNotification

            query.onSuccess { route, response ->
                val previewJson = response.getString("messages_preview")
                // messages_preview is itself a JSON string keyed by message id as text, so the id
                // is read again as a string to find the entry.
                val json = JSONObject(previewJson).getJSONObject(secondaryData.getString("nid"))

                // If the hub holds no list for this contact, the edit stops here and the
                // notification stays as it is.
                val newNotificationMessages = MailNotificationsHub.messagesByContacts[conId.toInt()] ?: return@onSuccess

                // The edited message's image entries are dropped; below, one is added again
                // while the message still has a picture.
                newNotificationMessages.removeIf { message -> message.id == messageId && message.imageUri != null }

                var messageIndex = -1
                var message: MailNotificationsHub.Message? = null
                // Every entry with this id gets the new text; messageIndex and message end up
                // pointing at the last such entry.
                newNotificationMessages.forEachIndexed { i, m ->
                    if(m.id == messageId)
                    {
                        val messageStr = json.optString("text", "")
                        val text = TextObject(messageStr).prepare()
                        val spannableText = SpannableString(text)
                        if(json.has("only_attaches"))
                            // The start works out to 0, because text and spannableText have the
                            // same length, so the whole text is underlined when the message has
                            // only attachments.
                            spannableText.setSpan(UnderlineSpan(), spannableText.length - text.length, spannableText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                        m.text = spannableText
                        messageIndex = i
                        message = m
                    }
                }

                val contactJson =  JSONObject(response.getString("contact"))
                val pictureUrl = NotificationUtils.urlOfNotificationPicture(json, contactJson)

                // With no picture URL, the text changes alone are pushed to the notification at
                // once.
                if(pictureUrl != null)
                {
                    target = object: CustomTarget<Bitmap>()
                    {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?)
                        {
                            // The bitmap is cached off the UI thread, and the notification update
                            // then returns to the UI thread.
                            SpacesApp.runBackground{
                                val uri = Picture.cacheBitmap(SpacesApp.getInstance().applicationContext, resource)
                                if(messageIndex > -1 && message != null)
                                {
                                    // The image entry goes right after the edited text entry, with
                                    // empty text and the same time and person.
                                    newNotificationMessages.add(messageIndex + 1, MailNotificationsHub.Message(message!!.id, "", message!!.time, message!!.person, uri))
                                }
                                else
                                {
                                    // If no text entry matched, the person is built from the
                                    // response JSON and the image entry is appended at the end
                                    // with the current time.
                                    val model = MessageModel()
                                    model.setAttributes(json)
                                    model.contact?.setAttributes(JSONObject(response.getString("contact")))

                                    newNotificationMessages.add(MailNotificationsHub.Message(messageId, "", System.currentTimeMillis(), model.person, uri))
                                }

                                SpacesApp.runUI{
                                    NotificationUtils.updateMessagingNotification(conId, finalStatusBarNotification.notification, newNotificationMessages)
                                }
                            }
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    }

                    SpacesApp.runUI{
                        // The load is started on the UI thread with the stored target.
                        SpacesApp.loadPictureWithCommand(Bitmap::class.java, pictureUrl, target!!)
                    }
                }
                else
                {
                    NotificationUtils.updateMessagingNotification(conId, finalStatusBarNotification.notification, newNotificationMessages)
                }
            }.onFailure { route, errorMessage ->
                Log.e("JSON", "Api Query die $route")
            }.execute()
        }
    }
}
