/*
 * Builds a pressable, padded row of a 20 dp folder icon and a link-coloured name, filled from a
 * DirInlineModel. Each setModel call replaces the click listener with one bound to that model's
 * URL, so the view can be reused for another folder.
 */
package com.mt.app.spaces.views.files.dir

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.files.dir.DirInlineModel

/**
 * A folder in one line: its icon and name; a tap opens the folder.
 */
class DirInlineView(context: Context) : LinearLayout(context) {
    private val mIconView: ImageView
    private val mNameView: TextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val pad = Toolkit.dpToPx(8)
        setPadding(pad, pad, pad, pad)
        background = SpacesApp.d(R.drawable.button_view_state)
        mIconView = ImageView(context)
        addView(mIconView, LayoutParams(Toolkit.dpToPx(20), Toolkit.dpToPx(20)).apply { rightMargin = pad })
        mNameView = TextView(context).apply { setTextColor(SpacesApp.c(R.color.link)) }
        addView(mNameView)
    }

    fun setModel(model: DirInlineModel) {
        mIconView.setImageDrawable(model.getIconDrawable())
        mNameView.text = model.name
        val url = model.getURL()
        // The URL is read once, when the model is set. An empty or null URL makes the tap do
        // nothing, and that check is what the !! relies on.
        setOnClickListener { view -> if (!TextUtils.isEmpty(url)) MainActivity.redirectOnClick(view, url!!) }
    }
}
