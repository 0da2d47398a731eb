/*
 * Switches to the UI thread, passes the given comment to the view's revealSubComments with a null
 * first argument, and then resets the view's form.
 */
package com.mt.app.spaces.fragments

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.comments.CommentModel
import com.mt.app.spaces.views.comments.CommentView

internal class ResetCommentFormCallback(
		private val view: CommentView
) : (CommentModel) -> Unit {

	override fun invoke(model: CommentModel) {
		SpacesApp.runUI {
			view.revealSubComments(null, model)
			view.resetForm()
		}
	}
}
