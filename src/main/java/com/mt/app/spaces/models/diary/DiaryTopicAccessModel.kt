/*
 * Holds one permission string per diary topic action, filled from JSON through the Contract keys
 * and serialized to a binary stream. pack writes the eight strings in a fixed order after the base
 * fields, and unpack reads them back in that same order. The two orders must stay identical:
 * adding, removing or reordering a field changes the byte layout and misaligns older data. init
 * resets every permission to an empty string.
 */
package com.mt.app.spaces.models.diary

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

class DiaryTopicAccessModel: BaseModel() {

    @ModelField(json = Contract.READ)
    var read: String? = null
    @ModelField(json = Contract.EDIT)
    var edit: String? = null
    @ModelField(json = Contract.FIX)
    var fix: String? = null
    @ModelField(json = Contract.DELETE)
    var delete: String? = null
    @ModelField(json = Contract.BAN)
    var ban: String? = null
    @ModelField(json = Contract.COMPLAINT_COMMENT)
    var complaintComment: String? = null
    @ModelField(json = Contract.DELETE_COMMENT)
    var deleteComment: String? = null
    @ModelField(json = Contract.ADD_COMMENT)
    var addComment: String? = null

    /**
     * Base fields are written first, and unpack must consume them first too before reading the
     * eight strings.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): DiaryTopicAccessModel {
        super.pack(stream, constructor)
        stream.apply{
            writeString(this@DiaryTopicAccessModel.read)
            writeString(this@DiaryTopicAccessModel.edit)
            writeString(this@DiaryTopicAccessModel.fix)
            writeString(this@DiaryTopicAccessModel.delete)
            writeString(this@DiaryTopicAccessModel.ban)
            writeString(this@DiaryTopicAccessModel.complaintComment)
            writeString(this@DiaryTopicAccessModel.deleteComment)
            writeString(this@DiaryTopicAccessModel.addComment)
        }

        return this
    }

    /**
     * The same exception flag is passed to every readString call, so all eight fields handle read
     * errors alike. Their order mirrors pack exactly.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): DiaryTopicAccessModel {
        super.unpack(stream, readConstructor, exception)
        stream.apply {
            this@DiaryTopicAccessModel.read = readString(exception)
            this@DiaryTopicAccessModel.edit = readString(exception)
            this@DiaryTopicAccessModel.fix = readString(exception)
            this@DiaryTopicAccessModel.delete = readString(exception)
            this@DiaryTopicAccessModel.ban = readString(exception)
            this@DiaryTopicAccessModel.complaintComment = readString(exception)
            this@DiaryTopicAccessModel.deleteComment = readString(exception)
            this@DiaryTopicAccessModel.addComment = readString(exception)
        }

        return this
    }

    /**
     * Empty strings rather than null, so a freshly initialized model packs eight empty values.
     */
    override fun init() {
        super.init()
        read = ""
        edit = ""
        fix = ""
        delete = ""
        ban = ""
        complaintComment = ""
        deleteComment = ""
        addComment = ""
    }

    override fun clone(): Any = super.clone()

    /**
     * JSON keys bound to the fields by their ModelField annotations.
     */
    object Contract: BaseModel.Contract() {
        const val READ = "read"
        const val EDIT = "edit"
        const val FIX = "fix"
        const val DELETE = "delete"
        const val BAN = "ban"
        const val COMPLAINT_COMMENT = "complaint_comment"
        const val DELETE_COMMENT = "delete_comment"
        const val ADD_COMMENT = "add_comment"
    }

    companion object {
        /**
         * Exposed as a static field so Android's Parcelable lookup can find the creator.
         */
        @JvmField
        val CREATOR = PJModel.parcelableCreator<DiaryTopicAccessModel>()
    }
}
