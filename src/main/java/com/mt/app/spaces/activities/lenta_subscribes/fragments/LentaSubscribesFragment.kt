/*
 * The fragment builds its adapter and a PagedListController in onCreate, and starts loading in
 * onViewCreated. The controller asks for the authors or blocked authors page by page. Its parse
 * callback maps each JSON entry to a subscription model by author_type and marks whether that
 * entry came from the blocked list. Rows only host the view each model displays itself, so all
 * per-row behaviour lives in the models. Refresh keeps the controller, and onDestroy releases it.
 */
package com.mt.app.spaces.activities.lenta_subscribes.fragments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.controllers.PagedListController
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.lenta.subscription.BlogsChannelLentaSubscriptionModel
import com.mt.app.spaces.models.lenta.subscription.CommLentaSubscriptionModel
import com.mt.app.spaces.models.lenta.subscription.LentaSubscriptionModel
import com.mt.app.spaces.models.lenta.subscription.UserLentaSubscriptionModel

/**
 * The authors whose posts go to my feed, or (argument "list" 1) the authors I blocked there
 * (lenta/getAuthors or getBlockedAuthors, a page at a time): users, communities and blog channels, each row with its
 * own settings, delete and unblock buttons.
 */
class LentaSubscribesFragment : RecyclerFragment() {
    private var mAdapter: SubscribesAdapter? = null
    private var mController: PagedListController? = null
    /**
     * 1 means the blocked list. The value picks the API method once, in onCreate, and is also sent
     * as "List".
     */
    private var mList = 0

    override fun getEmptyText(): String = SpacesApp.s(R.string.lenta_subscribes_empty)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mList = arguments?.getInt("list", 0) ?: 0
        mAdapter = SubscribesAdapter()
        mController = PagedListController(mAdapter!!, LIMIT, "api/lenta", if (mList == 1) "getBlockedAuthors" else "getAuthors", { it.put("List", mList) }) { response, _, page ->
            val authors = response.optJSONArray("authors")
            for (i in 0 until (authors?.length() ?: 0)) {
                val json = authors!!.getJSONObject(i)
                // Matched against the public AUTHOR_* constants; an unknown author type skips the
                // entry.
                val model: BaseModel = when (json.optInt("author_type")) {
                    AUTHOR_USER -> UserLentaSubscriptionModel()
                    AUTHOR_COMM -> CommLentaSubscriptionModel()
                    AUTHOR_CHANNEL -> BlogsChannelLentaSubscriptionModel()
                    else -> continue
                }
                model.setAttributes(json)
                (model as LentaSubscriptionModel).isInBlockedList = mList == 1
                page.add(model)
            }
        }
    }

    override fun createAdapter(): SubscribesAdapter = mAdapter!!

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
        mController?.reset()
        super.refreshData()
    }

    override fun onDestroy() {
        super.onDestroy()
        mController?.destroy()
        mController = null
    }

    inner class SubscribesAdapter : BaseRecyclerAdapter<ViewHolder, BaseModel>(BaseModel::class.java, false) {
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

        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)
            mSwipeRefreshLayout.get()?.let { if (it.isRefreshing) it.isRefreshing = false }
        }
    }

    /**
     * Not an inner class, since binding needs nothing from the fragment; each model's own view
     * carries its controls.
     */
    class ViewHolder(private val frame: FrameLayout) : RecyclerView.ViewHolder(frame) {
        fun bind(model: BaseModel) {
            frame.removeAllViews()
            model.display(frame.context)?.let { frame.addView(it) }
        }
    }

    companion object {
        /**
         * Page size for both lists; the Journal and Lenta fragments use 20.
         */
        private const val LIMIT = 30
        const val AUTHOR_USER = 1
        const val AUTHOR_COMM = 2
        const val AUTHOR_CHANNEL = 3
    }
}
