/*
 * Shows public chat rooms as a grid under two tabs, one for all rooms and one for adult rooms, and
 * opens a room in the hosting ChatActivity when a cell is tapped. onCreateView builds the tabs and
 * the empty-state text, then starts the first load. Selecting a tab or pulling to refresh reloads
 * through fillRooms, which asks ChatController for the list matching the adult flag and fills the
 * grid on the UI thread. currentTab and adult must both be updated before fillRooms runs, because
 * the request reads only adult.
 */
package com.mt.app.spaces.activities.chat.fragments

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.TextView
import androidx.core.view.setMargins
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.ChatActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.ChatController
import com.mt.app.spaces.fragments.SpacFragment
import com.mt.app.spaces.models.chat.ChatRoomModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.containers.SpacTabLayout
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection

class CommRoomsFragment : SpacFragment() {

    override fun viewForScroll(): View? = null

    companion object {
        /**
         * The order here fixes the tab positions: onTabSelected turns a position back into a type
         * by indexing this list, so position 1 gives TYPE.ADULT.
         */
        val TAB_TYPES = listOf(TYPE.ALL, TYPE.ADULT)
        /**
         * Every entry of TAB_TYPES needs a key here, or the !! in onCreateView throws.
         */
        val TYPE_TO_NAME = hashMapOf(TYPE.ALL to R.string.for_all, TYPE.ADULT to R.string.for_adult)
    }

    private var tabs: SpacTabLayout? = null

    object TYPE {
        const val ALL = 1
        const val ADULT = 2
    }

    /**
     * Kept on the fragment instance, so a rebuilt view reselects the same tab.
     */
    private var currentTab = TYPE.ALL

    /**
     * The only filter sent to ChatController; onTabSelected derives it from currentTab.
     */
    private var adult = false

    private var emptyText: TextView? = null

    private var commChatsContainer: GridLayout? = null

    /**
     * Request counter; each callback compares the id it captured with this value.
     */
    private var loadId = 0

    private fun fillRooms() {
        // Old cells are cleared before the request, so a slow response never mixes with the
        // previous tab's rooms. Only the response to the latest request is shown.
        commChatsContainer?.removeAllViews()
        val requestId = ++loadId
        ChatController.getCommRoomsList(adult) { rooms: ArrayList<ChatRoomModel> ->
            SpacesApp.runUI {
                // Example: tapping Adult gives request 3, then All gives 4; when the adult reply
                // arrives late, 3 != 4 and it is dropped.
                if (requestId != loadId) return@runUI
                if (rooms.isNotEmpty()) {
                    rooms.forEachIndexed { index, chatRoomModel ->
                        commChatsContainer?.let { container ->
                            chatRoomModel.display(requireContext()).apply {
                                // Even and odd cells differ only in the third inset argument (1
                                // versus 0), so alternating cells draw one extra divider edge.
                                background = if (index % 2 == 0) {
                                    SpacDrawableUtils.getBackgroundWithInset(
                                        R.color.chat_rooms_divider,
                                        R.color.colorWhite,
                                        0, 0, 1, 1
                                    )
                                } else {
                                    SpacDrawableUtils.getBackgroundWithInset(
                                        R.color.chat_rooms_divider,
                                        R.color.colorWhite,
                                        0, 0, 0, 1
                                    )
                                }
                                // Weight 1 on both specs plus width 0 makes GridLayout split the
                                // row width evenly between columns instead of sizing cells by
                                // their content.
                                layoutParams = GridLayout.LayoutParams(
                                    GridLayout.spec(GridLayout.UNDEFINED, 1f),
                                    GridLayout.spec(GridLayout.UNDEFINED, 1f)
                                ).apply {
                                    width = 0
                                }
                                // name!! throws if a room arrives without a name.
                                setOnClickListener {
                                    (activity as? ChatActivity)?.openRoom(
                                        chatRoomModel.outerId,
                                        chatRoomModel.name!!,
                                        false,
                                        chatRoomModel.viktorina,
                                        chatRoomModel.zags
                                    )
                                }
                                container.addView(this)
                            }
                        }
                    }
                } else {
                    // The same TextView is reused for every empty result, so it is detached first;
                    // a View with a parent cannot be added again.
                    emptyText?.let {
                        Toolkit.deleteViewFromParent(it)
                        commChatsContainer?.addView(it)
                    }
                }
                // Stale replies return before this point, so the spinner keeps turning until the
                // reply to the latest request is handled.
                mSwipeRefreshLayout.get()?.let {
                    if (it.isRefreshing) {
                        it.isRefreshing = false
                    }
                }
            }
        }
    }

    /**
     * After the view is gone, late callbacks find these fields null and their ?. calls add
     * nothing.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        commChatsContainer = null
        tabs = null
        emptyText = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        emptyText = TextView(context).apply {
            text = SpacesApp.s(R.string.no_chat_rooms)
            gravity = Gravity.CENTER
            setTextColor(SpacesApp.c(R.color.colorBlack))
            layoutParams =
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(Toolkit.dpToPx(10))
                }
        }
        return inflater.inflate(R.layout.fragment_comm_rooms, container, false).apply {
            tabs = findViewById(R.id.tabs)
            TAB_TYPES.forEach {
                tabs!!.tabs.newTab().setText(SpacesApp.s(TYPE_TO_NAME[it]!!)).also { tab: TabLayout.Tab ->
                    tab.view.background = SpacesApp.d(R.drawable.primal_tab_state)
                    tabs!!.tabs.addTab(tab)
                    // The listener is registered only after this loop, so selecting the saved tab
                    // here starts no load; the first load is the explicit call below.
                    if (currentTab == it) {
                        tab.select()
                    }
                }
            }

            tabs?.tabs?.addOnTabSelectedListener(
                object : TabLayout.OnTabSelectedListener {
                    override fun onTabReselected(tab: TabLayout.Tab) {
                    }

                    override fun onTabSelected(tab: TabLayout.Tab) {
                        // Tabs were added in TAB_TYPES order, so the position maps directly to a
                        // type.
                        currentTab = TAB_TYPES[tab.position]
                        adult = currentTab == TYPE.ADULT
                        fillRooms()
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) {
                    }
                }
            )

            // Assigned before the first fillRooms so its results have a container to go into.
            commChatsContainer = findViewById(R.id.comm_rooms_container)
            fillRooms()
        }
    }

    override fun onResume() {
        super.onResume()
        // Puts the chat activity into list mode: no message input, options hidden, not in the
        // journal, and room id 0.
        with(activity as? ChatActivity) {
            this?.textarea?.visibility = View.GONE
            this?.run { updateLocation(sectionsForLocation(arrayListOf(ChatActivity.SECTION.INDEX, ChatActivity.SECTION.COM_LIST))) }
            this?.hideOptions()
            this?.currentJournal = false
            this?.currentRoomId = 0
        }
        mSwipeRefreshLayout.get()?.direction = SwipyRefreshLayoutDirection.TOP
    }

    /**
     * Reloads the current tab; the new request id makes any reply still pending stale.
     */
    override fun onSwipeRefresh() {
        fillRooms()
    }
}
