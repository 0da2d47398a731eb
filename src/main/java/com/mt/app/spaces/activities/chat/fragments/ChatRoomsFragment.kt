/*
 * Builds the chat home screen: a grid of common rooms, a second grid of rooms with its own title,
 * and buttons that open ChatActivity screens, the chat rules, a moderators link and a character
 * link. onCreateView binds the views and calls fillRooms, which clears both grids, requests data
 * through ChatController.getRooms and fills the grids on the UI thread. The same fillRooms call
 * runs on swipe refresh and also ends the spinner. The moderators and character buttons get their
 * click handlers from the fetched URLs, not at creation. onDestroyView nulls every view field, so
 * a callback that arrives later skips the missing views.
 */
package com.mt.app.spaces.activities.chat.fragments

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout

import androidx.core.widget.NestedScrollView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.ChatActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.controllers.ChatController
import com.mt.app.spaces.fragments.RulesFragment
import com.mt.app.spaces.fragments.SpacFragment
import com.mt.app.spaces.models.services.UserHeadsModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.index.MainPageTitleView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection

class ChatRoomsFragment : SpacFragment() {

    // Views
    private var commonChatsContainer: GridLayout? = null

    private var commChatsTitle: MainPageTitleView? = null
    private var commChatsContainer: GridLayout? = null

    private var usersInChat: ButtonView? = null
    private var chatJournal: ButtonView? = null
    private var chatRules: ButtonView? = null

    private var moderators: ButtonView? = null
    private var chooseCharacter: ButtonView? = null
    private var mScroller: NestedScrollView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val mainView = inflater.inflate(R.layout.fragment_chat_rooms, container, false)

        mScroller = mainView.findViewById(R.id.chat_rooms_scroll)

        // The common-rooms title has no click action, while the second title opens the room list
        // through ChatActivity.openCommList.
        mainView.findViewById<MainPageTitleView>(R.id.common_rooms_title).setup(SpacesApp.s(R.string.common_chats), null)
        commonChatsContainer = mainView.findViewById(R.id.common_rooms_container)

        commChatsTitle = mainView.findViewById<MainPageTitleView>(R.id.comm_rooms_title).apply {
            setup(SpacesApp.s(R.string.comm_chats)) {
                (activity as? ChatActivity)?.openCommList()
            }
        }

        commChatsContainer = mainView.findViewById<GridLayout>(R.id.comm_rooms_container)

        // fillRooms runs before moderators and chooseCharacter are bound; its callback sets their
        // click handlers through those fields, so the handlers are set only if the fields are
        // assigned by the time it runs.
        fillRooms()

        usersInChat = mainView.findViewById<ButtonView>(R.id.people_in_chats).apply {
            showArrow()
            setTextColor(R.color.blue_to_black, false)
            setOnClickListener {
                (activity as? ChatActivity)?.openPeople()
            }
        }

        chatJournal = mainView.findViewById<ButtonView>(R.id.journal_of_messages).apply {
            showArrow()
            setTextColor(R.color.blue_to_black, false)
            setOnClickListener {
                (activity as? ChatActivity)?.openRoom(0, "", true, false, false)
            }
        }

        chatRules = mainView.findViewById<ButtonView>(R.id.chat_rules).apply {
            showArrow()
            setTextColor(R.color.blue_to_black, false)
            setOnClickListener {
                RulesFragment.setupAndShow(null, specialType = RulesFragment.TYPE.CHAT)
            }
        }

        moderators = mainView.findViewById<ButtonView>(R.id.chat_moderators).apply {
            showArrow()
            setTextColor(R.color.blue_to_black, false)
        }

        chooseCharacter = mainView.findViewById<ButtonView>(R.id.choose_character).apply {
            showArrow()

            // This needs a logged-in user, because the !! throws if SpacesApp.instance.user is
            // null.
            val available = if (SpacesApp.instance.user!!.isMale) {
                UserHeadsModel.getInstance().maleIcons
            } else {
                UserHeadsModel.getInstance().femaleIcons
            }

            // With an empty list the button keeps no icon. Otherwise a random entry's img gives
            // the asset path, for example img "abc" gives head/color/abc_2x.png. The stream is
            // closed by use, and a null drawable throws at the !!.
            if (available.isNotEmpty()) {
                val item = available.random()
                val iconName = item.img + "_2x.png"
                val iconPath = "head/color/$iconName"

                val drawable = SpacesApp.instance.assets.open(iconPath).use { Drawable.createFromStream(it, null) }

                setIcon(drawable!!)
            }

            setOnlyTextColor(R.color.blue_to_black)
        }

        return mainView
    }

    /**
     * Nulling each view field lets the room callback and click handlers that run after the view is
     * gone skip their work through the null checks.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        commonChatsContainer = null

        commChatsTitle = null
        commChatsContainer = null

        mScroller = null

        usersInChat = null

        chatJournal = null
        chatRules = null

        moderators = null
        chooseCharacter = null
    }

    private fun fillRooms() {
        // Clearing both grids first keeps a refresh from adding the rooms a second time. The
        // second section stays hidden until the response decides whether it is shown.
        commonChatsContainer?.removeAllViews()
        commChatsContainer?.removeAllViews()
        commChatsTitle?.visibility = View.GONE
        commChatsContainer?.visibility = View.GONE
        // The response brings both room lists, an access flag and two URLs. All view work is put
        // in uiUpd and posted through SpacesApp.runUI.
        ChatController.getRooms { commonRooms, commRooms, haveAccessToComm, moderatorsUrl, headsUrl ->
            fun uiUpd() {
                for ((i, room) in commonRooms.withIndex()) {
                    // A destroyed view leaves the container null, and each row is then skipped.
                    val container = commonChatsContainer ?: continue
                    val view = room.display(requireContext())
                    // Rows alternate inset values: an even index passes 1 for both of the last two
                    // inset arguments, an odd index only for the last. For example, indices 0, 1
                    // and 2 give (1,1), (0,1) and (1,1).
                    view.background = if (i % 2 == 0) {
                        SpacDrawableUtils.getBackgroundWithInset(R.color.chat_rooms_divider, R.color.colorWhite, 0, 0, 1, 1)
                    } else {
                        SpacDrawableUtils.getBackgroundWithInset(R.color.chat_rooms_divider, R.color.colorWhite, 0, 0, 0, 1)
                    }
                    // A width of 0 with weight 1f in both specs makes GridLayout size the cells by
                    // weight rather than by content.
                    val layoutParams = GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f))
                    layoutParams.width = 0
                    view.layoutParams = layoutParams
                    view.setOnClickListener {

                        // A room flagged lawless opens only from the warning dialog's button
                        // callback. If that dialog is already up, the click has no effect.
                        if (room.lawless) {
                            BespredelWarningFragment.setupAndShow {
                                (activity as? ChatActivity)?.openRoom(room.outerId, room.name!!, false, room.viktorina, room.zags)
                            }
                        } else
                            (activity as? ChatActivity)?.openRoom(room.outerId, room.name!!, false, room.viktorina, room.zags)

                    }
                    container.addView(view)
                }
                if (!haveAccessToComm) {
                    commChatsTitle?.visibility = View.VISIBLE
                    commChatsContainer?.visibility = View.VISIBLE
                    // This grid uses the same alternating backgrounds, but its rows open directly
                    // without the warning step.
                    for ((i, room) in commRooms.withIndex()) {
                        val container = commChatsContainer ?: continue
                        val view = room.display(requireContext())
                        view.background = if (i % 2 == 0) {
                            SpacDrawableUtils.getBackgroundWithInset(R.color.chat_rooms_divider, R.color.colorWhite, 0, 0, 1, 1)
                        } else {
                            SpacDrawableUtils.getBackgroundWithInset(R.color.chat_rooms_divider, R.color.colorWhite, 0, 0, 0, 1)
                        }
                        val layoutParams = GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f))
                        layoutParams.width = 0
                        view.layoutParams = layoutParams
                        view.setOnClickListener {
                            (activity as? ChatActivity)?.openRoom(room.outerId, room.name!!, false, room.viktorina, room.zags)
                        }
                        container.addView(view)
                    }
                } else {
                    commChatsTitle?.visibility = View.GONE
                    commChatsContainer?.visibility = View.GONE
                }
                // Stops the refresh spinner started by a swipe, if the layout reference still
                // exists.
                mSwipeRefreshLayout?.get()?.let { if (it.isRefreshing) it.isRefreshing = false }

                // These handlers take the URLs from the latest response, so each refresh replaces
                // them.
                moderators?.setOnClickListener {
                    MainActivity.redirectOnClick(it, moderatorsUrl)
                }

                chooseCharacter?.setOnClickListener {
                    MainActivity.redirectOnClick(it, headsUrl)
                }

            }
            SpacesApp.runUI { uiUpd() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume puts ChatActivity back into the index state: the text input is hidden,
        // options are hidden, the journal flag is cleared and the current room id is set to 0.
        val chatActivity = (activity as? ChatActivity)
        chatActivity?.let {
            it.textarea?.visibility = View.GONE
            it.updateLocation(it.sectionsForLocation(arrayListOf(ChatActivity.SECTION.INDEX)))
            it.hideOptions()
            it.currentJournal = false
            it.currentRoomId = 0
        }
        // Only a pull from the top triggers a refresh on this screen.
        mSwipeRefreshLayout?.get()?.direction = SwipyRefreshLayoutDirection.TOP
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onSwipeRefresh() {
        // The refresh reloads both grids, and the fillRooms callback turns off the spinner.
        fillRooms()
    }

    /**
     * Returns null after onDestroyView, because mScroller is cleared there.
     */
    override fun viewForScroll(): View? {
        return mScroller
    }

}
