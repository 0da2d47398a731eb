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
 * it out of the adapter, show() brings it back, as does setting its visibility; the holder's frame,
 * which may have held another line before, follows the line's visibility whenever it changes and
 * each time the line is put into a holder (onBind).
 */
class ListLineView : FrameLayout {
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
        visibility = GONE
    }

    fun show() {
        visibility = VISIBLE
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        onBind()
    }

    fun onBind() {
        (parent as? ViewGroup)?.visibility = visibility
    }
}
