/*
 * Holds the editable form of a poll (description, answer-variant strings, karma restriction flag
 * and the id and type of the object the poll belongs to). It moves between a JSON object, through
 * setAttributes, and a binary stream, through pack and unpack. pack and unpack must read and write
 * the same fields in the same order. unpack appends into the variants list, so that list must
 * already exist, as init leaves it.
 */
package com.mt.app.spaces.models.polls

import android.os.Parcelable
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONException
import org.json.JSONObject

class PollForEditModel : BaseModel() {

    @ModelField(json = Contract.DESCRIPTION)
    var description: String? = null

    @ModelField(json = Contract.ID)
    override var outerId: Int = 0

    @ModelField(json = Contract.KARMA_RESTRICTS)
    var karmaRestricts: Boolean = false

    @ModelField(json = Contract.OBJECT_ID)
    var objectId: Int = 0

    @ModelField(json = Contract.OBJECT_TYPE)
    var objectType: Int = 0

    /**
     * Plain answer texts; pack and unpack both dereference this with !!, so it must be non-null
     * before either is called.
     */
    @ModelField(json = Contract.VARIANTS)
    var variants: ArrayList<String>? = null

    override fun init() {
        super.init()

        description = ""
        variants = ArrayList()
        karmaRestricts = false
    }

    override fun clone(): Any = super.clone()

    /**
     * karmaRestricts only ever flips to true here: a key value of 2 sets it, while 0 or a missing
     * key leaves whatever value it already had.
     */
    override fun setAttributes(json: JSONObject): PollForEditModel {
        super.setAttributes(json)

        try {
            if (json.has(Contract.KARMA_RESTRICTS))
                if (json.optInt(Contract.KARMA_RESTRICTS, 0) > 0)
                    karmaRestricts = true

        } catch (e: JSONException) {
            ("POLL FOR EDIT MODEL ERROR $e").log(isError = true)
        }

        return this
    }

    /**
     * Field order here is the wire format; unpack reads description, karma flag, objectId,
     * objectType, count, then that many strings.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): PollForEditModel {

        super.pack(stream, constructor)

        stream.writeString(description)
        stream.writeBool(karmaRestricts)
        stream.writeInt32(objectId)
        stream.writeInt32(objectType)
        // The count is written before the strings so unpack knows how many to read, for example 3
        // followed by three strings.
        stream.writeInt32(variants!!.size)

        for (item in variants!!)
            stream.writeString(item)

        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): PollForEditModel {
        super.unpack(stream, readConstructor, exception)

        description = stream.readString(exception)
        karmaRestricts = stream.readBool(exception)
        objectId = stream.readInt32(exception)
        objectType = stream.readInt32(exception)

        // A zero or negative count reads no strings; new strings are added after any entries the
        // list already holds.
        val size = stream.readInt32(exception)
        if (size > 0) {
            for (a in 0 until size)
                variants!!.add(stream.readString(exception))
        }

        return this
    }

    object Contract : BaseModel.Contract() {
        const val DESCRIPTION = "description"
        const val ID = "id"
        const val KARMA_RESTRICTS = "karma_restricts"
        const val OBJECT_ID = "objectId"
        const val OBJECT_TYPE = "objectType"
        const val VARIANTS = "variants"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = parcelableCreator()
    }
}
