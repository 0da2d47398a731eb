/*
 * Shows a user's friends in a recycler list with a search field, sort tabs and link rows, either
 * for browsing profiles or for picking contacts. onCreate builds a FriendsAdapter and a
 * FriendsController that loads into it. When the search text or the selected sort tab changes, the
 * old controller is destroyed, the adapter cleared and a new controller built from the current
 * query, sort and pagination flag. While the adapter's firstLoaded flag is set, each load builds
 * tab, link and footer rows from what the controller holds. In select mode, taps toggle usernames
 * in the adapter's selected map and report the set through OnContactSelected; Observation delete
 * events drop the matching row.
 */
package com.mt.app.spaces.fragments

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

import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.FriendsActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.FriendsController
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.user.UserListItemModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.AutoCompleteViewWithClearFocus
import com.mt.app.spaces.views.ListLineView
import com.mt.app.spaces.views.LocationView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.contacts.SelectedContactView
import com.mt.app.spaces.views.containers.SpacTabLayout
import com.mt.app.spaces.views.user.UserListItemView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

/**
 * The fragment is its own text watcher and editor action listener, both attached to the search
 * field in the adapter's init block, and its own Observation listener, registered in onCreate.
 */
class FriendsFragment : RecyclerFragment(), TextWatcher, TextView.OnEditorActionListener, Observation.OnActionListener {
    private var mSearchView: AutoCompleteViewWithClearFocus? = null
    /**
     * Read from the "for_select" argument; when true, a row tap toggles selection instead of
     * opening the user's page.
     */
    private var forSelect = false
    /**
     * Receives the whole selected username set after every add or remove; start() assigns it
     * directly on the instance.
     */
    var onContactSelected: OnContactSelected? = null
    /**
     * Last query seen; onTextChanged compares against it so that a change from empty to empty
     * triggers no reload.
     */
    private var mSearchText = ""
    var adapter: FriendsAdapter? = null
    /**
     * Holds one of the SORT values, which also serve as tab ids.
     */
    var sort = SORT.LAST_TIME
    /**
     * Replaced on every search or sort change; the old one is destroyed before the new one is
     * built.
     */
    var controller: FriendsController? = null

    interface OnContactSelected {
        fun onContactSelected(contact: UserListItemModel)
        fun onUserListChange(usernames: Set<String>)
    }

    /**
     * Only DELETE_FRIEND is handled; any other id is ignored.
     */
    override fun onAction(id: Int, vararg args: Any?) {
        when (id) {
            Observation.DELETE_FRIEND -> {
                // Remove the friend with the given id from the list
                val friendId = args[0] as Int
                // The removal is posted through SpacesApp.runUI so the adapter changes on the UI
                // thread; rows match when their outerId equals the Int passed as the first
                // argument.
                SpacesApp.runUI { adapter?.removeItems { model: SortedModel? -> model?.outerId == friendId } }
            }
        }
    }

    /**
     * The values are sent to FriendsController and used as tab ids; a tab id of 0 is handled
     * separately as the groups link.
     */
    object SORT {
        const val LAST_TIME = 1
        const val ONLINE = 3
        const val INTERSECTION = 4
    }

    /**
     * Inner class, so it reads and replaces the fragment's controller, sort and forSelect
     * directly; the search line is its first header, added in init.
     */
    inner class FriendsAdapter : BaseRecyclerAdapter<ViewHolder, UserListItemModel>(UserListItemModel::class.java, false) {
        private val mSearchLine: ListLineView
        private var mPrimaryTabs: ListLineView? = null
        var mPrimaryTabLayout: SpacTabLayout? = null
        /**
         * Keyed by username; the value's cancel button routes back to cancelUser.
         */
        val selected: MutableMap<String, SelectedContactView> = HashMap()
        /**
         * Controls whether newDataLoaded builds the tab, link and footer rows.
         */
        private var firstLoaded = true
        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = UserListItemView(SpacesApp.context(context))
            v.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            return ViewHolder(v)
        }

        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(get(position))
        }

        /**
         * Paging requests from the list are passed to the fragment's loadData and loadDataPage.
         */
        override fun loadMoreClicked() {
            super.loadMoreClicked()
            loadData()
        }

        override fun loadPageClicked(page: Int) {
            super.loadPageClicked(page)
            loadDataPage(page)
        }

        fun paginationPlace(): Int {
            return 1
        }

        /**
         * Builds the search form, connects it to the fragment so each keystroke goes to
         * onTextChanged, and wraps it in a ListLineView with 10dp margins on every side.
         */
        init {
            val searchForm = layoutInflater
                    .inflate(R.layout.search_form, null, false)
            val searchView = searchForm.findViewById<AutoCompleteViewWithClearFocus>(R.id.search)
            searchView.setBackground(SpacDrawableUtils.getAroundBackground(R.color.sidebar_bg_search_stroke_light, R.color.colorWhite))
            searchView.setTextColor(SpacesApp.c(R.color.colorBlack))
            searchView.setHint(SpacesApp.s(R.string.your_friends_search))
            searchView.addTextChangedListener(this@FriendsFragment)
            searchView.setOnEditorActionListener(this@FriendsFragment)
            this@FriendsFragment.mSearchView = searchView
            val searchButton = searchForm
                    .findViewById<AppCompatImageView>(R.id.search_button)
            // The button only stores the query, clears the list and hides the keyboard; it does
            // not build a new controller.
            searchButton.setOnClickListener { v: View? -> searchButtonAction(searchView.text.toString()) }
            mSearchLine = ListLineView(SpacesApp.context(activity))
            val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            val padding = Toolkit.dpToPx(10)
            params.setMargins(padding, padding, padding, padding)
            mSearchLine.addView(searchForm, params)
            addHeader(mSearchLine)
        }

        /**
         * Stops any running pull-to-refresh spinner, then builds the extra rows while firstLoaded
         * is set.
         */
        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)
            val rsl: SwipyRefreshLayout? = mSwipeRefreshLayout.get()
            if (rsl != null && rsl.isRefreshing) {
                rsl.isRefreshing = false
            }
            if (firstLoaded) {
                // Only a load with dbLoad false clears the flag, so a load from the database
                // leaves it set and the next load runs this block again.
                if (!dbLoad) {
                    firstLoaded = false
                }
                // Tabs are built only when the controller supplies a non-empty sort list.
                if (controller?.sorts != null && !controller?.sorts!!.isEmpty()) {
                    val fContext = context
                    mPrimaryTabs = ListLineView(SpacesApp.context(fContext))
                    mPrimaryTabLayout = SpacTabLayout(ContextThemeWrapper(SpacesApp.context(fContext), R.style.Theme_SpacesApp))
                    mPrimaryTabLayout!!.background = SpacesApp.d(R.drawable.button_view_state)
                    for (sort in controller?.sorts!!) {
                        var primaryTab = mPrimaryTabLayout!!.tabs.newTab()
                        val view: View = LayoutInflater.from(fContext).inflate(R.layout.tab_with_counter2, null as ViewGroup?)
                        val vg = view as LinearLayout
                        vg.findViewById<TextView>(R.id.tabTitle).text = sort.title
                        val tvCount = vg.findViewById<TextView>(R.id.counter)
                        // A count of 5 shows " 5 " with padding spaces; a count of 0 or less hides
                        // the counter.
                        if (sort.count > 0) {
                            tvCount.text = " " + sort.count + " "
                            tvCount.visibility = View.VISIBLE
                        } else tvCount.visibility = View.GONE
                        primaryTab.customView = vg
                        mPrimaryTabLayout!!.tabs.addTab(primaryTab)
                        // The tab id carries the sort value, so the listener can copy tab.id
                        // straight into the fragment's sort.
                        primaryTab.id = sort.sort
                        // The matching tab is selected before the listener is attached below, so
                        // this first selection does not trigger a reload.
                        if (this@FriendsFragment.sort == sort.sort) {
                            primaryTab.select()
                        }
                    }
                    mPrimaryTabLayout!!.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                        override fun onTabSelected(tab: TabLayout.Tab) {
                            // Tab with id 0 opens the groups page instead of re-sorting
                            if (tab.id == 0) {
                                val groupsURL = controller?.groupsURL
                                if (groupsURL != null && !TextUtils.isEmpty(groupsURL)) MainActivity.redirectOnClick(mPrimaryTabLayout, groupsURL)

                            } else {
                                // Unlike onTextChanged, the new controller gets null as its first
                                // InitParam argument, so switching sort passes no query even
                                // though mSearchText keeps its value.
                                controller?.destroy(true)
                                adapter?.clear(true)
                                this@FriendsFragment.sort = tab.id
                                controller = FriendsController(adapter!!, FriendsController.InitParam(null, sort, withPagination))
                                controller!!.loadData(true)
                            }
                        }

                        override fun onTabUnselected(tab: TabLayout.Tab) {}
                        override fun onTabReselected(tab: TabLayout.Tab) {}
                    })
                    mPrimaryTabs!!.addView(mPrimaryTabLayout)
                    addHeader(mPrimaryTabs!!)
                }
                // Each top link becomes a button row passed to addHeader with index 0. Only the
                // first link in the list gets the 12dp top margin, and every row gets 12dp bottom
                // padding.
                if (controller?.topLinks != null) {
                    var isFirstLink = true
                    for (link in controller?.topLinks!!) {
                        val linkLine = ListLineView(SpacesApp.context(activity))
                        val actionButton = ButtonView(SpacesApp.context(activity), link.label?.standardIcon, link.label?.text ?: "", false)
                        actionButton.setTextColor(R.color.button_view)
                        actionButton.showArrow()
                        // The link's url is force-unwrapped only when the button is clicked.
                        actionButton.setOnClickListener { v: View? -> MainActivity.redirectOnClick(v, link.url!!) }
                        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                        if (isFirstLink) {
                            isFirstLink = false
                            params.setMargins(0, Toolkit.dpToPx(12), 0, 0)
                        }
                        linkLine.addView(actionButton, params)
                        linkLine.setPadding(0, 0, 0, Toolkit.dpToPx(12))
                        addHeader(linkLine, 0)
                    }
                }
                // Bottom links become footers in list order; a link with non-empty subText gets a
                // big icon and a second text line.
                if (controller?.bottomLinks != null) {
                    var isFirstLink = true
                    for (link in controller?.bottomLinks!!) {
                        val linkLine = ListLineView(SpacesApp.context(activity))
                        val actionButton = ButtonView(SpacesApp.context(activity), link.label?.standardIcon, link.label?.text ?: "", false)
                        actionButton.setTextColor(R.color.button_view)
                        actionButton.showArrow()
                        if (!TextUtils.isEmpty(link.label?.subText)) {
                            actionButton.bigIcon()
                            actionButton.setSubText(link.label?.subText)
                        }
                        actionButton.setOnClickListener { v -> MainActivity.redirectOnClick(v, link.url!!) }
                        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                        if (isFirstLink) {
                            isFirstLink = false
                            params.setMargins(0, Toolkit.dpToPx(12), 0, 0)
                        }
                        linkLine.addView(actionButton, params)
                        addFooter(linkLine)
                    }
                }
                // With pagination, the list jumps back to the first position after this first
                // build.
                if (withPagination) {
                    listLayoutManager?.scrollToPosition(0)
                }
            }
        }

        /**
         * Replaces any entry already held for the same username. The listener gets the map's live
         * key view, not a copy.
         */
        fun selectedAdd(username: String) {
            val contact = SelectedContactView(activity, username)
            selected[username] = contact
            contact.cancelButton.setOnClickListener { v -> cancelUser(username) }
            if (onContactSelected != null) {
                onContactSelected!!.onUserListChange(selected.keys)
            }
        }

        /**
         * Only when an entry was actually removed, every row whose model name matches is re-bound
         * so it is drawn as not selected.
         */
        fun cancelUser(userName: String) {
            if (selectedDelete(userName)) {
                applyToItems { i: Int, m: SortedModel -> if (m is UserListItemModel && m.name == userName) notifyContentItemChanged(i) }
            }
        }

        /**
         * Returns true only when the username was present, and notifies the listener only in that
         * case.
         */
        fun selectedDelete(username: String): Boolean {
            return if (selected[username] != null) {
                selected.remove(username)
                if (onContactSelected != null) {
                    onContactSelected!!.onUserListChange(selected.keys)
                }
                true
            } else false
        }
    }

    /**
     * The bound model is kept for the click handlers; the holder is both the click and long-click
     * listener of its view.
     */
    inner class ViewHolder(private val view: UserListItemView) : RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener {
        private var item: UserListItemModel? = null
        fun bind(item: UserListItemModel) {
            this.item = item
            view.setModel(item)
            // The selection state is drawn only in select mode; in browse mode neither selected()
            // nor notSelected() is called.
            if (forSelect) {
                if (adapter?.selected?.keys?.any { it == item.name } == true) view.selected()
                else view.notSelected()
            }
            view.setClickAction(this)
        }

        /**
         * In select mode a tap toggles the username in the selected map and redraws the row;
         * otherwise it opens the user's siteUrl. A null name or URL throws here.
         */
        override fun onClick(v: View) {
            if (forSelect) {
                if (adapter?.selected?.keys?.any { it == item!!.name } == true) {
                    adapter?.selectedDelete(item!!.name!!)
                    view.notSelected()
                } else {
                    adapter?.selectedAdd(item!!.name!!)
                    view.selected()
                }
            } else {
                MainActivity.redirectOnClick(v, item!!.siteUrl!!)
            }
        }

        /**
         * Shows a one-entry menu whose delete action calls FriendsController.delete with the
         * username, or "" when the item or name is null. Returning true consumes the long press.
         */
        override fun onLongClick(v: View): Boolean {
            val actions = arrayListOf(ItemAction()
                    .setName(SpacesApp.s(R.string.delete))
                    .setIcon(R.drawable.ic_remove)
                    .setTextColor(R.color.red_to_black)
                    .setRun { FriendsController.delete(item?.name ?: "") })
            val menuAdapter = BaseModel.getMenuAdapter(v.context, actions)
            val builder = AlertDialog.Builder(v.context, R.style.Theme_Spaces_Dialog)
            builder.setAdapter(menuAdapter) { dialog, which ->
                if (which >= 0 && which < actions.size) {
                    actions[which].run?.run()
                }
            }
            builder.show()
            return true
        }

        /**
         * Turning off focus in touch mode lets the first tap reach the click listener instead of
         * only focusing the row.
         */
        init {
            view.isFocusable = false
            view.isFocusableInTouchMode = false
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }
    }

    /**
     * Returns the adapter built in onCreate; calling this earlier throws on the null adapter.
     */
    override fun createAdapter(): FriendsAdapter {
        return adapter!!
    }

    override fun getEmptyText(): String {
        return SpacesApp.s(R.string.empty_list)
    }

    /**
     * Clearing the list asks the current controller to reload.
     */
    override fun onClear() {
        controller?.reload()
    }

    /**
     * Arguments are read only when present; otherwise the fragment runs without pagination, in
     * browse mode, sorted by LAST_TIME. The adapter must exist before the controller, which takes
     * it as a parameter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Observation.getInstance().addListener(this, Observation.DELETE_FRIEND)
        if (arguments != null) {
            withPagination = requireArguments().getBoolean("with_pagination", false)
            forSelect = requireArguments().getBoolean("for_select", false)
            sort = requireArguments().getInt("sort", SORT.LAST_TIME)
        }
        adapter = FriendsAdapter()
        controller = FriendsController(adapter!!, FriendsController.InitParam(null, sort, withPagination))
        controller!!.loadData()
    }

    /**
     * Builds the controller's default load parameters, marks them prepared, and paged when
     * pagination is on, then loads after onRefresh. A null controller throws here.
     */
    override fun refreshData() {
        if (adapter != null) {
            adapter!!.resetFirstLoad()
        }
        val p = controller!!.createDefaultLoadParams()
        p.prepared = true
        if (withPagination) {
            p.paged = true
        }
        controller?.onRefresh()
        controller?.loadData(p)
    }

    /**
     * Set in onCreate before the adapter and controller are built; it also decides the scroll
     * reset in newDataLoaded.
     */
    var withPagination = false

    /**
     * Destroys the controller that is current at teardown, which may be a replacement built after
     * onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        controller?.destroy()
    }

    /**
     * Drops the search field reference and the stored query along with the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mSearchView = null
        mSearchText = ""
    }

    /**
     * Reloads on every change unless both the stored and the new text are empty. For example, ""
     * to "a" reloads with "a", "a" to "" reloads with "", and "" to "" does nothing.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (!TextUtils.isEmpty(mSearchText) || !TextUtils.isEmpty(s)) {
            mSearchText = s.toString()
            controller?.destroy(true)
            adapter?.clear(true)
            controller = FriendsController(adapter!!, FriendsController.InitParam(mSearchText, sort, withPagination))
            controller!!.loadData()
        }
    }

    /**
     * Only when hosted by FriendsActivity, sets a two-step location trail: the current user's name
     * linked to their page, then the friends label; a missing user gives an empty name.
     */
    override fun onResume() {
        super.onResume()
        val activity = activity
        if (activity is FriendsActivity) {
            activity.updateLocation(arrayListOf(LocationView.LocationItem(0, SpacesApp.instance.user?.name ?: "", InfoModel.instance.getMySiteUrl(SpacesApp.instance.user?.name ?: "")), LocationView.LocationItem(1, SpacesApp.s(R.string.friends), null)))
        }
    }

    /**
     * A null search field is skipped for clearFocus but still passed to hideKeyboard.
     */
    private fun searchButtonAction(query: String) {
        if (mSearchView != null) {
            mSearchView!!.clearFocus()
        }
        mSearchText = query
        adapter?.clear(true)
        Toolkit.hideKeyboard(mSearchView)
    }

    /**
     * Only the IME search action is handled and consumed; other actions return false and are left
     * to the default handling.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchButtonAction(v?.text.toString())
            return true
        }
        return false
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(s: Editable) {}

    /**
     * Lets the host deselect a username, for example from its own list of chosen contacts.
     */
    fun cancelUser(userName: String) {
        adapter?.cancelUser(userName)
    }

    companion object {
        private const val FRAGMENT_TAG = "list"
        /**
         * Opens the list in select mode in the given container and adds the transaction to the
         * back stack; the selector is set on the returned instance.
         */
        fun start(manager: FragmentManager, @IdRes id: Int, selector: OnContactSelected): FriendsFragment {
            val fragment = FriendsFragment()
            val args = Bundle()
            args.putInt("list_type", 2)
            args.putBoolean("for_select", true)
            fragment.arguments = args
            fragment.onContactSelected = selector
            manager.beginTransaction().replace(id, fragment, FRAGMENT_TAG).addToBackStack(null).commit()
            return fragment
        }
    }

    override fun loadData() {
        controller?.loadData()
    }

    /**
     * Sets the requested page on the current controller before loading; does nothing when there is
     * no controller.
     */
    fun loadDataPage(page: Int) {
        if (controller != null) {
            controller!!.currentPage = page
            controller!!.loadData()
        }
    }
}
