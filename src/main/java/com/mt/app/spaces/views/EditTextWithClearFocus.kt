/*
 * An edit text that shows its length on an optional counter view, keeps touch gestures from its
 * parent while focused, and drops focus when Back arrives before the keyboard handles it. The
 * counter is held weakly and rewritten as length/maxSymbols on every text change.
 */
package com.mt.app.spaces.views

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import java.lang.ref.WeakReference

@SuppressLint("ClickableViewAccessibility")
class EditTextWithClearFocus : AppCompatEditText {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    init {
        this.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Above the limit only the length digits turn red: 12 characters with maxSymbols
                // 10 shows "12/10" with the span over "12".
                if(s.length > maxSymbols){
                    symbolCounter.get()?.run {
                        text = SpannableString("${s.length}/$maxSymbols").apply {
                            setSpan(ForegroundColorSpan(SpacesApp.c(R.color.standard_red)), 0, s.length.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                }else {
                    symbolCounter.get()?.run {
                        text = "${s.length}/$maxSymbols"
                    }
                }
            }
        })

        // While focused, the parent is asked not to intercept touches, so an enclosing scroll view
        // does not take gestures inside the field. A scroll action lifts that request and is
        // consumed, and returning false lets normal touch handling go on.
        setOnTouchListener { view, event ->
            if(this.hasFocus()) {
                view.parent.requestDisallowInterceptTouchEvent(true)
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_SCROLL -> {
                        view.parent.requestDisallowInterceptTouchEvent(false)
                        return@setOnTouchListener true
                    }
                }
            }
            false
        }
    }

    /**
     * Setting a counter resets its text to "0/maxSymbols", so maxSymbols should be set first; the
     * counter does not reflect existing text until the next change.
     */
    var symbolCounter: WeakReference<TextView?> = WeakReference(null)
        set(value) {
            value.get()?.run {
                text = "0/$maxSymbols"
            }
            field = value
        }

    var maxSymbols: Int = 0

    /**
     * Back clears focus and is still passed to the superclass, so its usual handling continues.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus()
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
