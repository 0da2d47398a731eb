/*
 * Handles a push saying a contact's conversation was read: only when read_by_me is set, the nid
 * from the nested data JSON drops that contact's cached messages and cancels its notification.
 */
package com.mt.app.spaces.notification.GCM.commands

import android.app.NotificationManager
import android.content.Context
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.MailNotificationsHub
import com.mt.app.spaces.notification.GCM.GCMCommandInterface
import org.json.JSONObject

class ReadContactCommand: GCMCommandInterface {
    override fun execute(data: JSONObject) {
        val body = data.getString("data")
        val message = JSONObject(body)
        val isReadByMe = data.optInt("read_by_me", 0) > 0
        if(isReadByMe){
            val nid = message.getInt("nid")
            // Clearing the list means later reactions or replies start from an empty list.
            MailNotificationsHub.messagesByContacts.delete(nid)
            val notificationManager = SpacesApp.getInstance()
                .applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The contact's notification is cancelled (posted under the contact's id).
            notificationManager.cancel(nid)
        }
    }
}
