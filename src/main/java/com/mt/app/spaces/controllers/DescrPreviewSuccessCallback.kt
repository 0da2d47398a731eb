/*
 * Passes the response's "preview" string to onSuccess; getString throws JSONException if that key
 * is absent.
 */
package com.mt.app.spaces.controllers

import org.json.JSONObject

internal class DescrPreviewSuccessCallback(
	private val onSuccess: (String) -> Unit
) : (Int, JSONObject) -> Unit {

	override fun invoke(responseCode: Int, response: JSONObject) {
		val preview = response.getString("preview")
		onSuccess(preview)
	}
}
