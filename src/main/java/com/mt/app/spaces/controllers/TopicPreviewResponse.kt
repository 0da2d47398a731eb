/*
 * Builds a page model from the reply's widget object and passes it to the callback; if widget is
 * missing, the code throws before the callback runs.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.diary.DiaryPageModel
import org.json.JSONObject

class TopicPreviewResponse(
    private val onSuccess: (DiaryPageModel) -> Unit
) : (Int, JSONObject) -> Unit {

    override fun invoke(responseCode: Int, response: JSONObject) {
        onSuccess(DiaryPageModel().also { it.setAttributes(response.getJSONObject("widget")) })
    }
}
