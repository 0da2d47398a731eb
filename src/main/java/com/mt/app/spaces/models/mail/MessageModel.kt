package com.mt.app.spaces.models.mail

import android.app.Person
import android.content.Context
import android.os.Build
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.models.BaseMessageModel
import com.mt.app.spaces.models.ShareModel
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.files.attach.ExternalAttachModel
import com.mt.app.spaces.views.mail.MessageView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A mail message: its text (and the full text when the list shows a cut), date, direction and
 * read state, the dialog (contact) and, in a talk, who wrote it (talker), its attachments, the
 * message it replies to and a shared object. A message being sent is shown at once with sending
 * set until the server's copy replaces it.
 */
class MessageModel() : BaseMessageModel() {

    object Contract : BaseModel.Contract() {
        const val TEXT = "text"
        const val FULL_TEXT = "full_text"
        const val DATE = "date"
        const val RECEIVED = "received"
        const val UNREAD = "unread"
        const val SYSTEM = "system"
        const val CONTACT = "contact"
        const val TALKER = "talker"
        const val AVATAR = "avatar"
        const val REPLY = "reply"
        const val SHARE = "share"
        const val ATTACHES = "attaches"
        const val VOICE = "voice"
        const val ACTIONS = "actions"
        const val FAVORITE = "favorite"
    }

    @ModelField(json = Contract.TEXT)
    private var mText: String? = null

    @ModelField(json = Contract.FULL_TEXT)
    private var mFullText: String? = null

    @ModelField(json = Contract.DATE)
    private var mDate: String? = null

    @ModelField(json = Contract.RECEIVED)
    private var mReceived: Boolean = false

    @ModelField(json = Contract.UNREAD)
    var isUnread: Boolean = false

    @ModelField(json = Contract.SYSTEM)
    var isSystem: Boolean = false

    @ModelField(json = Contract.CONTACT)
    private var mContact: ContactModel? = null

    /**
     * Who wrote the message in a talk.
     */
    @ModelField(json = Contract.TALKER)
    var mTalker: AuthorUserModel? = null

    @ModelField(json = Contract.AVATAR)
    private var mAvatar: PreviewPictureModel? = null

    @ModelField(json = Contract.REPLY)
    private var mReply: MessageModel? = null

    @ModelField(json = Contract.SHARE)
    var shareModel: ShareModel? = null

    @ModelField(json = Contract.ACTIONS)
    private var mActions: JSONArray? = null

    private var mAttachments: MutableList<AttachModel> = ArrayList()
    private var mExternalAttachments: MutableList<ExternalAttachModel> = ArrayList()
    private var mPreparedText: CharSequence? = null
    private var mIsReply: Boolean = false

    var sending: Boolean = false

    /** The message is among the user's favourite messages. */
    @ModelField(json = Contract.FAVORITE)
    var isFavorite: Boolean = false

    /** Set when the message could not be sent. */
    var isError: Boolean = false

    val isSending: Boolean
        get() = sending

    constructor(json: JSONObject?) : this() {
        if (json != null) setAttributes(json)
    }

    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        try {
            if (json.has(Contract.ATTACHES) && !json.isNull(Contract.ATTACHES)) {
                mAttachments = ArrayList()
                Toolkit.getAttachmentsFromMail(json.getJSONObject(Contract.ATTACHES), mAttachments)
            }
            json.optJSONObject(Contract.VOICE)?.let { voice ->
                mAttachments.removeAll { it is AttachModel.VoiceAttachModel }
                mAttachments.add(AttachModel.VoiceAttachModel().also { it.setAttributes(voice) })
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        mReply?.setReply(true)
        mPreparedText = null
        return this
    }

    /**
     * The dialog the message belongs to.
     */
    val contact: ContactModel?
        get() = mContact

    fun setContact(contact: ContactModel?) {
        mContact = contact
    }

    /**
     * The other side of the dialog (a talk for group messages).
     */
    val author: ContactModel?
        get() = mContact

    val reply: MessageModel?
        @JvmName("replyProp") get() = mReply

    override fun getReply(): MessageModel? {
        return mReply
    }

    override fun setReply(isReply: Boolean) {
        mIsReply = isReply
    }

    override fun isReply(): Boolean {
        return mIsReply
    }

    override fun isReceived(): Boolean {
        return mReceived
    }

    override fun setReceived(isReceived: Boolean) {
        mReceived = isReceived
    }

    /**
     * In a talk, a received message names its writer.
     */
    fun needTalker(): Boolean {
        return mTalker != null && mReceived && !mIsReply && mContact?.isTalk == true
    }

    override fun getText(): CharSequence? {
        return mText ?: ""
    }

    fun getFullText(): String? {
        return mFullText
    }

    fun getPreparedFullText(textView: TextView?): CharSequence {
        return Toolkit.prepareTextForView(mFullText, textView)
    }

    /**
     * The text on one line (a reply quoted in the text field).
     */
    @JvmOverloads
    fun getSingleLineText(textView: TextView? = null): CharSequence {
        val text = mText ?: ""
        return Toolkit.prepareTextForView(text.replace("<br>", " ").replace('\n', ' '), textView, true)
    }

    override fun getPreparedText(): CharSequence {
        if (mPreparedText == null) mPreparedText = Toolkit.processText(mText)
        return mPreparedText!!
    }

    override fun setPreparedText(text: CharSequence): BaseMessageModel {
        mPreparedText = text
        return this
    }

    override fun getDateString(): String {
        return mDate ?: ""
    }

    override fun getAttachments(): MutableList<AttachModel>? {
        return mAttachments
    }

    override fun setAttachments(attachments: MutableList<AttachModel>?) {
        mAttachments = attachments ?: ArrayList()
        destroyAttachmentsView()
    }

    override fun getExternalAttachmentList(): MutableList<ExternalAttachModel>? {
        return mExternalAttachments
    }

    override fun setExternalAttachmentList(externalAttachmentList: MutableList<ExternalAttachModel>?) {
        mExternalAttachments = externalAttachmentList ?: ArrayList()
    }

    override fun getAvatarModel(): PreviewPictureModel? {
        return mAvatar
    }

    /**
     * The key the mail actions name messages by (MeSsages), as for their own calls.
     */
    override val nameForMultiCheck: String
        get() = "MeSsages"

    /**
     * Mail messages are object type 19.
     */
    override fun getType(): Int {
        return ObjectConst.TYPE.MAIL_MSG
    }

    /**
     * The shared object's view.
     */
    fun getShareView(context: Context): View {
        return shareModel!!.display(context) ?: View(context)
    }

    /**
     * The writer for a notification: the talker in a talk, else the dialog's other side.
     */
    val person: Person
        @RequiresApi(Build.VERSION_CODES.P)
        get() = Person.Builder()
            .setName(if (mTalker != null && !TextUtils.isEmpty(mTalker!!.name)) mTalker!!.name else mContact?.name)
            .build()

    /**
     * The actions the server offers on this message (favourite, to the garbage, erase…).
     */
    fun getItemActions(list: Int, context: Context): List<ItemAction> {
        return ContactModel.itemActionsFrom(mActions)
    }

    override fun getItemActions(listFrom: Int): List<ItemAction> {
        return ContactModel.itemActionsFrom(mActions)
    }

    override fun display(context: Context): View {
        return MessageView(context).also { it.setModel(this) }
    }

    override fun clone(): MessageModel {
        return super.clone() as MessageModel
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<MessageModel>()

        /**
         * A message the user is sending in the dialog: it is shown at once, as sent by the user.
         */
        @JvmStatic
        fun newMessage(text: String, contact: ContactModel?, reply: MessageModel?): MessageModel {
            return MessageModel().also {
                it.mText = text
                it.mContact = contact
                it.mReply = reply?.cloneOrNull() as MessageModel?
                it.mReply?.setReply(true)
                it.mReceived = false
                it.mDate = Toolkit.ts2string(System.currentTimeMillis() / 1000)
                it.registerUserHashCode()
            }
        }
    }
}
