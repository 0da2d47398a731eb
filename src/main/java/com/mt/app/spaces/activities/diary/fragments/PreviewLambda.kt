/*
 * Switches the topic editor into preview mode on the UI thread once a page model arrives. The
 * button becomes a back-to-editor control, and the rendered preview replaces the edit form.
 */
package com.mt.app.spaces.activities.diary.fragments

import android.view.View

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.diary.DiaryPageModel
import com.mt.app.spaces.views.base.ButtonView

class PreviewLambda(private val view: ButtonView, private val fragment: CreateDiaryTopicFragment) :
	(DiaryPageModel) -> Unit {
	override fun invoke(model: DiaryPageModel) {
		SpacesApp.runUI {
			view.setIcon(R.drawable.ic_edit)
			view.setText(SpacesApp.s(R.string.to_editor));
			// Clearing first keeps a repeated preview from stacking old renderings.
			fragment.previewContainer?.removeAllViews()
			fragment.previewContainer?.addView(model.displayPreview(view.context))
			fragment.previewContainer?.visibility = View.VISIBLE
			fragment.fullContainer?.visibility = View.GONE
			// previewMode is set while previewModeTransfer is cleared, the same reset that
			// ResetPreviewTransferLambda performs.
			fragment.previewMode = true
			fragment.previewModeTransfer = false
		}
	}
}
