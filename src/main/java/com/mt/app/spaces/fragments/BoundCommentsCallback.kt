/*
 * A comments-list callback that ignores the list it is given.
 */
package com.mt.app.spaces.fragments

import com.mt.app.spaces.models.comments.CommentModel

internal object BoundCommentsCallback : (List<CommentModel>) -> Unit {

	override fun invoke(it: List<CommentModel>) {
	}
}
