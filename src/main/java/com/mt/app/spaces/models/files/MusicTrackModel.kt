/*
 * Shared behaviour of a playable track: lazily loading its album cover bitmap and pushing playback
 * state, position and buffering to the latest activity's audio panel and to AudioCenter.
 * Subclasses supply title, artist, cover address, stream URL, duration and download URL. Cover
 * requests queue in mListeners until one load finishes, then each queued callback receives the
 * same bitmap. Setting state drives the activity: stop or pause stops the track, pending starts a
 * load, and play either ends a pending load or sets the track.
 */
package com.mt.app.spaces.models.files

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.text.TextUtils

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.PJModel
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import org.json.JSONObject

abstract class MusicTrackModel : BaseModel {

    /**
     * Marks that a cover load has started; it is never reset, because once mAlbumPicture is
     * stored, later requests take the cached branch instead.
     */
    private var mLoading: Boolean = false
    /**
     * Keeps a strong reference to the load callback for as long as the model lives.
     */
    private var mTarget: Target? = null
    private val mListeners = ArrayList<(Bitmap) -> Unit>()
    private var mAlbumPicture: Bitmap? = null

    protected var mState = STATE_STOP

    constructor()
    constructor(attributes: JSONObject) : super(attributes)

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super<BaseModel>.clone()
    }

    fun coverLoaded() = mAlbumPicture != null

    /**
     * A cached cover is handed over at once; otherwise the listener waits for the single load, and
     * callers arriving mid-load just join the queue. With an empty cover address, the fallback
     * icon is delivered synchronously inside this call.
     */
    @Synchronized
    fun getAlbumPictureBitmap(listener: (Bitmap) -> Unit) {
        if (mAlbumPicture == null) {
            mListeners.add(listener)
            if (!mLoading) {
                mLoading = true
                mTarget = object : Target {
                    // A failed load goes through the same path with a null bitmap, so listeners
                    // get the ic_music_none image instead.
                    override fun onBitmapFailed(e: Exception, errorDrawable: Drawable) {
                        onBitmapLoaded(null, null)
                    }

                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        mAlbumPicture =
                            bitmap ?: BitmapFactory.decodeResource(SpacesApp.instance.resources, R.drawable.ic_music_none)
                        mListeners.forEach {
                            it.invoke(mAlbumPicture!!)
                        }
                        mListeners.clear()
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                }
                if (TextUtils.isEmpty(cover)) {
                    mTarget!!.onBitmapLoaded(null, null)
                } else {
                    SpacesApp.loadPictureWithCommand(cover!!, mTarget)
                }
            }
        } else {
            listener.invoke(mAlbumPicture!!)
        }
    }

    /**
     * The setter does nothing for an unchanged value. The new state is stored even when there is
     * no activity, but the panel and AudioCenter hear about it only when lastActivity exists.
     */
    open var state: Int
        get() = mState
        set(state) {
            if (state == mState) return
            val oldState = mState
            mState = state
            SpacesApp.instance.lastActivity?.let {
                it.audioCenterExtendedView?.setState(mState)
                when (mState) {
                    STATE_STOP, STATE_PAUSE -> it.stopTrack()
                    // Coming from pending, the track was already set when loading began, so only
                    // the end of the load is reported.
                    STATE_PLAY -> if (oldState == STATE_PENDING) {
                        com.mt.app.spaces.classes.media.AudioCenter.instance.onMusicLoadEnd()
                    } else {
                        it.setTrack(this)
                    }
                    STATE_PENDING -> {
                        com.mt.app.spaces.classes.media.AudioCenter.instance.onMusicLoadStart()
                        it.setTrack(this)
                    }
                }
            }
        }

    /**
     * Position and total reach the panel only while AudioCenter reports this track as playing,
     * whereas AudioCenter itself receives every tick.
     */
    open fun onTimeChangedListener(cur: Int, total: Int) {
        SpacesApp.instance.lastActivity?.let {
            it.audioCenterExtendedView?.let { view ->
                if (com.mt.app.spaces.classes.media.AudioCenter.instance.isPlaying(this)) {
                    view.setTotal(total)
                    view.setPosition(cur)
                }
            }
            com.mt.app.spaces.classes.media.AudioCenter.instance.onTimeChanged(cur, total)
        }
    }

    open fun onBufferingUpdate(percent: Int) {
        SpacesApp.instance.currentActivity?.let { activity ->
            activity.audioCenterExtendedView?.let {
                // Buffered length is duration times percent over 100; for example, 200000 at 40
                // percent gives 80000. A zero duration leaves the panel untouched.
                if (duration != 0L) {
                    it.setBuffered(duration.toInt() * percent / 100)
                }
            }
            com.mt.app.spaces.classes.media.AudioCenter.instance.onBuffering(percent)
        }
    }

    fun onStateChanged(state: Int) {
        this.state = state
    }

    fun show() {
        SpacesApp.instance.lastActivity?.let {
            it.audioCenterExtendedView?.setTrack(this)
            it.setTrack(this)
        }
    }

    abstract val title: String?

    abstract val artist: String?

    abstract val cover: String?

    abstract val url: String?

    abstract val duration: Long

    /**
     * Renamed on the JVM because the cover property already compiles to a getCover returning
     * String.
     */
    @JvmName("getCoverBitmap")
    fun getCover(): Bitmap? {
        return mAlbumPicture
    }

    abstract var downloadURL: String?

    companion object {
        const val STATE_STOP = -1
        const val STATE_PENDING = 0
        const val STATE_PLAY = 1
        const val STATE_PAUSE = 2
        @JvmField
        val CREATOR = PJModel.parcelableCreator<MusicTrackModel>()

    }
}
