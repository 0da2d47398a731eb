/*
 * Keeps an ordered list of attachments, where null entries stand for placeholder slots, and
 * mirrors that list in two child views. Picture, video and external-video items go into a wrapping
 * flex row of tiles, and all other items go into a vertical column. Adding goes through
 * updateAttachment first, so a matching draft is replaced in place, and only then through the
 * capacity and duplicate checks before a view is appended. Removal takes the entry out of the list
 * at once but drops its view only after a fly-away animation ends. The list-change listener gets
 * the new count after adds, replacements, placeholder changes and removals.
 */
package com.mt.app.spaces.views.containers

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.files.attach.DummyAttachEditView

/**
 * Registers itself as the upload listener of each attachment it shows, through
 * getAttachmentEditView.
 */
class AttachmentsContainer : LinearLayout, AttachModel.UploadListener {

    // Dummy placeholders are stored as null entries
    private var mList: MutableList<AttachModel?> = ArrayList()
    /**
     * Runs synchronously inside removeAttachment, before the removal animation starts.
     */
    var onRemoveAttach: ((attach: AttachModel) -> Unit)? = null
    /**
     * Invoked by removeDummy once for each placeholder it takes out.
     */
    var onDummyRemove: (() -> Unit)? = null
    private lateinit var tileLayout: FlexboxLayout
    private lateinit var fileLayout: LinearLayout
    /**
     * canAttach compares this against the list size, and placeholders are counted in that size.
     * With the default of 3, two real attachments plus one dummy fill the container.
     */
    private var mMax = 3
    private var mOnListChangeListener: OnListChangeListener? = null

    /**
     * All three constructors build the same two children, and tileLayout is added first so tiles
     * sit above the file rows.
     */
    constructor(context: Context?) : super(context) {
        tileLayout = FlexboxLayout(context).apply {
            flexWrap = FlexWrap.WRAP
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        fileLayout = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            orientation = VERTICAL
        }
        orientation = VERTICAL
        addView(tileLayout)
        addView(fileLayout)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        tileLayout = FlexboxLayout(context).apply {
            flexWrap = FlexWrap.WRAP
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        fileLayout = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            orientation = VERTICAL
        }
        orientation = VERTICAL
        addView(tileLayout)
        addView(fileLayout)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        tileLayout = FlexboxLayout(context).apply {
            flexWrap = FlexWrap.WRAP
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        fileLayout = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            orientation = VERTICAL
        }
        orientation = VERTICAL
        addView(tileLayout)
        addView(fileLayout)
    }

    /**
     * Binds the context, subscribes this container to upload events and routes the edit view's
     * remove action to removeAttachment. It then passes editView to Toolkit.deleteViewFromParent
     * before returning it to be added to one of the layouts.
     */
    private fun getAttachmentEditView(attachment: AttachModel): View {
        attachment.setContext(context)
        attachment.addUploadListener(this)
        attachment.onRemoveEditViewListener = { removeAttachment(attachment, it) }
        Toolkit.deleteViewFromParent(attachment.editView)
        return attachment.editView
    }

    /**
     * Reports a duplicate when another non-null entry, never the same instance, shares a non-null
     * loadFile or a non-null previewUri. It also reports one when an entry has the same nonzero
     * uploadType together with the same outerId other than -1. Skipping identity means an entry
     * that is already listed does not match itself.
     */
    private fun isAttachmentExists(attachment: AttachModel): Boolean {
        for (item in mList) {
            if (item === attachment) continue
            if (item == null) continue
            if (item.loadFile != null && attachment.loadFile != null && item.loadFile == attachment.loadFile) {
                return true
            }
            if (item.previewUri != null && attachment.previewUri != null && item.previewUri == attachment.previewUri) {
                return true
            }
            if (item.uploadType != 0 && item.uploadType == attachment.uploadType && item.outerId != -1 && item.outerId == attachment.outerId) {
                return true
            }
        }
        return false
    }

    /**
     * Replaces an entry in place when either side has outerId -1 and their hashCodes are equal.
     * iTile and iFile count the preceding tile entries (nulls included) and file entries, which
     * gives the view index in each layout. Example: in [picture, doc, null, doc], a match at index
     * 3 finds iFile = 1 and swaps file child 1.
     */
    private fun updateAttachment(attachment: AttachModel): Boolean {
        var iTile = 0
        var iFile = 0
        for (i in mList.indices) {
            val item = mList[i]
            if (item != null) {
                if (attachment.outerId == -1 || item.outerId == -1) { // Если есть драфт (без outer_id редактируемый аттач, заменить его
                    if (attachment.hashCode() == item.hashCode()) {
                        // Upload types 7, 25 and 82 are shown as tiles
                        if (attachment.uploadType == ObjectConst.TYPE.PICTURE || attachment.uploadType == ObjectConst.TYPE.VIDEO
                                || attachment.uploadType == ObjectConst.TYPE.EXTERNAL_VIDEO) {
                            val oldView = tileLayout.getChildAt(iTile)
                            // If no child exists at the counted index, no view is swapped, but the
                            // list entry is still replaced below.
                            if (oldView != null) {
                                tileLayout.removeView(oldView)
                                val tileView = getAttachmentEditView(attachment).apply {
                                    setPadding(0, 0, Toolkit.dp(4f), 0)
                                }
                                tileLayout.addView(tileView, iTile)
                            }
                        } else {
                            val oldView = fileLayout.getChildAt(iFile)
                            if (oldView != null) {
                                fileLayout.removeView(oldView)
                                fileLayout.addView(getAttachmentEditView(attachment), iFile)
                            }
                        }
                        // Returning true makes addAttachment stop before the capacity and
                        // duplicate checks, so a replacement works even when the list is full.
                        mList[i] = attachment
                        mOnListChangeListener?.onCountChange(mList.size)
                        return true
                    }
                }
            }

            if (item == null || item.uploadType == ObjectConst.TYPE.PICTURE || item.uploadType == ObjectConst.TYPE.VIDEO || item.uploadType == ObjectConst.TYPE.EXTERNAL_VIDEO) {
                iTile++
                continue
            }

            iFile++
        }

        return false
    }

    /**
     * New views are appended at the end of their layout, which keeps each layout's child order in
     * step with the list order that updateAttachment and removeDummy count on.
     */
    fun addAttachment(attachment: AttachModel) {
        if (updateAttachment(attachment)) return

        if (!canAttach()) return
        if (isAttachmentExists(attachment)) return

        if (attachment.uploadType == ObjectConst.TYPE.PICTURE || attachment.uploadType == ObjectConst.TYPE.VIDEO || attachment.uploadType == ObjectConst.TYPE.EXTERNAL_VIDEO) {
            tileLayout.addView(getAttachmentEditView(attachment).apply {
                setPadding(0, 0, Toolkit.dp(4f), 0)
            })
        } else {
            fileLayout.addView(getAttachmentEditView(attachment))
        }

        mList.add(attachment)

        mOnListChangeListener?.onCountChange(mList.size)
    }

    /**
     * Adds a placeholder tile together with a null entry on the UI thread. The null counts against
     * max and keeps isLoading true until removeDummy runs.
     */
    fun addDummy() {
        SpacesApp.runUI {
            tileLayout.addView(DummyAttachEditView(context).apply {
                setModel(this@AttachmentsContainer)
                setPadding(0, 0, Toolkit.dp(4f), 0)
            })
            mList.add(null)
            mOnListChangeListener?.onCountChange(mList.size)
        }
    }

    fun canAttach(): Boolean {
        return mList.size < mMax
    }

    /**
     * Cancels and clears every real attachment, then empties the list and both layouts. Neither
     * onRemoveAttach nor the list listener is called here.
     */
    fun clear() {
        for (item in mList) {
            if (item != null) {
                item.cancelUpload()
                item.clear()
            }
        }
        mList.clear()
        tileLayout.removeAllViews()
        fileLayout.removeAllViews()
    }

    /**
     * Returns a fresh copy without placeholders, whereas getList below hands out the live list,
     * nulls included. Changes made through that live list bypass the views.
     */
    val attachments: MutableList<AttachModel>
        get() = ArrayList(mList.filterNotNull())

    fun getList(): MutableList<AttachModel?> {
        return mList
    }

    val parcelableAttachments: ArrayList<out Parcelable>
        get() = ArrayList(mList.filterNotNull())

    /**
     * Placeholders are skipped, so only real attachments can report a load error.
     */
    val isLoadError: Boolean get() {
        if (mList.isNotEmpty()) {
            for (item in mList) {
                if (item != null && item.isLoadError()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * A null placeholder counts as loading.
     */
    val isLoading: Boolean get() {
        if (mList.isNotEmpty()) {
            for (item in mList) {
                if (item == null) {
                    return true
                }
                if (item.isLoading()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Failures and progress updates are ignored here; only completion is handled.
     */
    override fun onFailed(attachment: AttachModel?, e: Exception) {}

    override fun onProgress(attachment: AttachModel?, progress: Int, total: Int) {}

    /**
     * After an upload, if a different entry now matches this one (for example, the same uploadType
     * and outerId), this attachment and its view are removed so it is not shown twice. The count
     * is reported in either case.
     */
    override fun onUploaded(attachment: AttachModel, activeAttach: Boolean) {
        if (isAttachmentExists(attachment)) {
            removeAttachment(attachment, attachment.editView)
        }
        mOnListChangeListener?.onCountChange(mList.size)
    }

    /**
     * The entry leaves the list immediately, so size, canAttach and the count reflect the removal
     * while the animation plays. The view itself is removed in a post after the animation ends,
     * followed by the count and onAttachDelete.
     */
    fun removeAttachment(attachment: AttachModel, view: View) {

        mList.remove(attachment)

        onRemoveAttach?.invoke(attachment)

        val anim = AnimationUtils.loadAnimation(context, R.anim.fly_away)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // The layout is chosen by uploadType, so it must match the choice made when the
                // view was added.
                if (attachment.uploadType == ObjectConst.TYPE.PICTURE || attachment.uploadType == ObjectConst.TYPE.VIDEO || attachment.uploadType == ObjectConst.TYPE.EXTERNAL_VIDEO) {
                    tileLayout.post { tileLayout.removeView(view) }
                } else {
                    fileLayout.post { fileLayout.removeView(view) }
                }
                mOnListChangeListener?.onCountChange(mList.size)
                mOnListChangeListener?.onAttachDelete(attachment)
            }
        })
        view.startAnimation(anim)
    }

    /**
     * Walks backwards so that removeAt does not shift indices that are still to be visited.
     */
    fun removeDummy() {
        SpacesApp.runUI {
            for (i in mList.indices.reversed()) {
                if (mList[i] == null) {
                    mList.removeAt(i)
                    // The placeholder's tile index is the number of nulls and tile-type entries
                    // before it. Example: in [picture, doc, null], removing index 2 counts 1 in
                    // [picture, doc], so tile child 1 is removed.
                    tileLayout.removeViewAt(mList.subList(0, i).count { it == null || it.uploadType == ObjectConst.TYPE.PICTURE || it.uploadType == ObjectConst.TYPE.VIDEO || it.uploadType == ObjectConst.TYPE.EXTERNAL_VIDEO })
                    onDummyRemove?.invoke()
                }
            }
            mOnListChangeListener?.onCountChange(mList.size)
        }
    }

    /**
     * Lowering max does not drop existing entries; it only blocks later adds through canAttach.
     */
    var max: Int
        get() = mMax
        set(value) {
            mMax = value
        }

    fun setOnListChangeListener(onListChangeListener: OnListChangeListener?) {
        mOnListChangeListener = onListChangeListener
    }

    /**
     * Each element is cast to AttachModel, so any other Parcelable throws. Items that are not yet
     * loaded are skipped, and the rest go through addAttachment with its replace, capacity and
     * duplicate checks.
     */
    fun setParcelableAttachments(list: ArrayList<out Parcelable>) {
        for (attach in list) {
            attach as AttachModel
            if (attach.isLoaded()) {
                addAttachment(attach)
            }
        }
    }

    /**
     * Includes placeholder entries.
     */
    fun size(): Int {
        return mList.size
    }

    /**
     * onCountChange receives the list size including placeholders, and onAttachDelete fires only
     * after a removal animation ends.
     */
    interface OnListChangeListener {
        fun onCountChange(count: Int)
        fun onAttachDelete(model: AttachModel)
    }
}
