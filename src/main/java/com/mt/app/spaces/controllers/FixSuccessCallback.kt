/*
 * Handles a pin toggle result: shows the topic_pinned or topic_unpinned toast to match the
 * response, then passes the same flag to onSuccess.
 */
package com.mt.app.spaces.controllers

import android.widget.Toast
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import org.json.JSONObject

internal class FixSuccessCallback(
	private val onSuccess: (Boolean) -> Unit
) : (Int, JSONObject) -> Unit {

	override fun invoke(responseCode: Int, response: JSONObject) {
		// For example, "fixed" 2 gives true, while 0, a negative value or no key gives false.
		val isFixed = response.optInt("fixed", 0) > 0
		if (isFixed) {
			SpacesApp.instance.showToast(SpacesApp.s(R.string.topic_pinned), Toast.LENGTH_SHORT)
		} else {
			SpacesApp.instance.showToast(SpacesApp.s(R.string.topic_unpinned), Toast.LENGTH_SHORT)
		}
		onSuccess(isFixed)
	}
}
