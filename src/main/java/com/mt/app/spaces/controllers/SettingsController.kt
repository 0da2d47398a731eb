package com.mt.app.spaces.controllers

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery

object SettingsController {

    /**
     * Switches the journal between pro and lite mode (settings/journal). The server answers with
     * the mode now in force, "pro" or "lite".
     */
    @JvmStatic
    fun journalProMode(pro: Boolean, onSuccess: (String) -> Unit) {
        val params = ApiParams()
        params.put("Pro", if (pro) 1 else 0)
        params.put("CK", SpacesApp.instance.ck)
        ApiQuery.post(ApiQuery.getAction("api/settings"), "journal", params)
            .onSuccess { _, response -> onSuccess(response.optString("mode", "")) }
            .execute()
    }
}
