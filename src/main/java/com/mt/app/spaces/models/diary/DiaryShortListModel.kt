/*
 * Models one diary topic as a list item: it is filled from server JSON, drawn by
 * DiaryShortListView, and stored in the Room diary table. getEntity copies the id, the fixed flag
 * and one owner key into a DiaryTopicEntity, then packs the whole model into a pooled buffer as
 * the row's data. fromEntity reverses this by restoring those columns and unpacking the bytes.
 * save, update and saveMany all go through getEntity and report failure by returning false instead
 * of throwing. compareTo sets the list order, and areContentsTheSame drives list diffing.
 */
package com.mt.app.spaces.models.diary

import android.content.Context
import android.text.TextUtils
import android.view.View
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.ByteBufferDesc
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.ShareModel
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.room.DiaryTopicEntity
import com.mt.app.spaces.views.diary.DiaryShortListView
import org.json.JSONException
import org.json.JSONObject

class DiaryShortListModel : BaseDiaryTopicModel() {

    @ModelField(json = Contract.AUTHOR)
    var author: AuthorUserModel? = null
        private set
    @ModelField(json = Contract.HEADER)
    var mHeader: String? = null
        private set
    @ModelField(json = Contract.URL)
    var url: String? = null
        private set
    @ModelField(json = Contract.SUBJECT)
    var mSubject: String? = null
        private set
    @ModelField(json = Contract.TIME)
    var time: String? = null
        private set
    @ModelField(json = Contract.CHANNEL_NAME)
    var channelName: String? = null
        private set
    var commName: String? = null
        private set

    private var mMainAttaches: MutableList<AttachModel>? = null

    val mainAttaches: List<AttachModel>?
        get() = mMainAttaches

    @ModelField(json = Contract.COMMENTS)
    var comments: Int = 0
        private set

    @ModelField
    var isShare: Boolean = false
        private set

    @ModelField
    var shareModel: ShareModel? = null
        private set

    /**
     * Returns true only if the DAO insert completes; any exception is caught and becomes false.
     */
    override fun save(): Boolean {
        try {
            SpacesApp.base().diaryDao().insert(getEntity())
            return true
        } catch (e: Exception) {
            // Failure is reported through the return value
        }

        return false
    }

    /**
     * Same contract as save, but updates an existing row.
     */
    override fun update(): Boolean {
        try {
            SpacesApp.base().diaryDao().update(getEntity())
            return true
        } catch (e: Exception) {
            // Failure is reported through the return value
        }

        return false
    }

    /**
     * Runs the base parsing first, then reads the widgets by hand. All reads share one try, so a
     * JSONException stops parsing at that point: fields assigned earlier keep their values and
     * later ones stay as they were. The model is returned either way.
     */
    override fun setAttributes(json: JSONObject): DiaryShortListModel {
        super.setAttributes(json)
        try {
            // A community widget takes precedence over userWidget. In that case the author only
            // gets the community link, and commName is filled.
            if (json.has("commWidget")) {
                commName = json.getJSONObject("commWidget").getString("name")

                author = AuthorUserModel()
                author!!.setSiteLink(json.getJSONObject("commWidget").getString("commLink"))
            } else if (json.has(Contract.AUTHOR)) {
                author = AuthorUserModel()
                author!!.setAttributes(json.getJSONObject(Contract.AUTHOR))
            }
            // A present, non-null MainAttachWidget always replaces the list, possibly with an
            // empty one. Attachments are added only when its string form is non-empty.
            if (json.has("MainAttachWidget") && !json.isNull("MainAttachWidget")) {
                mMainAttaches = mutableListOf()
                if (!TextUtils.isEmpty(json.getString("MainAttachWidget"))) {
                    Toolkit.getAttachmentsFromMainWidget(json.getJSONObject("MainAttachWidget"), mMainAttaches!!)
                }
            }
            if (json.has(Contract.CHANNEL_NAME)) {
                // channel_name arrives as an object, and only its text field is kept.
                channelName = json.getJSONObject(Contract.CHANNEL_NAME).getString("text")
            }
            // The share flag is set before parsing, so it stays true even if ShareModel parsing
            // throws.
            if (json.has(Contract.SHARE_WIDGET)) {
                val shareJson = json.getJSONObject(Contract.SHARE_WIDGET)
                isShare = true
                this.shareModel = ShareModel().setAttributes(shareJson)
            }
        } catch (e: JSONException) {
            // Parsing stops at the first malformed field
        }
        return this
    }

    /**
     * Strings reset to empty rather than null, and the attach list to an empty list. author and
     * shareModel stay null.
     */
    override fun init() {
        super.init()
        author = null
        mHeader = ""
        url = ""
        mSubject = ""
        time = ""
        channelName = ""
        mMainAttaches = mutableListOf()
        comments = 0
        isShare = false
        shareModel = null
    }

    override fun clone(): Any = super.clone()

    object Contract : BaseModel.Contract() {
        const val AUTHOR = "userWidget"
        const val HEADER = "header"
        const val URL = "readUrl"
        const val SUBJECT = "subject"
        const val TIME = "time"
        const val CHANNEL_NAME = "channel_name"
        const val COMMENTS = "comments"
        const val SHARE_WIDGET = "share_object_widget"
    }

    /**
     * Header and subject are compared through their getters, so null and empty count as equal.
     * time, url, author and the share data are not compared.
     */
    override fun areContentsTheSame(newItem: Any): Boolean {
        return if (newItem is DiaryShortListModel) {

            super.areContentsTheSame(newItem) &&
                    outerId == newItem.outerId &&
                    type == newItem.type &&
                    getHeader() == newItem.getHeader() &&
                    getSubject() == newItem.getSubject() &&
                    channelName == newItem.channelName &&
                    comments == newItem.comments &&
                    Toolkit.listEquals(mMainAttaches, newItem.mMainAttaches)
        } else {
            false
        }
    }

    override fun display(context: Context): View {
        val view = DiaryShortListView(context)
        view.setModel(this)
        return view
    }

    /**
     * Fixed topics sort first. Between two topics with real ids, the higher outerId comes first:
     * for ids 20 and 10, 10.compareTo(20) gives -1, so 20 precedes. Every other case, including a
     * non-diary item or INIT_ID, ties at 0.
     */
    override fun compareTo(other: SortedModel): Int {

        if (other is DiaryShortListModel) {
            if (isFixed && !other.isFixed) {
                return -1
            } else if (other.isFixed && !isFixed) {
                return 1
            }
            if (outerId != INIT_ID && other.outerId != INIT_ID) {
                return other.outerId.compareTo(outerId)
            }
        }

        return 0
    }

    /**
     * Never returns null, so callers and areContentsTheSame can compare directly.
     */
    fun getSubject(): String {
        return mSubject ?: ""
    }

    fun getHeader(): String {
        return mHeader ?: ""
    }

    /**
     * shortValue is fixed at 1 and date holds outerId as text. Only one owner key is copied:
     * address if it is non-empty, otherwise comId if it is positive, otherwise userName.
     */
    fun getEntity(): DiaryTopicEntity {
        val  entity = DiaryTopicEntity().apply {
            this.id = outerId.toLong()
            this.shortValue = 1
            this.date = outerId.toString()
            this.fixed = if (isFixed) 1 else 0

            if (!TextUtils.isEmpty(this@DiaryShortListModel.address)) {
                this.address = this@DiaryShortListModel.address
            } else if (this@DiaryShortListModel.comId > 0) {
                this.comId = this@DiaryShortListModel.comId
            } else {
                this.userName = this@DiaryShortListModel.userName
            }
        }

        // The borrowed buffer goes back to the pool in finally even when packing fails. In that
        // case entity.data is never assigned, and the entity is still returned.
        var stream = buffersStorage.getFreeBuffer(objectSize)

        try {
            stream!!.run {
                pack(this)
                entity.data = this.array()
            }
        } catch (e: Exception) {
            // Entity is returned without serialized data
        } finally {
            buffersStorage.reuseFreeBuffer(stream)
        }
        return entity
    }

    companion object {

        /**
         * Builds every entity first, then inserts them all in one DAO call. The result is true
         * only if that call does not throw; an empty list still reaches insert.
         */
        fun saveMany(objects: List<DiaryShortListModel>): Boolean {
            val entities: MutableList<DiaryTopicEntity> = mutableListOf()
            for (it in objects) {
                entities.add(it.getEntity())
            }

            try {
                SpacesApp.base().diaryDao().insert(entities)
                return true
            } catch (e: Exception) {
                // Failure is reported through the return value
            }

            return false
        }

         /**
          * Restores the keys from the row's columns and the rest from the packed data. isFixed is
          * assigned after unpack, so the fixed column decides it whatever the bytes held.
          */
         fun fromEntity(entity: DiaryTopicEntity): DiaryShortListModel {
            return DiaryShortListModel().apply {
                this.outerId = entity.id.toInt()
                this.address = entity.address
                this.userName = entity.userName
                this.comId = entity.comId

                val stream = ByteBufferDesc(entity.data)
                unpack(stream)

                this.isFixed = entity.fixed > 0
            }
        }

        /**
         * Exposed as a static field so Android's Parcelable lookup can find the creator.
         */
        @JvmField
        val CREATOR = PJModel.parcelableCreator<DiaryShortListModel>()
    }
}
