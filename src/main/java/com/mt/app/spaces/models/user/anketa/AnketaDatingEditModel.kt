/*
 * Holds a profile form's dating settings: two flags and an integer. The fields are filled from
 * JSON by setAttributes() or from a binary stream by unpack(), written by pack(), and shown by an
 * AnketaDatingEditView bound to this instance. init() restores false, false and 0. pack() and
 * unpack() handle the fields in the same order after the base class data, so a new field needs the
 * same position in both.
 */
package com.mt.app.spaces.models.user.anketa

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.user.anketa.AnketaDatingEditView

import org.json.JSONException
import org.json.JSONObject

class AnketaDatingEditModel : BaseModel() {

    object Contract: BaseModel.Contract() {
        const val DATING_REQUESTED = "dating_requested"
        const val DATING_BANNED = "dating_banned"
        const val VALUE = "value"
    }

    @ModelField(json = Contract.DATING_REQUESTED) var datingRequested = false
    @ModelField(json = Contract.DATING_BANNED) var datingBanned = false
    @ModelField(json = Contract.VALUE) var value = 0

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    override fun display(context: Context): View {
        val view = AnketaDatingEditView(context)
        view.setModel(this)
        return view
    }

    override fun init() {
        super.init()
        datingRequested = false
        datingBanned = false
        value = 0
    }

    /**
     * Layout after the base data: bool datingRequested, bool datingBanned, int32 value, which
     * unpack() reads back in that order.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): AnketaDatingEditModel {
        super.pack(stream, constructor)
        stream.writeBool(datingRequested)
        stream.writeBool(datingBanned)
        stream.writeInt32(value)
        return this
    }

    /**
     * A flag only switches to true, when its key holds a number above zero (optInt gives 0 for
     * non-numeric text). For {"dating_requested": 1, "dating_banned": 0}, only datingRequested
     * changes, and value is not read here.
     */
    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        try {
            if (json.has(Contract.DATING_REQUESTED)) {
                if (json.optInt(Contract.DATING_REQUESTED, 0) > 0) {
                    datingRequested = true
                }
            }
            if (json.has(Contract.DATING_BANNED)) {
                if (json.optInt(Contract.DATING_BANNED, 0) > 0) {
                    datingBanned = true
                }
            }
        } catch (ex: JSONException) {
            // malformed flags are ignored
        }
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): AnketaDatingEditModel {
        super.unpack(stream, readConstructor, exception)
        datingRequested = stream.readBool(exception)
        datingBanned = stream.readBool(exception)
        value = stream.readInt32(exception)
        return this
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel?> = PJModel.parcelableCreator<AnketaDatingEditModel>()
    }
}
