/*
 * Journal entry model that is filled from server JSON, displayed through JournalView and cached in
 * Room as a JournalRecordEntity. Annotated fields are filled from JSON by the base class, and
 * setAttributes then derives the extra flags and the sort key from the id. For storage, getEntity
 * copies a few columns and packs every field into a byte blob. fromEntity rebuilds the model by
 * unpacking that blob in the same field order that pack writes it. compareTo orders entries by
 * that sort key, highest first, and areContentsTheSame tells list diffing whether the visible
 * content changed.
 */
package com.mt.app.spaces.models.journal

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.core.util.ObjectsCompat

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.ByteBufferDesc
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.consts.JournalConst
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.room.JournalRecordEntity
import com.mt.app.spaces.views.journal.JournalView

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

class JournalModel : BaseModel() {
    @ModelField(json = Contract.ANSWER)
    var answerCnt: Int = 0
    @BaseModel.HTML
    @ModelField(json = Contract.MESSAGE)
    var message: String? = null
        private set
    @ModelField
    private var mCanOff: Boolean = false
    @ModelField(json = Contract.COMMENT_USER_NAME)
    var commentUserName: String? = null
        private set
    @ModelField(json = Contract.COMMENT_DATE)
    var commentDate: String? = null
        private set
    @ModelField(json = Contract.COMMENTS_CNT)
    private var mCommentsCnt: Int = 0
    @ModelField(json = Contract.TEXT)
    private var mText: String? = null
    @ModelField(json = Contract.NAME)
    private var mName: String? = null
    @ModelField(json = Contract.EVENT_ID)
    var eventId: Int = 0
    @ModelField(json = Contract.COLOR_TYPE)
    private var mColorType: Int = 0
    @ModelField(json = Contract.MODE)
    var mode: Int = 0
    @ModelField(json = Contract.FILTER)
    var filter: Int = 0
    @ModelField(json = Contract.URL)
    var URL: String? = null
        private set
    @ModelField(json = Contract.PREVIEW)
    var previewURL: String? = null
        private set
    @ModelField(json = Contract.ID)
    override var outerId: Int = 0
    @ModelField(json = Contract.FLAGS)
    var flags: Int = 0
        private set
    @ModelField(json = Contract.OLD_ID)
    private var mOldId: Int = 0
    @ModelField(json = Contract.OBJECT_DELETED)
    var isObjectDeleted: Boolean = false
        private set
    /**
     * Sort key with no JSON annotation: setAttributes copies it from outerId, pack and unpack
     * carry it, compareTo reads it and sortValue exposes it.
     */
    private var mSortValue: Int = 0
    @ModelField(json = Contract.USER_NAME)
    var userName: String? = null
        private set
    @ModelField(json = Contract.COMM_NAME)
    var commName: String? = null
        private set

    /**
     * True only when the JSON had a non-empty change-mode link, as set in setAttributes.
     */
    fun canOff(): Boolean {
        return mCanOff
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    override fun compareTo(another: SortedModel): Int {
        // Sorts in descending order: if this has 5 and another has 9, 9.compareTo(5) is 1, so this
        // goes after. If either id is still INIT_ID, the two count as equal.
        return if (another is JournalModel && outerId != INIT_ID && another.outerId != INIT_ID) another.mSortValue.compareTo(mSortValue) else 0
    }

    override fun display(context: Context): View? {
        val view = JournalView(context)
        view.setModel(this)
        return view
    }

    /**
     * Starts from the COLOR.ANSWER entry. When mColorType has no entry, the lookup gives null and
     * the !! throws an NPE, which is caught, so col keeps that default.
     */
    fun getColor(): Int {
        // Falls back to color type 1 when the current type has no color
        var col = JournalConst.COLOR_TYPE_TO_COLOR[JournalConst.COLOR.ANSWER]!!
        try {
            col = JournalConst.COLOR_TYPE_TO_COLOR[mColorType]!!
        } catch (npe: NullPointerException) {
        }

        return col
    }

    /**
     * Needs a logged-in user, since both user!! calls sit outside the try and throw otherwise. The
     * pooled buffer is handed back in finally even when pack fails, and then data is left unset
     * while the entity is still returned.
     */
    fun getEntity(sort: Int, filter: Int): JournalRecordEntity {
        val jre = JournalRecordEntity()
        jre.id = outerId.toLong()
        jre.tableNumber = SpacesApp.instance.user!!.journalTableNumber
        jre.userId = SpacesApp.instance.user!!.userId
        jre.mode = mode
        jre.answer = answerCnt
        jre.filter = filter
        jre.sort = sort


        val buffer = BaseModel.buffersStorage.getFreeBuffer(objectSize)

        try {
            pack(buffer!!)
            jre.data = buffer.array()
        } catch (e: Exception) {
            printLog("ERROR, WHILE MAKE JOURNAL RECORD ENTITY $e")
        } finally {
            BaseModel.buffersStorage.reuseFreeBuffer(buffer)
        }
        return jre
    }

    /**
     * Uses 0 for both sort and filter, which is what save stores.
     */
    fun getEntity(): JournalRecordEntity {
        return getEntity(0, 0)
    }

    /**
     * The asset name comes from the event's icon mapping. A missing asset throws IOException,
     * which is swallowed, so callers must handle a null drawable.
     */
    fun getIcon(): Drawable? {
        var d: Drawable? = null
        try {
            d = SpacesApp.instance.assets.open("journal/" + JournalConst.EVENT_TO_ICON[eventId] + ".png").use { Drawable.createFromStream(it, null) }
        } catch (e: IOException) {
        }

        return d
    }

    /**
     * Events with no answers are checked first, and only LIKES, SHARES, SUBSCRIBE and
     * FRIEND_PENDING get placeholder text. Any other event falls through to the second when, even
     * when answerCnt is 0.
     */
    fun getText(textView: TextView): CharSequence {
        // Placeholder texts for events that have no answers yet
        if (answerCnt == 0) {
            when (eventId) {
                JournalConst.EVENT.LIKES -> return Toolkit.prepareTextForView(SpacesApp.s(R.string.journal_no_likes, mName), textView)
                JournalConst.EVENT.SHARES -> return Toolkit.prepareTextForView(SpacesApp.s(R.string.journal_no_shares, mName), textView)
                JournalConst.EVENT.SUBSCRIBE -> return Toolkit.prepareTextForView(SpacesApp.s(R.string.journal_no_subscribes), textView)
                JournalConst.EVENT.FRIEND_PENDING -> return Toolkit.prepareTextForView(SpacesApp.s(R.string.journal_no_friends), textView)
            }

        }

        when (eventId) {
            // Comment-style events show the text, or the generic comment string when it is empty,
            // followed by the comment count. For example, mText "Hi" with 3 comments gives "Hi
            // (3)".
            JournalConst.EVENT.FORUM_TOPIC, JournalConst.EVENT.FORUM_TOPIC_COMMENT, JournalConst.EVENT.DIARY, JournalConst.EVENT.DIARY_COMMENT, JournalConst.EVENT.FILE, JournalConst.EVENT.FILE_COMMENT, JournalConst.EVENT.MUSIC, JournalConst.EVENT.MUSIC_COMMENT, JournalConst.EVENT.PICTURE, JournalConst.EVENT.PICTURE_COMMENT, JournalConst.EVENT.VIDEO, JournalConst.EVENT.VIDEO_COMMENT, JournalConst.EVENT.DIARY_COMMENT_ROOT, JournalConst.EVENT.FILE_COMMENT_ROOT, JournalConst.EVENT.PICTURE_COMMENT_ROOT, JournalConst.EVENT.MUSIC_COMMENT_ROOT, JournalConst.EVENT.VIDEO_COMMENT_ROOT -> return Toolkit.prepareTextForView((if (TextUtils.isEmpty(mText)) SpacesApp.s(R.string.comment) else mText!!) + " (" + mCommentsCnt + ")", textView)

            // Guestbook events use the same text fallback but show no count.
            JournalConst.EVENT.GUESTBOOK, JournalConst.EVENT.GUESTBOOK_COMMENT -> return Toolkit.prepareTextForView(if (TextUtils.isEmpty(mText)) SpacesApp.s(R.string.comment) else mText!!, textView)

            // Only reached when answerCnt is not 0, because the zero case returned a placeholder
            // above. It joins message and name with a space.
            JournalConst.EVENT.SHARES, JournalConst.EVENT.LIKES -> return Toolkit.prepareTextForView("$message $mName", textView)

            JournalConst.EVENT.COMM_INVITE -> return Toolkit.prepareTextForView(SpacesApp.s(R.string.journal_comm_invite_text, userName, commName), textView)
            else -> return Toolkit.prepareTextForView(message!!, textView)
        }
    }

    /**
     * Uses mOldId when it is set, meaning neither -1 nor 0, and otherwise outerId. For example,
     * outerId 12 with mOldId 0 gives 324, and mOldId 7 gives 189.
     */
    override fun hashCode(): Int {
        return 27 * (if (mOldId == -1 || mOldId == 0) outerId else mOldId)
    }

    /**
     * The -1 values for outerId, mOldId and mSortValue mark an entry that has not been filled yet.
     */
    override fun init() {
        super.init()
        message = ""
        URL = ""
        outerId = -1
        mOldId = -1
        mSortValue = -1
        answerCnt = 0
        mCanOff = false
        commentUserName = ""
        commentDate = ""
        mCommentsCnt = 0
        mText = ""
        mName = ""
        eventId = 0
        mColorType = 0
        previewURL = ""
        isObjectDeleted = false
        userName = ""
        commName = ""
    }

    fun setOldId(oldId: Int) {
        mOldId = oldId
    }



    /**
     * Exposes the int key as a Double. The setter truncates, so 3.9 is stored as 3.
     */
    override var sortValue: Double
        get() = mSortValue.toDouble()
        set(value) {
            mSortValue = value.toInt()
        }

    /**
     * This write order is the blob format. unpack must read the same fields in exactly the same
     * order, so adding or moving a field means changing both methods together.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): JournalModel {
        super.pack(stream, constructor)
        stream.writeInt32(outerId)
        stream.writeInt32(eventId)
        stream.writeInt32(mCommentsCnt)
        stream.writeInt32(mColorType)
        stream.writeInt32(mode)
        stream.writeInt32(filter)

        stream.writeString(mText)
        stream.writeString(mName)
        stream.writeString(message)
        stream.writeString(URL)
        stream.writeString(commentDate)
        stream.writeString(commentUserName)

        stream.writeInt32(answerCnt)

        stream.writeBool(mCanOff)

        stream.writeString(previewURL)
        stream.writeInt32(flags)
        stream.writeInt32(mOldId)
        stream.writeInt32(mSortValue)

        stream.writeString(userName)
        stream.writeString(commName)

        return this
    }

    /**
     * Stores one entry with sort and filter 0. Any exception, including a missing user inside
     * getEntity, is logged and turned into false.
     */
    override fun save(): Boolean {
        try {
            SpacesApp.base().journalRecordDao().insert(getEntity())
            return true
        } catch (e: Exception) {
            printLog("JOURNAL RECORD SAVE ERROR $e")
        }

        return false
    }

    /**
     * The base class fills the annotated fields first. The two flags here can only be switched on,
     * never cleared, so a model reused for new JSON keeps earlier true values.
     */
    override fun setAttributes(json: JSONObject): JournalModel {
        super.setAttributes(json)

        try {
            if (json.has(Contract.CHANGE_MODE_LINK) && !TextUtils.isEmpty(json.getString(Contract.CHANGE_MODE_LINK))) {
                mCanOff = true
            }

            if (json.has(Contract.OBJECT_DELETED) && json.optInt(Contract.OBJECT_DELETED, 0) > 0) {
                this.isObjectDeleted = true
            }
        } catch (e: JSONException) {
            printLog("JOURNAL MODEL $e")
        }

        // Set after parsing so that the sort key equals the server id, which makes compareTo list
        // higher ids first.
        mSortValue = outerId

        return this
    }

    /**
     * Mirrors pack field for field. The exception flag is passed to every read, so failure
     * handling depends on the stream.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): JournalModel {
        super.unpack(stream, readConstructor, exception)
        outerId = stream.readInt32(exception)
        eventId = stream.readInt32(exception)
        mCommentsCnt = stream.readInt32(exception)
        mColorType = stream.readInt32(exception)
        mode = stream.readInt32(exception)
        filter = stream.readInt32(exception)
        mText = stream.readString(exception)

        mName = stream.readString(exception)
        message = stream.readString(exception)
        URL = stream.readString(exception)
        commentDate = stream.readString(exception)
        commentUserName = stream.readString(exception)
        answerCnt = stream.readInt32(exception)
        mCanOff = stream.readBool(exception)
        previewURL = stream.readString(exception)
        flags = stream.readInt32(exception)
        mOldId = stream.readInt32(exception)
        mSortValue = stream.readInt32(exception)
        userName = stream.readString(exception)
        commName = stream.readString(exception)

        return this
    }

    /**
     * Only the answer count, message, text, user name, community name and deleted flag count. A
     * change in URL, eventId or colour alone is not treated as a content change.
     */
    override fun areContentsTheSame(o: Any): Boolean {
        return if (o is JournalModel) {
            answerCnt == o.answerCnt && message == o.message && mText == o.mText && ObjectsCompat.equals(userName, o.userName) && ObjectsCompat.equals(commName, o.commName) && isObjectDeleted == o.isObjectDeleted
        } else false
    }

    /**
     * Several JSON keys differ from the property names. For example, COMMENT_DATE reads
     * "cool_date", URL reads "link" and OBJECT_DELETED reads "comment_del".
     */
    internal object Contract : BaseModel.Contract() {
        const val ANSWER = "answer"
        const val MESSAGE = "message"
        const val CHANGE_MODE_LINK = "change_mode_link"
        const val COMMENT_USER_NAME = "comment_user_name"
        const val COMMENT_DATE = "cool_date"
        const val COMMENTS_CNT = "comments_cnt"
        const val TEXT = "text"
        const val NAME = "name"
        const val EVENT_ID = "event_id"
        const val COLOR_TYPE = "color_type"
        const val MODE = "mode"
        const val FILTER = "filter"
        const val URL = "link"
        const val PREVIEW = "previewURL"
        const val ID = "id"
        const val FLAGS = "flags"
        const val OLD_ID = "old_id"
        const val OBJECT_DELETED = "comment_del"
        const val USER_NAME = "user_name"
        const val COMM_NAME = "comm_name"
    }

    companion object {
        /**
         * Parcelable creator built by the shared generic helper for this model type.
         */
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<JournalModel>()

        /**
         * The blob also holds outerId, mode and filter, so unpack overwrites the column values set
         * just before it. answerCnt is assigned after unpack, so the column value wins for that
         * field.
         */
        fun fromEntity(entity: JournalRecordEntity): JournalModel {
            val jm = JournalModel()
            jm.outerId = entity.id.toInt()
            jm.mode = entity.mode
            jm.filter = entity.filter
            jm.unpack(ByteBufferDesc(entity.data))
            jm.answerCnt = entity.answer
            return jm
        }

        /**
         * Entities are built before the try, so a getEntity failure such as a missing user
         * propagates instead of returning false. All records are inserted in one DAO call.
         */
        fun saveMany(objects: List<JournalModel>, sort: Int, filter: Int): Boolean {
            val ents = ArrayList<JournalRecordEntity>()

            for (jm in objects)
                ents.add(jm.getEntity(sort, filter))

            try {
                SpacesApp.base().journalRecordDao().insert(ents)
                return true
            } catch (e: Exception) {
                printLog("JOURNAL RECORD SAVE MANY ERROR $e")
            }

            return false
        }
    }
}
