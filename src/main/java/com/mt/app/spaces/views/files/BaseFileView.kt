package com.mt.app.spaces.views.files

import android.content.Context
import android.widget.RelativeLayout
import com.mt.app.spaces.classes.Toolkit

/**
 * Base of the one-line file views (files and music): a row that takes taps, with the rows'
 * common minimum height.
 */
abstract class BaseFileView(context: Context) : RelativeLayout(context) {
    init {
        minimumHeight = Toolkit.dpToPx(MIN_HEIGHT_DP)
        isClickable = true
    }

    companion object {
        private const val MIN_HEIGHT_DP = 48
    }
}
