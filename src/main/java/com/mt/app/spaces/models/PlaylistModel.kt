/*
 * Holds a list of music tracks built from JSON, pages more tracks from the API for "api"
 * playlists, shuffles while keeping the natural order, and hands tracks to a bound audio service
 * for playback. The JSON constructor parses the list into SiteTrackModel entries, and load appends
 * MusicModel entries until a page adds nothing. Playback goes through one AudioServiceConnection
 * and one weak service reference, both held in the companion object and shared by every instance.
 * playTrack binds on first use and stores the track and list in the connection, which plays them
 * once onServiceConnected fires; stopService unbinds and clears the reference.
 */
package com.mt.app.spaces.models

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcelable
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.interfaces.IAudioService
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.MusicModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.models.files.SiteTrackModel
import com.mt.app.spaces.utils.AudioServiceGetter
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Random
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Suppress("BooleanMethodIsAlwaysInverted")
class PlaylistModel: BaseModel {
    @ModelField(json = Contract.LIST)
    private var mList: String? = null

    @ModelField(json = Contract.TYPE)
    private var mType: String? = null

    @ModelField(json = Contract.ID)
    override var outerId = 0

    /**
     * Set once an API page adds no tracks; countForAdapter then stops reserving an extra row, and
     * shuffle no longer loads before shuffling.
     */
    private var noMoreTracks = false

    fun getTracks(): ArrayList<MusicTrackModel> {
        return tracks
    }

    fun setTracks(newTracks: ArrayList<MusicTrackModel>) {
        tracks = newTracks
    }

    private var tracks = ArrayList<MusicTrackModel>()

    @ModelField(json = Contract.OPTIONS)
    var options: PlaylistOptionsModel? = null

    private var isShuffledFlag = false

    /**
     * Copy of the order taken before the first shuffle; restoreNatural swaps it back in.
     */
    private var naturalTracks: ArrayList<MusicTrackModel>? = null

    constructor(): super()

    constructor(attrs: JSONObject): super(attrs) {
        updateTracks()
    }

    /**
     * Parse errors are swallowed, so entries parsed before a malformed one stay in the list and
     * the rest are dropped.
     */
    private fun updateTracks() {
        if (mList != null) {
            try {
                val arr =  JSONArray(mList)
                for (i in 0 until arr.length()) {
                    tracks.add(SiteTrackModel(arr.getJSONObject(i)))
                }
            } catch (ignored: JSONException) {

            }
        }
    }

    fun addTrack(pos: Int, track: MusicTrackModel) {
        tracks.add(pos, track)
    }

    fun addTrack(track: MusicTrackModel) {
        tracks.add(track)
    }

    val count: Int
        get() = tracks.size

    /**
     * Reserves one extra slot while more tracks may still load, e.g. 10 tracks with noMoreTracks
     * false gives 11.
     */
    val countForAdapter: Int
        get() = tracks.size + if (!noMoreTracks) 1 else 0

    fun getTrack(pos: Int): MusicTrackModel? {
        // Positions out of range, including negatives, return null instead of throwing.
        return if (tracks.size > pos && pos >= 0)
            tracks[pos]
        else
            null
    }

    fun isPlaying(track: MusicTrackModel?): Boolean {
        val audio = serviceRef.get()
        // Returns false when no service is referenced; a null track throws only when a service is
        // present.
        return audio?.isPlaying(track!!) ?: false
    }

    fun isShuffled(): Boolean {
        return isShuffledFlag
    }

    fun setShuffled(shuffled: Boolean) {
        isShuffledFlag = shuffled
    }

    @JvmOverloads
    fun load(onLoad: Command, count: Int = LOAD_LIMIT) {
        // Only the "api" type requests anything; "const" and any other type value return without
        // calling onLoad.
        when (mType) {
            Type.CONST -> {
                // constant playlists have nothing more to load
            }

            Type.API -> {
                val params = ApiParams()
                try {
                    var method: String? = null
                    // options must be set for API playlists. Array values are joined with commas,
                    // e.g. ["a","b"] becomes "a,b", and the "method" key is taken out as the API
                    // method name instead of being sent as a parameter.
                    val requestParams = options!!.paramsObj()
                    val iterator = requestParams.keys()
                    while (iterator.hasNext()) {
                        val key = iterator.next()
                        val values = requestParams.optJSONArray(key)
                        var strParam: String
                        var value: String
                        if (values != null) {
                            // array parameters are sent as a comma-separated list
                            strParam = ""
                            for (i in 0 until values.length()) {

                                value = values.getString(i)
                                if (i != 0) {
                                    strParam += ","
                                }
                                strParam += value
                            }

                            params.put(key, strParam)
                        } else if ("method" == key) {
                            method = requestParams.getString(key)
                        } else {
                            strParam = requestParams.getString(key)
                            params.put(key, strParam)
                        }
                    }

                    params.put("Mode", 6)
                    // The offset continues after tracks already held: with offset 0 and 10 tracks
                    // loaded, the request starts at 10 and asks for count more.
                    params.put("O", options!!.offset + tracks.size)
                    params.put("L", count)
                    // Without a "method" key no request is sent and onLoad never runs.
                    if (method != null) {
                        ApiQuery.post(ApiQuery.getAction("api/" + options!!.prefix), method, params)
                                .onSuccess { controller, response ->
                                    val arr = response.getJSONArray("widgets")

                                    val length = tracks.size
                                    for (i in 0 until arr.length()) {
                                        tracks.add(MusicModel(arr.getJSONObject(i)))
                                    }

                                    // A page that adds nothing marks the end of the list.
                                    if (length == tracks.size) {
                                        noMoreTracks = true
                                    }

                                    onLoad.execute()

                                    var newParams: JSONObject
                                    // plainParams from the response are merged into the stored
                                    // params after onLoad has run, so they only affect the next
                                    // load call.
                                    if (response.has("plainParams") && !response.isNull("plainParams")) {
                                        newParams = options!!.paramsObj()
                                        val plainParams = response.getJSONObject("plainParams")
                                        val keys = plainParams.keys()
                                        while (keys.hasNext()) {
                                            val key = keys.next()
                                            newParams.put(key, plainParams.getString(key))
                                        }

                                        options!!.params = newParams.toString()
                                    }
                                }
                                .onFailure { _, _ -> }
                                .execute()
                    }
                } catch (ignored: JSONException) {

                }
            }
        }
    }

    fun noMoreTracks(): Boolean {
        return noMoreTracks
    }

    fun pause(track: MusicTrackModel) {
        // Only a playing or pending track is paused, and only once the service has been bound.
        if (track.state != MusicTrackModel.STATE_PLAY && track.state != MusicTrackModel.STATE_PENDING) {
            return
        }

        if (mAudioBound) {
            val audio = serviceRef.get()
            audio?.pause(track)
        }
    }

    fun playTrack(pos: Int) {
        val track = getTrack(pos) ?: return

        // A track that is already playing or pending is left alone so it does not restart.
        if (track.state == MusicTrackModel.STATE_PENDING ||
                track.state == MusicTrackModel.STATE_PLAY) {
            return
        }

        // First play binds the service; the connection keeps this track and the tracks list
        // itself, not a copy, and plays them on connect. mAudioBound is set only when bindService
        // returns true.
        if (!mAudioBound) {
            mConnection.setAudio(track)
            mConnection.setList(tracks)
            val serviceIntent = Intent(SpacesApp.getInstance(),
                    AudioServiceGetter.getServiceClass())
            if (SpacesApp.getInstance().bindService(serviceIntent, mConnection,
                    Context.BIND_AUTO_CREATE)) {
                mAudioBound = true
            }
        } else {
            val audio = serviceRef.get()
            // Bound but not connected yet, or disconnected: update the pending track so the next
            // onServiceConnected plays the latest choice.
            if (audio == null) {
                mConnection.setAudio(track)
                mConnection.setList(tracks)
            }
            audio?.setList(tracks)
            audio?.play(track)
        }

        track.show()
    }

    /**
     * Acts only after a shuffle saved the natural order; tracks added after that shuffle are not
     * in the saved copy and disappear.
     */
    fun restoreNatural() {
        if (naturalTracks != null) {
            tracks = naturalTracks!!
            naturalTracks = null
            isShuffledFlag = false
        }
    }

    fun setPosition(track: MusicTrackModel?, position: Int) {
        val audio = serviceRef.get()
        audio?.setPosition(track!!, position)
    }

    fun shuffle() {
        // Shuffles at once when nothing more can load; otherwise first loads up to
        // SHUFFLE_LOAD_LIMIT more tracks and shuffles in the callback. The natural order is saved
        // only on the first shuffle, so repeated shuffles keep the original.
        if (noMoreTracks || Type.CONST == mType) {
            if (!isShuffledFlag) {
                naturalTracks = ArrayList(tracks)
            }

            Collections.shuffle(tracks, Random(System.currentTimeMillis()))
            AudioCenter.getInstance().onShuffle()
            isShuffledFlag = true
        } else {
            load(object: Command() {
                override fun execute() {
                    if (!isShuffled()) {
                        naturalTracks = ArrayList(tracks)
                    }

                    Collections.shuffle(tracks, Random(System.currentTimeMillis()))
                    AudioCenter.getInstance().onShuffle()
                    setShuffled(true)
                }
            }, SHUFFLE_LOAD_LIMIT)
        }
    }


    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    fun trackPosition(track: MusicTrackModel): Int {
        return tracks.indexOf(track)
    }

    class AudioServiceConnection: ServiceConnection {
        private var mAudio: MusicTrackModel? = null
        private var mList = ArrayList<MusicTrackModel>()

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as AudioServiceGetter.AudioBinder
            // Replaces the shared reference, so every playlist sees this service.
            serviceRef = WeakReference(binder.service)

            if (mAudio != null) {
                serviceRef.get()?.setList(mList)
                serviceRef.get()?.play(mAudio!!)
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Clears the reference but leaves mAudioBound true, so playTrack keeps storing the
            // pending track in the connection.
            serviceRef = WeakReference(null)
        }

        fun setAudio(mAudio: MusicTrackModel) {
            this.mAudio = mAudio
        }

        fun setList(list: ArrayList<MusicTrackModel>) {
            this.mList = list
        }
    }

    object Type {
        const val CONST = "const"
        const val API = "api"
    }

    object Contract: BaseModel.Contract() {
        const val LIST = "playlist"
        const val ID = "uniqId"
        const val OPTIONS = "options"
        const val TYPE = "type"
    }

    companion object {
        var LOAD_LIMIT = 10

        var SHUFFLE_LOAD_LIMIT = 100

        /**
         * Companion state shared by all playlists: one binding flag and one connection for the
         * app.
         */
        private var mAudioBound = false
        private var mConnection: AudioServiceConnection
        var serviceRef = WeakReference<IAudioService?>(null)
            private set
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()

        @JvmStatic
        fun getWithTrack(track: MusicTrackModel): PlaylistModel {
            val list = getEmpty()
            list.addTrack(0, track)
            return list
        }

        fun getEmpty(): PlaylistModel {
            return PlaylistModel().apply {
                mType = Type.CONST
                // A new constant playlist gets a random id from 0 to 999999.
                outerId = PJModel.sRandom.nextInt(1000000)
            }
        }

        fun getWithTrackList(trackList: List<MusicTrackModel>): PlaylistModel {
            val list = PlaylistModel.getEmpty()
            for (track in trackList) {
                list.addTrack(track)
            }

            return list
        }

        /**
         * Unbinds only when bound, but always clears the reference and the flag.
         */
        fun stopService() {
            if (mAudioBound) {
                SpacesApp.getInstance().unbindService(mConnection)
            }

            serviceRef = WeakReference(null)
            mAudioBound = false
        }

        init {
            mConnection = AudioServiceConnection()
        }
    }
}
