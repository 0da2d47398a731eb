/*
 * Builds a pressable row, padded 10 dp, of a 32 dp icon beside a vertical stack holding a black
 * name and a grey description. setModel copies the icon, name and description from a FileListModel
 * and binds the row's click to the model's file URL. The new listener replaces any listener from
 * an earlier model, so the same view can show another file.
 */
package com.mt.app.spaces.views.files.list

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
import com.mt.app.spaces.models.files.list.FileListModel

/**
 * A file in a file list: its icon, name and description line; a tap opens the file.
 */
class FileListView(context: Context) : LinearLayout(context) {
    private val mIconView: ImageView
    private val mNameView: TextView
    private val mDescrView: TextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val pad = Toolkit.dpToPx(10)
        setPadding(pad, pad, pad, pad)
        background = SpacesApp.d(R.drawable.button_view_state)
        mIconView = ImageView(context)
        addView(mIconView, LayoutParams(Toolkit.dpToPx(32), Toolkit.dpToPx(32)).apply { rightMargin = pad })
        val texts = LinearLayout(context).apply { orientation = VERTICAL }
        mNameView = TextView(context).apply { setTextColor(SpacesApp.c(R.color.colorBlack)) }
        mDescrView = TextView(context).apply { setTextColor(SpacesApp.c(R.color.inactive)) }
        texts.addView(mNameView)
        texts.addView(mDescrView)
        addView(texts)
    }

    fun setModel(model: FileListModel) {
        mIconView.setImageDrawable(model.iconDrawable)
        mNameView.text = model.name
        val descr = model.getDescr()
        mDescrView.text = descr
        // GONE rather than INVISIBLE takes the empty line out of the layout, so the name alone is
        // centred beside the icon.
        mDescrView.visibility = if (TextUtils.isEmpty(descr)) GONE else VISIBLE
        val url = model.fileURL
        // An empty or null URL leaves the tap without effect; that check is what the !! relies on.
        setOnClickListener { view -> if (!TextUtils.isEmpty(url)) MainActivity.redirectOnClick(view, url!!) }
    }
}
