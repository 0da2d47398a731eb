/*
 * Calls onFail for any failed preview, whatever the code or the possibly null body.
 */
package com.mt.app.spaces.controllers

import org.json.JSONObject

internal class DescrPreviewFailCallback(
	private val onFail: () -> Unit
) : (Int, JSONObject?) -> Unit {

	override fun invoke(responseCode: Int, response: JSONObject?) {
		onFail()
	}
}
