package com.mt.app.spaces.views.shared_zone

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.SharedZoneController

/**
 * Top of the shared zone while a file is being added to it: the title that tells what to do and
 * the file that is being added.
 */
class AddFileView(context: Context, model: SharedZoneController.CheckFileForAddModel) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        val pad = Toolkit.dpToPx(10)
        setPadding(pad, pad, pad, pad)
        if (!TextUtils.isEmpty(model.title)) {
            addView(TextView(context).apply {
                text = Toolkit.processText(model.title)
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(SpacesApp.c(R.color.colorBlack))
            })
        }
        model.fileWidget?.display(context)?.let { view ->
            Toolkit.deleteViewFromParent(view)
            addView(view, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }
}
