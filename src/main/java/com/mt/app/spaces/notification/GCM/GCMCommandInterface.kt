package com.mt.app.spaces.notification.GCM

import org.json.JSONException
import org.json.JSONObject

/**
 * A command run for one push message; Commands picks it by the message's "act". data is the whole
 * push payload.
 */
interface GCMCommandInterface {
    @Throws(JSONException::class)
    fun execute(data: JSONObject)
}
