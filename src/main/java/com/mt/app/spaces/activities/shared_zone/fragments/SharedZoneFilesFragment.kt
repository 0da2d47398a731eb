/*
 * Shows one shared-zone folder as a paged recycler list, either in browse mode or, when add info
 * is passed, in add mode. A PagedListController owns the paging, and its parser callback turns
 * each answer into folder and file rows and records the folder path. That path is kept in
 * mLocation, so it can be pushed to SharedZoneActivity again on resume and handed to FileActivity
 * when a file opens. The inner adapter's header holds the rules and add buttons. The ViewHolder
 * wires the row clicks and inserts banners from the fragment's AdsHub.
 */
package com.mt.app.spaces.activities.shared_zone.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.FileActivity
import com.mt.app.spaces.activities.SharedZoneActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.AdsHub
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.controllers.PagedListController
import com.mt.app.spaces.controllers.SharedZoneController
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.files.dir.DirListItemModel
import com.mt.app.spaces.models.files.list.FileListModel
import com.mt.app.spaces.result_contracts.AddFileToSZResultContract
import com.mt.app.spaces.views.LocationView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.shared_zone.ShowRulesAction
import org.json.JSONArray

/**
 * One folder of the shared zone ("list_id", of kind "list_type"; shared_zone/list, a page at a
 * time): its sub-folders (shared_zone/dirList), then its files. A folder opens in place of this one
 * (SharedZoneActivity.changeWithList), a file opens its page; the path above the list comes
 * with the answer, with a banner after every fourth row (AdsHub); the rules button shows the zone's rules (shared_zone/getRules). With "add_info"
 * (adding one of my files) the folders come from shared_zone/listForAdd and the folder offers
 * "Add here" (shared_zone/addFile), which closes the shared zone with the answer for the page that
 * asked.
 */
class SharedZoneFilesFragment : RecyclerFragment() {
    /**
     * Readable from outside; only onCreate sets it, from "list_id".
     */
    var dirId = 0
        private set
    private var mListType = 0
    /**
     * Non-null switches on add mode: listForAdd paging, the Add here button and addFileHere.
     */
    private var mAddInfo: SharedZoneController.CheckFileForAddModel? = null
    private var mAdapter: FilesAdapter? = null
    private var mController: PagedListController? = null
    /**
     * Path from the latest answer that carried one; null until then.
     */
    private var mLocation: ArrayList<LocationView.LocationItem>? = null
    private var mAdsHub: AdsHub? = null

    override fun getEmptyText(): String = SpacesApp.s(R.string.no_files)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            dirId = it.getInt("list_id", 0)
            mListType = it.getInt("list_type", 0)
            mAddInfo = it.getParcelable("add_info")
        }
        mAdsHub = AdsHub(requireContext(), AdsHub.TYPE.SHARED_ZONE)
        mAdapter = FilesAdapter()
        // Each page asks api/shared_zone for LIMIT rows with Dir and Type. The trailing lambda
        // parses one answer into the page list, using the offset to tell the first page.
        mController = PagedListController(mAdapter!!, LIMIT, "api/shared_zone", if (mAddInfo != null) "listForAdd" else "list", {
            it.put("Dir", dirId)
            it.put("Type", mListType)
        }) { response, offset, page ->
            // Folders come with the first page only.
            if (offset == 0) {
                // In add mode the folders come in the same answer; otherwise a second, blocking
                // dirList request fetches them. A missing array adds no folder rows.
                val dirs = if (mAddInfo != null) response.optJSONArray("dirs") else dirList()
                for (i in 0 until (dirs?.length() ?: 0)) page.add(DirListItemModel(dirs!!.getJSONObject(i)))
            }
            val files = response.optJSONArray("files")
            // Files are appended after the folders, so on the first page the folders are the top
            // rows; a missing files array adds none.
            for (i in 0 until (files?.length() ?: 0)) page.add(FileListModel(files!!.getJSONObject(i)))
            val path = response.optJSONArray("location")
            // An answer without a location keeps the previous path.
            if (path != null) {
                val items = ArrayList<LocationView.LocationItem>()
                for (i in 0 until path.length()) {
                    val p = path.getJSONObject(i)
                    // Missing id, name or URL fields fall back to the optInt and optString
                    // defaults.
                    items.add(LocationView.LocationItem(p.optInt("id"), p.optString("name"), p.optString("URL")))
                }
                mLocation = items
                // Parsing runs off the main thread, so the path reaches the activity through
                // runUI; a host of another type ignores it.
                SpacesApp.runUI { (activity as? SharedZoneActivity)?.addLocation(items) }
            }
        }
    }

    override fun createAdapter(): FilesAdapter = mAdapter!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading starts only once the view exists, not in onCreate.
        loadData()
    }

    override fun onResume() {
        super.onResume()
        // Back from a deeper folder shows this folder's path again.
        mLocation?.let { (activity as? SharedZoneActivity)?.addLocation(it) }
        // Banners follow the fragment's resume and pause.
        mAdsHub?.resume()
    }

    override fun onPause() {
        super.onPause()
        mAdsHub?.pause()
    }

    override fun loadData() {
        super.loadData()
        mController?.loadData()
    }

    override fun refreshData() {
        // Pending requests are stopped and paging reset before the base refresh; the next first
        // page has offset 0, so it brings the folders again.
        mController?.destroy(true)
        mController?.reset()
        super.refreshData()
    }

    /**
     * Stops loading before the fragment is dropped from the back stack.
     */
    fun stop() {
        mController?.destroy()
    }

    override fun onDestroy() {
        super.onDestroy()
        mController?.destroy()
        // Forgetting the controller turns any later loadData or load more into nothing.
        mController = null
        mAdsHub?.destroy()
    }

    /** The sub-folders of this folder; asked while a page loads, off the main thread. */
    private fun dirList(): JSONArray? {
        // Stays null unless onSuccess runs, for example when the request fails; the caller then
        // adds no folders.
        var dirs: JSONArray? = null
        // dirs is read right after execute, so the result is only seen when forceSync completes
        // the request within execute. Only Dir is sent, not the list type.
        ApiQuery.post(ApiQuery.getAction("api/shared_zone"), "dirList", ApiParams().apply { put("Dir", dirId) })
            .onSuccess { _, response -> dirs = response.optJSONArray("dirs") }
            .forceSync()
            .execute()
        return dirs
    }

    private fun showRules() {
        // The rules text is shown through ShowRulesAction on the UI thread; with no failure
        // handler, a failed request shows nothing.
        ApiQuery.post(ApiQuery.getAction("api/shared_zone"), "getRules", ApiParams())
            .onSuccess { _, response -> SpacesApp.runUI { ShowRulesAction(response.optString("rules")) } }
            .execute()
    }

    private fun addFileHere() {
        // Does nothing outside add mode.
        val info = mAddInfo ?: return
        val params = ApiParams()
        params.put("File_type", info.fileType)
        params.put("File_id", info.fileId)
        params.put("Dir", dirId)
        params.put("CK", SpacesApp.instance.ck)
        ApiQuery.post(ApiQuery.getAction("api/shared_zone"), "addFile", params)
            .onSuccess { _, response ->
                SpacesApp.runUI {
                    // If the fragment is no longer in a SharedZoneActivity when the answer
                    // arrives, nothing is shown or closed.
                    val activity = activity as? SharedZoneActivity ?: return@runUI
                    activity.hideAddInfo()
                    SpacesApp.instance.showToast(SpacesApp.s(R.string.file_added_to_sz), Toast.LENGTH_SHORT)
                    // need_finish from the answer, false when absent, goes back under EXTRA_FINISH
                    // with RESULT_OK just before the activity finishes.
                    activity.setResult(Activity.RESULT_OK, Intent().putExtra(AddFileToSZResultContract.EXTRA_FINISH, response.optBoolean("need_finish", false)))
                    activity.finish()
                }
            }
            .onFailure { _, response ->
                if (response != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
            }
            .execute()
    }

    inner class FilesAdapter : BaseRecyclerAdapter<ViewHolder, BaseModel>(BaseModel::class.java, false) {
        init {
            // Header column: the rules button always, the Add here button only in add mode, both
            // full width and stacked.
            val line = LinearLayout(SpacesApp.context(context))
            line.orientation = LinearLayout.VERTICAL
            line.addView(ButtonView(SpacesApp.context(context), null, SpacesApp.s(R.string.rules), true).apply {
                setTextColor(R.color.button_view)
                setOnClickListener { showRules() }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            if (mAddInfo != null) {
                line.addView(ButtonView(SpacesApp.context(context), null, SpacesApp.s(R.string.add_file_here), true).apply {
                    setTextColor(R.color.button_view)
                    setOnClickListener { addFileHere() }
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
            addHeader(line)
        }

        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Each row is a bare full-width frame; bind puts either the row view or a column of
            // row and banner into it.
            val frame = FrameLayout(parent.context)
            frame.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            return ViewHolder(frame)
        }

        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(get(position), position)
        }

        override fun loadMoreClicked() {
            super.loadMoreClicked()
            mController?.loadData()
        }

        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)
            // After a page arrives, a pull-to-refresh spinner that is still showing is stopped.
            mSwipeRefreshLayout.get()?.let { if (it.isRefreshing) it.isRefreshing = false }
        }
    }

    inner class ViewHolder(private val frame: FrameLayout) : RecyclerView.ViewHolder(frame) {
        fun bind(model: BaseModel, position: Int) {
            // Reused frames are emptied first.
            frame.removeAllViews()
            // Folder rows get their click handler before display is called; a tap asks the
            // activity to open that sub-folder by its outerId.
            when (model) {
                is DirListItemModel -> model.onClickListener = View.OnClickListener {
                    (activity as? SharedZoneActivity)?.changeWithList(0, model.outerId)
                }
            }
            // A model that gives no view leaves the frame empty and gets no banner.
            val view = model.display(frame.context) ?: return
            if (model is FileListModel) {
                // A tap opens the file page with the current path; a file without a URL ignores
                // the tap.
                view.setOnClickListener { v ->
                    val url = model.fileURL ?: return@setOnClickListener
                    FileActivity.start(v.context, model.type, url, mLocation)
                }
            }
            // Positions 3, 7, 11 and so on (every AD_EVERY-th row, counted from 1) get a banner
            // under the row; the others hold just the row.
            if ((position + 1) % AD_EVERY != 0) {
                frame.addView(view)
                return
            }
            val column = LinearLayout(frame.context).apply { orientation = LinearLayout.VERTICAL }
            column.addView(view)
            // The banner index counts those rows from 0: position 3 gives 4/4−1 = 0 and position 7
            // gives 1. A null from the hub leaves the row alone in the column.
            mAdsHub?.getForShow((position + 1) / AD_EVERY - 1)?.let { column.addView(it) }
            frame.addView(column)
        }
    }

    companion object {
        /**
         * Rows asked for per page.
         */
        private const val LIMIT = 30
        private const val AD_EVERY = 4
    }
}
