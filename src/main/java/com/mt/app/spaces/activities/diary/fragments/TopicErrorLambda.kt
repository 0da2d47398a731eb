/*
 * Passes a topic error message to the fragment's channelError handler, the same one
 * ChannelErrorLambda uses.
 */
package com.mt.app.spaces.activities.diary.fragments

class TopicErrorLambda(private val fragment: CreateDiaryTopicFragment) : (String) -> Unit {
	override fun invoke(error: String) {
		fragment.channelError(error)
	}
}
