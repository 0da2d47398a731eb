/*
 * Describes a chat ban form. It has radio groups for ban time and ban reasons, check boxes for
 * file and communication blocks, and the user, room and message ids the ban refers to. All of
 * these are mapped from JSON keys through ModelField annotations. display creates a
 * ChatBanFormView and hands it this model to render.
 */
package com.mt.app.spaces.models.chat

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.models.CheckBoxModel
import com.mt.app.spaces.models.RadioGroupModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.chat.ChatBanFormView

class ChatBanFormModel : BaseModel() {

    @BaseModel.HTML
    @ModelField(json = "banTime")
    var banTime: RadioGroupModel? = null

    @ModelField(json = "banReasons")
    var banReasons: RadioGroupModel? = null

    @ModelField(json = "fileBlock")
    var fileBlock: CheckBoxModel? = null

    @ModelField(json = "commBl")
    var commBlock: CheckBoxModel? = null

    @ModelField(json = "userId")
    var userId: Int = 0

    @ModelField(json = "roomId")
    var roomId: Int = 0

    @ModelField(json = "msgId")
    var msgId: Int = 0

    /**
     * Clears every nested form model to null and every id to 0 after the base initialisation.
     */
    override fun init() {
        super.init()
        banTime = null
        banReasons = null
        fileBlock = null
        commBlock = null
        userId = 0
        roomId = 0
        msgId = 0
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * JSON keys matching the annotations; note that COMM_BLOCK maps to the short key "commBl".
     */
    object Contract : BaseModel.Contract() {
        const val BAN_TIME = "banTime"
        const val BAN_REASONS = "banReasons"
        const val FILE_BLOCK = "fileBlock"
        const val COMM_BLOCK = "commBl"
        const val ROOM_ID = "roomId"
        const val USER_ID = "userId"
        const val MESSAGE_ID = "msgId"
    }

    /**
     * Builds a new ChatBanFormView on each call and binds this model to it.
     */
    override fun display(context: Context): View {
        val view = ChatBanFormView(context)
        view.setModel(this)
        return view
    }

    /**
     * JvmField exposes CREATOR as a static field, where Android looks up a Parcelable creator.
     */
    companion object {
        @kotlin.jvm.JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
