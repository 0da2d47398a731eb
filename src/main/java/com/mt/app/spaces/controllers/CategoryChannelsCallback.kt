/*
 * Builds a ChannelForAddModel from each element of the response's "channels" array, in order, and
 * passes the list to onSuccess; the response code is not read.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.blogs.channels.ChannelForAddModel
import org.json.JSONObject

internal class CategoryChannelsCallback(
	private val onSuccess: (ArrayList<ChannelForAddModel>) -> Unit
) : (Int, JSONObject) -> Unit {

	override fun invoke(responseCode: Int, response: JSONObject) {
		val channels = arrayListOf<ChannelForAddModel>()
		val channelsArray = response.optJSONArray("channels")

		// If that array is absent, onSuccess still receives an empty list.
		if (channelsArray != null) {
			for (i in 0 until channelsArray.length()) {
				val channel = ChannelForAddModel()
				channel.setAttributes(channelsArray.getJSONObject(i))
				channels.add(channel)
			}
		}
		onSuccess(channels)
	}
}
