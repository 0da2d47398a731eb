/*
 * Holds one diary topic shown in a list. setAttributes fills it from server JSON, pack and unpack
 * write it to and read it from a binary stream, and entity, save, update and fromEntity store it
 * as a database row. Attachments live in main, else and active lists. display creates the view and
 * the picture and video list compilers, and onShowContent must follow it to hand those compilers
 * and list parameters to the attachments. The vote methods change counters locally and push a
 * fresh action bar snapshot to each main attachment. expand loads the full text and may replace
 * the attachment lists.
 */
package com.mt.app.spaces.models.diary

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.util.ObjectsCompat
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.ByteBufferDesc
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.infos.ActionBarInfo
import com.mt.app.spaces.interfaces.ListCompiler
import com.mt.app.spaces.models.BlockInfoModel
import com.mt.app.spaces.models.ShareModel
import com.mt.app.spaces.models.author.AuthorBlogModel
import com.mt.app.spaces.models.author.AuthorModel
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.PictureModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.models.files.VideoModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.polls.PollModel
import com.mt.app.spaces.room.DiaryTopicEntity
import com.mt.app.spaces.views.diary.DiaryListItemView
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.ArrayList

class DiaryListItemModel : BaseDiaryTopicModel() {

    /**
     * setAttributes builds it as an AuthorUserModel; when a commWidget is present it also carries
     * that widget's link.
     */
    @ModelField(json = Contract.AUTHOR)
    var author: AuthorModel? = null
        private set

    @ModelField(json = Contract.HEADER)
    var header: String? = null
        private set

    @ModelField(json = Contract.URL)
    var url: String? = null
        private set

    @ModelField(json = Contract.SUBJECT)
    var subject: String? = null
        private set

    @ModelField(json = Contract.CHANNEL_NAME)
    var channelWidget: AuthorBlogModel? = null
        private set

    @ModelField(json = Contract.BLOCKED_INFO)
    var blockInfo: BlockInfoModel? = null
        private set

    @ModelField(json = Contract.USER_BLOCKED_INFO)
    var isUserBlockInfo = false
        private set
    /**
     * The name from the commWidget object; it has no ModelField key and is filled only in
     * setAttributes and unpack.
     */
    var commName: String? = null
        private set

    @ModelField(json = Contract.AVATAR)
    var avatar: PreviewPictureModel? = null

    @ModelField(json = Contract.POLL_WIDGET)
    var pollWidget: PollModel? = null

    /**
     * bookmarksUrl, shareUrl and wasShared come from the links object in setAttributes and are
     * left unchanged if that object is absent.
     */
    var bookmarksUrl: String? = null
        private set

    var shareUrl: String? = null
        private set

    var wasShared = false
        private set

    @ModelField(json = Contract.URL_FOR_SHARE)
    var urlForShare: String? = null
        private set

    /**
     * Both list compilers include its picture or video entries after the main ones; onShowContent
     * gives these entries compilers but no list parameters.
     */
    var activeAttaches: MutableList<AttachModel>? = null
    /**
     * Main attachments get list parameters, the parent action bar snapshot and compilers in
     * onShowContent; else attachments only get the playlist flag. pack, unpack and onShowContent
     * dereference both lists with !!, so they must not be null.
     */
    private var mMainAttaches: MutableList<AttachModel>? = null
    private var mElseAttaches: MutableList<AttachModel>? = null

    val mainAttaches: List<AttachModel>?
        get() = mMainAttaches

    val elseAttaches: List<AttachModel>?
        get() = mElseAttaches

    /**
     * Created anew by each display call; until then both are null.
     */
    private var pictureListCompiler: PictureListCompiler? = null
    private var videoListCompiler: VideoListCompiler? = null

    @ModelField
    var shareModel: ShareModel? = null
        private set
    @ModelField
    var isShare = false
        private set
    /**
     * expand sets this to true once the full subject has loaded.
     */
    var expanded = false
    var isOutAuthored = false
    /**
     * onShowContent copies this to every main and else attachment.
     */
    var isExternalPlaylist = false

    @ModelField
    var isOwner = false
        private set

    @ModelField(json = Contract.POSTPONED)
    var postponed = false

    @ModelField(json = Contract.VIEW_TOKEN)
    var viewToken: String? = null
        private set

    @ModelField(json = Contract.ACCESS_CHECKED)
    var accessChecked = false

    /**
     * The counters have private setters: likes and dislikes change through the vote methods, and
     * only comments can be written from outside.
     */
    @ModelField(json = Contract.VIEWS)
    var views = 0
        private set
    @ModelField(json = Contract.LIKES)
    var likes = 0
        private set
    @ModelField(json = Contract.DISLIKES)
    var dislikes = 0
        private set
    @ModelField(json = Contract.SHARES)
    var shares = 0
        private set
    @ModelField(json = Contract.COMMENTS)
    var comments = 0
    @ModelField(json = Contract.COMMENTS_STRING)
    var commentsString: String? = null
        private set
    /**
     * setAttributes also reads these flags as integers, where any value above zero means true.
     */
    @ModelField(json = Contract.HAVE_MORE_TEXT)
    private var mHaveMoreText = false
    @ModelField(json = Contract.LIKED)
    private var mLiked = false
    @ModelField(json = Contract.DISLIKED)
    private var mDisliked = false
    /**
     * dateValue is the sort key in compareTo and the date column of the entity.
     */
    @ModelField(json = Contract.TIME)
    var time: String? = null

    @ModelField(json = Contract.DATE_VALUE)
    var dateValue: String? = null

    /**
     * Weak, so that holding the model in a list does not keep a discarded view alive; each display
     * call replaces it.
     */
    private var mViewRef: WeakReference<DiaryListItemView> = WeakReference(null)

    /**
     * Resets the fields to empty defaults, with strings set to empty rather than null. Some fields
     * are not reset here, such as bookmarksUrl, shareUrl, wasShared, viewToken, accessChecked and
     * expanded.
     */
    override fun init() {
        super.init()
        author = null
        header = ""
        url = ""
        subject = ""
        commName = null
        channelWidget = null
        blockInfo = null
        isUserBlockInfo = false

        // Fresh empty lists replace any left from an earlier fill, so unpack can append to them.
        mMainAttaches = ArrayList()
        mElseAttaches = ArrayList()
        activeAttaches = ArrayList()
        views = 0
        likes = 0
        dislikes = 0
        shares = 0
        comments = 0
        commentsString = ""
        mHaveMoreText = false
        mLiked = false
        mDisliked = false

        shareModel = null
        isShare = false
        isOwner = false
        postponed = false
        urlForShare = ""

        time = ""
        dateValue = ""
        avatar = null
        pollWidget = null
    }

    /**
     * Reads the author, attachments, integer flags, links and share widget after the base class
     * has read its part. A JSONException stops parsing at the failing step and is only printed.
     * Fields read before that step keep their new values, the rest keep their old ones, and the
     * model is still returned.
     */
    override fun setAttributes(json: JSONObject): DiaryListItemModel {
        super.setAttributes(json)

        try {
            // With a commWidget, the author is built from the widget's link first and then from
            // the userWidget attributes if present. Without a commWidget only userWidget is used,
            // and with neither the author stays as it was.
            if (json.has("commWidget")) {
                commName = json.getJSONObject("commWidget")
                    .getString("name")
                author = AuthorUserModel()
                (author as AuthorUserModel).setSiteLink(json.getJSONObject("commWidget")
                    .getString("commLink"))
                if (json.has(Contract.AUTHOR)) {
                    (author as AuthorUserModel).setAttributes(json.getJSONObject(Contract.AUTHOR))
                }
            } else if (json.has(Contract.AUTHOR)) {
                author = AuthorUserModel()
                author!!.setAttributes(json.getJSONObject(Contract.AUTHOR))
            }
            // Attachments are read before the flags, so a malformed attachment widget stops the
            // flags, links and share widget from being read.
            fillContent(json)
            // Each flag below only switches false to true. A missing key or a value of 0 leaves
            // the current value, so a reused model keeps earlier true values.
            if (json.has(Contract.HAVE_MORE_TEXT) && json.optInt(Contract.HAVE_MORE_TEXT,
                    0) > 0
            ) {
                mHaveMoreText = true
            }

            if (json.has(Contract.POSTPONED) && json.optInt(Contract.POSTPONED, 0) > 0) {
                postponed = true
            }

            if (json.has(Contract.LIKED) && json.optInt(Contract.LIKED, 0) > 0) {
                mLiked = true
            }

            if (json.has(Contract.DISLIKED) && json.optInt(Contract.DISLIKED, 0) > 0) {
                mDisliked = true
            }

            if (json.has(Contract.USER_BLOCKED_INFO) && json.optInt(Contract.USER_BLOCKED_INFO,
                    0) > 0
            ) {
                isUserBlockInfo = true
            }
            if (json.has(Contract.IS_OWNER) && json.optInt(Contract.IS_OWNER, 0) > 0) {
                isOwner = true
            }
            if (json.has(Contract.ACCESS_CHECKED) && json.optInt(Contract.ACCESS_CHECKED,
                    0) > 0
            ) {
                accessChecked = true
            }
            // optString and optInt give defaults for missing keys here, unlike getJSONObject,
            // which throws.
            if (json.has("links")) {
                val linksJson = json.getJSONObject("links")
                bookmarksUrl = linksJson.optString("bookmark_link")
                shareUrl = linksJson.optString("share_link")
                wasShared = linksJson.optInt("was_shared", 0) > 0
            }
            // A share widget marks the item as a share and parses the shared object into
            // shareModel.
            if (json.has(Contract.SHARE_WIDGET)) {
                val shareJson = json.getJSONObject(Contract.SHARE_WIDGET)
                isShare = true
                shareModel = ShareModel().setAttributes(shareJson)
            }

        } catch (e: JSONException) {
            printlnError("DIARY TOPIC MODEL $e")
        }

        return this
    }

    /**
     * Replaces a list only when its key is present and not JSON null. The new list starts empty,
     * so an empty string value yields no attachments. A value that is neither empty nor an object
     * makes getJSONObject throw JSONException to the caller.
     */
    private fun fillContent(json: JSONObject) {
        if (json.has("MainAttachWidget")) {
            if (!json.isNull("MainAttachWidget")) {
                mMainAttaches = ArrayList()
                if (!TextUtils.isEmpty(json.getString("MainAttachWidget"))) {
                    Toolkit.getAttachmentsFromMainWidget(json.getJSONObject("MainAttachWidget"),
                        mMainAttaches!!)
                }
            }
        }

        if (json.has("ElseAttachWidget")) {
            if (!json.isNull("ElseAttachWidget")) {
                mElseAttaches = ArrayList()
                if (!TextUtils.isEmpty(json.getString("ElseAttachWidget"))) {
                    Toolkit.getAttachmentsFromElseWidget(json.getJSONObject("ElseAttachWidget"),
                        mElseAttaches!!)
                }
            }
        }
    }

    /**
     * Builds a new ActionBarInfo on each read from the current counters and vote flags.
     * Attachments therefore hold a snapshot that goes stale until updateAttachParentActionBarInfo
     * or onShowContent runs again.
     */
    private val parentActionBarInfo: ActionBarInfo
        get() {
            val bundle = Bundle()
            bundle.putInt("object_type", type)
            bundle.putInt("object_id", outerId)
            bundle.putString("object_url", urlForShare)
            bundle.putString("comment_url", url)
            bundle.putString("share_url", shareUrl)
            bundle.putBoolean("was_shared", wasShared)
            bundle.putInt("comments_cnt", comments)
            bundle.putInt("dislikes", dislikes)
            bundle.putBoolean("disliked", mDisliked)
            bundle.putInt("likes", likes)
            bundle.putBoolean("liked", mLiked)
            bundle.putBoolean("hide_dislike", false)
            return ActionBarInfo(bundle)
        }


    /**
     * Only main attachments get the refreshed snapshot; else and active attachments keep theirs.
     */
    private fun updateAttachParentActionBarInfo() {
        for (attachment in mMainAttaches!!) {
            attachment.parentActionBarInfo = parentActionBarInfo
        }
    }

    /**
     * Counts a like locally and clears an existing dislike, so these methods never leave both
     * flags set. Example: likes 5, dislikes 2 and disliked become likes 6, dislikes 1 and liked
     * only. A second call does nothing, and no server request is made here.
     */
    fun like() {
        if (liked()) return
        likes++
        mLiked = true
        if (disliked()) {
            dislikes--
            mDisliked = false
        }
        updateAttachParentActionBarInfo()
    }

    /**
     * Undoes a like only if one is set, so likes is never decremented twice for one like.
     */
    fun deleteLike() {
        if (!liked()) return
        mLiked = false
        likes--
        updateAttachParentActionBarInfo()
    }

    /**
     * Mirrors like: adds a dislike and removes an existing like, and does nothing if already
     * disliked.
     */
    fun dislike() {
        if (disliked()) return
        dislikes++
        mDisliked = true
        if (liked()) {
            likes--
            mLiked = false
        }
        updateAttachParentActionBarInfo()
    }

    /**
     * Undoes a dislike only when one is set.
     */
    fun deleteDislike() {
        if (!disliked()) return
        mDisliked = false
        dislikes--
        updateAttachParentActionBarInfo()
    }

    fun liked(): Boolean {
        return mLiked
    }

    fun disliked(): Boolean {
        return mDisliked
    }

    fun haveMoreText(): Boolean {
        return mHaveMoreText
    }

    /**
     * Makes a fresh view bound to this model and new list compilers. Attachments given compilers
     * by an earlier onShowContent keep the old ones until it is called again.
     */
    override fun display(context: Context): View {
        pictureListCompiler = PictureListCompiler()
        videoListCompiler = VideoListCompiler()
        val view = DiaryListItemView(context)
        view.setModel(this)
        mViewRef = WeakReference(view)
        return view
    }

    /**
     * Call this after display: before it the picture compiler is null and is passed on as null,
     * while video attachments are skipped.
     */
    fun onShowContent() {
        // Type 7 marks picture attachments, type 25 video attachments
        if (activeAttaches!!.size > 0) {
            for (activeAttachment in activeAttaches!!) {
                if (activeAttachment.uploadType == ObjectConst.TYPE.PICTURE) {
                    (activeAttachment as AttachModel.PictureAttachModel).setListCompiler(
                        pictureListCompiler)
                } else if (activeAttachment.uploadType == ObjectConst.TYPE.VIDEO) {
                    if (videoListCompiler != null) (activeAttachment as AttachModel.VideoAttachModel).setListCompiler(
                        videoListCompiler!!)
                }
            }
        }
        // Each main attachment gets its own parameter set with this item's id and its own id, plus
        // a new action bar snapshot.
        if (mMainAttaches!!.size > 0) {
            for (mainAttachment in mMainAttaches!!) {
                val listParams = ApiParams()
                listParams.put("Lt", 10)
                listParams.put("Li", outerId)
                listParams.put("Lii", mainAttachment.outerId)
                mainAttachment.setListParams(listParams)
                mainAttachment.parentActionBarInfo = parentActionBarInfo
                mainAttachment.isExternalPlaylist = isExternalPlaylist
                if (mainAttachment.type == ObjectConst.TYPE.PICTURE) {
                    (mainAttachment as AttachModel.PictureAttachModel).setListCompiler(
                        pictureListCompiler)
                } else if (mainAttachment.type == ObjectConst.TYPE.VIDEO) {
                    if (videoListCompiler != null) (mainAttachment as AttachModel.VideoAttachModel).setListCompiler(
                        videoListCompiler!!)
                }
            }
        }
        if (mElseAttaches!!.size > 0) {
            for (elseAttachment in mElseAttaches!!) {
                elseAttachment.isExternalPlaylist = isExternalPlaylist
            }
        }
    }

    /**
     * Posts getFullSubject for this item's id with Visit set to 1. On success it replaces subject,
     * marks the item expanded and refills the attachment lists from the full_subject object. On
     * failure the response is only printed and onSuccess is not run, so callers get no signal.
     */
    fun expand(onSuccess: Command) {
        val params = ApiParams()
        params.put("Id", outerId)
        params.put("Visit", 1)
        ApiQuery.post(ApiQuery.getAction("api/diary"),
            "getFullSubject",
            params).onSuccess { _, response ->
            val topicJson = response.getJSONObject("full_subject")
            subject = topicJson.getString(Contract.SUBJECT)
            expanded = true
            fillContent(topicJson)
            // Runs after fillContent, so the callback sees the new attachments.
            onSuccess.execute()
        }.onFailure { _, response ->
            println("ApiRequest: error -> $response")
        }.execute()
    }

    /**
     * Inserts a freshly built entity; any exception is printed and reported as false.
     */
    override fun save(): Boolean {
        try {
            SpacesApp.base()
                .diaryDao()
                .insert(entity)
        }
        catch(e: Exception) {
            printlnError("DIARY LIST ITEM SAVE ERROR $e")
            return false
        }
        return true
    }

    /**
     * Same as save, but updates the existing row.
     */
    override fun update(): Boolean {
        try {
            SpacesApp.base()
                .diaryDao()
                .update(entity)
        }
        catch(e: Exception) {
            printlnError("DIARY LIST ITEM UPDATE ERROR $e")
            return false
        }
        return true
    }

    /**
     * A new entity is built on each read, packing the whole model each time.
     */
    val entity: DiaryTopicEntity
        get() = DiaryTopicEntity().apply {
            id = outerId.toLong()
            shortValue = 0
            // Stored as 1 or 0; fromEntity treats any value above zero as fixed.
            fixed = if(this@DiaryListItemModel.isFixed) 1 else 0
            date = dateValue ?: ""
            // Exactly one of address, comId and userName is copied, in that priority. Example: an
            // empty address and comId 42 set comId only, leaving userName at the entity default.
            if(!TextUtils.isEmpty(this@DiaryListItemModel.address))
                this.address = this@DiaryListItemModel.address
            else if(this@DiaryListItemModel.comId > 0)
                this.comId = this@DiaryListItemModel.comId
            else
                userName = this@DiaryListItemModel.userName
            // The buffer comes from a shared pool sized by objectSize and is returned in finally
            // even if pack fails. A failed pack is printed, and the entity is returned without
            // data.
            val buffer = BaseModel.buffersStorage.getFreeBuffer(this@DiaryListItemModel.objectSize)
            try {
                this@DiaryListItemModel.pack(buffer!!)
                this.data = buffer.array()
            }
            catch(e: Exception) {
                printlnError("ERROR, WHILE MAKE DIARY LIST ITEM ENTITY $e")
            }
            finally {
                BaseModel.buffersStorage.reuseFreeBuffer(buffer)
            }
        }

    /**
     * Returns a new list of main, then else, then active attachments; null lists are skipped.
     */
    fun getAttachments(): List<AttachModel> {
        val list = ArrayList<AttachModel>()
        if (mMainAttaches != null) list.addAll(mMainAttaches!!)
        if (mElseAttaches != null) list.addAll(mElseAttaches!!)
        if (activeAttaches != null) list.addAll(activeAttaches!!)
        return list
    }

    /**
     * The field order here must match unpack exactly, since the stream carries no field names.
     * Each nullable object is preceded by a presence flag, while strings are written directly. A
     * field added to one method must go at the same place in the other, and rows stored with the
     * old layout will then read misaligned.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): DiaryListItemModel {
        super.pack(stream, constructor)

        if (author == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            // The class name lets unpack rebuild the same AuthorModel subclass.
            stream.writeString(author!!::class.java.name)
            author!!.pack(stream)
        }
        stream.writeString(header)
        stream.writeString(url)
        stream.writeString(subject)
        if (channelWidget == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            channelWidget!!.pack(stream)
        }
        stream.writeInt32(views)
        stream.writeInt32(likes)
        stream.writeInt32(dislikes)
        stream.writeInt32(shares)
        stream.writeInt32(comments)
        stream.writeBool(mHaveMoreText)
        stream.writeBool(postponed)
        stream.writeBool(mLiked)
        stream.writeBool(mDisliked)
        stream.writeString(commentsString)
        if (blockInfo == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            blockInfo!!.pack(stream)
        }
        stream.writeBool(isUserBlockInfo)
        stream.writeString(commName)
        stream.writeString(bookmarksUrl)
        stream.writeString(shareUrl)
        stream.writeBool(wasShared)
        stream.writeString(urlForShare)
        // Attachment lists are written as a count followed by each entry.
        stream.writeInt32(mMainAttaches!!.size)
        for (mainAttach in mMainAttaches!!) mainAttach.pack(stream, 0)
        stream.writeInt32(mElseAttaches!!.size)
        for (elseAttach in mElseAttaches!!) elseAttach.pack(stream, 0)
        if (shareModel == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            shareModel!!.pack(stream)
        }
        stream.writeBool(isShare)
        stream.writeBool(isOwner)
        stream.writeString(viewToken)
        stream.writeString(time)
        stream.writeString(dateValue)
        stream.writeBool(accessChecked)
        if (avatar == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            avatar!!.pack(stream)
        }
        if (pollWidget == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            pollWidget!!.pack(stream)
        }
        return this
    }

    override fun unpack(stream: AbstractSerializedData,
                        readConstructor: Boolean,
                        exception: Boolean): DiaryListItemModel {
        super.unpack(stream, readConstructor, exception)

        if (stream.readBool(exception)) {
            try {
                // The class is loaded by the stored name and built with its no-argument
                // constructor. A failure is passed on when exception is set, since the stream
                // position is then unknown.
                author = Class.forName(stream.readString(exception)!!).asSubclass(
                    BaseModel::class.java).getDeclaredConstructor()
                    .newInstance().unpack(stream, true, exception) as AuthorModel
            } catch (e: Exception) {
                printlnError("DIARY LIST ITEM AUTHOR UNPACK ERROR $e")
                if (exception) throw e
            }
        }

        header = stream.readString(exception)
        url = stream.readString(exception)
        subject = stream.readString(exception)
        if (stream.readBool(exception)) {
            channelWidget = AuthorBlogModel().unpack(stream, true, exception)
        }
        views = stream.readInt32(exception)
        likes = stream.readInt32(exception)
        dislikes = stream.readInt32(exception)
        shares = stream.readInt32(exception)
        comments = stream.readInt32(exception)
        mHaveMoreText = stream.readBool(exception)
        postponed = stream.readBool(exception)
        mLiked = stream.readBool(exception)
        mDisliked = stream.readBool(exception)
        commentsString = stream.readString(exception)
        if (stream.readBool(exception)) {
            blockInfo = BlockInfoModel().unpack(stream, true, exception)
        }
        isUserBlockInfo = stream.readBool(exception)
        commName = stream.readString(exception)
        bookmarksUrl = stream.readString(exception)
        shareUrl = stream.readString(exception)
        wasShared = stream.readBool(exception)
        urlForShare = stream.readString(exception)
        // Entries are appended, so the lists must be empty beforehand. Null results from
        // factUnpack are dropped, so a list can end up shorter than the stored count.
        val mainSize = stream.readInt32(exception)
        for (i in 0 until mainSize) {
            val mainAttach = AttachModel.factUnpack(stream, exception)
            if (mainAttach != null) {
                mMainAttaches!!.add(mainAttach)
            }
        }
        val elseSize = stream.readInt32(exception)
        for (i in 0 until elseSize) {
            val elseAttach = AttachModel.factUnpack(stream, exception)
            if (elseAttach != null) {
                mElseAttaches!!.add(elseAttach)
            }
        }
        if (stream.readBool(exception)) {
            shareModel = ShareModel().unpack(stream, true, exception)
        }
        isShare = stream.readBool(exception)
        isOwner = stream.readBool(exception)
        viewToken = stream.readString(exception)
        time = stream.readString(exception)
        dateValue = stream.readString(exception)
        accessChecked = stream.readBool(exception)
        if (stream.readBool(exception)) {
            avatar = PreviewPictureModel().unpack(stream, true, exception)
        }
        if (stream.readBool(exception)) {
            pollWidget = PollModel().unpack(stream, true, exception)
        }
        return this
    }

    override fun clone(): Any {
        return super.clone()
    }

    /**
     * url, time, dateValue, avatar, pollWidget, isOwner and postponed are not compared, so a
     * change in only those counts as the same contents.
     */
    override fun areContentsTheSame(other: Any): Boolean {
        if (other !is DiaryListItemModel) return false
        return super.areContentsTheSame(other) && outerId == other.outerId
                && type == other.type && ObjectsCompat.equals(author, other.author)
                && ObjectsCompat.equals(header, other.header)
                && ObjectsCompat.equals(subject, other.subject
        ) && ObjectsCompat.equals(channelWidget, other.channelWidget)
                && views == other.views && likes == other.likes
                && dislikes == other.dislikes && shares == other.shares
                && comments == other.comments && mLiked == other.mLiked && mDisliked == other.mDisliked
                && isAdult == other.isAdult && commentsString == other.commentsString && Toolkit.listEquals(
            mMainAttaches,
            other.mMainAttaches
        ) && Toolkit.listEquals(mElseAttaches, other.mElseAttaches
        ) && ObjectsCompat.equals(shareModel, other.shareModel)
    }

    /**
     * Fixed items sort first. Then, if both have a dateValue, the larger string comes first;
     * otherwise, if both ids are set, the larger id comes first. Example: this id 10 against other
     * id 20 gives 1, placing this after. Any other case, including a model that is not a diary
     * item, returns 0.
     */
    override fun compareTo(other: SortedModel): Int {
        if (other is DiaryListItemModel) {
            if (isFixed && !other.isFixed) return -1
            if (other.isFixed && !isFixed) return 1
            if (!TextUtils.isEmpty(dateValue) && !TextUtils.isEmpty(other.dateValue)) return other.dateValue!!.compareTo(
                dateValue!!)
            else if (outerId != INIT_ID && other.outerId != INIT_ID) return other.outerId.compareTo(outerId)
        }
        return 0
    }

    /**
     * Collects picture attachments from the main list, then the active list, and maps a viewer
     * position back to the attachment that owns it.
     */
    inner class PictureListCompiler : ListCompiler<PictureModel> {
        /**
         * Every picture attachment must have a picture, or the !! throws; else attachments are not
         * included.
         */
        override fun compile(): ArrayList<PictureModel> {
            val list = ArrayList<PictureModel>()
            if (mMainAttaches != null) {
                for (mainAttachment in mMainAttaches!!) {
                    if (mainAttachment.uploadType == ObjectConst.TYPE.PICTURE) {
                        list.add((mainAttachment as AttachModel
                        .PictureAttachModel).getPicture()!!)
                    }
                }
            }
            if (activeAttaches != null) {
                for (activeAttachment in activeAttaches!!) {
                    if (activeAttachment.uploadType == ObjectConst.TYPE.PICTURE) {
                        list.add((activeAttachment as AttachModel
                        .PictureAttachModel).getPicture()!!)
                    }
                }
            }
            return list
        }

        /**
         * position is an index into the list compile returns, and the matching attachment's
         * wrapper reenters with that same index. Example: with main [picture, video, picture] and
         * active [picture], position 1 hits the second main picture with index 1. Position 2 falls
         * through to the active list, where counter is 2 and index is 2.
         */
        override fun viewerReturn(activity: AppCompatActivity, position: Int) {
            var index = 0
            val counter = Toolkit.Counter()
            if (mMainAttaches != null) {
                for (mainAttachment in mMainAttaches!!) {
                    if (mainAttachment.uploadType == ObjectConst.TYPE.PICTURE) {
                        if (counter.get() == position) {
                            val wrapper =
                                (mainAttachment as AttachModel.PictureAttachModel)
                                    .attachmentsWrapper
                            if (wrapper != null) {
                                wrapper.reenterCore(activity, index)
                            }
                            counter.incr()
                            break
                        } else {
                            index++
                            counter.incr()
                        }
                    }
                }
            }
            if (activeAttaches != null) {
                // After a match in the main loop counter is position + 1, so this returns. With no
                // match, counting goes on from the main pictures already seen.
                if (counter.get() - 1 == position) return
                for (activeAttachment in activeAttaches!!) {
                    if (activeAttachment.uploadType == ObjectConst.TYPE.PICTURE) {
                        if (counter.get() == position) {
                            val wrapper =
                                (activeAttachment as AttachModel.PictureAttachModel)
                                    .attachmentsWrapper
                            if (wrapper != null) {
                                wrapper.reenterCore(activity, index)
                            }
                            counter.incr()
                            return
                        } else {
                            index++
                            counter.incr()
                        }
                    }
                }
            }
        }

    }

    /**
     * Works like PictureListCompiler, but for video attachments and their video models, which must
     * not be null.
     */
    inner class VideoListCompiler : ListCompiler<VideoModel> {
        override fun compile(): ArrayList<VideoModel> {
            val list = ArrayList<VideoModel>()
            if (mMainAttaches != null) {
                for (mainAttachment in mMainAttaches!!) {
                    if (mainAttachment.uploadType == ObjectConst.TYPE.VIDEO) {
                        list.add((mainAttachment as AttachModel
                        .VideoAttachModel).video!!)
                    }
                }
            }
            if (activeAttaches != null) {
                for (activeAttachment in activeAttaches!!) {
                    if (activeAttachment.uploadType == ObjectConst.TYPE.VIDEO) {
                        list.add((activeAttachment as AttachModel
                        .VideoAttachModel).video!!)
                    }
                }
            }
            return list
        }

        override fun viewerReturn(activity: AppCompatActivity, position: Int) {
            var index = 0
            val counter = Toolkit.Counter()
            if (mMainAttaches != null) {
                for (mainAttachment in mMainAttaches!!) {
                    if (mainAttachment.uploadType == ObjectConst.TYPE.VIDEO) {
                        if (counter.get() == position) {
                            val wrapper =
                                (mainAttachment as AttachModel.VideoAttachModel)
                                    .attachmentsWrapper
                            if (wrapper != null) {
                                wrapper.reenterCore(activity, index)
                            }
                            counter.incr()
                            break
                        } else {
                            index++
                            counter.incr()
                        }
                    }
                }
            }
            if (activeAttaches != null) {
                // Returns when the main loop has already matched, as in the picture compiler.
                if (counter.get() - 1 == position) return
                for (activeAttachment in activeAttaches!!) {
                    if (activeAttachment.uploadType == ObjectConst.TYPE.VIDEO) {
                        if (counter.get() == position) {
                            val wrapper =
                                (activeAttachment as AttachModel.VideoAttachModel)
                                    .attachmentsWrapper
                            if (wrapper != null) {
                                wrapper.reenterCore(activity, index)
                            }
                            counter.incr()
                            return
                        } else {
                            index++
                            counter.incr()
                        }
                    }
                }
            }
        }
    }

    /**
     * Keys of the server JSON; changing a value changes which key the matching field is read from.
     */
    object Contract : BaseModel.Contract() {
        const val ID = "nid"
        const val TYPE = "type"

        const val AUTHOR = "userWidget"
        const val HEADER = "header"
        const val URL = "readUrl"
        const val SUBJECT = "subject"
        const val CHANNEL_NAME = "channel_name"
        const val BLOCKED_INFO = "blockedInfo"
        const val USER_BLOCKED_INFO = "userBlockedInfo"
        const val VIEWS = "views"
        const val LIKES = "likes"
        const val DISLIKES = "dislikes"
        const val SHARES = "shares"
        const val COMMENTS = "comments"
        const val COMMENTS_STRING = "commentsCoNaN"
        const val HAVE_MORE_TEXT = "haveMoreText"
        const val LIKED = "liked"
        const val DISLIKED = "disliked"
        const val TIME = "time"
        const val DATE_VALUE = "dateValue"
        const val SHARE_WIDGET = "share_object_widget"
        const val IS_OWNER = "is_owner"
        const val POSTPONED = "postponed"
        const val VIEW_TOKEN = "view_token"
        const val ACCESS_CHECKED = "accessChecked"
        const val AVATAR = "avatar"
        const val URL_FOR_SHARE = "urlForShare"
        const val POLL_WIDGET = "pollWidget"
    }

    companion object {
        /**
         * Android looks up this static field to rebuild the model from a Parcel, and JvmField
         * exposes it as a plain static field.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<DiaryListItemModel>()

        /**
         * Restores the identity columns, then the packed data. isFixed is set last, so the fixed
         * column decides it even if the unpacked data also set it.
         */
        fun fromEntity(entity: DiaryTopicEntity) = DiaryListItemModel().apply {
            outerId = entity.id.toInt()
            address = entity.address
            userName = entity.userName
            comId = entity.comId
            unpack(ByteBufferDesc(entity.data))
            isFixed = entity.fixed > 0
        }

        /**
         * Builds every entity first, then inserts them all in one call; any exception is printed
         * and returns false. An entity whose pack failed is still in the list.
         */
        fun saveMany(objects: List<DiaryListItemModel>): Boolean {
            val list = ArrayList<DiaryTopicEntity>()
            for (obj in objects) {
                list.add(obj.entity)
            }
            try {
                SpacesApp.base().diaryDao().insert(list)
            } catch (e: Exception) {
                printlnError("DIARY LIST ITEM SAVE MANY ERROR $e")
                return false
            }
            return true
        }

    }
}

/**
 * JSON and database failures of diary items are not shown to the user, only printed to the
 * error stream.
 */
private fun printlnError(message: String) {
    System.err.println(message)
}
