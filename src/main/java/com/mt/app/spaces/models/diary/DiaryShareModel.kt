/*
 * Models a shared diary entry that DiaryShareView displays. setAttributes fills the annotated text
 * fields and the list of main attachments from JSON, and pack/unpack copy the same data through a
 * serialized stream. The attachment list is held privately and exposed read-only through
 * mainAttaches. pack and unpack must keep the same order: five strings, then an attachment count
 * followed by each attachment.
 */
package com.mt.app.spaces.models.diary

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.diary.DiaryShareView
import org.json.JSONException
import org.json.JSONObject

open class DiaryShareModel : BaseModel {

    constructor() : super()
    /**
     * A null data argument throws through !!.
     */
    constructor(data: AbstractSerializedData?, exception: Boolean) : super(data!!, exception)
    constructor(json: String?) : super(json)
    constructor(json: JSONObject?) : super(json)

    object Contract : BaseModel.Contract() {
        const val TIME = "time"
        const val COMM_TITLE = "comm"
        const val AUTHOR = "author"
        const val HEADER = "header"
        const val SUBJECT = "subject"
    }

    @ModelField(json = Contract.TIME)
    var time: String? = null
        private set

    @ModelField(json = Contract.COMM_TITLE)
    var mCommTitle: String? = null

    @ModelField(json = Contract.AUTHOR)
    var author: String? = null
        private set

    @ModelField(json = Contract.HEADER)
    var header: String? = null
        private set

    @ModelField(json = Contract.SUBJECT)
    var subject: String? = null
        private set

    /**
     * Stays null until setAttributes or unpack assigns it, and pack requires it to be set.
     */
    private var mMainAttaches: MutableList<AttachModel>? = null

    val mainAttaches: List<AttachModel>?
        get() = mMainAttaches

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Builds a new DiaryShareView bound to this model on every call.
     */
    override fun display(context: Context): View {
        val view = DiaryShareView(context)
        view.setModel(this)
        return view
    }

    fun getCommTitle(): String = getHtml("mCommTitle").toString()

    override fun pack(stream: AbstractSerializedData, constructor: Int): DiaryShareModel {
        super.pack(stream, constructor)

        stream.writeString(time)
        stream.writeString(mCommTitle)
        stream.writeString(author)
        stream.writeString(header)
        stream.writeString(subject)

        // The count goes before the attachments so unpack knows how many to read.
        stream.writeInt32(mMainAttaches!!.size)
        mMainAttaches!!.forEach {
            it.pack(stream, 0)
        }

        return this
    }

    public override fun setAttributes(json: JSONObject): DiaryShareModel {
        super.setAttributes(json)

        // A fresh list replaces any earlier attachments, so a missing or malformed widget yields
        // an empty list and no stale entries.
        mMainAttaches = ArrayList()

        try {
            // Parses the widget only when the key is present, not null and not an empty string.
            // Toolkit adds the attachments it finds to mMainAttaches.
            if (json.has("MainAttachWidget") &&
                !json.isNull("MainAttachWidget") && "" != json.getString(
                    "MainAttachWidget")) {
                Toolkit.getAttachmentsFromMainWidget(
                    json.getJSONObject("MainAttachWidget"),
                    mMainAttaches!!
                )
            }
        } catch (e: JSONException) {
            // a malformed attach widget leaves the list empty
        }

        return this
    }

    public override fun unpack(
        stream: AbstractSerializedData,
        readConstructor: Boolean,
        exception: Boolean
    ): DiaryShareModel {
        super.unpack(stream, readConstructor, exception)
        time = stream.readString(exception)
        mCommTitle = stream.readString(exception)
        author = stream.readString(exception)
        header = stream.readString(exception)
        subject = stream.readString(exception)
        mMainAttaches = ArrayList()
        var len = stream.readInt32(exception)
        for (i in 0 until len) {
            // Entries for which factUnpack returns null are dropped, so the list can end up
            // shorter than the stored count.
            val model = AttachModel.factUnpack(stream, exception)
            if (model != null) {
                mMainAttaches!!.add(model)
            }
        }
        return this
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
