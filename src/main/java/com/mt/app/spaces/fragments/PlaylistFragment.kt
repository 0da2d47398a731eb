/*
 * Shows a playlist's tracks in a RecyclerView and highlights the row that AudioCenter reports as
 * the current track. setPlaylist builds a fresh Adapter and Loader for each new playlist and
 * attaches them to the view made in onCreateView, and onViewCreated reattaches them when the view
 * is rebuilt. The Loader either shows tracks the model already holds or asks the model to load
 * more, then tells the adapter which range was inserted. Clicking a row toggles playback through
 * AudioCenter, and playedHolder tracks the highlighted row so the next click can clear it.
 */
package com.mt.app.spaces.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.WrapContentLinearLayoutManager
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.loaders.RecyclerViewLoader
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.files.MusicTrackModel

class PlaylistFragment : Fragment() {
    private var adapter: Adapter? = null
    private var loader: Loader? = null
    private var recyclerView: RecyclerView? = null
    private var playlist: PlaylistModel? = null
    /**
     * The row currently drawn as played; bind and onClick set it, and onClick resets its
     * background and icon before highlighting another row.
     */
    private var playedHolder: ViewHolder? = null
    /**
     * A value of -1 means no row is marked; setPosition compares new positions against it.
     */
    private var playedPosition = -1

    fun havePlaylist(): Boolean {
        return playlist != null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        recyclerView = inflater.inflate(R.layout.vertical_recycler_view_support, container, false) as RecyclerView
        recyclerView!!.visibility = View.GONE
        recyclerView!!.setHasFixedSize(true)
        recyclerView!!.setItemViewCacheSize(20)
        recyclerView!!.isDrawingCacheEnabled = true
        recyclerView!!.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        return recyclerView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only the view reference is dropped; adapter and loader are kept so onViewCreated can
        // attach them to the next view.
        recyclerView = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val layoutManager = recyclerView?.layoutManager
        if(layoutManager != null){
            // Only the layout manager's scroll state is stored; nothing is stored when the view or
            // its layout manager is absent.
            outState.putParcelable(LIST_STATE_KEY, layoutManager.onSaveInstanceState())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView!!.layoutManager = WrapContentLinearLayoutManager(activity)
        // Before any playlist is set, the list stays without an adapter.
        if (adapter != null && loader != null) {
            recyclerView!!.adapter = adapter
            loader!!.setListView(recyclerView!!)
        }
    }

    fun redrawList() {
        if (adapter != null)
            adapter!!.notifyDataSetChanged()
    }

    fun setPlaylist(playlist: PlaylistModel) {
        // A playlist with the same outerId is ignored, so repeated calls keep the rows and loader
        // already in place.
        if (this.playlist != null && this.playlist!!.outerId == playlist.outerId) return

        // Without an activity nothing changes and playlist stays unset, so a later call can try
        // again.
        if (activity == null) return

        if (loader != null)
            loader!!.destroy()

        this.playlist = playlist
        adapter = Adapter(requireActivity(), playlist)
        loader = Loader(adapter!!, playlist)
        // The recyclerView!! calls need the view to exist, so this must run between onCreateView
        // and onDestroyView or it throws.
        recyclerView!!.adapter = adapter
        loader!!.setListView(recyclerView!!)
    }

    /**
     * Moving from 2 to 5 refreshes rows 2 and 5, passing -1 refreshes only the old row, and the
     * same position returns at once; the rebound rows pick their look from AudioCenter's current
     * position, not from playedPosition.
     */
    fun setPosition(position: Int) {
        if (playedPosition == position) {
            return
        }

        val lastPosition = playedPosition
        playedPosition = position

        if (lastPosition != -1 && adapter != null) {
            adapter!!.notifyItemChanged(lastPosition)
        }

        if (position != -1 && adapter != null) {
            adapter!!.notifyItemChanged(position)
        }
    }

    private inner class Adapter internal constructor(mContext: Context, playlist: PlaylistModel) : RecyclerView.Adapter<ViewHolder>() {

        private val layoutInflater: LayoutInflater = LayoutInflater.from(mContext)
        private val playlist: PlaylistModel? = playlist

        override fun getItemCount(): Int {
            return playlist?.count ?: 0
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // A position past the playlist's count leaves the row with whatever it showed before.
            if (playlist!!.count > position) {
                val track = playlist.getTrack(position)
                holder.bind(track!!, position)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.playlist_row, parent, false)

            return ViewHolder(view)
        }
    }

    private class Loader internal constructor(adapter: RecyclerView.Adapter<ViewHolder>, private val playlist: PlaylistModel?) :
        RecyclerViewLoader(adapter) {

        // Shows tracks the playlist already holds, otherwise loads the next portion
        override fun createApi() {
            if (playlist == null)
                return

            // The callback below captures this local copy, so it notifies the same adapter.
            val adapter = adapter

            if (adapter!!.itemCount < playlist.count) {
                adapter.notifyItemRangeInserted(adapter.itemCount, playlist.count - adapter.itemCount)

            } else {
                // With every held track shown and none left to fetch, no load is started.
                if (playlist.noMoreTracks()) {
                    return
                }

                // The count is taken before loading so the callback inserts only the new rows, for
                // example 20 before and 35 after gives 15 rows inserted from position 20.
                val offset = playlist.count
                playlist.load(object : Command() {
                    override fun execute() {
                        adapter.notifyItemRangeInserted(offset, playlist.count - offset)
                    }
                })
            }

        }
    }

    /**
     * Inner class, so bind and onClick can read and replace the fragment's playedHolder.
     */
    private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val title: TextView
        private val content: TextView
        private val playButton: ImageView

        private val mainView: View

        private var track: MusicTrackModel? = null

        init {
            title = itemView.findViewById<TextView>(R.id.composition_title)
            // Text colors are set once per holder, not on every bind.
            title.setTextColor(SpacesApp.c(R.color.playlist_item_text_color))
            content = itemView.findViewById<TextView>(R.id.composition_content)
            content.setTextColor(SpacesApp.c(R.color.playlist_item_text_color))
            playButton = itemView.findViewById<ImageView>(R.id.play_icon)
            mainView = itemView

            mainView.setOnClickListener(this)
        }

        fun bind(track: MusicTrackModel, position: Int) {
            this.track = track
            title.text = this.track!!.artist
            content.text = SpacesApp.s(R.string.title_with_dash, this.track!!.title)

            // The current track is matched by index in the list, not by track identity.
            if (AudioCenter.getInstance().currentTrackPosition == position) {
                mainView.background = SpacesApp.d(R.drawable.playlist_item_played)

                // A stopped or paused current track offers play, any other state offers pause.
                if (track.state == MusicTrackModel.STATE_STOP || track.state == MusicTrackModel.STATE_PAUSE) {
                    playButton.setImageDrawable(SpacesApp.d(R.drawable.ic_audioplayer_play))
                }
                else {
                    playButton.setImageDrawable(SpacesApp.d(R.drawable.ic_audioplayer_pause))
                }

                // Recorded so the next click on another row can reset this one.
                playedHolder = this

            } else {
                mainView.background = SpacesApp.d(R.drawable.playlist_item_state)

                // mutate keeps the color filter off other users of the same drawable resource.
                val drawable = SpacesApp.d(R.drawable.ic_audioplayer_play).mutate()
                drawable.setColorFilter(
                    PorterDuffColorFilter(
                        SpacesApp.c(R.color.playlist_item_icon_color),
                        PorterDuff.Mode.SRC_IN
                    )
                )
                playButton.setImageDrawable(drawable)
            }

        }

        /**
         * The old highlight is cleared first, then this row's icon is chosen and playback toggled,
         * so only one row looks played afterwards.
         */
        override fun onClick(v: View) {
            if (playedHolder != null) {
                playedHolder?.mainView?.background = SpacesApp.d(R.drawable.playlist_item_state)

                if (playedHolder?.playButton != null) {
                    val drawable = SpacesApp.d(R.drawable.ic_audioplayer_play).mutate()
                    drawable.setColorFilter(
                        PorterDuffColorFilter(
                            SpacesApp.c(R.color.playlist_item_icon_color),
                            PorterDuff.Mode.SRC_IN
                        )
                    )
                    playedHolder?.playButton?.setImageDrawable(drawable)
                }

            }

            // The icon is chosen from the state before toggling: a stopped or paused track shows
            // pause because the toggle is expected to start it.
            if (track!!.state == MusicTrackModel.STATE_STOP || track!!.state == MusicTrackModel.STATE_PAUSE) {
                playButton.setImageDrawable(SpacesApp.d(R.drawable.ic_audioplayer_pause))
            }
            else {
                playButton.setImageDrawable(SpacesApp.d(R.drawable.ic_audioplayer_play))
            }

            AudioCenter.getInstance().toggle(track!!)

            mainView.background = SpacesApp.d(R.drawable.playlist_item_played)
            playedHolder = this
        }

    }

    companion object {
        /**
         * Bundle key for the saved layout manager state.
         */
        private val LIST_STATE_KEY = "list_state"
    }

}
