/*
 * Opens a topic by URL and then dismisses the dialog. Inside a DiaryActivity it calls openTopic
 * directly. From any other host it starts a new DiaryActivity, passing the owner details and the
 * URL as extras.
 */
package com.mt.app.spaces.activities.diary.fragments

import android.content.Intent
import android.text.TextUtils

import com.mt.app.spaces.activities.DiaryActivity
import com.mt.app.spaces.views.base.ButtonView

class OpenOrCreateTopicLambda(private val fragment: CreateDiaryTopicFragment, private val view: ButtonView) :
	(String) -> Unit {
	override fun invoke(topicURL: String) {
		if (fragment.activity is DiaryActivity) {
			val activity: DiaryActivity? =
				if (fragment.activity is DiaryActivity) fragment.activity as DiaryActivity? else null
			activity?.openTopic(topicURL)
		} else {
			val ctx = view.context
			val intent = Intent(view.context, DiaryActivity::class.java)
			// Name and address are added only when non-empty; a null ownerParams makes isEmpty
			// true, so both are skipped.
			if (!TextUtils.isEmpty(
					fragment.ownerParams?.name
				)
			) intent.putExtra("name", fragment.ownerParams?.name)
			if (!TextUtils.isEmpty(
					fragment.ownerParams?.address
				)
			) intent.putExtra("address", fragment.ownerParams?.address)
			// comm is added whenever ownerParams is present, even if name and address were
			// skipped.
			fragment.ownerParams?.let {
				intent.putExtra("comm", it.comId)
			}
			intent.putExtra("open_topic", topicURL)
			ctx.startActivity(intent)
		}
		fragment.dismiss()
	}
}
