package com.mt.app.spaces.views.containers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.interfaces.ReenterListener
import com.mt.app.spaces.models.BaseMessageModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.models.files.attach.AttachModel

/**
 * Shows a list of attachments for reading, as AttachmentsContainer does for editing: pictures
 * and videos (types 7, 25 and 82) and the picture previews as tiles that wrap, every other type
 * as a full-width row under them. Each attachment draws itself through display().
 */
class AttachmentsWrapper : LinearLayout, ReenterListener {
    /** The attachments shown, in order. */
    val list: MutableList<AttachModel> = mutableListOf()
    private val previews: MutableList<PreviewPictureModel> = mutableListOf()
    private val tileLayout: FlexboxLayout
    private val fileLayout: LinearLayout
    private var customBackground = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, model: BaseMessageModel) : super(context) {
        setList(model.attachments, null)
    }

    init {
        orientation = VERTICAL
        tileLayout = FlexboxLayout(context).apply { flexWrap = FlexWrap.WRAP }
        fileLayout = LinearLayout(context).apply { orientation = VERTICAL }
        addView(tileLayout, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(fileLayout, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** A drawable resource put behind each file row; 0 keeps the row's own background. */
    fun setCustomBackground(background: Int) {
        customBackground = background
        rebuild()
    }

    fun setList(attachments: List<AttachModel>?, previewPictures: List<PreviewPictureModel>?) {
        list.clear()
        attachments?.let { list.addAll(it) }
        previews.clear()
        previewPictures?.let { previews.addAll(it) }
        rebuild()
    }

    private fun rebuild() {
        tileLayout.removeAllViews()
        fileLayout.removeAllViews()
        val margin = Toolkit.dpToPx(2)
        for (attach in list) {
            val view = attach.display(context)
            Toolkit.deleteViewFromParent(view)
            if (isTile(attach)) {
                when (attach) {
                    is AttachModel.PictureAttachModel -> attach.attachmentsWrapper = this
                    is AttachModel.VideoAttachModel -> attach.attachmentsWrapper = this
                    else -> {}
                }
                tileLayout.addView(view, FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(margin, margin, margin, margin)
                })
            } else {
                if (customBackground != 0) view.setBackgroundResource(customBackground)
                fileLayout.addView(view, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }
        for (preview in previews) {
            val view = preview.display(context)
            Toolkit.deleteViewFromParent(view)
            tileLayout.addView(view, FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(margin, margin, margin, margin)
            })
        }
        tileLayout.visibility = if (tileLayout.childCount > 0) VISIBLE else GONE
        fileLayout.visibility = if (fileLayout.childCount > 0) VISIBLE else GONE
    }

    private fun isTile(attach: AttachModel): Boolean =
        attach.type == ObjectConst.TYPE.PICTURE || attach.type == ObjectConst.TYPE.VIDEO || attach.type == ObjectConst.TYPE.EXTERNAL_VIDEO

    /**
     * Coming back from the picture viewer: the index-th picture tile (type 7) is scrolled into
     * sight and the activity's postponed enter transition starts on it.
     */
    fun reenterCore(activity: Activity, index: Int) {
        var pictureIndex = 0
        var target: View? = null
        for (i in list.indices) {
            val attach = list[i]
            if (attach.uploadType != ObjectConst.TYPE.PICTURE) continue
            if (pictureIndex == index) {
                target = tileLayout.getChildAt(tileIndexOf(i))
                break
            }
            pictureIndex++
        }
        target?.let { it.requestRectangleOnScreen(android.graphics.Rect(0, 0, it.width, it.height), true) }
        activity.startPostponedEnterTransition()
    }

    /**
     * Registered by a picture tile before it opens the viewer; "pos" is the picture shown last.
     */
    override fun onReenter(activity: AppCompatActivity, resultCode: Int, data: Intent?) {
        reenterCore(activity, data?.getIntExtra("pos", 0) ?: 0)
    }

    private fun tileIndexOf(listIndex: Int): Int {
        var n = 0
        for (i in 0 until listIndex) if (isTile(list[i])) n++
        return n
    }
}
