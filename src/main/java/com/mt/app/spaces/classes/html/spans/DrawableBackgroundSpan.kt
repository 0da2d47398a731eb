package com.mt.app.spaces.classes.html.spans

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.LineBackgroundSpan
import androidx.appcompat.content.res.AppCompatResources
import com.mt.app.spaces.SpacesApp

/**
 * Draws a drawable resource behind each line of the span, over the line's full width (a quote's
 * frame).
 */
class DrawableBackgroundSpan(val drawableRes: Int) : LineBackgroundSpan {

    private val drawable: Drawable? by lazy {
        AppCompatResources.getDrawable(SpacesApp.getInstance(), drawableRes)
    }

    override fun drawBackground(
            canvas: Canvas, paint: Paint,
            left: Int, right: Int, top: Int, baseline: Int, bottom: Int,
            text: CharSequence, start: Int, end: Int, lineNumber: Int
    ) {
        val d = drawable ?: return
        d.setBounds(left, top, right, bottom)
        d.draw(canvas)
    }
}
