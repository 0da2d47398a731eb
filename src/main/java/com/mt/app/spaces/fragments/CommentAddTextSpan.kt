/*
 * A link-colored text span with no underline that, when tapped, asks the comments adapter to load
 * the page stored in it.
 */
package com.mt.app.spaces.fragments

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

class CommentAddTextSpan(
		private val adapter: CommentsFragment.CommentsAdapter,
		private val currentPage: Int
) : ClickableSpan() {

	override fun updateDrawState(ds: TextPaint) {
		ds.isUnderlineText = false
		ds.color = SpacesApp.c(R.color.link)
	}

	override fun onClick(widget: View) {
		adapter.loadPageClicked(currentPage)
	}
}
