package com.mt.app.spaces.classes.html

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

/**
 * The description of a hidden block. A tap puts the block's content, processed like the rest of
 * the text, in place of the description.
 */
class SpoilerSpan(val text: String, val description: String) : ClickableSpan() {

    override fun onClick(widget: View) {
        val textView = widget as? TextView ?: return
        val current = textView.text as? Spanned ?: return
        val start = current.getSpanStart(this)
        val end = current.getSpanEnd(this)
        if (start < 0 || end < start) return

        val content = GumboProcessor(text).getSpannable(null)
        val result = SpannableStringBuilder(current)
        result.removeSpan(this)
        // The underline and italic of the description go with it.
        for (span in result.getSpans(start, end, Any::class.java)) {
            if (result.getSpanStart(span) == start && result.getSpanEnd(span) == end) {
                result.removeSpan(span)
            }
        }
        result.replace(start, end, content)
        textView.text = result
    }
}
