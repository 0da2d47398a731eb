/*
 * Hosts the chat section by swapping screens (room list, a room or the journal, people lists,
 * community rooms, the zags list) into the R.id.widget container, with a message input fragment in
 * R.id.textarea. Intents go through processNewIntent, which empties the back stack and picks a
 * screen from the intent's extras. Each open method passes the shared swipe-refresh layout to the
 * new fragment, commits a replace and calls updateLinkId. The firstFragmentOpen flag decides
 * whether a replace is pushed on the back stack, so the first screen after creation or a new
 * intent acts as the root. The location bar turns SECTION ids into titles and pops the back stack
 * when clicked.
 */
package com.mt.app.spaces.activities

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.chat.fragments.AnswerFragment
import com.mt.app.spaces.activities.chat.fragments.ChatFragment
import com.mt.app.spaces.activities.chat.fragments.ChatRoomsFragment
import com.mt.app.spaces.activities.chat.fragments.CommRoomsFragment
import com.mt.app.spaces.activities.chat.fragments.PeopleFragment
import com.mt.app.spaces.activities.chat.fragments.ZagsFragment
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.fragments.TextareaFragment
import com.mt.app.spaces.models.BaseMessageModel
import com.mt.app.spaces.models.chat.ChatMessageModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.LocationView
import com.mt.app.spaces.views.base.ButtonView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

import java.lang.ref.WeakReference

class ChatActivity : AppActivity() {
    companion object {
        private const val FRAGMENT_ROOMS = "rooms"
        private const val FRAGMENT_TEXTAREA = "textarea"
        /**
         * Titles for the location bar, keyed by SECTION ids; an id missing from this map looks up
         * as null.
         */
        val SECTION_NAME: Map<Int, String> = hashMapOf(
                SECTION.INDEX to SpacesApp.s(R.string.chat),
                SECTION.ROOM to SpacesApp.s(R.string.chat),
                SECTION.PEOPLE to SpacesApp.s(R.string.people_in_chats),
                SECTION.JOURNAL to SpacesApp.s(R.string.journal_of_messages),
                SECTION.COM_LIST to SpacesApp.s(R.string.comm_chats),
                SECTION.PEOPLE_IN_CHAT to SpacesApp.s(R.string.who_in_chat),
                SECTION.VIK_RATE to SpacesApp.s(R.string.list_of_leaders),
                SECTION.ZAGS_JOURNAL to SpacesApp.s(R.string.zags_journal)
        )
    }

    private var locationContainer: LinearLayout? = null
    private var locationBar: LocationView? = null
    private var options: ButtonView? = null
    private var mSwipeRefreshLayout: SwipyRefreshLayout? = null

    var textarea: FrameLayout? = null
    private var firstFragmentOpen = false
    /**
     * Weak references, so get() gives null before one is set or once the fragment is gone; callers
     * must handle that.
     */
    var textareaFragmentRef = WeakReference<ChatTextareaFragment>(null)
    /**
     * Compared with an intent's room_id in processNewIntent, so a room already shown is not opened
     * again.
     */
    var currentRoomId = 0
    var currentJournal = false
    var currentChatFragment = WeakReference<ChatFragment>(null)

    private fun getCommListTag() = "commList"

    private fun getPeopleTag(roomId: Int) = "people$roomId"

    private fun getZagsTag() = "zags"

    /**
     * Tags carry the room id, e.g. room 12 is tagged "room12", so different rooms get distinct
     * tags.
     */
    private fun getRoomTag(roomId: Int) = "room$roomId"

    /**
     * Stores hint and havePriv in the fragment's arguments rather than in fields, and hintText and
     * havePrivate read them back from there, falling back to "" and false.
     */
    open class ChatTextareaFragment(hint: String = "", havePriv:Boolean = false) : TextareaFragment() {
        init {
            arguments = Bundle().apply {
                putString("hint", hint)
                putBoolean("have_private", havePriv)
            }
        }
        // количество вложений
        override val attachmentsMax = 10
        // максимальная длина текста
        override val maxTextLength = 20000
        // тип
        override val type = ObjectConst.TYPE.CHAT_MSG
        // прятать ли клавиатуру
        override val isHideKeyboard = true
        // текст, которые будет указан вместо плейсхолдера
        override val hintText get() = arguments?.getString("hint") ?: ""
        // директория файлов по умолчанию
        override val defaultDirId = -2
        // прятать ли кнопки форматирования
        override val hideFormat = true
        // показывать ли кнопки для приватного сообщения
        override val havePrivate get() = arguments?.getBoolean("have_private") ?: false

        // отправка сообщения через контроллер текущего чата
        override fun sendMessage(message: String, attachs: List<AttachModel>?, replyModel: BaseMessageModel?, msgId: Int,
                                 replyUserId: Int?, replyUserName: String?, isPrivate: Boolean) {
            (activity as? ChatActivity)?.currentChatFragment?.get()?.controller?.sendMessage(message, replyUserName, replyUserId
                    ?: 0, replyModel?.outerId, isPrivate, attachs) {
                // Runs only after the controller calls back. If the activity is not a
                // ChatActivity, or no chat fragment or controller is current, the safe-call chain
                // drops the message and onSentMessage never runs. A null replyUserId is sent as 0.
                SpacesApp.runUI { onSentMessage() }
            }
        }
    }

    /**
     * Ids for the location bar items. In updateLocation a click on INDEX empties the back stack,
     * ROOM pops one entry, and any other id does nothing.
     */
    object SECTION {
        const val INDEX = 1
        const val ROOM = 2
        const val PEOPLE = 3
        const val JOURNAL = 4
        const val COM_LIST = 5
        const val PEOPLE_IN_CHAT = 6
        const val VIK_RATE = 7
        const val ZAGS_JOURNAL = 8
    }

    private fun openIndex() {
        val fragment = ChatRoomsFragment()
        mSwipeRefreshLayout?.let { fragment.setRefresher(it) }
        // The room list is never added to the back stack, so it serves as the root screen.
        supportFragmentManager.beginTransaction().replace(R.id.widget, fragment, FRAGMENT_ROOMS).commit()
        firstFragmentOpen = true
        updateLinkId("Chat", "index", ApiParams())
    }

    fun openRoom(roomId: Int, roomName: String, journal: Boolean,
                 viktorina: Boolean, zags:Boolean) {
        val fragment = ChatFragment()
        mSwipeRefreshLayout?.let { fragment.setRefresher(it) }
        fragment.arguments = Bundle().apply {
            putInt("room_id", roomId)
            putString("name", roomName)
            putBoolean("journal", journal)
            putBoolean("viktorina", viktorina)
            putBoolean("zags", zags)
        }
        // Only pushed on the back stack when a screen is already showing, so back returns to it;
        // as the first screen after a new intent it replaces without a back entry.
        supportFragmentManager.beginTransaction().replace(R.id.widget, fragment, getRoomTag(roomId))
                .apply { if (firstFragmentOpen) addToBackStack(null) }
                .commit()
        firstFragmentOpen = true
        updateLinkId("Chat", "room", ApiParams().apply {
            put("roomId", roomId)
        })
    }

    fun openZags() {
        val fragment = ZagsFragment()
        mSwipeRefreshLayout?.let { fragment.setRefresher(it) }
        supportFragmentManager.beginTransaction().replace(R.id.widget, fragment, getZagsTag())
                .apply { if (firstFragmentOpen) addToBackStack(null) }
                .commit()
        firstFragmentOpen = true
        updateLinkId("Chat", "zags", ApiParams())
    }

    fun openCommList() {
        val fragment = CommRoomsFragment()
        mSwipeRefreshLayout?.let { fragment.setRefresher(it) }
        supportFragmentManager.beginTransaction().replace(R.id.widget, fragment, getCommListTag())
                .apply { if (firstFragmentOpen) addToBackStack(null) }
                .commit()
        firstFragmentOpen = true
        updateLinkId("Chat", "com_list", ApiParams())
    }

    fun openPeople(roomId: Int = 0, roomName: String = "", vikRate: Boolean = false,
                   friend: Boolean = false) {
        val fragment = PeopleFragment()
        mSwipeRefreshLayout?.let { fragment.setRefresher(it) }
        fragment.arguments = Bundle().apply {
            putInt("room_id", roomId)
            putString("name", roomName)
            putBoolean("viktorina", vikRate)
            putBoolean("friends", friend)
        }
        supportFragmentManager.beginTransaction().replace(R.id.widget, fragment, getPeopleTag(0))
                .apply { if (firstFragmentOpen) addToBackStack(null) }
                .commit()
        firstFragmentOpen = true
        updateLinkId("Chat", "people", ApiParams().apply {
            put("roomId", roomId)
            put("friend", friend)
        })
    }

    fun openAnswer(roomId: Int, model: ChatMessageModel, privateOnCreate: Boolean = false,
                   onOpen: (() -> Unit)? = null) {
        // Unlike the other open methods, the fragment transaction and updateLinkId are left to
        // AnswerFragment.setupAndShow; it needs the refresh layout to be non-null here.
        AnswerFragment.setupAndShow(this, mSwipeRefreshLayout!!, roomId, model, privateOnCreate, onOpen)
        firstFragmentOpen = true
    }

    fun sectionsForLocation(sections: ArrayList<Int>): ArrayList<LocationView.LocationItem> {
        val res = arrayListOf<LocationView.LocationItem>()
        // Keeps the input order, e.g. [INDEX, PEOPLE] gives items titled with the chat and
        // people_in_chats strings.
        sections.forEach { res.add(LocationView.LocationItem(it, SECTION_NAME[it], null)) }
        return res
    }

    fun updateLocation(path: ArrayList<LocationView.LocationItem>, saveInList: Boolean = false) {
        locationBar = LocationView(this, path, LocationView.LOCATION_TYPE.LOCATION_BAR).apply {
            // The handler is given the clicked item's section id.
            setClickCommand {
                when (it) {
                    // Each popBackStack call queues one pop, so calling it once per entry clears
                    // the whole stack and leaves the root screen.
                    SECTION.INDEX -> {
                        (0 until supportFragmentManager.backStackEntryCount).forEach { _ ->
                            supportFragmentManager.popBackStack()
                        }
                    }
                    SECTION.ROOM -> {
                        supportFragmentManager.popBackStack()
                    }
                }
            }
            background = ColorDrawable(SpacesApp.c(R.color.transparent))
        }
        locationContainer?.let {
            // Rebuilds the bar on every call, replacing whatever the container held, and keeps its
            // height at least the options button's measured height.
            it.minimumHeight = options!!.measuredHeight
            it.removeAllViews()
            it.addView(locationBar)
        }
    }

    fun showOptions(onClick: () -> Unit) {
        options?.visibility = View.VISIBLE
        options?.setOnClickListener { onClick.invoke() }
    }

    fun hideOptions() {
        options?.visibility = View.GONE
    }

    private fun processNewIntent(intent: Intent) {
        // Clears every entry first, so the screen chosen below is shown on a fresh stack.
        val bcCount = supportFragmentManager.backStackEntryCount
        (0 until bcCount).forEach { _ ->
            supportFragmentManager.popBackStack()
        }
        // Extras are checked in a fixed order: people (which carries its room_id and friends),
        // then room_id, journal, zags and com_list; with none of them the index opens.
        if (intent.hasExtra("people")) {
            // people wins over other extras, e.g. an intent with people and room_id=7 opens the
            // people list for room 7, not the room.
            openPeople(intent.getIntExtra("room_id", 0), "", false, intent.getBooleanExtra("friends", false))
        } else if (!intent.hasExtra("room_id")) {
            if (!intent.hasExtra("journal")) {
                if (!intent.hasExtra("zags")) {
                    if (!intent.hasExtra("com_list")) {
                        openIndex()
                    } else {
                        openCommList()
                    }
                } else {
                    openZags()
                }
            } else {
                // Room id 0 with journal=true stands for the journal; nothing opens if the journal
                // is already current, though the back stack was still cleared above.
                if (!currentJournal) {
                    openRoom(0, "", true, false, false)
                }
            }
        } else {
            // A missing room_id cannot reach here because of the hasExtra check; e.g. room_id=5
            // while currentRoomId is 5 opens nothing.
            val roomId = intent.getIntExtra("room_id", 0)
            // комнату открываем, только если она ещё не текущая
            if (roomId != currentRoomId) {
                openRoom(roomId, "", false, false, false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When this returns true nothing below runs, so no layout is set and the view fields stay
        // null.
        if (finishIfGuest()) return
        setContentView(R.layout.activity_chat)
        locationContainer = findViewById(R.id.location_container)
        options = findViewById(R.id.options)
        textarea = findViewById<FrameLayout>(R.id.textarea).apply {
            visibility = View.GONE
        }
        mSwipeRefreshLayout = findViewById(R.id.chatRefresh)
        // A restored activity already shows its root screen, so later screens go on the back stack.
        firstFragmentOpen = savedInstanceState != null
        // On restore the fragment manager brings back the previous screens itself, so intent
        // routing and the textarea fragment only run on a fresh start.
        if (savedInstanceState == null) {
            processNewIntent(intent)

            // setDontFocus is set before the commit, and the weak reference is kept so other code
            // can reach the input.
            ChatTextareaFragment(SpacesApp.s(R.string.chat_hint), false).apply {
                setDontFocus(true)
                textareaFragmentRef = WeakReference(this)
            }.also { fragment ->
                supportFragmentManager.beginTransaction().replace(R.id.textarea, fragment, FRAGMENT_TEXTAREA).commit()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Once cleared, the open methods skip setRefresher because of their safe-call checks.
        textarea = null
        mSwipeRefreshLayout = null
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Reset before routing so the screen the new intent opens becomes the root instead of
        // being pushed on the back stack.
        firstFragmentOpen = false
        processNewIntent(intent)
    }

}
