package com.mt.app.spaces.classes.html.spans

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * An image from an img tag. Until the picture is loaded it holds a placeholder drawable. tag marks
 * what kind of image it is (GumboProcessor.STICKER for stickers). newLine is 1 when the image
 * shares its text with other content: it is then centred on the text line, like a character;
 * otherwise it stands on the line's bottom.
 */
class TagImageSpan @JvmOverloads constructor(
        drawable: Drawable,
        source: String? = null,
        val newLine: Int = 0
) : ImageSpan(drawable, source ?: "", ALIGN_BOTTOM) {

    var tag: Int = 0

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        if (newLine == 0) return super.getSize(paint, text, start, end, fm)
        val rect = drawable.bounds
        if (fm != null) {
            val pfm = paint.fontMetricsInt
            val fontHeight = pfm.descent - pfm.ascent
            val imageHeight = rect.bottom - rect.top
            // The line grows to fit an image taller than the text, evenly above and below.
            val center = pfm.ascent + fontHeight / 2
            fm.ascent = minOf(pfm.ascent, center - imageHeight / 2)
            fm.descent = maxOf(pfm.descent, center + imageHeight - imageHeight / 2)
            fm.top = fm.ascent
            fm.bottom = fm.descent
        }
        return rect.right
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float,
                      top: Int, y: Int, bottom: Int, paint: Paint) {
        if (newLine == 0) {
            super.draw(canvas, text, start, end, x, top, y, bottom, paint)
            return
        }
        val d = drawable
        val pfm = paint.fontMetricsInt
        val imageHeight = d.bounds.bottom - d.bounds.top
        val transY = y + pfm.ascent + (pfm.descent - pfm.ascent) / 2 - imageHeight / 2
        canvas.save()
        canvas.translate(x, transY.toFloat())
        d.draw(canvas)
        canvas.restore()
    }
}
