/*
 * Sends a hideRecommendations request with CK to api/users; on success it runs the caller's
 * callback first and then posts an event with no arguments through Observation.instance. Failures
 * get no handler.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import org.json.JSONObject

object UsersController {

    fun hideRecs(onSuccess: ()->Unit) {
        ApiQuery.post(
            ApiQuery.getAction("api/users"), "hideRecommendations",
            ApiParams().put("CK", SpacesApp.instance.ck)
        )
            .onSuccess { _: Int, _: JSONObject ->
                onSuccess()

                // notify observers that recommendations were hidden
                Observation.instance.post(87)
            }.execute()
    }

}
