/*
 * Describes a user tag filled from JSON through field annotations, with extra handling for the
 * checked flag. It can be reset to defaults and written to or read from a serialized stream. Reads
 * must follow the same field order as writes.
 */
package com.mt.app.spaces.models.tags

import android.os.Parcelable
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONException
import org.json.JSONObject

class TagModel : BaseModel() {
    @ModelField(json = "user_tid")
    override var outerId: Int = 0
    @ModelField(json = "name")
    var name: String? = ""
    @ModelField(json = "lc_name")
    var lcName: String? = ""
    @ModelField(json = Contract.CHECKED)
    var checked: Boolean = false
    @ModelField(json = "count_accessible_objects")
    var useCnt: Int = 0

    override fun init() {
        super.init()

        name = ""
        lcName = ""
        checked = false
        useCnt = 0
    }

    override fun setAttributes(json: JSONObject): TagModel {
        super.setAttributes(json)

        try {
            // This replaces whatever the annotation set: the flag is true only when the key exists
            // and its integer value is above zero, so "checked": 2 gives true and a missing key
            // gives false.
            checked = json.has(Contract.CHECKED) && json.optInt(Contract.CHECKED, 0) > 0
        } catch (e: JSONException) {
            val message = "TAG MODEL $e"
        }

        return this
    }

    /**
     * Field order here is name, lower-case name, count, flag; unpack reads in the same order, so
     * both methods must change together.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): TagModel {
        super.pack(stream, constructor)

        stream.writeString(name)
        stream.writeString(lcName)
        stream.writeInt32(useCnt)
        stream.writeBool(checked)

        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): TagModel {
        super.unpack(stream, readConstructor, exception)

        name = stream.readString(exception)
        lcName = stream.readString(exception)
        useCnt = stream.readInt32(exception)
        checked = stream.readBool(exception)

        return this
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<TagModel>()
    }

    /**
     * These keys repeat the literals used in the field annotations, so a renamed key has to be
     * updated in both places.
     */
    object Contract : BaseModel.Contract() {
        const val ID = "user_tid"
        const val LC_NAME = "lc_name"
        const val NAME = "name"
        const val CHECKED = "checked"
        const val USE_COUNT = "count_accessible_objects"
    }
}
