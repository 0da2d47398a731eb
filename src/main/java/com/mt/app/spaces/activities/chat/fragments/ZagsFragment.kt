/*
 * Shows a list of ZagsRecordModel entries loaded through a ZagsController, with a search field and
 * an application button added to the list as headers. Typing in the search field rebuilds the
 * controller from the current text. Pressing the keyboard search action only stores the text and
 * empties the adapter. Between onCreate and onDestroy the fragment listens on Observation for
 * added and removed records and forwards them to the controller. The adapter is created in
 * onCreate before the controller and before any view, and its init builds both header lines, so
 * onCreateView can add them as headers.
 */
package com.mt.app.spaces.activities.chat.fragments

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.ChatActivity
import com.mt.app.spaces.activities.chat.controllers.ZagsController
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.chat.ZagsRecordModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.AutoCompleteViewWithClearFocus
import com.mt.app.spaces.views.ListLineView
import com.mt.app.spaces.views.LocationView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.chat.ZagsRecordView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection

class ZagsFragment : RecyclerFragment(), TextView.OnEditorActionListener, TextWatcher, Observation.OnActionListener {
    private var adapter: ZagsAdapter? = null
    var controller: ZagsController? = null

    private var mRegLine: ListLineView? = null
    private var mSearchText: String? = null
    private var mSearchView: AutoCompleteViewWithClearFocus? = null

    /**
     * Built anew on every read, so a controller created after mSearchText changes gets the new
     * text.
     */
    private val initParam: ZagsController.InitParam
        get() = ZagsController.InitParam(mSearchText)

    /**
     * Unlike onTextChanged, this makes no new controller: it stores the query and clears the
     * adapter.
     */
    private fun searchButtonAction(query: String) {
        mSearchView?.clearFocus()
        mSearchText = query
        adapter?.clear(true)
        Toolkit.hideKeyboard(mSearchView)
    }

    /*
     * Events
     */

    override fun afterTextChanged(s: Editable) {}

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    /**
     * Both events carry their payload in args[0], cast without a check. For a removal, every
     * ZagsRecordModel whose heWidget has the matching outerId is passed to removeItem, posted
     * through SpacesApp.runUI instead of being removed inside the applyToItems pass.
     */
    override fun onAction(id: Int, vararg args: Any?) {
        when (id) {
            // a record was removed
            Observation.REMOVE_ZAGS_RECORD -> {
                val heId = args[0] as Int
                adapter?.applyToItems {
                    if (it is ZagsRecordModel) {
                        val zags = it.heWidget
                        if (zags != null && zags.outerId == heId) {
                            SpacesApp.runUI {
                                this@ZagsFragment.controller?.removeItem(it)
                            }
                        }
                    }
                }
            }

            // a record was added
            Observation.NEW_ZAGS_RECORD -> {
                val data = args[0] as ZagsRecordModel
                controller?.addItem(data)
            }

        }
    }

    /**
     * Callback from the base fragment; it asks the current controller to reload.
     */
    override fun onClear() {
        controller?.reload()
    }

    /**
     * The adapter must exist before the controller, because the controller is built around it;
     * loadData then starts the first fetch with the search text as it stands.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Observation.instance.addListener(this, Observation.NEW_ZAGS_RECORD)
        Observation.instance.addListener(this, Observation.REMOVE_ZAGS_RECORD)
        adapter = ZagsAdapter()
        controller = ZagsController(adapter!!, initParam)
        controller!!.loadData()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Both header lines were built in the adapter's init during onCreate; they are added each
        // time the view is created.
        val v = super.onCreateView(inflater, container, savedInstanceState)
        adapter?.addSearch()
        adapter?.addApply()
        return v
    }

    /**
     * Mirrors the two listeners added in onCreate, so no events reach a destroyed fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        Observation.instance.removeListener(this, Observation.NEW_ZAGS_RECORD)
        Observation.instance.removeListener(this, Observation.REMOVE_ZAGS_RECORD)
        controller?.destroy()
    }

    /**
     * Only mRegLine is taken out of the adapter; the field keeps its view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mRegLine?.let {
            adapter?.removeHeader(it)
        }
    }
    /*
     * View Demand
     */

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        var handled = false
        // Only the search action is consumed; returning false for others leaves them to the
        // editor's default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchButtonAction(v?.text.toString())
            handled = true
        }
        return handled
    }

    override fun onResume() {
        super.onResume()
        (activity as? ChatActivity)?.run {
            textarea?.visibility = View.GONE
            val items = sectionsForLocation(arrayListOf(ChatActivity.SECTION.INDEX, ChatActivity.SECTION.ZAGS_JOURNAL))
            items.add(1, LocationView.LocationItem(2, SpacesApp.s(R.string.zags), null))

            updateLocation(items)
            hideOptions()
            currentJournal = false
            currentRoomId = 0
        }
        // Pull-to-refresh is limited to pulling from the top.
        mSwipeRefreshLayout.get()?.direction = SwipyRefreshLayoutDirection.TOP
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Skips the rebuild when both the stored text and the new text are empty. Otherwise each
        // change tears down the old controller and clears the list; typing "ab" rebuilds twice,
        // first for "a", then for "ab".
        if (TextUtils.isEmpty(mSearchText) && TextUtils.isEmpty(s)) return

        mSearchText = s.toString()
        controller?.destroy(true)
        adapter?.clear(true)
        controller = ZagsController(adapter!!, initParam)
        controller!!.loadData()
    }

    /*
     * Methods
     */

    override fun createAdapter(): ZagsAdapter {
        // Returns the instance made in onCreate; the !! throws if the base class asks before
        // onCreate has run.
        return adapter!!
    }

    override fun getEmptyText(): String {
        return SpacesApp.s(R.string.empty_list)
    }

    override fun loadData() {
        controller?.loadData()
    }

    /**
     * The page is set on the existing controller before loading, so the load fetches that page.
     */
    fun loadDataPage(page: Int) {
        controller?.let {
            it.currentPage = page
            it.loadData()
        }
    }

    /**
     * The default load params are marked prepared, then onRefresh runs before loadData with those
     * params.
     */
    override fun refreshData() {
        adapter?.resetFirstLoad()

        val reloadParams = controller!!.createDefaultLoadParams()
        reloadParams?.prepared = true
        controller?.onRefresh()
        controller?.loadData(reloadParams)
    }

    /*
     * Adapter
     */

    inner class ZagsAdapter : BaseRecyclerAdapter<ViewHolder, ZagsRecordModel>(
            ZagsRecordModel::class.java,
            true
    ) {
        /**
         * Set at the end of init; addSearch depends on it.
         */
        private lateinit var searchLine: ListLineView
        /**
         * Stays true until a load that did not come from the database arrives.
         */
        private var firstShow = true

        init {
            // Inflated with no parent. The fragment is both the text watcher and the editor
            // listener, so edits reach onTextChanged and the search key reaches onEditorAction.
            val v = this@ZagsFragment.layoutInflater.inflate(R.layout.search_form, null, false)
            mSearchView = v.findViewById(R.id.search)
            mSearchView!!.run {
                background = SpacDrawableUtils.getAroundBackground(
                        R.color.sidebar_bg_search_stroke_light,
                        R.color.colorWhite
                )
                setTextColor(SpacesApp.c(R.color.colorBlack))
                hint = SpacesApp.s(R.string.enter_nick_or_name)
                addTextChangedListener(this@ZagsFragment)
                setOnEditorActionListener(this@ZagsFragment)
            }

            val line = ListLineView(SpacesApp.context(this@ZagsFragment.context))
            line.addView(v, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(Toolkit.dpToPx(10), Toolkit.dpToPx(10), Toolkit.dpToPx(10), Toolkit.dpToPx(10))
            })
            line.background = ColorDrawable(SpacesApp.c(R.color.outer_background))

            searchLine = line

            // Built only when absent, so an existing line and its button are reused.
            if (mRegLine == null) {
                mRegLine = ListLineView(SpacesApp.context(this@ZagsFragment.context))
                mRegLine?.run {
                    val button = ButtonView(
                            SpacesApp.context(this@ZagsFragment.context),
                            SpacesApp.d(R.drawable.ic_plus),
                            SpacesApp.s(R.string.apply_for_marriage_registration),
                            true
                    )
                    button.setTextColor(R.color.button_view)
                    button.setOnClickListener {
                        ZagsRegFragment.setupAndShow()
                    }

                    addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        setMargins(0, Toolkit.dpToPx(8), 0, 0)
                    })
                }
            }
        }


        fun addSearch() {
            addHeader(searchLine, 0)
        }

        fun addApply() {
            addHeader(mRegLine, 0)
        }


        override fun loadMoreClicked() {
            super.loadMoreClicked()
            this@ZagsFragment.loadData()
        }

        override fun loadPageClicked(page: Int) {
            super.loadPageClicked(page)
            loadDataPage(page)
        }

        /**
         * Stops any running refresh indicator. While firstShow holds, changePositionProcessing
         * runs after each load. Because a database load leaves firstShow true, a cached load
         * followed by a network load is processed twice.
         */
        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)
            val refreshControllerLayout = mSwipeRefreshLayout.get()
            if (refreshControllerLayout is SwipyRefreshLayout && refreshControllerLayout.isRefreshing) {
                refreshControllerLayout.isRefreshing = false
            }

            if (firstShow && listLayoutManager != null) {
                changePositionProcessing(listView)
                if (!dbLoad) firstShow = false
            }
        }

        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            // The holder keeps the model, and the view gets it only if the holder found a
            // ZagsRecordView.
            val model = get(position)
            holder.user = model
            holder.view?.setModel(model)
        }

        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Rows are built in code rather than inflated, full width and content height.
            return ViewHolder(ZagsRecordView(requireContext()).apply {
                layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            })
        }

    }  /*
 * View Holder
 */

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var user: ZagsRecordModel? = null
        var view: ZagsRecordView? = null

        init {
            // Any other view leaves view null, so binding sets only user for that holder.
            if (itemView is ZagsRecordView) {
                itemView.isFocusable = false
                itemView.isFocusableInTouchMode = false
                view = itemView
            }
        }

    }
}
