package com.mt.app.spaces.controllers

import android.widget.Toast
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.SelectModel

/**
 * Journal calls that screens other than the journal list make (api/journal).
 */
object JournalController {

    /**
     * Gives the pro-mode flag and the top-panel notification selects of the settings form.
     */
    @JvmStatic
    fun getSettings(onSuccess: (proMode: Boolean, selects: ArrayList<SelectModel>) -> Unit) {
        ApiQuery.post(ApiQuery.getAction("api/journal"), "getSettings", ApiParams())
            .onSuccess { _, response ->
                val selects = ArrayList<SelectModel>()
                val arr = response.optJSONArray("selects")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        selects.add(SelectModel().apply { setAttributes(arr.getJSONObject(i)) })
                    }
                }
                onSuccess(response.optInt("pro_mode", 0) > 0, selects)
            }
            .execute()
    }

    /**
     * Follows (or stops following) an object's new comments in the journal.
     */
    @JvmStatic
    fun subscribe(objectType: Int, objectId: Int, follow: Boolean, onSuccess: () -> Unit) {
        val params = ApiParams()
        params.put("Ot", objectType)
        params.put("Oid", objectId)
        params.put("Follow", if (follow) 1 else 0)
        params.put("CK", SpacesApp.instance.ck)
        ApiQuery.post(ApiQuery.getAction("api/journal"), "subscribe", params)
            .onSuccess { _, _ -> onSuccess() }
            .onFailure { _, response ->
                if (response != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
            }
            .execute()
    }
}
