/*
 * Shows a diary in R.id.container, either as a topic list or as a single topic page with a
 * comments list and a comment form below it. onCreate reads the owner fields (comId, address,
 * userName) from the intent through processNewIntent, then opens the topic named by "open_topic"
 * or the list. The shown fragments are expected to call onListResume or onTopicResume, which set
 * fragmentType and toggle the new-topic button, the bottom margin and the comment containers.
 * openTopic loads a page asynchronously and then either refreshes the current topic fragment or
 * swaps in a new one, rebuilding the comment form and location bar each time. onNewIntent re-reads
 * the extras and, when they match the current owner, pops the back stack and restores the saved
 * list location.
 */
package com.mt.app.spaces.activities

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.NestedScrollView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.diary.fragments.CreateDiaryTopicFragment
import com.mt.app.spaces.activities.diary.fragments.DiaryFragment
import com.mt.app.spaces.activities.diary.fragments.DiaryTopicFragment
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.WeakEqReference
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.DiaryController
import com.mt.app.spaces.fragments.CommentsFragment
import com.mt.app.spaces.fragments.SpacFragment
import com.mt.app.spaces.models.LocationModel
import com.mt.app.spaces.models.diary.DiaryPageModel
import com.mt.app.spaces.views.LocationView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import java.lang.ref.WeakReference

class DiaryActivity : AppActivity() {
    /**
     * Weak handle to the list fragment made by openList; the new-topic button reads channels, tags
     * and attaches from it and does nothing once it has been collected.
     */
    private var mFragment: WeakEqReference<DiaryFragment> = WeakEqReference(null)
    /**
     * Last topic fragment created by openTopic; its topicId decides whether a freshly loaded page
     * updates it in place.
     */
    private var currentTopicWidget = WeakReference<DiaryTopicFragment>(null)

    private lateinit var locationBar: LocationView
    private var locationContainer: LinearLayout? = null

    private var allContainer: RelativeLayout? = null
    /**
     * comId, address and userName identify whose diary is shown; a comId above 0 or a non-empty
     * address makes new topics community topics.
     */
    private var comId: Int = 0
    private var userName: String = ""
    private var address: String = ""
    private var textarea: CommentsFragment.CommentTextareaFragment? = null

    private var mRootView: View? = null
    private var mCommentsFragment: CommentsFragment? = null
    private var mCommentsContainer: FrameLayout? = null
    private var mFormContainer: FrameLayout? = null
    private var mSwipeRefreshLayout: SwipyRefreshLayout? = null
    private var mScroll: NestedScrollView? = null
    internal var mNewTopicBtn: AppCompatImageView? = null

    /**
     * Set only by updateLocation with saveInList true, and reapplied by onNewIntent after it pops
     * back to the list.
     */
    private var lastListLocation: LocationModel? = null

    object FRAGMENT_TYPE {
        const val LIST = 0
        const val TOPIC = 1
    }

    /**
     * Starts as LIST and is switched only by onListResume and onTopicResume; it gates what the
     * canCreate setter touches.
     */
    private var fragmentType = FRAGMENT_TYPE.LIST

    /**
     * For example, topic 42 gets the fragment tag "topic42".
     */
    private fun getTopicTag(topicId: Int): String {
        return "topic$topicId"
    }

    /**
     * Replaces the container with a fresh list fragment built from the current owner fields,
     * without a back-stack entry, and registers the Diary/index link with the same parameters.
     */
    private fun openList() {
        var f = DiaryFragment()
        var b = Bundle()
        b.putString("name", userName)
        b.putString("address", address)
        b.putInt("comm", comId)
        f.arguments = b

        // The scroll listener hands position updates to the fragment shown in the container, so
        // the list gets them again once Back has left a topic.
        mSwipeRefreshLayout?.let { refresher ->
            f.setRefresher(refresher)
            f.standardScrollOff()

            mScroll?.let {
                it.setOnScrollChangeListener(View.OnScrollChangeListener { v, _, _, _, _ ->
                    (supportFragmentManager.findFragmentById(R.id.container) as? SpacFragment)?.changePositionProcessing(v)
                })
            }
        }
        mScroll?.let { s ->
            s.isEnabled = false
        }

        // Uses plain commit, unlike the topic paths, so it runs only from onCreate here.
        supportFragmentManager.beginTransaction().replace(R.id.container, f, FRAGMENT_LIST).commit()
        // Rebinds the button's source of channels, tags and attaches to the new list.
        mFragment = WeakEqReference(f)

        ApiParams().apply {
            put("Comm", comId)
            put("address", address)
            put("user_name", userName)
        }.also { p ->
            updateLinkId("Diary", "index", p)
        }
    }

    /**
     * While a topic is shown, only the value is stored; onListResume applies it to the button and
     * margin when the list returns.
     */
    var canCreate: Boolean = false
        set(value) {
            if (fragmentType == FRAGMENT_TYPE.LIST) {
                mNewTopicBtn?.visibility = if (value) View.VISIBLE else View.GONE
                allContainer?.let { ac ->
                    var p: FrameLayout.LayoutParams = ac.layoutParams as FrameLayout.LayoutParams
                    if (value) {
                        // Leaves 100dp under the content so the visible new-topic button does not
                        // cover it.
                        p.setMargins(0, 0, 0, Toolkit.dpToPx(100))
                    } else {
                        p.setMargins(0, 0, 0, 0)
                    }

                    ac.layoutParams = p
                }
            }
            field = value
        }

    /**
     * Returns true only when every extra that is present equals the value already held; absent
     * extras leave a field untouched and do not count against the match.
     */
    private fun processNewIntent(): Boolean {
        var have_any = false
        var have_location = true

        if (intent.hasExtra("address")) {
            var str = intent.getStringExtra("address") ?: ""
            have_location = have_location && str == address
            address = str
            // have_any records whether a non-empty address or a positive comm arrived, which
            // decides the fallback for an empty name.
            have_any = have_any or !TextUtils.isEmpty(str)
        }

        if (intent.hasExtra("comm")) {
            var newComId = intent.getIntExtra("comm", 0)
            have_location = have_location && newComId == comId
            comId = newComId
            have_any = have_any or (newComId > 0)
        }

        if (intent.hasExtra("name")) {
            var newUserName = intent.getStringExtra("name") ?: ""

            // With no community given, an empty name means the signed-in user's own diary, e.g.
            // name "" alone becomes the current user's name before comparing.
            if (TextUtils.isEmpty(newUserName) && !have_any) {
                newUserName = SpacesApp.getInstance().user?.name ?: ""
            }

            have_location = have_location && newUserName == userName
            userName = newUserName
        }

        return have_location
    }

    /**
     * Builds a new comments fragment keyed by the page's comments type and outer id, puts a new
     * textarea in the form container and then links the two; commitAllowingStateLoss keeps this
     * from throwing when it runs from a network callback after state is saved.
     */
    fun fillCommentForm(model: DiaryPageModel) {
        var commentsFragment: CommentsFragment = CommentsFragment()
        commentsFragment.arguments = Bundle().apply {
            putInt("type", model.commentsType)
            putInt("id", model.outerId)
            putInt("list_type", model.commentsType)
            putInt("header_type", CommentsFragment.TYPE.FILE)
            putString("url", model.urlForShare)
        }

        mCommentsFragment = commentsFragment
        textarea = CommentsFragment.CommentTextareaFragment()
        supportFragmentManager.beginTransaction().replace(R.id.comments_form_container, textarea!!, FRAGMENT_COMMENTS_FORM).commitAllowingStateLoss()

        mCommentsFragment?.also { f ->
            supportFragmentManager.beginTransaction()
                .replace(R.id.comments_container, f, FRAGMENT_COMMENTS).commitAllowingStateLoss()
            f.setFormContainer(mFormContainer, textarea)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diary)

        // Placeholder bar with a single "blog" item until a page supplies its real path.
        locationBar = LocationView(this, arrayListOf(
            LocationView.LocationItem(0, SpacesApp.s(R.string.blog), null)
        ), LocationView.LOCATION_TYPE.LOCATION_BAR)
        locationContainer = findViewById<LinearLayout>(R.id.location_container).also {
            it.addView(locationBar)
        }

        mSwipeRefreshLayout = findViewById(R.id.diaryRefresh)
        mScroll = findViewById(R.id.scroll)
        allContainer = findViewById(R.id.all)
        mRootView = findViewById(R.id.root)
        mNewTopicBtn = findViewById(R.id.new_topic_btn)
        mNewTopicBtn?.setOnClickListener {
            // Disabled until the create dialog's callback re-enables it, so repeated taps cannot
            // open several dialogs.
            mNewTopicBtn?.let { btn -> btn.isEnabled = false }
            mFragment.get()?.let { fragment ->
                CreateDiaryTopicFragment.setupAndShow(
                    if (comId <= 0 && TextUtils.isEmpty(address)) ObjectConst.TYPE.DIARY_TOPIC else ObjectConst.TYPE.DIARY_COMM_TOPIC,
                    DiaryController.TopicCreateParams.OwnerParams.fromParams(
                        userName,
                        address,
                        comId
                    ),
                    fragment.getChannels(),
                    fragment.getTags(),
                    fragment.getTileAttaches(),
                    fragment.getOtherAttaches()
                ) {
                    mNewTopicBtn?.let { btn -> btn.isEnabled = true }
                }
            }
        }
        mCommentsContainer = findViewById(R.id.comments_container)
        mFormContainer = findViewById(R.id.comments_form_container)

        // The match result is not needed on first start; the call only fills the owner fields.
        processNewIntent()

        if (intent.hasExtra("open_topic")) {
            val url: String = intent.getStringExtra("open_topic")!!

            // Passing first = true keeps this topic off the back stack, so there is no earlier
            // entry to pop back to.
            openTopic(url, true)
        } else {
            openList()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Drops view references; the async page callback checks isDestroyed before touching them.
        mRootView = null
        mCommentsFragment = null
        textarea = null
        mSwipeRefreshLayout = null
        mScroll = null
        mNewTopicBtn = null
        mFormContainer = null
        mCommentsContainer = null
        allContainer = null
    }

    fun onListResume() {
        fragmentType = FRAGMENT_TYPE.LIST

        if (canCreate) {
            mNewTopicBtn?.visibility = View.VISIBLE
            allContainer?.let { ac ->
                var p: FrameLayout.LayoutParams = ac.layoutParams as FrameLayout.LayoutParams
                p.setMargins(0, 0, 0, Toolkit.dpToPx(100))

                ac.layoutParams = p
            }
        }

        // The list has no comments, so both comment areas are hidden.
        mCommentsContainer?.visibility = View.GONE
        mFormContainer?.visibility = View.GONE
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)

        // Same owner as before: pop the topic entry to get back to the list and reapply the
        // location saved for it.
        if (processNewIntent()) {
            //reset
            supportFragmentManager.popBackStack()
            lastListLocation?.let { l ->
                updateLocation(l, false)
            }
        }
    }

    override fun onPause() {
        super.onPause()

        textarea?.also {
            // Asks observers to hide the keyboard for the comment textarea when the screen leaves
            // the foreground.
            Observation.getInstance().post(Observation.KEYBOARD_HIDE, it)
        }
    }

    override fun onResume() {
        super.onResume()

        // Focus goes to the root view rather than to an input.
        mRootView?.requestFocus()
    }

    fun onTopicResume() {
        fragmentType = FRAGMENT_TYPE.TOPIC

        mNewTopicBtn?.visibility = View.GONE
        allContainer?.let { ac ->
            var p: FrameLayout.LayoutParams = ac.layoutParams as FrameLayout.LayoutParams
            p.setMargins(0, 0, 0, 0)

            ac.layoutParams = p
        }

        // Topics show their comments list and form; the button and margin are removed regardless
        // of canCreate.
        mCommentsContainer?.visibility = View.VISIBLE
        mFormContainer?.visibility = View.VISIBLE
    }

    @JvmOverloads
    fun openTopic(url: String, first: Boolean = false) {
        DiaryController.getTopicPage(url) { model, location ->
            SpacesApp.runUI {
                // A page that arrives after the screen is gone is dropped.
                if (isDestroyed) return@runUI
                mScroll?.isEnabled = false

                var needUpdateFragment = false

                // Reuses the fragment only when it is still alive, shows the same page id and a
                // topic is on screen; e.g. reloading topic 42 while topic 42 is shown updates it,
                // but opening topic 43, or 42 from the list, creates a new fragment.
                if (currentTopicWidget.get()?.let { return@let it.topicId == model.outerId } ?: false && fragmentType == FRAGMENT_TYPE.TOPIC) {
                    needUpdateFragment = true
                }

                if (needUpdateFragment) {
                    currentTopicWidget.get()?.let { f ->
                        f.updateFragment(model)
                    }
                } else {
                    var f = DiaryTopicFragment()
                    f.setScroll(mScroll!!)
                    if (mSwipeRefreshLayout != null) {
                        f.setRefresher(mSwipeRefreshLayout!!)
                        mScroll?.let {
                            // Re-registered for each new topic so scroll positions reach whichever
                            // SpacFragment currently fills the container.
                            it.setOnScrollChangeListener(View.OnScrollChangeListener { v, _, _, _, _ ->
                                (supportFragmentManager.findFragmentById(R.id.container) as? SpacFragment)?.changePositionProcessing(v)
                            })
                        }
                    }

                    var b = Bundle()
                    b.putParcelable("model", model)
                    f.arguments = b
                    currentTopicWidget = WeakReference(f)

                    var transaction = supportFragmentManager.beginTransaction().replace(R.id.container, f, getTopicTag(model.outerId))
                    // Later topics go on the back stack so Back returns to the previous list or
                    // topic.
                    if (!first) {
                        transaction.addToBackStack(null)
                    }
                    transaction.commitAllowingStateLoss()
                }

                // Runs for both branches, so a same-topic reload also gets a fresh comments list
                // and form.
                fillCommentForm(model)
                location?.also { loc ->
                    updateLocation(loc, false)
                }
            }
        }
    }

    @JvmOverloads
    fun updateLocation(location: LocationModel, saveInList: Boolean = false) {
        // Expects a non-null path; the bar is rebuilt and replaces the previous one in the
        // container.
        locationBar = LocationView(this, LocationView.transformSitePath(location.path!!), LocationView.LOCATION_TYPE.LOCATION_BAR)

        locationContainer?.let { lc ->
            lc.removeAllViews()
            lc.addView(locationBar)
        }

        if (saveInList) {
            lastListLocation = location
        }
    }

    companion object {
        /**
         * Fragment tags used in the transactions above; topic fragments are tagged through
         * getTopicTag instead.
         */
        private val FRAGMENT_LIST = "list"
        private val FRAGMENT_COMMENTS_FORM = "comments_form_widget"
        private val FRAGMENT_COMMENTS = "comments_widget"
    }
}
