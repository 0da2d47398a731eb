package com.mt.app.spaces.models.mail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.user.OnlineStatusModel
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A mail dialog as the contact list and the dialog screen see it: the other side (a user, an
 * e-mail address, the system, or a group talk with its members), its folder (list), counters,
 * online state and the last message. A contact that is not on the server yet (a new dialog, a talk
 * not created yet) is made locally with setNew and receivers.
 */
open class ContactModel() : BaseModel() {

    open class Contract : BaseModel.Contract() {
        companion object {
            const val NAME = "name"
            const val TEXT_ADDR = "text_addr"
            const val AVATAR = "avatar"
            const val USER_ID = "user_id"
            const val TALK_ID = "talk_id"
            const val TALK = "talk"
            const val EXTERNAL = "external"
            const val SYSTEM = "system"
            const val LIST = "list"
            const val NEW_CNT = "new_cnt"
            const val IN_CNT = "in_cnt"
            const val GENDER = "gender"
            const val ONLINE = "online"
            const val LAST_TIME = "last_time"
            const val ONLINE_STATUS = "online_status"
            const val BLOCKED = "blocked"
            const val FROZEN = "frozen"
            const val MTIME = "mtime"
            const val CWE = "cwe"
            const val CWE_REASON = "cwe_reason"
            const val LAST_MESSAGE = "last_message"
            const val ACTIONS = "actions"
        }
    }

    /**
     * Told when the online state of a contact changes.
     */
    interface OnContactStateChangedListener {
        fun onContactStateChanged(contact: ContactModel)
    }

    // A new talk has no name until its subject is given; the screens show it as empty.
    @HTML
    @ModelField(json = Contract.NAME)
    var name: String? = ""

    @ModelField(json = Contract.AVATAR)
    var avatar: String? = null

    @ModelField(json = Contract.USER_ID)
    private var mUserId: Int = 0

    @ModelField(json = Contract.TALK_ID)
    var talkId: Int = 0

    @ModelField(json = Contract.TALK)
    var isTalk: Boolean = false

    @ModelField(json = Contract.EXTERNAL)
    private var mExternal: Boolean = false

    @ModelField(json = Contract.SYSTEM)
    var isSystem: Boolean = false

    /**
     * The folder: 0 inbox, 1 favourites, 2 spam, 3 archive, 4 garbage (as the server numbers List).
     */
    @ModelField(json = Contract.LIST)
    var list: Int = 0

    @ModelField(json = Contract.NEW_CNT)
    var newCnt: Int = 0

    @ModelField(json = Contract.IN_CNT)
    var inCnt: Int = 0

    @ModelField(json = Contract.GENDER)
    var gender: Int = 0

    @ModelField(json = Contract.ONLINE)
    private var mOnline: Boolean = false

    @ModelField(json = Contract.LAST_TIME)
    var lastTime: Int = 0

    @ModelField(json = Contract.ONLINE_STATUS)
    var onlineStatus: OnlineStatusModel? = null

    @ModelField(json = Contract.BLOCKED)
    var isBlocked: Boolean = false

    @ModelField(json = Contract.FROZEN)
    var isFrozen: Boolean = false

    @ModelField(json = Contract.MTIME)
    var mtime: Long = 0

    /**
     * Why one can't write here (a ban and so on): its code (-1 none) and text.
     */
    @ModelField(json = Contract.CWE)
    var cweCode: Byte = -1

    @ModelField(json = Contract.CWE_REASON)
    var cweMessage: CharSequence? = null

    @ModelField(json = Contract.LAST_MESSAGE)
    var lastMessage: MessageModel? = null

    @ModelField(json = Contract.ACTIONS)
    private var mActions: JSONArray? = null

    // Kept with the fields, so that a new contact and a talk's chosen members go along to the
    // dialog screen.
    @ModelField
    private var mNew: Boolean = false

    @ModelField
    private var mReceivers: ArrayList<String>? = null

    /**
     * The members' names of a talk not created yet.
     */
    var receivers: Set<String>?
        get() = mReceivers?.let { LinkedHashSet(it) }
        set(value) {
            mReceivers = value?.let { ArrayList(it) }
        }

    /**
     * The talk's line under its name (members and so on), as mail/getTalkSubtitle gives it.
     */
    var subtitle: String? = null
        private set

    private val mListeners = CopyOnWriteArrayList<OnContactStateChangedListener>()

    constructor(json: JSONObject?) : this() {
        if (json != null) setAttributes(json)
    }

    constructor(json: String?) : this() {
        if (json != null) setAttributes(JSONObject(json))
    }

    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        // An e-mail contact is named by its address
        if (mExternal && name.isNullOrEmpty() && json.has(Contract.TEXT_ADDR)) {
            name = json.optString(Contract.TEXT_ADDR)
        }
        return this
    }

    override val nameForMultiCheck: String
        get() = "CoNtacts"

    open val userId: Int
        get() = mUserId

    fun setUserId(userId: Int): ContactModel {
        mUserId = userId
        return this
    }

    open var isOnline: Boolean
        get() = mOnline
        set(value) {
            val changed = mOnline != value
            mOnline = value
            if (changed) for (l in mListeners) l.onContactStateChanged(this)
        }

    val isExternal: Boolean
        get() = mExternal

    fun setExternal(external: Boolean): ContactModel {
        mExternal = external
        return this
    }

    val isNew: Boolean
        get() = mNew

    fun setNew(isNew: Boolean): ContactModel {
        mNew = isNew
        return this
    }

    /**
     * A talk that the first message will create: new, with its members chosen.
     */
    val isUncreatedTalk: Boolean
        get() = mNew && !receivers.isNullOrEmpty()

    /**
     * The avatar as a picture (for notifications); the empty avatar when it can't be had.
     */
    val avatarBitmap: Bitmap?
        get() {
            val url = avatar
            val pic = if (url.isNullOrEmpty()) null else SpacesApp.getPictureByUrl(url)
            return pic ?: BitmapFactory.decodeResource(SpacesApp.instance.resources, R.drawable.ic_empava)
        }

    fun addOnContactStateChangedListener(listener: OnContactStateChangedListener) {
        if (!mListeners.contains(listener)) mListeners.add(listener)
    }

    fun removeOnContactStateChangedListener(listener: OnContactStateChangedListener) {
        mListeners.remove(listener)
    }

    /**
     * Loads the talk's subtitle (mail/getTalkSubtitle), then runs onLoaded. Dialogs with one
     * person show their online state instead, so nothing is asked for them.
     */
    fun loadSubtitle(onLoaded: () -> Unit) {
        if (!isTalk || outerId <= 0) return
        val params = ApiParams()
        params.put("Contact", outerId)
        ApiQuery.post(ApiQuery.getAction("api/mail"), "getTalkSubtitle", params)
            .onSuccess { _, response ->
                subtitle = response.optString("subtitle", "")
                onLoaded()
            }
            .execute()
    }

    /**
     * The actions the server offers for the whole dialog in this folder (archive, spam, to the
     * garbage, erase…): each with its name, address and post params.
     */
    open fun getItemActions(list: Int, context: Context): List<ItemAction> {
        return itemActionsFrom(mActions)
    }

    override fun getItemActions(listFrom: Int): List<ItemAction> {
        return itemActionsFrom(mActions)
    }

    /**
     * The dialog's row in the contact list: the name with the unread count, then the last message
     * on one line.
     */
    override fun display(context: Context): View {
        val row = LinearLayout(context)
        row.orientation = LinearLayout.VERTICAL
        row.setPadding(Toolkit.dpToPx(12), Toolkit.dpToPx(8), Toolkit.dpToPx(12), Toolkit.dpToPx(8))
        row.setBackgroundResource(R.drawable.list_item_bg)
        row.addView(TextView(context).also {
            it.text = if (newCnt > 0) TextUtils.concat(getHtml("name"), " +", newCnt.toString()) else getHtml("name")
            it.setTextColor(SpacesApp.c(R.color.text_color))
            it.paint.isFakeBoldText = true
        })
        lastMessage?.let { message ->
            row.addView(TextView(context).also {
                it.text = message.getSingleLineText(it)
                it.setTextColor(SpacesApp.c(R.color.service_color))
                it.maxLines = 1
                it.ellipsize = TextUtils.TruncateAt.END
            })
        }
        return row
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<ContactModel>()

        /**
         * Actions as the server lists them: {"name", "url", "post" (query string), "remove", "icon"
         * (the name of one of the app's drawables; the menu rows show one for each action)}.
         */
        @JvmStatic
        fun itemActionsFrom(actions: JSONArray?): List<ItemAction> {
            val result = ArrayList<ItemAction>()
            for (i in 0 until (actions?.length() ?: 0)) {
                val json = actions!!.optJSONObject(i) ?: continue
                result.add(
                    ItemAction()
                        .setAct(i + 1)
                        .setName(json.optString("name"))
                        .setGet(json.optString("url"))
                        .setPost(json.optString("post"))
                        .setRemove(json.optInt("remove", 0) > 0)
                        .setIcon(SpacesApp.instance.resources.getIdentifier(json.optString("icon"), "drawable", SpacesApp.instance.packageName)
                            .takeIf { it != 0 } ?: R.drawable.ic_more)
                        .setTextColor(R.color.grey_to_black)
                )
            }
            return result
        }
    }
}
