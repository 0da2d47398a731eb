/*
 * Shows a diary_descr_changed toast, then passes the response's "description" string to onSuccess;
 * because the toast comes first, it appears even when getString throws on a missing key.
 */
package com.mt.app.spaces.controllers

import android.widget.Toast
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import org.json.JSONObject

internal class EditDiaryDescrSuccessCallback(
	private val onSuccess: (String) -> Unit
) : (Int, JSONObject) -> Unit {

	override fun invoke(responseCode: Int, response: JSONObject) {
		SpacesApp.instance.showToast(SpacesApp.s(R.string.diary_descr_changed), Toast.LENGTH_SHORT)
		val description = response.getString("description")
		onSuccess(description)
	}
}
