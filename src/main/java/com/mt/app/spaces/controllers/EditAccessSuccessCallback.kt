/*
 * Shows a short access_settings_saved toast, then passes the response's "newIcon" string to
 * onSuccess; because the toast comes first, it still shows if that key is missing.
 */
package com.mt.app.spaces.controllers

import android.widget.Toast
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import org.json.JSONObject

internal class EditAccessSuccessCallback(
	private val onSuccess: (String) -> Unit
) : (Int, JSONObject) -> Unit {

	override fun invoke(responseCode: Int, response: JSONObject) {
		SpacesApp.instance.showToast(SpacesApp.s(R.string.access_settings_saved), Toast.LENGTH_SHORT)
		val newIconHeader = response.getString("newIcon")
		onSuccess(newIconHeader)
	}
}
