/*
 * The adapter and controller are built in onCreate, and the load starts with the view. Each
 * response is turned into diary or forum topic models. Binding puts each item's view, and at fixed
 * positions an AdsHub banner, into one column per row. The long-press handler on blog topics leads
 * to remove(), which edits the adapter after the server agrees. The AdsHub comes only through the
 * primary constructor.
 */
package com.mt.app.spaces.activities.lenta.fragments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.AdsHub
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.JournalConst
import com.mt.app.spaces.controllers.PagedListController
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.TopPanelCountersModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.diary.BaseDiaryTopicModel
import com.mt.app.spaces.models.diary.DiaryListItemModel
import com.mt.app.spaces.models.forum.ForumListItemModel
import com.mt.app.spaces.utils.SpacDrawableUtils

/**
 * The feed (lenta/getItems): blog topics and forum topics of the authors I follow, or of one
 * author ("author_id", "author_type"), in the "sort" order, a page at a time. Every
 * AD_EVERY items one banner of the AdsHub stands between them. Opening the feed clears its
 * counter in the top panel; reset() (a tap on the feed button here) returns to the top and
 * loads again. A long press on a blog topic offers to remove it from my feed (lenta/objectDelete).
 */
class LentaFragment(private val adsHub: AdsHub?) : RecyclerFragment() {
    /**
     * A fragment rebuilt through this constructor has a null adsHub, so its rows get no banners.
     */
    constructor() : this(null)

    private var mAdapter: LentaAdapter? = null
    private var mController: PagedListController? = null
    private var mSort = 0
    private var mAuthorId = 0
    private var mAuthorType = 0

    override fun getEmptyText(): String = SpacesApp.s(R.string.lenta_empty)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Without arguments all three stay 0, which means no author filter is sent.
            mSort = it.getInt("sort", 0)
            mAuthorId = it.getInt("author_id", 0)
            mAuthorType = it.getInt("author_type", 0)
        }
        mAdapter = LentaAdapter()
        mController = PagedListController(mAdapter!!, LIMIT, "api/lenta", "getItems", {
            it.put("Sort", mSort)
            // The author pair goes out only for a positive id; an author type without an id is
            // ignored.
            if (mAuthorId > 0) {
                it.put("Author_id", mAuthorId)
                it.put("Author_type", mAuthorType)
            }
        }) { response, _, page ->
            val items = response.optJSONArray("items")
            for (i in 0 until (items?.length() ?: 0)) {
                val item = items!!.getJSONObject(i)
                // Items lacking a "widget" object, or of any type but DIARY and FORUM_TOPIC, are
                // skipped. A page can therefore hold fewer models than the server returned.
                val widget = item.optJSONObject("widget") ?: continue
                val model: BaseModel = when (item.optInt("type")) {
                    JournalConst.EVENT.DIARY -> DiaryListItemModel()
                    JournalConst.EVENT.FORUM_TOPIC -> ForumListItemModel()
                    else -> continue
                }
                model.setAttributes(widget)
                page.add(model)
            }
        }
    }

    override fun createAdapter(): LentaAdapter = mAdapter!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadData()
        (activity as? AppActivity)?.setActionBarCount(TopPanelCountersModel.TYPE.LENTA, 0)
    }

    override fun loadData() {
        super.loadData()
        mController?.loadData()
    }

    override fun refreshData() {
        mController?.destroy(true)
        mController?.reset()
        super.refreshData()
    }

    fun reset() {
        listLayoutManager?.scrollToPosition(0)
        refreshData()
    }

    override fun onDestroy() {
        super.onDestroy()
        mController?.destroy()
        mController = null
    }

    private fun remove(view: View, model: BaseDiaryTopicModel) {
        // One-entry menu. objectDelete sends the topic's type and id. On success every row whose
        // outerId matches is removed, whatever its model class.
        SpacDrawableUtils.showActions(view.context, listOf(ItemAction().setName(SpacesApp.s(R.string.delete)).setIcon(R.drawable.ic_remove).setRun {
            ApiQuery.post(ApiQuery.getAction("api/lenta"), "objectDelete",
                ApiParams().put("Ot", model.type).put("Oid", model.outerId).put("CK", SpacesApp.instance.ck))
                .onSuccess { _, _ -> SpacesApp.runUI { mAdapter?.removeItems { it.outerId == model.outerId } } }
                .onFailure { _, response ->
                    if (response != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
                }
                .execute()
        }))
    }

    inner class LentaAdapter : BaseRecyclerAdapter<ViewHolder, BaseModel>(BaseModel::class.java, false) {
        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val frame = FrameLayout(parent.context)
            frame.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            return ViewHolder(frame)
        }

        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            // The position is passed so bind can decide where banners go.
            holder.bind(get(position), position)
        }

        override fun loadMoreClicked() {
            super.loadMoreClicked()
            mController?.loadData()
        }

        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)
            mSwipeRefreshLayout.get()?.let { if (it.isRefreshing) it.isRefreshing = false }
        }
    }

    inner class ViewHolder(private val frame: FrameLayout) : RecyclerView.ViewHolder(frame) {
        fun bind(model: BaseModel, position: Int) {
            frame.removeAllViews()
            // A vertical column holds the topic view and, below it, an optional banner.
            val column = android.widget.LinearLayout(frame.context).apply { orientation = android.widget.LinearLayout.VERTICAL }
            model.display(frame.context)?.let {
                column.addView(it)
                // Only blog topics get the long press; forum topics have no actions.
                if (model is BaseDiaryTopicModel) it.setOnLongClickListener { v -> remove(v, model); true }
            }
            // Position 0 never gets a banner. Positions 10, 20 and 30 ask for banners 0, 1 and 2,
            // placed under the item. A null from getForShow adds nothing.
            if (position > 0 && position % AD_EVERY == 0) {
                adsHub?.getForShow(position / AD_EVERY - 1)?.let { column.addView(it) }
            }
            frame.addView(column)
        }
    }

    companion object {
        private const val LIMIT = 20
        /**
         * Number of items between banners, counted by adapter position.
         */
        private const val AD_EVERY = 10
    }
}
