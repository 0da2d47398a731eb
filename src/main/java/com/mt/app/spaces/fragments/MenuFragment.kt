/*
 * Keeps the side menu's list: the items given by setItems, with an optional player row put in
 * front of them. The adapter reads shownItems on every call, so when a player is set it is
 * position 0 and every other index shifts by one. onItemClick uses the same list, so taps match
 * the drawn rows. Rows come in four view kinds, and only ordinary ones can be tapped. Changes go
 * through runUI and notifyDataSetChanged. The content is asked of the host activity when it is
 * created and each time the drawer opens.
 */
package com.mt.app.spaces.fragments

import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.MenuItem
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.files.MusicTrackModel

/**
 * The side menu. SideBarModel fills it (setItems) with the server's sections: the user row,
 * titles with a settings link, service and custom links with counters, separators, the search
 * line, and items the app handles itself. While a track plays a player row stands on top; a tap
 * on it opens the playlist. Any link closes the menu and opens its page.
 */
class MenuFragment : Fragment(), AdapterView.OnItemClickListener {
    /**
     * Only set between onCreateView and onDestroyView.
     */
    private var mList: ListView? = null
    /**
     * The server's items; replaced only on the UI thread in setItems.
     */
    private val mItems = ArrayList<MenuItem>()
    /**
     * Created on the first setTrack and reused until removeTrack; null means no player row.
     */
    private var mPlayer: MenuItem? = null
    /**
     * Created with the fragment, so setItems and refresh work even before the view exists.
     */
    private val mAdapter = MenuAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_menu, container, false)
        mList = root.findViewById<ListView>(R.id.menu_list).also {
            it.adapter = mAdapter
            it.onItemClickListener = this
        }
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Asks the host activity to update the sidebar once the list exists.
        super.onActivityCreated(savedInstanceState)
        (activity as? AppActivity)?.updateSidebar()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mList = null
    }

    /**
     * Replaces the menu content; the player row, if any, stays on top.
     */
    fun setItems(items: List<MenuItem>) {
        // The list is swapped on the UI thread, so the adapter never reads a half-changed list
        // while drawing.
        SpacesApp.runUI {
            mItems.clear()
            mItems.addAll(items)
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Built anew on each read. With a player P and items A, B it is [P, A, B]; without a player it
     * is just [A, B].
     */
    private val shownItems: List<MenuItem>
        get() = mPlayer?.let { listOf(it) + mItems } ?: mItems

    /**
     * Counters and the server's menu change while the app runs, so each opening asks again.
     */
    fun onDrawerOpen() {
        (activity as? AppActivity)?.updateSidebar()
    }

    /**
     * Only redraws; the data already lives in mItems and mPlayer.
     */
    fun refresh() {
        SpacesApp.runUI { mAdapter.notifyDataSetChanged() }
    }

    /** The logo row takes the panel colour, which changes with the server's answer. */
    fun refreshLogo() = refresh()

    /** The user row shows the current avatar. */
    fun changeAvatar() = refresh()

    fun setTrack(track: MusicTrackModel) {
        // Reusing the one player row keeps it at position 0 while the track changes.
        val player = mPlayer ?: MenuItem.getPlayer(null, null).also { mPlayer = it }
        player.setTrack(track)
        refresh()
    }

    fun removeTrack() {
        mPlayer = null
        refresh()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // Position indexes shownItems, the list the adapter draws; an out-of-range position is
        // ignored.
        val item = shownItems.getOrNull(position) ?: return
        val activity = activity as? AppActivity ?: return
        when (item.type) {
            MenuItem.TYPE_PLAYER -> {
                activity.closeSideMenu()
                activity.togglePlaylist()
            }
            MenuItem.TYPE_NATIVE_ITEM -> {
                activity.closeSideMenu()
                item.clickCommand?.execute()
            }
            MenuItem.TYPE_USER -> {
                // Without a logged-in user's name the tap does nothing.
                val name = SpacesApp.getInstance().user?.name ?: return
                MainActivity.redirectOnClick(view, InfoModel.getInstance().getMySiteUrl(name))
            }
            // These rows are disabled in the adapter; listing them keeps them out of the url
            // branch.
            MenuItem.TYPE_SEPARATOR, MenuItem.TYPE_SEARCH, MenuItem.TYPE_LOGO -> {}
            else -> item.url?.takeIf { it.isNotEmpty() }?.let { MainActivity.redirectOnClick(view, it) }
        }
    }

    private inner class MenuAdapter : BaseAdapter() {
        override fun getCount() = shownItems.size

        override fun getItem(position: Int) = shownItems[position]

        override fun getItemId(position: Int) = shownItems[position].outerId.toLong()

        /**
         * Four kinds: 0 ordinary items, 1 separator, 2 search, 3 logo; getItemViewType must stay
         * within 0 to 3.
         */
        override fun getViewTypeCount() = 4

        override fun getItemViewType(position: Int) = when (shownItems[position].type) {
            MenuItem.TYPE_SEPARATOR -> 1
            MenuItem.TYPE_SEARCH -> 2
            MenuItem.TYPE_LOGO -> 3
            else -> 0
        }

        /**
         * Only ordinary rows take clicks; separators, the search line and the logo do not.
         */
        override fun isEnabled(position: Int) = getItemViewType(position) == 0

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = shownItems[position]
            val inflater = LayoutInflater.from(parent.context)
            return when (getItemViewType(position)) {
                // A separator is a plain view one pixel high, filled with the item's colour.
                1 -> (convertView ?: View(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                }).also { it.background = ColorDrawable(item.color) }
                2 -> (convertView ?: inflater.inflate(R.layout.menu_search, parent, false)).also { bindSearch(it, item) }
                3 -> (convertView ?: inflater.inflate(R.layout.menu_logo, parent, false)).also {
                    // The panel colour string is parsed; when it is missing or not a colour
                    // Color.parseColor accepts, the default blue is used.
                    it.background = ColorDrawable(SpacesApp.getInstance().topPanelCounterModel.color?.let { c ->
                        try { android.graphics.Color.parseColor(c) } catch (e: IllegalArgumentException) { null }
                    } ?: SpacesApp.c(R.color.blue_bg))
                }
                else -> (convertView ?: inflater.inflate(R.layout.menu_item, parent, false)).also { bindItem(it, item) }
            }
        }

        private fun bindItem(v: View, item: MenuItem) {
            val icon = v.findViewById<ImageView>(R.id.icon)
            val text = v.findViewById<TextView>(R.id.text)
            val additional = v.findViewById<TextView>(R.id.additional)
            val counter = v.findViewById<TextView>(R.id.counter)
            val settings = v.findViewById<ImageView>(R.id.settings)

            // Each bind sets the text, visibility and listeners of a recycled view, so none of
            // these values carries over from the previous item.
            var label = item.text
            var iconShown = true
            when (item.type) {
                MenuItem.TYPE_USER -> {
                    val user = SpacesApp.getInstance().user
                    // The user row shows the current user's name and avatar rather than the item's
                    // text; with no avatar it shows a default picture.
                    label = user?.name
                    val avatar = user?.avatar
                    if (!TextUtils.isEmpty(avatar)) SpacesApp.loadPictureInView(avatar!!, icon) else icon.setImageResource(R.drawable.ic_empava)
                }
                MenuItem.TYPE_PLAYER -> icon.setImageResource(R.drawable.ic_audioplayer_play)
                MenuItem.TYPE_CUSTOM_ICON_LINK -> {
                    val url = item.imageUrl
                    if (!TextUtils.isEmpty(url)) SpacesApp.loadPictureInView(url!!, icon)
                    else icon.setImageDrawable(item.drawable)
                }
                // Titles and plain items have no icon.
                MenuItem.TYPE_TITLE, MenuItem.TYPE_ITEM -> iconShown = false
                else -> icon.setImageDrawable(item.drawable)
            }
            icon.visibility = if (iconShown) View.VISIBLE else View.GONE
            text.text = label

            // additionalText wins; otherwise a positive additionalCounter is shown. Example: no
            // text and counter 3 gives "3", while counter 0 gives an empty, hidden field.
            additional.text = item.additionalText ?: if (item.additionalCounter > 0) item.additionalCounter.toString() else ""
            additional.visibility = if (TextUtils.isEmpty(additional.text)) View.GONE else View.VISIBLE

            counter.text = item.counter.toString()
            counter.visibility = if (item.counter > 0) View.VISIBLE else View.GONE
            // With no counterUrl the listener is removed and the counter stops taking clicks.
            counter.setOnClickListener(item.counterUrl?.let { url -> View.OnClickListener { MainActivity.redirectOnClick(it, url) } })
            counter.isClickable = item.counterUrl != null

            settings.visibility = if (TextUtils.isEmpty(item.settingsURL)) View.GONE else View.VISIBLE
            // An empty or null settingsURL hides the icon; a null one also makes the click do
            // nothing.
            settings.setOnClickListener { MainActivity.redirectOnClick(it, item.settingsURL ?: return@setOnClickListener) }
        }

        private fun bindSearch(v: View, item: MenuItem) {
            val field = v.findViewById<EditText>(R.id.search)
            field.hint = item.param
            // The keyboard's search or done action submits, and so does a hardware Enter key-down.
            field.setOnEditorActionListener { view, actionId, event ->
                val done = actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
                val query = view.text.toString().trim()
                val url = item.url
                // Nothing is sent for an empty query or a row without a url; returning false then
                // leaves the editor action unhandled.
                if (done && query.isNotEmpty() && !TextUtils.isEmpty(url)) {
                    // The query is added to the row's url as q, then the field is cleared.
                    // Example: url /search/ and query cat give /search/?q=cat.
                    MainActivity.redirectOnClick(view, Uri.parse(url).buildUpon().appendQueryParameter("q", query).build().toString())
                    view.text = ""
                    true
                } else false
            }
        }
    }
}
