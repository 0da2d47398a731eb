package com.mt.app.spaces.controllers

import org.json.JSONObject

/**
 * Every purchase sent in the retry is dropped from the stored unverified list.
 */
internal class RetryVerificationSuccess(
    private val tokens: List<String>,
    private val onSuccess: Runnable
) : (Int, JSONObject) -> Unit {
    override fun invoke(responseCode: Int, response: JSONObject) {
        ServicesController.removeFromUnverified(tokens)
        onSuccess.run()
    }
}
