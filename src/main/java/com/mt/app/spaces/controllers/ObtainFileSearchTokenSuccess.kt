package com.mt.app.spaces.controllers

import org.json.JSONObject

/**
 * Stores the token that every later files search sends as "stt".
 */
internal object ObtainFileSearchTokenSuccess : (Int, JSONObject) -> Unit {
    override fun invoke(responseCode: Int, response: JSONObject) {
        SearchController.filesSearchToken = response.optString("token", "")
    }
}
