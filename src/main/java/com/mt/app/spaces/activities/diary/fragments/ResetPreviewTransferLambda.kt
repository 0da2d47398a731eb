/*
 * Clears the fragment's previewModeTransfer flag and leaves all other preview state unchanged.
 */
package com.mt.app.spaces.activities.diary.fragments

class ResetPreviewTransferLambda(private val fragment: CreateDiaryTopicFragment) : () -> Unit {
	override fun invoke() {
		fragment.previewModeTransfer = false
	}
}
