/*
 * Describes a poll as shown to the user: its text, status and timing flags, links, a list of
 * answer variants and optional editor details, with the variants and editor details as nested
 * models. Each class fills itself from JSON through setAttributes and round-trips through a binary
 * stream with pack and unpack. The outer pack writes its scalar fields first, then the variant
 * count and each variant, then a presence flag and the editor details. unpack must mirror that
 * order exactly, and it relies on the variants list created by init.
 */
package com.mt.app.spaces.models.polls

import android.os.Parcelable
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONException
import org.json.JSONObject

class PollModel: BaseModel()
{
    @ModelField(json = Contract.ID)
    override var outerId = 0

    @ModelField(json = Contract.DESCRIPTION)
    var description: String? = null

    @ModelField(json = Contract.STATUS)
    var status = 0

    @ModelField(json = Contract.TYPE)
    var type = 0

    @ModelField(json = Contract.BEGIN_POLL)
    var beginPoll: String? = null

    @ModelField(json = Contract.END_POLL)
    var endPoll: String? = null

    @ModelField(json = Contract.EDIT_POLL_LINK)
    var editPollUrl: String? = null

    @ModelField(json = Contract.RENDER_TYPE)
    var renderType = 0

    /**
     * Bound to the JSON key "variantsModels", not "variants"; each entry packs and unpacks itself
     * inside the outer stream.
     */
    @ModelField(json = Contract.VARIANTS)
    var variants: ArrayList<PollVariantModel>? = null

    /**
     * Stays null unless supplied; pack writes a flag so the reader knows whether editor data
     * follows.
     */
    @ModelField(json = Contract.EDIT_INFO)
    var editorInfo: PollEditorModel? = null

    @ModelField(json = Contract.NOT_YET_BEGUN)
    var notYetBegun = false

    @ModelField(json = Contract.NEW_REG_URL)
    var newRegUrl: String? = null

    @ModelField(json = Contract.PHONE_NOT_ACTIVATED)
    var phoneNotActivated = false

    @ModelField(json = Contract.KARMA_ERROR)
    var karmaError: String? = null

    /**
     * Gives the strings empty values and variants an empty list, so pack can write them and unpack
     * can append to variants without a null check.
     */
    override fun init()
    {
        super.init()

        description = ""
        status = 0
        type = 0
        beginPoll = ""
        endPoll = ""
        editPollUrl = ""
        variants = ArrayList()
        editorInfo = null
        notYetBegun = false
        newRegUrl = ""
        phoneNotActivated = false
        karmaError = ""
        renderType = 0
    }

    /**
     * Both flags can only be raised here: a numeric value above zero sets true, and zero or
     * absence keeps the current value.
     */
    override fun setAttributes(json: JSONObject): PollModel
    {
        super.setAttributes(json)

        try
        {
            if ( json.has(PollModel.Contract.NOT_YET_BEGUN) )
            {
                if ( json.optInt(PollModel.Contract.NOT_YET_BEGUN, 0) > 0 )
                    notYetBegun = true
            }

            if ( json.has(PollModel.Contract.PHONE_NOT_ACTIVATED) )
            {
                if ( json.optInt(PollModel.Contract.PHONE_NOT_ACTIVATED, 0) > 0 )
                    phoneNotActivated = true
            }
        }
        catch ( e: JSONException )
        {
            "POLL MODEL ERROR $e".log(isError = true)
        }

        return this
    }

    override fun clone(): Any = super.clone()

    /**
     * The write order below defines the stream layout and must stay identical to unpack.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): PollModel
    {
        super.pack(stream, constructor)

        stream.writeString(description)
        stream.writeInt32(status)
        stream.writeInt32(type)
        stream.writeString(beginPoll)
        stream.writeString(endPoll)
        stream.writeString(editPollUrl)
        stream.writeBool(notYetBegun)
        stream.writeString(newRegUrl)
        stream.writeBool(phoneNotActivated)
        stream.writeString(karmaError)
        stream.writeInt32(renderType)

        // The count precedes the variants so unpack can loop that many times; with two variants
        // the stream holds 2, then both variant blocks.
        stream.writeInt32(variants!!.size)
        for ( item in variants!! )
            item.pack(stream)

        // Copied into a local val because a mutable property cannot be smart-cast to non-null
        // after the check.
        val editorInfo = editorInfo

        // true is followed by the packed editor; false ends the record with nothing after it.
        if ( editorInfo != null )
        {
            stream.writeBool(true)
            editorInfo.pack(stream)
        }
        else
            stream.writeBool(false)

        return this
    }

    /**
     * Reads fields in the exact order pack wrote them; any mismatch shifts every later read.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): PollModel
    {
        super.unpack(stream, readConstructor, exception)

        description = stream.readString(exception)
        status = stream.readInt32(exception)
        type = stream.readInt32(exception)
        beginPoll = stream.readString(exception)
        endPoll = stream.readString(exception)
        editPollUrl = stream.readString(exception)
        notYetBegun = stream.readBool(exception)
        newRegUrl = stream.readString(exception)
        phoneNotActivated = stream.readBool(exception)
        karmaError = stream.readString(exception)
        renderType = stream.readInt32(exception)

        // Non-positive counts skip the loop; otherwise each variant is read into a fresh model and
        // appended to the existing list.
        val size = stream.readInt32(exception)
        if ( size > 0 )
        {
            for ( a in 0 until size )
                // readConstructor is passed as true for each nested variant, pairing with the
                // one-argument item.pack used when writing.
                variants!!.add(PollVariantModel().unpack(stream, true, exception))
        }

        // Only when the flag is true is an editor block present; otherwise editorInfo keeps its
        // current value.
        val isExistEditor = stream.readBool(exception)
        if ( isExistEditor )
            editorInfo = PollEditorModel().unpack(stream, true, exception)

        return this
    }

    /**
     * One answer option with its text, vote counter, percentage and whether it currently leads.
     */
    class PollVariantModel: BaseModel()
    {
        @ModelField(json = Contract.ID)
        override var outerId = 0

        @ModelField(json = Contract.TEXT)
        var rawText: String? = null

        @ModelField(json = Contract.PERCENTAGE)
        var percentage = 0

        @ModelField(json = Contract.COUNTER)
        var counter = 0

        @ModelField(json = Contract.LEADER)
        var leader = false

        /**
         * The displayed text comes from getHtml with the key "rawText" rather than from rawText
         * directly; setText below stores the raw value unchanged.
         */
        fun getText(): String = getHtml("rawText").toString()

        fun setText(text: String?)
        {
            rawText = text
        }

        /**
         * As with the outer flags, leader becomes true only for a positive numeric value and is
         * never reset to false here.
         */
        override fun setAttributes(json: JSONObject): PollVariantModel
        {
            super.setAttributes(json)

            try
            {
                if ( json.has(Contract.LEADER) )
                {
                    if ( json.optInt(Contract.LEADER, 0) > 0 )
                        leader = true
                }
            }
            catch ( e: JSONException )
            {
                "POLL VARIANT MODEL ERROR $e".log(isError = true)
            }

            return this
        }

        object Contract: BaseModel.Contract()
        {
            const val ID = "id"
            const val TEXT = "text"
            const val PERCENTAGE = "percentage"
            const val LEADER = "leader"
            const val COUNTER = "counter"
        }

        override fun clone(): Any = super.clone()

        /**
         * Stream layout is text, percentage, counter, leader; unpack below reads the same four in
         * that order.
         */
        override fun pack(stream: AbstractSerializedData, constructor: Int): PollVariantModel
        {
            super.pack(stream, constructor)

            stream.writeString(rawText)
            stream.writeInt32(percentage)
            stream.writeInt32(counter)
            stream.writeBool(leader)

            return this
        }

        override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): PollVariantModel
        {
            super.unpack(stream, readConstructor, exception)

            rawText = stream.readString(exception)
            percentage = stream.readInt32(exception)
            counter = stream.readInt32(exception)
            leader = stream.readBool(exception)

            return this
        }
    }

    /**
     * Who last edited the poll and when, packed as three strings.
     */
    class PollEditorModel: BaseModel()
    {
        @ModelField(json = PollEditorModel.Contract.EDITOR_NAME)
        var editorName: String? = null

        @ModelField(json = PollEditorModel.Contract.EDITOR_LINK)
        var editorUrl: String? = null

        @ModelField(json = PollEditorModel.Contract.EDITOR_DATE)
        var editorDate: String? = null

        object Contract: BaseModel.Contract()
        {
            const val EDITOR_NAME = "editorName"
            const val EDITOR_LINK = "editorLink"
            /**
             * The Kotlin name and the JSON key differ here; the key is "editDate".
             */
            const val EDITOR_DATE = "editDate"
        }

        override fun clone(): Any = super.clone()

        override fun pack(stream: AbstractSerializedData, constructor: Int): PollEditorModel
        {
            super.pack(stream, constructor)

            stream.writeString(editorName)
            stream.writeString(editorUrl)
            stream.writeString(editorDate)

            return this
        }

        override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): PollEditorModel
        {
            super.unpack(stream, readConstructor, exception)

            editorName = stream.readString(exception)
            editorUrl = stream.readString(exception)
            editorDate = stream.readString(exception)

            return this
        }
    }

    /**
     * TYPE maps to "poll_type" and VARIANTS to "variantsModels", so JSON keys cannot be inferred
     * from the property names.
     */
    object Contract: BaseModel.Contract()
    {
        const val ID = "id"
        const val DESCRIPTION = "description"
        const val STATUS = "status"
        const val TYPE = "poll_type"
        const val BEGIN_POLL = "beginPoll"
        const val END_POLL = "endPoll"
        const val EDIT_POLL_LINK = "editPollLink"
        const val RENDER_TYPE = "renderType"
        const val VARIANTS = "variantsModels"
        const val EDIT_INFO = "editInfo"
        const val NOT_YET_BEGUN = "notYetBegun"
        const val NEW_REG_URL = "newRegURL"
        const val PHONE_NOT_ACTIVATED = "phoneNotActivated"
        const val KARMA_ERROR = "karmaError"
    }

    /**
     * Exposed as a static field so the Android Parcelable mechanism can find it for this class.
     */
    companion object
    {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = parcelableCreator()
    }
}
