/*
 * Shows and controls one track of AudioCenter. setTrack binds a MusicTrackModel, and the
 * IMusicView callbacks (setState, setPosition, setTotal, setBuffered) then mirror its playback
 * onto the play button and seek bar. Input goes back the other way: the play button toggles the
 * bound track, the close button pauses and hides, and user drags on the bar seek. Clicks and drags
 * do nothing until a track is bound. setPosition and setTotal return the view, so their calls can
 * be chained.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.views.files.IMusicView

/**
 * The extended player over the playlist: title and artist of the current track, play/pause, a
 * seek bar with the buffered part, and a close button that pauses the track and hides the
 * player.
 */
class AudioCenterExtendedView(context: Context) : RelativeLayout(context), View.OnClickListener,
    SeekBar.OnSeekBarChangeListener, IMusicView {

    private val mTitleView: TextView
    private val mArtistView: TextView
    private val mPlayButton: ImageView
    private val mCloseButton: ImageView
    private val mSeekBar: SeekBar
    /**
     * The track that clicks and seeks act on; setTrack compares a new track with it using ==.
     */
    private var mTrackModel: MusicTrackModel? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.audio_center_extended, this, true)
        mTitleView = findViewById(R.id.title)
        mTitleView.setTextColor(SpacesApp.c(R.color.colorBlack))
        mArtistView = findViewById(R.id.content)
        mArtistView.setTextColor(SpacesApp.c(R.color.colorBlack))
        mPlayButton = findViewById(R.id.btnPlay)
        mPlayButton.setOnClickListener(this)
        mCloseButton = findViewById(R.id.btnRemove)
        mCloseButton.setOnClickListener(this)
        mSeekBar = findViewById(R.id.seekBar)
        mSeekBar.setOnSeekBarChangeListener(this)
        // The view starts stopped, so it shows the play icon and an empty bar before any track is
        // bound.
        setState(MusicTrackModel.STATE_STOP)
    }

    /**
     * The same instance again changes nothing; null keeps what is shown.
     */
    fun setTrack(track: MusicTrackModel?) {
        if (track == mTrackModel) return
        mTrackModel = track
        if (track != null) {
            mTitleView.text = track.title
            mArtistView.text = track.artist
            // The progress of the previous track is cleared here; otherwise it would stay on the
            // bar until the first setPosition for the new track.
            mSeekBar.progress = 0
            mSeekBar.secondaryProgress = 0
            setState(track.state)
        }
    }

    override fun onClick(v: View) {
        val track = mTrackModel ?: return
        when (v.id) {
            R.id.btnPlay -> AudioCenter.instance.toggle(track)
            // The close button pauses before hiding, then hides the audioContainer of the current
            // activity when that activity is an AppActivity.
            R.id.btnRemove -> {
                AudioCenter.instance.pause()
                AudioCenter.instance.hideExtended()
                (SpacesApp.instance.currentActivity as? com.mt.app.spaces.activities.AppActivity)
                    ?.audioContainer?.visibility = GONE
            }
        }
    }

    /**
     * -1 and 2 show the play icon, 0 and 1 the pause icon; other states leave it unchanged.
     */
    override fun setState(state: Int) {
        val resource = when (state) {
            MusicTrackModel.STATE_STOP, MusicTrackModel.STATE_PAUSE -> R.drawable.ic_audioplayer_play
            MusicTrackModel.STATE_PENDING, MusicTrackModel.STATE_PLAY -> R.drawable.ic_audioplayer_pause
            else -> return
        }
        mPlayButton.setImageResource(resource)
        // Only stop clears the bar; pause keeps the position shown.
        if (state == MusicTrackModel.STATE_STOP) {
            mSeekBar.progress = 0
            mSeekBar.secondaryProgress = 0
        }
    }

    override fun setPosition(position: Int): AudioCenterExtendedView = this.apply {
        mSeekBar.progress = position
    }

    override fun setTotal(total: Int): AudioCenterExtendedView = this.apply {
        // Progress values are read against this max. For example, with total 200, a position of 50
        // fills a quarter of the bar.
        mSeekBar.max = total
    }

    override fun setBuffered(position: Int) {
        mSeekBar.secondaryProgress = position
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only the user's drags seek; progress set by setPosition also lands here.
        if (fromUser) {
            // progress is in the units of setTotal's max and is passed on unchanged.
            mTrackModel?.let { AudioCenter.instance.setPosition(it, progress) }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
