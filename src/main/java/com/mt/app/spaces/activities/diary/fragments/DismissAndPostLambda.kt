/*
 * Closes the topic dialog, then posts DIARY_TOPIC_DELETED with the edited topic's outer id so
 * observers can react to the deletion.
 */
package com.mt.app.spaces.activities.diary.fragments

import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.models.diary.DiaryTopicForEditModel

class DismissAndPostLambda(
	private val fragment: CreateDiaryTopicFragment,
	private val model: DiaryTopicForEditModel
) : () -> Unit {
	override fun invoke() {
		fragment.dismiss()
		Observation.getInstance().post(Observation.DIARY_TOPIC_DELETED, model.outerId)
	}
}
