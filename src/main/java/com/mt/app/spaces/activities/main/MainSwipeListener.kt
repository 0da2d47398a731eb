package com.mt.app.spaces.activities.main

import com.mt.app.spaces.listeners.OnSwipeTouchListener
import java.lang.ref.WeakReference

/**
 * Swipes on the main WebView: right opens the side menu, left closes it. MainActivity turns the
 * listener off (isEnabled) while the page has locked the sidebar.
 */
class MainSwipeListener(activity: MainActivity) : OnSwipeTouchListener(activity) {
    private val mActivity = WeakReference(activity)

    override fun onSwipeRight() {
        val activity = mActivity.get() ?: return
        if (activity.isNeedSideMenu) activity.openSideMenu()
    }

    override fun onSwipeLeft() {
        mActivity.get()?.closeSideMenu()
    }
}
