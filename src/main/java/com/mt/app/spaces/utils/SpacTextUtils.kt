/*
 * Turns HTML text into a Spannable whose links are swapped for ClickableSpans. These spans route
 * taps to MainActivity.redirectOnClick with FLAG_ACTIVITY_NO_HISTORY and draw in the link colour
 * with no underline. The file also builds random alphanumeric strings and wraps
 * StaticLayout.Builder.
 */
package com.mt.app.spaces.utils

import android.content.Intent
import android.text.Layout
import android.text.Spannable
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import androidx.core.text.HtmlCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity

object SpacTextUtils {

    @JvmStatic
    fun styledLinks(text: String): Spannable {
        return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY).let {
            // The cast depends on fromHtml returning a mutable Spannable, which setSpan and
            // removeSpan below need.
            it as Spannable
            val spans = it.getSpans(0, it.length, URLSpan::class.java)
            // Each URLSpan is replaced by a ClickableSpan over the same range, and then the
            // original is removed so its own click and styling no longer apply.
            spans.forEach { span ->
                it.setSpan(
                    object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            MainActivity.redirectOnClick(widget, span.url, Intent.FLAG_ACTIVITY_NO_HISTORY)
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            // Turns off the default underline and uses the app's link colour in
                            // its place.
                            ds.isUnderlineText = false
                            ds.color = SpacesApp.c(R.color.link)
                        }
                    },
                    it.getSpanStart(span),
                    it.getSpanEnd(span),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                it.removeSpan(span)
            }
            return@let it
        }
    }

    fun getRandomString(length: Int): String {
        // 62 symbols; each of the length positions is drawn on its own, so characters can repeat.
        val allowedChars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        return (1..length)
            .map { allowedChars.random() }
            .joinToString("")
    }

    fun getStaticLayout(
        text: CharSequence,
        paint: TextPaint,
        width: Int,
        spacingMult: Float,
        spacingAdd: Float,
        includePad: Boolean
    ): StaticLayout {
        // The Builder takes line spacing as (add, multiplier), the reverse of this method's
        // parameter order. The whole text from 0 to its length is laid out at the given width.
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(spacingAdd, spacingMult)
            .setIncludePad(includePad)
            .build()
    }

}
