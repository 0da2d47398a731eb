package com.mt.app.spaces.controllers

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery

object AppController {

    /**
     * Closes the app notice for this user (app/delete); the view has already hidden itself.
     */
    @JvmStatic
    fun closeNotify() {
        val params = ApiParams()
        params.put("CK", SpacesApp.instance.ck)
        ApiQuery.post(ApiQuery.getAction("api/app"), "delete", params).execute()
    }
}
