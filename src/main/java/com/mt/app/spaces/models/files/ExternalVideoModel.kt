/*
 * External video filled from JSON by the Contract keys, with outerId read from "nid" and the
 * preview from "previewURL". setAttributes first copies a nested size object's width and height to
 * the top level so that the reflective fill finds them. pack and unpack move the same eight values
 * through a binary stream in one fixed order and width, so the two must change together. The
 * preview, width, height and duration are private and read through getters.
 */
package com.mt.app.spaces.models.files

import android.os.Parcelable
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONException
import org.json.JSONObject

/**
 * A video of an outside host (type 82) attached by its link: its id there, the address of its
 * player page, its preview, size and length.
 */
class ExternalVideoModel : BaseModel {
    object Contract : BaseModel.Contract() {
        const val ID = "nid"
        const val VIDEO_ID = "videoId"
        const val URL = "url"
        const val TITLE = "title"
        const val PREVIEW_PICTURE = "previewURL"
        const val WIDTH = "width"
        const val HEIGHT = "height"
        const val SIZE = "size"
        const val DURATION = "duration"
    }

    @ModelField(json = Contract.ID)
    override var outerId: Int = 0

    @ModelField(json = Contract.VIDEO_ID)
    var videoId: String? = null

    @ModelField(json = Contract.URL)
    var url: String? = null

    @ModelField(json = Contract.TITLE)
    var title: String? = null

    @ModelField(json = Contract.PREVIEW_PICTURE)
    private var mPreviewPicture: String? = null

    @ModelField(json = Contract.WIDTH)
    private var mWidth: Int = 0

    @ModelField(json = Contract.HEIGHT)
    private var mHeight: Int = 0

    @ModelField(json = Contract.DURATION)
    private var mDuration: Long = 0

    constructor() : super()

    constructor(attributes: JSONObject) : super(attributes)

    override fun init() {
        super.init()
        // init sets -1 here, not the 0 of the declaration.
        outerId = -1
        videoId = null
        url = null
        title = null
        mPreviewPicture = null
        mWidth = 0
        mHeight = 0
        mDuration = 0
    }

    fun getPreviewPicture(): String? = mPreviewPicture

    fun getWidth(): Int = mWidth

    fun getHeight(): Int = mHeight

    /**
     * The length in seconds.
     */
    fun getDuration(): Long = mDuration

    override fun setAttributes(json: JSONObject): BaseModel {
        try {
            // optJSONObject gives null when size is absent or not an object; then the top-level
            // width and height are used as they are.
            if (json.optJSONObject(Contract.SIZE) != null) {
                val size = json.getJSONObject(Contract.SIZE)
                // These put calls change the caller's object. {"size":{"width":640},"height":360}
                // ends with width 640 and height 0, because optInt defaults a missing entry to 0.
                json.put(Contract.WIDTH, size.optInt(Contract.WIDTH, 0))
                json.put(Contract.HEIGHT, size.optInt(Contract.HEIGHT, 0))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Runs the base fill, which now sees the copied width and height.
        super.setAttributes(json)
        return this
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): ExternalVideoModel {
        super.pack(stream, constructor)
        // The order and sizes are an int32 id, four strings, int32 width and height, and an int64
        // duration; unpack reads exactly this.
        stream.writeInt32(outerId)
        stream.writeString(videoId)
        stream.writeString(url)
        stream.writeString(title)
        stream.writeString(mPreviewPicture)
        stream.writeInt32(mWidth)
        stream.writeInt32(mHeight)
        stream.writeInt64(mDuration)
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): ExternalVideoModel {
        super.unpack(stream, readConstructor, exception)
        // Reads in pack's order; changing one method alone shifts every later value.
        outerId = stream.readInt32(exception)
        videoId = stream.readString(exception)
        url = stream.readString(exception)
        title = stream.readString(exception)
        mPreviewPicture = stream.readString(exception)
        mWidth = stream.readInt32(exception)
        mHeight = stream.readInt32(exception)
        mDuration = stream.readInt64(exception)
        return this
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<ExternalVideoModel>()
    }
}
