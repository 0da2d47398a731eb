package com.mt.app.spaces.views.base

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatRadioButton
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit

/**
 * One choice row: optional icon, title (with an optional sub text under it) and a radio mark on
 * the right. A tap checks the row and passes the new state to the setOnClick action; rows in one
 * container are made exclusive by their callers, through checkId. squaredCheckBox turns the mark
 * into a check box that a tap toggles. With fade the row fades in when it is attached.
 */
class RightRadioButton @JvmOverloads constructor(
    context: Context,
    outerId: Int,
    drawable: Drawable?,
    title: CharSequence?,
    private val fade: Boolean = false,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    private val mCheckId = outerId
    private val mIconView: ImageView
    private val mTitleView: TextView
    private val mSubTextView: TextView
    private var mMark: CompoundButton
    private var mSquared = false
    private var mOnClick: ((Boolean) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val pad = Toolkit.dpToPx(10)
        setPadding(pad, pad, pad, pad)
        background = SpacesApp.d(R.drawable.button_view_state_white)

        mIconView = ImageView(context).apply {
            if (drawable != null) setImageDrawable(drawable) else visibility = GONE
        }
        addView(mIconView, LayoutParams(Toolkit.dpToPx(24), Toolkit.dpToPx(24)).apply {
            rightMargin = Toolkit.dpToPx(10)
        })

        val texts = LinearLayout(context).apply { orientation = VERTICAL }
        mTitleView = TextView(context).apply {
            text = title
            setTextColor(SpacesApp.c(R.color.colorBlack))
        }
        mSubTextView = TextView(context).apply {
            setTextColor(SpacesApp.c(R.color.inactive))
            visibility = GONE
        }
        texts.addView(mTitleView)
        texts.addView(mSubTextView)
        addView(texts, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        mMark = createMark()
        addView(mMark)

        setOnClickListener {
            // A radio row only gets checked by a tap; a check box row toggles.
            setChecked(if (mSquared) !mMark.isChecked else true)
            mOnClick?.invoke(mMark.isChecked)
        }
    }

    /**
     * For rows declared in a layout: the title comes from android:text. Such a row stands alone,
     * so it is a check box that a tap toggles.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, 0, null, titleOf(context, attrs), false, attrs) {
        squaredCheckBox()
    }

    private fun createMark(): CompoundButton {
        val mark: CompoundButton = if (mSquared) AppCompatCheckBox(context) else AppCompatRadioButton(context)
        // The row handles the taps, so the mark only shows the state.
        mark.isClickable = false
        mark.isFocusable = false
        return mark
    }

    /** The id of the choice this row stands for. */
    @get:JvmName("checkIdValue")
    val checkId: Int
        get() = mCheckId

    fun getCheckId(): Int = mCheckId

    @set:JvmName("setCheckedValue")
    var isChecked: Boolean
        get() = mMark.isChecked
        set(value) {
            mMark.isChecked = value
        }

    fun setChecked(checked: Boolean) {
        mMark.isChecked = checked
    }

    fun setOnClick(onClick: (Boolean) -> Unit) {
        mOnClick = onClick
    }

    fun setSubText(text: CharSequence?) {
        mSubTextView.text = text
        mSubTextView.visibility = if (TextUtils.isEmpty(text)) GONE else VISIBLE
    }

    /** Shows a square check box in place of the radio mark; a tap then toggles the row. */
    fun squaredCheckBox() {
        if (mSquared) return
        mSquared = true
        val checked = mMark.isChecked
        removeView(mMark)
        mMark = createMark()
        mMark.isChecked = checked
        addView(mMark)
    }

    /**
     * For rows inside a list that handles the taps itself (a spinner's drop-down): the row takes
     * neither focus nor taps.
     */
    fun setUnFocused() {
        isClickable = false
        isFocusable = false
        background = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (fade) {
            alpha = 0f
            animate().alpha(1f).setDuration(FADE_DURATION).start()
        }
    }

    companion object {
        private const val FADE_DURATION = 200L

        private fun titleOf(context: Context, attrs: AttributeSet?): CharSequence? {
            val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
            val title = a.getText(0)
            a.recycle()
            return title
        }
    }
}
