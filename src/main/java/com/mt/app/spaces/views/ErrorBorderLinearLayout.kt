/*
 * Adds a custom has_error drawable state to a LinearLayout, so a state-list background can draw an
 * error border while hasError is true.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.mt.app.spaces.R

class ErrorBorderLinearLayout : LinearLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    companion object {
        private val STATE_ERROR = intArrayOf(R.attr.has_error)
    }

    var hasError = false
        set(value) {
            field = value
            // This rebuilds the state through onCreateDrawableState, so the background updates at
            // once.
            refreshDrawableState()
        }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Reserve one extra slot for the error state
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (hasError) {
            // The merge fills the slot reserved above.
            mergeDrawableStates(drawableState, STATE_ERROR)
        }
        return drawableState
    }
}
