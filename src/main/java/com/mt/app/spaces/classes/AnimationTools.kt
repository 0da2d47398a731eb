package com.mt.app.spaces.classes

import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator

object AnimationTools {

    /**
     * Fades a view out and in again, endlessly, until the view's animation is cleared.
     */
    @JvmStatic
    fun blink(): Animation {
        return AlphaAnimation(1.0f, 0.2f).apply {
            duration = 600
            interpolator = LinearInterpolator()
            repeatCount = Animation.INFINITE
            repeatMode = Animation.REVERSE
        }
    }
}
