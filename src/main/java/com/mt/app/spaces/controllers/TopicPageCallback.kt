/*
 * Builds a DiaryPageModel from the response's "topic" object, sets its url to the constructor's
 * url, and passes it with an optional location to onSuccess.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.LocationModel
import com.mt.app.spaces.models.diary.DiaryPageModel
import org.json.JSONObject

internal class TopicPageCallback(
	private val onSuccess: (DiaryPageModel, LocationModel?) -> Unit,
	private val url: String
) : (Int, JSONObject) -> Unit {

	override fun invoke(responseCode: Int, response: JSONObject) {
		// An absent or JSON null "location" yields null rather than a getJSONObject failure.
		val location = if (response.has("location") && !response.isNull("location")) {
			val location = LocationModel()
			location.setAttributes(
				response.getJSONObject("location")
			)
			location
		} else {
			null
		}

		val topic = DiaryPageModel()
		topic.setAttributes(
			response.getJSONObject("topic")
		)
		topic.url = url

		onSuccess(topic, location)
	}
}
