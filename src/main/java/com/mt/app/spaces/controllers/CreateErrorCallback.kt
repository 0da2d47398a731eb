/*
 * Handles a failed create response: a null body does nothing, a "read_error" or "comment_error"
 * key sends the "error" text to onChannelError, and anything else becomes a short toast.
 */
package com.mt.app.spaces.controllers

import android.widget.Toast
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiQuery
import org.json.JSONObject

internal class CreateErrorCallback(
	private val onChannelError: (String) -> Unit
) : (Int, JSONObject?) -> Unit {

	override fun invoke(responseCode: Int, response: JSONObject?) {
		if (response != null) {
			if (response.has("read_error") || response.has("comment_error")) {
				// getString throws JSONException here if "error" is missing.
				val textError = response.getString("error")
				onChannelError(textError)
			} else {
				SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
			}
		}
	}
}
