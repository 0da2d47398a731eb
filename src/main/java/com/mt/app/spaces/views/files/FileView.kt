/*
 * Builds an inner horizontal row, padded 8 dp, holding a 24 dp file icon and a one-line name, and
 * adds it to the base file view at wrap size. setModel fills the name from the attachment.
 * setBackground paints the inner row rather than the outer view, so only the area around the
 * content is tinted.
 */
package com.mt.app.spaces.views.files

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.files.attach.AttachModel

/**
 * One-line preview of a file or track attachment: a file icon, and the name with its extension.
 */
class FileView(context: Context) : BaseFileView(context) {
    private val mAll: LinearLayout
    private val mNameView: TextView

    init {
        mAll = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val pad = Toolkit.dpToPx(8)
            setPadding(pad, pad, pad, pad)
        }
        mAll.addView(ImageView(context).apply { setImageResource(R.drawable.ic_file) },
            LinearLayout.LayoutParams(Toolkit.dpToPx(24), Toolkit.dpToPx(24)).apply { rightMargin = Toolkit.dpToPx(8) })
        mNameView = TextView(context).apply {
            setTextColor(SpacesApp.c(R.color.colorBlack))
            maxLines = 1
            // A middle ellipsis keeps both the start of a long name and the extension at its end
            // in view.
            ellipsize = TextUtils.TruncateAt.MIDDLE
        }
        mAll.addView(mNameView)
        addView(mAll, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setBackground(background: Int) {
        mAll.background = SpacesApp.d(background)
    }

    fun setModel(model: AttachModel) {
        val name = model.uploadName ?: ""
        val ext = model.ext
        // The extension is appended only when it is set and the name doesn't already end with it:
        // name "song" with ext "mp3" gives "song.mp3", and "song.mp3" stays as it is.
        mNameView.text = if (!TextUtils.isEmpty(ext) && !name.endsWith(".$ext")) "$name.$ext" else name
    }
}
