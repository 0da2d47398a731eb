package com.mt.app.spaces.controllers

import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.ActionRegistry
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.models.TopPanelCountersModel
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.mail.TalkInfoModel

import org.json.JSONObject

/**
 * Mail dialogs as a whole: finding one, moving it between folders, and the talk settings.
 */
object ContactsController {
    // Folder numbers as the mail lists use them.
    private const val LIST_SPAM = 2
    private const val LIST_ARCHIVE = 3

    private fun showError(response: JSONObject?) {
        if (response != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
    }

    /**
     * Finds the dialog with a contact by its id, or by the name when the id is 0
     * (mail/findContact). onResult gets null when there is none.
     */
    @JvmStatic
    fun findContact(context: Context, contactId: Int, name: String, list: Int, onResult: (contact: ContactModel?) -> Unit) {
        val params = ApiParams()
        if (contactId > 0) params.put("Contact", contactId)
        if (name.isNotEmpty()) params.put("text_addr", name)
        params.put("List", list)
        ApiQuery.post(ApiQuery.getAction("api/mail"), "findContact", params)
            .onSuccess { _, response -> onResult(ContactModel(response.getJSONObject("contact"))) }
            .onFailure { _, response ->
                showError(response)
                onResult(null)
            }
            .execute()
    }

    /**
     * Finds or starts the dialog with a user chosen by name, with a progress dialog meanwhile.
     * When the server knows none, a new dialog with just that name is started, except while a
     * talk is being chosen, where the error is shown instead.
     */
    @JvmStatic
    fun findContact(context: Context, name: String, isTalkChoose: Boolean, onResult: (contact: ContactModel) -> Unit) {
        val params = ApiParams()
        params.put("text_addr", name)
        params.put("List", 0)
        Toolkit.showProgressDialog(R.string.searching_contact, context)
        ApiQuery.post(ApiQuery.getAction("api/mail"), "findContact", params)
            .onSuccess { _, response ->
                Toolkit.hideProgressDialog()
                val contact = ContactModel(response.getJSONObject("contact"))
                SpacesApp.runUI { onResult(contact) }
            }
            .onFailure { _, response ->
                Toolkit.hideProgressDialog()
                if (isTalkChoose) {
                    showError(response)
                } else {
                    val contact = ContactModel()
                    contact.name = name
                    SpacesApp.runUI { onResult(contact) }
                }
            }
            .execute()
    }

    /**
     * The local contact table runs no query, so the contact is read by id from the server
     * (mail/getContactsByIds). onResult gets null when it is unknown.
     */
    @JvmStatic
    fun findContactInDB(contactId: Int, onResult: (contact: ContactModel?) -> Unit) {
        val params = ApiParams()
        params.put("CoNtacts", contactId)
        ApiQuery.post(ApiQuery.getAction("api/mail"), "getContactsByIds", params)
            .onSuccess { _, response ->
                val contacts = response.optJSONArray("contacts")
                onResult(if (contacts != null && contacts.length() > 0) ContactModel(contacts.getJSONObject(0)) else null)
            }
            .onFailure { _, _ -> onResult(null) }
            .execute()
    }

    /**
     * Moves a dialog from folder oldList to newList; with send the server is told
     * (mail/archiveContacts for the archive, mail/spamContacts for spam). Event 11 carries the
     * contact id, both folders and position.
     */
    @JvmStatic
    @JvmOverloads
    fun onContactTypeChange(contact: ContactModel?, newList: Int, oldList: Int, send: Boolean, position: Int = 0) {
        if (contact == null) return
        if (send) {
            val params = ApiParams()
            params.put("CoNtacts", contact.outerId)
            params.put("CK", SpacesApp.instance.ck)
            val method = if (newList == LIST_SPAM || oldList == LIST_SPAM) {
                params.put("Spam", if (newList == LIST_SPAM) 1 else 0)
                "spamContacts"
            } else {
                params.put("Archive", if (newList == LIST_ARCHIVE) 1 else 0)
                "archiveContacts"
            }
            ApiQuery.post(ApiQuery.getAction("api/mail"), method, params)
                .onFailure { _, response -> showError(response) }
                .execute()
        }
        contact.list = newList
        Observation.instance.post(Observation.ACTION_MAIL_CONTACT_TYPE_CHANGE, contact.outerId, newList, oldList, position)
    }

    /**
     * Moves a dialog to the garbage or back (mail/swapContacts when send); event 16 carries the
     * contact id and the new state.
     */
    @JvmStatic
    fun onContactSwap(contact: ContactModel, garbage: Boolean, send: Boolean) {
        if (send) {
            val params = ApiParams()
            params.put("CoNtacts", contact.outerId)
            params.put("Garbage", if (garbage) 1 else 0)
            params.put("CK", SpacesApp.instance.ck)
            ApiQuery.post(ApiQuery.getAction("api/mail"), "swapContacts", params)
                .onFailure { _, response -> showError(response) }
                .execute()
        }
        Observation.instance.post(Observation.ACTION_MAIL_CONTACT_SWAP, contact.outerId, garbage)
    }

    /**
     * A talk got a new name or avatar: contact lists update the row through the same broadcast
     * as other contact changes.
     */
    @JvmStatic
    fun onTalkChange(contactId: Int, name: String, avatarUrl: String) {
        val contact = ContactModel()
        contact.outerId = contactId
        contact.name = name
        contact.avatar = avatarUrl
        val intent = Intent().apply {
            putExtra("contact", contact)
            putExtra("fields", arrayOf("name", "avatar"))
            putExtra("list", 0)
            action = SpacesApp.instance.packageName + ".CONTACT_DATA_CHANGED"
        }
        SpacesApp.instance.sendBroadcast(intent, "com.mtgroup.app.spcs.permission.ACCESS_DATA")
    }

    /**
     * The number of unread dialogs changed: the mail counter of the top panel follows.
     */
    @JvmStatic
    fun updateNewCnt(newCnt: Int) {
        SpacesApp.runUI {
            val activity = SpacesApp.instance.currentActivity
            if (activity != null) activity.setActionBarCount(TopPanelCountersModel.TYPE.MAIL, newCnt)
            else SpacesApp.instance.topPanelCounterModel.setCount(TopPanelCountersModel.TYPE.MAIL, newCnt)
        }
    }

    /**
     * The talk's settings and first members (mail/getTalkMembers with Info, as addTalkMembers
     * answers them).
     */
    @JvmStatic
    fun getTalkControl(contact: ContactModel, onSuccess: (TalkInfoModel) -> Unit) {
        val params = ApiParams()
        params.put("Contact", contact.outerId)
        params.put("Info", 1)
        ApiQuery.post(ApiQuery.getAction("api/mail"), "getTalkMembers", params)
            .onSuccess { _, response ->
                val model = TalkInfoModel()
                model.setAttributes(response)
                onSuccess(model)
            }
            .onFailure { _, response -> showError(response) }
            .execute()
    }

    /**
     * Leaves a talk (mail/leaveTalk); with delete the dialog is erased too (mail/eraseContacts).
     * The open dialog learns it through event 25, once.
     */
    @JvmStatic
    fun leaveTalk(contact: ContactModel, delete: Boolean, command: Command) {
        val params = ApiParams()
        params.put("Contact", contact.outerId)
        params.put("CK", SpacesApp.instance.ck)
        ApiQuery.post(ApiQuery.getAction("api/mail"), "leaveTalk", params)
            .onSuccess { _, response ->
                if (ActionRegistry.instance.makeAction("LEAVE_TALK:${contact.outerId}")) {
                    Observation.instance.post(Observation.ACTION_TALK_LEAVE, contact.outerId, response.optString("can_write_error", ""))
                }
                if (delete) {
                    val eraseParams = ApiParams()
                    eraseParams.put("CoNtacts", contact.outerId)
                    eraseParams.put("CK", SpacesApp.instance.ck)
                    ApiQuery.post(ApiQuery.getAction("api/mail"), "eraseContacts", eraseParams)
                        .onSuccess { _, _ -> SpacesApp.runUI { command.execute() } }
                        .onFailure { _, r -> showError(r) }
                        .execute()
                } else {
                    SpacesApp.runUI { command.execute() }
                }
            }
            .onFailure { _, response -> showError(response) }
            .execute()
    }

    /**
     * Renames a talk (mail/talkNameEdit).
     */
    @JvmStatic
    fun talkNameEdit(contact: ContactModel, name: String, onSuccess: () -> Unit) {
        val params = ApiParams()
        params.put("Contact", contact.outerId)
        params.put("Name", name)
        params.put("CK", SpacesApp.instance.ck)
        ApiQuery.post(ApiQuery.getAction("api/mail"), "talkNameEdit", params)
            .onSuccess { _, _ ->
                contact.name = name
                onSuccess()
            }
            .onFailure { _, response -> showError(response) }
            .execute()
    }

    /**
     * Drops the talk's avatar (mail/talkAvatarDelete); onSuccess gets the default picture.
     */
    @JvmStatic
    fun talkAvatarDelete(contact: ContactModel, onSuccess: (avatarUrl: String) -> Unit) {
        val params = ApiParams()
        params.put("Contact", contact.outerId)
        params.put("CK", SpacesApp.instance.ck)
        ApiQuery.post(ApiQuery.getAction("api/mail"), "talkAvatarDelete", params)
            .onSuccess { _, response -> onSuccess(avatarUrl(response)) }
            .onFailure { _, response -> showError(response) }
            .execute()
    }

    /**
     * Makes an uploaded picture the talk's avatar (mail/talkAvatarEdit).
     */
    @JvmStatic
    fun talkAvatarEdit(contact: ContactModel, fileId: Int, onSuccess: (avatarUrl: String) -> Unit) {
        val params = ApiParams()
        params.put("Contact", contact.outerId)
        params.put("File_id", fileId)
        params.put("CK", SpacesApp.instance.ck)
        ApiQuery.post(ApiQuery.getAction("api/mail"), "talkAvatarEdit", params)
            .onSuccess { _, response -> onSuccess(avatarUrl(response)) }
            .onFailure { _, response -> showError(response) }
            .execute()
    }

    // The avatar comes as a picture widget, as in mail/getInfoByTalkId.
    private fun avatarUrl(response: JSONObject): String {
        return response.optJSONObject("avatar")?.optString("previewURL", "") ?: ""
    }
}
