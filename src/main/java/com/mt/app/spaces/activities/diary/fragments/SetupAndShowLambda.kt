/*
 * Builds a CreateDiaryTopicFragment for a loaded topic model and shows it. The model's channels,
 * tags and type, plus the captured owner params, are copied onto the fragment first.
 */
package com.mt.app.spaces.activities.diary.fragments

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.controllers.DiaryController
import com.mt.app.spaces.models.diary.DiaryTopicForEditModel

class SetupAndShowLambda(private val ownerParams: DiaryController.TopicCreateParams.OwnerParams) :
	(DiaryTopicForEditModel) -> Unit {
	override fun invoke(model: DiaryTopicForEditModel) {
		val context = SpacesApp.getInstance().currentActivity
		// Without a current activity there is no fragment manager, so the model is dropped and
		// nothing is shown.
		if (context != null) {
			val fragment: CreateDiaryTopicFragment = CreateDiaryTopicFragment()
			fragment.channels = model.channels
			fragment.tags = model.tags
			fragment.objectType = model.type
			fragment.ownerParams = ownerParams
			fragment.topicModel = model
			// The fragment class name is used as the fragment tag.
			fragment.show(context.supportFragmentManager, CreateDiaryTopicFragment::class.java.name)
		}
	}
}
