/*
 * Wraps the fragment's chooseChannel method as a function taking one ChannelForAddModel, so it can
 * be passed where a callback is expected.
 */
package com.mt.app.spaces.activities.diary.fragments

import com.mt.app.spaces.models.blogs.channels.ChannelForAddModel

class ChooseChannelLambda(private val fragment: CreateDiaryTopicFragment) :
	(ChannelForAddModel) -> Unit {
	override fun invoke(channel: ChannelForAddModel) {
		fragment.chooseChannel(channel)
	}
}
