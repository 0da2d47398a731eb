/*
 * Fills a new DiaryTopicForEditModel from the whole response object through setAttributes and
 * hands it to onSuccess; the response code is not used.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.diary.DiaryTopicForEditModel
import org.json.JSONObject

internal class TopicForEditCallback(
	private val onSuccess: (DiaryTopicForEditModel) -> Unit
) : (Int, JSONObject) -> Unit {

	override fun invoke(responseCode: Int, response: JSONObject) {
		val diaryTopic = DiaryTopicForEditModel()
		diaryTopic.setAttributes(response)
		onSuccess(diaryTopic)
	}
}
