package com.mt.app.spaces.models.files

import android.net.Uri
import android.os.Parcelable
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONObject

/**
 * One resolution of a video: its name and the address of the stream in it.
 */
class VideoResolutionModel : BaseModel {
    object Contract : BaseModel.Contract() {
        const val NAME = "name"
        const val LINK = "link"
    }

    @ModelField(json = Contract.NAME)
    var name: String? = null

    @ModelField(json = Contract.LINK)
    var link: String? = null

    /**
     * The stream's address as a Uri; null without a link.
     */
    val uri: Uri?
        get() = if (link.isNullOrEmpty()) null else Uri.parse(link)

    constructor() : super()

    constructor(attributes: JSONObject) : super(attributes)

    override fun init() {
        super.init()
        name = null
        link = null
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): VideoResolutionModel {
        super.pack(stream, constructor)
        stream.writeString(name)
        stream.writeString(link)
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): VideoResolutionModel {
        super.unpack(stream, readConstructor, exception)
        name = stream.readString(exception)
        link = stream.readString(exception)
        return this
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<VideoResolutionModel>()
    }
}
