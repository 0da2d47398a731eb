/*
 * Asks a hosting DiaryActivity to open the topic URL and dismisses the dialog. Under any other
 * host, only the dismiss happens.
 */
package com.mt.app.spaces.activities.diary.fragments

import com.mt.app.spaces.activities.DiaryActivity

class OpenTopicLambda(private val fragment: CreateDiaryTopicFragment) : (String) -> Unit {
	override fun invoke(topicURL: String) {
		val activity: DiaryActivity? =
			if (fragment.activity is DiaryActivity) fragment.activity as DiaryActivity? else null
		activity?.openTopic(topicURL)
		fragment.dismiss()
	}
}
