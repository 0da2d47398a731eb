/*
 * A setting row with a label and a SwitchCompat; tapping the row toggles the switch. Every change
 * goes through one checked-change listener. The mSilent flag, raised around setState, decides
 * whether the change reaches the caller's callback. Code updates stay quiet, while user taps are
 * reported.
 */
package com.mt.app.spaces.views.base

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit

/**
 * A setting row: its text (android:text in the layout) and a switch on the right. setState moves
 * the switch without telling the listener; a change by the user is passed to the listener.
 */
class SwitchView : LinearLayout {
    private val textView: TextView
    private val switch: SwitchCompat
    private var mListener: ((Boolean) -> Unit)? = null
    /**
     * True only while setState runs. CompoundButton calls its change listener inside the isChecked
     * setter, so raising and clearing the flag around that one line is enough.
     */
    private var mSilent = false

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val pad = Toolkit.dpToPx(10)
        setPadding(pad, pad, pad, pad)

        textView = TextView(context).apply { setTextColor(SpacesApp.c(R.color.colorBlack)) }
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
            textView.text = a.getText(0)
            a.recycle()
        }
        addView(textView, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        switch = SwitchCompat(context)
        // The listener only fires on a real change, so setting the current value reports nothing.
        switch.setOnCheckedChangeListener { _, checked ->
            if (!mSilent) mListener?.invoke(checked)
        }
        addView(switch)
        setOnClickListener { switch.toggle() }
    }

    fun setText(text: CharSequence?) {
        textView.text = text
    }

    fun setState(checked: Boolean) {
        mSilent = true
        switch.isChecked = checked
        mSilent = false
    }

    /**
     * Only one callback is kept, and a later call replaces it. Changes made before any callback is
     * set are lost.
     */
    fun setSwitchListener(listener: (Boolean) -> Unit) {
        mListener = listener
    }
}
