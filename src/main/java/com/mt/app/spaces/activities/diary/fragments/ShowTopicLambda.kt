/*
 * Opens a topic URL from a TextView callback and then dismisses the dialog. It calls openTopic on
 * a hosting DiaryActivity, and otherwise launches DiaryActivity with owner extras and the URL.
 */
package com.mt.app.spaces.activities.diary.fragments

import android.content.Intent
import android.text.TextUtils
import android.widget.TextView

import com.mt.app.spaces.activities.DiaryActivity

class ShowTopicLambda(private val fragment: CreateDiaryTopicFragment, private val view: TextView) :
	(String) -> Unit {
	override fun invoke(topicURL: String) {
		if (fragment.activity is DiaryActivity) {
			val activity: DiaryActivity? =
				if (fragment.activity is DiaryActivity) fragment.activity as DiaryActivity? else null
			activity?.openTopic(topicURL)
		} else {
			val ctx = view.context
			val intent = Intent(view.context, DiaryActivity::class.java)
			// A null or empty name or address adds no extra, since isEmpty treats null as empty.
			if (!TextUtils.isEmpty(
					fragment.ownerParams?.name
				)
			) intent.putExtra("name", fragment.ownerParams?.name)
			if (!TextUtils.isEmpty(
					fragment.ownerParams?.address
				)
			) intent.putExtra("address", fragment.ownerParams?.address)
			// comm depends only on ownerParams being non-null.
			fragment.ownerParams?.let {
				intent.putExtra("comm", it.comId)
			}
			intent.putExtra("open_topic", topicURL)
			ctx.startActivity(intent)
		}
		// Dismissal happens on both branches, after the topic is opened or launched.
		fragment.dismiss()
	}
}
