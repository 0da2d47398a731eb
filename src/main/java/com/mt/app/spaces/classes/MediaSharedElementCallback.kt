package com.mt.app.spaces.classes

import android.app.SharedElementCallback
import android.view.View

/**
 * Maps the shared element names of a picture transition onto the views that show the picture now,
 * so the return transition goes to the page the user swiped to.
 */
class MediaSharedElementCallback : SharedElementCallback() {
    private val mSharedElementViews = ArrayList<View>()

    fun setSharedElementViews(vararg views: View) {
        mSharedElementViews.clear()
        mSharedElementViews.addAll(views)
    }

    override fun onMapSharedElements(names: MutableList<String>, sharedElements: MutableMap<String, View>) {
        if (mSharedElementViews.isEmpty()) return
        names.clear()
        sharedElements.clear()
        for (view in mSharedElementViews) {
            val name = view.transitionName ?: continue
            names.add(name)
            sharedElements[name] = view
        }
    }
}
