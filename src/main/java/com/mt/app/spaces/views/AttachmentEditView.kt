/*
 * Shows a horizontally scrolling row of attachment edit views, capped at a maximum count, and
 * keeps a list of attached models in step with those views. addAttachment adds a model only while
 * under the cap and only if no other model shares its loadFile or previewUri. It then registers
 * this view as the model's upload listener and routes the model's remove callback back to
 * removeAttachment. Removal takes the model out of the list at once but detaches its view only
 * after a fly-away animation ends. Adds, removes and finished uploads report the new count to the
 * optional listener.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import com.mt.app.spaces.R
import com.mt.app.spaces.models.files.attach.AttachModel

class AttachmentEditView : HorizontalScrollView, AttachModel.UploadListener {
    /**
     * Inner horizontal row that holds each attachment's editView; it is the scroll view's only
     * direct child.
     */
    private lateinit var mContent: LinearLayout
    /**
     * Models in add order. removeAttachment drops entries here before their views leave mContent,
     * so size() can be below the child count while an animation runs.
     */
    private lateinit var mList: MutableList<AttachModel>
    private var mOnCountChangeListener: OnCountChangeListener? = null
    /**
     * Upper bound checked by canAttach; 3 unless setMax changes it.
     */
    private var mMax = 3

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        mContent = LinearLayout(context)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mContent.layoutParams = params
        mContent.orientation = LinearLayout.HORIZONTAL
        // HorizontalScrollView takes a single child, so every attachment view goes into mContent
        // rather than into this view.
        addView(mContent)

        mList = ArrayList()
    }

    fun addAttachment(attachment: AttachModel) {
        if (!canAttach())
            return
        if (isAttachmentExists(attachment))
            return;
        // The model gets this view's context and upload listener before its editView is placed in
        // the row.
        attachment.context = context
        attachment.addUploadListener(this)
        mList.add(attachment)
        mContent.addView(attachment.editView)
        // The callback passes in the view to animate out, so removal started from the model's own
        // view takes the same animated path.
        attachment.onRemoveEditViewListener = {
            removeAttachment(attachment, it)
        }
        mOnCountChangeListener?.onCountChange(mList.size)
    }

    /**
     * Another model counts as a duplicate when both have a non-null, equal loadFile or both have a
     * non-null, equal previewUri. A model is never matched against itself by identity, and models
     * whose fields are null never match.
     */
    private fun isAttachmentExists(attachment: AttachModel): Boolean {
        for (model in mList) {
            if (model === attachment)
                continue
            if (model.loadFile != null && attachment.loadFile != null && model.loadFile == attachment.loadFile)
                return true
            if (model.previewUri != null && attachment.previewUri != null && model.previewUri == attachment.previewUri)
                return true
        }
        return false
    }

    fun removeAttachment(attachment: AttachModel, view: View) {
        // The model leaves the list at once, so canAttach and the count reported below already
        // exclude it while its view is still animating.
        mList.remove(attachment)
        val animation = AnimationUtils.loadAnimation(context, R.anim.fly_away)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(anim: Animation) {
                // Removal is posted instead of done directly, so the child list is not changed
                // from inside the animation callback.
                mContent.post { mContent.removeView(view) }
            }

            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationStart(animation: Animation) {}
        })
        view.startAnimation(animation)
        mOnCountChangeListener?.onCountChange(mList.size)
    }

    val attachments: List<AttachModel>
        get() = mList
    val parcelableAttachments: ArrayList<out Parcelable>
        get() = mList as ArrayList<out Parcelable>

    /**
     * Each entry is cast to AttachModel, and only models whose isLoaded() is true are added. Each
     * still goes through addAttachment's cap and duplicate checks, so entries past the maximum are
     * dropped.
     */
    fun setParcelableAttachments(list: ArrayList<out Parcelable>) {
        for (parcelable in list) {
            val model = parcelable as AttachModel
            if (model.isLoaded())
                addAttachment(model)
        }
    }

    /**
     * Cancels and clears every model, then empties the list and removes all views at once, with no
     * animation and no count callback.
     */
    fun clear() {
        for (model in mList) {
            model.cancelUpload()
            model.clear()
        }
        mList.clear()
        mContent.removeAllViews()
    }

    /**
     * True as soon as any model reports isLoading; false for an empty list.
     */
    val isLoading: Boolean
        get() {
            for (model in mList) {
                if (model.isLoading())
                    return true
            }
            return false
        }

    fun size(): Int {
        return mList.size
    }

    fun setMax(max: Int) {
        mMax = max
    }

    fun canAttach(): Boolean {
        return mList.size < mMax
    }

    fun setOnCountChangeListener(onCountChangeListener: OnCountChangeListener?) {
        mOnCountChangeListener = onCountChangeListener
    }

    interface OnCountChangeListener {
        fun onCountChange(count: Int)
    }

    override fun onProgress(attachment: AttachModel?, progress: Int, total: Int) {
    }

    /**
     * isAttachmentExists skips the model itself, so it is removed here only when another entry
     * shares its loadFile or previewUri. The count is reported either way.
     */
    override fun onUploaded(attachment: AttachModel, activeAttach: Boolean) {
        if (isAttachmentExists(attachment)) {
            removeAttachment(attachment, attachment.editView!!)
        }
        mOnCountChangeListener?.onCountChange(mList.size)
    }

    override fun onFailed(attachment: AttachModel?, e: Exception) {
    }
}
