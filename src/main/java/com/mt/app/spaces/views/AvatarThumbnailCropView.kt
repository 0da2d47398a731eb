/*
 * Shows a bitmap fitted and centred inside the view, with a square crop frame over it that the
 * user drags, or resizes from its corners. The area outside the frame is dimmed. Two rects in view
 * pixels are shared by every method: imageRect is where the bitmap is drawn and cropRect is the
 * frame. setBitmap, onSizeChanged, setAreaValue and the touch handlers update them, then
 * notifyCropChanged hands copies to onCropChanged. The frame can be saved as a nine-digit area
 * string and restored from one. A string given before layout waits in pendingArea until imageRect
 * exists.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class AvatarThumbnailCropView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Until this is set, drawing, touch handling and notifications all do nothing.
     */
    private var bitmap: Bitmap? = null
    /**
     * Cleared only after applyAreaValue succeeds, so setBitmap or the next onSizeChanged retries
     * it.
     */
    private var pendingArea: String? = null
    /**
     * Stays empty until there is both a bitmap and a nonzero view size.
     */
    private val imageRect = RectF()
    /**
     * Always set as a square (equal width and height).
     */
    private val cropRect = RectF()
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isFilterBitmap = true
    }
    private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The ARGB literal is larger than Int.MAX_VALUE, so it is a Long and needs toInt().
        color = 0x99000000.toInt()
        style = Paint.Style.FILL
    }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = SpacesApp.c(R.color.colorWhite)
        style = Paint.Style.STROKE
        strokeWidth = dp(2f)
    }
    private val cornerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = SpacesApp.c(R.color.blue_button)
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.SQUARE
        strokeWidth = dp(3f)
    }

    /**
     * Chosen on ACTION_DOWN and kept for the whole gesture until UP or CANCEL.
     */
    private var mode = MODE_NONE
    private var lastX = 0f
    private var lastY = 0f

    /**
     * Receives copies of both rects, so later edits to the view's rects do not reach a listener
     * that keeps them.
     */
    var onCropChanged: ((bitmap: Bitmap, cropRect: RectF, imageRect: RectF) -> Unit)? = null

    /**
     * imageRect must be computed before initCropRect and applyPendingArea, because both return
     * early while it is empty. Each new bitmap first resets the frame to the default, and a
     * pending area then replaces that.
     */
    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        updateImageRect()
        initCropRect()
        applyPendingArea()
        invalidate()
        notifyCropChanged()
    }

    // Area is three 3-digit parts: left, top and size, each in thousandths
    fun getAreaValue(): String? {
        if (bitmap == null || imageRect.isEmpty || cropRect.isEmpty) return null
        val scale = min(imageRect.width(), imageRect.height())
        val xPercent = (cropRect.left - imageRect.left) / imageRect.width()
        val yPercent = (cropRect.top - imageRect.top) / imageRect.height()
        val sizePercent = cropRect.height() / scale
        return encodeAreaPart(xPercent) + encodeAreaPart(yPercent) + encodeAreaPart(sizePercent)
    }

    /**
     * Blank input is ignored and leaves any earlier pending value in place.
     */
    fun setAreaValue(area: String?) {
        if (area.isNullOrBlank()) return
        pendingArea = area
        applyPendingArea()
    }

    private fun applyPendingArea() {
        val value = pendingArea ?: return
        if (applyAreaValue(value)) {
            pendingArea = null
        }
    }

    /**
     * Returns false without touching the frame when there is no layout yet or a part is not a
     * number.
     */
    private fun applyAreaValue(value: String): Boolean {
        if (imageRect.isEmpty) return false

        // Short strings gain leading zeros and long ones keep their last nine characters, so
        // "50100500" becomes "050100500", which reads as x 0.05, y 0.1 and size 0.5.
        val parts = value.padStart(9, '0').takeLast(9).chunked(3)
        if (parts.size != 3) return false

        val xPercent = (parts[0].toIntOrNull() ?: return false) / 1000f
        val yPercent = (parts[1].toIntOrNull() ?: return false) / 1000f
        val sizePercent = when (val encodedSize = parts[2].toIntOrNull() ?: return false) {
            // encodeAreaPart caps a full-size value of 1000 at 999, so 999 is read back as the
            // whole short side.
            999 -> 1f
            else -> encodedSize / 1000f
        }
        // Rejects zero and negative parts such as "-50".
        if (sizePercent <= 0f) return false

        // The shorter image side, used both as the reference for sizePercent and as the largest
        // allowed frame.
        val minSize = min(imageRect.width(), imageRect.height())
        val startSize = coerceCropSize(
            size = minSize * sizePercent,
            minSize = minCropSize(),
            maxSize = minSize
        )

        // Clamped so the whole square stays on the image. startSize is at most the short side, so
        // the range is never inverted.
        val left = (imageRect.left + imageRect.width() * xPercent)
            .coerceIn(imageRect.left, imageRect.right - startSize)
        val top = (imageRect.top + imageRect.height() * yPercent)
            .coerceIn(imageRect.top, imageRect.bottom - startSize)
        cropRect.set(left, top, left + startSize, top + startSize)
        invalidate()
        notifyCropChanged()
        return true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Copied first because updateImageRect overwrites imageRect in place.
        val oldImageRect = RectF(imageRect)
        updateImageRect()
        // An existing crop is scaled onto the resized image when the view is resized. Only the
        // first layout creates the default.
        if (cropRect.isEmpty) {
            initCropRect()
        } else if (!oldImageRect.isEmpty && !imageRect.isEmpty) {
            // Fit-centre scaling keeps the bitmap's aspect ratio, so the width ratio also holds
            // for height. For example, an image going from 400 to 800 wide gives a ratio of 2, and
            // a frame offset of 50 becomes 100.
            val ratio = imageRect.width() / oldImageRect.width()
            cropRect.set(
                imageRect.left + (cropRect.left - oldImageRect.left) * ratio,
                imageRect.top + (cropRect.top - oldImageRect.top) * ratio,
                imageRect.left + (cropRect.right - oldImageRect.left) * ratio,
                imageRect.top + (cropRect.bottom - oldImageRect.top) * ratio
            )
        }
        // Runs after scaling, so a waiting area string overrides the scaled frame.
        applyPendingArea()
        notifyCropChanged()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn until both the bitmap and the rects exist.
        val currentBitmap = bitmap ?: return
        if (imageRect.isEmpty || cropRect.isEmpty) return

        canvas.drawColor(Color.TRANSPARENT)
        // The bitmap is drawn first, and the dimming, border and corner marks are drawn over it in
        // that order.
        canvas.drawBitmap(currentBitmap, null, imageRect, bitmapPaint)
        drawOverlay(canvas)
        canvas.drawRect(cropRect, borderPaint)
        drawCorners(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (bitmap == null || cropRect.isEmpty()) {
            return false
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Records the starting point, because move mode works from the difference to the
                // previous event.
                mode = detectMode(event.x, event.y)
                lastX = event.x
                lastY = event.y
                // Stops a scrolling parent from taking the drag, but only when the touch hit the
                // frame.
                parent?.requestDisallowInterceptTouchEvent(mode != MODE_NONE)
                // Returning false on a miss means this view gets no further events for that
                // gesture.
                return mode != MODE_NONE
            }

            MotionEvent.ACTION_MOVE -> {
                if (mode == MODE_NONE) return false
                if (mode == MODE_MOVE) {
                    // Moving uses the change since the last event, while resizing uses the
                    // pointer's absolute position.
                    moveCrop(event.x - lastX, event.y - lastY)
                } else {
                    resizeCrop(event.x, event.y)
                }
                lastX = event.x
                lastY = event.y
                invalidate()
                notifyCropChanged()
                return true
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                mode = MODE_NONE
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }

        // Other actions, such as extra pointers, fall through to the default handling.
        return super.onTouchEvent(event)
    }

    private fun updateImageRect() {
        val currentBitmap = bitmap ?: return
        if (width == 0 || height == 0) return

        // Takes the smaller ratio so the whole bitmap fits. For example, a 1000×800 view and a
        // 2000×1000 bitmap give scale 0.5, a 1000×500 image, left 0 and top 150.
        val scale = min(
            width.toFloat() / currentBitmap.width,
            height.toFloat() / currentBitmap.height
        )
        val drawWidth = currentBitmap.width * scale
        val drawHeight = currentBitmap.height * scale
        val left = (width - drawWidth) / 2f
        val top = (height - drawHeight) / 2f
        imageRect.set(left, top, left + drawWidth, top + drawHeight)
    }

    private fun initCropRect() {
        if (imageRect.isEmpty) return
        // The default frame is 65% of the short side, centred. For a 1000×500 image at top 150
        // that gives side 325, left 337.5 and top 237.5.
        val size = min(imageRect.width(), imageRect.height()) * 0.65f
        val left = imageRect.left + (imageRect.width() - size) / 2f
        val top = imageRect.top + (imageRect.height() - size) / 2f
        cropRect.set(left, top, left + size, top + size)
    }

    private fun drawOverlay(canvas: Canvas) {
        // The top and bottom bands span the full width. The side bands cover only the frame's
        // height, so no area is dimmed twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, overlayPaint)
        canvas.drawRect(
            imageRect.left,
            cropRect.bottom,
            imageRect.right,
            imageRect.bottom,
            overlayPaint
        )
        canvas.drawRect(
            imageRect.left,
            cropRect.top,
            cropRect.left,
            cropRect.bottom,
            overlayPaint
        )
        canvas.drawRect(
            cropRect.right,
            cropRect.top,
            imageRect.right,
            cropRect.bottom,
            overlayPaint
        )
    }

    private fun drawCorners(canvas: Canvas) {
        // Each corner gets two 18dp strokes running inward along its two edges.
        val len = dp(18f)
        canvas.drawLine(
            cropRect.left,
            cropRect.top,
            cropRect.left + len,
            cropRect.top,
            cornerPaint
        )
        canvas.drawLine(
            cropRect.left,
            cropRect.top,
            cropRect.left,
            cropRect.top + len,
            cornerPaint
        )
        canvas.drawLine(
            cropRect.right - len,
            cropRect.top,
            cropRect.right,
            cropRect.top,
            cornerPaint
        )
        canvas.drawLine(
            cropRect.right,
            cropRect.top,
            cropRect.right,
            cropRect.top + len,
            cornerPaint
        )
        canvas.drawLine(
            cropRect.left,
            cropRect.bottom - len,
            cropRect.left,
            cropRect.bottom,
            cornerPaint
        )
        canvas.drawLine(
            cropRect.left,
            cropRect.bottom,
            cropRect.left + len,
            cropRect.bottom,
            cornerPaint
        )
        canvas.drawLine(
            cropRect.right - len,
            cropRect.bottom,
            cropRect.right,
            cropRect.bottom,
            cornerPaint
        )
        canvas.drawLine(
            cropRect.right,
            cropRect.bottom - len,
            cropRect.right,
            cropRect.bottom,
            cornerPaint
        )
    }

    private fun detectMode(x: Float, y: Float): Int {
        val touchSize = dp(28f)
        // Corners are tested before the interior, so a touch within 28dp of a corner resizes even
        // inside the frame. On a small frame, the first matching corner in this order wins.
        return when {
            isNear(x, y, cropRect.left, cropRect.top, touchSize) -> MODE_TOP_LEFT
            isNear(x, y, cropRect.right, cropRect.top, touchSize) -> MODE_TOP_RIGHT
            isNear(x, y, cropRect.left, cropRect.bottom, touchSize) -> MODE_BOTTOM_LEFT
            isNear(x, y, cropRect.right, cropRect.bottom, touchSize) -> MODE_BOTTOM_RIGHT
            cropRect.contains(x, y) -> MODE_MOVE
            else -> MODE_NONE
        }
    }

    /**
     * Translates only and keeps the size, pushing the frame back inward on each side it crossed.
     */
    private fun moveCrop(dx: Float, dy: Float) {
        cropRect.offset(dx, dy)
        if (cropRect.left < imageRect.left) {
            cropRect.offset(imageRect.left - cropRect.left, 0f)
        }
        if (cropRect.top < imageRect.top) {
            cropRect.offset(0f, imageRect.top - cropRect.top)
        }
        if (cropRect.right > imageRect.right) {
            cropRect.offset(imageRect.right - cropRect.right, 0f)
        }
        if (cropRect.bottom > imageRect.bottom) {
            cropRect.offset(0f, imageRect.bottom - cropRect.bottom)
        }
    }

    /**
     * The corner opposite the dragged one stays fixed. The new side is the larger of the
     * horizontal and vertical pointer distances from that corner, bounded by minCropSize and the
     * room left to the image edges. For example, dragging bottom-right with the frame at
     * (100,100), the pointer at (300,250) and image edges at 500 and 400 gives max(200,150) = 200
     * within the limit of min(400,300), so the frame spans 100 to 300.
     */
    private fun resizeCrop(x: Float, y: Float) {
        val minSize = minCropSize()
        val nextSize = when (mode) {
            MODE_TOP_LEFT -> {
                val maxSize = min(
                    cropRect.right - imageRect.left,
                    cropRect.bottom - imageRect.top
                )
                coerceCropSize(max(cropRect.right - x, cropRect.bottom - y), minSize, maxSize)
            }

            MODE_TOP_RIGHT -> {
                val maxSize = min(
                    imageRect.right - cropRect.left,
                    cropRect.bottom - imageRect.top
                )
                coerceCropSize(max(x - cropRect.left, cropRect.bottom - y), minSize, maxSize)
            }

            MODE_BOTTOM_LEFT -> {
                val maxSize = min(
                    cropRect.right - imageRect.left,
                    imageRect.bottom - cropRect.top
                )
                coerceCropSize(max(cropRect.right - x, y - cropRect.top), minSize, maxSize)
            }

            MODE_BOTTOM_RIGHT -> {
                val maxSize = min(
                    imageRect.right - cropRect.left,
                    imageRect.bottom - cropRect.top
                )
                coerceCropSize(max(x - cropRect.left, y - cropRect.top), minSize, maxSize)
            }

            else -> cropRect.width()
        }

        // MODE_MOVE and MODE_NONE match no branch here, so the frame is left as it is.
        when (mode) {
            MODE_TOP_LEFT -> cropRect.set(
                cropRect.right - nextSize,
                cropRect.bottom - nextSize,
                cropRect.right,
                cropRect.bottom
            )

            MODE_TOP_RIGHT -> cropRect.set(
                cropRect.left,
                cropRect.bottom - nextSize,
                cropRect.left + nextSize,
                cropRect.bottom
            )

            MODE_BOTTOM_LEFT -> cropRect.set(
                cropRect.right - nextSize,
                cropRect.top,
                cropRect.right,
                cropRect.top + nextSize
            )

            MODE_BOTTOM_RIGHT -> cropRect.set(
                cropRect.left,
                cropRect.top,
                cropRect.left + nextSize,
                cropRect.top + nextSize
            )
        }
    }

    /**
     * Stays silent until the bitmap and both rects exist.
     */
    private fun notifyCropChanged() {
        val currentBitmap = bitmap ?: return
        if (imageRect.isEmpty || cropRect.isEmpty) return
        onCropChanged?.invoke(currentBitmap, RectF(cropRect), RectF(imageRect))
    }

    private fun isNear(x: Float, y: Float, cx: Float, cy: Float, touchSize: Float): Boolean {
        // A square hit box with half-width touchSize, not a circle.
        return abs(x - cx) <= touchSize && abs(y - cy) <= touchSize
    }

    private fun coerceCropSize(size: Float, minSize: Float, maxSize: Float): Float {
        // When the room is smaller than the minimum, the room wins so the frame never leaves the
        // image. This also keeps coerceIn from throwing on an inverted range.
        if (maxSize <= minSize) {
            return maxSize
        }
        return size.coerceIn(minSize, maxSize)
    }

    private fun minCropSize(): Float {
        val currentBitmap = bitmap ?: return 0f
        if (imageRect.isEmpty || currentBitmap.width == 0 || currentBitmap.height == 0) {
            return 0f
        }

        // Converts THUMBNAIL_MIN_SOURCE_SIZE bitmap pixels to view pixels, or the bitmap's short
        // side if that is smaller. For example, a 2000×1000 bitmap drawn at scale 0.5 gives
        // min(1000,100)*0.5 = 50.
        val scale = imageRect.width() / currentBitmap.width
        return (min(
            min(currentBitmap.width, currentBitmap.height).toFloat(),
            THUMBNAIL_MIN_SOURCE_SIZE
        ) * scale)
            .coerceAtMost(min(imageRect.width(), imageRect.height()))
    }

    private fun encodeAreaPart(value: Float): String {
        // Rounds to whole percent and then multiplies by 10, so the digits step by 10. For
        // example, 0.254 gives 25 and then 250, while 1.0 gives 1000, which is capped at 999.
        val percent = (value.coerceIn(0f, 1f) * 100f).roundToInt() * 10
        return min(999, percent).toString().padStart(3, '0')
    }

    private fun dp(value: Float): Float {
        return value * resources.displayMetrics.density
    }

    companion object {
        private const val MODE_NONE = 0
        private const val MODE_MOVE = 1
        private const val MODE_TOP_LEFT = 2
        private const val MODE_TOP_RIGHT = 3
        private const val MODE_BOTTOM_LEFT = 4
        private const val MODE_BOTTOM_RIGHT = 5
        /**
         * Measured in bitmap pixels, not view pixels.
         */
        private const val THUMBNAIL_MIN_SOURCE_SIZE = 100f
    }
}
