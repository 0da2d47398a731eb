/*
 * Add calls back with true only after the server accepts the change; a failure shows a toast with
 * the server's code text and calls nothing. The three public delete overloads take a user,
 * community or channel subscription model, widen its author id to Long and share one private
 * request. That request has no success callback, so callers learn of a delete only through a toast
 * on failure.
 */
package com.mt.app.spaces.controllers

import android.widget.Toast
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.lenta.subscription.BlogsChannelLentaSubscriptionModel
import com.mt.app.spaces.models.lenta.subscription.CommLentaSubscriptionModel
import com.mt.app.spaces.models.lenta.subscription.UserLentaSubscriptionModel

/**
 * Feed subscriptions: lenta/authorAdd and lenta/authorDelete, by author type and id.
 */
object LentaSubscribesController {

    @JvmStatic
    fun add(authorType: Int, authorId: Long, onSuccess: (Boolean) -> Unit) {
        // Add and delete send the same three fields, At, Ai and CK, and differ only in the method
        // name.
        val params = ApiParams()
        params.put("At", authorType)
        params.put("Ai", authorId)
        params.put("CK", SpacesApp.instance.ck)
        ApiQuery.post(ApiQuery.getAction("api/lenta"), "authorAdd", params)
            .onSuccess { _, _ -> onSuccess(true) }
            .onFailure { _, response ->
                if (response != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
            }
            .execute()
    }

    @JvmStatic
    fun delete(model: UserLentaSubscriptionModel) = delete(model.authorType, model.authorId.toLong())

    @JvmStatic
    fun delete(model: CommLentaSubscriptionModel) = delete(model.authorType, model.authorId.toLong())

    @JvmStatic
    fun delete(model: BlogsChannelLentaSubscriptionModel) = delete(model.authorType, model.authorId.toLong())

    /**
     * A failure with a null response shows no toast, so the delete ends with no visible result.
     */
    private fun delete(authorType: Int, authorId: Long) {
        val params = ApiParams()
        params.put("At", authorType)
        params.put("Ai", authorId)
        params.put("CK", SpacesApp.instance.ck)
        ApiQuery.post(ApiQuery.getAction("api/lenta"), "authorDelete", params)
            .onFailure { _, response ->
                if (response != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
            }
            .execute()
    }
}
