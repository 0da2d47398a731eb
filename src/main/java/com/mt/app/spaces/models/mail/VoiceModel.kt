/*
 * Describes a voice message as a music track so the shared audio player can play it, filling its
 * fields from server JSON keys. The model keeps a weak reference to the VoiceView it last created
 * and pushes player state, position and length to it as they change. Starting playback of an
 * unlistened message asks MessagesController to mark it listened, then clears the flag and updates
 * the view on the UI thread. Messages sort with the highest id first.
 */
package com.mt.app.spaces.models.mail

import android.content.Context
import android.util.Log
import android.view.View

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.controllers.MessagesController
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.views.files.IMusicView
import com.mt.app.spaces.views.mail.VoiceView

import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject

class VoiceModel: MusicTrackModel() {
    @ModelField(Contract.DURATION)
    private var mDuration: Long = 0

    @ModelField(Contract.RECEIVED)
    var received: Boolean = false

    @ModelField(Contract.UNLISTENED)
    var unlistened: Boolean = false

    @ModelField(Contract.USER)
    var user: AuthorUserModel? = null

    @ModelField(Contract.URL_MP3)
    var mp3Url: String = ""

    @ModelField(Contract.URL_OGG)
    var oggUrl: String = ""

    @ModelField(Contract.DOWNLOAD_URL)
    private var downloadUrl: String = ""

    @ModelField(Contract.DURATION_STR)
    var durationStr: String = ""

    @ModelField(Contract.WAVEFORM)
    var waveform: String = ""

    @ModelField(Contract.DATE)
    var date: String = ""

    @ModelField(Contract.MD5SUM)
    var md5sum: String = ""

    /**
     * Weak so the model does not keep the view alive; every read goes through get() and skips the
     * update when it returns null.
     */
    private var mView = WeakReference<IMusicView?>(null)

    @ModelField(Contract.SIZE_MP3)
    var sizeMP3: Long = 0

    @ModelField(Contract.SIZE_OGG)
    var sizeOGG: Long = 0

    @ModelField(Contract.ID)
    override var outerId: Int = -1

    @ModelField
    var loadFilePath: String = ""

    val filePath: String
        get() = loadFilePath

    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Milliseconds when set from JSON; onTimeChangedListener later replaces it with the player's
     * total.
     */
    override val duration: Long
        get() = mDuration

    fun setDuration(duration: Long) {
        this.mDuration = duration
    }

    /**
     * Playback uses the MP3 address.
     */
    override val url: String
        get() = mp3Url

    override val cover: String
        get() = ""

    override val artist: String
        get() = ""

    override val title: String
        get() = SpacesApp.s(R.string.voice_message)

    /**
     * Assigning null stores an empty string, so the getter never returns null.
     */
    override var downloadURL: String?
        get() = downloadUrl
        set(value) {
            downloadUrl = value ?: ""
        }

    /**
     * The setter replaces the weak reference and drops any earlier view; display sets it for each
     * new view.
     */
    var view: IMusicView?
        get() = mView.get()
        set(value) {
            mView = WeakReference(value)
        }

    override var state: Int
        get() = super.state
        set(state) {
            super.state = state
            mView.get()?.setState(state)

            // Fires on every change into STATE_PLAY while unlistened is still true, so a repeat
            // play before the server reply sends another request.
            if (state == STATE_PLAY && unlistened) {
                MessagesController.setListened(outerId.toLong()) {
                    // The flag is cleared only inside the reply, so the message stays unlistened
                    // until the callback runs.
                    unlistened = false
                    SpacesApp.runUI { (mView.get() as? VoiceView)?.listen() }
                }
            }
        }

    override fun setAttributes(json: JSONObject): VoiceModel {
        super.setAttributes(json)
        try {
            // For example 2.5 becomes 2500; a non-numeric value throws JSONException, which is
            // logged and leaves the duration as it was before this step.
            if (json.has(Contract.DURATION)) {
                // seconds from the server, stored as milliseconds
                setDuration((json.getDouble(Contract.DURATION) * 1000).toLong())
            }
        } catch (e: JSONException) {
            Log.e("ERROR", "VOICE MODEL $e")
        }

        return this
    }

    override fun display(context: Context): View {
        val view = VoiceView(context)
        // Binds the view first, then stores it so state updates from the player reach this newest
        // view.
        view.setModel(this)
        this.view = view
        return view
    }

    /**
     * Compares only id, waveform and the received and unlistened flags; changes in any other field
     * do not count as a content change.
     */
    override fun areContentsTheSame(o: Any): Boolean {
        if (o !is VoiceModel) {
            return false
        }
        return outerId == o.outerId && waveform == o.waveform && received == o.received && unlistened == o.unlistened
    }

    override fun onTimeChangedListener(cur: Int, total: Int) {
        setDuration(total.toLong())
        // Duration is updated on every callback, but the view moves only while the audio center
        // reports this track as playing.
        if(AudioCenter.instance.isPlaying(this)) {
            mView.get()?.setTotal(total)
            mView.get()?.setPosition(cur)
        }

        super.onTimeChangedListener(cur, total)
    }

    override fun compareTo(other: SortedModel): Int {
        // Sorts by id in descending order: ids 10 and 7 give 7.compareTo(10) = -1, so 10 comes
        // first. If either id is still INIT_ID the two count as equal.
        return if (other is VoiceModel && outerId != INIT_ID && other.outerId != INIT_ID) {
            other.outerId.compareTo(outerId)
        } else {
            0
        }
    }

    object Contract : BaseModel.Contract() {
        const val DURATION = "duration"
        const val RECEIVED = "received"
        const val USER = "user"
        const val UNLISTENED = "unlistened"
        const val URL_MP3 = "url_mp3"
        const val URL_OGG = "url_ogg"
        const val DOWNLOAD_URL = "download_url"
        const val DURATION_STR = "duration_str"
        const val WAVEFORM = "waveform"
        const val DATE = "date"
        const val SIZE_MP3 = "sizeMP3"
        const val SIZE_OGG = "sizeOGG"
        const val ID = "id"
        const val MD5SUM = "md5sum"
    }

    companion object {
        @JvmField
        val CREATOR = PJModel.parcelableCreator<VoiceModel>()
    }
}
