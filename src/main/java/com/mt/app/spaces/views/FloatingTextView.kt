/*
 * A text view that slides down into place when shown and slides up out of sight when hidden,
 * moving one parent height over 200 ms each way. show makes it visible before the in-animation
 * starts. hide leaves it visible until the out-animation ends, when onAnimationEnd sets it
 * INVISIBLE. Only the out-animation has this listener attached.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

import androidx.appcompat.widget.AppCompatTextView

class FloatingTextView : AppCompatTextView, Animation.AnimationListener {
    /**
     * Y starts one parent height above (-1.0 relative to parent) and ends at the laid-out
     * position; X does not move.
     */
    private val inAnimation: Animation =
        TranslateAnimation(
            Animation.ABSOLUTE,
            0.0f,
            Animation.ABSOLUTE,
            0.0f,
            Animation.RELATIVE_TO_PARENT,
            -1.0f,
            Animation.ABSOLUTE,
            0.0f
        )
    /**
     * The reverse: from the laid-out position up by one parent height.
     */
    private val outAnimation: Animation =
        TranslateAnimation(
            Animation.ABSOLUTE,
            0.0f,
            Animation.ABSOLUTE,
            0.0f,
            Animation.ABSOLUTE,
            0.0f,
            Animation.RELATIVE_TO_PARENT,
            -1.0f
        )

    constructor(context: Context?) : super(context!!) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context!!, attrs, defStyle) {
        init()
    }

    private fun init() {
        inAnimation.duration = 200
        outAnimation.duration = 200
        outAnimation.setAnimationListener(this)
    }

    fun show() {
        visibility = VISIBLE
        startAnimation(inAnimation)
    }

    fun hide() {
        startAnimation(outAnimation)
    }


    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        // The identity check means only the out-animation hides the view; INVISIBLE keeps its
        // layout space.
        if (animation === outAnimation) visibility = INVISIBLE
    }

    override fun onAnimationRepeat(animation: Animation) {
    }
}
