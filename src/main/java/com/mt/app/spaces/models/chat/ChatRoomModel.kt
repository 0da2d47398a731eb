/*
 * Holds one chat room's data and moves it between three forms. It reads JSON through the annotated
 * fields and the flag handling in setAttributes, reads and writes a binary stream through unpack
 * and pack, and builds a ChatRoomView in display. init gives every field a known starting value,
 * so setAttributes, which only ever raises boolean flags, starts from false. pack and unpack must
 * walk the fields in the same order, after the base class has handled its own part of the stream.
 * Two rooms are equal when their outerId matches, whatever else differs.
 */
package com.mt.app.spaces.models.chat

import android.content.Context
import android.os.Parcelable
import android.view.View

import androidx.core.util.ObjectsCompat

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.chat.ChatRoomView

import org.json.JSONException
import org.json.JSONObject

class ChatRoomModel : BaseModel() {

    /**
     * Filled from the JSON key "id"; init sets it to -1 until real data arrives.
     */
    @ModelField(json = ChatRoomModel.Contract.ID)
    override var outerId: Int = 0

    /**
     * The getter passes getHtml the literal "mName", the name of the backing property below, and
     * the setter writes that property directly because its own setter is private.
     */
    var name: String?
        get() = getHtml("mName").toString()
        set(name) {
            this.mName = name
        }

    @ModelField(json = ChatRoomModel.Contract.NAME)
    var mName: String? = null
        private set

    @ModelField(json = ChatRoomModel.Contract.USERS_CNT)
    var userCnt: Int = 0

    @ModelField(json = ChatRoomModel.Contract.USERS_CNT_STRING)
    var userCntStr: String? = null

    @ModelField(json = ChatRoomModel.Contract.COUNT_RULE_READS)
    var countRuleReads: Int = 0

    @ModelField(json = ChatRoomModel.Contract.EDIT_LINK)
    var editLink: String? = null

    @ModelField(json = ChatRoomModel.Contract.ZAGS)
    var zags: Boolean = false

    @ModelField(json = ChatRoomModel.Contract.REGION)
    var region: Boolean = false

    @ModelField(json = ChatRoomModel.Contract.CREATE)
    var create: Boolean = false

    @ModelField(json = ChatRoomModel.Contract.VIKTORINA)
    var viktorina: Boolean = false

    @ModelField(json = ChatRoomModel.Contract.LAWLESS)
    var lawless: Boolean = false

    public override fun init() {
        super.init()
        // -1 marks a room with no id yet; since equals compares only this value, two rooms that
        // never got an id compare equal.
        this.outerId = -1
        this.userCntStr = ""
        this.mName = ""
        this.editLink = ""
        this.zags = false
        this.region = false
        this.create = false
        this.userCnt = 0
        this.countRuleReads = 0
        this.viktorina = false
        this.lawless = false
    }

    // Flags come as integers; any positive value turns the flag on.
    override fun setAttributes(json: JSONObject): BaseModel {
        // The base class fills the annotated fields first. The checks below only ever assign true,
        // so a flag keeps its current value when its key is missing or not positive: "zags": 2
        // sets zags, while "zags": 0 leaves it as it was.
        super.setAttributes(json)
        try {
            if (json.has(ChatRoomModel.Contract.ZAGS) && json.optInt(ChatRoomModel.Contract.ZAGS, 0) > 0) {
                this.zags = true
            }
            if (json.has(ChatRoomModel.Contract.REGION) && json.optInt(ChatRoomModel.Contract.REGION, 0) > 0) {
                this.region = true
            }
            if (json.has(ChatRoomModel.Contract.CREATE) && json.optInt(ChatRoomModel.Contract.CREATE, 0) > 0) {
                this.create = true
            }
            if (json.has(ChatRoomModel.Contract.VIKTORINA) && json.optInt(ChatRoomModel.Contract.VIKTORINA, 0) > 0) {
                this.viktorina = true
            }
            if (json.has(ChatRoomModel.Contract.LAWLESS) && json.optInt(ChatRoomModel.Contract.LAWLESS, 0) > 0) {
                this.lawless = true
            }
        } catch (e: JSONException) {
            val error = "CHAT ROOM MODEL ERROR $e"
        }

        return this
    }

    /**
     * Each call builds a new ChatRoomView and binds this model to it.
     */
    override fun display(context: Context): View {
        val view = ChatRoomView(context)
        view.setModel(this)
        return view
    }

    public override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): ChatRoomModel {
        // Read order must match pack exactly: three strings, two 32-bit ints, then five booleans.
        // Swapping two steps on one side only makes every later read land on the wrong value.
        super.unpack(stream, readConstructor, exception)
        userCntStr = stream.readString(exception)
        mName = stream.readString(exception)
        editLink = stream.readString(exception)
        userCnt = stream.readInt32(exception)
        countRuleReads = stream.readInt32(exception)
        zags = stream.readBool(exception)
        region = stream.readBool(exception)
        create = stream.readBool(exception)
        viktorina = stream.readBool(exception)
        lawless = stream.readBool(exception)
        return this
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): ChatRoomModel {
        // Writes in the same order unpack reads, so any change here needs the same change there.
        super.pack(stream, constructor)
        stream.writeString(userCntStr)
        stream.writeString(mName)
        stream.writeString(editLink)
        stream.writeInt32(userCnt)
        stream.writeInt32(countRuleReads)
        stream.writeBool(zags)
        stream.writeBool(region)
        stream.writeBool(create)
        stream.writeBool(viktorina)
        stream.writeBool(lawless)
        return this
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * JSON keys read by the annotated fields and by setAttributes.
     */
    object Contract : BaseModel.Contract() {
        const val ID = "id"
        const val NAME = "name"
        const val USERS_CNT = "users_count"
        const val USERS_CNT_STRING = "usersCountCoNaN"
        const val COUNT_RULE_READS = "countRuleReads"
        const val EDIT_LINK = "edit_link"
        const val ZAGS = "zags"
        const val REGION = "region"
        const val CREATE = "create"
        const val VIKTORINA = "viktorina"
        const val LAWLESS = "lawless"
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ChatRoomModel) {
            return false
        }
        // Identity is the room id alone, so a renamed room or one with a new user count still
        // equals its older copy.
        return ObjectsCompat.equals(other.outerId, this.outerId)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
