/*
 * Shows a paged list of remarks about a user, or a moderation ban list for a community or service,
 * depending on the fragment arguments. onCreate reads the arguments, builds one RemarksAdapter and
 * a ListController that fills it, and subscribes to Observation event 63; onDestroy undoes both.
 * The fragment and its inner adapter share list, filter and controller: sub-tab clicks and reset
 * swap in a new controller built by getInitParam from the current fields. After the first load
 * with dbLoad false, the adapter adds header rows for user info, a title, sub-tabs and tabs, built
 * from data the controller holds. onResume copies the fragment's state into a hosting
 * RemarksActivity and sets its location path.
 */
package com.mt.app.spaces.activities.remarks.fragments

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.RemarksActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.activities.remarks.controllers.ListController
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.remark.RemarkBanlistItemModel
import com.mt.app.spaces.models.remark.RemarkListItemModel
import com.mt.app.spaces.views.ListLineView
import com.mt.app.spaces.views.LocationView
import com.mt.app.spaces.views.containers.SpacTabLayout
import com.mt.app.spaces.views.index.MainPageTitleView
import com.mt.app.spaces.views.remarks.RemarkListItemView

/**
 * Receives Observation events while registered, which is from onCreate until onDestroy.
 */
class ListFragment : RecyclerFragment(), Observation.OnActionListener {
    fun getSkeletonLayoutResId(): Int {
        return R.layout.skeleton_remarks_list
    }

    /**
     * Only event 63 is handled; any other id is ignored.
     */
    override fun onAction(id: Int, vararg args: Any?) {
        when (id) {
            // Removes the item whose outer id came with the event
            63 -> {
                // args[0] must be a Long; the cast throws for any other type, and an empty args
                // array throws on indexing.
                val outerId = args[0] as Long
                SpacesApp.runUI {
                    // Removes every item whose outerId equals the received id.
                    adapter?.removeItems { it.outerId.toLong() == outerId }
                }
            }
        }
    }

    /**
     * Holds the row view only when it is a RemarkListItemView; otherwise view stays null and
     * binding does nothing. item records the model last bound to this row.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var view: RemarkListItemView? = null
        var item: BaseModel? = null

        init {
            // onImpCreateViewHolder always passes a RemarkListItemView, so every holder it creates
            // takes this branch and gets focus turned off.
            if (itemView is RemarkListItemView) {
                itemView.isFocusable = false
                itemView.isFocusableInTouchMode = false
                view = itemView
            }
        }
    }

    private var userName: String = ""
    /**
     * list and filter stay null only when the fragment has no arguments; with arguments, getInt
     * yields 0 for a missing key.
     */
    private var list: Int? = null
    private var filter: Int? = null
    /**
     * banlist decides which InitParam the controller gets and which location path onResume shows.
     */
    private var banlist: Boolean = false
    private var service: Int = 0
    private var comId: Long = 0L
    private var commAddress: String = ""
    private var commUrl: String = ""

    /**
     * Replaced by reset and reloadWithListAndFilter, each of which destroys the old controller
     * before building a new one on the same adapter.
     */
    var controller: ListController? = null
    /**
     * Created once in onCreate and reused by every controller; createAdapter hands this same
     * instance to the base fragment.
     */
    private var adapter: RemarksAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            userName = requireArguments().getString("name", "")
            list = requireArguments().getInt("list")
            filter = requireArguments().getInt("filter")
            banlist = requireArguments().getBoolean("banlist", false)
            comId = requireArguments().getLong("comm", 0L)
            service = requireArguments().getInt("service", 0)
            commAddress = requireArguments().getString("address", "")
            commUrl = requireArguments().getString("url", "")
        }
        adapter = RemarksAdapter()
        // Loading starts as soon as the fragment is created.
        controller = ListController(adapter!!, getInitParam()).apply { loadData() }

        // Registered with id 63, the same id onAction handles and onDestroy removes.
        Observation.getInstance().addListener(this, 63)
    }

    /**
     * Banlist mode uses community id and service; otherwise user name, list and filter. E.g.
     * banlist=true, comId=5, service=0 gives InitParam(5, 0), and list and filter are ignored, so
     * a sub-tab reload in this mode builds the same query.
     */
    private fun getInitParam(): ListController.InitParam {
        if (banlist) return ListController.InitParam(comId, service)
        return ListController.InitParam(userName, list, filter)
    }

    override fun onDestroy() {
        // The listener is removed before teardown so no event 63 reaches the adapter afterwards;
        // the controller is destroyed last, after super.onDestroy.
        Observation.getInstance().removeListener(this, 63)
        super.onDestroy()
        controller?.destroy()
    }

    /**
     * Clearing the list is delegated to the controller's reload.
     */
    override fun onClear() {
        controller?.reload()
    }

    override fun onResume() {
        super.onResume()
        // Only a RemarksActivity host receives the state; any other activity is left untouched.
        if (activity is RemarksActivity) {
            (activity as RemarksActivity).currentUserName = userName
            (activity as RemarksActivity).banlist = banlist
            (activity as RemarksActivity).currentComId = comId
            (activity as RemarksActivity).currentService = service
            (activity as RemarksActivity).currentCommAddress = commAddress
            (activity as RemarksActivity).updateLocation(
                if (banlist)
                    if (comId > 0)
                        ArrayList<LocationView.LocationItem>().apply {
                            // Banlist with comId greater than 0 shows a community crumb with id
                            // -1, address and url, then Moderation; with comId 0 the next branch
                            // shows Moderation alone.
                            add(LocationView.LocationItem(-1, commAddress, commUrl))
                            add(LocationView.LocationItem(RemarksActivity.SECTION.BANLIST, SpacesApp.s(R.string.moderation), null))
                        }
                    else
                        ArrayList<LocationView.LocationItem>().apply {
                            add(LocationView.LocationItem(RemarksActivity.SECTION.BANLIST, SpacesApp.s(R.string.moderation), null))
                        }
                else
                    ArrayList<LocationView.LocationItem>().apply {
                        // Outside banlist mode there is a single crumb with the user name.
                        add(LocationView.LocationItem(RemarksActivity.SECTION.LIST, userName, null))
                    }
            )
        }
    }

    override fun getEmptyText(): String {
        return SpacesApp.s(R.string.empty_list)
    }

    override fun loadData() {
        controller?.loadData()
    }

    /**
     * Marks the adapter as first-loaded again so the next newDataLoaded rebuilds the headers. Load
     * params are created before onRefresh, flagged prepared, and then passed to loadData.
     * controller must be non-null here because of the !!.
     */
    override fun refreshData() {
        adapter?.resetFirstLoad()
        val param = controller!!.createDefaultLoadParams().apply { prepared = true }
        controller?.onRefresh()
        controller?.adapter?.setFirstLoaded(true)
        controller?.loadData(param)
    }

    /**
     * Returns the adapter made in onCreate, so this must be called only after onCreate; before
     * that the !! throws.
     */
    override fun createAdapter(): RemarksAdapter {
        return adapter!!
    }

    /**
     * Unlike reloadWithListAndFilter, this leaves firstLoaded as it is, and it re-enables swipe
     * refresh after starting the new controller.
     */
    fun reset() {
        controller?.destroy()
        controller = ListController(adapter!!, getInitParam()).apply { loadData() }
        mSwipeRefreshLayout.get()?.isEnabled = true
    }

    /**
     * The page is set before loading so loadData fetches that page.
     */
    fun loadDataPage(page: Int) {
        controller?.currentPage = page
        controller?.loadData()
    }

    /**
     * Rows are RemarkListItemView bound to either remark or banlist models; header rows are built
     * on a first load, and firstLoaded starts true so the first load with dbLoad false builds
     * them.
     */
    inner class RemarksAdapter : BaseRecyclerAdapter<ViewHolder, BaseModel>(BaseModel::class.java, false) {
        private var firstLoaded = true
        var tabs: ListLineView? = null
        private var tabLayout: SpacTabLayout? = null
        private var headerLine: ListLineView? = null
        private var subTabs: ListLineView? = null
        private var subTabLayout: SpacTabLayout? = null
        private var userInfoLine: ListLineView? = null

        /**
         * A tab row is shown only when the controller has more than one tab; with 0 or 1 any
         * existing row is removed. Without force an existing row is kept as is. E.g. 3 tabs and
         * tabs null builds three tabs; a later call with 3 tabs and force false does nothing.
         */
        private fun tabsProcess(force: Boolean = false) {
            val size = controller?.tabs?.size ?: 0
            if (size > 1) {
                if (tabs == null || force) {
                    if (tabs != null) {
                        removeHeader(tabs!!)
                        tabs = null
                    }
                    val tabList = controller?.tabs
                    if (tabList != null)
                    {
                        tabs = ListLineView(SpacesApp.context(context))
                        tabLayout = SpacTabLayout(
                            ContextThemeWrapper(
                                SpacesApp.context(context),
                                R.style.Theme_SpacesApp
                            )
                        )
                        tabLayout!!.setTabTextColor(R.color.sub_tab_text_color)

                        // Each tab shows its title and a counter padded with spaces, hidden when
                        // cnt is 0 or less; the tab whose url is blank is selected as the current
                        // one.
                        for (i in 0 until tabList.size) {
                            val tab: TabLayout.Tab = tabLayout!!.tabs.newTab()
                            tab.view.background = SpacesApp.d(R.drawable.main_tab_state)
                            tab.view.setPadding(Toolkit.dpToPx(8), 0, Toolkit.dpToPx(8), 0)
                            val customView = LayoutInflater.from(context)
                                .inflate(R.layout.tab_with_counter_2_strings, tabLayout, false) as LinearLayout
                            with(customView.findViewById<TextView>(R.id.tabTitle)) {
                                text = tabList[i].title
                            }
                            with(customView.findViewById<TextView>(R.id.counter)) {
                                if (tabList[i].cnt > 0) {
                                    text = " ${tabList[i].cnt} "
                                    visibility = View.VISIBLE
                                } else
                                    visibility = View.GONE
                            }
                            tab.setCustomView(customView)
                            tabLayout!!.tabs.addTab(tab)
                            if (tabList[i].url.isBlank()) {
                                tab.select()
                            }
                        }
                        // The listener is attached after the loop, so selections made while
                        // building do not trigger a redirect; a later selection redirects to that
                        // tab's url.
                        tabLayout!!.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                            override fun onTabSelected(tab: TabLayout.Tab) {
                                MainActivity.redirectOnClick(tabs, tabList[tab.position].url)
                            }
                            override fun onTabUnselected(tab: TabLayout.Tab) {}
                            override fun onTabReselected(tab: TabLayout.Tab) {}
                        })
                        tabs!!.addView(tabLayout, LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply { setMargins(0, Toolkit.dpToPx(8), 0, 0) })

                        // Placed right after the user info header when there is one, else at index
                        // 0.
                        addHeader(tabs!!, if (userInfoLine != null) getHeaderIndex(userInfoLine!!) + 1 else 0)
                    }
                }
            }
            else {
                if (tabs != null) {
                    removeHeader(tabs!!)
                    tabs = null
                }
            }
        }

        /**
         * Same rules as tabsProcess but for the controller's subTabs: the tab whose filter equals
         * the fragment's filter is selected, and selecting a tab reloads the list instead of
         * redirecting.
         */
        private fun subTabsProcess(force: Boolean = false) {
            val size = controller?.subTabs?.size ?: 0
            if (size > 1) {
                if (subTabs == null || force) {
                    if (subTabs != null) {
                        removeHeader(subTabs!!)
                        subTabs = null
                    }
                    val tabList = controller?.subTabs
                    if (tabList != null)
                    {
                        subTabs = ListLineView(SpacesApp.context(context))
                        subTabLayout = SpacTabLayout(
                            ContextThemeWrapper(
                                SpacesApp.context(context),
                                R.style.Theme_SpacesApp
                            )
                        )
                        subTabLayout!!.setTabTextColor(R.color.sub_tab_text_color)

                        for (i in 0 until tabList.size) {
                            val tab: TabLayout.Tab = subTabLayout!!.tabs.newTab()
                            tab.view.background = SpacesApp.d(R.drawable.sub_tab_state)
                            val customView = LayoutInflater.from(context)
                                .inflate(R.layout.sub_tab, subTabLayout, false) as LinearLayout
                            with(customView.findViewById<TextView>(R.id.tabTitle)) {
                                text = tabList[i].title
                            }
                            tab.setCustomView(customView)
                            subTabLayout!!.tabs.addTab(tab)
                            if (filter != null && filter == tabList[i].filter) {
                                tab.select()
                            }
                        }
                        subTabLayout!!.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                            override fun onTabSelected(tab: TabLayout.Tab) {
                                reloadWithListAndFilter(tabList[tab.position].list, tabList[tab.position].filter)
                            }
                            override fun onTabUnselected(tab: TabLayout.Tab) {}
                            override fun onTabReselected(tab: TabLayout.Tab) {}
                        })
                        subTabs!!.addView(subTabLayout, LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply { setMargins(0, Toolkit.dpToPx(8), 0, 0) })

                        addHeader(subTabs!!, if (userInfoLine != null) getHeaderIndex(userInfoLine!!) + 1 else 0)
                    }
                }
            }
            else {
                if (subTabs != null) {
                    removeHeader(subTabs!!)
                    subTabs = null
                }
            }
        }

        /**
         * Destroys the current controller with true, resets firstLoaded, stores the new list and
         * filter in the fragment fields and starts a controller built from them. Existing sub-tab
         * and tab rows survive, since the next newDataLoaded calls both process methods without
         * force.
         */
        fun reloadWithListAndFilter(newList: Int, newFilter: Int) {
            controller?.destroy(true)
            firstLoaded = true
            list = newList
            filter = newFilter
            controller = ListController(adapter!!, getInitParam()).apply { loadData() }
        }

        override val isFirstLoaded: Boolean
            get() = firstLoaded

        fun setFirstLoaded(firstLoaded: Boolean) {
            this.firstLoaded = firstLoaded
        }

        /**
         * Same effect as setFirstLoaded(true).
         */
        fun reset() {
            firstLoaded = true
        }

        /**
         * Every row gets a new RemarkListItemView filling the parent width; viewType is not used.
         */
        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(RemarkListItemView(requireContext()).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            })
        }

        /**
         * Binds by model type; an item of any other BaseModel type leaves the view showing what it
         * held before.
         */
        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            val item = get(position)
            holder.item = item
            holder.view?.let {

                if (item is RemarkListItemModel) {
                    it.setModel(item)
                }
                if (item is RemarkBanlistItemModel) {
                    it.setModel(item)
                }

            }
        }

        /**
         * Base handling runs first, then the fragment loads that page through the controller.
         */
        override fun loadPageClicked(page: Int) {
            super.loadPageClicked(page)
            this@ListFragment.loadDataPage(page)
        }

        /**
         * Stops the pull-to-refresh spinner after every load. Headers are built only on the first
         * load with dbLoad false; firstLoaded is cleared first so later loads skip this until
         * refreshData or a reload sets it again.
         */
        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)
            with(this@ListFragment.mSwipeRefreshLayout.get())
            { if (this != null && isRefreshing) isRefreshing = false }

            if (firstLoaded && !dbLoad) {
                firstLoaded = false

                // userInfoLine is created once and reused; its content is replaced with the
                // controller's userInfo display and it is added at index 0.
                controller?.userInfo?.let {

                    if (userInfoLine == null) userInfoLine = ListLineView(SpacesApp.context(context))
                    userInfoLine?.removeAllViews()
                    userInfoLine?.addView(it.display(SpacesApp.context(context)))
                    addHeader(userInfoLine!!, 0)
                }

                controller?.header?.let {
                    if (headerLine == null) headerLine = ListLineView(SpacesApp.context(context)).apply { setPadding(0, Toolkit.dpToPx(8), 0, 0) }
                    headerLine?.removeAllViews()
                    headerLine?.addView(MainPageTitleView(SpacesApp.context(context)).apply {
                        setup(it.text, null, it.count)
                        background = ColorDrawable(SpacesApp.c(R.color.transparent))
                    })
                    // The title goes right after user info, or at index 0 without it.
                    addHeader(headerLine!!, if (userInfoLine != null) getHeaderIndex(userInfoLine!!) + 1 else 0)
                }

                // Sub-tabs are processed before tabs; both ask for the same index after user info,
                // so tabs, processed later, ask for the position ahead of sub-tabs.
                subTabsProcess()
                tabsProcess()
            }
        }
    }
}
