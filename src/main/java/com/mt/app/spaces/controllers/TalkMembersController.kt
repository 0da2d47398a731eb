package com.mt.app.spaces.controllers

import android.widget.Toast
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.models.mail.TalkInfoModel

object TalkMembersController {

    /**
     * Removes a member from a talk (mail/deleteTalkMember). onSuccess gets the answer through
     * onComplete; onFail gets the error code and text.
     */
    @JvmStatic
    fun delete(contactId: Number, deleteId: Number, onSuccess: Command, onFail: Command) {
        val params = ApiParams()
        params.put("Contact", contactId)
        params.put("Member", deleteId)
        params.put("CK", SpacesApp.instance.ck)
        ApiQuery.post(ApiQuery.getAction("api/mail"), "deleteTalkMember", params)
            .onSuccess { _, response -> SpacesApp.runUI { onSuccess.onComplete(response) } }
            .onFailure { code, response ->
                val text = if (response != null) ApiQuery.getCodeString(response) else null
                SpacesApp.runUI { onFail.onFail(code, text) }
            }
            .execute()
    }

    /**
     * Turns the talk's notifications on or off (mail/talkNotifications) and keeps the info model
     * in step once the server agrees.
     */
    @JvmStatic
    fun setTalkNotifications(talkId: Number, infoModel: TalkInfoModel, notify: Boolean) {
        val params = ApiParams()
        params.put("Talk", talkId)
        params.put("Notify", if (notify) 1 else 0)
        params.put("CK", SpacesApp.instance.ck)
        ApiQuery.post(ApiQuery.getAction("api/mail"), "talkNotifications", params)
            .onSuccess { _, _ -> infoModel.isNotify = notify }
            .onFailure { _, response ->
                if (response != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
            }
            .execute()
    }
}
