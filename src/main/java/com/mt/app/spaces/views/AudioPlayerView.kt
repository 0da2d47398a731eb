/*
 * Displays one music track as a player row: title, artist, a "position/total" text, a seek bar, a
 * pending spinner, and play and download buttons. setAudio loads a track's fields and state. After
 * that, playback code drives the view through the IMusicView setters setPosition, setTotal,
 * setBuffered and setState. Stored position and total are 1000 times finer than the seek bar's
 * steps, so values are divided by 1000 going into the bar and multiplied back coming out. Pressing
 * play only posts the track through Observation, and dragging the seek bar sends the new step
 * straight to AudioCenter.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.models.files.MusicModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.views.files.IMusicView

class AudioPlayerView : RelativeLayout,
    View.OnClickListener,
    SeekBar.OnSeekBarChangeListener,
    IMusicView {
    var audio: MusicModel? = null
        private set

    /**
     * Current position and total, in units 1000 times finer than the seek bar's steps.
     */
    private var mPosition: Long = 0
    private var mTotal: Long = 0
    private lateinit var mTitleView: TextView
    private lateinit var mDurationView: TextView
    private lateinit var mArtistView: TextView
    private lateinit var mSeekBar: SeekBar
    private lateinit var mProgressView: ProgressBar
    private lateinit var mPlayView: ImageView
    private lateinit var mDownloadView: ImageView

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.audio_player, this, true)
        mSeekBar = findViewById(R.id.seekBar)
        mTitleView = findViewById(R.id.title)
        mArtistView = findViewById(R.id.artist)
        mDurationView = findViewById(R.id.duration)
        mProgressView = findViewById(R.id.progressBar)
        mPlayView = findViewById(R.id.play)
        isClickable = false
        // Fills the text and seek bar with zeros before any track is set.
        setDuration()
        mPlayView.setOnClickListener(this)
        mSeekBar.setOnSeekBarChangeListener(this)
        // Starts in the stopped look: play icon, seek bar disabled, spinner hidden.
        setState(MusicTrackModel.STATE_STOP)
        // The same tint goes on the seek bar progress and both spinner drawables. SRC_ATOP colors
        // only the pixels the drawable already draws.
        mSeekBar.progressDrawable.setColorFilter(
            resources.getColor(R.color.audio_progress_bar),
            PorterDuff.Mode.SRC_ATOP
        )
        mProgressView.progressDrawable.setColorFilter(
            resources.getColor(R.color.audio_progress_bar),
            PorterDuff.Mode.SRC_ATOP
        )
        mProgressView.indeterminateDrawable.setColorFilter(
            resources.getColor(R.color.audio_progress_bar),
            PorterDuff.Mode.SRC_ATOP
        )
        mDownloadView = findViewById(R.id.download);
    }

    fun setTitle(s: CharSequence?): AudioPlayerView {
        mTitleView.text = s
        return this
    }

    fun setArtist(s: CharSequence?): AudioPlayerView {
        mArtistView.text = s
        return this
    }

    override fun setPosition(position: Int): AudioPlayerView {
        // An unchanged value returns early, so repeated updates skip redrawing the text and seek
        // bar.
        if (mPosition == position.toLong()) return this
        mPosition = position.toLong()
        setDuration()
        return this
    }

    override fun setTotal(total: Int): AudioPlayerView {
        if (mTotal == total.toLong()) return this
        mTotal = total.toLong()
        setDuration()
        return this
    }

    private fun setDuration() {
        setDuration(true)
    }

    /**
     * withSeekBar false refreshes only the text, which keeps the bar from being overwritten during
     * a drag. Example: mTotal 185000 and mPosition 42000 give max 185 and progress 42. Integer
     * division drops the remainder, so 42999 also gives 42.
     */
    private fun setDuration(withSeekBar: Boolean) {
        mDurationView.text =
            Toolkit.secondsToString(mPosition) + "/" + Toolkit.secondsToString(mTotal)
        if (withSeekBar) {
            mSeekBar.max = (mTotal / 1000L).toInt()
            mSeekBar.progress = (mPosition / 1000L).toInt()
        }
    }

    override fun setBuffered(position: Int) {
        // Uses the same division by 1000 as setDuration, so the buffered mark lines up with the
        // main progress.
        mSeekBar.secondaryProgress = (position / 1000)
    }

    fun setAudio(track: MusicModel) {
        audio = track
        if (track != null) {
            // Only the total comes from the track. The position keeps its previous value unless
            // setState below is STATE_STOP, which resets it to 0.
            mTotal = track.duration.toLong()
            setArtist(track.artist)
            setTitle(track.title)
            setDuration()
            setState(track.state)

            // The click looks up the current activity at click time and acts only when it is a
            // MailDialogActivity. It saves the track's uri under its title plus ".mp3"; anywhere
            // else the click does nothing.
            mDownloadView.setOnClickListener {
                val activity = SpacesApp.instance.getCurrentActivity();
                if (SpacesApp.instance.getCurrentActivity() is MailDialogActivity) {
                    val mailDialogActivity = activity as MailDialogActivity
                    mailDialogActivity.downloadFile(track.uri, track.title + ".mp3");
                }
            }
        }
    }

    override fun onClick(view: View) {
        if (audio == null) return
        if (view.id == R.id.play) {
            // The view does not start playback itself. It posts ACTION_PLAY_MUSIC with the track
            // and relies on the player calling setState back.
            Observation.getInstance().post(Observation.ACTION_PLAY_MUSIC, audio)
        }
    }

    override fun setState(state: Int) {
        // Stopping resets the position to 0 and clears the buffered mark, so the bar returns to
        // empty.
        if (state == MusicTrackModel.STATE_STOP) {
            mPosition = 0
            setDuration(true)
            mSeekBar.secondaryProgress = 0
            mPlayView.setImageResource(R.drawable.ic_audioplayer_play)
        } else if (state == MusicTrackModel.STATE_PENDING || state == MusicTrackModel.STATE_PLAY) {
            mPlayView.setImageResource(R.drawable.ic_audioplayer_pause)
        } else if (state == MusicTrackModel.STATE_PAUSE) {
            mPlayView.setImageResource(R.drawable.ic_audioplayer_play)
        }
        // Seeking is disabled only when stopped. While pending, the bar becomes INVISIBLE and the
        // spinner takes its place; INVISIBLE keeps the layout space.
        mSeekBar.setEnabled(state != MusicTrackModel.STATE_STOP)
        mSeekBar.visibility = if (state == MusicTrackModel.STATE_PENDING) INVISIBLE else VISIBLE
        mProgressView.visibility =
            if (state == MusicTrackModel.STATE_PENDING) VISIBLE else INVISIBLE
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only user drags with a track set reach AudioCenter. Progress set from setDuration
        // arrives with fromUser false, so code updates do not loop back. audio must be a
        // MusicTrackModel here.
        if (fromUser && audio != null) {
            AudioCenter.getInstance().setPosition(audio as MusicTrackModel, progress)
            // Example: dragging to step 42 sets mPosition to 42000 and refreshes only the text.
            mPosition = progress * 1000L
            setDuration(false)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
