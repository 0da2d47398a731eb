package com.mt.app.spaces.models.files

import android.net.Uri
import android.os.Parcelable
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.files.IMusicView
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * A music file of the site (type 6), as a track of the player: its artist, title and length (in
 * milliseconds), its cover, the address it is played and downloaded from, and its counters.
 */
class MusicModel : MusicTrackModel {
    object Contract : BaseModel.Contract() {
        const val ID = "nid"
        const val TYPE = "type"
        const val TITLE = "title"
        const val ARTIST = "artist"
        const val NAME = "filename"
        const val EXT = "fileext"
        const val DURATION = "duration"
        const val PREVIEW = "preview"
        const val URL = "URL"
        const val DOWNLOAD_LINK = "downloadLink"
        const val DOWNLOADS_CNT = "downloadsCnt"
        const val COMMENTS_CNT = "commentsCnt"
        const val SHARES_CNT = "sharesCnt"
    }

    @ModelField(json = Contract.ID)
    override var outerId: Int = 0

    @ModelField(json = Contract.TYPE)
    var type: Int = 0

    @ModelField(json = Contract.TITLE)
    private var mTitle: String? = null

    @ModelField(json = Contract.ARTIST)
    private var mArtist: String? = null

    @ModelField(json = Contract.NAME)
    var name: String? = null

    @ModelField(json = Contract.EXT)
    var ext: String? = null

    @ModelField(json = Contract.DURATION)
    private var mDuration: Long = 0

    @ModelField(json = Contract.PREVIEW)
    var previewPictureModel: PreviewPictureModel? = null

    @ModelField(json = Contract.URL)
    private var mUrl: String? = null

    @ModelField(json = Contract.DOWNLOAD_LINK)
    override var downloadURL: String? = null

    @ModelField(json = Contract.DOWNLOADS_CNT)
    var downloadsCnt: Int = 0

    @ModelField(json = Contract.COMMENTS_CNT)
    var commentsCnt: Int = 0

    @ModelField(json = Contract.SHARES_CNT)
    var sharesCnt: Int = 0

    /**
     * The message (mail or chat) whose attachment the track is; 0 when none.
     */
    @ModelField
    var attachId: Int = 0

    private var mView = WeakReference<IMusicView>(null)

    constructor() : super()

    constructor(attributes: JSONObject) : super(attributes)

    override fun init() {
        super.init()
        outerId = -1
        type = ObjectConst.TYPE.MUSIC
        mTitle = null
        mArtist = null
        name = null
        ext = null
        mDuration = 0
        previewPictureModel = null
        mUrl = null
        downloadURL = null
        downloadsCnt = 0
        commentsCnt = 0
        sharesCnt = 0
        attachId = 0
    }

    /**
     * The title; the file name when the file has no tags.
     */
    override var title: String?
        get() = if (mTitle.isNullOrEmpty()) name else mTitle
        set(value) {
            mTitle = value
        }

    override val artist: String?
        get() = mArtist

    override val cover: String?
        get() = previewPictureModel?.url

    /**
     * The address the player plays (the page's address is mUrl).
     */
    override val url: String?
        get() = downloadURL

    override val duration: Long
        get() = mDuration

    /**
     * The address the file is played and downloaded from.
     */
    val uri: Uri?
        get() = if (downloadURL.isNullOrEmpty()) null else Uri.parse(downloadURL)

    /**
     * The view that shows this track; it follows the player's state and position. Null detaches
     * it.
     */
    fun setView(view: IMusicView?) {
        mView = WeakReference(view)
        view?.setState(state)
    }

    override var state: Int
        get() = super.state
        set(value) {
            super.state = value
            mView.get()?.setState(value)
        }

    override fun onTimeChangedListener(cur: Int, total: Int) {
        mView.get()?.let {
            it.setTotal(total)
            it.setPosition(cur)
        }
        super.onTimeChangedListener(cur, total)
    }

    override fun onBufferingUpdate(percent: Int) {
        if (duration != 0L) mView.get()?.setBuffered(duration.toInt() * percent / 100)
        super.onBufferingUpdate(percent)
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): MusicModel {
        super.pack(stream, constructor)
        stream.writeInt32(outerId)
        stream.writeInt32(type)
        stream.writeString(mTitle)
        stream.writeString(mArtist)
        stream.writeString(name)
        stream.writeString(ext)
        stream.writeInt64(mDuration)
        stream.writeString(mUrl)
        stream.writeString(downloadURL)
        stream.writeInt32(downloadsCnt)
        stream.writeInt32(commentsCnt)
        stream.writeInt32(sharesCnt)
        stream.writeInt32(attachId)
        if (previewPictureModel != null) {
            stream.writeBool(true)
            previewPictureModel!!.pack(stream)
        } else {
            stream.writeBool(false)
        }
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): MusicModel {
        super.unpack(stream, readConstructor, exception)
        outerId = stream.readInt32(exception)
        type = stream.readInt32(exception)
        mTitle = stream.readString(exception)
        mArtist = stream.readString(exception)
        name = stream.readString(exception)
        ext = stream.readString(exception)
        mDuration = stream.readInt64(exception)
        mUrl = stream.readString(exception)
        downloadURL = stream.readString(exception)
        downloadsCnt = stream.readInt32(exception)
        commentsCnt = stream.readInt32(exception)
        sharesCnt = stream.readInt32(exception)
        attachId = stream.readInt32(exception)
        if (stream.readBool(exception)) {
            previewPictureModel = PreviewPictureModel().unpack(stream, true, exception)
        }
        return this
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<MusicModel>()
    }
}
