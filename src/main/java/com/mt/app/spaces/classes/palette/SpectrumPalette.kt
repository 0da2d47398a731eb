/*
 * Lays the colours out in rows of as many swatches as fit the width, centres each row, and draws
 * each swatch as a filled circle with an optional outline. The checked index is shared by drawing
 * and touch handling: setColors and resetChecked clear it, setSelectedColor looks it up, and a tap
 * sets it before the listener hears the colour. onMeasure must run before drawing or hit testing,
 * because it sets the column count that left, top and indexAt all depend on.
 */
package com.mt.app.spaces.classes.palette

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.mt.app.spaces.classes.Toolkit
import kotlin.math.max

/**
 * A grid of colour swatches (circles). A tap checks one swatch and reports its colour; the checked
 * swatch shows a ring inside it.
 */
class SpectrumPalette @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : View(context, attrs, defStyle) {

    fun interface OnColorSelectedListener {
        fun onColorSelected(color: Int)
    }

    private var colors = IntArray(0)
    /**
     * This is an index into colors, or -1 when nothing is checked; indexOf also gives -1 for a
     * colour not in the array.
     */
    private var checked = -1
    private var outlineWidth = 0
    private var listener: OnColorSelectedListener? = null

    private val swatchSize = Toolkit.dpToPx(36)
    private val spacing = Toolkit.dpToPx(8)
    /**
     * onMeasure sets this to at least 1, so the divisions and modulos in onDraw and indexAt never
     * see zero.
     */
    private var columns = 1

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0x33000000
    }
    private val checkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = Toolkit.dpToPx(3).toFloat()
    }

    fun setColors(colors: IntArray) {
        this.colors = colors
        // A new array drops the check, since the old index could point at a different colour or
        // past the end.
        checked = -1
        requestLayout()
        invalidate()
    }

    fun setOutlineWidth(width: Int) {
        outlineWidth = width
        outlinePaint.strokeWidth = width.toFloat()
        invalidate()
    }

    fun setOnColorSelectedListener(listener: OnColorSelectedListener?) {
        this.listener = listener
    }

    /**
     * Checks the swatch of this colour, or none when no swatch has it.
     */
    fun setSelectedColor(color: Int) {
        checked = colors.indexOf(color)
        invalidate()
    }

    fun resetChecked() {
        checked = -1
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = MeasureSpec.getMode(widthMeasureSpec)
        val size = MeasureSpec.getSize(widthMeasureSpec)
        // With no width limit, available is wide enough for every swatch in one row plus a leading
        // spacing.
        val available = if (mode == MeasureSpec.UNSPECIFIED) {
            colors.size * (swatchSize + spacing) + spacing
        } else {
            size
        }
        // Each column takes swatchSize + spacing, and one extra spacing opens the row. For
        // example, 300px available with no padding, a swatch of 90 and a spacing of 24 gives
        // (300-24)/114 = 2 columns.
        columns = max(1, (available - paddingLeft - paddingRight - spacing) / (swatchSize + spacing))
        // This is ceiling division, so 7 colours in 3 columns give (7+2)/3 = 3 rows.
        val rows = if (colors.isEmpty()) 0 else (colors.size + columns - 1) / columns
        val height = paddingTop + paddingBottom + rows * (swatchSize + spacing) + spacing
        // Unless the width is EXACTLY, the view shrinks to the columns actually filled, and never
        // grows past available.
        val width = if (mode == MeasureSpec.EXACTLY) size else
            minOf(available, paddingLeft + paddingRight + minOf(columns, max(colors.size, 1)) * (swatchSize + spacing) + spacing)
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }

    private fun left(column: Int): Int {
        // The row is centred in the view.
        val rowWidth = columns * (swatchSize + spacing) - spacing
        // Centring uses the measured width; when the row is wider than the space, max(0, …) keeps
        // it at the left padding.
        val start = paddingLeft + max(0, (width - paddingLeft - paddingRight - rowWidth) / 2)
        return start + column * (swatchSize + spacing)
    }

    private fun top(row: Int): Int = paddingTop + spacing + row * (swatchSize + spacing)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = swatchSize / 2f
        for (i in colors.indices) {
            val cx = left(i % columns) + radius
            val cy = top(i / columns) + radius
            fillPaint.color = colors[i]
            canvas.drawCircle(cx, cy, radius, fillPaint)
            if (outlineWidth > 0) {
                canvas.drawCircle(cx, cy, radius - outlineWidth / 2f, outlinePaint)
            }
            if (i == checked) {
                // The ring is dark on light colours and white on dark ones.
                checkPaint.color = if (isLight(colors[i])) Color.BLACK else Color.WHITE
                canvas.drawCircle(cx, cy, radius / 2f, checkPaint)
            }
        }
    }

    private fun isLight(color: Int): Boolean {
        // Perceived brightness with the common 0.299/0.587/0.114 weights, scaled to 0..1; anything
        // above 0.6 counts as light.
        val luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
        return luminance > 0.6
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.action) {
            // Returning true on ACTION_DOWN is what lets the view receive the matching ACTION_UP.
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_UP -> {
                val index = indexAt(event.x.toInt(), event.y.toInt())
                // A tap in a gap between swatches gives -1 and changes nothing, but the event is
                // still consumed.
                if (index >= 0) {
                    checked = index
                    invalidate()
                    performClick()
                    listener?.onColorSelected(colors[index])
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    private fun indexAt(x: Int, y: Int): Int {
        for (i in colors.indices) {
            val l = left(i % columns)
            val t = top(i / columns)
            // The hit test uses the swatch's square bounds, so taps in the corners outside the
            // circle still count.
            if (x >= l && x < l + swatchSize && y >= t && y < t + swatchSize) return i
        }
        return -1
    }
}
