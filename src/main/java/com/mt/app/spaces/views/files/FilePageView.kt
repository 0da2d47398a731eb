package com.mt.app.spaces.views.files

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.files.FilePageModel
import com.mt.app.spaces.views.ActionBarView

/**
 * The file screen's body: the file's preview or slider, its player, name, description, owner
 * and folder, the download box and the server's notes, each part drawn by its own model, and its
 * action bar.
 */
class FilePageView : LinearLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        orientation = VERTICAL
    }

    fun setModel(model: FilePageModel) {
        removeAllViews()
        part(model.sliderModel ?: model.previewModel)
        part(model.playerModel)
        text(model.name, bold = true)
        text(model.descr?.let { Toolkit.processText(it) })
        text(model.cTime, color = R.color.inactive)
        part(model.ownerModel)
        part(model.dirModel)
        part(model.downloadBox)
        model.messages?.forEach { part(it) }
        // the file's action bar (saving it to my files), as a topic's page shows its own
        val bar = model.actionBarModel ?: return
        val info = model.actionBarInfoModel ?: return
        addView(ActionBarView(context, null as AttributeSet?).apply { setInfo(model.readURL ?: "", bar, info) },
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun part(model: BaseModel?) {
        val view: View = model?.display(context) ?: return
        Toolkit.deleteViewFromParent(view)
        addView(view, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun text(text: CharSequence?, bold: Boolean = false, color: Int = R.color.colorBlack) {
        if (TextUtils.isEmpty(text)) return
        val pad = Toolkit.dpToPx(10)
        addView(TextView(context).apply {
            this.text = text
            setTextColor(SpacesApp.c(color))
            if (bold) setTypeface(typeface, Typeface.BOLD)
            movementMethod = LinkMovementMethod.getInstance()
            setPadding(pad, pad / 2, pad, pad / 2)
        }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
