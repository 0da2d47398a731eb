/*
 * Query callback that takes a status code and JSON response and only formats a message from the
 * code.
 */
package com.mt.app.spaces.notification.GCM.commands

import org.json.JSONObject

object TopCounterUpdateQueryCallback : (Int, JSONObject) -> Unit {
    override fun invoke(code: Int, response: JSONObject) {
        val message = "Api Query die " + code.toString()
    }
}
