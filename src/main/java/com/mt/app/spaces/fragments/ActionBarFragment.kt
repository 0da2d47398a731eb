/*
 * Inflates the panel and wires the avatar, the player button and the three section buttons. At
 * creation it fills counters, colours and the avatar from the app-wide counters model and user.
 * setCount, changeAvatar, trackPlayed and trackStopped post their work to the UI thread. setColor
 * and setDrawerAnimating act on the view directly and do nothing when no view exists.
 * onDestroyView drops the view references, so updates posted afterwards find nothing and return.
 */
package com.mt.app.spaces.fragments

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.activities.JournalActivity
import com.mt.app.spaces.activities.LentaActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.models.TopPanelCountersModel
import com.mt.app.spaces.utils.SpacDrawableUtils

/**
 * The app's own top panel (or bottom panel, by the user's setting): the avatar that opens the
 * side menu, the journal, feed and mail buttons with their unread counters, and a player button
 * while a track plays. Its colours come from the server (TopPanelCountersModel). With the
 * "action_bar_hidden" argument it starts hidden.
 */
class ActionBarFragment : Fragment() {
    private var mAvatar: ImageView? = null
    private var mPlayer: ImageView? = null
    /**
     * Counter views keyed by TopPanelCountersModel type. Only bindSection fills this map, so it
     * must run before the counters are shown.
     */
    private val mCounters = HashMap<Int, TextView>()
    private var mDrawerAnimating = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_action_bar, container, false)
        mAvatar = root.findViewById<ImageView>(R.id.avatar).also {
            it.setOnClickListener { (activity as? AppActivity)?.switchSideMenu() }
        }
        mPlayer = root.findViewById<ImageView>(R.id.player_button).also {
            it.visibility = View.GONE
            it.setOnClickListener { (activity as? AppActivity)?.togglePlaylist() }
        }
        bindSection(root, R.id.journal_button, R.id.journal_count, TopPanelCountersModel.TYPE.JOURNAL, JournalActivity::class.java)
        bindSection(root, R.id.lenta_button, R.id.lenta_count, TopPanelCountersModel.TYPE.LENTA, LentaActivity::class.java)
        bindSection(root, R.id.mail_button, R.id.mail_count, TopPanelCountersModel.TYPE.MAIL, ContactsActivity::class.java)

        if (arguments?.getBoolean("action_bar_hidden", false) == true) root.visibility = View.GONE

        val model = SpacesApp.getInstance().topPanelCounterModel
        applyColor(root, model.color, model.focusColor)
        // Shows only the types that bindSection registered: journal, feed and mail.
        for (type in mCounters.keys) showCount(type, model.getCount(type))
        SpacesApp.getInstance().user?.avatar?.let { changeAvatar(it) }
        return root
    }

    private fun bindSection(root: View, buttonId: Int, countId: Int, type: Int, target: Class<out AppActivity>) {
        mCounters[type] = root.findViewById(countId)
        root.findViewById<View>(buttonId).setOnClickListener { v ->
            val activity = activity as? AppActivity ?: return@setOnClickListener
            // Guests are sent to the login first.
            if (!AppAccountManager.getInstance().isAuth) {
                activity.finishIfGuest()
                return@setOnClickListener
            }
            // Only the mail button calls resetActionBar with its type before the activity is
            // opened.
            if (type == TopPanelCountersModel.TYPE.MAIL) activity.resetActionBar(type)
            val intent = Intent(v.context, target)
            // Brings an existing instance of the target activity to the front instead of stacking
            // a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }
    }

    private fun showCount(type: Int, count: Int) {
        val view = mCounters[type] ?: return
        // A count of 150 reads "99+". Zero or less hides the badge.
        view.text = if (count > 99) "99+" else count.toString()
        view.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    fun setCount(type: Int, count: Int) {
        SpacesApp.runUI { showCount(type, count) }
    }

    /**
     * Colours as "#RRGGBB" strings; a colour that cannot be read leaves the panel as it is.
     */
    fun setColor(color: String?, focusColor: String?) {
        view?.let { applyColor(it, color, focusColor) }
    }

    private fun applyColor(root: View, color: String?, focusColor: String?) {
        // An empty colour leaves the background as it is. The focus colour only matters once a
        // main colour is given.
        if (TextUtils.isEmpty(color)) return
        try {
            root.background = ColorDrawable(Color.parseColor(color))
            if (!TextUtils.isEmpty(focusColor)) {
                for (id in intArrayOf(R.id.journal_button, R.id.lenta_button, R.id.mail_button, R.id.avatar, R.id.player_button)) {
                    // Each button gets its own background from a separate call. The avatar and
                    // player buttons are included here.
                    root.findViewById<View>(id)?.background = SpacDrawableUtils.getColorBackground(color, focusColor)
                }
            }
        } catch (e: IllegalArgumentException) {
            // a malformed colour from the server
        }
    }

    fun changeAvatar(url: String) = SpacesApp.runUI {
        val avatar = mAvatar ?: return@runUI
        // An empty url shows the placeholder avatar instead of loading a picture.
        if (url.isEmpty()) {
            avatar.setImageResource(R.drawable.ic_empava)
        } else {
            SpacesApp.loadPictureInView(url, avatar)
        }
    }

    fun trackPlayed() {
        SpacesApp.runUI { mPlayer?.visibility = View.VISIBLE }
    }

    fun trackStopped() {
        SpacesApp.runUI { mPlayer?.visibility = View.GONE }
    }

    /**
     * While the side menu slides, the panel's buttons take no taps.
     */
    fun setDrawerAnimating(animating: Boolean) {
        // Repeating the current state does nothing.
        if (mDrawerAnimating == animating) return
        mDrawerAnimating = animating
        view?.let { root ->
            for (id in intArrayOf(R.id.journal_button, R.id.lenta_button, R.id.mail_button, R.id.player_button)) {
                // The avatar is not in this list, so it stays clickable while the menu slides.
                root.findViewById<View>(id)?.isClickable = !animating
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mAvatar = null
        mPlayer = null
        // Cleared so that showCount, posted after the view is gone, finds no view and returns.
        mCounters.clear()
    }
}
