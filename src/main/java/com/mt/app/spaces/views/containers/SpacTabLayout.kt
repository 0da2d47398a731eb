package com.mt.app.spaces.views.containers

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout

/**
 * Frame around the tab strip of a list or screen. The strip scrolls when its tabs don't fit;
 * callers add tabs and listeners to tabs directly.
 */
class SpacTabLayout : FrameLayout {
    val tabs: TabLayout

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        tabs = TabLayout(context).apply {
            tabMode = TabLayout.MODE_SCROLLABLE
        }
        addView(tabs, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** color is a colour state list resource for the tab titles. */
    fun setTabTextColor(color: Int) {
        tabs.tabTextColors = ContextCompat.getColorStateList(context, color)
    }
}
