/*
 * Displays picker items (files, attachments and folders) in a list as either text rows or image
 * grid cells, and keeps a multi-selection of file and attachment items. getItemViewType packs a
 * model-kind bit and a layout-mode bit into one int. getView uses that int to pick, inflate or
 * reuse a view and bind the model to it. Each ViewHolder is the click listener of its own checkbox
 * and changes the adapter's shared selection set directly, reporting the change to the
 * MultiCheckListener. canBeClicked sends item taps to that checkbox while a selection exists, and
 * mLimit caps how many items can be selected.
 */
package com.mt.app.spaces.adapters

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ImageView.ScaleType
import android.widget.TextView
import android.widget.Toast
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.files.pick.FileDirPickModel
import com.mt.app.spaces.models.files.pick.FilePickModel
import com.mt.app.spaces.views.files.pick.FilePickCell

class FilePickAdapter(context: Context, models: ArrayList<out BaseModel>) : BaseModelsAdapter(context, models) {

    /**
     * Shared with every ViewHolder, which adds and removes models here; membership uses the
     * models' equals and hashCode.
     */
    private val mSelectedSet = mutableSetOf<BaseModel>()
    private var mMultiCheckListener: MultiCheckListener? = null
    private var mCameraTileClickListener: CameraTileClickListener? = null
    /**
     * Background set behind file and attachment grid cells; folder grid cells clear it.
     */
    private val mBgDrawable: Drawable = ColorDrawable(-0x78000000)
    /**
     * -1 means no cap; a limit of exactly 1 also hides the checkboxes in getView.
     */
    private var mLimit = -1

    /**
     * Returns the live set itself, so callers see later selection changes.
     */
    val checked: Set<BaseModel?>
        get() = mSelectedSet

    /**
     * Only refreshes the views when something was actually cleared; the MultiCheckListener is not
     * told.
     */
    fun clearChecked() {
        if (mSelectedSet.isNotEmpty()) {
            mSelectedSet.clear()
            this.notifyDataSetChanged()
        }
    }

    fun setMultiCheckListener(multiCheckListener: MultiCheckListener?) {
        mMultiCheckListener = multiCheckListener
    }

    fun setCameraTileClickListener(cameraTileClickListener: CameraTileClickListener?) {
        mCameraTileClickListener = cameraTileClickListener
    }

    fun setLimit(limit: Int) {
        mLimit = limit
    }

    /**
     * With no selection, a tap proceeds normally (true); otherwise the tap toggles the row's
     * checkbox instead and is consumed (false). Views without a ViewHolder tag always pass
     * through.
     */
    fun canBeClicked(view: View): Boolean {
        if (mSelectedSet.isEmpty())
            return true
        val holder = (view.tag as? ViewHolder) ?: return true
        // performClick flips the checkbox and runs ViewHolder.onClick, so the limit and listener
        // logic apply just as for a direct checkbox tap.
        holder.checkbox!!.performClick()
        return false
    }

    /**
     * Caches the views of one recycled row or cell, plus the model bound to it last, so the click
     * handler knows which item to toggle.
     */
    class ViewHolder(private val adapter: FilePickAdapter) : OnClickListener {

        var image: ImageView? = null
        var text: TextView? = null
        var count: TextView? = null
        var checkbox: CheckBox? = null
        var subtext: TextView? = null
        var view: View? = null
        var item: BaseModel? = null

        // region Overrides

        override fun toString(): String {
            return "#" + this.hashCode()
        }

        override fun onClick(v: View) {
            // Folder models and clicks without a listener never change the selection.
            if (item is FilePickModel || item is AttachModel) {
                if (adapter.mMultiCheckListener == null)
                    return
                if (!adapter.mSelectedSet.contains(item)) {
                    // Example: limit 3 with 3 items already selected; a fourth tap unchecks the
                    // box again, shows a toast and leaves the set and listener untouched.
                    if (adapter.mLimit != -1 && adapter.mSelectedSet.size >= adapter.mLimit) {
                        checkbox!!.isChecked = false
                        SpacesApp.getInstance().showToast(R.string.limit_attachments_exceeded, Toast.LENGTH_SHORT)
                        return
                    }
                    // onEnabled fires before the first item is added, and onDisabled fires after
                    // the last one is removed; onSelectionChanged follows every accepted toggle.
                    if (adapter.mSelectedSet.isEmpty()) {
                        adapter.mMultiCheckListener!!.onEnabled(adapter)
                    }
                    adapter.mSelectedSet.add(item!!)
                } else {
                    adapter.mSelectedSet.remove(item)
                    if (adapter.mSelectedSet.isEmpty()) {
                        adapter.mMultiCheckListener!!.onDisabled(adapter)
                    }
                }
                adapter.mMultiCheckListener!!.onSelectionChanged(adapter, adapter.mSelectedSet)
            }
        }

        // endregion
    }

    /**
     * Must exceed every value getItemViewType can return; all bits combined give 0x1F = 31, so 32
     * covers them.
     */
    override fun getViewTypeCount(): Int {
        return 32
    }

    /**
     * Example: a FilePickModel of type PICTURE yields TYPE_FILEPICK or MODE_GRID = 0x1 or 0x10 =
     * 17. Types matched by neither branch keep only the kind bit, and getView then renders them as
     * rows.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        val type: Int
        var viewType: Int
        if (item is FilePickModel) {
            type = item.type
            viewType = TYPE_FILEPICK
        } else if (item is AttachModel) {
            type = item.uploadType
            viewType = TYPE_ATTACH
        } else if (item is FileDirPickModel) {
            type = item.type
            viewType = TYPE_DIRFILEPICK
        } else {
            type = 0
            viewType = 0
        }
        // Some file types are shown as list rows, others as grid cells
        when (type) {
            ObjectConst.TYPE.FILE_DIR, ObjectConst.TYPE.MUSIC_DIR, ObjectConst.TYPE.FILE, ObjectConst.TYPE.MUSIC -> viewType = viewType or MODE_LINE
            ObjectConst.TYPE.PICTURE_DIR, ObjectConst.TYPE.PICTURE, ObjectConst.TYPE.VIDEO_DIR, ObjectConst.TYPE.VIDEO -> viewType = viewType or MODE_GRID
        }
        return viewType
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val itemViewType = getItemViewType(position)
        var convertView = convertView
        val holder: ViewHolder
        // A recycled convertView has the same view type, so its cached holder matches this layout.
        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            holder = ViewHolder(this)
            when {
                // Grid cells are FilePickCell views and get no subtext; only the row branches
                // below touch subtext.
                itemViewType and MODE_GRID > 0 -> {
                    convertView = FilePickCell(context)
                    holder.view = convertView
                }
                itemViewType and MODE_LINE > 0 -> {
                    convertView = inflater.inflate(R.layout.filepick_row, parent, false)
                    holder.view = convertView
                    holder.subtext = convertView.findViewById(R.id.subtext)
                }
                else -> {
                    convertView = inflater.inflate(R.layout.filepick_row, parent, false)
                    holder.view = convertView
                    holder.subtext = convertView.findViewById(R.id.subtext)
                }
            }
            // Both layouts must provide image, text, count and check ids, or the non-null
            // assertions below fail.
            holder.image = holder.view!!.findViewById(R.id.image)
            holder.image!!.scaleType = ScaleType.CENTER_CROP
            holder.text = holder.view!!.findViewById(R.id.text)
            holder.count = holder.view!!.findViewById(R.id.count)
            holder.checkbox = holder.view!!.findViewById(R.id.check)
            holder.checkbox!!.setBackgroundColor(-0x77000001)
            holder.checkbox!!.setOnClickListener(holder)
            // The tag lets reuse in getView and canBeClicked recover the holder from the view.
            holder.view!!.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        val item = getItem(position)
        if (itemViewType and TYPE_FILEPICK > 0) {
            val fileModel = item as FilePickModel
            if (itemViewType and MODE_LINE > 0) {
                holder.text!!.text = fileModel.name + if (TextUtils.isEmpty(fileModel.ext)) "" else ".${fileModel.ext}"
                holder.image!!.visibility = View.GONE
                holder.count!!.text = fileModel.weight
                holder.subtext!!.visibility = View.GONE
            } else {
                (convertView as? FilePickCell)?.setInfoVisibility(false)
                val url = fileModel.previewUri.toString()
                if (!TextUtils.isEmpty(url)) {
                    // The image tag remembers the URL last requested for this view. The same URL
                    // skips a reload, and a new one first shows the placeholder so a recycled view
                    // does not flash the previous image.
                    if (url != holder.image!!.tag) {
                        holder.image!!.setImageDrawable(sEmpty)
                        holder.image!!.tag = url
                        SpacesApp.loadAttachInView(url, holder.image!!)
                    }
                } else {
                    // Clearing the tag makes sure a later non-empty URL triggers a load.
                    holder.image!!.setImageDrawable(sEmpty)
                    holder.image!!.tag = null
                }
                convertView.setBackground(mBgDrawable)
            }
        } else if (itemViewType and TYPE_ATTACH > 0) {
            val attachModel = item as AttachModel
            if (itemViewType and MODE_LINE > 0) {
                holder.text!!.text = attachModel.name + if (TextUtils.isEmpty(attachModel.ext)) "" else ".${attachModel.ext}"
                holder.image!!.visibility = View.GONE
                holder.count!!.text = attachModel.weight
                holder.subtext!!.visibility = View.GONE
            } else {
                (convertView as? FilePickCell)?.setInfoVisibility(false)
                val url = attachModel.previewUrl
                if (!TextUtils.isEmpty(url)) {
                    if (url != holder.image!!.tag) {
                        holder.image!!.setImageDrawable(sEmpty)
                        holder.image!!.tag = url
                        SpacesApp.loadAttachInView(url!!, holder.image!!)
                    }
                } else {
                    holder.image!!.setImageDrawable(sEmpty)
                    holder.image!!.tag = null
                }
                convertView.background = mBgDrawable
            }
        } else if (itemViewType and TYPE_DIRFILEPICK > 0) {
            val dirPickModel = item as FileDirPickModel
            holder.text!!.text = dirPickModel.name
            // Folders whose outerId is -1 show no count.
            holder.count!!.visibility = if (dirPickModel.outerId == -1) View.GONE else View.VISIBLE
            holder.count!!.text = dirPickModel.count.toString()
            val cover = dirPickModel.cover
            // The cover's preview wins; the folder's own icon URL is the fallback.
            val url = (cover?.previewUri?.toString()) ?: dirPickModel.iconUrl
            // Rows always show the small folder icon; grid cells fall back to the large icon only
            // when there is no URL.
            if (itemViewType and MODE_LINE > 0 || TextUtils.isEmpty(url)) {
                holder.image!!.setImageResource(if (itemViewType and MODE_LINE > 0) R.drawable.ic_folder_small else R.drawable.ic_folder_large)
                holder.image!!.tag = null
            } else {
                if (url != holder.image!!.tag) {
                    holder.image!!.setImageDrawable(sEmpty)
                    holder.image!!.tag = url
                    SpacesApp.loadAttachInView(url, holder.image!!)
                }
            }
            if (itemViewType and MODE_LINE > 0) {
                if (!TextUtils.isEmpty(dirPickModel.subTitle)) {
                    holder.subtext!!.visibility = View.VISIBLE
                    holder.subtext!!.text = dirPickModel.subTitle
                } else {
                    holder.subtext!!.visibility = View.GONE
                }
            } else {
                (convertView as? FilePickCell)?.setInfoVisibility(true)
                convertView.background = null
            }
        }
        // Set after binding so a checkbox click toggles the item this view shows now.
        holder.item = item
        // Checkboxes appear only on file and attachment items, with a listener set and a limit
        // other than 1. The checked state is restored from the set because views are recycled.
        if (mMultiCheckListener != null && itemViewType and (TYPE_FILEPICK or TYPE_ATTACH) != 0 && mLimit != 1) {
            holder.checkbox!!.visibility = View.VISIBLE
            holder.checkbox!!.isChecked = ((mSelectedSet.contains(item)))
        } else {
            holder.checkbox!!.visibility = View.GONE
        }
        return convertView
    }

    /** Told when the camera tile of the picker is tapped. */
    interface CameraTileClickListener {
        fun onCameraTileClick()
    }

    /**
     * Called from ViewHolder.onClick in the order onEnabled, onSelectionChanged and onDisabled
     * around changes to the shared selection set.
     */
    interface MultiCheckListener {
        fun onEnabled(adapter: FilePickAdapter)
        fun onDisabled(adapter: FilePickAdapter)
        fun onSelectionChanged(adapter: FilePickAdapter, selected: Set<BaseModel>)
    }

    companion object {

        /**
         * Kind bits (0x1, 0x2, 0x4) and mode bits (0x8, 0x10) are distinct, so each can be tested
         * with a bitwise and regardless of the other.
         */
        private const val TYPE_FILEPICK = 0x1
        private const val TYPE_DIRFILEPICK = 0x2
        private const val TYPE_ATTACH = 0x4

        private const val MODE_GRID = 0x10
        private const val MODE_LINE = 0x8

        /**
         * One placeholder drawable is shared by every adapter instance and shown while previews
         * load or when none exist.
         */
        private val sEmpty = SpacesApp.d(R.drawable.no_image)
    }
}
