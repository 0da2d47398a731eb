/*
 * Sends single requests to the api/common endpoint and passes one string field of the JSON
 * response to a callback. getTransferInfo is the exception: it hands the whole response to a
 * TransferProcessor. Failures go to empty handlers, except in getTransferInfo, which reports them,
 * and getCopyUrl, which attaches no failure handler.
 */
package com.mt.app.spaces.controllers

import android.text.TextUtils
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import org.json.JSONObject

object CommonController {
    /**
     * Get country code
     */
    fun countryCode(onSuccess: (String) -> Unit) {
        // Empty failure handler: on error the caller's callback gets no call from this code.
        ApiQuery.post(ApiQuery.getAction("api/common"), "country", ApiParams())
            .onSuccess { code, result ->
                onSuccess(result.getString("country"))
            }
            .onFailure { _, _ -> }
            .execute()
    }

    fun getTransferInfo(url: String, processor: TransferProcessor) {
        val params = ApiParams()
            .put("url", url)
        ApiQuery.post(ApiQuery.getAction("api/common"), "getAndroidTransferInfo", params)
            .onSuccess { code, result ->
                processor.onTransfer(result)
            }
            .onFailure { _, _ ->
                processor.onTransferFail()
            }
            .execute()
    }

    fun getClipboardLink(onSuccess: (String) -> Unit) {
        ApiQuery.post(ApiQuery.getAction("api/common"), "getClipboardLink", ApiParams())
            .onSuccess { code, result ->
                onSuccess(result.getString("link"))
            }
            .onFailure { _, _ -> }
            .execute()
    }

    /**
     * Sends exactly one identifier. getCopyUrl(linkId = 5) posts Link_id=5, a non-empty url is
     * posted as url and linkId is then ignored, and with both defaults it posts Link_id=0.
     */
    fun getCopyUrl(linkId: Int = 0, url: String = "", onSuccess: (String) -> Unit) {
        val params = ApiParams()
        if (TextUtils.isEmpty(url)) params.put("Link_id", linkId) else params.put("url", url)
        params.put("CK", SpacesApp.getInstance().ck)
        ApiQuery.post(ApiQuery.getAction("api/common"), "copyURL", params)
            .onSuccess { code, result ->
                onSuccess(result.getString("url"))
            }
            .execute()
    }

    fun getCurrentLinkId(applicationName: String, appActivity: String, appParams: ApiParams, onSuccess: (String) -> Unit) {
        val params = ApiParams()
        params.put("an", applicationName)
        params.put("aa", appActivity)
        // appParams goes as its JSON form inside a single params field, not merged into the
        // top-level request.
        params.put("params", appParams.toJSON())
        ApiQuery.post(ApiQuery.getAction("api/common"), "getCurrentLinkId", params)
            .onSuccess { _, result ->
                val linkId = result.getString("linkId")
                onSuccess(linkId)
            }
            .onFailure { _, _ -> }
            .execute()
    }

    /**
     * Reports an action code and ignores the outcome, since both handlers are empty.
     */
    fun onAction(type: Int) {
        val params = ApiParams()
        params.put("Type", type)
        ApiQuery.post(ApiQuery.getAction("api/common"), "onAction", params)
            .onSuccess { _, _ -> }
            .onFailure { _, _ -> }
            .execute()
    }

    object USER_ACTION {
        const val CLICK_COPY_URL = 429
        const val COPY_URL_TO_CLIPBOARD = 430
        const val CLICK_SHARE_OBJECT = 431
    }

    /**
     * getTransferInfo calls onTransfer with the raw response on success and onTransferFail, which
     * carries no detail, on failure.
     */
    interface TransferProcessor {
        fun onTransfer(info: JSONObject)
        fun onTransferFail()
    }
}
