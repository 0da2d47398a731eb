/*
 * Turns a channel search reply into a new list of channel models and passes it to the callback.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.blogs.channels.ChannelForAddModel
import org.json.JSONObject

class SearchChannelsResponse(
    private val onSuccess: (ArrayList<ChannelForAddModel>) -> Unit
) : (Int, JSONObject) -> Unit {

    override fun invoke(responseCode: Int, response: JSONObject) {
        val list = ArrayList<ChannelForAddModel>()
        // optJSONArray gives null when channels is missing, so the callback still runs, with an
        // empty list.
        response.optJSONArray("channels")?.let {
            0.until(it.length()).forEach { i ->
                list.add(ChannelForAddModel().also { model -> model.setAttributes(it.getJSONObject(i)) })
            }
        }

        onSuccess(list)
    }
}
