/*
 * Passes the reply's redirectUrl string to the callback; getString throws if the key is missing.
 */
package com.mt.app.spaces.controllers

import org.json.JSONObject

class ShareResponse(
    private val onSuccess: (String) -> Unit
) : (Int, JSONObject) -> Unit {

    override fun invoke(responseCode: Int, response: JSONObject) {
        onSuccess(response.getString("redirectUrl"))
    }
}
