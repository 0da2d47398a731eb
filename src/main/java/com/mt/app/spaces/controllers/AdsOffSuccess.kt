package com.mt.app.spaces.controllers

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Observation
import org.json.JSONObject

/**
 * Ads are off for the session user once the server agrees; screens showing ads hear ADS_OFF.
 */
internal class AdsOffSuccess(private val onSuccess: Runnable) : (Int, JSONObject) -> Unit {
    override fun invoke(responseCode: Int, response: JSONObject) {
        SpacesApp.instance.user?.setReklamaOff(true)
        Observation.instance.post(Observation.ADS_OFF)
        onSuccess.run()
    }
}
