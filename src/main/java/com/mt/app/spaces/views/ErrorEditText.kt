/*
 * Edit text that adds the has_error drawable state whenever its TextView error message is
 * non-empty. The state is worked out inside onCreateDrawableState, so it only changes when Android
 * rebuilds the drawable state.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

import com.mt.app.spaces.R

class ErrorEditText : AppCompatEditText {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // The extra slot holds the merged error state.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (error != null && error.length > 0)
            mergeDrawableStates(drawableState, STATE_ERROR)
        return drawableState
    }


    companion object {
        private val STATE_ERROR = intArrayOf(R.attr.has_error)
    }
}
