/*
 * Describes a picture file read from server JSON, stored through a binary stream, and compared
 * with an extra equality value. setAttributes rewrites nested or alternative JSON keys into the
 * keys the @ModelField properties map to, lets the base class fill the fields, then strips query
 * strings from the stored links. pack and unpack write and read a fixed subset of fields in a
 * single order. The attachments wrapper is held weakly, so the model does not keep that view
 * alive.
 */
package com.mt.app.spaces.models.files

import android.text.TextUtils

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.infos.ActionBarInfo
import com.mt.app.spaces.infos.Info
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.containers.AttachmentsWrapper

import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject

class PictureModel : BaseModel, ModelForPictureView, FileWithURL {

    @ModelField
    protected var mListParams: ApiParams? = null
    @ModelField
    private var mEqualValue: Int = 0

    @ModelField(json = Contract.HEIGHT)
    override var height: Int = 0

    @ModelField(json = Contract.SHOW_LINK)
    var showLink: String? = null

    @ModelField(json = Contract.PREVIEW_TOKEN)
    var previewToken: String? = null

    /**
     * Not read from a JSON key; it is set through setParentActionBarInfo, which takes an
     * ActionBarInfo.
     */
    @ModelField
    var parentActionBarInfo: Info? = null
        private set

    @ModelField(json = Contract.HIDDEN)
    override var hidden: Boolean = false

    @ModelField(json = Contract.URL)
    override var fileURL: String? = null
        private set
    @ModelField(json = Contract.EXT_TYPE)
    var extType: Int = 0
    /**
     * setAttributes sets this first from whether showLinkUnblurred is non-empty, before the base
     * call maps fields.
     */
    @ModelField(json = "blurred")
    override var blurred: Boolean = false

    @ModelField(json = Contract.WIDTH)
    override var width: Int = 0

    @ModelField(json = Contract.RATIO)
    override var ratio: Double = 0.toDouble()

    /**
     * URL and thumbURL expose link and thumbLink under the interface names; fileURL is a separate
     * field read from the URL key.
     */
    override val URL: String?
        get() = link

    override fun getListParams(): ApiParams? {
        return mListParams
    }

    override fun setListParams(listParams: ApiParams) {
        this.mListParams = listParams
    }

    override val thumbURL: String?
        get() = thumbLink

    @ModelField(json = Contract.TYPE)
    var mType: Int = 0

    override val type: Int
        get() = mType

    @ModelField(json = Contract.DIR_ID)
    var dirId: Int = 0

    @ModelField(json = Contract.ID)
    override var outerId: Int = 0

    @ModelField(json = Contract.THUMB_LINK)
    var thumbLink: String? = null

    @ModelField(json = Contract.FULL_LINK)
    var fullLink: String? = null

    @ModelField(json = Contract.MY)
    override var isMy: Boolean = false
        private set

    @ModelField(json = Contract.SAVE_LINK)
    var saveLink: String? = null

    @ModelField(json = Contract.COMMENTS_CNT)
    var commentsCnt: Int = 0
        private set

    /**
     * Filled from the downloadsCnt key, as Contract.VIEWS_CNT maps it.
     */
    @ModelField(json = Contract.VIEWS_CNT)
    var viewsCnt: Int = 0
        private set

    @ModelField(json = Contract.LIKES_CNT)
    var likesCnt: Int = 0
        private set

    @ModelField(json = Contract.ADULT)
    private var mAdult: Int = 0

    /**
     * Any positive value counts: 2 is adult, while 0 and -1 are not.
     */
    val isAdult: Boolean
        get() = mAdult > 0

    @ModelField(json = Contract.LINK)
    var link: String? = null
    /**
     * Returns null when the wrapper was never set or has been garbage collected; the backing
     * reference starts out empty.
     */
    override var attachmentsWrapper: AttachmentsWrapper?
        get() = mAttachmentsWrapper.get()
        set(attachmentsWrapper) {
            mAttachmentsWrapper = WeakReference(attachmentsWrapper)
        }

    private var mAttachmentsWrapper = WeakReference<AttachmentsWrapper>(null)

    object Contract : BaseModel.Contract() {
        const val ID = "nid"
        const val LINK = "link"
        const val FULL_LINK = "fullLink"
        const val THUMB_LINK = "thumbLink"
        const val DIR_ID = "dir_id"
        const val RATIO = "ratio"
        const val HEIGHT = "height"
        const val WIDTH = "width"
        const val TYPE = "type"
        const val MY = "my"
        // The field mapping reads commentCnt, and setAttributes also accepts commentsCnt.
        const val COMMENTS_CNT = "commentCnt"
        const val SAVE_LINK = "saveLink"
        const val VIEWS_CNT = "downloadsCnt"
        const val LIKES_CNT = "likesCnt"
        const val VOTING_INFO = "votingInfo"
        const val URL = "URL"
        const val SHOW_LINK = "showLink"
        const val EXT_TYPE = "extType"
        const val PREVIEW_TOKEN = "preview_token"
        const val HIDDEN = "hidden"
        const val ADULT = "adult"
        const val BLURRED = "blurred"
    }

    object VotingContract : BaseModel.Contract() {
        const val DISLIKES = "dislikes_count"
        const val LIKES = "likes_count"
        const val VOTE = "vote"
    }

    fun setEqualValue(mEqualValue: Int) {
        this.mEqualValue = mEqualValue
    }

    fun setParentActionBarInfo(mParentActionBarInfo: ActionBarInfo?) {
        this.parentActionBarInfo = mParentActionBarInfo
    }

    constructor() : super() {}

    constructor(attributes: JSONObject) : super(attributes) {}

    constructor(str: String) : super(str) {}

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Pictures that the base class considers equal still differ when their mEqualValue values
     * differ.
     */
    override fun equals(o: Any?): Boolean {
        return (super.equals(o) && o is PictureModel && mEqualValue == o.mEqualValue)
    }

    /**
     * Defaults use -1 for a missing id, directory or type, empty strings for the three links, and
     * 1.0 for the ratio.
     */
    override fun init() {
        super.init()
        this.outerId = -1
        this.link = ""
        this.fullLink = ""
        this.thumbLink = ""
        this.dirId = -1
        this.ratio = 1.0
        this.mType = -1
        this.isMy = false
        this.commentsCnt = 0
        this.viewsCnt = 0
        this.saveLink = null
        this.fileURL = null
        this.parentActionBarInfo = null
        this.extType = 0
        this.previewToken = null
    }

    override fun setAttributes(attributes: JSONObject): BaseModel {
        // Copies nested preview, download and size values to the keys read by the model fields
        try {
            // isMy needs the key present and a positive value; hidden is true only for exactly 1,
            // so 2 gives false.
            isMy = attributes.has(Contract.MY) && attributes.optInt(Contract.MY, 0) > 0
            hidden = attributes.optInt(Contract.HIDDEN, 0) == 1
            blurred = !TextUtils.isEmpty(attributes.optString("showLinkUnblurred", ""))
            // For extType 7, the preview's downloadLink and showLink are copied up. A preview
            // without extType throws, and the catch then skips every remaining step before the
            // base call.
            if (attributes.has("preview")) {
                val preview = attributes.getJSONObject("preview")
                val extType = preview.getInt(Contract.EXT_TYPE)
                if (extType == 7) {
                    if (preview.has("downloadLink")) {
                        attributes.put(Contract.FULL_LINK, preview.getString("downloadLink"))
                    }
                    if (preview.has(Contract.SHOW_LINK)) {
                        attributes.put(Contract.SHOW_LINK, preview.getString(Contract.SHOW_LINK))
                    }
                }
                if (preview.has(Contract.PREVIEW_TOKEN)) {
                    attributes.put(Contract.PREVIEW_TOKEN, preview.getString(Contract.PREVIEW_TOKEN))
                }
            }
            // Top-level links override the preview one: downloadLinkSSL wins over downloadLink,
            // which in turn wins over the extType 7 preview link.
            if (attributes.has("downloadLinkSSL")) {
                attributes.put(Contract.FULL_LINK, attributes.get("downloadLinkSSL"))
            } else if (attributes.has("downloadLink")) {
                attributes.put(Contract.FULL_LINK, attributes.get("downloadLink"))
            }
            if (attributes.has("previewURL")) {
                attributes.put(Contract.THUMB_LINK, attributes.get("previewURL"))
            }

            // size must hold both height and width; otherwise the exception also skips the
            // commentsCnt step.
            if (attributes.has("size")) {
                attributes.put(Contract.HEIGHT, attributes.getJSONObject("size").getInt(Contract.HEIGHT))
                attributes.put(Contract.WIDTH, attributes.getJSONObject("size").getInt(Contract.WIDTH))
            }

            if (attributes.has("commentsCnt")) {
                commentsCnt = attributes.getInt("commentsCnt")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Runs even after a parse failure above, using whatever keys were copied so far.
        super.setAttributes(attributes)
        try {
            // extType comes from the preview only when the base call left it at 0; a missing
            // preview is ignored.
            val preview = attributes.getJSONObject("preview")
            if (extType == 0) extType = preview.getInt(Contract.EXT_TYPE)
        } catch (ignore: JSONException) {
        }

        // An empty or null link falls back to showLink unchanged; otherwise the query is cut, so
        // img.jpg?s=1 becomes img.jpg. fullLink and thumbLink get the same cut only when
        // non-empty.
        link = if (TextUtils.isEmpty(link)) showLink else link!!.replaceFirst("\\?.*".toRegex(), "")
        if (!TextUtils.isEmpty(fullLink)) {
            fullLink = fullLink!!.replaceFirst("\\?.*".toRegex(), "")
        }
        if (!TextUtils.isEmpty(thumbLink)) {
            thumbLink = thumbLink!!.replaceFirst("\\?.*".toRegex(), "")
        }

        return this
    }

    /**
     * Writes fields in a fixed order that unpack reads back identically, so any change to one list
     * must be made to both. extType, saveLink, the counters and the adult value are not written
     * here.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): PictureModel {
        super.pack(stream, constructor)
        stream.writeInt32(outerId)
        stream.writeString(link)
        stream.writeString(fullLink)
        stream.writeString(thumbLink)
        stream.writeInt32(dirId)
        stream.writeDouble(ratio)
        stream.writeInt32(height)
        stream.writeInt32(width)
        stream.writeInt32(mType)
        stream.writeBool(isMy)
        stream.writeString(fileURL)
        stream.writeString(showLink)
        stream.writeString(previewToken)
        stream.writeBool(hidden)
        stream.writeBool(blurred)
        return this
    }

    /**
     * Must mirror pack field by field and in the same order.
     */
    override fun unpack(stream: AbstractSerializedData, constructorExist: Boolean, exception: Boolean): PictureModel {
        super.unpack(stream, constructorExist, exception)
        outerId = stream.readInt32(true)
        link = stream.readString(true)
        fullLink = stream.readString(true)
        thumbLink = stream.readString(true)
        dirId = stream.readInt32(true)
        ratio = stream.readDouble(true)
        height = stream.readInt32(true)
        width = stream.readInt32(true)
        mType = stream.readInt32(true)
        isMy = stream.readBool(true)
        fileURL = stream.readString(true)
        showLink = stream.readString(true)
        previewToken = stream.readString(true)
        hidden = stream.readBool(true)
        blurred = stream.readBool(true)
        return this
    }

    /**
     * Stores the link without its query part; null stays null.
     */
    fun setLink(link: String?): PictureModel {
        this.link = link?.replaceFirst("\\?.*".toRegex(), "")
        return this
    }

    fun setRatio(ratio: Double): PictureModel {
        // Ratios below 0.5 are raised to 0.5, so 0.3 becomes 0.5 while 1.7 is kept; NaN also
        // passes through, since the comparison is false.
        this.ratio = if (ratio < 0.5) 0.5 else ratio
        return this
    }

    companion object {
        @JvmField
        val CREATOR = PJModel.parcelableCreator<PictureModel>()
    }

}
