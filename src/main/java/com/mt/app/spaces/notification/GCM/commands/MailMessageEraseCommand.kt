/*
 * Handles a push command for an erased mail message, on Android P and later only. It finds the
 * active notification for the message's contact, using the same id and group key match as the edit
 * command. It removes the message from the contact's cached list in MailNotificationsHub and
 * rebuilds the notification from the entries that remain. If no matching notification or cached
 * list exists, nothing happens.
 */
package com.mt.app.spaces.notification.GCM.commands

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.service.notification.StatusBarNotification
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.MailNotificationsHub
import com.mt.app.spaces.notification.GCM.GCMCommandInterface
import com.mt.app.spaces.notification.NotificationUtils
import org.json.JSONObject

class MailMessageEraseCommand: GCMCommandInterface
{
    override fun execute(data: JSONObject)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return

        val secondaryData = JSONObject(data.getString("data"))
        val messageId = secondaryData.getLong("nid")
        val conId = secondaryData.getJSONObject("contact").getLong("nid")

        val nm = SpacesApp.getInstance().applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var statusBarNotification: StatusBarNotification? = null

        for (sbn in nm.activeNotifications)
        {
            if(sbn.id == conId.toInt() && sbn.groupKey.contains(conId.toString()))
            {
                statusBarNotification = sbn
                break
            }
        }

        if(statusBarNotification != null)
        {
            // Without a cached list for this contact there is nothing to rebuild, so the
            // notification is left untouched.
            val newNotificationMessages = MailNotificationsHub.messagesByContacts[conId.toInt()] ?: return
            // Removes every entry with this id, so the message's text entry and any image entries
            // go together.
            newNotificationMessages.removeIf { message -> message.id == messageId }

            NotificationUtils.updateMessagingNotification(conId, statusBarNotification.notification, newNotificationMessages)
        }
    }
}
