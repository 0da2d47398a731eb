package com.mt.app.spaces.controllers

import org.json.JSONObject

/**
 * A verified purchase leaves the stored unverified list.
 */
internal class VerifyOnServerSuccess(private val purchaseToken: String) : (Int, JSONObject) -> Unit {
    override fun invoke(responseCode: Int, response: JSONObject) {
        ServicesController.removeFromUnverified(listOf(purchaseToken))
    }
}
