/*
 * Passes the response's "topicURL" string to onSuccess; getString throws JSONException when that
 * key is missing.
 */
package com.mt.app.spaces.controllers

import org.json.JSONObject

internal class EditSuccessCallback(
	private val onSuccess: (String) -> Unit
) : (Int, JSONObject) -> Unit {

	override fun invoke(responseCode: Int, response: JSONObject) {
		val url = response.getString("topicURL")
		onSuccess(url)
	}
}
