/*
 * Bundles the karma status, chat message and user page shown for a ban, each of which may be null.
 * The three nested models get their JSON keys through @ModelField, and setAttributes adds nothing
 * beyond the base class. pack and unpack carry them in a binary stream after the base fields, each
 * behind a presence flag.
 */
package com.mt.app.spaces.models

import android.os.Parcelable

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.chat.ChatMessageModel
import com.mt.app.spaces.models.user.KarmaStatusModel
import com.mt.app.spaces.models.user.UserPageModel

import org.json.JSONObject

class BanViewModel : BaseModel() {

    @ModelField(json = Contract.KARMA) var karma: KarmaStatusModel? = null
    @ModelField(json = Contract.MESSAGE) var message: ChatMessageModel? = null
    @ModelField(json = Contract.USER) var user: UserPageModel? = null

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    public override fun init() {
        super.init()

        karma = null
        message = null
        user = null
    }

    /**
     * Writes karma, then message, then user. For each one, false marks null, and true is followed
     * by the nested model's own packed data. unpack must read them back in exactly this order, or
     * every later value is read from the wrong position.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): BanViewModel {
        super.pack(stream, constructor)

        if (karma == null)
            stream.writeBool(false)
        else {
            stream.writeBool(true)
            karma!!.pack(stream)
        }

        if (message == null)
            stream.writeBool(false)
        else {
            stream.writeBool(true)
            message!!.pack(stream)
        }

        if (user == null)
            stream.writeBool(false)
        else {
            stream.writeBool(true)
            user!!.pack(stream)
        }

        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): BanViewModel {
        // Base fields come first, matching the order in which pack wrote them.
        super.unpack(stream, readConstructor, exception)

        // Each flag decides whether a nested model follows. A field whose flag is false keeps its
        // current value, which is null after init.
        if (stream.readBool(exception))
            karma = KarmaStatusModel().unpack(stream, true, exception)

        if (stream.readBool(exception))
            message = ChatMessageModel().unpack(stream, true, exception)

        if (stream.readBool(exception))
            user = UserPageModel().unpack(stream, true, exception)

        return this
    }

    public override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        return this
    }

    object Contract : BaseModel.Contract() {
        const val KARMA = "karma"
        const val MESSAGE = "messageWidget"
        const val USER = "userWidget"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
