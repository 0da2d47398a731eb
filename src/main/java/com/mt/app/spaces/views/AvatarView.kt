/*
 * Shows an avatar in a CorneredImageView whose border color and width depend on an online flag.
 * Each constructor fills the shared pair of width values on first use, then sets a border width of
 * 4, the avatar background color and square = 1. setOnline stores the flag that both border
 * getters read, then calls setup().
 */
package com.mt.app.spaces.views

import android.content.Context
import android.util.AttributeSet
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit

class AvatarView : CorneredImageView {
    private var mOnline = false

    /**
     * All three constructors run the same steps, so a change to one has to be copied to the other
     * two.
     */
    constructor(context: Context) : super(context) {
        // The -1 sentinel means no instance has filled the widths yet. In edit mode the fixed
        // pixel values 2 and 1 are used instead of Toolkit.dp.
        if (WID_ONLINE == -1) {
            if (isInEditMode) {
                WID_ONLINE = 2
                WID_OFFLINE = 1
            } else {
                WID_ONLINE = Toolkit.dp(2F)
                WID_OFFLINE = Toolkit.dp(1F)
            }
        }
        borderWidth = 4
        colorBackground = SpacesApp.c(R.color.avatar_background)
        square = 1
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        if (WID_ONLINE == -1) {
            if (isInEditMode) {
                WID_ONLINE = 2
                WID_OFFLINE = 1
            } else {
                WID_ONLINE = Toolkit.dp(2F)
                WID_OFFLINE = Toolkit.dp(1F)
            }
        }
        borderWidth = 4
        colorBackground = SpacesApp.c(R.color.avatar_background)
        square = 1
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        if (WID_ONLINE == -1) {
            if (isInEditMode) {
                WID_ONLINE = 2
                WID_OFFLINE = 1
            } else {
                WID_ONLINE = Toolkit.dp(2F)
                WID_OFFLINE = Toolkit.dp(1F)
            }
        }
        borderWidth = 4
        colorBackground = SpacesApp.c(R.color.avatar_background)
        square = 1
    }

    /**
     * Both getters answer only from mOnline and the companion values, not from any value stored by
     * the base class.
     */
    override fun getBorderColor() = if (mOnline) COLOR_ONLINE else COLOR_OFFLINE

    override fun getBorderWidth() = if (mOnline) WID_ONLINE else WID_OFFLINE

    /**
     * The new flag affects the border only through the setup() call that follows.
     */
    fun setOnline(online: Boolean) {
        mOnline = online
        setup()
    }

    companion object {
        private const val COLOR_ONLINE = 0xAA198400.toInt()
        private const val COLOR_OFFLINE = 0x66424242

        // Border widths in pixels, computed once by the first instance
        private var WID_ONLINE = -1
        private var WID_OFFLINE = -1
    }
}
