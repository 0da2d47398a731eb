package com.mt.app.spaces.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

/**
 * One full-width line of a list header or footer. hide() collapses it to nothing without taking
 * it out of the adapter, show() brings it back; onBind re-applies that state each time the line
 * is put into a holder, whose frame may have been sized for another line.
 */
class ListLineView : FrameLayout {
    private var mHidden = false

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setBackgroundColor(SpacesApp.c(R.color.colorWhite))
    }

    fun hide() {
        mHidden = true
        visibility = GONE
    }

    fun show() {
        mHidden = false
        visibility = VISIBLE
    }

    fun onBind() {
        visibility = if (mHidden) GONE else VISIBLE
        (parent as? ViewGroup)?.visibility = visibility
    }
}
