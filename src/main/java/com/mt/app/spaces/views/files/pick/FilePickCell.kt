/*
 * Lays out a square file-picker cell by hand. An image fills the cell, a translucent info strip
 * along the bottom holds a one-line name on the left and a count on the right, an overlay covers
 * the whole cell, and a checkbox sits in the top-right corner. onMeasure derives the square side
 * from the width spec alone, measures each child and stores the side in mWidth and mHeight.
 * onLayout then places the children from those fields and the children's measured sizes, so it
 * depends on onMeasure having run first. Children are added in drawing order, so the overlay
 * covers image, strip and texts, and the checkbox is drawn on top.
 */
package com.mt.app.spaces.views.files.pick

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.views.SquareImageView

class FilePickCell : ViewGroup {

    private lateinit var mTextView: TextView
    private lateinit var mCountView: TextView
    private lateinit var mSquareImageView: SquareImageView
    private lateinit var mInfo: View
    private lateinit var mCheckBox: CheckBox
    private lateinit var mOverlay: View

    private var mHeight: Int = 0
    private var mWidth: Int = 0

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init()
    }

    private fun init() {
        mSquareImageView = SquareImageView(context)
        mSquareImageView.id = R.id.image
        // The image starts as the no_image drawable, and setDark below gives every new cell the
        // dark style.
        mSquareImageView.setImageResource(R.drawable.no_image)
        addView(mSquareImageView)

        mInfo = View(context)
        addView(mInfo)

        mTextView = TextView(context)
        mTextView.id = R.id.text
        mTextView.textSize = 12f
        mTextView.setLines(1)
        mTextView.ellipsize = TextUtils.TruncateAt.END
        addView(mTextView)

        mCountView = TextView(context)
        mCountView.id = R.id.count
        mCountView.textSize = 12f
        addView(mCountView)

        mOverlay = View(context)
        mOverlay.setBackgroundResource(R.drawable.overlay_dark)
        addView(mOverlay)

        mCheckBox = CheckBox(context)
        mCheckBox.id = R.id.check
        // The checkbox takes no focus, either from keys or in touch mode.
        mCheckBox.isFocusable = false
        mCheckBox.isFocusableInTouchMode = false
        addView(mCheckBox)

        setDark()
    }

    private fun setDark() {
        // Dark style: a half-transparent black strip (alpha 128 of 255) with white name and count
        // text.
        mInfo.setBackgroundColor(Color.argb(128, 0, 0, 0))
        val color = SpacesApp.c(android.R.color.white)
        mTextView.setTextColor(color)
        mCountView.setTextColor(color)
    }

    fun setLight() {
        // Light style: a half-transparent white strip with the main text color for name and count.
        mInfo.setBackgroundColor(Color.argb(128, 255, 255, 255))
        val color = SpacesApp.c(R.color.mainTextColor)
        mTextView.setTextColor(color)
        mCountView.setTextColor(color)
    }

    fun setInfoVisibility(v: Boolean) {
        // GONE hides only the strip's background view; the name and count keep their own
        // visibility.
        mInfo.visibility = if (v) View.VISIBLE else View.GONE
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Children are positioned on every layout, with the sizes of the last onMeasure.
        mSquareImageView.layout(0, 0, mWidth, mHeight)
        mOverlay.layout(0, 0, mWidth, mHeight)
        // The name sits PADDING in from the left and bottom edges, at its measured width.
        mTextView.layout(PADDING, mHeight - mTextView.measuredHeight - PADDING, mTextView.measuredWidth + PADDING, mHeight - PADDING)
        // The count is right-aligned PADDING in from the edges. Its top uses mWidth, which equals
        // mHeight because the cell is square.
        mCountView.layout(mWidth - mCountView.measuredWidth - PADDING, mWidth - mCountView.measuredHeight - PADDING, mWidth - PADDING, mHeight - PADDING)
        // The strip spans the full width and rises from the bottom by its measured height; it is
        // drawn behind the name and count, which were added after it.
        mInfo.layout(0, mHeight - mInfo.measuredHeight, mWidth, mHeight)
        mCheckBox.layout(mWidth - mCheckBox.measuredWidth, 0, mWidth, mCheckBox.measuredHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {


        mHeight = 0
        mWidth = 0

        // The cell is square: its height follows the given width
        mHeight = View.MeasureSpec.getSize(widthMeasureSpec)
        mWidth = mHeight


        // The image and overlay are forced to exactly the full square.
        val w = View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY)
        val h = View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY)
        mSquareImageView.measure(w, h)
        mOverlay.measure(w, h)

        // The count and checkbox get UNSPECIFIED specs, so they take their natural size.
        val w0 = View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.UNSPECIFIED)
        val h0 = View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.UNSPECIFIED)
        mCountView.measure(w0, h0)
        mCheckBox.measure(w0, h0)

        // The name width leaves room for the count plus three paddings (left edge, gap, right
        // edge). For example, width 300, count 40 and PADDING 8 give 300 - 40 - 24 = 236.
        val w1 = View.MeasureSpec.makeMeasureSpec(mWidth - mCountView.measuredWidth - PADDING - PADDING - PADDING, View.MeasureSpec.EXACTLY)
        mTextView.measure(w1, h0)

        // The strip height is one padding above and one below the taller of name and count, e.g. 8
        // + 8 + max(30, 28) = 46.
        val h2 = PADDING + PADDING + Math.max(mTextView.measuredHeight, mCountView.measuredHeight)
        val w2 = View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY)
        val h3 = View.MeasureSpec.makeMeasureSpec(h2, View.MeasureSpec.EXACTLY)
        mInfo.measure(w2, h3)

        // The height spec is ignored, so a width of 300 always yields a 300 x 300 cell.
        setMeasuredDimension(mWidth, mHeight)
    }

    companion object {
        private val PADDING = Toolkit.dp(4f)
        private const val CHECK_MARGIN = 0
    }
}
