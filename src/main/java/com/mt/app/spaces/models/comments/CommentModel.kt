/*
 * Models one comment as it comes from the server, its quoted reply, its attachments, its links and
 * the current user's vote. Annotated fields are filled from JSON by the superclass's
 * setAttributes; the override then parses links, flags, votes and attachments by hand. pack and
 * unpack flatten the model to a binary stream and rebuild it, so both must handle the same fields
 * in the same order. getTextForView picks the visible text from the blocked, hidden and system
 * flags, and display hands the model to a CommentView. like, dislike and deleteVote keep mVote and
 * votingCounter in step.
 */
package com.mt.app.spaces.models.comments

import android.content.Context
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout

import androidx.core.text.HtmlCompat
import androidx.core.util.ObjectsCompat

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.CommonController
import com.mt.app.spaces.controllers.ComplainController
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.models.BaseMessageModel
import com.mt.app.spaces.models.author.AuthorModel
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.comments.CommentModel.Contract.ATTACHES
import com.mt.app.spaces.models.comments.CommentModel.Contract.AUTHOR
import com.mt.app.spaces.models.comments.CommentModel.Contract.AUTHOR_AVATAR
import com.mt.app.spaces.models.comments.CommentModel.Contract.BLOCK_LINK
import com.mt.app.spaces.models.comments.CommentModel.Contract.COMMENT_LINK
import com.mt.app.spaces.models.comments.CommentModel.Contract.COMPLAIN_LINK
import com.mt.app.spaces.models.comments.CommentModel.Contract.CTIME_UNIX
import com.mt.app.spaces.models.comments.CommentModel.Contract.DATE
import com.mt.app.spaces.models.comments.CommentModel.Contract.DELETE_LINK
import com.mt.app.spaces.models.comments.CommentModel.Contract.HIDDEN
import com.mt.app.spaces.models.comments.CommentModel.Contract.HIDDEN_BY
import com.mt.app.spaces.models.comments.CommentModel.Contract.HIDE_LINK
import com.mt.app.spaces.models.comments.CommentModel.Contract.ID
import com.mt.app.spaces.models.comments.CommentModel.Contract.IS_MY
import com.mt.app.spaces.models.comments.CommentModel.Contract.LINKS
import com.mt.app.spaces.models.comments.CommentModel.Contract.REPLY
import com.mt.app.spaces.models.comments.CommentModel.Contract.REPLY_ATTACHES
import com.mt.app.spaces.models.comments.CommentModel.Contract.REPLY_ID
import com.mt.app.spaces.models.comments.CommentModel.Contract.REPLY_TEXT
import com.mt.app.spaces.models.comments.CommentModel.Contract.REPLY_USER_NAME
import com.mt.app.spaces.models.comments.CommentModel.Contract.SHOW_LINK
import com.mt.app.spaces.models.comments.CommentModel.Contract.SUB_COMMENTS
import com.mt.app.spaces.models.comments.CommentModel.Contract.SYSTEM
import com.mt.app.spaces.models.comments.CommentModel.Contract.TEXT
import com.mt.app.spaces.models.comments.CommentModel.Contract.TYPE
import com.mt.app.spaces.models.comments.CommentModel.Contract.URL
import com.mt.app.spaces.models.comments.CommentModel.Contract.USER_BLOCKED
import com.mt.app.spaces.models.comments.CommentModel.Contract.USER_IS_FEMALE
import com.mt.app.spaces.models.comments.CommentModel.Contract.VOTE
import com.mt.app.spaces.models.comments.CommentModel.Contract.VOTING_COUNTER
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.models.files.MusicModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.files.attach.ExternalAttachModel
import com.mt.app.spaces.views.base.UpdateDrawableTextView
import com.mt.app.spaces.views.comments.CommentView
import com.mt.app.spaces.views.containers.AttachmentsWrapper

import org.json.JSONException
import org.json.JSONObject

/**
 * The attachment lists are dereferenced with !! in setAttributes, pack, unpack and
 * setExternalPlaylist, so they must already hold lists, as init leaves them, before those run.
 */
class CommentModel: BaseMessageModel {

    /**
     * Read from links.comment_link in setAttributes. The copy-link action later replaces it with
     * the URL that getCopyUrl returns.
     */
    var commentUrl: String? = null
            private set

    /**
     * Shown in parentheses after a system comment's text; getDateString throws while it is null.
     */
    @ModelField(json = DATE)
    var date: String? = null
        private set

    /**
     * Like the other link URLs below, this stays null after init unless the links object carries
     * its key.
     */
    var complainUrl: String? = null
        private set

    var hideUrl: String? = null
        private set

    /**
     * Filled from the show_link key, not a key named after reveal.
     */
    var revealUrl: String? = null
        private set

    var blockUrl: String? = null
        private set

    var deleteUrl: String? = null
        private set

    /**
     * Inserted into the hidden-by-user line that getTextForView shows under a hidden comment that
     * has text.
     */
    @ModelField(json = HIDDEN_BY )
    var hiddenBy: String? = null
        private set

    /**
     * setAttributes replaces whatever the annotation filled with a fresh AuthorUserModel when the
     * user key is present and not null.
     */
    @ModelField(json = AUTHOR)
    var author: AuthorModel? = null
        private set

    /**
     * When set, getTextForView returns only the hidden-comment string, ahead of every other case.
     */
    @ModelField(json = USER_BLOCKED)
    var isUserBlocked: Boolean = false
        private set

    @ModelField(json = USER_IS_FEMALE)
    private var mUserIsFemale: Boolean = false

    @ModelField(json = HIDDEN)
    var isHidden: Boolean = false

    @ModelField(json = IS_MY)
    var isMy: Boolean = false
        private set

    @ModelField(json = SYSTEM)
    var isSystem: Boolean = false
        private set

    /**
     * init sets this to -1. compareTo treats INIT_ID as a placeholder that sorts equal to
     * everything.
     */
    @ModelField(json = ID)
    override var outerId: Int = 0

    /**
     * Returned by getType and sent with the complaint raised by the complain action.
     */
    @ModelField(json = TYPE)
    private var mType = 0

    /**
     * setAttributes marks it cornered after parsing; getAvatarModel throws while it is null.
     */
    @ModelField(json = AUTHOR_AVATAR)
    var authorAvatar: PreviewPictureModel? = null
        private set

    /**
     * Sum of all votes. like, dislike and deleteVote change it locally by the same step they apply
     * to mVote.
     */
    @ModelField(json = VOTING_COUNTER)
    var votingCounter = 0
        private set

    @ModelField(json = REPLY_USER_NAME)
    var replyUserName: String? = null
        private set

    @ModelField(json = REPLY_TEXT)
    var replyText: String? = null
        private set

    /**
     * Set by the JSON constructor before setAttributes runs, so a reply built from a reply_widget
     * object skips parsing a reply of its own.
     */
    private var mIsReply = false

    @ModelField(json = TEXT)
    private var mText: String? = null

    /**
     * Cache of Toolkit.processText(mText). It is filled on first use by getPreparedText and
     * cleared by init.
     */
    private var mPreparedText: CharSequence? = null

    private var mReply: CommentModel? = null

    /**
     * init sets this to -1; besides the annotation, only pack and unpack touch it.
     */
    @ModelField(json = REPLY_ID)
    private var mReplyId = 0

    @ModelField(json = URL)
    var uRL: String? = null
        private set

    @ModelField(json = CTIME_UNIX)
    var ctimeUnix: Long = 0
        private set

    /**
     * -1 for a dislike, 1 for a like, 0 for no vote. setAttributes overwrites it from the vote
     * inside a "voting" object when that object is present.
     */
    @ModelField(json = VOTE)
    private var mVote = 0

    /**
     * Only carried through pack and unpack.
     */
    var isLight: Boolean = false

    @ModelField(json = SUB_COMMENTS)
    var subComments: SubCommentsModel? = null
        private set

    /**
     * The number of replies that came with the comment.
     */
    val subCommentsCnt: Int
        get() = subComments?.list?.size ?: 0

    /**
     * Filled from attaches_widgets in setAttributes. It is also the source of attachedFile and the
     * list that areContentsTheSame compares.
     */
    private var mAttaches: MutableList<AttachModel>? = null

    private var mExternalAttaches: MutableList<ExternalAttachModel>? = null

    private var mReplyAttaches: MutableList<AttachModel>? = null

    /**
     * pack does not write this flag, so an unpacked model starts with it false.
     */
    var isRemoved: Boolean = false

    constructor() : super()

    /**
     * The reply flag is set first because setAttributes calls setReply(json), which only parses a
     * nested reply when this model is not itself a reply.
     */
    constructor(attributes: JSONObject, isReply: Boolean) : super() {
        mIsReply = isReply
        setAttributes(attributes)
    }

    /**
     * Picks text by priority. A blocked user shows the hidden string. A hidden comment with text
     * "hi" shows the prepared "hi", a newline and the hidden-by-user line; a hidden comment
     * without text shows only the hidden string. A system comment shows its text followed by "
     * (date)". Otherwise the prepared text is shown, or null when the text is empty.
     */
    fun getTextForView(tv: UpdateDrawableTextView, onlyText: Boolean = false): CharSequence? {
        if (isUserBlocked) return SpacesApp.s(R.string.comment_hidden)

        if (isHidden) {
            var hidden: CharSequence? = null
            hidden = if (!TextUtils.isEmpty(text)) {
                HtmlCompat.fromHtml(SpacesApp.s(R.string.comment_hidden_by_user, hiddenBy), HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else {
                SpacesApp.s(R.string.comment_hidden)
            }
            if (!TextUtils.isEmpty(text)) {
                return TextUtils.concat(
                    Toolkit.prepareTextForView(text, tv, onlyText = onlyText),
                    "\n", hidden
                )
            }
            return hidden
        }

        if (!TextUtils.isEmpty(text)) {
            if (isSystem)
                return TextUtils.concat(Toolkit.prepareTextForView(text, tv, onlyText = onlyText), " (", date, ")")
            return Toolkit.prepareTextForView(text, tv, onlyText = onlyText)
        }

        return null
    }

    /**
     * Stores a clone of the given comment marked as a reply, or clears mReply for null. A model
     * that is itself a reply keeps its mReply unchanged.
     */
    private fun setReply(replyModel: CommentModel?): CommentModel {
        if (!isReply()) {
            if (replyModel != null) {
                mReply = replyModel.cloneOrNull() as CommentModel?
                mReply?.mIsReply = true
            } else {
                mReply = null
            }
        }
        return this
    }

    /**
     * Builds mReply from the reply_widget object with the reply flag set. When the key is absent,
     * mReply is left as it was.
     */
    private fun setReply(attributes: JSONObject) {
        if (!isReply()) {
            try {
                if (attributes.has(REPLY)) {
                    val replyObj = attributes.getJSONObject(REPLY)
                    mReply = CommentModel(replyObj, true)
                }
            } catch (e: JSONException) {
                // a malformed reply widget leaves the reply unset
            }
        }
    }

    /**
     * Two comments count as the same here when id, blocked and hidden flags, avatar, author, text,
     * attachments and sub-comments match. Vote, counter and date are not compared, so changes to
     * those alone do not make them differ.
     */
    override fun areContentsTheSame(otherItem: Any): Boolean {
        return when {
            otherItem !is CommentModel -> false
            outerId != otherItem.outerId -> false
            isUserBlocked != otherItem.isUserBlocked -> false
            isHidden != otherItem.isHidden -> false
            !ObjectsCompat.equals(authorAvatar, otherItem.authorAvatar) -> false
            !ObjectsCompat.equals(author, otherItem.author) -> false
            text != otherItem.text -> false
            // Both lists being null counts as a match; otherwise the lists are compared element by
            // element through their equals.
            !(attachments == null && otherItem.attachments == null || attachments == otherItem.attachments) -> false
            !ObjectsCompat.equals(subComments, otherItem.subComments) -> false
            else -> true
        }
    }

    /**
     * Comments are ordered by outerId: ascending by default, and descending for a signed-in user
     * whose sortOrder is 1. With ids 5 and 9, the default puts 5 first; descending gives
     * 9.compareTo(5) > 0, so 9 comes first. Non-comment items compare as 0.
     */
    override fun compareTo(other: SortedModel): Int {
        if (other is CommentModel) {
            if (outerId == INIT_ID || other.outerId == INIT_ID) {
                return 0
            }
            //В зависимости от выбора сортировки
            if (AppAccountManager.instance.isAuth)
                // Throws if the account is signed in but the app holds no user.
                if (SpacesApp.getInstance().user!!.sortOrder == 1)
                    return other.outerId.compareTo(outerId)

            return outerId.compareTo(other.outerId)
        }
        return 0
    }

    val isDisliked get() = mVote == -1

    val isLiked get() = mVote == 1

    /**
     * Takes the current vote back out of the counter: a counter of 10 with a like becomes 9, and
     * with a dislike becomes 11.
     */
    fun deleteVote() {
        if (mVote == 0)
            return

        votingCounter-=mVote
        mVote = 0
    }

    /**
     * From a like with a counter of 10, deleteVote brings it to 9 and the dislike to 8, a net
     * change of -2. A repeated dislike changes nothing.
     */
    fun dislike(){
        if (mVote == -1) return

        if (isLiked) deleteVote()
        mVote = -1
        votingCounter--
    }

    override fun display(context: Context): View {
        val commentView = CommentView(context)
        commentView.setModel(this)
        return commentView
    }

    override fun getAttachments(): MutableList<AttachModel>? {
        return mAttaches
    }

    /**
     * The track of the comment's first music attachment, for the playlist of the comments; null
     * when the comment carries none.
     */
    val attachedFile: MusicModel?
        get() = (mAttaches?.firstOrNull { it.type == ObjectConst.TYPE.MUSIC } as? AttachModel.MusicAttachModel)?.audio

    override fun getAvatarModel(): PreviewPictureModel {
        return authorAvatar!!
    }

    override fun getDateString(): String {
        return date!!
    }

    override fun getExternalAttachmentList(): MutableList<ExternalAttachModel>? {
        return mExternalAttaches
    }

    /**
     * Builds three menu actions with act ids 1 to 3: copy link, complain and copy nick. Each
     * captures this model and reads its fields when it runs, not when it is built.
     */
    fun getItemActions(): List<ItemAction> {
        val actions: MutableList<ItemAction> = ArrayList()
        val model = this
        actions.add(
            ItemAction().setAct(1).setName(SpacesApp.s(R.string.copy_link))
                .setIcon(R.drawable.ic_link).setTextColor(R.color.grey_to_black)
                .setRun {
                    // The callback stores the URL returned by getCopyUrl in place of the old one
                    // and copies it. commentUrl must be non-null here, or this throws.
                    CommonController.getCopyUrl(
                        url = model.commentUrl!!
                    ) { url ->
                        model.commentUrl = url
                        // Copies on the UI thread because the callback may arrive on another
                        // thread.
                        SpacesApp.runUI { Toolkit.copyToClipboard(url, SpacesApp.s(R.string.link_copied)) }
                    }
                })
        actions.add(
            ItemAction().setAct(2).setName(SpacesApp.s(R.string.complain))
                .setIcon(R.drawable.ic_complaint).setTextColor(R.color.red_to_black)
                .setRun {
                    // The complaint uses the comment's own type and id, not any of the link URLs.
                    ComplainController.spamComplain(model.type, model.outerId)
                })
        actions.add(
            ItemAction().setAct(3).setName(SpacesApp.s(R.string.copy_nick))
                .setIcon(R.drawable.ic_content_copy).setTextColor(R.color.grey_to_black)
                .setRun {
                    // An author that is not an AuthorUserModel copies an empty string.
                    Toolkit.copyToClipboard(
                        (model.author as? AuthorUserModel)?.name ?: "",
                        SpacesApp.s(R.string.nick_copied)
                    )
                })
        return actions
    }


    /**
     * Processes mText once and then returns the cached result until init or setPreparedText
     * replaces it.
     */
    override fun getPreparedText(): CharSequence {
        if (mPreparedText == null) {
            mPreparedText = Toolkit.processText(mText)
        }
        return mPreparedText!!
    }

    /**
     * Throws when the comment carries no reply.
     */
    override fun getReply(): CommentModel {
        return mReply!!
    }

    fun getReplyAttachmentsView(context: Context): AttachmentsWrapper {
        val wrapper = AttachmentsWrapper(context)
        wrapper.setCustomBackground(R.drawable.button_view_state_transparent)
        // The reply attachments are passed as the first list and a new empty list as the second.
        wrapper.setList(replyAttachments, ArrayList())
        wrapper.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        return wrapper
    }

    val replyAttachments: MutableList<AttachModel>?
        get() = mReplyAttaches

    /**
     * A null text reads as an empty string, so the TextUtils.isEmpty checks in getTextForView also
     * cover null.
     */
    override fun getText(): String {
        return mText ?: ""
    }

    override fun getType(): Int {
        return mType
    }

    /**
     * Comments are never marked as received; setReceived below ignores its argument.
     */
    override fun isReceived(): Boolean {
        return false
    }

    override fun isReply(): Boolean {
        return mIsReply
    }

    /**
     * Resets every field and gives the three attachment lists fresh empty ArrayLists, which
     * setAttributes and unpack then append to.
     */
    override fun init() {
        super.init()
        outerId = -1
        mType = 0
        author = null
        mText = ""
        date = ""
        isUserBlocked = false
        isHidden = false
        isMy = false
        isSystem = false
        hiddenBy = ""
        votingCounter = 0
        mVote = 0
        mIsReply = false
        mPreparedText = null
        mReply = null
        mReplyId = -1
        replyUserName = null
        replyText = null
        commentUrl = null
        hideUrl = null
        complainUrl = null
        revealUrl = null
        blockUrl = null
        deleteUrl = null

        mAttaches = ArrayList()
        mReplyAttaches = ArrayList()
        mExternalAttaches = ArrayList()
    }

    fun like () {
        if (mVote == 1) return
        if (isDisliked) deleteVote()
        mVote = 1
        votingCounter++
    }

    /**
     * Writes fields in a fixed order that unpack reads back in turn. Each optional object is
     * preceded by a presence flag, and each list by its size. The author's class name goes first
     * so unpack can rebuild the right subclass, and the reply is packed recursively. Lists set to
     * null through a setter make the !! here throw.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): CommentModel {
        super.pack(stream, constructor)
        stream.writeInt32(outerId)
        stream.writeInt32(mType)
        stream.writeString(date)
        stream.writeString(mText)
        if (author == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            stream.writeString(author!!.javaClass.name)
            author!!.pack(stream)
        }
        if (authorAvatar == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            authorAvatar!!.pack(stream)
        }
        stream.writeBool(isUserBlocked)
        stream.writeBool(isHidden)
        stream.writeBool(isMy)
        stream.writeString(hiddenBy)
        stream.writeBool(isSystem)
        stream.writeInt32(votingCounter)
        stream.writeString(replyUserName)
        stream.writeInt32(mReplyId)
        stream.writeInt64(ctimeUnix)
        stream.writeString(replyText)
        stream.writeBool(this.mIsReply)
        stream.writeBool(this.mUserIsFemale)
        stream.writeString(uRL)
        // Each list is written as a count followed by its items, matching the three count loops in
        // unpack.
        stream.writeInt32(mAttaches!!.size)
        for (a in mAttaches!!) a.pack(stream, 0)
        stream.writeInt32(mReplyAttaches!!.size)
        for (a in mReplyAttaches!!) a.pack(stream, 0)
        stream.writeInt32(mExternalAttaches!!.size)
        for (a in mExternalAttaches!!) a.pack(stream, 0)
        if (mReply == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            mReply!!.pack(stream)
        }
        stream.writeInt32(mVote)
        stream.writeString(commentUrl)
        stream.writeString(complainUrl)
        stream.writeString(hideUrl)
        stream.writeString(revealUrl)
        stream.writeString(blockUrl)
        stream.writeString(deleteUrl)
        stream.writeBool(isLight)
        return this
    }

    //ATTACHES
    override fun setAttachments(value: MutableList<AttachModel>?) {
        mAttaches = value
    }

    /**
     * The superclass fills the annotated fields first, then the avatar is marked cornered and the
     * reply is parsed. After that the links, author, flags, vote and attachments are read by hand.
     * A JSONException stops the remaining steps and keeps what was parsed so far.
     */
    override fun setAttributes(json: JSONObject): CommentModel {
        super.setAttributes(json)
        if (authorAvatar != null) authorAvatar!!.cornered = true
        setReply(json)
        try {
            if (json.has(LINKS) && !json.isNull(LINKS)) {
                val linksObj = json.getJSONObject(LINKS)
                if (linksObj.has(COMMENT_LINK)) {
                    commentUrl = linksObj.getString(COMMENT_LINK)
                }
                if (linksObj.has(COMPLAIN_LINK)) {
                    complainUrl = linksObj.getString(COMPLAIN_LINK)
                }
                if (linksObj.has(HIDE_LINK)) {
                    hideUrl = linksObj.getString(HIDE_LINK)
                }
                if (linksObj.has(SHOW_LINK)) {
                    revealUrl = linksObj.getString(SHOW_LINK)
                }
                if (linksObj.has(BLOCK_LINK)) {
                    blockUrl = linksObj.getString(BLOCK_LINK)
                }
                if (linksObj.has(DELETE_LINK)) {
                    deleteUrl = linksObj.getString(DELETE_LINK)
                }
            }
            if (json.has(AUTHOR) && !json.isNull(AUTHOR)) {
                author = AuthorUserModel()
                val authorObj = json.getJSONObject(AUTHOR)
                author!!.setAttributes(authorObj)
            }

            // Each flag is switched on only when its value is a positive int; a zero or missing
            // value leaves the current value.
            if (json.has(USER_BLOCKED))
                if (json.optInt(USER_BLOCKED, 0) > 0)
                    isUserBlocked = true

            if (json.has(USER_IS_FEMALE))
                if (json.optInt(USER_IS_FEMALE, 0) > 0)
                    mUserIsFemale = true

            if (json.has(HIDDEN))
                if (json.optInt(HIDDEN, 0) > 0)
                    isHidden = true

            if (json.has(IS_MY))
                if (json.optInt(IS_MY, 0) > 0)
                    isMy = true

            if (json.has(SYSTEM))
                if (json.optInt(SYSTEM, 0) > 0)
                    isSystem = true

            // Uses the literal "voting" key rather than a Contract constant, and throws when that
            // object has no "vote".
            if (json.has("voting") && !json.isNull("voting")) {
                mVote = json.getJSONObject("voting").getInt("vote")
            }
            if (json.has(ATTACHES) && !json.isNull(ATTACHES)) {
                // Appends to the list from init rather than replacing it, so parsing twice
                // duplicates attachments.
                Toolkit.getAttachmentsFromMail(json.getJSONObject(ATTACHES), mAttaches!!)
            }
            // Each array element is one attachments object; its parsed items are appended to
            // mReplyAttaches in order.
            if (json.has(REPLY_ATTACHES) && !json.isNull(REPLY_ATTACHES)) {
                val attaches = json.getJSONArray(REPLY_ATTACHES)
                for (i in 0 until attaches.length()) {
                    val attachJson = attaches.getJSONObject(i)
                    val replyList: MutableList<AttachModel> = ArrayList()
                    Toolkit.getAttachmentsFromMail(attachJson, replyList)
                    if (replyList.isNotEmpty()) mReplyAttaches!!.addAll(replyList)
                }
            }
        } catch (e: JSONException) {
            // malformed fields keep the values parsed so far
        }
        return this
    }

    override fun setExternalAttachmentList(list: MutableList<ExternalAttachModel>?) {
        mExternalAttaches = list
    }

    /**
     * Applies the flag to the comment's own and its reply attachments, not to the external list.
     */
    fun setExternalPlaylist(externalPlaylist: Boolean) {
        for (a in mAttaches!!) a.isExternalPlaylist = externalPlaylist
        for (a in mReplyAttaches!!) a.isExternalPlaylist = externalPlaylist
    }


    /**
     * Overrides the cache, so later getPreparedText calls return this text instead of processing
     * mText.
     */
    override fun setPreparedText(charSequence: CharSequence): BaseMessageModel {
        mPreparedText = charSequence
        return this
    }

    override fun setReceived(received: Boolean) {}

    /**
     * Changing the flag decides whether later setReply calls may set mReply.
     */
    override fun setReply(value: Boolean) {
        mIsReply = value
    }

    /**
     * Reads the fields in exactly the order pack writes them. Lists are appended to, so a model
     * unpacked twice without init gets duplicate attachments.
     */
    override fun unpack(
        stream: AbstractSerializedData,
        readConstructor: Boolean,
        exception: Boolean
    ): CommentModel {
        super.unpack(stream, readConstructor, exception)
        outerId = stream.readInt32(exception)
        mType = stream.readInt32(exception)
        date = stream.readString(exception)
        mText = stream.readString(exception)
        // If the author class cannot be loaded or built, author stays unset. The bytes of that
        // author then remain unread, so the failure is passed on when exception is set.
        if (stream.readBool(exception)) {
            try {
                author = Class.forName(stream.readString(exception)).asSubclass(BaseModel::class.java)
                    .getDeclaredConstructor().newInstance().unpack(stream, true, exception) as AuthorModel
            } catch (e: Exception) {
                // an author that cannot be restored stays unset
                if (exception) throw e
            }
        }
        // The presence flag decides whether avatar bytes follow, as written by pack.
        if (stream.readBool(exception)) {
            authorAvatar = PreviewPictureModel().unpack(stream, true, exception)
        }
        isUserBlocked = stream.readBool(exception)
        isHidden = stream.readBool(exception)
        isMy = stream.readBool(exception)
        hiddenBy = stream.readString(exception)
        isSystem = stream.readBool(exception)
        votingCounter = stream.readInt32(exception)
        replyUserName = stream.readString(exception)
        mReplyId = stream.readInt32(exception)
        ctimeUnix = stream.readInt64(exception)
        replyText = stream.readString(exception)
        mIsReply = stream.readBool(exception)
        mUserIsFemale = stream.readBool(exception)
        uRL = stream.readString(exception)

        // Attachments that factUnpack returns as null are skipped but still counted in the loop.
        var count = stream.readInt32(exception)
        for (i in 0 until count) {
            val attach = AttachModel.factUnpack(stream, exception)
            if (attach != null) mAttaches!!.add(attach)
        }
        count = stream.readInt32(exception)
        for (i in 0 until count) {
            val attach = AttachModel.factUnpack(stream, exception)
            if (attach != null) mReplyAttaches!!.add(attach)
        }
        count = stream.readInt32(exception)
        for (i in 0 until count) {
            val attach = ExternalAttachModel().unpack(stream, true, exception)
            if (attach != null) mExternalAttaches!!.add(attach)
        }
        // The nested reply is read recursively into a new model, mirroring the recursive pack.
        if (stream.readBool(exception)) {
            mReply = CommentModel().unpack(stream, true, exception)
        }
        mVote = stream.readInt32(exception)
        commentUrl = stream.readString(exception)
        complainUrl = stream.readString(exception)
        hideUrl = stream.readString(exception)
        revealUrl = stream.readString(exception)
        blockUrl = stream.readString(exception)
        deleteUrl = stream.readString(exception)
        // isLight is the last field that pack writes, so nothing follows it in this model's data.
        isLight = stream.readBool(exception)

        return this
    }

    fun userIsFemale(): Boolean = mUserIsFemale

    /**
     * JSON keys for the annotations and the hand parsing above. TEXT and DATE match their names,
     * while ID, AUTHOR and REPLY map to comment_id, user and reply_widget.
     */
    object Contract: BaseModel.Contract() {
        const val ID = "comment_id"
        const val AUTHOR = "user"
        const val REPLY = "reply_widget"
        const val TEXT = "text"
        const val DATE = "date"
        const val USER_BLOCKED = "user_blocked"
        const val USER_IS_FEMALE = "user_female"
        const val HIDDEN = "hidden"
        const val IS_MY = "isMy"
        const val SYSTEM = "system_comment"
        const val AUTHOR_AVATAR = "avatar"
        const val HIDDEN_BY = "hidden_by_user_name"
        const val VOTING_COUNTER = "voting_sum"
        const val VOTE = "vote"
        const val TYPE = "comment_type"
        const val REPLY_USER_NAME = "reply_user_name"
        const val REPLY_TEXT = "reply_comment_text"
        const val REPLY_ID = "reply_comment_id"
        const val LINKS = "links"
        const val COMMENT_LINK = "comment_link"
        const val COMPLAIN_LINK = "complain_link"
        const val HIDE_LINK = "hide_link"
        const val SHOW_LINK = "show_link"
        const val BLOCK_LINK = "block_link"
        const val DELETE_LINK = "delete_link"
        const val ATTACHES = "attaches_widgets"
        const val REPLY_ATTACHES = "reply_comment_attaches"
        const val URL = "url"
        const val CTIME_UNIX = "ctime_unix"
        const val SUB_COMMENTS = "sub_comments"
    }

    /**
     * Creator used to build this model from a Parcel, supplied by PJModel.parcelableCreator.
     */
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
