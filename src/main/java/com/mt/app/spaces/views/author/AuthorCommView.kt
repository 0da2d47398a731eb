/*
 * Renders a community author line: a tinted community icon read from the app assets, then a text
 * made of an optional prefix, the name and an optional additional part. Only the name is bold and
 * tappable. The constructor inflates the layout and gives the text view a LinkMovementMethod,
 * which the ClickableSpan added in setModel needs in order to receive taps.
 */
package com.mt.app.spaces.views.author

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.models.author.AuthorCommModel

import java.io.IOException

class AuthorCommView: LinearLayout {

    private lateinit var mAuthorView: TextView
    private lateinit var mAuthorIcon: AppCompatImageView

    constructor(context: Context): super(context) {
        LayoutInflater.from(context).inflate(R.layout.author_comm_view, this, true)
        mAuthorView = findViewById<TextView>(R.id.author_name).apply {
            movementMethod = LinkMovementMethod.getInstance()
        }
        mAuthorIcon = findViewById(R.id.comm_icon)
    }

    fun setModel(model: AuthorCommModel) {
        try {
            // use closes the asset stream once it is decoded; the SRC_ATOP filter paints the
            // icon's opaque pixels in the lenta_icon colour and leaves its transparent areas
            // alone.
            SpacesApp.getInstance().assets.open("sidebar/community_2x.png").use { Drawable.createFromStream(it, null) }!!.apply {
                colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.lenta_icon), PorterDuff.Mode.SRC_ATOP)
            }.also {
                mAuthorIcon.setImageDrawable(it)
            }
        } catch (ex: IOException) {
            // the icon stays unset when the asset can't be read
        }

        // The labelled lambda is invoked at once and yields the SpannableString built inside it,
        // which becomes the text.
        mAuthorView.text = spannable@{
            var from: Int
            SpannableString(TextUtils.concat(if(!TextUtils.isEmpty(model.authorPrefix)) TextUtils.concat(model.authorPrefix, " ") else "",
                    model.name,
                    if(!TextUtils.isEmpty(model.authorAdditional))
                        TextUtils.concat(" ", model.authorAdditional)
                    else
                        ""
            )).also {
                // The name starts after the prefix and its separating space: with prefix "by" (2
                // chars) and name "Cats" (4 chars) both spans cover 3 to 7, and with no prefix
                // they cover 0 to 4.
                from = if(!TextUtils.isEmpty(model.authorPrefix))
                    model.authorPrefix!!.length + 1
                else
                    0
                it.setSpan(StyleSpan(Typeface.BOLD), from, from + model.name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                it.setSpan(object: ClickableSpan() {
                    override fun onClick(widget: View) {
                        // A null url makes the tap do nothing.
                        model.url?.let { url -> MainActivity.redirectOnClick(widget, url) }
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        // Because super is not called, the link colour is never applied and the
                        // underline is turned off, so the name keeps the text view's own colour.
                        ds.isUnderlineText = false
                    }
                }, from, from + model.name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }.invoke()
    }
}
