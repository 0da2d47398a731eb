/*
 * Handles taps on mail notification actions, identified by the action and contact_id extras. A
 * reply is sent through MessagesController, and its text is appended to the contact's cached list
 * in MailNotificationsHub before the showing notification is redrawn. Mark-as-read asks the
 * controller to mark the contact read and cancels its notification. Every path returns
 * START_NOT_STICKY, so the system does not restart the service after it is killed.
 */
package com.mt.app.spaces.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.app.NotificationManager
import android.app.Person
import android.os.Build
import android.os.IBinder
import androidx.core.app.RemoteInput
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.MailNotificationsHub
import com.mt.app.spaces.controllers.MessagesController
import com.mt.app.spaces.notification.NotificationUtils

class NotificationMailService: Service() {
    companion object{
        const val ACTION_REPLY = 1
        const val ACTION_MARK_AS_READ = 2
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if(intent == null){
            return START_NOT_STICKY
        }

        val action = intent.getIntExtra("action", -1)
        val nid = intent.getLongExtra("contact_id", 0L)
        // A missing contact_id reads as 0 and ends the command, as does any negative id.
        if(nid <= 0L){
            return START_NOT_STICKY
        }

        if(action == ACTION_REPLY) {
            // Null when the intent carries no inline reply results, which leaves messageInput
            // null.
            val remoteInput = RemoteInput.getResultsFromIntent(intent)
            val messageInput = remoteInput?.getCharSequence("reply")

            val notificationManager = SpacesApp.getInstance()
                .applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val activeNotification = notificationManager.activeNotifications.find {
                it.id == nid.toInt() && it.groupKey.contains(nid.toString())
            }

            // The reply is sent only when the contact's notification is showing on API 28 or
            // newer; otherwise this action does nothing.
            if (activeNotification != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val messageList = MailNotificationsHub.messagesByContacts.get(nid.toInt()) ?: ArrayList<MailNotificationsHub.Message>()
                    .also { MailNotificationsHub.messagesByContacts.put(nid.toInt(), it) }


                if (!messageInput.isNullOrBlank()) {
                    val replyId = intent.getLongExtra("reply_id", 0)
                    // When the controller calls back, its argument is appended as a system-named
                    // entry and the notification is redrawn with the extra true flag.
                    MessagesController.sendWithoutDialog(
                        nid,
                        messageInput.toString(),
                        replyId
                    ) {
                        messageList.add(
                            MailNotificationsHub.Message(
                                -1L, it, System.currentTimeMillis(), Person.Builder()
                                    .setIcon(null)
                                    .setName(SpacesApp.s(R.string.spaces_system)).build()
                            )
                        )
                        NotificationUtils.updateMessagingNotification(
                            nid,
                            activeNotification.notification,
                            messageList,
                            true
                        )
                    }

                    // The typed text is appended at once under the you_said label, with id -1L
                    // like the callback's entry.
                    messageList.add(
                        MailNotificationsHub.Message(
                            -1L, messageInput.toString(), System.currentTimeMillis(), Person.Builder()
                                .setIcon(null)
                                .setName(SpacesApp.s(R.string.you_said)).build()
                        )
                    )
                }
                // Also runs for blank input, redrawing the existing list unchanged.
                NotificationUtils.updateMessagingNotification(
                    nid,
                    activeNotification.notification,
                    messageList
                )
            }
        }else
            if(action == ACTION_MARK_AS_READ){
                MessagesController.markAsReadWithoutDialog(nid)

                val notificationManager = SpacesApp.getInstance()
                    .applicationContext
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // Marking as read cancels the contact's notification (posted under the contact's id).
                notificationManager.cancel(nid.toInt())
            }

        return START_NOT_STICKY
    }

    /**
     * Binding is not supported; the service works only through start intents.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
