/*
 * Holds the download-related data for a file: the blocked-by-owners message, a show-links flag,
 * the open and download URLs, optional download, JAD and purchase links, and lists of video
 * resolutions and per-bitrate links. pack and unpack move these fields through an
 * AbstractSerializedData stream in one fixed order, so the two methods must always change
 * together. init gives both lists an empty instance, which unpack appends to and pack reads
 * through non-null assertions.
 */
package com.mt.app.spaces.models.files

import android.os.Parcelable

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

import org.json.JSONObject

class DownloadBoxModel : BaseModel {
    @Throws(CloneNotSupportedException::class)
    override fun clone() = super.clone()

    /**
     * The id is read under the file page's key ("nid"), not under a key of this model's own
     * Contract.
     */
    @ModelField(json = FilePageModel.Contract.ID)
    override var outerId: Int = 0
    @ModelField(json = Contract.VIDEO_RES)
    var videoRes: ArrayList<VideoResolutionModel>? = null
        private set
    @ModelField(json = Contract.SHOW_LINKS)
    private var mShowLinks: Boolean = false
    @ModelField(json = Contract.OPEN_URL)
    var openURL: String? = null
    @ModelField(json = Contract.BLOCKED_BY_OWNERS_MESSAGE)
    private var mBBOMessage: String? = null
    @ModelField(json = Contract.DOWNLOAD_URL)
    private var mDownloadURL: String? = null
    @ModelField(json = Contract.DOWNLOAD_LABEL)
    var downloadLabel: String? = null
    @ModelField(json = Contract.DOWNLOAD_LINK)
    var downloadLink: LinkModel? = null
    @ModelField(json = Contract.DOWNLOAD_JAD_LINK)
    var downloadJadLink: LinkModel? = null
    @ModelField(json = Contract.DOWNLOAD_BY_BITRATE)
    var bitrates: ArrayList<LinkModel>? = null
        private set
    @ModelField(json = Contract.PURCHASE_LINK)
    var purchaseLink: LinkModel? = null

    /**
     * The private field is looked up by its name as a string, so this string must match the
     * property name if either is renamed.
     */
    val blockedMessage
        get() = getHtml("mBBOMessage")

    /**
     * CONSTRUCTORS
     */

    constructor() : super()

    /**
     * @param attributes Данные модели
     */
    constructor(attributes: JSONObject) : super(attributes)

    /**
     * Creating empty lists here is what lets pack use videoRes!! and bitrates!!, and lets unpack
     * append without a null check.
     */
    override fun init() {
        super.init()
        outerId = -1
        videoRes = java.util.ArrayList()
        bitrates = java.util.ArrayList()
        mShowLinks = false
        mBBOMessage = ""
    }

    /**
     * The write order is: message, show-links flag, three strings, then a presence flag and body
     * for each of the three optional links, then a count and items for each list. For example, no
     * links, two resolutions and no bitrates writes false, false, false, 2, the two resolutions,
     * then 0.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): DownloadBoxModel {
        super.pack(stream, constructor)
        stream.writeString(mBBOMessage)
        stream.writeBool(mShowLinks)
        stream.writeString(openURL)
        stream.writeString(mDownloadURL)
        stream.writeString(downloadLabel)
        // The boolean written before each optional link tells unpack whether a link body follows.
        if (downloadLink != null) {
            stream.writeBool(true)
            downloadLink!!.pack(stream)
        } else {
            stream.writeBool(false)
        }
        if (downloadJadLink != null) {
            stream.writeBool(true)
            downloadJadLink!!.pack(stream)
        } else {
            stream.writeBool(false)
        }
        if (purchaseLink != null) {
            stream.writeBool(true)
            purchaseLink!!.pack(stream)
        } else {
            stream.writeBool(false)
        }
        stream.writeInt32(videoRes!!.size)
        for (model in videoRes!!) {
            model.pack(stream)
        }
        stream.writeInt32(bitrates!!.size)
        for (model in bitrates!!) {
            model.pack(stream)
        }
        return this
    }

    /**
     * Reads in exactly the order pack writes. When a presence flag is false, the matching link
     * keeps whatever value it already had.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): DownloadBoxModel {
        super.unpack(stream, readConstructor, exception)
        mBBOMessage = stream.readString(true)
        mShowLinks = stream.readBool(true)
        openURL = stream.readString(true)
        mDownloadURL = stream.readString(true)
        downloadLabel = stream.readString(true)
        if (stream.readBool(true)) {
            downloadLink = LinkModel().unpack(stream, true, exception)
        }
        if (stream.readBool(true)) {
            downloadJadLink = LinkModel().unpack(stream, true, exception)
        }
        if (stream.readBool(true)) {
            purchaseLink = LinkModel().unpack(stream, true, exception)
        }
        // The count comes from the stream, and the items are appended to the existing list. On a
        // model fresh from init the list starts empty, and a count of 0 reads no items.
        var len = stream.readInt32(exception)
        for (i in 0 until len) {
            videoRes!!.add(VideoResolutionModel().unpack(stream, true, exception))
        }
        len = stream.readInt32(exception)
        for (i in 0 until len) {
            bitrates!!.add(LinkModel().unpack(stream, true, exception))
        }
        return this
    }

    /**
     * Adds nothing beyond the base mapping.
     */
    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        return this
    }

    /**
     * Read-only accessor, because the backing flag is private.
     */
    fun showLinks(): Boolean {
        return mShowLinks
    }

    companion object {

        /**
         * Used by Android to rebuild this model from a Parcel, through the generic creator from
         * PJModel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<DownloadBoxModel>()
    }

    object Contract : BaseModel.Contract() {
        const val VIDEO_RES = "videoRes"

        const val SHOW_LINKS = "showLinks"

        const val OPEN_URL = "openURL"

        /**
         * This JSON key does not match the property name mBBOMessage.
         */
        const val BLOCKED_BY_OWNERS_MESSAGE = "blocked_by_rights_owners"

        const val DOWNLOAD_URL = "downloadURL"

        const val DOWNLOAD_LABEL = "downloadLabel"

        const val DOWNLOAD_LINK = "downloadLink"

        const val DOWNLOAD_JAD_LINK = "downloadJadLink"

        const val DOWNLOAD_BY_BITRATE = "downloadByBitrate"

        const val PURCHASE_LINK = "purchaseLink"
    }
}
