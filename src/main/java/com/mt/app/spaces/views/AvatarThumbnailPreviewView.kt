/*
 * Draws a bitmap stretched over the whole view, either the full image or the part picked with
 * setCrop. setCrop takes a crop rect and image rect in the same view coordinates, the shape
 * AvatarThumbnailCropView.onCropChanged supplies, and turns them into a bitmap-pixel source rect.
 * onDraw falls back to the full bitmap while that source rect is empty.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class AvatarThumbnailPreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private var bitmap: Bitmap? = null
    private val sourceRect = Rect()
    private val destinationRect = RectF()
    private val fullSourceRect = Rect()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isFilterBitmap = true
    }

    /**
     * Leaves sourceRect unchanged, so an earlier crop stays in effect for the new bitmap.
     */
    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        invalidate()
    }

    fun setCrop(bitmap: Bitmap, cropRect: RectF, imageRect: RectF) {
        this.bitmap = bitmap
        // Each edge becomes a fraction of the image rect and then a bitmap pixel. For example, a
        // crop left of 250 on a 1000-wide image at 0 over a 2000-wide bitmap gives 500.
        val left =
            (cropRect.left - imageRect.left) / imageRect.width() * bitmap.width
        val top =
            (cropRect.top - imageRect.top) / imageRect.height() * bitmap.height
        val right =
            (cropRect.right - imageRect.left) / imageRect.width() * bitmap.width
        val bottom =
            (cropRect.bottom - imageRect.top) / imageRect.height() * bitmap.height
        sourceRect.set(
            left.coerceIn(0f, bitmap.width.toFloat()).toInt(),
            top.coerceIn(0f, bitmap.height.toFloat()).toInt(),
            right.coerceIn(0f, bitmap.width.toFloat()).toInt(),
            bottom.coerceIn(0f, bitmap.height.toFloat()).toInt()
        )
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val currentBitmap = bitmap ?: return
        // An empty source, seen before any setCrop or after a zero-sized crop, means the whole
        // bitmap is drawn.
        if (sourceRect.isEmpty) {
            fullSourceRect.set(0, 0, currentBitmap.width, currentBitmap.height)
        }
        destinationRect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawBitmap(
            currentBitmap,
            if (sourceRect.isEmpty) fullSourceRect else sourceRect,
            destinationRect,
            paint
        )
    }
}
