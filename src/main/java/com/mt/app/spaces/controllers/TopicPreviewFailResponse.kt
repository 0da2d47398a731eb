/*
 * Handles a failed topic preview: it shows the API's code message as a toast only when a reply
 * body exists, then calls onFail in every case.
 */
package com.mt.app.spaces.controllers

import android.widget.Toast
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiQuery
import org.json.JSONObject

class TopicPreviewFailResponse(
    private val onFail: () -> Unit
) : (Int, JSONObject?) -> Unit {

    override fun invoke(responseCode: Int, response: JSONObject?) {
        response?.let { SpacesApp.getInstance().showToast(ApiQuery.getCodeString(it), Toast.LENGTH_SHORT) }
        onFail()
    }
}
