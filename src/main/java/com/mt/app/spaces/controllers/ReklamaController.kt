package com.mt.app.spaces.controllers

import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery

object ReklamaController {

    /**
     * Loads the Yandex ad unit ids by ad place type (ama1k3r/getYandexIdForApp). The answer's
     * "ids" object maps each type number to its unit id.
     */
    @JvmStatic
    fun getYandexId(onSuccess: (Map<Int, String>) -> Unit) {
        ApiQuery.post(ApiQuery.getAction("api/ama1k3r"), "getYandexIdForApp", ApiParams())
            .onSuccess { _, response ->
                val unitIds = HashMap<Int, String>()
                val ids = response.optJSONObject("ids")
                if (ids != null) {
                    val keys = ids.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        key.toIntOrNull()?.let { unitIds[it] = ids.getString(key) }
                    }
                }
                onSuccess(unitIds)
            }
            .execute()
    }
}
