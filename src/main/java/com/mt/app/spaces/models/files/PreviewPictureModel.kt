package com.mt.app.spaces.models.files

import android.content.Context
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

/**
 * A preview picture (avatar, file preview): its address, its size in site units, and whether it
 * is shown with rounded corners.
 */
class PreviewPictureModel : BaseModel() {
    object Contract : BaseModel.Contract() {
        const val URL = "url"
        const val WIDTH = "width"
        const val HEIGHT = "height"
        const val CORNERED = "cornered"
    }

    @ModelField(json = Contract.URL)
    var url: String? = null

    @ModelField(json = Contract.WIDTH)
    var width: Int = 0

    @ModelField(json = Contract.HEIGHT)
    var height: Int = 0

    @ModelField(json = Contract.CORNERED)
    var cornered: Boolean = false

    /**
     * The same address as [url], under the name that the older callers read.
     */
    val uRL: String?
        get() = url

    /**
     * The preview is itself the small picture, so its thumbnail address is [url].
     */
    val thumbURL: String?
        get() = url

    @get:JvmName("getURLValue")
    @set:JvmName("setURLValue")
    var URL: String?
        get() = url
        set(value) {
            url = value
        }

    override fun init() {
        super.init()
        url = null
        width = 0
        height = 0
        cornered = false
    }

    /**
     * The picture as a tile of its size (site units).
     */
    override fun display(context: Context): View {
        val view = ImageView(context)
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        if (width > 0 && height > 0) {
            view.layoutParams = ViewGroup.LayoutParams(Toolkit.dp(Toolkit.siteUnitsToDp(width)), Toolkit.dp(Toolkit.siteUnitsToDp(height)))
        }
        url?.takeIf { it.isNotEmpty() }?.let { SpacesApp.loadPictureInView(it, view) }
        return view
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): PreviewPictureModel {
        super.pack(stream, constructor)
        stream.writeString(url)
        stream.writeInt32(width)
        stream.writeInt32(height)
        stream.writeBool(cornered)
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): PreviewPictureModel {
        super.unpack(stream, readConstructor, exception)
        url = stream.readString(exception)
        width = stream.readInt32(exception)
        height = stream.readInt32(exception)
        cornered = stream.readBool(exception)
        return this
    }

    override fun equals(other: Any?): Boolean {
        return other is PreviewPictureModel && url == other.url && width == other.width &&
            height == other.height && cornered == other.cornered
    }

    override fun hashCode(): Int {
        return (url ?: "").hashCode()
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<PreviewPictureModel>()
    }
}
