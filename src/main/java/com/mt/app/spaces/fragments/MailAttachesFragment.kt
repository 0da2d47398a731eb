/*
 * Lists the attachments of one kind exchanged with one contact, a page at a time, inside
 * WrapActivity. onCreate reads the contact id and type, then builds a PagedListController from the
 * adapter, a page size and the mail action with its method. Two lambdas complete it: the first
 * adds the Contact and T parameters, the second turns each item of attaches into an AttachModel
 * for the page. loadData runs once the view exists and on each load-more tap. Each row shows the
 * model's own view, and the title follows the type.
 */
package com.mt.app.spaces.fragments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.PagedListController
import com.mt.app.spaces.interfaces.FragmentForWrap
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.files.attach.AttachModel

/**
 * The files sent in one dialog or talk (mail/getContactAttaches), of one kind: arguments
 * "contact_id" and "type" (7 pictures, 25 videos, 6 music, 5 other files). Opened from the talk
 * settings and from the Mail/attaches_list link, inside WrapActivity; a page at a time.
 */
class MailAttachesFragment : RecyclerFragment(), FragmentForWrap {
    private var mAdapter: AttachesAdapter? = null
    private var mController: PagedListController? = null
    /**
     * mContactId and mType come from the arguments in onCreate and are 0 when absent; the
     * parameter lambda reads them.
     */
    private var mContactId = 0
    private var mType = 0

    /**
     * Any type other than picture, video or music, including 0, gets the generic files title.
     */
    override fun getTitle(): CharSequence = SpacesApp.s(when (mType) {
        ObjectConst.TYPE.PICTURE -> R.string.attaches_pictures
        ObjectConst.TYPE.VIDEO -> R.string.attaches_videos
        ObjectConst.TYPE.MUSIC -> R.string.attaches_music
        else -> R.string.attaches_files
    })

    override fun getSubtitle(): CharSequence = ""

    override fun isTop(): Boolean = false

    override fun isNeedSideMenu(): Boolean = false

    override fun getEmptyText(): String = SpacesApp.s(R.string.no_files)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContactId = arguments?.getInt("contact_id", 0) ?: 0
        mType = arguments?.getInt("type", 0) ?: 0
        mAdapter = AttachesAdapter()
        // The first lambda fills the request parameters; the second parses the answer and adds
        // models to page.
        mController = PagedListController(mAdapter!!, LIMIT, "api/mail", "getContactAttaches", {
            it.put("Contact", mContactId)
            it.put("T", mType)
        }) { response, _, page ->
            val attaches = response.optJSONArray("attaches")
            for (i in 0 until (attaches?.length() ?: 0)) {
                val json = attaches!!.getJSONObject(i)
                // Each item's own type picks the model class, falling back to the fragment's type.
                // Items for which create returns null are skipped, so a page can hold fewer models
                // than the answer had.
                val model = AttachModel.create(json.optInt("type", mType)) ?: continue
                model.setAttributes(json)
                page.add(model)
            }
        }
    }

    override fun createAdapter(): AttachesAdapter = mAdapter!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadData()
    }

    override fun loadData() {
        super.loadData()
        mController?.loadData()
    }

    override fun refreshData() {
        // The controller is reset before the base class refreshes.
        mController?.destroy(true)
        super.refreshData()
    }

    override fun onResume() {
        super.onResume()
        (activity as? WrapActivity)?.onFragmentResume(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Released after the base class is done, then nulled so later load-more taps do nothing.
        mController?.destroy()
        mController = null
    }

    inner class AttachesAdapter : BaseRecyclerAdapter<ViewHolder, BaseModel>(BaseModel::class.java, false) {
        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val frame = FrameLayout(parent.context)
            frame.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            // Each row is an empty full-width frame; bind puts the model's view into it.
            return ViewHolder(frame)
        }

        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(get(position))
        }

        override fun loadMoreClicked() {
            super.loadMoreClicked()
            mController?.loadData()
        }
    }

    class ViewHolder(private val frame: FrameLayout) : RecyclerView.ViewHolder(frame) {
        fun bind(model: BaseModel) {
            // Recycled frames are emptied first so only one attachment view is shown; a model
            // whose display returns null leaves the row empty.
            frame.removeAllViews()
            model.display(frame.context)?.let { frame.addView(it) }
        }
    }

    companion object {
        /**
         * Number of attachments asked for per page.
         */
        private const val LIMIT = 30
    }
}
