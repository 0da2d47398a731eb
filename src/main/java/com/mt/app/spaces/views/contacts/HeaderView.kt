/*
 * Builds a fixed header row once, from its constructor arguments: a 24dp icon with a right margin
 * equal to the 10dp padding, then the name in bold. There is no setter, so showing another name
 * needs a new view.
 */
package com.mt.app.spaces.views.contacts

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit

/**
 * Title line of an opened contact group: the group's icon and its name in bold.
 */
class HeaderView(context: Context, icon: Drawable, name: String) : LinearLayout(context) {
    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val pad = Toolkit.dpToPx(10)
        setPadding(pad, pad, pad, pad)
        addView(ImageView(context).apply { setImageDrawable(icon) }, LayoutParams(Toolkit.dpToPx(24), Toolkit.dpToPx(24)).apply {
            // The same 10dp value serves as both the padding and the gap between icon and text.
            rightMargin = pad
        })
        addView(TextView(context).apply {
            text = name
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(SpacesApp.c(R.color.colorBlack))
        })
    }
}
