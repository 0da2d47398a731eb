/*
 * Runs a file search and shows its results in a recycler list whose first row is the query header.
 * A search starts in onCreate when a query is passed, or later from the header's submit action or
 * a picked suggestion. Each search drops the previous SearchController and clears the adapter. It
 * then asks for the clusters first, and only after they arrive builds a new controller that fills
 * the adapter page by page. The inner SearchAdapter and ViewHolder read the fragment's mQuery,
 * mController and mAdsHub directly, and banner rows draw their views from that AdsHub, which
 * pauses and resumes with the fragment.
 */
package com.mt.app.spaces.activities.search.fragments

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.AdsHub
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.SearchController
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.interfaces.FragmentForWrap
import com.mt.app.spaces.models.AdsModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.search.SearchClusterModel

/**
 * File search: a query line with the site's suggestions (search/getSuggestions), then the found
 * files page by page (SearchController, files/search) with a banner after every fourth file.
 * Arguments: "query", "list" (which files) and "adult".
 */
class SearchResultsFragment : RecyclerFragment(), FragmentForWrap {
    /**
     * createAdapter reads this with !!, so onCreate has to set it before the base class asks for
     * the adapter.
     */
    private var mAdapter: SearchAdapter? = null
    /**
     * Null between a search's start and its clusters answer, so loadData, load more and the page
     * clicks do nothing in that gap.
     */
    private var mController: SearchController? = null
    private var mAdsHub: AdsHub? = null
    /**
     * The query of the latest search; a clusters answer for any other query is dropped by
     * comparing against it.
     */
    private var mQuery = ""
    /**
     * mList and mAdult go unchanged into each SearchController.InitParam; mAdult also goes to the
     * clusters request.
     */
    private var mList = 0
    private var mAdult = false

    override fun getTitle(): CharSequence = SpacesApp.s(R.string.search)

    override fun getSubtitle(): CharSequence = mQuery

    override fun isTop(): Boolean = false

    override fun isNeedSideMenu(): Boolean = false

    override fun getEmptyText(): String = SpacesApp.s(R.string.nothing_found)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments leave an empty query, so nothing is searched until the user submits
        // one.
        arguments?.let {
            mQuery = it.getString("query", "")
            mList = it.getInt("list", 0)
            mAdult = it.getBoolean("adult", false)
        }
        mAdsHub = AdsHub(requireContext(), AdsHub.TYPE.SHARED_ZONE_SEARCH)
        mAdapter = SearchAdapter()
        // With a query the search starts at once; without one, a file search token is fetched
        // ahead only when none is held yet.
        if (mQuery.isNotEmpty()) search(mQuery)
        else if (SearchController.filesSearchToken.isEmpty()) SearchController.obtainFileSearchToken()
    }

    override fun createAdapter(): SearchAdapter = mAdapter!!

    override fun loadData() {
        super.loadData()
        // Until the clusters answer arrives there is no controller, and only the base load runs.
        mController?.loadData()
    }

    override fun refreshData() {
        // Current requests are stopped and the controller reset before the base refresh; with no
        // controller only the base refresh runs.
        mController?.destroy(true)
        mController?.onRefresh()
        super.refreshData()
    }

    /**
     * The folders the files were found in (clusters) come first; an outdated search token is
     * renewed once and the search asked again. Then the found files load page by page.
     */
    private fun search(query: String, renew: Boolean = true) {
        mQuery = query
        // The previous controller is destroyed and forgotten before the list is cleared, so page
        // clicks during the wait reach no controller.
        mController?.destroy(true)
        mController = null
        mAdapter?.clear(true)
        (activity as? WrapActivity)?.setSubtitle(query)
        SearchController.getFileSearchClusters(query, mAdult) { result, clusters ->
            SpacesApp.runUI {
                // An answer for a query that is no longer mQuery, because the user searched again
                // meanwhile, is ignored.
                if (query != mQuery || mAdapter == null) return@runUI
                if (result == SearchController.FILE_SEARCH_RESULT.OUTDATED) {
                    // A stale token is renewed once and the same query retried with renew false,
                    // so a second OUTDATED just returns: search("cats") → OUTDATED → new token →
                    // search("cats", false) → OUTDATED → stop.
                    if (renew) SearchController.obtainFileSearchToken { SpacesApp.runUI { search(query, false) } }
                    return@runUI
                }
                mAdapter?.showClusters(clusters)
                // The controller is created only after the clusters are shown, so files never load
                // before the header holds its folders.
                mController = SearchController(mAdapter!!, SearchController.InitParam(query, mList, mAdult))
                mController?.loadData(true)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        (activity as? WrapActivity)?.onFragmentResume(this)
        // Banners follow the fragment's own resume and pause.
        mAdsHub?.resume()
    }

    override fun onPause() {
        super.onPause()
        mAdsHub?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mController?.destroy()
        mController = null
        // Releases the banner hub created in onCreate.
        mAdsHub?.destroy()
    }

    inner class SearchAdapter : BaseRecyclerAdapter<ViewHolder, BaseModel>(BaseModel::class.java, false) {
        private val mClusters: TextView

        init {
            // The header is built once, with the adapter: the query field preset to mQuery, its
            // suggestion and submit handlers, and a hidden cluster line under it.
            val header = LayoutInflater.from(SpacesApp.context(context)).inflate(R.layout.search_results_header, null, false) as LinearLayout
            val field = header.findViewById<AutoCompleteTextView>(R.id.search)
            // The text is set before the watcher is attached, so the preset query does not ask for
            // suggestions.
            field.setText(mQuery)
            field.addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: android.text.Editable?) {
                    val text = s?.toString()?.trim() ?: ""
                    // Suggestions are asked only for at least two characters after trimming, and
                    // only while the field has focus; " a " trims to "a" and is skipped.
                    if (text.length < 2 || !field.isFocused) return
                    SearchController.getSuggestions(text) { suggestions ->
                        SpacesApp.runUI {
                            // A fresh ArrayAdapter replaces the list on every answer; the
                            // drop-down opens only if the field still has focus when the answer
                            // arrives.
                            field.setAdapter(ArrayAdapter(field.context, android.R.layout.simple_dropdown_item_1line, suggestions))
                            if (field.isFocused) field.showDropDown()
                        }
                    }
                }
            })
            // Picking a suggestion submits the field's text at once.
            field.setOnItemClickListener { _, _, _, _ -> startSearch(field) }
            // Both the keyboard's search action and a hardware Enter key-down submit; returning
            // true consumes the event, and anything else is left to the field.
            field.setOnEditorActionListener { _, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                    startSearch(field)
                    true
                } else false
            }
            mClusters = TextView(header.context)
            // Hidden until a search returns at least one cluster.
            mClusters.visibility = View.GONE
            header.addView(mClusters)
            addHeader(header)
        }

        /** The names of the folders the files were found in, under the query line. */
        fun showClusters(clusters: List<SearchClusterModel>) {
            // Names are joined with commas: clusters "Music" and "Video" give "Music, Video"; an
            // empty list hides the line.
            mClusters.text = clusters.joinToString(", ") { it.name }
            mClusters.visibility = if (clusters.isEmpty()) View.GONE else View.VISIBLE
        }

        private fun startSearch(field: AutoCompleteTextView) {
            val query = field.text.toString().trim()
            // Blank input submits nothing and leaves the drop-down and keyboard as they are.
            if (query.isEmpty()) return
            field.dismissDropDown()
            Toolkit.hideKeyboard(field)
            search(query)
        }

        /** A new page of results: the banners for it are loaded. */
        fun setupAds() {
            SpacesApp.runUI { mAdsHub?.szPrepare() }
        }

        fun adsCnt(): Int {
            var n = 0
            // Counts banner rows by visiting every item.
            applyToItems { item -> if (item is AdsModel) n++ }
            return n
        }

        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Every row is an empty full-width frame that bind fills with either a result view or
            // a banner, so one view type serves both.
            val frame = FrameLayout(parent.context)
            frame.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            return ViewHolder(frame)
        }

        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(get(position))
        }

        override fun loadPageClicked(page: Int) {
            super.loadPageClicked(page)
            mController?.let {
                // The chosen page is set on the controller before the load, so that page is the
                // one requested.
                it.currentPage = page
                it.loadData(true)
            }
        }

        override fun loadMoreClicked() {
            super.loadMoreClicked()
            // Load more goes through the same controller; before the clusters answer it does
            // nothing.
            mController?.loadData()
        }
    }

    inner class ViewHolder(private val frame: FrameLayout) : RecyclerView.ViewHolder(frame) {
        fun bind(model: BaseModel) {
            // The recycler reuses frames, so the previous row's view is removed first.
            frame.removeAllViews()
            val view: View? = if (model is AdsModel) {
                // Banner rows cycle through ADS_PER_PAGE hub slots by index: indexes 0, 3 and 6
                // use slot 0, and index 4 uses slot 1. A null from the hub leaves the frame empty.
                mAdsHub?.getForShow(model.index % ADS_PER_PAGE)
            } else model.display(frame.context)
            view?.let { frame.addView(it) }
        }
    }

    companion object {
        /**
         * Number of banner slots the rows cycle through.
         */
        private const val ADS_PER_PAGE = 3
    }
}
