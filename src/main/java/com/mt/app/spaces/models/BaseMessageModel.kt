/*
 * Abstract base for message models that leaves text, attachments, avatar, reply and received state
 * to subclasses. On top of those it caches one AttachmentsWrapper per message and builds a short
 * text summary of attachment counts. It also exposes the abstract getters and setters as Kotlin
 * properties. The wrapper is created on the first getAttachmentsView call and kept until
 * destroyAttachmentsView drops it.
 */
package com.mt.app.spaces.models

import android.content.Context
import android.os.Parcelable

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.files.attach.ExternalAttachModel
import com.mt.app.spaces.views.containers.AttachmentsWrapper

import org.json.JSONObject

abstract class BaseMessageModel : BaseModel {

    var textWidth: Int = 0
        protected set
    var textHeight: Int = 0
        protected set
    protected var layoutGenerated: Boolean = false

    protected var mAttachmentsWrapper: AttachmentsWrapper? = null

    constructor()

    /**
     * Because of the !!, a null stream throws before the base constructor runs.
     */
    constructor(stream: AbstractSerializedData?, exception: Boolean) : super(stream!!, exception)

    constructor(attributes: String?) : super(attributes)

    constructor(attributes: JSONObject?) : super(attributes)

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): BaseMessageModel {
        return super.clone() as BaseMessageModel
    }

    abstract fun getExternalAttachmentList(): MutableList<ExternalAttachModel>?

    abstract fun setExternalAttachmentList(externalAttachmentList: MutableList<ExternalAttachModel>?)

    abstract fun isReceived(): Boolean

    abstract fun setReceived(isReceived: Boolean)

    abstract fun setReply(isReply: Boolean)

    abstract fun getReply(): BaseMessageModel?

    abstract fun getDateString(): String

    /**
     * Clears the wrapper's list and drops the reference, so the next getAttachmentsView builds a
     * fresh wrapper.
     */
    fun destroyAttachmentsView() {
        if (mAttachmentsWrapper != null) {
            mAttachmentsWrapper!!.list.clear()
            mAttachmentsWrapper = null
        }
    }

    /**
     * Returns the cached wrapper when one exists, so a context passed on a later call is ignored
     * until destroyAttachmentsView runs.
     */
    fun getAttachmentsView(context: Context): AttachmentsWrapper {
        mAttachmentsWrapper?.let {
            return it
        }

        mAttachmentsWrapper = AttachmentsWrapper(context, this)

        return this.mAttachmentsWrapper!!
    }

    abstract fun setAttachments(attachments: MutableList<AttachModel>?)

    abstract fun getAttachments(): MutableList<AttachModel>?

    abstract fun isReply(): Boolean

    abstract fun getAvatarModel(): PreviewPictureModel?

    abstract fun getText(): CharSequence?

    abstract fun getPreparedText(): CharSequence

    abstract fun setPreparedText(text: CharSequence): BaseMessageModel

    abstract fun getType(): Int

    /**
     * Joins the non-zero counts of pictures, videos, audio and files in that fixed order with ",
     * ", and does not count other types. For example, two pictures and one file give "2 " plus the
     * picture word Toolkit.declination returns for 2, then ", 1 " plus the file word. With no
     * attachments the result is an empty string.
     */
    fun getAttachmentsInfo(): String {
        // The slots are 0 pictures, 1 videos, 2 music and 3 files; the when branches list music
        // before video but still fill slot 2.
        val count = intArrayOf(0, 0, 0, 0)
        val attachments = getAttachments()
        if (attachments != null) {
            // Loops over a copy rather than the subclass's mutable list itself.
            val list = attachments.toList()
            for (element in list) {
                when (element.type) {
                    ObjectConst.TYPE.PICTURE -> count[0]++
                    ObjectConst.TYPE.MUSIC -> count[2]++
                    ObjectConst.TYPE.VIDEO -> count[1]++
                    ObjectConst.TYPE.FILE -> count[3]++
                }
            }
        }

        val list = ArrayList<String>()
        if (count[0] > 0) list.add(count[0].toString() + " " + Toolkit.declination(count[0], arrayOf(SpacesApp.s(R.string.image), SpacesApp.s(R.string.image_2), SpacesApp.s(R.string.image_5))))
        // Video uses a single string for any count, without declination.
        if (count[1] > 0) list.add(count[1].toString() + " " + SpacesApp.s(R.string.video))
        if (count[2] > 0) list.add(count[2].toString() + " " + Toolkit.declination(count[2], arrayOf(SpacesApp.s(R.string.audio), SpacesApp.s(R.string.audio_2), SpacesApp.s(R.string.audio_5))))
        if (count[3] > 0) list.add(count[3].toString() + " " + Toolkit.declination(count[3], arrayOf(SpacesApp.s(R.string.file), SpacesApp.s(R.string.file_2), SpacesApp.s(R.string.file_5))))
        return android.text.TextUtils.join(", ", list)
    }

    // The same members in property form, as the views and controllers read them

    var attachments: List<AttachModel>?
        @JvmName("attachmentsProp") get() = getAttachments()
        @JvmName("attachmentsPropSet") set(value) = setAttachments(value?.toMutableList())

    val externalAttachmentList: List<ExternalAttachModel>?
        @JvmName("externalAttachmentListProp") get() = getExternalAttachmentList()

    val avatarModel: PreviewPictureModel?
        @JvmName("avatarModelProp") get() = getAvatarModel()

    var preparedText: CharSequence
        @JvmName("preparedTextProp") get() = getPreparedText()
        /**
         * The model returned by setPreparedText is discarded here.
         */
        @JvmName("preparedTextPropSet") set(value) {
            setPreparedText(value)
        }

    val isReceived: Boolean
        @JvmName("isReceivedProp") get() = isReceived()

    val isReply: Boolean
        @JvmName("isReplyProp") get() = isReply()

    val text: CharSequence?
        @JvmName("textProp") get() = getText()

    val type: Int
        @JvmName("typeProp") get() = getType()

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
