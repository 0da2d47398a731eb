package com.mt.app.spaces.classes

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference

/**
 * Keeps a view no wider than maxWidthDp on wide screens (tablets, landscape), so a form does not
 * stretch over the whole window. On narrower windows the view fills the width. Checked on every
 * layout pass; the layout params change only when the limit flips.
 */
class RestrictedOnGlobalLayoutListener(view: View, private val maxWidthDp: Int, activity: Activity) :
    ViewTreeObserver.OnGlobalLayoutListener {
    private val mView = WeakReference(view)
    private val mActivity = WeakReference(activity)

    override fun onGlobalLayout() {
        val view = mView.get() ?: return
        val activity = mActivity.get() ?: return
        val params = view.layoutParams ?: return
        val windowWidth = activity.window.decorView.width
        if (windowWidth == 0) return
        val maxWidth = Toolkit.dpToPx(maxWidthDp)
        val width = if (windowWidth > maxWidth) maxWidth else ViewGroup.LayoutParams.MATCH_PARENT
        if (params.width != width) {
            params.width = width
            view.layoutParams = params
        }
    }
}
