/*
 * Holds a chat server answer: nested karma, message, user, ban form and message box models, a list
 * of messages and two blacklist flags. It is filled from JSON by the annotated fields and by
 * setAttributes, and it moves through a serialized stream with pack and unpack. init sets every
 * nested model to null and creates an empty message list. setAttributes and unpack append to that
 * list, and pack dereferences it with !!, so the list has to exist before any of these calls. On
 * the stream, each optional nested model sits behind a boolean presence flag.
 */
package com.mt.app.spaces.models.chat

import android.os.Parcelable

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.MessageBoxModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.user.KarmaStatusModel
import com.mt.app.spaces.models.user.UserPageModel

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

class ChatAnswerModel : BaseModel() {

    @ModelField(json = "karma")
    var karma: KarmaStatusModel? = null

    @ModelField(json = "messageWidget")
    var message: ChatMessageModel? = null

    @ModelField(json = "userWidget")
    var user: UserPageModel? = null

    @ModelField(json = "banWidget")
    var banForm: ChatBanFormModel? = null

    /**
     * Besides any mapping under this key, setAttributes appends entries read from the messages
     * array inside the messagesWidget object.
     */
    @ModelField(json = "messages")
    var messages: ArrayList<ChatMessageModel>? = null

    @ModelField(json = "msgBox")
    var messageBox: MessageBoxModel? = null

    @ModelField(json = "to_blacklist")
    var addToBlacklist: Boolean = false

    @ModelField(json = "from_blacklist")
    var removeFromBlackList: Boolean = false

    override fun init() {
        super.init()
        karma = null
        message = null
        user = null
        banForm = null
        messages = ArrayList<ChatMessageModel>()
        messageBox = null
    }

    // Each optional nested model is preceded by a presence flag
    override fun pack(stream: AbstractSerializedData, constructor: Int): ChatAnswerModel {
        // Stream layout after the base data: the two blacklist flags, then a flag and the karma
        // model, the same for message and user, a 32-bit message count with each message, and
        // finally a flag and the message box. unpack must follow the same order.
        super.pack(stream, constructor)
        stream.writeBool(addToBlacklist)
        stream.writeBool(removeFromBlackList)
        if (karma == null) stream.writeBool(false)
        else {
            stream.writeBool(true)
            karma!!.pack(stream)
        }
        if (message == null) stream.writeBool(false)
        else {
            stream.writeBool(true)
            message!!.pack(stream)
        }
        if (user == null) stream.writeBool(false)
        else {
            stream.writeBool(true)
            user!!.pack(stream)
        }
        // The count is written first so unpack knows how many models to read; for three messages,
        // 3 is written and then the three packed models follow.
        stream.writeInt32(messages!!.size)
        for (model in messages!!) {
            model.pack(stream, 0)
        }
        if (messageBox == null) stream.writeBool(false)
        else {
            stream.writeBool(true)
            messageBox!!.pack(stream)
        }
        return this
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override fun setAttributes(jsonObject: JSONObject): BaseModel {
        super.setAttributes(jsonObject)
        try {
            // These checks only ever set the flags to true. A missing key or a value of 0 leaves
            // the current value; "to_blacklist": 1, for example, sets addToBlacklist.
            if (jsonObject.has(Contract.ADD_TO_BLACKLIST) && jsonObject.optInt(Contract.ADD_TO_BLACKLIST, 0) > 0) addToBlacklist = true
            if (jsonObject.has(Contract.REMOVE_FROM_BLACKLIST) && jsonObject.optInt(Contract.REMOVE_FROM_BLACKLIST, 0) > 0) removeFromBlackList = true

            // Message list is nested inside a separate widget object
            if(jsonObject.has(Contract.MESSAGES_WIDGET)){
                // getJSONObject and getJSONArray throw JSONException if messagesWidget is not an
                // object or has no messages array. The catch then ends parsing, and any messages
                // already appended are kept.
                val messagesWidgetArray = jsonObject.getJSONObject(Contract.MESSAGES_WIDGET).getJSONArray(Contract.MESSAGES)
                val count = messagesWidgetArray.length()

                // Each array element becomes a new ChatMessageModel, appended in array order.
                for(i in 0 until count){
                    val model = ChatMessageModel()
                    val jObject = messagesWidgetArray.getJSONObject(i)
                    model.setAttributes(jObject)
                    messages!!.add(model)
                }
            }

        } catch (e: JSONException) {
            val a = "CHAT ANSWER MODEL ERROR $e"
        }
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): ChatAnswerModel {
        super.unpack(stream, readConstructor, exception)
        addToBlacklist = stream.readBool(exception)
        removeFromBlackList = stream.readBool(exception)
        // A nested model is read only when its presence flag is true; when the flag is false, the
        // field keeps its current value.
        if (stream.readBool(exception)) karma = KarmaStatusModel().unpack(stream, true, exception)
        if (stream.readBool(exception)) message = ChatMessageModel().unpack(stream, true, exception)
        if (stream.readBool(exception)) user = UserPageModel().unpack(stream, true, exception)
        // Reads the count that pack wrote and appends that many messages after any entries already
        // in the list.
        var count = stream.readInt32(exception)
        for (i in 0 until count) messages!!.add(ChatMessageModel().unpack(stream, true, exception))
        if (stream.readBool(exception)) messageBox = MessageBoxModel().unpack(stream, true, exception)
        return this
    }

    object Contract : BaseModel.Contract() {
        const val KARMA = "karma"
        const val MESSAGE = "messageWidget"
        const val USER = "userWidget"
        const val MESSAGES_WIDGET = "messagesWidget"
        const val MESSAGES = "messages"
        const val BAN_FORM = "banWidget"
        const val MSG_BOX = "msgBox"
        const val ADD_TO_BLACKLIST = "to_blacklist"
        const val REMOVE_FROM_BLACKLIST = "from_blacklist"
    }

    companion object {
        @kotlin.jvm.JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
