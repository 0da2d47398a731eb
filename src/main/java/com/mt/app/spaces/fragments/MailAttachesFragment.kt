package com.mt.app.spaces.fragments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.controllers.ControllerList
import com.mt.app.spaces.controllers.RecyclerController
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.interfaces.FragmentForWrap
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.attach.AttachModel

/**
 * The files sent in one dialog or talk (mail/getContactAttaches), of one kind: arguments
 * "contact_id" and "type" (7 pictures, 25 videos, 6 music, 5 other files). Opened from the talk
 * settings and from the Mail/attaches_list link, inside WrapActivity; a page at a time.
 */
class MailAttachesFragment : RecyclerFragment(), FragmentForWrap {
    private var mAdapter: AttachesAdapter? = null
    private var mController: AttachesController? = null
    private var mContactId = 0
    private var mType = 0

    override fun getTitle(): CharSequence = SpacesApp.s(when (mType) {
        7 -> R.string.attaches_pictures
        25 -> R.string.attaches_videos
        6 -> R.string.attaches_music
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
        mController = AttachesController(mAdapter!!)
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
        mController?.destroy(true)
        super.refreshData()
    }

    override fun onResume() {
        super.onResume()
        (activity as? WrapActivity)?.onFragmentResume(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        mController?.destroy()
        mController = null
    }

    inner class AttachesAdapter : BaseRecyclerAdapter<ViewHolder, BaseModel>(BaseModel::class.java, false) {
        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val frame = FrameLayout(parent.context)
            frame.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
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
            frame.removeAllViews()
            model.display(frame.context)?.let { frame.addView(it) }
        }
    }

    private inner class AttachesController(adapter: AttachesAdapter) :
        RecyclerController<RecyclerController.InitParam, RecyclerController.LoadParam>(adapter) {
        private var mError: LoadException? = null

        init {
            init(InitParam())
        }

        override fun createDefaultLoadParams() = LoadParam(LIMIT, 0)

        override fun prepareParams(loadParam: LoadParam) {
            if (!loadParam.prepared) loadParam.offset = adapter.size()
        }

        @Throws(LoadException::class)
        override fun loadFromNetwork(loadParam: LoadParam): ControllerList<out SortedModel> {
            val list = ControllerList<BaseModel>()
            mError = null
            val params = ApiParams()
            params.put("Contact", mContactId)
            params.put("T", mType)
            params.put("O", loadParam.offset)
            params.put("L", loadParam.limit)
            ApiQuery.post(ApiQuery.getAction("api/mail"), "getContactAttaches", params)
                .onSuccess { _, response ->
                    val attaches = response.optJSONArray("attaches")
                    for (i in 0 until (attaches?.length() ?: 0)) {
                        val json = attaches!!.getJSONObject(i)
                        val model = AttachModel.create(json.optInt("type", mType)) ?: continue
                        model.setAttributes(json)
                        list.add(model)
                    }
                }
                .onFailure { _, response ->
                    if (response != null) {
                        SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
                        mError = LoadException(ApiQuery.getCodeString(response))
                    }
                }
                .execute()
            mError?.let { throw it }
            if (list.size < loadParam.limit) list.isFull = false
            return list
        }
    }

    companion object {
        private const val LIMIT = 30
    }
}
