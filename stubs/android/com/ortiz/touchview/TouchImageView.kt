// Stand-in for TouchImageView (com.ortiz.touchview, JitPack only, not served by any registry here): only the members this app calls.
package com.ortiz.touchview

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view that fits its picture to the view and lets the user pinch to zoom (1x to 4x), drag
 * the zoomed picture and double-tap back to 1x. currentZoom is the zoom over the fitted size.
 */
class TouchImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    var currentZoom = 1f
        private set

    // Stays false while the super constructor runs, before the fields below exist.
    private var ready = false
    private val zoomMatrix = Matrix()

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val newZoom = (currentZoom * detector.scaleFactor).coerceIn(MIN_ZOOM, MAX_ZOOM)
            val factor = newZoom / currentZoom
            zoomMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            currentZoom = newZoom
            if (currentZoom == MIN_ZOOM) zoomMatrix.reset()
            applyMatrix()
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (currentZoom == MIN_ZOOM) return false
            zoomMatrix.postTranslate(-distanceX, -distanceY)
            applyMatrix()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            resetZoom()
            return true
        }
    })

    init {
        scaleType = ImageView.ScaleType.MATRIX
        ready = true
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        if (ready) resetZoom()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyMatrix()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // While zoomed, parents (pagers, swipe-to-close) must not take the drag.
        parent?.requestDisallowInterceptTouchEvent(currentZoom != MIN_ZOOM)
        if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    private fun resetZoom() {
        currentZoom = MIN_ZOOM
        zoomMatrix.reset()
        applyMatrix()
    }

    /** Fits the picture to the view, applies the zoom and keeps the picture over the view. */
    private fun applyMatrix() {
        val d = drawable ?: return
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        val image = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        val view = RectF(0f, 0f, width.toFloat(), height.toFloat())
        val matrix = Matrix()
        matrix.setRectToRect(image, view, Matrix.ScaleToFit.CENTER)
        matrix.postConcat(zoomMatrix)

        // A picture wider (taller) than the view may not leave a gap at a side; a smaller one is
        // centred.
        val shown = RectF(image)
        matrix.mapRect(shown)
        val dx = when {
            shown.width() <= view.width() -> view.centerX() - shown.centerX()
            shown.left > 0f -> -shown.left
            shown.right < view.right -> view.right - shown.right
            else -> 0f
        }
        val dy = when {
            shown.height() <= view.height() -> view.centerY() - shown.centerY()
            shown.top > 0f -> -shown.top
            shown.bottom < view.bottom -> view.bottom - shown.bottom
            else -> 0f
        }
        zoomMatrix.postTranslate(dx, dy)
        matrix.postTranslate(dx, dy)
        imageMatrix = matrix
    }

    private companion object {
        const val MIN_ZOOM = 1f
        const val MAX_ZOOM = 4f
    }
}
