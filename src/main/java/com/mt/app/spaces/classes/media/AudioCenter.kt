package com.mt.app.spaces.classes.media

import android.util.SparseArray
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.utils.AudioServiceGetter

/**
 * The app's one music player state: the playlist the player plays (playerPlaylist), its current
 * track, and the playlists the site page has handed over (by uniqId) that the page can start. The
 * playing itself is done by the audio service behind PlaylistModel; tracks report their state
 * changes back here.
 */
class AudioCenter private constructor() {
    private val mPagePlaylists = SparseArray<PlaylistModel>()
    private var mLastPagePlaylist: PlaylistModel? = null
    private var mCurrentTrack: MusicTrackModel? = null
    private var mExtended = false
    private var mJSDisabled = false
    private var mLoading = false
    private var mPosition = 0
    private var mTotal = 0
    private var mBuffered = 0

    @set:JvmName("setPlayerPlaylistProp")
    var playerPlaylist: PlaylistModel? = null

    fun setPlayerPlaylist(playlist: PlaylistModel?) {
        playerPlaylist = playlist
    }

    val currentTrack: MusicTrackModel?
        get() = mCurrentTrack

    /**
     * Position of the current track in the player's playlist, -1 without one.
     */
    val currentTrackPosition: Int
        get() {
            val track = mCurrentTrack ?: return -1
            return playerPlaylist?.trackPosition(track) ?: -1
        }

    val isExtended: Boolean
        get() = mExtended

    fun setExtended(extended: Boolean) {
        mExtended = extended
    }

    /**
     * The extended player is closed (the side menu opens over it).
     */
    fun hideExtended() {
        mExtended = false
    }

    /**
     * While the native playlist is open the page's player commands (play, pause, rewind) are
     * ignored, so the page cannot take the player over.
     */
    fun disableJS(disable: Boolean) {
        mJSDisabled = disable
    }

    val isLoading: Boolean
        get() = mLoading

    val isPlaying: Boolean
        get() = mCurrentTrack?.let { isPlaying(it) } ?: false

    fun isPlaying(track: MusicTrackModel): Boolean {
        return track == mCurrentTrack &&
                (track.state == MusicTrackModel.STATE_PLAY || track.state == MusicTrackModel.STATE_PENDING)
    }

    /**
     * The playback position of the current track as last reported; setting it seeks (from the
     * page's rewind).
     */
    var position: Int
        get() = mPosition
        set(position) {
            if (mJSDisabled) return
            setPosition(mCurrentTrack, position)
        }

    val total: Int
        get() = mTotal

    val buffered: Int
        get() = mBuffered

    fun setPosition(track: MusicTrackModel?, position: Int) {
        if (track == null) return
        val playlist = playerPlaylist ?: return
        playlist.setPosition(track, position)
        if (track == mCurrentTrack) mPosition = position
    }

    fun setPosition(track: MusicTrackModel?, position: Long) {
        setPosition(track, position.toInt())
    }

    /**
     * Plays the track, or pauses it when it is the one playing. A track that is not in the
     * player's playlist gets a playlist of its own.
     */
    fun toggle(track: MusicTrackModel) {
        var playlist = playerPlaylist
        var pos = playlist?.trackPosition(track) ?: -1
        if (playlist == null || pos == -1) {
            playlist = PlaylistModel.getWithTrack(track)
            playerPlaylist = playlist
            pos = 0
        }
        if (isPlaying(track)) {
            playlist.pause(track)
            return
        }
        val old = mCurrentTrack
        if (old != null && old != track && isPlaying(old)) {
            playlist.pause(old)
        }
        mCurrentTrack = track
        mPosition = 0
        playlist.playTrack(pos)
    }

    /**
     * Resumes or pauses the current track.
     */
    fun toggle() {
        mCurrentTrack?.let { toggle(it) }
    }

    fun pause() {
        val track = mCurrentTrack ?: return
        if (isPlaying(track)) playerPlaylist?.pause(track)
    }

    /**
     * Stops playback whatever its state, and lets the playback service end.
     */
    fun forceStop() {
        AudioServiceGetter.get()?.forceStop()
    }

    /**
     * The page starts track number trackIndex of its playlist uniqId.
     */
    fun play(uniqId: Int, trackIndex: Int) {
        if (mJSDisabled) return
        val playlist = mPagePlaylists.get(uniqId) ?: return
        val track = playlist.getTrack(trackIndex) ?: return
        playerPlaylist = playlist
        if (!isPlaying(track)) toggle(track)
    }

    fun setPagePlaylist(playlist: PlaylistModel) {
        mPagePlaylists.put(playlist.outerId, playlist)
        mLastPagePlaylist = playlist
    }

    /**
     * A page has handed over its playlist. When the player already plays that playlist, the
     * player's copy is kept for the page too, so the page's commands reach the tracks that play.
     */
    fun onLoadWebViewPage() {
        val pagePlaylist = mLastPagePlaylist ?: return
        val player = playerPlaylist ?: return
        if (player !== pagePlaylist && player.outerId == pagePlaylist.outerId) {
            mPagePlaylists.put(player.outerId, player)
            mLastPagePlaylist = player
        }
    }

    fun addTrackToPagePlaylist(at: Int, track: MusicTrackModel) {
        val playlist = mLastPagePlaylist ?: return
        playlist.addTrack(at.coerceIn(0, playlist.count), track)
    }

    /**
     * Undoes a shuffle, so the page's track numbers match the playlist again.
     */
    fun restoreNatural() {
        val playlist = playerPlaylist ?: return
        if (playlist.isShuffled()) {
            playlist.restoreNatural()
            SpacesApp.instance.lastActivity?.onPlayerShuffle()
        }
    }

    fun onShuffle() {
        SpacesApp.runUI {
            SpacesApp.instance.lastActivity?.onPlayerShuffle()
        }
    }

    fun onMusicLoadStart() {
        // The track that starts loading is the current one, also when the service moves on to the next of the list.
        playerPlaylist?.getTracks()?.firstOrNull { it.state == MusicTrackModel.STATE_PENDING }?.let { mCurrentTrack = it }
        mLoading = true
        mBuffered = 0
    }

    fun onMusicLoadEnd() {
        mLoading = false
    }

    fun onTimeChanged(cur: Int, total: Int) {
        mPosition = cur
        mTotal = total
    }

    fun onBuffering(percent: Int) {
        mBuffered = percent
    }

    /**
     * When the audio service is gone (for example the system stopped it while the app was in the
     * background), a track still marked as playing is set to stopped, so the screens do not show
     * a player that plays nothing.
     */
    fun onActivityResume() {
        val track = mCurrentTrack ?: return
        if (PlaylistModel.serviceRef.get() == null && !mLoading &&
                (track.state == MusicTrackModel.STATE_PLAY || track.state == MusicTrackModel.STATE_PENDING)) {
            track.state = MusicTrackModel.STATE_STOP
        }
    }

    companion object {
        private var sInstance: AudioCenter? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): AudioCenter {
            var instance = sInstance
            if (instance == null) {
                instance = AudioCenter()
                sInstance = instance
            }
            return instance
        }

        @get:JvmName("instanceProp")
        val instance: AudioCenter
            get() = getInstance()
    }
}
