package com.mt.app.spaces.controllers

import org.json.JSONObject

/**
 * The purchases stay in the unverified list for the next retry.
 */
internal class RetryVerificationFailure(private val onFail: Runnable) : (Int, JSONObject?) -> Unit {
    override fun invoke(responseCode: Int, response: JSONObject?) {
        onFail.run()
    }
}
