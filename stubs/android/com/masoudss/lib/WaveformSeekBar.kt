// Stand-in for WaveformSeekBar (com.masoudss.lib, JitPack only, not served by any registry here): only the members this app calls.
package com.masoudss.lib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A seek bar drawn as one vertical bar per sample, scaled to the largest sample. Bars up to the
 * progress use the progress colour, the rest the background colour. Touching or dragging sets the
 * progress (when enabled) and reports it with fromUser = true.
 */
class WaveformSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Colours, bar width, minimum height and centred bars are fixed here; XML attributes reach
     * only View. The library's WaveformSeekBar instead reads them from the layout
     * (wave_background_color, wave_progress_color, wave_width, wave_gravity and others).
     */
    private var samples = IntArray(0)
    private var maxProgress = 100f
    private var progress = 0f
    private var waveBackgroundColor = Color.LTGRAY
    private var waveProgressColor = Color.WHITE
    private var listener: SeekBarOnProgressChanged? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val minBarHeight = 2 * resources.displayMetrics.density

    fun setSampleFrom(samples: IntArray) {
        this.samples = samples.copyOf()
        invalidate()
    }

    fun setMaxProgress(maxProgress: Float) {
        this.maxProgress = maxProgress
        invalidate()
    }

    fun setProgress(progress: Float) {
        changeProgress(progress, false)
    }

    fun setWaveBackgroundColor(color: Int) {
        waveBackgroundColor = color
        invalidate()
    }

    fun setWaveProgressColor(color: Int) {
        waveProgressColor = color
        invalidate()
    }

    fun setOnProgressChanged(listener: SeekBarOnProgressChanged?) {
        this.listener = listener
    }

    private fun changeProgress(value: Float, fromUser: Boolean) {
        progress = value.coerceIn(0f, maxOf(maxProgress, 0f))
        invalidate()
        listener?.onProgressChanged(this, progress, fromUser)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = samples.size
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        if (count == 0 || w <= 0f || h <= 0f) return

        val step = w / count
        val barWidth = maxOf(step * 0.6f, 1f)
        val maxSample = maxOf(samples.maxOrNull() ?: 0, 1).toFloat()
        val done = if (maxProgress > 0f) progress / maxProgress else 0f
        val centerY = top + h / 2
        for (i in 0 until count) {
            val barHeight = maxOf(samples[i].coerceAtLeast(0) / maxSample * h, minBarHeight)
            val x = left + i * step + (step - barWidth) / 2
            paint.color = if ((i + 0.5f) / count <= done) waveProgressColor else waveBackgroundColor
            canvas.drawRoundRect(
                x, centerY - barHeight / 2, x + barWidth, centerY + barHeight / 2,
                barWidth / 2, barWidth / 2, paint
            )
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val w = (width - paddingLeft - paddingRight).toFloat()
        if (w <= 0f) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                val fraction = ((event.x - paddingLeft) / w).coerceIn(0f, 1f)
                changeProgress(fraction * maxProgress, true)
            }
            MotionEvent.ACTION_UP -> performClick()
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
