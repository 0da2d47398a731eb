// Stand-in for android-colorpickerpreference (net.margaritov.preference.colorpicker, not served by any registry here): only the members this app calls.
package net.margaritov.preference.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * An opaque colour picker: a saturation (left to right) by brightness (top to bottom) square on
 * the left and a hue strip on the right. Touching either part changes the colour and reports it
 * to the listener.
 */
class ColorPickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    fun interface OnColorChangedListener {
        fun onColorChanged(color: Int)
    }

    private val hsv = floatArrayOf(0f, 1f, 1f)
    private var listener: OnColorChangedListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
    }
    private val gap = 8 * resources.displayMetrics.density
    private var touchingHue = false

    /** The current colour, always fully opaque. */
    val color: Int
        get() = Color.HSVToColor(hsv)

    fun setColor(color: Int, callback: Boolean) {
        Color.colorToHSV(color, hsv)
        invalidate()
        if (callback) listener?.onColorChanged(this.color)
    }

    fun setOnColorChangedListener(listener: OnColorChangedListener?) {
        this.listener = listener
    }

    private val hueWidth: Float
        get() = width / 8f

    private val panelRight: Float
        get() = width - hueWidth - gap

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val h = height.toFloat()
        val right = panelRight
        if (right <= 0f || h <= 0f) return

        // Saturation: white to the pure hue, then brightness: transparent to black on top.
        val pureHue = Color.HSVToColor(floatArrayOf(hsv[0], 1f, 1f))
        paint.shader = LinearGradient(0f, 0f, right, 0f, Color.WHITE, pureHue, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, right, h, paint)
        paint.shader = LinearGradient(0f, 0f, 0f, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, right, h, paint)

        // Hue strip, red at the top going round the colour wheel.
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f % 360f, 1f, 1f)) }
        val hueLeft = width - hueWidth
        paint.shader = LinearGradient(0f, 0f, 0f, h, hues, null, Shader.TileMode.CLAMP)
        canvas.drawRect(hueLeft, 0f, width.toFloat(), h, paint)
        paint.shader = null

        // Markers: a ring on the square and a bar on the strip.
        markerPaint.color = if (hsv[2] > 0.5f) Color.BLACK else Color.WHITE
        canvas.drawCircle(hsv[1] * right, (1f - hsv[2]) * h, gap, markerPaint)
        markerPaint.color = Color.WHITE
        val hueY = hsv[0] / 360f * h
        canvas.drawRect(hueLeft, hueY - gap / 4, width.toFloat(), hueY + gap / 4, markerPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || width == 0 || height == 0) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchingHue = event.x > panelRight + gap / 2
                parent?.requestDisallowInterceptTouchEvent(true)
                pick(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> pick(event.x, event.y)
            MotionEvent.ACTION_UP -> performClick()
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    private fun pick(x: Float, y: Float) {
        val fy = (y / height).coerceIn(0f, 1f)
        if (touchingHue) {
            hsv[0] = (fy * 360f).coerceAtMost(359.9f)
        } else {
            hsv[1] = (x / panelRight).coerceIn(0f, 1f)
            hsv[2] = 1f - fy
        }
        invalidate()
        listener?.onColorChanged(color)
    }
}
