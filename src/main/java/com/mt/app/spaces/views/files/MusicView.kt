/*
 * Shows an audio attachment as a player row and keeps it in step with playback. The constructor's
 * type picks one of two layouts and decides which title, cover and counter views exist. setModel
 * binds a track to the text, cover, counters and buttons. Playback callbacks (setPosition,
 * setTotal, setState, setBuffered) then update the duration text and seek bar. mPosition and
 * mTotal are stored at 1000 times the seek-bar scale, so setDuration divides by 1000 and
 * onProgressChanged multiplies back. setModel must run before any callback that reaches
 * setDuration, because setDuration dereferences mMusicModel with !!.
 */
package com.mt.app.spaces.views.files

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp.Companion.c
import com.mt.app.spaces.SpacesApp.Companion.d
import com.mt.app.spaces.SpacesApp.Companion.loadPictureInView
import com.mt.app.spaces.SpacesApp.Companion.runUI
import com.mt.app.spaces.SpacesApp.Companion.s
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.FileActivity
import com.mt.app.spaces.activities.main.commands.DownloadCommand
import com.mt.app.spaces.classes.PermissionUtils
import com.mt.app.spaces.classes.Toolkit.dpToPx
import com.mt.app.spaces.classes.Toolkit.microsecondsToString
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.models.files.MusicModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.CorneredImageView

@SuppressLint("ViewConstructor")
class MusicView @JvmOverloads constructor(context: Context, private val mType: Int = TYPE.NORMAL) : BaseFileView(context),
    View.OnClickListener, OnSeekBarChangeListener, IMusicView {
    private val mSeekBar: SeekBar
    private val mDownloadButton: AppCompatImageView
    private val mCopyButton: AppCompatImageView
    private val mDurationView: TextView
    /**
     * Stays null until setModel assigns model.audio.
     */
    private var mMusicModel: MusicTrackModel? = null
    /**
     * Current position, at 1000 times seek-bar units; setState(STATE_STOP) resets it to 0.
     */
    private var mPosition: Long = 0
    private var mTotal: Long = 0
    /**
     * This and the next four views are looked up only when the type is not MINIMIZED, so they stay
     * null for minimized rows.
     */
    private var mTitleView: TextView? = null
    private var mCoverView: CorneredImageView? = null
    private var mViewsView: TextView? = null
    private var mCommentsView: TextView? = null
    private var mSharesView: TextView? = null
    val playButton: AppCompatImageView
    private val mAll: ViewGroup
    /**
     * When true, the copy button deletes copiedFileId instead of copying; both values change only
     * inside the FilesController callbacks.
     */
    internal var copy2meState = false
    internal var copiedFileId = -1

    /**
     * A stopped track shows its total length, any other state shows the elapsed position. For
     * example, mTotal 185000000 and mPosition 60000000 give a seek-bar max of 185000 and progress
     * of 60000.
     */
    private fun setDuration(withSeekBar: Boolean) {
        runUI {
            // state -1 means the track is stopped
            if (mMusicModel!!.state == MusicTrackModel.STATE_STOP) {
                mDurationView.text = microsecondsToString(mTotal)
            } else {
                mDurationView.text = microsecondsToString(mPosition)
            }
            // A user drag passes false so the bar is not reset while the finger is still on it.
            if (withSeekBar) {
                mSeekBar.max = (mTotal / 1000).toInt()
                mSeekBar.progress = (mPosition / 1000).toInt()
            }
        }
    }

    private fun setDuration() {
        setDuration(true)
    }

    override fun onClick(v: View) {
    }

    /**
     * Only user drags are forwarded, so the progress that setDuration sets with fromUser false
     * does not loop back into AudioCenter. A drag to 30000 sets mPosition to 30000000.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser && mMusicModel != null) {
            AudioCenter.instance.setPosition(mMusicModel, progress)
            mPosition = progress.toLong() * 1000
            setDuration(false)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }

    fun setBackground(background: Int) {
        mAll.background = d(background)
    }

    override fun setBackground(background: Drawable) {
        mAll.background = background
    }

    /**
     * The value goes straight into the seek bar without scaling, so it must already be in seek-bar
     * units.
     */
    override fun setBuffered(position: Int) {
        mSeekBar.secondaryProgress = position
    }

    /**
     * If a different track (by outerId) replaces a MusicModel, that old model's view link is
     * cleared so it stops updating this row. model.audio must be non-null here because the lines
     * below use !!.
     */
    fun setModel(model: AttachModel.MusicAttachModel) {
        if (mMusicModel != null && mMusicModel!!.outerId != model.outerId && mMusicModel is MusicModel) {
            (mMusicModel as MusicModel).setView(null)
        }
        mMusicModel = model.audio
        mTotal = mMusicModel!!.duration * 1000L
        // Shows "artist - title" when an artist is present, otherwise just the title. EXTENDED
        // rows overwrite this later with a coloured version.
        if (mType != TYPE.MINIMIZED) {
            mTitleView!!.text =
                if (TextUtils.isEmpty(mMusicModel!!.artist)) mMusicModel!!.title else "" + (if (!TextUtils.isEmpty(
                        mMusicModel!!.artist
                    )
                ) mMusicModel!!.artist + " - " else "") + mMusicModel!!.title
        }
        // On Android S and later the download starts directly; on older versions it runs only
        // after the write-storage permission check succeeds.
        mDownloadButton.setOnClickListener {
            val audio: MusicModel? = model.audio
            if (audio != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    DownloadCommand(context as AppActivity, Uri.parse(audio.downloadURL)).execute()
                } else {
                    PermissionUtils.doWithPermissionCheck(
                        context as AppActivity,
                        Const.PERMISSION_CASE.DOWNLOAD_FILE,
                        listOf("android.permission.WRITE_EXTERNAL_STORAGE"),
                        DownloadCommand(context as AppActivity, Uri.parse(audio.downloadURL))
                    )
                }
            }
        }
        if (mType == TYPE.EXTENDED) {
            // For example, artist "A", title "Song" and ext "mp3" give "A - Song.mp3". The span
            // starts at length minus ext length minus 1, so only ".mp3" is coloured.
            val text =
                "" + (if (!TextUtils.isEmpty(mMusicModel!!.artist)) mMusicModel!!.artist + " - " else "") + mMusicModel!!.title + "." + model.ext
            val span = SpannableString(text)
            span.setSpan(
                ForegroundColorSpan(c(R.color.channel)),
                span.length - model.ext!!.length - 1,
                span.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            mTitleView!!.text = span
            // A MusicModel's preview picture URL takes priority; otherwise the album bitmap is
            // loaded asynchronously and applied only if it is non-null.
            val previewPictureModel =
                if (mMusicModel is MusicModel) (mMusicModel as MusicModel).previewPictureModel else null
            if (previewPictureModel != null) {
                loadPictureInView(previewPictureModel.url!!, mCoverView)
            } else {
                mMusicModel!!.getAlbumPictureBitmap { bitmap ->
                    if (bitmap != null && mCoverView != null) {
                        mCoverView!!.setImageBitmap(bitmap)
                    }
                }
            }
            // The views counter becomes INVISIBLE and keeps its space when it is zero, while the
            // comments and shares counters become GONE.
            if (model.audio!!.downloadsCnt > 0) {
                if (mViewsView != null) {
                    mViewsView!!.text = model.audio!!.downloadsCnt.toString()
                }
                if (mViewsView != null) {
                    mViewsView!!.contentDescription =
                        s(R.string.views_is, model.audio!!.downloadsCnt)
                }
                if (mViewsView != null) {
                    mViewsView!!.visibility = VISIBLE
                }
            } else {
                if (mViewsView != null) {
                    mViewsView!!.visibility = INVISIBLE
                }
            }
            if (model.audio!!.commentsCnt > 0) {
                if (mCommentsView != null) {
                    mCommentsView!!.text = model.audio!!.commentsCnt.toString()
                }
                if (mCommentsView != null) {
                    mCommentsView!!.contentDescription =
                        s(R.string.comment_is, model.audio!!.commentsCnt)
                }
                if (mCommentsView != null) {
                    mCommentsView!!.visibility = VISIBLE
                }
            } else {
                if (mCommentsView != null) {
                    mCommentsView!!.visibility = GONE
                }
            }
            if (model.audio!!.sharesCnt > 0) {
                mSharesView!!.text = model.audio!!.sharesCnt.toString()
                if (mSharesView != null) {
                    mSharesView!!.contentDescription =
                        s(R.string.share_is, model.audio!!.sharesCnt)
                }
                mSharesView!!.visibility = VISIBLE
            } else {
                mSharesView!!.visibility = GONE
            }
            // The copy button acts as a toggle: the first tap copies the track and records the
            // returned file id, and the next tap deletes that copy. The button is shown only for
            // MUSIC items.
            if (model.type == ObjectConst.TYPE.MUSIC) {
                mCopyButton.setOnClickListener {
                    if (copy2meState) {
                        FilesController.delete(ObjectConst.TYPE.MUSIC, copiedFileId, object : Command() {
                            override fun execute() {
                                copy2meState = false
                            }
                        })
                    } else {
                        FilesController.copy2me(0, 0,
                            model.type,
                            model.audio!!.outerId, "", false) { fileId, _ ->
                            copiedFileId = fileId
                            copy2meState = true
                        }
                    }
                }
                mCopyButton.visibility = VISIBLE
            } else {
                mCopyButton.visibility = GONE
            }
        }
        // After binding, the duration text, seek bar and play button are refreshed from the new
        // model's own state.
        setDuration()
        setState(mMusicModel!!.state)
        // Tapping the row opens the file screen only when the attachment has a URL.
        setOnClickListener {
            if (!TextUtils.isEmpty(model.url)) {
                FileActivity.start(context, model, null)
            }
        }
    }

    /**
     * Repeated ticks with the same value return early, so no UI work is posted for them.
     */
    override fun setPosition(position: Int): MusicView = this.apply {
        if (mPosition == position.toLong()) {
            return@apply
        }
        mPosition = position.toLong()
        setDuration()
    }

    /**
     * PENDING is drawn like PLAY, with the pause icon. STOP also resets the position and the
     * buffered bar to zero.
     */
    override fun setState(state: Int) {
        when (state) {
            MusicTrackModel.STATE_PAUSE -> {
                playButton.setImageResource(R.drawable.ic_audioplayer_play)
                playButton.contentDescription = s(R.string.audio_player_play)
            }
            MusicTrackModel.STATE_STOP -> {
                mPosition = 0
                setDuration()
                mSeekBar.secondaryProgress = 0
                playButton.setImageResource(R.drawable.ic_audioplayer_play)
                playButton.contentDescription = s(R.string.audio_player_play)
            }
            MusicTrackModel.STATE_PENDING, MusicTrackModel.STATE_PLAY -> {
                playButton.setImageResource(R.drawable.ic_audioplayer_pause)
                playButton.contentDescription = s(R.string.audio_player_stop)
            }
        }
        // While stopped, the seek bar cannot be dragged and its thumb is hidden with alpha 0.
        // mutate() keeps this alpha change from reaching other users of the same thumb drawable.
        // Any state other than STOP, including unknown ones, re-enables the bar.
        if (state == MusicTrackModel.STATE_STOP) {
            mSeekBar.isEnabled = false
            mSeekBar.thumb.mutate().alpha = 0
        } else {
            mSeekBar.isEnabled = true
            mSeekBar.thumb.mutate().alpha = 255
        }
    }

    /**
     * Returns early when the total is unchanged; otherwise it stores the new total and redraws the
     * duration and seek-bar max.
     */
    override fun setTotal(total: Int): MusicView = this.apply {
        if (mTotal == total.toLong()) {
            return@apply
        }
        mTotal = total.toLong()
        setDuration()
    }

    fun showDownload() {
        mDownloadButton.visibility = VISIBLE
    }

    /**
     * MINIMIZED uses the small layout with no title, cover or counters. EXTENDED adds the cover,
     * counters, download and copy buttons.
     */
    object TYPE {
        const val NORMAL = 0
        const val EXTENDED = 1
        const val MINIMIZED = 2
    }

    /**
     * Runs after the property initialisers, so mType is already set when the layout is chosen.
     * Every lateinit-style val must be assigned here, with mAll last.
     */
    init {
        val inflater = LayoutInflater.from(context)
        if (mType == TYPE.MINIMIZED) {
            inflater.inflate(R.layout.music_view_minimized, this, true)
        } else {
            inflater.inflate(R.layout.music_view, this, true)
        }
        mSeekBar = findViewById(R.id.seekBar)
        mSeekBar.setOnSeekBarChangeListener(this)
        mSeekBar.secondaryProgress = 0
        mSeekBar.setLayerType(LAYER_TYPE_SOFTWARE, null)
        // Adds 8dp of horizontal padding so the thumb is not clipped at either end of the bar.
        mSeekBar.setPadding(dpToPx(8), 0, dpToPx(8), 0)
        playButton = findViewById(R.id.play)
        mDownloadButton = findViewById(R.id.download)
        mCopyButton = findViewById(R.id.copy2me)
        mDurationView = findViewById(R.id.duration)
        if (mType != TYPE.MINIMIZED) {
            mTitleView = findViewById(R.id.title)
            mCoverView = findViewById(R.id.cover)
            mViewsView = findViewById(R.id.views)
            mCommentsView = findViewById(R.id.comments)
            mSharesView = findViewById(R.id.shares)
            if (mType == TYPE.EXTENDED) {
                mCoverView!!.visibility = VISIBLE
                val icViews = d(R.drawable.ic_views)
                // setCompoundDrawables uses the drawable's bounds as given, so each icon is sized
                // here to 16dp by 16dp. mutate() keeps the bounds and the shares colour filter off
                // the shared drawable copies.
                icViews.mutate().setBounds(0, 0, dpToPx(16), dpToPx(16))
                mViewsView!!.setCompoundDrawables(icViews, null, null, null)
                val icComm = d(R.drawable.ic_comments)
                icComm.mutate().setBounds(0, 0, dpToPx(16), dpToPx(16))
                mCommentsView!!.setCompoundDrawables(icComm, null, null, null)
                val icShares = d(R.drawable.ic_shared)
                icShares.mutate().setBounds(0, 0, dpToPx(16), dpToPx(16))
                icShares.colorFilter =
                    PorterDuffColorFilter(c(R.color.gray_icon), PorterDuff.Mode.SRC_ATOP)
                mSharesView!!.setCompoundDrawables(icShares, null, null, null)
                mDownloadButton.visibility = VISIBLE
                mCopyButton.visibility = VISIBLE
                // In EXTENDED rows the duration text loses its right margin.
                val params = mDurationView.layoutParams as RelativeLayout.LayoutParams
                params.rightMargin = 0
                mDurationView.layoutParams = params
            } else {
                mDurationView.layoutParams =
                    mDurationView.layoutParams as RelativeLayout.LayoutParams
            }
        }
        mAll = findViewById(R.id.all)
    }
}
