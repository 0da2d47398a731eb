/*
 * Edit text that adds the has_error drawable state while hasError is true, so state-based
 * drawables such as the border can show an error look. The setter calls refreshDrawableState,
 * which makes Android call onCreateDrawableState again and apply the change at once.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

import com.mt.app.spaces.R

class ErrorBorderEditText : AppCompatEditText {
    var hasError = false
        set(hasError) {
            field = hasError
            refreshDrawableState()
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One extra slot is requested so that mergeDrawableStates has room to append the error
        // state.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (hasError)
            mergeDrawableStates(drawableState, STATE_ERROR)
        return drawableState
    }


    companion object {
        private val STATE_ERROR = intArrayOf(R.attr.has_error)
    }
}
