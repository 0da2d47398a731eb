/*
 * A success callback for an API query that ignores the response and only runs onSuccess.
 */
package com.mt.app.spaces.controllers

import org.json.JSONObject

internal class AdultConfirmSuccess(private val onSuccess: Runnable) : (Int, JSONObject) -> Unit {
    override fun invoke(responseCode: Int, response: JSONObject) {
        onSuccess.run()
    }
}
