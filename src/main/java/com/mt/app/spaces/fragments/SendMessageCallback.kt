/*
 * Given a comment, this runs on the UI thread: it replaces the fragment's comments controller with
 * a new one that reloads the list, then tells the textarea fragment that the message was sent.
 */
package com.mt.app.spaces.fragments

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.controllers.CommentsController
import com.mt.app.spaces.models.comments.CommentModel

internal class SendMessageCallback(
		private val tempFragment: CommentsFragment,
		private val textareaFragment: CommentsFragment.CommentTextareaFragment
) : (CommentModel) -> Unit {

	override fun invoke(it: CommentModel) {
		SpacesApp.runUI {
			tempFragment.controller!!.destroy()
			// The reload asks for sort 1, whose list grows from the bottom.
			tempFragment.mAdapter!!.changeFromBottom(true)
			// The right-hand side is evaluated before the property is assigned, so it still reads
			// initParam from the old, already destroyed controller.
			tempFragment.controller = CommentsController(
					tempFragment.mAdapter!!,
					CommentsController.InitParam(
							tempFragment.controller!!.initParam!! as CommentsController.InitParam,
							1
					)
			)
			// The load starts only after the new controller has been stored.
			tempFragment.controller!!.loadData()
			textareaFragment.onSentMessage()
		}
	}
}
