/*
 * After a delete succeeds, shows a short diary_topic_deleted toast and then calls onSuccess; the
 * response body and code are not read.
 */
package com.mt.app.spaces.controllers

import android.widget.Toast
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import org.json.JSONObject

internal class DeleteSuccessCallback(
	private val onSuccess: () -> Unit
) : (Int, JSONObject) -> Unit {

	override fun invoke(responseCode: Int, response: JSONObject) {
		SpacesApp.instance.showToast(SpacesApp.s(R.string.diary_topic_deleted), Toast.LENGTH_SHORT)
		onSuccess()
	}
}
