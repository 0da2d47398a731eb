package com.mt.app.spaces.classes.html

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.mt.app.spaces.activities.main.MainActivity

/**
 * A link in processed text. A tap opens the address through the app's link handling; onLink, when
 * set, runs after that (e.g. to close the dialog that shows the text).
 */
class LinkSpan(val url: String, private val processor: GumboProcessor?) : ClickableSpan() {

    var onLink: (() -> Unit)? = null

    override fun onClick(widget: View) {
        if (url.isNotEmpty()) {
            MainActivity.redirectOnClick(widget, url)
        }
        onLink?.invoke()
    }

    /**
     * Invisible links keep the text's own look: no underline, no link colour.
     */
    override fun updateDrawState(ds: TextPaint) {
        if (processor?.mInvisibleLinks == true) {
            ds.isUnderlineText = false
        } else {
            super.updateDrawState(ds)
        }
    }
}
