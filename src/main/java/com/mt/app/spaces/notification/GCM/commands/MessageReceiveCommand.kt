package com.mt.app.spaces.notification.GCM.commands

import android.util.Log
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.notification.GCM.GCMCommandInterface
import org.json.JSONObject

/**
 * New mail message push: the message is fetched with its contact, and MessageReceiveQueryCallback
 * builds and sends the notification.
 */
class MessageReceiveCommand : GCMCommandInterface {
    /**
     * Set by the query callback when the notification waits for a picture.
     */
    var target: NotificationPictureTarget? = null

    override fun execute(data: JSONObject) {
        val act = data.getInt("act")
        // The message is a JSON string (or object) under "data", with its "nid" and contact.
        val messageData = JSONObject(data.getString("data"))
        val messageId = messageData.getLong("nid")
        val conId = messageData.getJSONObject("contact").getLong("nid")

        val params = ApiParams()
        params.put("Contact", conId)
        params.put("MeSsages", messageId)
        params.put("Con", 1)
        params.put("Beacon", 1)
        params.put("Read", 0)
        params.put("Fromapp", 1)

        ApiQuery.post(ApiQuery.getAction("api/mail"), "getMessagesByIds", params)
            .onSuccess(MessageReceiveQueryCallback(messageData, act, this))
            .onFailure { code, _ ->
                Log.e("JSON", "Api Query die $code")
            }
            .execute()
    }
}
