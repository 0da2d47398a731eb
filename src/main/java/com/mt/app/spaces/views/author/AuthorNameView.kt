/*
 * A row for an author line that subclasses fill through setName. It is a horizontal layout holding
 * one bold black TextView. setName sets the text and puts a click listener on the whole row, which
 * opens the model's URL.
 */
package com.mt.app.spaces.views.author

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit

/**
 * Author line of a blog or a folder: its name in bold; a tap opens it.
 */
abstract class AuthorNameView(context: Context) : LinearLayout(context) {
    private val mNameView: TextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, Toolkit.dpToPx(4), 0, Toolkit.dpToPx(4))
        mNameView = TextView(context).apply {
            // typeface is the TextView's current face, so bold is added on top of the default
            // face.
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(SpacesApp.c(R.color.colorBlack))
        }
        addView(mNameView)
    }

    protected fun setName(name: CharSequence, url: String) {
        mNameView.text = name
        // Each call replaces the earlier listener, so only the latest url counts. With an empty
        // url the row still takes the tap but does nothing.
        setOnClickListener { view -> if (url.isNotEmpty()) MainActivity.redirectOnClick(view, url) }
    }
}
