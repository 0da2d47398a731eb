package com.mt.app.spaces.models.files

import android.os.Parcelable
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONException
import org.json.JSONObject

/**
 * A video file of the site: its title, size and length, its previews, and the streams of its
 * resolutions that the player plays.
 */
class VideoModel : BaseModel {
    object Contract : BaseModel.Contract() {
        const val ID = "nid"
        const val TYPE = "type"
        const val TITLE = "filename"
        const val WIDTH = "width"
        const val HEIGHT = "height"
        const val SIZE = "size"
        const val DURATION = "duration"
        const val PREVIEW_PICTURE = "previewURL"
        const val PREVIEW_TINY_PICTURE = "previewTinyURL"
        const val RESOLUTIONS = "videoRes"
        const val MY = "my"
        const val URL = "URL"
    }

    @ModelField(json = Contract.ID)
    override var outerId: Int = 0

    @ModelField(json = Contract.TYPE)
    var type: Int = 0

    @ModelField(json = Contract.TITLE)
    var title: String? = null

    @ModelField(json = Contract.WIDTH)
    private var mWidth: Int = 0

    @ModelField(json = Contract.HEIGHT)
    private var mHeight: Int = 0

    @ModelField(json = Contract.DURATION)
    private var mDuration: Long = 0

    @ModelField(json = Contract.PREVIEW_PICTURE)
    var previewPicture: String? = null

    @ModelField(json = Contract.PREVIEW_TINY_PICTURE)
    private var mPreviewTinyPicture: String? = null

    // Set by init(), which the base constructor runs before this class's initializers
    @ModelField(json = Contract.RESOLUTIONS)
    lateinit var resolutions: ArrayList<VideoResolutionModel>

    @ModelField(json = Contract.MY)
    var isMy: Boolean = false

    @ModelField(json = Contract.URL)
    var url: String? = null

    @ModelField
    var listParams: ApiParams? = null

    /**
     * Takes part in equals: the same video sent in two messages is two items of a gallery.
     */
    @ModelField
    private var mEqualValue: Int = 0

    /**
     * The id that complaints about the video name.
     */
    val id: Int
        get() = outerId

    constructor() : super()

    constructor(attributes: JSONObject) : super(attributes)

    override fun init() {
        super.init()
        outerId = -1
        type = ObjectConst.TYPE.VIDEO
        title = null
        mWidth = 0
        mHeight = 0
        mDuration = 0
        previewPicture = null
        mPreviewTinyPicture = null
        resolutions = ArrayList()
        isMy = false
        url = null
        listParams = null
        mEqualValue = 0
    }

    fun getWidth(): Int = mWidth

    fun getHeight(): Int = mHeight

    /**
     * The length in seconds.
     */
    fun getDuration(): Long = mDuration

    /**
     * The small preview; the ordinary one when there is none.
     */
    fun getPreviewTinyPicture(): String? =
        if (mPreviewTinyPicture.isNullOrEmpty()) previewPicture else mPreviewTinyPicture

    fun setEqualValue(equalValue: Int) {
        mEqualValue = equalValue
    }

    override fun setAttributes(json: JSONObject): BaseModel {
        // The size comes as an object: its width and height go to the keys of the fields
        try {
            if (json.has(Contract.SIZE) && json.optJSONObject(Contract.SIZE) != null) {
                val size = json.getJSONObject(Contract.SIZE)
                json.put(Contract.WIDTH, size.optInt(Contract.WIDTH, 0))
                json.put(Contract.HEIGHT, size.optInt(Contract.HEIGHT, 0))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        super.setAttributes(json)
        return this
    }

    override fun equals(other: Any?): Boolean {
        return super.equals(other) && other is VideoModel && mEqualValue == other.mEqualValue
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): VideoModel {
        super.pack(stream, constructor)
        stream.writeInt32(outerId)
        stream.writeInt32(type)
        stream.writeString(title)
        stream.writeInt32(mWidth)
        stream.writeInt32(mHeight)
        stream.writeInt64(mDuration)
        stream.writeString(previewPicture)
        stream.writeString(mPreviewTinyPicture)
        stream.writeBool(isMy)
        stream.writeString(url)
        stream.writeInt32(resolutions.size)
        for (resolution in resolutions) resolution.pack(stream)
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): VideoModel {
        super.unpack(stream, readConstructor, exception)
        outerId = stream.readInt32(exception)
        type = stream.readInt32(exception)
        title = stream.readString(exception)
        mWidth = stream.readInt32(exception)
        mHeight = stream.readInt32(exception)
        mDuration = stream.readInt64(exception)
        previewPicture = stream.readString(exception)
        mPreviewTinyPicture = stream.readString(exception)
        isMy = stream.readBool(exception)
        url = stream.readString(exception)
        val count = stream.readInt32(exception)
        resolutions = ArrayList()
        for (i in 0 until count) resolutions.add(VideoResolutionModel().unpack(stream, true, exception))
        return this
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR = PJModel.parcelableCreator<VideoModel>()
    }
}
