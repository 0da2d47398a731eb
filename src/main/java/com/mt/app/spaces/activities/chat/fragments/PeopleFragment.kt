/*
 * Shows a list of chat users in one of three modes, chosen from the argument bundle in onCreate:
 * quiz rating for a room, people in one room, or the global people list. The `initParam` property
 * turns the current mode, tab filter and search text into the PeopleController's parameters.
 * Selecting a tab or changing the search text updates those fields, destroys the controller,
 * clears the adapter and builds a new controller, so the fields must be set before `initParam` is
 * read. PeopleAdapter builds the tab and search header views in its constructor, and onCreateView
 * attaches them as list headers.
 */
package com.mt.app.spaces.activities.chat.fragments

import android.content.Intent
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
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.ChatActivity
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.activities.chat.controllers.PeopleController
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.consts.UserConst
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.user.UserListItemModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.AutoCompleteViewWithClearFocus
import com.mt.app.spaces.views.ListLineView
import com.mt.app.spaces.views.LocationView
import com.mt.app.spaces.views.containers.SpacTabLayout
import com.mt.app.spaces.views.user.UserListItemView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection

class PeopleFragment : RecyclerFragment(), TextView.OnEditorActionListener, TextWatcher {
  /**
   * Zero means no room; a positive id switches to room mode unless `viktorina` is set.
   */
  private var roomId: Int = 0
  /**
   * Query passed to the controller through `initParam`; null until the user searches or types.
   */
  private var mSearchText: String? = null
  private var mSearchView: AutoCompleteViewWithClearFocus? = null
  /**
   * Quiz mode takes precedence over `roomId` in `initParam`, in the choice of tabs and in row
   * binding.
   */
  private var viktorina = false

  private var roomName: String = ""

  var controller: PeopleController? = null
  private var adapter: PeopleAdapter? = null
  private var friend = false
  private var gender: Int? = null
  /**
   * Starts as the FOR_ALL_TIME sort value, matching the tab that is selected by default in quiz
   * mode.
   */
  private var vikSort: Int? = TYPE_TO_VIK_SORT[TYPE.FOR_ALL_TIME]

  /**
   * Three controller forms. With `viktorina` false, `roomId` 5 and the male tab, the room form
   * gets (5, text, UserConst.GENDER.MALE). With `roomId` 0, the global form gets (text, friend).
   */
  private val initParam: PeopleController.InitParam
    get() = if (viktorina) {
      PeopleController.InitParam(roomId, mSearchText, viktorina, vikSort)
    } else if (roomId > 0)
      PeopleController.InitParam(roomId, mSearchText, gender)
    else
      PeopleController.InitParam(mSearchText, friend)

  override fun getEmptyText(): String {
    // user_not_found is used only in quiz mode with a non-empty query; every other case falls back
    // to empty_list.
    return if (TextUtils.isEmpty(mSearchText) || !viktorina)
      SpacesApp.s(R.string.empty_list)
    else
      SpacesApp.s(R.string.user_not_found)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    var bd = arguments
    // After recreation the saved copy of the arguments replaces them, so the same keys are read
    // either way. Tab filter, gender and search text start again from their defaults.
    if (savedInstanceState != null) bd = savedInstanceState.getBundle("extra_bundle")
    if (bd != null) {
      roomId = bd.getInt("room_id", 0)
      roomName = bd.getString("name", "")
      friend = bd.getBoolean("friends", false)
      viktorina = bd.getBoolean("viktorina", false)
    }
    // The adapter must exist first because the controller fills it. Loading starts here, before
    // any view has been created.
    adapter = PeopleAdapter()
    controller = PeopleController(adapter!!, initParam).apply { loadData() }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Only the original arguments are kept; the current tab and query are not stored.
    outState.putBundle("extra_bundle", arguments)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // The headers are added after the base view exists. The adapter itself survives view
    // recreation because it is created in onCreate.
    val view = super.onCreateView(inflater, container, savedInstanceState)
    adapter?.addTabs()
    adapter?.addSearch()
    return view
  }

  override fun createAdapter(): PeopleAdapter {
    // Hands RecyclerFragment the same adapter instance the controller fills; this relies on
    // onCreate having run first.
    return adapter!!
  }

  override fun loadData() {
    controller?.loadData()
  }

  override fun refreshData() {
    adapter?.resetFirstLoad()
    // Load params are created before onRefresh runs and are then passed to loadData marked as
    // prepared.
    val p = controller!!.createDefaultLoadParams().apply { prepared = true }
    controller?.onRefresh()
    controller?.loadData(p)
  }

  fun loadDataPage(page: Int) {
    controller?.run {
      // The page is set on the controller first, so the following loadData fetches that page.
      currentPage = page
      loadData()
    }
  }

  override fun onClear() {
    controller?.reload()
  }


  override fun onResume() {
    super.onResume()
    val activity = activity
    if (activity is ChatActivity) {
      activity.textarea?.visibility = View.GONE
      val location: ArrayList<LocationView.LocationItem>
      location = if (viktorina) {
        // Quiz breadcrumb: the room entry (titled with `roomName`) is inserted at index 1, after
        // the first section entry.
        activity.sectionsForLocation(arrayListOf(ChatActivity.SECTION.INDEX, ChatActivity.SECTION.VIK_RATE)).apply {
          add(1, LocationView.LocationItem(ChatActivity.SECTION.ROOM, roomName, null))
        }
      } else if (roomId == 0) {
        // Global people list: no room entry.
        activity.sectionsForLocation(arrayListOf(ChatActivity.SECTION.INDEX, ChatActivity.SECTION.PEOPLE))
      } else {
        // Room people list: the room entry is inserted at index 1, as in quiz mode.
        activity.sectionsForLocation(arrayListOf(ChatActivity.SECTION.INDEX, ChatActivity.SECTION.PEOPLE_IN_CHAT)).apply {
          add(1, LocationView.LocationItem(ChatActivity.SECTION.ROOM, roomName, null))
        }
      }
      activity.updateLocation(location)
      activity.hideOptions()
      // Clears the activity's current journal and room flags while this list is shown.
      activity.currentJournal = false
      activity.currentRoomId = 0
    }
    // Pull-to-refresh works from the top only.
    mSwipeRefreshLayout.get()?.setDirection(SwipyRefreshLayoutDirection.TOP)
  }


  override fun onDestroy() {
    super.onDestroy()
    // The controller is destroyed after the base class finishes its own teardown.
    controller?.destroy()
  }

  override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
    // Only the IME search action is consumed. Other actions return false so the view's default
    // handling still runs.
    return if (actionId == EditorInfo.IME_ACTION_SEARCH) {
      searchButtonAction(v?.text.toString())
      true
    } else
      false
  }

  /**
   * Stores the submitted query, clears the list and hides the keyboard; no new controller is built
   * here.
   */
  private fun searchButtonAction(query: String?) {
    mSearchView?.clearFocus()
    mSearchText = query
    adapter?.clear(true)
    Toolkit.hideKeyboard(mSearchView)
  }

  override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

  override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    // Skips the rebuild when both the stored query and the new text are empty, for example when an
    // already empty field is cleared.
    if (TextUtils.isEmpty(mSearchText) && TextUtils.isEmpty(s))
      return
    mSearchText = s.toString()
    // Every other text change rebuilds the controller, so typing "ab" creates two controllers in
    // turn, each loading with `true`.
    controller?.destroy(true)
    adapter?.clear(true)
    controller = PeopleController(adapter!!, initParam).apply { loadData(true) }
  }

  override fun afterTextChanged(s: Editable) {}

  /**
   * The inner class reads the fragment's `viktorina` and `roomId` while it is being constructed,
   * so onCreate sets them before creating it.
   */
  inner class PeopleAdapter : BaseRecyclerAdapter<ViewHolder, UserListItemModel>(UserListItemModel::class.java, true) {
    /**
     * Stays true through loads from the database and turns false after the first non-database
     * load.
     */
    private var firstShow = true
    private var primaryTabs: ListLineView = ListLineView(SpacesApp.context(context))
    private var primaryTabLayout: SpacTabLayout? = null
    private var searchLine: ListLineView? = null

    init {
      primaryTabLayout = SpacTabLayout(ContextThemeWrapper(SpacesApp.context(context), R.style.Theme_SpacesApp)).apply {
        background = SpacesApp.d(R.drawable.button_view_state)
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
          setMargins(0, 0, 0, Toolkit.dpToPx(12))
        }
      }
      // Quiz mode gets week and all-time tabs, room mode gets all, male and female tabs, and the
      // global list gets all and friends tabs.
      val types = if (viktorina) VIK_RATE_TAB_TYPES else if (roomId > 0) ROOM_TAB_TYPES else ALL_TAB_TYPES
      for (type in types) {
        val tab =
          if (viktorina || roomId > 0)
            primaryTabLayout!!.tabs.newTab().setId(type).setText(SpacesApp.s(TYPE_TO_NAME[type]!!))
          else {
            primaryTabLayout!!.tabs.newTab().setId(type).also {
              val layout = LayoutInflater.from(context).inflate(R.layout.tab_with_counter_2, null) as LinearLayout
              layout.findViewById<TextView>(R.id.tabTitle).apply {
                text = SpacesApp.s(TYPE_TO_NAME[type]!!)
                setTextColor(SpacesApp.c(R.color.main_tab_text_color))
              }
              it.customView = layout
            }
          }

        tab.view.background = SpacesApp.d(R.drawable.primal_tab_state)
        primaryTabLayout!!.tabs.addTab(tab)
        // Selects all-time in quiz mode and ALL elsewhere. The listener is added after the loop,
        // so this first selection does not rebuild the controller.
        if (viktorina && type == TYPE.FOR_ALL_TIME
          || type == TYPE.ALL
        )
          tab.select()
      }
      primaryTabLayout!!.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
          // The tab id is one of the TYPE constants assigned when the tab was created.
          val type = tab.id
          controller?.destroy(true)
          adapter?.clear(true)
          // Only the friends tab sets `friend`. The maps give null gender for all and friends, and
          // a non-null sort value only for the two quiz tabs.
          friend = type == TYPE.FRIENDS
          gender = TYPE_TO_GENDER[type]
          vikSort = TYPE_TO_VIK_SORT[type]
          // Rebuilt from the updated fields through `initParam`.
          controller = PeopleController(adapter!!, initParam).apply { loadData() }
        }

        override fun onTabUnselected(tab: TabLayout.Tab) = Unit
        override fun onTabReselected(tab: TabLayout.Tab) = Unit
      })
      primaryTabs.addView(primaryTabLayout)
      val searchForm = layoutInflater.inflate(R.layout.search_form, null, false)
      // The fragment is both text watcher and editor-action listener, so typing and the search key
      // reach onTextChanged and onEditorAction.
      mSearchView = (searchForm.findViewById<View>(R.id.search) as AutoCompleteViewWithClearFocus).apply {
        background = SpacDrawableUtils.getAroundBackground(R.color.sidebar_bg_search_stroke_light, R.color.colorWhite)
        setTextColor(SpacesApp.c(R.color.colorBlack))
        hint = SpacesApp.s(R.string.enter_nick_or_name)
        addTextChangedListener(this@PeopleFragment)
        setOnEditorActionListener(this@PeopleFragment)
      }
      // Wraps the search form with a 10dp margin on each side.
      searchLine = ListLineView(SpacesApp.context(context)).apply {
        addView(searchForm, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
          setMargins(Toolkit.dpToPx(10), Toolkit.dpToPx(10), Toolkit.dpToPx(10), Toolkit.dpToPx(10))
        })
        background = ColorDrawable(SpacesApp.c(R.color.outer_background))
      }
    }

    fun addSearch() {
      // Inserted at header position 0, like the tabs.
      addHeader(searchLine as View, 0)
    }

    fun addTabs() {
      addHeader(primaryTabs, 0)
    }

    override fun loadMoreClicked() {
      super.loadMoreClicked()
      // Calls the fragment's loadData, which forwards to the current controller.
      this@PeopleFragment.loadData()
    }

    override fun loadPageClicked(page: Int) {
      super.loadPageClicked(page)
      loadDataPage(page)
    }

    override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
      super.newDataLoaded(dbLoad, reverse)
      // Stops the refresh spinner once any data arrives.
      mSwipeRefreshLayout.get()?.run {
        if (isRefreshing)
          mSwipeRefreshLayout.get()?.isRefreshing = false
      }
      // Position processing repeats while loads come from the database and ends after the first
      // non-database load.
      if (firstShow && listLayoutManager != null) {
        changePositionProcessing(listView as View)
        if (!dbLoad) firstShow = false
      }
      // Counters exist only in the global list, because only those tabs have a custom view.
      if (roomId == 0) {
        primaryTabLayout?.run {
          val count = tabs.tabCount
          (0 until count).forEach { i ->
            val tab = tabs.getTabAt(i)
            tab?.run {
              val type = id
              if (customView != null) {
                val counter = customView!!.findViewById<TextView>(R.id.counter)
                when (type) {
                  TYPE.ALL -> {
                    // Shows 0 when no controller is set.
                    counter.text = (controller?.usersCnt ?: 0).toString()
                    counter.visibility = View.VISIBLE
                  }
                  TYPE.FRIENDS -> {
                    counter.text = (controller?.friendsCnt ?: 0).toString()
                    counter.visibility = View.VISIBLE
                  }
                }
              }
            }
          }
        }
      }
    }

    override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
      val model = get(position)
      holder.user = model
      holder.view?.setModel(model)
      if (viktorina) {
        // Shows the user's quiz place, or 0 when the room state carries none.
        holder.view?.showPlace(holder.user?.chatRoomState?.viktorina?.number ?: 0)
      } else if (roomId > 0) {
        // Users flagged `znayko` or `lawless` get no write action.
        if (model.chatRoomState?.znayko != true && model.chatRoomState?.lawless != true) {
          holder.view?.showActions(arrayListOf(*arrayOf(ItemAction()
            .setName(SpacesApp.s(R.string.write))
            .setIcon(R.drawable.ic_mail)
            .setTextColor(R.color.button_view_gray)
            .setRun(Runnable {
              // Opens ContactsActivity with the user's name as the `name` extra.
              val intent = Intent(SpacesApp.getInstance(), ContactsActivity::class.java)
              intent.putExtra("name", model.name)
              context?.startActivity(intent)
            }))))
        }
      } else {
        // The global list shows a navigation arrow instead of actions.
        holder.view?.showArrow()
      }
    }

    override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(UserListItemView(requireContext()))
  }

  inner class ViewHolder(iv: View) : RecyclerView.ViewHolder(iv) {
    var user: UserListItemModel? = null
    var view: UserListItemView? = null

    init {
      // `view` stays null for any other view type, and binding then skips the view calls.
      if (iv is UserListItemView) {
        iv.isFocusable = false
        iv.isFocusableInTouchMode = false
        view = iv
      }
    }
  }

  /**
   * Used as tab ids and as keys into the maps below.
   */
  object TYPE {
    const val ALL = 1
    const val FRIENDS = 2
    const val MALE = 3
    const val FEMALE = 4
    const val FOR_WEEK = 5
    const val FOR_ALL_TIME = 6
  }

  companion object {
    val ALL_TAB_TYPES = listOf(TYPE.ALL, TYPE.FRIENDS)
    val ROOM_TAB_TYPES = listOf(TYPE.ALL, TYPE.MALE, TYPE.FEMALE)
    val VIK_RATE_TAB_TYPES = listOf(TYPE.FOR_WEEK, TYPE.FOR_ALL_TIME)

    val TYPE_TO_NAME: Map<Int, Int> = hashMapOf(
        TYPE.ALL to R.string.all,
        TYPE.FRIENDS to R.string.friends,
        TYPE.MALE to R.string.males,
        TYPE.FEMALE to R.string.females,
        TYPE.FOR_WEEK to R.string.for_week,
        TYPE.FOR_ALL_TIME to R.string.for_all_time
    )
    val TYPE_TO_GENDER: Map<Int, Int?> = hashMapOf(
        TYPE.ALL to null,
        TYPE.FRIENDS to null,
        TYPE.MALE to UserConst.GENDER.MALE,
        TYPE.FEMALE to UserConst.GENDER.FEMALE,
        TYPE.FOR_WEEK to null,
        TYPE.FOR_ALL_TIME to null
    )
    /**
     * Only the two quiz types map to a sort value; this value is passed to the controller as
     * `vikSort`.
     */
    val TYPE_TO_VIK_SORT: Map<Int, Int?> = hashMapOf(
        TYPE.ALL to null,
        TYPE.FRIENDS to null,
        TYPE.MALE to null,
        TYPE.FEMALE to null,
        TYPE.FOR_WEEK to 2,
        TYPE.FOR_ALL_TIME to 1
    )
  }
}
