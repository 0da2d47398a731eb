/*
 * Builds the adapter and a PagedListController in onCreate, and starts the first load from
 * onViewCreated. Each response is parsed into JournalModel pages and also written to the local
 * DAO. Adapter callbacks send control back to the fragment. newDataLoaded ends the swipe refresh
 * and, after the first non-empty server page, triggers clearNew. A long press on a row opens the
 * action menu, whose choices go through post() and then edit the adapter's rows in place.
 */
package com.mt.app.spaces.activities.journal.fragments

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
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.controllers.PagedListController
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.TopPanelCountersModel
import com.mt.app.spaces.models.journal.JournalModel
import com.mt.app.spaces.utils.SpacDrawableUtils

/**
 * The event journal (journal/getRecords), newest first and a page at a time, for the "sort",
 * "filter" and "mode" arguments. Once the first page is shown the new marks are cleared on the
 * server (journal/clearNew) and the journal counter of the top panel goes to 0. reset() (a tap on
 * the journal button while here) goes back to the top and loads again. The records loaded are
 * written to the offline cache (JournalRecordDao). A long press on a record
 * offers to shut its object (journal/shut: its records go and it adds no more), when the record
 * can be turned off, and to delete all records (journal/deleteAll).
 */
class JournalFragment : RecyclerFragment() {
    private var mAdapter: JournalAdapter? = null
    private var mController: PagedListController? = null
    /**
     * Defaults apply only when the arguments lack the key. All three values go out with every page
     * request, and sort and filter also key the cached entities.
     */
    private var mSort = 2
    private var mFilter = 0
    private var mMode = 0
    /**
     * Guard that limits clearNew to one request per fragment instance. refreshData does not reset
     * it, so pulling to refresh never clears again.
     */
    private var mCleared = false

    override fun getEmptyText(): String = SpacesApp.s(R.string.journal_empty)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mSort = it.getInt("sort", mSort)
            mFilter = it.getInt("filter", mFilter)
            mMode = it.getInt("mode", mMode)
        }
        mAdapter = JournalAdapter()
        // The adapter must exist before this line. createAdapter hands the same instance to the
        // list, so the controller and the RecyclerView share one data set.
        mController = PagedListController(mAdapter!!, LIMIT, "api/journal", "getRecords", {
            it.put("sort", mSort)
            it.put("filter", mFilter)
            it.put("mode", mMode)
        }) { response, _, page ->
            val records = response.optJSONArray("records")
            val models = ArrayList<JournalModel>()
            // A missing "records" array gives zero passes and an empty page.
            for (i in 0 until (records?.length() ?: 0)) {
                models.add(JournalModel().apply { setAttributes(records!!.getJSONObject(i)) })
            }
            models.forEach { page.add(it) }
            // the records are kept in the offline cache
            SpacesApp.base().journalRecordDao().insert(models.map { it.getEntity(mSort, mFilter) })
        }
    }

    /**
     * Relies on onCreate having already set mAdapter; called earlier, this throws.
     */
    override fun createAdapter(): JournalAdapter = mAdapter!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadData()
    }

    override fun loadData() {
        super.loadData()
        mController?.loadData()
    }

    override fun refreshData() {
        // The controller object is kept and reused here. onDestroy instead calls destroy() without
        // the flag and drops it.
        mController?.destroy(true)
        mController?.reset()
        super.refreshData()
    }

    fun reset() {
        // The list scrolls to the top first, so the reloaded first page is what shows.
        listLayoutManager?.scrollToPosition(0)
        refreshData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // With the field null, later loadData or loadMoreClicked calls reach no controller.
        mController?.destroy()
        mController = null
    }

    private fun clearNew() {
        if (mCleared) return
        mCleared = true
        // Unlike post(), this request carries no CK. A failure is ignored, and since mCleared is
        // already true it is not retried.
        ApiQuery.post(ApiQuery.getAction("api/journal"), "clearNew", ApiParams())
            .onSuccess { _, _ ->
                SpacesApp.runUI { (activity as? AppActivity)?.setActionBarCount(TopPanelCountersModel.TYPE.JOURNAL, 0) }
            }
            .onFailure { _, _ -> }
            .execute()
    }

    private fun showActions(view: View, model: JournalModel) {
        val actions = ArrayList<ItemAction>()
        // Offered only when canOff() is true. Success removes every row sharing the record's
        // outerId, not just the pressed one.
        if (model.canOff()) actions.add(ItemAction().setName(SpacesApp.s(R.string.unsubscribe)).setIcon(R.drawable.ic_close)
            .setRun { post("shut", ApiParams().put("Rid", model.outerId)) { mAdapter?.removeItems { it.outerId == model.outerId } } })
        // Always offered; on success the local list is emptied without a reload.
        actions.add(ItemAction().setName(SpacesApp.s(R.string.delete_all)).setIcon(R.drawable.ic_remove)
            .setRun { post("deleteAll", ApiParams()) { mAdapter?.clear() } })
        SpacDrawableUtils.showActions(view.context, actions)
    }

    private fun post(method: String, params: ApiParams, onSuccess: () -> Unit) {
        // CK is added to every action. onSuccess is moved to the UI thread, and a failure with no
        // response body shows nothing.
        ApiQuery.post(ApiQuery.getAction("api/journal"), method, params.put("CK", SpacesApp.instance.ck))
            .onSuccess { _, _ -> SpacesApp.runUI { onSuccess() } }
            .onFailure { _, response ->
                if (response != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
            }
            .execute()
    }

    inner class JournalAdapter : BaseRecyclerAdapter<ViewHolder, JournalModel>(JournalModel::class.java, false) {
        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Rows are bare frames; their content is rebuilt in bind.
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
            // Cached (dbLoad) data never clears the marks. For example, an empty first server page
            // leaves size() at 0, so clearing waits for a later non-empty load.
            if (!dbLoad && size() > 0) clearNew()
        }
    }

    inner class ViewHolder(private val frame: FrameLayout) : RecyclerView.ViewHolder(frame) {
        fun bind(model: JournalModel) {
            // Recycled holders still hold the previous record's view, so it is removed first.
            frame.removeAllViews()
            // When display returns null the row stays empty and has no long press.
            model.display(frame.context)?.let {
                frame.addView(it)
                it.setOnLongClickListener { v -> showActions(v, model); true }
            }
        }
    }

    companion object {
        private const val LIMIT = 20
    }
}
