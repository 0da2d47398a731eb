/*
 * Sends one request to lift an author block, then toasts the server's message or the error code
 * string.
 */
package com.mt.app.spaces.controllers

import android.widget.Toast
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery

/**
 * Authors blocked in the feed. delete() lifts the block (lenta/authorBlockDelete).
 */
object BlockedAuthorsController {

    @JvmStatic
    fun delete(authorType: Int, authorId: Number) {
        val params = ApiParams()
        params.put("At", authorType)
        // authorId accepts any Number and is sent as a Long, so both Int and Long ids work.
        params.put("Ai", authorId.toLong())
        params.put("CK", SpacesApp.instance.ck)
        // On success, a toast appears only when the response has a message field; a failure with
        // no response body shows nothing.
        ApiQuery.post(ApiQuery.getAction("api/lenta"), "authorBlockDelete", params)
            .onSuccess { _, response ->
                if (response.has("message")) SpacesApp.instance.showToast(response.getString("message"), Toast.LENGTH_SHORT)
            }
            .onFailure { _, response ->
                if (response != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
            }
            .execute()
    }
}
