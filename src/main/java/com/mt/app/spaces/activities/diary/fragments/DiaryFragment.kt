/*
 * Shows a paged, searchable list of diary topics for the user, address or community given in the
 * fragment arguments, with header rows above the list for the description, search, optional
 * primary tabs, short mode and postponed-topic sub tabs. One DiaryAdapter is built in onCreate and
 * lives for the whole fragment. DiaryController instances fill that adapter and are destroyed and
 * replaced whenever the search text, list type or short mode changes. Observation events patch
 * like state, comment counts, deletions and the description in place. onCreate must run before
 * createAdapter, since the adapter and first controller are created there.
 */
package com.mt.app.spaces.activities.diary.fragments

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp.Companion.c
import com.mt.app.spaces.SpacesApp.Companion.context
import com.mt.app.spaces.SpacesApp.Companion.d
import com.mt.app.spaces.SpacesApp.Companion.runUI
import com.mt.app.spaces.SpacesApp.Companion.s
import com.mt.app.spaces.activities.DiaryActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.Toolkit.dpToPx
import com.mt.app.spaces.classes.Toolkit.processText
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.DiaryController
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.blogs.channels.ChannelForAddModel
import com.mt.app.spaces.models.diary.BaseDiaryTopicModel
import com.mt.app.spaces.models.diary.DiaryListItemModel
import com.mt.app.spaces.models.diary.DiaryShortListModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.tags.TagModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.AutoCompleteViewWithClearFocus
import com.mt.app.spaces.views.ListLineView
import com.mt.app.spaces.views.containers.SpacTabLayout
import com.mt.app.spaces.views.diary.DiaryListItemView
import com.mt.app.spaces.views.diary.DiaryShortListView
import com.mt.app.spaces.views.user.ShortModeView

/**
 * The fragment is its own TextWatcher and editor-action listener for the search field and its own
 * Observation listener, so every reload path runs through its methods.
 */
class DiaryFragment : RecyclerFragment(),
    Observation.OnActionListener,
    TextWatcher,
    TextView.OnEditorActionListener {
    /**
     * Identifiers for the primary tabs. BLOGS is the list itself and stays selected, while TAGS
     * only redirects to the controller's tags URL.
     */
    object SORT_TYPE {
        const val BLOGS = 1
        const val TAGS = 2
    }

    /**
     * Created once in onCreate and handed to every controller that replaces the previous one, so
     * header views and items outlive controller swaps.
     */
    var adapter: DiaryAdapter? = null
        protected set

    /**
     * Last search query. It is passed on as a query only by loadWithSearchText.
     */
    private var mSearchText: String? = null
    private var userName = ""
    private var address = ""
    /**
     * userName, address and comId come from the arguments and choose whose diary is loaded. comId
     * 0 with an empty address also enables the primary tabs.
     */
    private var comId = 0

    /**
     * Set by the sub tabs and carried into new controllers by getInitParam and loadWithSearchText.
     * reset builds its InitParam without it.
     */
    var topicListType = DiaryController.LIST_TYPE.ALL

    /**
     * Builds no query, so controllers made from it by a sub-tab or short-mode switch load without
     * mSearchText.
     */
    fun getInitParam() = DiaryController.InitParam(
        userName = userName,
        address = address,
        comId = comId,
        list = topicListType
    )

    /**
     * Replaced on each reload path. The old instance is destroyed before the new one is assigned.
     */
    var controller: DiaryController? = null
        private set

    /**
     * Returns the controller's own list when present. Without one it returns a new empty list, so
     * edits to that fallback are not kept anywhere.
     */
    fun getTags(): ArrayList<ArrayList<TagModel>> {
        return if (controller != null && controller?.myTags != null) controller!!.myTags!!
        else ArrayList()
    }

    fun getChannels(): ArrayList<ChannelForAddModel> {
        return if (controller != null && controller?.myChannels != null) controller!!.myChannels!!
        else ArrayList()
    }

    fun getTileAttaches(): ArrayList<AttachModel> {
        return if (controller != null && controller?.myTileAttaches != null) controller!!.myTileAttaches!!
        else ArrayList()
    }

    fun getOtherAttaches(): ArrayList<AttachModel> {
        return if (controller != null && controller?.myOtherAttaches != null) controller!!.myOtherAttaches!!
        else ArrayList()
    }

    private var mSearchView: AutoCompleteViewWithClearFocus? = null
    private var mDescriptionLine: ListLineView? = null

    /**
     * Delegates to the current controller and does nothing before onCreate has created one.
     */
    override fun loadData() {
        if (controller != null) controller!!.loadData()
    }

    /**
     * Sets the page on the controller before loading, so loadData fetches that page; used by the
     * adapter's paging callbacks.
     */
    fun loadDataPage(page: Int) {
        if (controller != null) {
            controller!!.currentPage = page
            controller!!.loadData()
        }
    }

    /**
     * Argument layout depends on the event. Like and comment-count events put the object type in
     * args[0] and the id in args[1]. ADD_COMMENT uses args[1] for the comment type and args[2] for
     * the id. Items match on outerId, and for most events on type too, so several rows can change
     * from one event.
     */
    override fun onAction(id: Int, vararg args: Any?) {
        when (id) {
            // Every DiaryListItemModel with the same type and outerId gets like(). Items of other
            // model classes are skipped.
            Observation.ACTION_LIKE -> {
                val type = args[0] as Int
                val objectId = args[1] as Int
                runUI {
                    if (adapter != null) {
                        adapter!!.applyToItems { _, item ->
                            if (item is DiaryListItemModel) {
                                if (type == item.type && objectId == item.outerId) {
                                    item.like()
                                }
                            }
                        }
                    }
                }
            }
            Observation.ACTION_DISLIKE -> runUI {
                val type = args[0] as Int
                val objectId = args[1] as Int
                runUI {
                    if (adapter != null) {
                        adapter!!.applyToItems { _, item ->
                            if (item is DiaryListItemModel) {
                                if (type == item.type && objectId == item.outerId) {
                                    item.dislike()
                                }
                            }
                        }
                    }
                }
            }
            Observation.ACTION_DELETE_LIKE -> runUI {
                val type = args[0] as Int
                val objectId = args[1] as Int
                runUI {
                    if (adapter != null) {
                        adapter!!.applyToItems { _, item ->
                            if (item is DiaryListItemModel) {
                                if (type == item.type && objectId == item.outerId) {
                                    item.deleteLike()
                                }
                            }
                        }
                    }
                }
            }
            Observation.ACTION_DELETE_DISLIKE -> runUI {
                val type = args[0] as Int
                val objectId = args[1] as Int
                runUI {
                    if (adapter != null) {
                        adapter!!.applyToItems { _, item ->
                            if (item is DiaryListItemModel) {
                                if (type == item.type && objectId == item.outerId) {
                                    item.deleteDislike()
                                }
                            }
                        }
                    }
                }
            }
            // Adds exactly one to the count, and only for DIARY_COMMENT_REAL comments. For
            // example, 4 becomes 5 and the row is rebound through notifyItemChanged.
            Observation.ADD_COMMENT -> {
                val commentType = args[1] as Int
                val objectId = args[2] as Int
                runUI {
                    if (adapter != null) {
                        adapter!!.applyToItems { _, item ->
                            if (item is DiaryListItemModel) {
                                if (objectId == item.outerId && commentType == ObjectConst.TYPE.DIARY_COMMENT_REAL) {
                                    item.comments = item.comments + 1
                                    adapter?.notifyItemChanged(item)
                                }
                            }
                        }
                    }
                }
            }
            // Sets an absolute count instead of incrementing, so a repeated event leaves the same
            // number. For example, comCount 7 makes the row show 7 whatever it showed before.
            Observation.COMMENT_COUNT_CHANGE -> {
                val type = args[0] as Int
                val objectId = args[1] as Int
                val comCount = args[2] as Int
                runUI {
                    if (adapter != null) {
                        adapter!!.applyToItems { _, item ->
                            if (item is DiaryListItemModel) {
                                if (objectId == item.outerId && type == item.type) {
                                    item.comments = comCount
                                    adapter?.notifyItemChanged(item)
                                }
                            }
                        }
                    }
                }
            }
            // Removes every item whose outerId equals the topic id, whatever its type; null
            // entries are kept.
            Observation.DIARY_TOPIC_DELETED -> {
                val topicId = args[0] as Int
                runUI {
                    if (adapter != null) {
                        adapter!!.removeItems { item ->
                            item != null && item.outerId == topicId
                        }
                    }
                }
            }
            // Re-renders the description header. Editing is allowed only if a controller exists
            // and reports canEditDiary.
            Observation.DIARY_DESCR_CHANGED -> {
                runUI {
                    if (adapter != null) {
                        val desc = args[0] as String
                        adapter!!.updateDescr(desc, controller != null && controller!!.canEditDiary)
                    }
                }
            }
        }
    }

    /**
     * The order matters. The adapter is built before the controller that takes it, and loading
     * starts before the eight Observation subscriptions are added.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Missing keys fall back to an empty name and address and comId 0, the combination
            // that shows the primary tabs.
            userName = requireArguments().getString("name", "")
            address = requireArguments().getString("address", "")
            comId = requireArguments().getInt("comm", 0)
        }

        adapter = DiaryAdapter(activity)
        controller = DiaryController(
            adapter!!, DiaryController.InitParam(userName, address, comId)
        )
        controller!!.loadData()
        Observation.getInstance().addListener(this, Observation.DIARY_DESCR_CHANGED)
        Observation.getInstance().addListener(this, Observation.DIARY_TOPIC_DELETED)
        Observation.getInstance().addListener(this, Observation.COMMENT_COUNT_CHANGE)
        Observation.getInstance().addListener(this, Observation.ADD_COMMENT)
        Observation.getInstance().addListener(this, Observation.ACTION_LIKE)
        Observation.getInstance().addListener(this, Observation.ACTION_DISLIKE)
        Observation.getInstance().addListener(this, Observation.ACTION_DELETE_LIKE)
        Observation.getInstance().addListener(this, Observation.ACTION_DELETE_DISLIKE)
    }

    /**
     * Returns the adapter built in onCreate. The !! throws if this is called before onCreate.
     */
    override fun createAdapter(): DiaryAdapter {
        return adapter!!
    }

    /**
     * Each resume tells the DiaryActivity the list is visible again and re-sends the controller's
     * location when one is known.
     */
    override fun onResume() {
        super.onResume()
        (activity as? DiaryActivity)?.onListResume()
        controller?.location?.let {
            (activity as? DiaryActivity)?.updateLocation(it, true)
        }
    }

    /**
     * Stops the controller and detaches the description header, then drops the fragment's
     * reference to it.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (controller != null) controller!!.destroy()
        if (mDescriptionLine != null) {
            if (adapter != null) adapter!!.removeHeader(mDescriptionLine!!)
            mDescriptionLine = null
        }
    }

    override fun getEmptyText(): String {
        return s(R.string.empty_list)
    }

    /**
     * Clears the list, reloads it with the stored query and hides the keyboard.
     */
    private fun searchButtonAction(query: String?) {
        // The list is cleared before the new controller starts, so results for the new query are
        // not appended to the old ones.
        if (mSearchView != null) mSearchView!!.clearFocus()
        mSearchText = query
        if (adapter != null) adapter!!.clear(true)
        loadWithSearchText()
        Toolkit.hideKeyboard(mSearchView)
    }

    /**
     * Throws away the current controller and starts a fresh load with the search text, keeping
     * the current topicListType.
     */
    private fun loadWithSearchText() {
        // The old and new controllers share one adapter, so the old one is destroyed before its
        // replacement starts loading. firstLoaded is not reset here, so header setup in
        // newDataLoaded does not run again for a search.
        controller?.destroy(true)
        controller = DiaryController(
            adapter!!,
            DiaryController.InitParam(
                userName = userName,
                address = address,
                comId = comId,
                query = mSearchText,
                list = topicListType
            )
        ).apply { loadData() }
    }

    /**
     * Returns true only for the IME search action, so other editor actions keep their default
     * handling.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        var handled = false
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchButtonAction(v?.text.toString())
            handled = true
        }
        return handled
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Skips the reload when the stored query and the new text are both empty. Clearing "abc"
        // to "" still reloads, with an empty query.
        if (TextUtils.isEmpty(mSearchText) && TextUtils.isEmpty(s)) {
            return
        }
        mSearchText = s.toString()
        // Each keystroke starts a fresh load with the new search text.
        loadWithSearchText()
    }

    override fun afterTextChanged(s: Editable) {}

    /**
     * Marks the adapter for a first load twice over: through resetFirstLoad and by setting
     * firstLoaded on the controller's adapter. The next non-database load then repeats header
     * setup. After onRefresh, loading uses default parameters flagged as prepared.
     */
    override fun refreshData() {
        adapter?.resetFirstLoad()
        val loadParams = controller!!.createDefaultLoadParams()
        loadParams.prepared = true
        if (controller != null) controller!!.onRefresh()
        val controllerAdapter = if (controller != null) controller!!.adapter else null
        // The controller's adapter is cast back to DiaryAdapter. It is null if the adapter is of
        // another class, and in that case firstLoaded is left alone.
        val adapter = if (controllerAdapter is DiaryAdapter) controllerAdapter else null

        adapter?.firstLoaded = true
        if (controller != null) controller!!.loadData(loadParams)
    }

    /**
     * Returns to the unfiltered view. The new controller gets neither the query nor topicListType,
     * firstLoaded is set again so headers are rebuilt on the next load, and swipe refresh is
     * re-enabled.
     */
    fun reset() {
        if (controller != null) controller!!.destroy()
        controller = DiaryController(adapter!!,
            DiaryController.InitParam(
                userName = userName,
                address = address,
                comId = comId
            )
        ).also {
            it.loadData()
        }
        adapter?.reset()
        mSwipeRefreshLayout.get()?.isEnabled = true
    }

    /**
     * An inner class, so it can reach the fragment's controller, ids and listeners. init adds the
     * description, search and optional primary-tab headers. The short-mode and sub-tab headers are
     * added later, when newDataLoaded sees the first non-database load.
     */
    inner class DiaryAdapter(context: Context?) :
        BaseRecyclerAdapter<ViewHolder, BaseDiaryTopicModel>(
            BaseDiaryTopicModel::class.java, false
        ) {

        /**
         * Parallel to sortTypesNames. Index i in both lists is tab position i, which onTabSelected
         * maps back to a sort type.
         */
        val sortTypes = listOf(
            SORT_TYPE.BLOGS,
            SORT_TYPE.TAGS
        )

        private val sortTypesNames = listOf(
            R.string.blogs_topics,
            R.string.tags
        )

        // All topics, postponed topics
        val subSortTypes = listOf(
            DiaryController.LIST_TYPE.ALL,
            DiaryController.LIST_TYPE.POSTPONED
        )

        /**
         * Parallel to subSortTypes, so sub-tab position 0 is ALL and position 1 is POSTPONED.
         */
        private val subSortTypesNames = listOf(
            R.string.all,
            R.string.postponed_blogs_topics
        )

        /**
         * Stays null unless comId is 0 and address is empty.
         */
        var mPrimaryTabLayout: SpacTabLayout? = null
        /**
         * While true, the next non-database load runs the one-time setup in newDataLoaded and then
         * clears it.
         */
        var firstLoaded: Boolean = true

        private lateinit var descrTextView: TextView
        private lateinit var editDescrView: AppCompatImageView

        private var searchLine: ListLineView? = null
        private var mPrimaryTabs: ListLineView? = null
        private var mSubTabLayout: SpacTabLayout? = null
        private var mSubTabs: ListLineView? = null
        private var shortModeLine: ListLineView? = null

        /**
         * Ensures the short-mode header is added at most once per adapter, even after later first
         * loads.
         */
        private var shortModeShowed = false

        override val isFirstLoaded: Boolean
            get() = firstLoaded

        /**
         * The description row starts hidden, and updateDescr later decides whether it shows.
         */
        init {
            descrTextView = TextView(context(context))
            descrTextView.movementMethod = LinkMovementMethod.getInstance()

            val layout = LinearLayout(context(context))
            layout.orientation = LinearLayout.HORIZONTAL
            layout.background = ColorDrawable(c(R.color.edit_text_background))

            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(0, 0, 0, 0)
            layout.layoutParams = params

            // The 52dp minimum height matches the 52dp edit icon, so the row never gets shorter
            // than the icon.
            descrTextView.setPadding(dpToPx(10), dpToPx(12), dpToPx(10), dpToPx(12))
            descrTextView.gravity = Gravity.CENTER_VERTICAL
            descrTextView.minHeight = dpToPx(52)
            val descrTextParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // With weight 1 the text takes all the width the fixed 42dp icon, at weight 0, leaves
            // over.
            descrTextParams.weight = 1f
            descrTextView.layoutParams = descrTextParams
            layout.addView(descrTextView)

            editDescrView = AppCompatImageView(context(context))
            editDescrView.setImageDrawable(d(R.drawable.ic_edit))
            editDescrView.setPadding(
                dpToPx(6),
                dpToPx(16),
                dpToPx(16),
                dpToPx(16)
            )
            val iconParams = LinearLayout.LayoutParams(dpToPx(42), dpToPx(52))
            iconParams.gravity = Gravity.RIGHT or Gravity.TOP
            editDescrView.contentDescription = s(R.string.edit_descr)
            iconParams.weight = 0f
            editDescrView.layoutParams = iconParams

            // Opens the description editor with the raw description, or an empty string without a
            // controller, and owner params built from the same userName, address and comId as the
            // list.
            editDescrView.setOnClickListener {
                DescriptionEditFragment.setupAndShow(
                    controller?.rawDescription ?: "",
                    DiaryController.TopicCreateParams.OwnerParams.fromParams(
                        userName = userName,
                        address = address,
                        comId = comId
                    )
                )
            }
            layout.addView(editDescrView)

            // Also stored in the fragment field so onDestroy can remove this header from the
            // adapter.
            mDescriptionLine = ListLineView(context(context))
            mDescriptionLine!!.addView(layout)
            mDescriptionLine!!.hide()
            addHeader(mDescriptionLine!!)

            // Search
            val searchForm =
                layoutInflater.inflate(R.layout.search_form, null, false)
            val searchField =
                searchForm.findViewById<AutoCompleteViewWithClearFocus>(R.id.search)
            searchField.background =
                SpacDrawableUtils.getAroundBackground(R.color.sidebar_bg_search_stroke_light, R.color.colorWhite)
            searchField.setTextColor(c(R.color.colorBlack))
            searchField.hint = s(R.string.diary_search)
            mSearchView = searchField

            // Typing reloads through onTextChanged, and the keyboard's search key reloads through
            // onEditorAction.
            searchField.addTextChangedListener(this@DiaryFragment)
            searchField.setOnEditorActionListener(this@DiaryFragment)

            searchLine = ListLineView(context(context))
            val textViewParams =
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
            textViewParams.setMargins(
                dpToPx(10),
                dpToPx(10),
                dpToPx(10),
                dpToPx(10)
            )
            searchLine!!.addView(searchForm, textViewParams)
            searchLine!!.background = ColorDrawable(c(R.color.outer_background))

            addHeader(searchLine!!)

            // address is non-null, so this only checks that it is empty. Primary tabs appear only
            // for the default diary, with no community and no address.
            if (comId == 0 && address.isNullOrEmpty()) {
                mPrimaryTabs = ListLineView(context(context))
                mPrimaryTabLayout = SpacTabLayout(
                    ContextThemeWrapper(
                        context(context), R.style.Theme_SpacesApp
                    )
                )
                mPrimaryTabLayout!!.background = d(R.drawable.button_view_state)

                for (i in sortTypes.indices) {
                    val tab = mPrimaryTabLayout!!.tabs
                        .newTab()
                        .setText(s(sortTypesNames[i]))
                    tab.view.background = d(R.drawable.primal_tab_state)
                    mPrimaryTabLayout!!.tabs.addTab(tab)
                    // BLOGS is selected before the listener is attached, so this initial selection
                    // does not fire onTabSelected.
                    if (sortTypes[i] == SORT_TYPE.BLOGS) tab.select()
                }
                mPrimaryTabLayout!!.tabs.addOnTabSelectedListener(object :
                    TabLayout.OnTabSelectedListener {
                    // Only TAGS acts, redirecting to the controller's tagsUrl when it is
                    // non-empty. BLOGS needs nothing because the list already shows blogs.
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        when (sortTypes[tab.position]) {
                            SORT_TYPE.TAGS -> controller?.tagsUrl?.let {
                                if (!TextUtils.isEmpty(it))
                                    MainActivity.redirectOnClick(mPrimaryTabLayout, it)
                            }
                        }
                    }

                    // Re-selects BLOGS when it loses selection, so tapping TAGS redirects while
                    // the selection returns to BLOGS.
                    override fun onTabUnselected(tab: TabLayout.Tab) {
                        when (sortTypes[tab.position]) {
                            SORT_TYPE.BLOGS -> tab.select()
                        }
                    }

                    override fun onTabReselected(tab: TabLayout.Tab) {}
                })

                mPrimaryTabs!!.addView(mPrimaryTabLayout!!)
                addHeader(mPrimaryTabs!!)
            }
        }

        /**
         * Sub tabs exist only while the controller reports postponed topics. For example,
         * postponedCnt 3 creates them once, and a later 0 removes the header and forgets it.
         */
        private fun subTabsProcess() {
            if (controller != null && controller!!.postponedCnt > 0) {
                if (mSubTabs == null) {
                    mSubTabs = ListLineView(context(this@DiaryFragment.context))
                    mSubTabLayout = SpacTabLayout(
                        ContextThemeWrapper(
                            context(this@DiaryFragment.context), R.style.Theme_SpacesApp
                        )
                    )
                    mSubTabLayout!!.setTabTextColor(R.color.sub_tab_text_color)

                    for (i in 0 until subSortTypes.size) {
                        val tab = mSubTabLayout!!.tabs
                            .newTab()
                        tab.view.background = d(R.drawable.sub_tab_state)
                        val inflater = LayoutInflater.from(this@DiaryFragment.context)
                        val tabLayout = inflater.inflate(R.layout.sub_tab, mSubTabLayout, false) as LinearLayout
                        val tabTextView = tabLayout.findViewById<View>(R.id.tabTitle) as TextView
                        tabTextView.text = s(subSortTypesNames[i])
                        tab.customView = tabLayout
                        mSubTabLayout!!.tabs.addTab(tab)
                        // The initial selection follows topicListType and happens before the
                        // listener is attached, so building the tabs triggers no reload.
                        if (topicListType == subSortTypes[i]) tab.select()
                    }
                    mSubTabLayout!!.tabs.addOnTabSelectedListener(object :
                        TabLayout.OnTabSelectedListener {
                        // Switching lists destroys the controller and sets firstLoaded, so headers
                        // are refreshed. The new controller gets the chosen list through
                        // getInitParam, which carries no search query.
                        override fun onTabSelected(tab: TabLayout.Tab) {
                            controller?.destroy(true)
                            firstLoaded = true
                            topicListType = subSortTypes[tab.position]
                            controller = DiaryController(adapter!!, getInitParam()).apply {
                                loadData()
                            }
                        }

                        override fun onTabUnselected(tab: TabLayout.Tab) {
                        }

                        override fun onTabReselected(tab: TabLayout.Tab) {}
                    })

                    mSubTabs!!.addView(
                        mSubTabLayout!!,
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            setMargins(0, dpToPx(8), 0, 0)
                        }
                    )
                    // The sub tabs are inserted at the header index the short-mode line currently
                    // holds, or at index 0 when there is none.
                    addHeader(mSubTabs!!, if (shortModeLine != null) getHeaderIndex(shortModeLine!!) else 0)
                }
            } else {
                if (mSubTabs != null) {
                    removeHeader(mSubTabs!!)
                    mSubTabs = null
                }
            }
        }

        /**
         * After every load, the refresh spinner stops and the activity's canCreate flag is
         * updated. The one-time setup runs only while firstLoaded is set and the load is not a
         * database load, so such loads leave the flag for the next network result.
         */
        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)
            val layout = mSwipeRefreshLayout.get()
            if (layout != null && layout.isRefreshing()) layout.isRefreshing = false

            val activity = activity as? DiaryActivity
            activity?.canCreate = controller != null && controller!!.canCreate

            if (firstLoaded && !dbLoad) {
                firstLoaded = false

                // The location comes from the loaded data, so the activity title or path is
                // updated only after the first real load.
                controller?.location?.let {
                    (this@DiaryFragment.activity as? DiaryActivity)?.updateLocation(it)
                }

                val desc = controller?.description
                updateDescr(desc, controller != null && controller!!.canEditDiary)

                // The short-mode model comes from the first controller that supplies one. Later
                // controllers reuse that header.
                if (!shortModeShowed) {
                    shortModeShowed = true
                    controller?.shortMode?.let { model ->
                        val line = ListLineView(context(this@DiaryFragment.context))

                        val shortModeView = ShortModeView(context(line.context))
                        shortModeView.setModel(model)

                        // Sets the choice on the current model and passes that model to the new
                        // controller, so the choice survives the swap.
                        shortModeView.onModeSelected = { short ->
                            runUI {
                                controller?.destroy(true)
                                firstLoaded = true
                                val shortMode = controller?.shortMode?.also {
                                    it.short = short
                                }
                                controller = DiaryController(adapter!!, getInitParam()).apply {
                                    this.shortMode = shortMode
                                    loadData()
                                }
                            }
                        }

                        line.addView(
                            shortModeView,
                            FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT
                            ).apply {
                                setMargins(0, 0, 0, 0)
                            }
                        )
                        addHeader(line)
                        shortModeLine = line
                    }
                }

                // Runs on every first load, so the sub tabs follow postponedCnt after each
                // controller swap.
                subTabsProcess()

                // A new list starts at the top, with the headers visible.
                listView?.layoutManager?.scrollToPosition(0)
            }
        }

        /**
         * An empty description shows a placeholder, and the row is shown only to editors. A
         * non-empty one is shown to everyone. For example, "" with canEdit false hides the row,
         * and "" with canEdit true shows the placeholder with the edit icon.
         */
        fun updateDescr(descr: String?, canEdit: Boolean = false) {
            if (TextUtils.isEmpty(descr)) {
                descrTextView.setTextColor(c(R.color.inactive))
                descrTextView.text = s(R.string.descr_not_added)

                if (canEdit) mDescriptionLine?.show()
                else mDescriptionLine?.hide()
            } else {
                descrTextView.setTextColor(c(R.color.colorBlack))
                descrTextView.text = processText(descr)
                mDescriptionLine?.show()
            }
            editDescrView.visibility = if (canEdit) View.VISIBLE else View.GONE
        }

        // 1 for short list items, 0 for regular topic items
        override fun getImplItemViewType(position: Int): Int {
            // Any other model class also gets 0, so it is bound with the regular item view.
            val model = get(position)
            var type = 0
            if (model is DiaryShortListModel)
                type = 1
            else if (model is DiaryListItemModel)
                type = 0
            return type
        }

        /**
         * Casts the holder's view according to the model class. This relies on getImplItemViewType
         * and onImpCreateViewHolder having paired 1 with DiaryShortListView and 0 with
         * DiaryListItemView.
         */
        override fun onImpBindViewHolder(
            holder: ViewHolder,
            position: Int
        ) {
            val model = get(position)

            holder.model = model

            model?.let {
                if (model is DiaryListItemModel) {
                    (holder.view as DiaryListItemView).apply {
                        setModel(model)
                        setOpenTopicAction {
                            (this@DiaryFragment.activity as? DiaryActivity)?.openTopic(model.url!!)
                        }
                        // After a topic is published, its row is removed from this list.
                        onPublish = {
                            runUI {
                                adapter?.remove(model)
                            }
                        }
                    }
                } else if (model is DiaryShortListModel) {
                    (holder.view as DiaryShortListView).apply {
                        setModel(model)
                        setOpenTopicAction {
                            (this@DiaryFragment.activity as? DiaryActivity)?.openTopic(model.url!!)
                        }
                    }
                }
            }
        }

        /**
         * The base class handles its own page-click work first, then the controller loads the
         * chosen page.
         */
        override fun loadPageClicked(page: Int) {
            super.loadPageClicked(page)

            loadDataPage(page)
        }

        /**
         * Loads the page after the controller's current one. For example, currentPage 2 loads page
         * 3.
         */
        override fun loadMoreClicked() {
            super.loadMoreClicked()

            controller?.let {
                loadDataPage(it.currentPage + 1)
            }
        }

        /**
         * viewType 1 creates a short-list view and 0 a regular topic view, both in diary mode. An
         * 8dp bottom margin separates the rows.
         */
        override fun onImpCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ):
                ViewHolder {
            val layout: View =
                if (viewType > 0)
                    DiaryShortListView(context(this@DiaryFragment.context)).also {
                        it.inDiary()
                    }
                else
                    DiaryListItemView(context(this@DiaryFragment.context)).also {
                        it.inDiary()
                    }
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(0, 0, 0, dpToPx(8))
            layout.layoutParams = layoutParams

            return ViewHolder(layout)
        }

        /**
         * Only raises firstLoaded. The caller, the fragment's reset, supplies the new controller.
         */
        fun reset() {
            firstLoaded = true
        }
    }

    /**
     * Holds the bound model for a row. The item view is made non-focusable and takes this holder
     * as its click listener, while topic opening is wired through the views' setOpenTopicAction.
     */
    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {

        var model: BaseModel? = null
        /**
         * The same object as itemView. onImpBindViewHolder casts it to the row view class that
         * matches the model.
         */
        var view: View = itemView

        init {
            itemView.isFocusable = false
            view.isFocusableInTouchMode = false
            view.setOnClickListener(this)
        }

        override fun onClick(v: View) {
        }
    }
}
