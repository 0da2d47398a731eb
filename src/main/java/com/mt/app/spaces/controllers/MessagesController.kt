package com.mt.app.spaces.controllers

import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.MailNotificationsHub
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.mail.MessageModel
import com.mt.app.spaces.models.mail.VoiceModel

import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The messages of one mail dialog (mail/getMessages), newest at the bottom, paged back in time,
 * plus sending (mail/sendMessage) and the message and dialog events that reach open dialogs.
 */
class MessagesController(
    adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out MessageModel>,
    ip: InitParam
) : RecyclerController<MessagesController.InitParam, MessagesController.LoadParam>(adapter),
    Observation.OnActionListener {

    interface OnContactUpdatedListener {
        fun onContactUpdated(contact: ContactModel)

        /**
         * The talk was cleared: the dialog reloads.
         */
        fun onClear()
    }

    class InitParam(val contact: ContactModel, val list: Int) : RecyclerController.InitParam()

    class LoadParam(limit: Int, offset: Int) : RecyclerController.LoadParam(limit, offset) {
        /**
         * The page size after the first page, which may be larger to show every unread message.
         */
        var commonLimit = 30
        /**
         * Id of a message to scroll to; 0 for none.
         */
        var scp = 0
    }

    private var mNetworkException: LoadException? = null
    private var mOnContactUpdatedListener: OnContactUpdatedListener? = null

    /**
     * Offset of the earliest loaded message; paging back in time starts from here.
     */
    var reverseOffset = 0

    /**
     * Adapter index of the message asked for by scp, or 0.
     */
    var scpPosition = 0

    val pictureListCompiler: PictureListCompiler = PictureListCompiler()
    val videoListCompiler: VideoListCompiler = VideoListCompiler()

    private var mCommonLimit = RecyclerController.LIMIT

    fun setOnContactUpdatedListener(listener: OnContactUpdatedListener?) {
        mOnContactUpdatedListener = listener
    }

    public override fun createDefaultLoadParams(): LoadParam {
        return LoadParam(mCommonLimit, 0).also { it.commonLimit = mCommonLimit }
    }

    override fun prepareParams(loadParam: LoadParam) {
        mCommonLimit = loadParam.commonLimit
        // Fresh forward loads continue after the messages already shown.
        if (!loadParam.prepared && !loadParam.reverse) loadParam.offset = adapter.size() + reverseOffset
    }

    fun onRefresh() {
        setNoMoreData(false)
    }

    fun destroyViews() {
        adapter.applyToItems { if (it is MessageModel) it.destroyAttachmentsView() }
    }

    override fun destroy() {
        Observation.instance.removeListener(this)
        sControllers.removeAll { it.get() == null || it.get() == this }
        super.destroy()
    }

    val playlistFromMessageList: PlaylistModel
        get() {
            val list = PlaylistModel.getEmpty()
            adapter.applyToItems {
                val message = it as MessageModel
                for (att in message.attachments!!) {
                    // type 6 marks a music attachment
                    if (att.type == ObjectConst.TYPE.MUSIC) {
                        val audio = att as AttachModel.MusicAttachModel
                        audio.audio!!.attachId = message.outerId
                        list.addTrack(audio.audio!!)
                    }
                }
            }
            return list
        }

    @Throws(LoadException::class)
    override fun loadFromNetwork(loadParam: LoadParam): ControllerList<MessageModel> {
        val result = ControllerList<MessageModel>()
        mNetworkException = null
        val contact = initParam!!.contact
        val params = ApiParams()
        params.put("Contact", contact.outerId)
        params.put("List", initParam!!.list)
        params.put("L", loadParam.limit)
        params.put("O", loadParam.offset)
        ApiQuery.post(ApiQuery.getAction("api/mail"), "getMessages", params)
            .onSuccess { _, response ->
                val messages = response.optJSONArray("messages")
                for (i in 0 until (messages?.length() ?: 0)) {
                    result.add(MessageModel(messages!!.getJSONObject(i)))
                }
                if (response.has("max_voice_duration")) maxVoiceDuration = response.getInt("max_voice_duration")
                response.optJSONObject("contact")?.let {
                    contact.setAttributes(it)
                    SpacesApp.runUI { mOnContactUpdatedListener?.onContactUpdated(contact) }
                }
            }
            .onFailure { _, errorData ->
                if (errorData != null) {
                    SpacesApp.instance.showToast(ApiQuery.getCodeString(errorData), Toast.LENGTH_SHORT)
                }
                mNetworkException = LoadException(if (errorData != null) ApiQuery.getCodeString(errorData) else Const.ERROR_DESCR.NOT_AVAIL)
            }
            .execute()
        if (mNetworkException != null) throw mNetworkException as LoadException
        if (result.size < loadParam.limit) result.setFull(false)
        // The server lists the newest first; the dialog shows them oldest first.
        result.reverse()
        if (loadParam.scp > 0) {
            val index = result.indexOfFirst { it.outerId == loadParam.scp }
            if (index >= 0) scpPosition = index
        }
        return result
    }

    /**
     * Shows the message at once as sending, then posts it. The server's copy replaces it; a
     * can't-write code and reason in the answer go to onCwe.
     */
    fun sendMessage(message: MessageModel, onCwe: (cwe: Byte, cweReason: String) -> Unit) {
        val contact = initParam!!.contact
        val params = ApiParams()
        params.put("CK", SpacesApp.instance.ck)
        if (contact.isUncreatedTalk) {
            // The first message creates the talk, with its members and subject.
            contact.receivers?.forEach { params.put("reCeivers", it) }
            params.put("Subject", contact.name ?: "")
        } else if (contact.outerId > 0) {
            params.put("Contact", contact.outerId)
        } else {
            params.put("text_addr", contact.name ?: "")
        }
        fillMessageParams(params, message.getText().toString(), message.attachments, message.reply?.outerId ?: 0)
        message.sending = true
        addItem(message)
        ApiQuery.post(ApiQuery.getAction("api/mail"), "sendMessage", params)
            .onSuccess { _, response ->
                val js = response.optJSONObject("message")
                val contactJs = response.optJSONObject("contact")
                SpacesApp.runUI {
                    adapter.remove(message)
                    if (js != null) addItem(MessageModel(js))
                    if (contactJs != null) {
                        contact.setAttributes(contactJs)
                        mOnContactUpdatedListener?.onContactUpdated(contact)
                    }
                }
                if (response.has("cwe")) onCwe(response.getInt("cwe").toByte(), response.optString("cwe_reason", ""))
            }
            .onFailure { _, errorData ->
                SpacesApp.runUI { adapter.remove(message) }
                if (errorData != null) {
                    SpacesApp.instance.showToast(ApiQuery.getCodeString(errorData), Toast.LENGTH_SHORT)
                    if (errorData.has("cwe")) onCwe(errorData.getInt("cwe").toByte(), ApiQuery.getCodeString(errorData))
                }
            }
            .execute()
    }

    /**
     * Messages that arrive while the dialog is open (events 0 and 1) join its list.
     */
    override fun onAction(action: Int, vararg args: Any?) {
        when (action) {
            Observation.ACTION_NEW_MESSAGE, Observation.ACTION_NEW_SELF_MESSAGE -> {
                val model = args[0] as MessageModel
                if (model.contact?.outerId == initParam!!.contact.outerId && !adapter.hasId(model.outerId)) {
                    addItem(model)
                }
            }
        }
    }

    private fun findMessage(id: Int): SortedModel? {
        var found: SortedModel? = null
        adapter.applyToItems { if (it.outerId == id) found = it }
        return found
    }

    init {
        init(ip)
        Observation.instance.addListener(this, Observation.ACTION_NEW_MESSAGE)
        Observation.instance.addListener(this, Observation.ACTION_NEW_SELF_MESSAGE)
        sControllers.add(WeakReference(this))
    }

    companion object {
        private val sControllers = CopyOnWriteArrayList<WeakReference<MessagesController>>()

        /**
         * The longest voice message in seconds, as the server last gave it; null until then.
         */
        @Volatile
        private var maxVoiceDuration: Int? = null

        @JvmStatic
        fun getMaxVoiceDuration(): Int? = maxVoiceDuration

        private fun forEachController(action: (MessagesController) -> Unit) {
            for (ref in sControllers) {
                val controller = ref.get()
                if (controller == null) sControllers.remove(ref) else action(controller)
            }
        }

        private fun fillMessageParams(params: ApiParams, text: String, attachments: List<AttachModel>?, replyId: Number) {
            params.put("texT", text)
            // Each attachment goes as "outerId_type", in order and without repeats.
            val atT = LinkedHashSet<String>()
            attachments?.forEach { atT.add("${it.outerId}_${it.type}") }
            params.put("atT", atT)
            if (replyId.toLong() > 0) params.put("Reply", replyId)
        }

        /**
         * Marks a dialog read. type 0 comes from an open dialog, 2 from an event that it was read
         * elsewhere; with send the server is told (mail/markContactsAsRead).
         */
        @JvmStatic
        fun onReadContact(type: Int, contactId: Int, send: Boolean) {
            if (send) {
                val params = ApiParams()
                params.put("CoNtacts", contactId)
                params.put("CK", SpacesApp.instance.ck)
                ApiQuery.post(ApiQuery.getAction("api/mail"), "markContactsAsRead", params)
                    .onFailure { _, _ -> }
                    .execute()
            }
            if (type == 2) MailNotificationsHub.messagesByContacts.remove(contactId)
            Observation.instance.post(Observation.MAIL_CONTACT_READ, contactId, type)
        }

        /**
         * Read from the notification's action: the server is told and the kept lines dropped.
         */
        @JvmStatic
        fun markAsReadWithoutDialog(contactId: Long) {
            MailNotificationsHub.messagesByContacts.remove(contactId.toInt())
            onReadContact(1, contactId.toInt(), true)
        }

        /**
         * A reply typed into the notification (mail/sendMessage). onError gets the server's text
         * when the message could not be sent.
         */
        @JvmStatic
        fun sendWithoutDialog(contactId: Long, text: String, replyId: Long, onError: (String) -> Unit) {
            val params = ApiParams()
            params.put("CK", SpacesApp.instance.ck)
            params.put("Contact", contactId)
            fillMessageParams(params, text, null, replyId)
            ApiQuery.post(ApiQuery.getAction("api/mail"), "sendMessage", params)
                .onFailure { _, errorData ->
                    onError(if (errorData != null) ApiQuery.getCodeString(errorData) else "")
                }
                .execute()
        }

        /**
         * Sends a site object by mail to the users named in receivers (";" between names). The
         * object goes as one more attachment.
         */
        @JvmStatic
        fun shareMessage(receivers: String, text: String, attachments: List<AttachModel>?, objectType: Int, objectId: Int, onSuccess: () -> Unit) {
            val params = ApiParams()
            params.put("CK", SpacesApp.instance.ck)
            for (name in receivers.split(";")) {
                if (name.isNotBlank()) params.put("reCeivers", name.trim())
            }
            fillMessageParams(params, text, attachments, 0)
            params.put("atT", "${objectId}_${objectType}")
            ApiQuery.post(ApiQuery.getAction("api/mail"), "sendMessage", params)
                .onSuccess { _, _ -> SpacesApp.runUI { onSuccess() } }
                .onFailure { _, errorData ->
                    if (errorData != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(errorData), Toast.LENGTH_SHORT)
                }
                .execute()
        }

        /**
         * Empties a talk for this user (mail/clearTalk); open dialogs of it reload.
         */
        @JvmStatic
        fun clearTalk(contactId: Int, command: Command) {
            val params = ApiParams()
            params.put("Contact", contactId)
            params.put("CK", SpacesApp.instance.ck)
            ApiQuery.post(ApiQuery.getAction("api/mail"), "clearTalk", params)
                .onSuccess { _, _ -> onClearTalk(contactId, command) }
                .onFailure { _, errorData ->
                    if (errorData != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(errorData), Toast.LENGTH_SHORT)
                }
                .execute()
        }

        @JvmStatic
        fun onClearTalk(contactId: Int, command: Command) {
            SpacesApp.runUI {
                forEachController {
                    if (it.initParam?.contact?.outerId == contactId) it.mOnContactUpdatedListener?.onClear()
                }
                command.execute()
            }
        }

        /**
         * The garbage folder was emptied (mail/clearGarbage when send); contact lists recount.
         */
        @JvmStatic
        fun onCleanGarbage(send: Boolean) {
            if (send) {
                val params = ApiParams()
                params.put("CK", SpacesApp.instance.ck)
                ApiQuery.post(ApiQuery.getAction("api/mail"), "clearGarbage", params)
                    .onFailure { _, _ -> }
                    .execute()
            }
            // -1 names no contact, so open dialogs stay and only the counters refresh.
            Observation.instance.post(Observation.ACTION_MAIL_CONTACT_TYPE_CHANGE, -1)
        }

        /**
         * A message was erased (mail/eraseMessages when send): it leaves every open dialog.
         */
        @JvmStatic
        fun onErase(message: MessageModel, send: Boolean) {
            if (send) postMessageAction("eraseMessages", message.outerId, null)
            SpacesApp.runUI {
                forEachController { c -> c.findMessage(message.outerId)?.let { c.adapter.remove(it) } }
            }
        }

        /**
         * A message was (un)marked as favourite (mail/favMessages when send): open dialogs show
         * the new copy.
         */
        @JvmStatic
        fun onFavorite(id: Int, message: MessageModel, fav: Boolean, send: Boolean) {
            if (send) postMessageAction("favMessages", id, "Fav" to fav)
            replaceMessage(id, message)
        }

        /**
         * A message went to the garbage or back (mail/swapMessages when send): in the garbage it
         * leaves open dialogs, back from it it returns.
         */
        @JvmStatic
        fun onSwap(id: Int, message: MessageModel, garbage: Boolean, send: Boolean) {
            if (send) postMessageAction("swapMessages", id, "Garbage" to garbage)
            if (garbage) {
                SpacesApp.runUI {
                    forEachController { c -> c.findMessage(id)?.let { c.adapter.remove(it) } }
                }
            } else {
                forEachController { c ->
                    if (message.contact?.outerId == c.initParam?.contact?.outerId && !c.adapter.hasId(id)) c.addItem(message)
                }
            }
        }

        private fun replaceMessage(id: Int, message: MessageModel) {
            SpacesApp.runUI {
                forEachController { c ->
                    val old = c.findMessage(id)
                    if (old != null) c.adapter.updateItemAt(c.adapter.indexOf(old), message)
                }
            }
        }

        private fun postMessageAction(method: String, id: Int, flag: Pair<String, Boolean>?) {
            val params = ApiParams()
            params.put("MeSsages", id)
            if (flag != null) params.put(flag.first, if (flag.second) 1 else 0)
            params.put("CK", SpacesApp.instance.ck)
            ApiQuery.post(ApiQuery.getAction("api/mail"), method, params)
                .onFailure { _, errorData ->
                    if (errorData != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(errorData), Toast.LENGTH_SHORT)
                }
                .execute()
        }

        /**
         * Uploads a recorded voice message (mail/uploadVoice), a multipart post of the file as
         * "myFile" like the files upload. The answer's "voice" becomes the model handed to
         * onSuccess.
         */
        @JvmStatic
        fun uploadVoice(id: Long, file: File, onSuccess: (VoiceModel) -> Unit, onFailure: () -> Unit) {
            val params = ApiParams()
            params.put("CK", SpacesApp.instance.ck)
            params.put("Id", id)
            params.put("myFile", file)
            ApiQuery.post(ApiQuery.getAction("api/mail"), "uploadVoice", params)
                .onSuccess { _, response ->
                    val model = VoiceModel()
                    model.setAttributes(response.getJSONObject("voice"))
                    SpacesApp.runUI { onSuccess(model) }
                }
                .onFailure { _, errorData ->
                    if (errorData != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(errorData), Toast.LENGTH_SHORT)
                    onFailure()
                }
                .execute()
        }

        /**
         * Tells the server that a received voice message was played (mail/setListened).
         */
        @JvmStatic
        fun setListened(voiceId: Long, onSuccess: () -> Unit) {
            val params = ApiParams()
            params.put("Voice", voiceId)
            params.put("CK", SpacesApp.instance.ck)
            ApiQuery.post(ApiQuery.getAction("api/mail"), "setListened", params)
                .onSuccess { _, _ -> onSuccess() }
                .onFailure { _, _ -> }
                .execute()
        }
    }
}
