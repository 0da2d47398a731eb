/*
 * Forwards a channel error message string to the owning fragment's channelError handler.
 */
package com.mt.app.spaces.activities.diary.fragments

class ChannelErrorLambda(private val fragment: CreateDiaryTopicFragment) : (String) -> Unit {
	override fun invoke(error: String) {
		fragment.channelError(error)
	}
}
