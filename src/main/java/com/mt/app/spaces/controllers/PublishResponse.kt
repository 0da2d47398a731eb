/*
 * Handles a successful publish reply by showing a short confirmation toast, building a page model
 * from the reply's topic object and passing it to the callback.
 */
package com.mt.app.spaces.controllers

import android.widget.Toast
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.diary.DiaryPageModel
import org.json.JSONObject

class PublishResponse(
    private val onSuccess: (DiaryPageModel) -> Unit
) : (Int, JSONObject) -> Unit {

    override fun invoke(responseCode: Int, response: JSONObject) {
        SpacesApp.getInstance().showToast(SpacesApp.s(R.string.diary_published), Toast.LENGTH_SHORT)

        val model = DiaryPageModel()
        // getJSONObject throws if topic is absent, so the callback is then never called.
        model.setAttributes(response.getJSONObject("topic"))
        onSuccess(model)
    }
}
