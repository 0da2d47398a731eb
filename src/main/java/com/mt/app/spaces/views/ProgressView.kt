package com.mt.app.spaces.views

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit

/**
 * Blocking progress shown over the screen's content: a dimmed cover with a spinner and an
 * optional line of text under it.
 */
class ProgressView @JvmOverloads constructor(context: Context, text: String? = null) : FrameLayout(context) {

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setBackgroundColor(Color.argb(0x66, 0, 0, 0))
        // The cover swallows taps so nothing under it is pressed while the work runs.
        isClickable = true
        isFocusable = true

        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(SpacesApp.c(R.color.colorWhite))
            val pad = Toolkit.dpToPx(16)
            setPadding(pad, pad, pad, pad)
        }
        box.addView(ProgressBar(context))
        if (!text.isNullOrEmpty()) {
            box.addView(TextView(context).apply {
                this.text = text
                setTextColor(SpacesApp.c(R.color.colorBlack))
                gravity = Gravity.CENTER
                setPadding(0, Toolkit.dpToPx(8), 0, 0)
            })
        }
        addView(box, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
