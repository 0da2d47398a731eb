/*
 * Holds one chat message, filled from the server's JSON by setAttributes and saved to or restored
 * from a binary stream by pack and unpack. setAttributes first lets the base class handle the
 * JSON, then rebuilds the attachment list and turns integer-coded JSON flags into booleans. pack
 * and unpack write and read the same fields in one fixed order, so any field added or moved must
 * change in both. init gives every field a default and creates the attachment list that
 * setAttachments, pack and unpack dereference with !!. For display, the model is handed to
 * ChatMessageView, and names are read back through getHtml by field name.
 */
package com.mt.app.spaces.models.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.models.BaseMessageModel
import com.mt.app.spaces.models.CityModel
import com.mt.app.spaces.models.CountryModel
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.files.attach.ExternalAttachModel
import com.mt.app.spaces.models.user.OnlineStatusModel
import com.mt.app.spaces.views.chat.ChatMessageView
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

//TYPE - 20
class ChatMessageModel : BaseMessageModel() {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<ChatMessageModel>()
    }

    /**
     * These are the values dstType takes. isReceived counts anything other than FROM_ME as
     * received, so both TO_ME and OTHER are received messages.
     */
    object DST_TYPE {
        const val FROM_ME = 1
        const val TO_ME = 2
        const val OTHER = 3
    }

    object Contract : BaseModel.Contract() {
        const val ID = "nid"
        const val USER_ID = "user_id"
        const val NAME = "name"
        const val REAL_NAME = "real_name"
        const val REAL_SURNAME = "real_surname"
        const val ROOM_ID = "room_id"
        const val MESSAGE = "message"
        const val AVATAR = "avatar"
        const val DST = "dst"
        const val DST_TYPE = "dst_type"
        const val DST_NAME = "dst_name"
        const val AGE = "age"
        const val CITY = "city"
        const val COUNTRY = "country"
        const val ATTACHES = "attaches"
        const val MYSITE_URL = "user_mysite_url"
        const val DATE = "date"
        const val ZAGS = "zags"
        const val VIKTORINA = "viktorina"
        const val PRIVATE = "private"
        const val CALL_MODER_URL = "callModerLink"
        const val PRIVATE_ANSWER_URL = "private_answer_url"
        const val ADD_TO_BLACKLIST_URL = "add_to_bl_url"
        const val IN_MY_BLACKLIST = "in_my_blacklist"
        const val WINNER_ONLINE_STATUS = "winner_online_status"
        const val WINNER_AVATAR = "winner_avatar"
        const val WINNER_EARNED = "winner_earned"
        const val ROOM_NAME = "roomName"
        const val SYSTEM = "system"
        const val ZNAYKO = "znayko"
        const val NOT_IN_CHAT = "not_in_chat"
        const val ONLINE_STATUS = "online_status"
        const val WINNER_COUNTRY_SHORT_NAME = "winner_country_short_name"
        const val WINNER_EARNED_TOTAL = "winner_earned_total"
        const val WINNER_NAME = "winner_name"
        const val WINNER_BLOCKED = "winner_blocked"
        const val WINNER_GENDER = "winner_gender"
        const val WINNER_ANSWERS_CNT = "winner_answers_cnt"
        const val HIDDEN = "hidden"
    }

    /**
     * This is the server id under key "nid". init sets it to -1, and compareTo only orders by it
     * when neither side holds INIT_ID.
     */
    @ModelField(json = Contract.ID)
    override var outerId: Int = 0
    @ModelField(json = Contract.USER_ID)
    var userId = 0
    @ModelField(json = Contract.ROOM_ID)
    var roomId: Int = 0
    @ModelField(json = Contract.MESSAGE)
    var message: String? = null
    /**
     * getName passes the string "mName" to getHtml, so renaming this field breaks that lookup. The
     * same holds for mRealName and mRealSurname.
     */
    @ModelField(json = Contract.NAME)
    var mName: String? = null
        private set
    @ModelField(json = Contract.REAL_NAME)
    private var mRealName: String? = null
    @ModelField(json = Contract.REAL_SURNAME)
    private var mRealSurname: String? = null
    @ModelField(json = Contract.AVATAR)
    private var mAvatar: PreviewPictureModel? = null
    /**
     * This field has no JSON key. It is filled by setAttributes from "attaches", by setAttachments
     * and by unpack, and every one of these expects it to be non-null already.
     */
    @ModelField
    private var mAttachmentList: MutableList<AttachModel>? = null
    @ModelField(json = Contract.DST_TYPE)
    var dstType = 0
    @ModelField(json = Contract.DST)
    var dst = 0
    @ModelField(json = Contract.DST_NAME)
    var dstName: String? = null
    @ModelField(json = Contract.DATE)
    var date: String? = null
        private set
    @ModelField(json = Contract.AGE)
    var age: String? = null
    @ModelField(json = Contract.CITY)
    var city: CityModel? = null
    @ModelField(json = Contract.COUNTRY)
    var country: CountryModel? = null
    @ModelField(json = Contract.MYSITE_URL)
    var mysiteUrl: String? = null
    @ModelField(json = Contract.ROOM_NAME)
    var roomName: String? = null
    @ModelField(json = Contract.ZAGS)
    var zags = false
    @ModelField(json = Contract.VIKTORINA)
    var viktorina = false
    @ModelField(json = Contract.SYSTEM)
    var system = false
    @ModelField(json = Contract.HIDDEN)
    var hidden = false //Скрытое сообщение
    @ModelField(json = Contract.IN_MY_BLACKLIST)
    var inMyBlacklist = false
    @ModelField(json = Contract.PRIVATE)
    var privateMessage = false
    @ModelField(json = Contract.CALL_MODER_URL)
    var callModerUrl: String? = null
    @ModelField(json = Contract.PRIVATE_ANSWER_URL)
    var privateAnswerUrl: String? = null
    @ModelField(json = Contract.ADD_TO_BLACKLIST_URL)
    var addToBlacklistUrl: String? = null
    @ModelField(json = Contract.ZNAYKO)
    var znayko: Boolean = false //Флаг, что сообщение пришло из кружка "Знайко"
    @ModelField(json = Contract.NOT_IN_CHAT)
    var notInChat: Boolean = false //Флаг, что ты не в чате, сообщение приватное
    @ModelField(json = Contract.ONLINE_STATUS)
    var onlineStatus: OnlineStatusModel? = null
    @ModelField(json = Contract.WINNER_COUNTRY_SHORT_NAME)
    var winnerCountryShortName: String? = null
    @ModelField(json = Contract.WINNER_EARNED_TOTAL)
    var winnerEarnedTotalCoNaN: String? = null
    @ModelField(json = Contract.WINNER_NAME)
    var winnerName: String? = null
    @ModelField(json = Contract.WINNER_BLOCKED)
    var winnerBlocked: Boolean = false
    @ModelField(json = Contract.WINNER_GENDER)
    var winnerGender: Int = 0
    @ModelField(json = Contract.WINNER_AVATAR)
    var winnerAvatar: PreviewPictureModel? = null //Аватар победителя
    @ModelField(json = Contract.WINNER_ANSWERS_CNT)
    var winnerAnswerCnt: Int = 0 //Количество правильных отвеов победителя
    @ModelField(json = Contract.WINNER_ONLINE_STATUS)
    var winnerOnlineStatus: OnlineStatusModel? = null
    @ModelField(json = Contract.WINNER_EARNED)
    var winnerEarnedCoNaN: String? = null

    /**
     * This is the cache for getPreparedText. It is not packed and not reset by init, and later
     * changes to message are not reflected until setPreparedText replaces it.
     */
    private var mPreparedMessage: CharSequence? = null

    /**
     * Only id, text, avatar, real names, attachments (compared element by element) and online
     * status are checked. A change to dstType, date or the winner fields alone still counts as the
     * same content.
     */
    override fun areContentsTheSame(o: Any): Boolean {
        if (o !is ChatMessageModel)
            return false
        return super.areContentsTheSame(o)
                && outerId == o.outerId
                && message == o.message
                && mAvatar == o.mAvatar
                && mRealName == o.mRealName
                && mRealSurname == o.mRealSurname
                && Toolkit.listEquals(mAttachmentList, o.mAttachmentList)
                && onlineStatus == o.onlineStatus
    }

    /**
     * The name goes through getName, so it comes from getHtml. A null mysiteUrl becomes an empty
     * siteUrl.
     */
    fun author(): AuthorUserModel {
        val author = AuthorUserModel()
        author.mId = userId
        author.name = getName()
        author.siteUrl = mysiteUrl ?: ""
        author.mOnlineStatus = onlineStatus
        return author
    }

    /**
     * Both messages must have server ids to be ordered by id, e.g. 5 against 9 gives a negative
     * result. Otherwise equal hash codes give 0, and the rest fall back to comparing date strings
     * as text, which throws if either date is null. Non-chat models always compare as 0.
     */
    override fun compareTo(another: SortedModel): Int {
        return if (another is ChatMessageModel) {
            if (outerId != INIT_ID && another.outerId != INIT_ID) {
                outerId.compareTo(another.outerId)
            } else {
                if (hashCode() == another.hashCode()) {
                    0
                } else {
                    date!!.compareTo(another.date!!)
                }
            }

        } else {
            0
        }
    }

    override fun display(context: Context): View {
        return ChatMessageView(context).also {
            it.setModel(this)
        }
    }

    /**
     * Equality uses outerId alone, so two copies of one message with different content are equal.
     * areContentsTheSame is the check that looks at content.
     */
    override fun equals(other: Any?): Boolean {
        return if (other !is ChatMessageModel)
            false else other.outerId == outerId
    }

    /**
     * Age comes first, followed by ", " when a place follows. A city wins over a country. For
     * example, age "25" with city name "Oslo" gives "25, Oslo", age "25" alone gives "25", and no
     * data gives "".
     */
    fun getAdditional(): String {
        return StringBuilder().apply {
            if (!TextUtils.isEmpty(age)) {
                append(age)
                if (city != null || country != null) {
                    append(", ")
                }
            }
            if (city != null)
                append(city!!.name)
            else if (country != null)
                append(country!!.name)
        }.toString()
    }

    override fun getAttachments(): MutableList<AttachModel>? {
        return mAttachmentList
    }

    /**
     * The ic_empava resource is decoded again on each fallback. The fallback covers both a missing
     * avatar model and a null result from getPictureByUrl for its thumbURL.
     */
    fun getAvatarBitmap(): Bitmap? {
        return if (getAvatarModel() == null) {
            BitmapFactory.decodeResource(SpacesApp.instance.resources, R.drawable.ic_empava)
        } else {
            var pic: Bitmap? = SpacesApp.getPictureByUrl(getAvatarModel()!!.thumbURL)
            if (pic == null) {
                pic = BitmapFactory.decodeResource(SpacesApp.instance.resources, R.drawable.ic_empava)
            }
            pic
        }
    }

    override fun getAvatarModel(): PreviewPictureModel? {
        return mAvatar
    }

    /**
     * This throws if date is null. init sets it to "", but unpack stores whatever string the
     * stream holds.
     */
    override fun getDateString(): String {
        return date!!
    }

    /**
     * Chat messages carry no external attachments. Each call returns a new empty list, and
     * setExternalAttachmentList discards its argument.
     */
    override fun getExternalAttachmentList(): MutableList<ExternalAttachModel> {
        return ArrayList()
    }

    /**
     * For example, real name "First" and surname "Last" give "First Last", the surname alone gives
     * "Last", and when both are empty the nickname from getName is used.
     */
    fun getFullName(): String {
        return StringBuilder().apply {
            if (TextUtils.isEmpty(getRealName()) && TextUtils.isEmpty(getRealSurname())) {
                append(getName())
            } else {
                if (!TextUtils.isEmpty(getRealName())) {
                    append(getRealName())
                }
                if (!TextUtils.isEmpty(getRealSurname())) {
                    if (!TextUtils.isEmpty(getRealName())) {
                        append(" ")
                    }
                    append(getRealSurname())
                }
            }
        }.toString()
    }

    // getHtml looks the field up by its name
    fun getName(): String {
        return getHtml("mName").toString()
    }

    // The same in property form, as the chat screens read it
    val name: String
        /**
         * A property named name would compile its getter to getName(), which clashes with the
         * function above. The explicit JVM name avoids that clash.
         */
        @JvmName("nameProp") get() = getName()

    fun getRealName(): String {
        return getHtml("mRealName").toString()
    }

    fun getRealSurname(): String {
        return getHtml("mRealSurname").toString()
    }


    /**
     * The text is processed once by Toolkit.processText, and later calls return the cached result.
     */
    override fun getPreparedText(): CharSequence {
        if (mPreparedMessage == null) {
            mPreparedMessage = Toolkit.processText(message)
        }
        return mPreparedMessage!!
    }

    override fun getReply(): BaseMessageModel? {
        return null
    }

    /**
     * This throws if message is null. init sets it to "".
     */
    override fun getText(): CharSequence? {
        return message!!
    }

    override fun getType(): Int {
        return ObjectConst.TYPE.CHAT_MSG
    }

    /**
     * Every field gets a default here, and mAttachmentList gets a fresh empty list that the !!
     * uses elsewhere depend on. system, privateMessage, znayko, notInChat, the URLs and mysiteUrl
     * are not reset.
     */
    override fun init() {
        super.init()
        outerId = -1
        message = ""
        mName = ""
        onlineStatus = null
        userId = 0
        roomId = 0
        age = ""
        mRealName = ""
        mRealSurname = ""
        city = null
        country = null
        mAvatar = null
        mAttachmentList = ArrayList()
        dstType = 0
        dst = 0
        dstName = ""
        date = ""
        roomName = ""
        zags = false
        viktorina = false
        hidden = false
        winnerOnlineStatus = null
        winnerAnswerCnt = 0
        winnerAvatar = null
        winnerEarnedCoNaN = ""
        winnerBlocked = false
        winnerCountryShortName = ""
        winnerEarnedTotalCoNaN = ""
        winnerGender = 0
        winnerName = ""
    }

    override fun isReceived(): Boolean {
        return dstType != DST_TYPE.FROM_ME
    }

    override fun isReply(): Boolean {
        return false
    }

    /**
     * Each nullable nested model is preceded by a boolean presence flag, e.g. a null winnerAvatar
     * writes only false. Attachments are written as a count followed by each item packed with
     * constructor 0. The order must match unpack exactly, because one mismatch shifts every later
     * read.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): ChatMessageModel {
        super.pack(stream, constructor)
        stream.writeInt32(roomId)
        stream.writeString(message)
        stream.writeString(mName)
        stream.writeInt32(userId)
        stream.writeString(age)
        stream.writeString(mRealName)
        stream.writeString(mRealSurname)
        stream.writeBool(system)
        stream.writeBool(privateMessage)
        stream.writeBool(znayko)
        stream.writeBool(notInChat)
        stream.writeInt32(dstType)
        stream.writeInt32(dst)
        stream.writeString(dstName)
        stream.writeString(date)
        stream.writeString(mysiteUrl)
        stream.writeString(callModerUrl)
        stream.writeString(privateAnswerUrl)
        stream.writeString(addToBlacklistUrl)
        stream.writeBool(inMyBlacklist)
        stream.writeString(roomName)
        stream.writeBool(zags)
        stream.writeBool(viktorina)
        if (winnerOnlineStatus == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            winnerOnlineStatus!!.pack(stream)
        }
        if (winnerAvatar == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            winnerAvatar!!.pack(stream)
        }
        stream.writeString(winnerEarnedCoNaN)
        stream.writeString(winnerCountryShortName)
        stream.writeString(winnerEarnedTotalCoNaN)
        stream.writeString(winnerName)
        stream.writeBool(winnerBlocked)
        stream.writeInt32(winnerGender)
        stream.writeInt32(winnerAnswerCnt)
        if (city == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            city!!.pack(stream)
        }
        if (country == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            country!!.pack(stream)
        }
        if (onlineStatus == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            onlineStatus!!.pack(stream)
        }
        if (mAvatar == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            mAvatar!!.pack(stream)
        }
        // This needs a non-null attachment list, as set by init or by unpack's caller.
        stream.writeInt32(mAttachmentList!!.size)
        for (item in mAttachmentList!!) {
            item.pack(stream, 0)
        }
        stream.writeBool(hidden)
        return this
    }

    /**
     * The value is appended, not substituted, so earlier attachments stay. A null value or an
     * uninitialized list throws here.
     */
    override fun setAttachments(value: MutableList<AttachModel>?) {
        mAttachmentList!!.addAll(value!!)
    }

    /**
     * The base class handles the JSON first. This method then replaces the attachments and sets
     * the integer-coded flags.
     */
    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        try {
            if (json.has(Contract.ATTACHES) && !json.isNull(Contract.ATTACHES)) {
                // The list is cleared before parsing. If getAttachmentsFromMail throws, the error
                // is logged and the list holds whatever was added before the failure.
                getAttachments()!!.clear()
                try {
                    val attObject = json.getJSONObject(Contract.ATTACHES)
                    Toolkit.getAttachmentsFromMail(attObject, getAttachments()!!)
                } catch (e: JSONException) {
                    Log.e("ChatMessageModel", "CHAT MESSAGE MODEL ERROR $e")
                }
            }
            // Each flag is switched on only when its key holds an integer above 0, e.g. "zags": 1.
            // These lines never switch a flag off, so a flag that is already true stays true for 0
            // or a missing key.
            if (json.has(Contract.ZAGS) && json.optInt(Contract.ZAGS, 0) > 0) {
                zags = true
            }


            if (json.has(Contract.VIKTORINA) && json.optInt(Contract.VIKTORINA, 0) > 0) {
                viktorina = true
            }
            if (json.has(Contract.SYSTEM) && json.optInt(Contract.SYSTEM, 0) > 0) {
                system = true
            }

            if (json.has(Contract.IN_MY_BLACKLIST) && json.optInt(Contract.IN_MY_BLACKLIST, 0) > 0) {
                inMyBlacklist = true
            }
            if (json.has(ChatMessageModel.Contract.PRIVATE) && json.optInt(ChatMessageModel.Contract.PRIVATE, 0) > 0) {
                privateMessage = true
            }
            if (json.has(ChatMessageModel.Contract.ZNAYKO) && json.optInt(ChatMessageModel.Contract.ZNAYKO, 0) > 0) {
                znayko = true
            }
            if (json.has(ChatMessageModel.Contract.NOT_IN_CHAT) && json.optInt(ChatMessageModel.Contract.NOT_IN_CHAT, 0) > 0) {
                notInChat = true
            }
            if (json.has(ChatMessageModel.Contract.HIDDEN) && json.optInt(ChatMessageModel.Contract.HIDDEN, 0) > 0) {
                hidden = true
            }
            // Whatever avatar is present after parsing is marked cornered.
            getAvatarModel()?.cornered = true
        } catch (e: JSONException) {
            val error = "CHAT MESSAGE MODEL ERROR $e"
        }
        return this
    }

    override fun setExternalAttachmentList(value: MutableList<ExternalAttachModel>?) {

    }


    override fun setPreparedText(s: CharSequence): BaseMessageModel {
        mPreparedMessage = s
        return this
    }

    /**
     * Only false has an effect, marking the message as sent by the user. True leaves dstType
     * unchanged, so a FROM_ME message stays not received.
     */
    override fun setReceived(value: Boolean) {
        if (!value)
            dstType = DST_TYPE.FROM_ME
    }

    override fun setReply(value: Boolean) {

    }

    fun setName(name: String?) {
        mName = name
    }

    fun setRealName(realName: String?) {
        this.mRealName = realName
    }

    fun setRealSurname(realSurname: String?) {
        this.mRealSurname = realSurname
    }

    /**
     * This reads in the same order pack writes. Each nested model is built fresh and read with
     * readConstructor set to true. Absent nested models leave the existing field value untouched
     * instead of setting it to null.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): ChatMessageModel {
        super.unpack(stream, readConstructor, exception)
        roomId = stream.readInt32(exception)
        message = stream.readString(exception)
        mName = stream.readString(exception)
        userId = stream.readInt32(exception)
        age = stream.readString(exception)
        mRealName = stream.readString(exception)
        mRealSurname = stream.readString(exception)
        system = stream.readBool(exception)
        privateMessage = stream.readBool(exception)
        znayko = stream.readBool(exception)
        notInChat = stream.readBool(exception)
        dstType = stream.readInt32(exception)
        dst = stream.readInt32(exception)
        dstName = stream.readString(exception)
        date = stream.readString(exception)
        mysiteUrl = stream.readString(exception)
        callModerUrl = stream.readString(exception)
        privateAnswerUrl = stream.readString(exception)
        addToBlacklistUrl = stream.readString(exception)
        inMyBlacklist = stream.readBool(exception)
        roomName = stream.readString(exception)
        zags = stream.readBool(exception)
        viktorina = stream.readBool(exception)
        if (stream.readBool(exception)) {
            winnerOnlineStatus = OnlineStatusModel().unpack(stream, true, exception)
        }
        if (stream.readBool(exception)) {
            winnerAvatar = PreviewPictureModel().unpack(stream, true, exception)
        }
        winnerEarnedCoNaN = stream.readString(exception)
        winnerCountryShortName = stream.readString(exception)
        winnerEarnedTotalCoNaN = stream.readString(exception)
        winnerName = stream.readString(exception)
        winnerBlocked = stream.readBool(exception)
        winnerGender = stream.readInt32(exception)
        winnerAnswerCnt = stream.readInt32(exception)
        if (stream.readBool(exception)) {
            city = CityModel().unpack(stream, true, exception)
        }
        if (stream.readBool(exception)) {
            country = CountryModel().unpack(stream, true, exception)
        }
        if (stream.readBool(exception)) {
            onlineStatus = OnlineStatusModel().unpack(stream, true, exception)
        }
        if (stream.readBool(exception)) {
            mAvatar = PreviewPictureModel().unpack(stream, true, exception)
        }
        // Attachments are appended to the existing list without clearing it, and each item from
        // factUnpack is cast to AttachModel.
        val countAttachment: Int = stream.readInt32(exception)
        for (i in 0 until countAttachment) {
            val atModel = AttachModel.factUnpack(stream, exception) as AttachModel
            mAttachmentList!!.add(atModel)
        }
        hidden = stream.readBool(exception)
        return this
    }

    @Throws(IOException::class)
    fun winnerFlag(): Drawable? {
        return CountryModel().apply {
            shortName = winnerCountryShortName
        }.iconDrawable
    }
}
