package com.mt.app.spaces.controllers

import org.json.JSONObject

/**
 * The purchase stays stored as unverified, so retryVerification can send it again.
 */
internal class VerifyOnServerFailure(private val onFail: Runnable) : (Int, JSONObject?) -> Unit {
    override fun invoke(responseCode: Int, response: JSONObject?) {
        onFail.run()
    }
}
