/*
 * Builds a forum topic for the feed from server JSON. The annotated fields are filled by
 * BaseModel.setAttributes using the diary topic's keys. The override then reads the author, vote
 * flags, the "links" object and the two attachment widgets by hand. onShowContent only has
 * attachments to work on once setAttributes has filled mMainAttaches. display binds a fresh
 * ForumListItemView to the model.
 */
package com.mt.app.spaces.models.forum

import android.content.Context
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.models.author.AuthorModel
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.diary.DiaryListItemModel.Contract as TopicContract
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.forum.ForumListItemView
import org.json.JSONException
import org.json.JSONObject

/**
 * A forum topic in the feed: its author, header, text with attachments, votes, shares and
 * comments. The widget has the same keys as a diary topic's (DiaryListItemModel.Contract).
 */
class ForumListItemModel : BaseModel() {
    /**
     * Not annotated, so it is set only in setAttributes, and only when the author key is present
     * and not null. Otherwise it keeps its earlier value.
     */
    var author: AuthorModel? = null
        private set

    @ModelField(json = TopicContract.HEADER)
    var header: String? = null
        private set

    @ModelField(json = TopicContract.URL)
    var url: String? = null
        private set

    @ModelField(json = TopicContract.SUBJECT)
    var subject: String? = null
        private set

    @ModelField(json = TopicContract.LIKES)
    var likes = 0
        private set

    @ModelField(json = TopicContract.DISLIKES)
    var dislikes = 0
        private set

    @ModelField(json = TopicContract.SHARES)
    var shares = 0
        private set

    @ModelField(json = TopicContract.COMMENTS)
    var comments = 0
        private set

    @ModelField(json = TopicContract.COMMENTS_STRING)
    var commentsString: String? = null
        private set

    @ModelField(json = TopicContract.URL_FOR_SHARE)
    var urlForShare: String? = null
        private set

    /**
     * These two come from the nested "links" object. If that object is missing, they keep their
     * earlier values.
     */
    var bookmarksUrl: String? = null
        private set

    var wasShared = false
        private set

    private var mLiked = false
    private var mDisliked = false

    /**
     * The attachments shown inside the text; the view hands them over once it has laid the text out.
     */
    var activeAttaches: MutableList<AttachModel>? = null
    /**
     * Each setAttributes call replaces these lists with new ones, so the getters below return
     * lists, not null, even though their types are nullable.
     */
    private var mMainAttaches: MutableList<AttachModel> = ArrayList()
    private var mElseAttaches: MutableList<AttachModel> = ArrayList()

    val mainAttaches: List<AttachModel>?
        get() = mMainAttaches

    val elseAttaches: List<AttachModel>?
        get() = mElseAttaches

    override fun setAttributes(json: JSONObject): ForumListItemModel {
        // Fills the annotated fields first; the fields that follow are read by hand.
        super.setAttributes(json)
        try {
            if (json.has(TopicContract.AUTHOR) && !json.isNull(TopicContract.AUTHOR)) {
                author = AuthorUserModel().also { it.setAttributes(json.getJSONObject(TopicContract.AUTHOR)) }
            }
            // Votes come as numbers: only a positive one marks the topic voted
            mLiked = json.optInt(TopicContract.LIKED, 0) > 0
            mDisliked = json.optInt(TopicContract.DISLIKED, 0) > 0
            // If "links" is present but is not an object, getJSONObject throws. The catch below
            // then skips the attachment widgets, and the old lists stay.
            if (json.has("links")) {
                val linksJson = json.getJSONObject("links")
                // optString gives an empty string, not null, when the key is absent.
                bookmarksUrl = linksJson.optString("bookmark_link")
                // For example, was_shared 1 gives true, while 0 or a missing key gives false.
                wasShared = linksJson.optInt("was_shared", 0) > 0
            }
            mMainAttaches = ArrayList()
            // A widget that is an empty string is skipped, which leaves the list empty.
            if (json.has("MainAttachWidget") && !json.isNull("MainAttachWidget") && !TextUtils.isEmpty(json.getString("MainAttachWidget"))) {
                Toolkit.getAttachmentsFromMainWidget(json.getJSONObject("MainAttachWidget"), mMainAttaches)
            }
            mElseAttaches = ArrayList()
            if (json.has("ElseAttachWidget") && !json.isNull("ElseAttachWidget") && !TextUtils.isEmpty(json.getString("ElseAttachWidget"))) {
                Toolkit.getAttachmentsFromElseWidget(json.getJSONObject("ElseAttachWidget"), mElseAttaches)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return this
    }

    fun liked(): Boolean {
        return mLiked
    }

    fun disliked(): Boolean {
        return mDisliked
    }

    /**
     * Gives the main attachments the list they page through in the viewer (this topic, type 8).
     */
    fun onShowContent() {
        // Each main attachment gets its own params. For example, topic 10 and attachment 55 give
        // Lt 8, Li 10, Lii 55.
        for (attachment in mMainAttaches) {
            val listParams = ApiParams()
            listParams.put("Lt", 8)
            listParams.put("Li", outerId)
            listParams.put("Lii", attachment.outerId)
            attachment.setListParams(listParams)
        }
    }

    /**
     * Each call creates a new view bound to this model.
     */
    override fun display(context: Context): View {
        return ForumListItemView(context).also { it.setModel(this) }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<ForumListItemModel>()
    }
}
