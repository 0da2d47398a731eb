package com.mt.app.spaces.views.comments

import android.view.View
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.base.Command
import java.lang.ref.WeakReference

/**
 * Runs when the server has restored a deleted comment: the "removed" placeholder goes and the
 * comment shows again.
 */
class RemovedCommentCommand(view: CommentView, removedWidget: View?) : Command() {
    private val viewRef = WeakReference(view)
    private val widgetRef = WeakReference(removedWidget)

    override fun execute() {
        SpacesApp.runUI {
            widgetRef.get()?.visibility = View.GONE
            viewRef.get()?.let { view ->
                view.removed = false
                view.standardWidget.visibility = View.VISIBLE
            }
        }
    }
}
