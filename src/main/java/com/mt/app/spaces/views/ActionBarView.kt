/*
 * Shows the action buttons (comments, edit, bookmark, add, share, like, dislike) and optional
 * statistics for one content object, driven by the key/value Info passed to setInfo. The light and
 * showStats attributes are read before init(), which inflates the layout and styles each button
 * from them, so both must be fixed before the view builds itself. setInfo then shows, hides,
 * labels and wires each button from the Info's keys, and click handlers read mInfo at click time.
 * Vote clicks go through VoteController and are broadcast on Observation; onAction filters those
 * events by object and updates the counters and colors through like, dislike, deleteLike and
 * deleteDislike.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.controllers.VoteController
import com.mt.app.spaces.fragments.CollectionsFragment
import com.mt.app.spaces.fragments.ShareFragment
import com.mt.app.spaces.infos.ActionBarInfo
import com.mt.app.spaces.infos.Info
import com.mt.app.spaces.models.ActionBarInfoModel
import com.mt.app.spaces.models.ActionBarModel
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.utils.SpacTextUtils
import com.mt.app.spaces.views.base.ButtonView

class ActionBarView : RelativeLayout, Observation.OnActionListener {

    /**
     * When true, counts go into the separate statistics TextViews under info_layout. When false,
     * like and dislike counts are written as the vote buttons' own text.
     */
    private var mShowStats = false

    /**
     * The Info currently shown. Every handler and vote method dereferences it with !!, so setInfo
     * must run before any click or Observation event reaches this view.
     */
    var mInfo: Info? = null

    /**
     * Click guard for both vote buttons: while it is true, taps on like and dislike are ignored.
     * The vote commands set it and clear it.
     */
    var voteInProgress = false

    /**
     * Id of the file created by the last music copy, or -1 until a copy completes; the cancel link
     * deletes this id.
     */
    var copiedFileId = -1

    /**
     * Set by commentsOnClick; once true, setInfo no longer changes the comments button's listener,
     * text or visibility.
     */
    private var commentListenerSet: Boolean = false
    /**
     * Set by setOnEditClick so that setInfo keeps the caller's edit handler instead of installing
     * the edit_url redirect.
     */
    private var externalEditClick: Boolean = false

    private var mCommentsButton: ButtonView? = null
    private var mEditButton: ButtonView? = null
    private var mAddBookmarkButton: ButtonView? = null
    private var mShareButton: ButtonView? = null
    private var mVoteUpButton: ButtonView? = null
    private var mVoteDownButton: ButtonView? = null
    /**
     * The four statistics TextViews and the dislike-count container are looked up only when
     * mShowStats is true and stay null otherwise.
     */
    private var mViewCnt: TextView? = null
    private var mSharesCnt: TextView? = null
    private var mVoteUpCnt: TextView? = null
    private var mVoteDownCnt: TextView? = null
    private var mVoteDownCntContainer: LinearLayout? = null

    /**
     * Picks the light palette and backgrounds in init and setInfo; it is false unless the XML
     * attribute sets it.
     */
    private var light = false

    /**
     * The "add" button; for music it also drives the cancel-add panel below.
     */
    internal var mAddButton: ButtonView? = null

    internal var mCancelAddContainer: LinearLayout? = null
    internal var mCancelAddText: TextView? = null
    internal var mCancelAddButton: TextView? = null
    private var mVoteDownContainer: LinearLayout? = null

    /**
     * XML constructor: both style flags must be read before init(), because init styles every
     * button and decides on the statistics row from them.
     */
    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs) {
        attrs?.also {
            val array = this.context.obtainStyledAttributes(it, R.styleable.ActionBarView)
            // index 0: light style, index 1: show statistics
            light = array.getBoolean(R.styleable.ActionBarView_light, false)
            mShowStats = array.getBoolean(R.styleable.ActionBarView_showStats, false)
            array.recycle()
        }
        init()
    }

    /**
     * Code constructor: init() runs with light and mShowStats still false, so this path always
     * gives the dark style with no statistics, and setInfo(info) follows at once.
     */
    constructor(context: Context?, info: Info?) : super(context) {
        init()
        setInfo(info)
    }

    /**
     * Inflates action_bar_view into this layout and caches its children. Each text button gets the
     * gray text and right-state background when light, or white text and the dark background
     * otherwise.
     */
    fun init() {

        val v = LayoutInflater.from(context).inflate(R.layout.action_bar_view, this, true)

        mCommentsButton = v.findViewById<ButtonView>(R.id.comments).also {
            if (light) {
                it.setTextColor(R.color.button_view_gray)
                it.setBackground(R.drawable.button_view_state_right)
            } else {
                it.setTextColor(R.color.very_white)
                it.setBackground(R.drawable.action_bar_button_dark)
            }
        }

        mEditButton = v.findViewById<ButtonView>(R.id.edit).also {
            if (light) {
                it.setTextColor(R.color.button_view_gray)
                it.setBackground(R.drawable.button_view_state_right)
            } else {
                it.setTextColor(R.color.very_white)
                it.setBackground(R.drawable.action_bar_button_dark)
            }
        }

        mAddBookmarkButton = v.findViewById<ButtonView>(R.id.add_bookmark).also {
            if (light) {
                it.setTextColor(R.color.button_view_gray)
                it.setBackground(R.drawable.button_view_state_right)
            } else {
                it.setTextColor(R.color.very_white)
                it.setBackground(R.drawable.action_bar_button_dark)
            }
        }

        mAddButton = v.findViewById<ButtonView>(R.id.add).also {
            if (light) {
                it.setTextColor(R.color.button_view_gray)
                it.setBackground(R.drawable.button_view_state_right)
            } else {
                it.setTextColor(R.color.very_white)
                it.setBackground(R.drawable.action_bar_button_dark)
            }
        }

        mCancelAddContainer = v.findViewById<LinearLayout>(R.id.cancel_add)

        // LinkMovementMethod makes the links that setInfo styles into the cancel message
        // clickable.
        mCancelAddText = v.findViewById<TextView>(R.id.cancel_add_text).also {
            it.movementMethod = LinkMovementMethod.getInstance()
        }

        mCancelAddButton = v.findViewById<TextView>(R.id.cancel_add_button)

        mShareButton = v.findViewById<ButtonView>(R.id.share).also {
            if (light) {
                it.setTextColor(R.color.button_view_gray)
                it.setBackground(R.drawable.button_view_state_right)
            } else {
                it.setTextColor(R.color.very_white)
                it.setBackground(R.drawable.action_bar_button_dark)
            }
        }

        // Only the background is set here for both vote buttons; their text color depends on the
        // vote state and login, so setInfo sets it.
        mVoteUpButton = v.findViewById<ButtonView>(R.id.vote_up).also {
            if (light) {
                it.setBackground(R.drawable.button_view_state_right)
            } else {
                it.setBackground(R.drawable.action_bar_button_dark)
            }
        }

        mVoteDownContainer = v.findViewById<LinearLayout>(R.id.vote_down_container)

        // In the light style this button takes button_view_state rather than the right-state
        // background used by the others.
        mVoteDownButton = v.findViewById<ButtonView>(R.id.vote_down).also {
            if (light) {
                it.setBackground(R.drawable.button_view_state)
            } else {
                it.setBackground(R.drawable.action_bar_button_dark)
            }
        }

        // The statistics row is revealed and filled only in stats mode, which keeps the counter
        // fields null in the other mode.
        if (mShowStats) {

            v.findViewById<LinearLayout>(R.id.info_layout).setVisibility(View.VISIBLE)

            mViewCnt = v.findViewById<TextView>(R.id.views_cnt)
            // mutate() gives this icon its own state, so the color filter does not tint other
            // users of the same drawable. setBounds is required because setCompoundDrawables draws
            // with the drawable's existing bounds (here 16dp square).
            SpacesApp.d(R.drawable.ic_views).mutate().also {
                it.setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
                it.setColorFilter(PorterDuffColorFilter(SpacesApp.c(R.color.action_bar_info_icon), PorterDuff.Mode.SRC_IN))

                mViewCnt!!.setCompoundDrawables(it, null, null, null)
            }

            mSharesCnt = v.findViewById<TextView>(R.id.shares_cnt)
            SpacesApp.d(R.drawable.ic_shared).mutate().also {
                it.setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
                it.setColorFilter(PorterDuffColorFilter(SpacesApp.c(R.color.action_bar_info_icon), PorterDuff.Mode.SRC_IN))

                mSharesCnt!!.setCompoundDrawables(it, null, null, null)
            }

            mVoteUpCnt = v.findViewById<TextView>(R.id.vote_up_cnt)
            SpacesApp.d(R.drawable.ic_vote_up).mutate().also {
                it.setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
                it.setColorFilter(PorterDuffColorFilter(SpacesApp.c(R.color.action_bar_info_icon), PorterDuff.Mode.SRC_IN))

                mVoteUpCnt!!.setCompoundDrawables(it, null, null, null)
            }

            mVoteDownCnt = v.findViewById<TextView>(R.id.vote_down_cnt)
            SpacesApp.d(R.drawable.ic_vote_down).mutate().also {
                it.setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
                it.setColorFilter(PorterDuffColorFilter(SpacesApp.c(R.color.action_bar_info_icon), PorterDuff.Mode.SRC_IN))

                mVoteDownCnt!!.setCompoundDrawables(it, null, null, null)
            }
            mVoteDownCntContainer = v.findViewById<LinearLayout>(R.id.vote_down_cnt_container)
        }
    }

    /**
     * Undoes a like locally: it returns unless liked is set, then clears it and lowers likes by
     * one. For example, likes 1 becomes 0, which leaves the button blank in button mode, while the
     * stats counter shows "0". The button color then reverts to the neutral one for the style.
     */
    fun deleteLike() {

        if (!mInfo!!.getBoolean("liked"))
            return

        mInfo!!.setBoolean("liked", false)

        val likesCnt = mInfo!!.getInt("likes") - 1

        mInfo!!.setInt("likes", likesCnt)

        // In button mode a count of zero or below is shown as empty text rather than "0".
        if (!mShowStats)
            mVoteUpButton?.setText(if (likesCnt > 0) likesCnt.toString() else "")
        else
            mVoteUpCnt?.setText(likesCnt.toString())

        if (light)
            mVoteUpButton?.setTextColor(R.color.button_view_gray)
        else
            mVoteUpButton?.setTextColor(R.color.very_white)

    }

    /**
     * Mirror of deleteLike for dislikes: it does nothing unless disliked is set, lowers the
     * dislike count by one and restores the neutral dislike color.
     */
    fun deleteDislike() {

        if (!mInfo!!.getBoolean("disliked"))
            return

        mInfo!!.setBoolean("disliked", false)

        val dislikesCnt = mInfo!!.getInt("dislikes") - 1

        mInfo!!.setInt("dislikes", dislikesCnt)

        if (!mShowStats)
            mVoteDownButton?.setText(if (dislikesCnt > 0) dislikesCnt.toString() else "")
        else
            mVoteDownCnt?.setText(dislikesCnt.toString())

        if (light)
            mVoteDownButton?.setTextColor(R.color.button_view_gray)
        else
            mVoteDownButton?.setTextColor(R.color.very_white)
    }

    /**
     * Applies a like locally; the liked flag makes repeated events no-ops. The like count goes up
     * and the button turns the like color. A dislike already held is withdrawn in the same step,
     * e.g. likes 3, dislikes 1, disliked → likes 4, dislikes 0, with the dislike button text
     * cleared in button mode.
     */
    fun like() {
        if (mInfo!!.getBoolean("liked"))
            return

        mInfo!!.setInt("likes", mInfo!!.getInt("likes") + 1)

        mInfo!!.setBoolean("liked", true)

        if (!mShowStats)
            mVoteUpButton!!.setText(mInfo!!.getInt("likes").toString())
        else
            mVoteUpCnt!!.setText(mInfo!!.getInt("likes").toString())

        if (light)
            mVoteUpButton!!.setTextColor(R.color.action_bar_like)
        else
            mVoteUpButton!!.setTextColor(R.color.action_bar_dark_vote)

        // Like and dislike exclude each other, so an existing dislike is removed here without a
        // separate delete-dislike event.
        if (mInfo!!.getBoolean("disliked")) {
            mInfo!!.setInt("dislikes", mInfo!!.getInt("dislikes") - 1)
            mInfo!!.setBoolean("disliked", false)
            if (!mShowStats) {
                mVoteDownButton!!.setText(if (mInfo!!.getInt("dislikes") > 0) mInfo!!.getInt("dislikes").toString() else "")
                if (light)
                    mVoteDownButton!!.setTextColor(R.color.button_view_gray)
                else
                    mVoteDownButton!!.setTextColor(R.color.very_white)
            } else {
                mVoteDownCnt!!.setText(mInfo!!.getInt("dislikes").toString())

                if (light)
                    mVoteDownButton!!.setTextColor(R.color.button_view_gray)
                else
                    mVoteDownButton!!.setTextColor(R.color.very_white)
            }
        }
    }

    /**
     * Mirror of like: it is skipped if already disliked, raises dislikes and sets the dislike
     * color, and removes an existing like. For example, likes 2 with liked, dislikes 0 → dislikes
     * 1, likes 1.
     */
    fun dislike() {
        if (mInfo!!.getBoolean("disliked"))
            return

        mInfo!!.setInt("dislikes", mInfo!!.getInt("dislikes") + 1)

        mInfo!!.setBoolean("disliked", true)

        if (!mShowStats)
            mVoteDownButton!!.setText(mInfo!!.getInt("dislikes").toString())
        else
            mVoteDownCnt!!.setText(mInfo!!.getInt("dislikes").toString())

        if (light)
            mVoteDownButton!!.setTextColor(R.color.action_bar_dislike)
        else
            mVoteDownButton!!.setTextColor(R.color.action_bar_dark_vote)

        if (mInfo!!.getBoolean("liked")) {
            mInfo!!.setInt("likes", mInfo!!.getInt("likes") - 1)
            mInfo!!.setBoolean("liked", false)
            if (!mShowStats) {
                mVoteUpButton!!.setText(if (mInfo!!.getInt("likes") > 0) mInfo!!.getInt("likes").toString() else "")
                if (light)
                    mVoteUpButton!!.setTextColor(R.color.button_view_gray)
                else
                    mVoteUpButton!!.setTextColor(R.color.very_white)
            } else {
                mVoteUpCnt!!.setText(mInfo!!.getInt("likes").toString())

                if (light)
                    mVoteUpButton!!.setTextColor(R.color.button_view_gray)
                else
                    mVoteUpButton!!.setTextColor(R.color.very_white)
            }
        }
    }

    /**
     * Observation callback for the four vote actions. args carries the object type and then the
     * object id, in the order the vote commands post them. Each attached view for the same object
     * applies the event, so several bars showing one object stay in step.
     */
    override fun onAction(id: Int, vararg args: Any?) {

        val type = args[0] as Int
        val objectId = args[1] as Int

        // Events for other objects, or arriving before any Info is set, are dropped; only an exact
        // type and id match updates this view.
        if (mInfo == null || mInfo!!.getInt("object_id") != objectId || mInfo!!.getInt("object_type") != type)
            return

        // 32: like, 33: dislike, 34: delete like, 35: delete dislike
        when (id) {
            // The state change is posted through SpacesApp.runUI because it touches views.
            Observation.ACTION_LIKE -> SpacesApp.runUI { like() }
            Observation.ACTION_DISLIKE -> SpacesApp.runUI { dislike() }
            Observation.ACTION_DELETE_LIKE -> SpacesApp.runUI { deleteLike() }
            Observation.ACTION_DELETE_DISLIKE -> SpacesApp.runUI { deleteDislike() }
        }
    }

    /**
     * Subscribes while attached, so only views on screen react to vote events;
     * onDetachedFromWindow removes the same four subscriptions.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Observation.instance.addListener(this,  Observation.ACTION_LIKE)
        Observation.instance.addListener(this,  Observation.ACTION_DISLIKE)
        Observation.instance.addListener(this,  Observation.ACTION_DELETE_LIKE)
        Observation.instance.addListener(this,  Observation.ACTION_DELETE_DISLIKE)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Observation.instance.removeListener(this,  Observation.ACTION_LIKE)
        Observation.instance.removeListener(this,  Observation.ACTION_DISLIKE)
        Observation.instance.removeListener(this,  Observation.ACTION_DELETE_LIKE)
        Observation.instance.removeListener(this,  Observation.ACTION_DELETE_DISLIKE)
    }

    /**
     * Installs a caller's comments handler and always shows the button. The flag it sets stops
     * later setInfo calls from hiding it or replacing the handler, whether this runs before or
     * after setInfo.
     */
    fun commentsOnClick(listener: OnClickListener?) {
        if (mCommentsButton != null)
            mCommentsButton!!.setOnClickListener(listener)
        if (mCommentsButton != null)
            mCommentsButton!!.setVisibility(View.VISIBLE)
        commentListenerSet = true
    }

    /**
     * Renders the bar from info, which must be non-null because it is dereferenced with !!. Each
     * section checks its own key, so a button appears only when its URL (or flag) is present.
     * Listeners read mInfo when clicked, so a later setInfo also changes where existing handlers
     * go.
     */
    fun setInfo(info: Info?) {
        mInfo = info

        if (!commentListenerSet) {
            if (!TextUtils.isEmpty(info!!.getString("comment_url"))) {

                // The comment count becomes the button text only in button mode and only when it
                // is positive; otherwise the text is left as it was.
                if (!mShowStats && mInfo!!.getInt("comments_cnt") > 0) {
                    if (mCommentsButton != null)
                        mCommentsButton!!.setText(mInfo!!.getInt("comments_cnt").toString())
                }

                if (mCommentsButton != null)
                    mCommentsButton!!.setOnClickListener { view ->
                        val url = mInfo!!.getString("comment_url")
                        MainActivity.redirectOnClick(view, url!!)
                    }

                if (mCommentsButton != null)
                    mCommentsButton!!.setVisibility(View.VISIBLE)
            } else {
                if (mCommentsButton != null)
                    mCommentsButton!!.setVisibility(View.GONE)
            }
        }

        // An edit handler from setOnEditClick is kept, but the button is still shown or hidden
        // from edit_url.
        if (!TextUtils.isEmpty(mInfo!!.getString("edit_url"))) {
            if (!externalEditClick) {
                mEditButton?.setOnClickListener {
                    val url = mInfo!!.getString("edit_url")
                    MainActivity.redirectOnClick(it, url!!)
                }
            }
            mEditButton?.setVisibility(View.VISIBLE)
        } else {
            if (mEditButton != null)
                mEditButton!!.setVisibility(View.GONE)
        }

        // bookmark_added selects the filled green icon; otherwise it uses the blue outline icon
        // with the style's neutral text color.
        if (!TextUtils.isEmpty(mInfo!!.getString("bookmark_url"))) {

            if (mInfo!!.getBoolean("bookmark_added")) {
                mAddBookmarkButton?.setIcon(R.drawable.ic_fav_on)
                mAddBookmarkButton?.setTextColor(R.color.green_to_black)
            }
            else {
                mAddBookmarkButton?.setIcon(R.drawable.ic_fav_blue)
                if (light)
                    mAddBookmarkButton?.setTextColor(R.color.button_view_gray)
                else
                    mAddBookmarkButton?.setTextColor(R.color.very_white)
            }

            mAddBookmarkButton?.setOnClickListener {
                val url = mInfo!!.getString("bookmark_url")
                MainActivity.redirectOnClick(it, url!!)
            }

            mAddBookmarkButton?.setVisibility(View.VISIBLE)
        } else {
            mAddBookmarkButton?.setVisibility(View.GONE)
        }

        // Music is copied straight to the user's files with an undo panel; every other type opens
        // the collections picker.
        if (!TextUtils.isEmpty(mInfo!!.getString("add_url"))) {

            // object type 6: music, copied straight to the user's files
            if (mInfo!!.getInt("object_type") == ObjectConst.TYPE.MUSIC) {

                mAddButton!!.setOnClickListener {
                    // The button stays disabled after the copy; it is enabled again only when the
                    // cancel link's delete finishes.
                    mAddButton!!.setEnabled(false)

                    // The callback stores the new file id and shows the cancel panel, whose
                    // message is formatted with the callback's second value and turned into links.
                    FilesController.copy2me(0, 0, mInfo!!.getInt("object_type"), mInfo!!.getInt("object_id"), "", true) { fileId, s ->
                        copiedFileId = fileId

                        SpacesApp.runUI {
                            mCancelAddContainer!!.visibility = View.VISIBLE
                            mCancelAddText!!.text = SpacTextUtils.styledLinks(SpacesApp.s(R.string.music_cancel_add, s))

                            // The cancel link deletes the copied file by copiedFileId, then
                            // re-enables the add button and hides the panel on the UI thread.
                            mCancelAddButton!!.setOnClickListener {

                                FilesController.delete(ObjectConst.TYPE.MUSIC, copiedFileId, object : Command() {
                                    override fun execute() {

                                    SpacesApp.runUI {
                                        mAddButton!!.isEnabled = true
                                        mCancelAddContainer!!.visibility = View.GONE
                                    }
                                    }
                                })
                            }
                        }
                    }
                }
            } else {
                // Passes type, id and extended type of the object to
                // CollectionsFragment.setupAndShow.
                mAddButton?.setOnClickListener {

                    CollectionsFragment.setupAndShow(mInfo!!.getInt("object_type"), mInfo!!.getInt("object_id"),
                            mInfo!!.getInt("object_ext_type"))
                }
            }
            mAddButton?.setVisibility(View.VISIBLE)
        } else {
            mAddButton?.setVisibility(View.GONE)
        }

        // Sharing is shown when there is a share URL or canShare is set; was_shared turns the text
        // the like color. The shared link prefers object_url over url, with Const.host replaced by
        // the site domain; if neither key is set, the link passed is null.
        if (!TextUtils.isEmpty(mInfo!!.getString("share_url")) || mInfo!!.getBoolean("canShare")) {

            if (mInfo!!.getBoolean("was_shared")) mShareButton?.setTextColor(R.color.action_bar_like)
            else {
                if (light) {
                    mShareButton?.setTextColor(R.color.button_view_gray)
                    mShareButton?.setBackground(R.drawable.button_view_state_right)
                } else {
                    mShareButton?.setTextColor(R.color.very_white)
                    mShareButton?.setBackground(R.drawable.action_bar_button_dark)
                }
            }

            mShareButton?.setOnClickListener {
                ShareFragment.startSystemShare(
                    mInfo!!.getInt("object_type"),
                    mInfo!!.getInt("object_id"),
                    (mInfo!!.getString("object_url") ?: mInfo!!.getString("url"))?.let { url ->
                        url.replace(Const.host, InfoModel.instance.siteDomain!!)
                    }
                )
            }

            mShareButton?.setVisibility(View.VISIBLE)
        } else
            mShareButton?.setVisibility(View.GONE)

        // Button-mode like count; a count of zero leaves the existing text untouched.
        if (!mShowStats && mInfo!!.getInt("likes") > 0)
            mVoteUpButton?.setText(mInfo!!.getInt("likes").toString())

        // Signed-in users get a vote-state color and a working handler. Others see the button
        // disabled in the inactive color.
        if (AppAccountManager.instance.isAuth()) {
            if (light) {
                if (mInfo!!.getBoolean("liked"))
                    mVoteUpButton?.setTextColor(R.color.action_bar_like)
                else
                    mVoteUpButton?.setTextColor(R.color.button_view_gray)
            } else {
                if (mInfo!!.getBoolean("liked"))
                    mVoteUpButton?.setTextColor(R.color.action_bar_dark_vote)
                else
                    mVoteUpButton?.setTextColor(R.color.very_white)
            }

            // Tapping toggles the like: if liked it calls VoteController.delete, otherwise
            // VoteController.like. The first command marks a vote in progress and posts the new
            // state. The second clears the flag and posts the opposite action, undoing the first.
            // The third only clears the flag. The posts reach onAction, which changes the counts.
            mVoteUpButton?.setOnClickListener { view ->

                if (voteInProgress)
                    return@setOnClickListener

                if (mInfo!!.getBoolean("liked")) {
                    VoteController.delete(mInfo!!.getInt("object_type"), mInfo!!.getInt("object_id"), object: Command() {
                        override fun execute() {
                            voteInProgress = true
                            Observation.instance.post(Observation.ACTION_DELETE_LIKE, mInfo!!.getInt("object_type"), mInfo!!.getInt("object_id"))
                        }
                    }, object: Command() {
                        override fun execute() {
                            voteInProgress = false
                            Observation.instance.post(Observation.ACTION_LIKE, mInfo!!.getInt("object_type"), mInfo!!.getInt("object_id"))
                        }
                    }, object: Command() {
                        override fun execute() {
                            voteInProgress = false
                        }
                    })
                } else {
                    VoteController.like(mInfo!!.getInt("object_type"), mInfo!!.getInt("object_id"), object: Command() {
                        override fun execute() {
                            voteInProgress = true
                            Observation.instance.post(Observation.ACTION_LIKE, mInfo!!.getInt("object_type"), mInfo!!.getInt("object_id"))
                        }
                    }, object: Command() {
                        override fun execute() {
                            voteInProgress = false
                            Observation.instance.post(Observation.ACTION_DELETE_LIKE, mInfo!!.getInt("object_type"), mInfo!!.getInt("object_id"))
                        }
                    }, object: Command() {
                        override fun execute() {
                            voteInProgress = false
                        }
                    })
                }
            }

            mVoteUpButton?.setVisibility(View.VISIBLE)
            mVoteUpButton?.setEnabled(true)
        } else {
            mVoteUpButton?.setVisibility(View.VISIBLE)
            mVoteUpButton?.setEnabled(false)
                mVoteUpButton?.setTextColorUno(R.color.action_bar_inactive)
        }

        // In the light style the whole dislike container is hidden, in the dark style only the
        // button, and in stats mode the dislike counter too.
        if (mInfo!!.getBoolean("hide_dislike")) {
            if (light) mVoteDownContainer?.setVisibility(View.GONE)
            else mVoteDownButton?.setVisibility(View.GONE)

            if (mShowStats)
                mVoteDownCntContainer?.setVisibility(View.GONE)
        } else {
            // Only the text assignment depends on this check; the login branch below runs for
            // every object whose dislike is not hidden.
            if (!mShowStats && mInfo!!.getInt("dislikes") > 0)
                mVoteDownButton?.setText(mInfo!!.getInt("dislikes").toString())
                if (AppAccountManager.instance.isAuth()) {
                if (light) {
                    if (mInfo!!.getBoolean("disliked"))
                        mVoteDownButton?.setTextColor(R.color.action_bar_dislike)
                    else
                        mVoteDownButton?.setTextColor(R.color.button_view_gray)
                } else {
                    if (mInfo!!.getBoolean("disliked"))
                        mVoteDownButton?.setTextColor(R.color.action_bar_dark_vote)
                    else
                        mVoteDownButton?.setTextColor(R.color.very_white)
                }

                // Same toggle as the like button, but with VoteController.dislike and the two
                // dislike actions.
                mVoteDownButton?.setOnClickListener { view ->

                    if (voteInProgress)
                        return@setOnClickListener

                    if (mInfo!!.getBoolean("disliked")) {
                        VoteController.delete(mInfo!!.getInt("object_type"), mInfo!!.getInt("object_id"), object: Command() {
                            override fun execute() {
                                voteInProgress = true
                                Observation.instance.post(Observation.ACTION_DELETE_DISLIKE, mInfo!!.getInt("object_type"), mInfo!!.getInt("object_id"))
                            }
                        }, object: Command() {
                            override fun execute() {
                                voteInProgress = false
                                Observation.instance.post(Observation.ACTION_DISLIKE, mInfo!!.getInt("object_type"), mInfo!!.getInt("object_id"))
                            }
                        }, object: Command() {
                            override fun execute() {
                                voteInProgress = false
                            }
                        })
                    } else {
                        VoteController.dislike(mInfo!!.getInt("object_type"), mInfo!!.getInt("object_id"), object: Command() {
                            override fun execute() {
                                voteInProgress = true
                                Observation.instance.post(Observation.ACTION_DISLIKE, mInfo!!.getInt("object_type"), mInfo!!.getInt("object_id"))
                            }
                        }, object: Command() {
                            override fun execute() {
                                voteInProgress = false
                                Observation.instance.post(Observation.ACTION_DELETE_DISLIKE, mInfo!!.getInt("object_type"), mInfo!!.getInt("object_id"))
                            }
                        }, object: Command() {
                            override fun execute() {
                                voteInProgress = false
                            }
                        })
                    }
                }
                mVoteDownButton?.setVisibility(View.VISIBLE)
                mVoteDownButton?.setEnabled(true)
            } else {
                mVoteDownButton?.setVisibility(View.VISIBLE)
                mVoteDownButton?.setEnabled(false)
                    mVoteDownButton?.setTextColorUno(R.color.action_bar_inactive)
            }
        }

        // Stats mode fills the four counters from views_cnt, share_cnt, likes and dislikes; the
        // fields are non-null here because init found them in this mode.
        if (mShowStats) {
            mViewCnt!!.setText(mInfo!!.getInt("views_cnt").toString())
            val sharesCount = mInfo!!.getInt("share_cnt")
            mSharesCnt!!.setText(sharesCount.toString())

            // The share icon is tinted with the link color once the count is above zero, e.g.
            // share_cnt 3 → link color, 0 → the plain info-icon color.
            SpacesApp.d(R.drawable.ic_shared).mutate().also {
                it.setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
                it.setColorFilter(if (sharesCount == 0)
                    PorterDuffColorFilter(SpacesApp.c(R.color.action_bar_info_icon), PorterDuff.Mode.SRC_IN)
                else
                    PorterDuffColorFilter(SpacesApp.c(R.color.link), PorterDuff.Mode.SRC_IN))

                mSharesCnt!!.setCompoundDrawables(it, null, null, null)
            }

            // sharesCount is captured now, so the tap opens share_users_url only if the object had
            // shares when setInfo ran.
            mSharesCnt?.setOnClickListener {
                if (sharesCount > 0)
                    MainActivity.redirectOnClick(it, mInfo!!.getString("share_users_url") ?: "")
            }

            mVoteUpCnt!!.setText(mInfo!!.getInt("likes").toString())
            mVoteDownCnt!!.setText(mInfo!!.getInt("dislikes").toString())
        }
    }

    /**
     * Packs the two models into a Bundle under the exact keys the other setInfo reads and renders
     * it as an ActionBarInfo. The keys object_type and object_id are also what onAction matches
     * vote events against.
     */
    fun setInfo(url: String, model: ActionBarModel, infoModel: ActionBarInfoModel) {
        val bundle = Bundle()
        bundle.putString("url", url)
        bundle.putInt("object_type", model.type)
        bundle.putInt("object_ext_type", model.extType)
        bundle.putInt("object_id", model.outerId)
        bundle.putString("object_url", model.objectUrl)
        bundle.putString("add_url", model.saveLink)
        bundle.putString("share_url", model.shareLink)
        bundle.putString("edit_url", model.editLink)
        bundle.putString("bookmark_url", model.bookmarkLink)
        bundle.putBoolean("bookmark_added", model.bookmarkAdded)
        bundle.putBoolean("liked", model.isLiked)
        bundle.putBoolean("disliked", model.isDisliked)
        bundle.putInt("views_cnt", infoModel.viewCnt)
        bundle.putInt("share_cnt", infoModel.shareCnt)
        bundle.putString("share_users_url", infoModel.shareUsersUrl)
        bundle.putInt("likes", infoModel.voteUpCnt)
        bundle.putInt("dislikes", infoModel.voteDownCnt)
        bundle.putBoolean("hide_dislike", infoModel.hideDislike())
        setInfo(ActionBarInfo(bundle))
    }

    /**
     * Replaces the edit button's handler and marks it external, so later setInfo calls keep it
     * while still controlling the button's visibility.
     */
    fun setOnEditClick(action: (View) -> Unit) {
        externalEditClick = true
        mEditButton?.setOnClickListener { action(it) }
    }
}
