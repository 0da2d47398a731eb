/*
 * A clickable span that sends a tap to the comment's complaint URL through
 * MainActivity.redirectOnClick. It is drawn in the link colour with no underline.
 */
package com.mt.app.spaces.views.comments

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.models.comments.CommentModel
import java.lang.ref.WeakReference

/**
 * The "complain" link in the note under a disliked comment: opens the comment's complaint page.
 */
class ComplainClickSpan(private val model: CommentModel, view: CommentView) : ClickableSpan() {
    /**
     * Held weakly so that the span, which lives inside the text, does not keep the comment view
     * alive. If the view is gone, the tapped widget is used.
     */
    private val viewRef = WeakReference(view)

    override fun onClick(widget: View) {
        // If there is no complaint URL, the tap does nothing.
        val url = model.complainUrl ?: return
        MainActivity.redirectOnClick(viewRef.get() ?: widget, url)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = SpacesApp.c(R.color.link)
        ds.isUnderlineText = false
    }
}
