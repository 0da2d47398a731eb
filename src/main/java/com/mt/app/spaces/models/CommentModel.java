/*
 * Holds one comment and its optional quoted reply, filled from a server JSON object, saved to and
 * restored from a binary stream, and turned into a view, a one-line preview or a list of item
 * actions. Fields tagged with ModelField carry the JSON key each one maps to, and setAttributes
 * reads the rest by hand: links, the author, flags, the vote and both attachment lists. pack and
 * unpack must write and read the same fields in the same order, and a nested reply goes through
 * the same pair recursively. Vote changes made locally adjust the counter at once, and the
 * formatted text and reply attachment view are built lazily and then cached.
 */
package com.mt.app.spaces.models;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.AbstractSerializedData;
import com.mt.app.spaces.classes.ItemAction;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.classes.api.ApiParams;
import com.mt.app.spaces.classes.api.ApiQuery;
import com.mt.app.spaces.models.author.AuthorModel;
import com.mt.app.spaces.models.author.AuthorUserModel;
import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.ModelField;
import com.mt.app.spaces.models.base.SortedModel;
import com.mt.app.spaces.models.files.PreviewPictureModel;
import com.mt.app.spaces.models.files.attach.AttachModel;
import com.mt.app.spaces.models.files.attach.ExternalAttachModel;
import com.mt.app.spaces.views.CommentView;
import com.mt.app.spaces.views.containers.AttachmentsWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentModel extends BaseMessageModel {

    @ModelField(json = Contract.ID)
    private int mId;
    @ModelField(json = Contract.TYPE)
    private int mType;
    @ModelField(json = Contract.DATE)
    private String mDate;
    @ModelField(json = Contract.TEXT)
    private String mText;
    @ModelField(json = Contract.AUTHOR)
    private AuthorModel mAuthor;
    @ModelField(json = Contract.AUTHOR_AVATAR)
    private PreviewPictureModel mAuthorAvatar;
    @ModelField(json = Contract.USER_BLOCKED)
    private boolean mIsUserBlocked;
    @ModelField(json = Contract.HIDDEN)
    private boolean mHidden;
    @ModelField(json = Contract.HIDDEN_BY)
    private String mHiddenBy;
    @ModelField(json = Contract.SYSTEM)
    private boolean mSystem;
    @ModelField(json = Contract.VOTING_COUNTER)
    private int mVotingCounter;
    @ModelField(json = Contract.VOTE)
    private int mVote;
    @ModelField(json = Contract.REPLY_USER_NAME)
    private String mReplyUserName;
    @ModelField(json = Contract.REPLY_ID)
    private int mReplyId;
    @ModelField(json = Contract.REPLY_TEXT)
    private String mReplyText;
    @ModelField(json = Contract.CTIME_UNIX)
    private long mCtimeUnix;
    @ModelField(json = Contract.USER_IS_FEMALE)
    private boolean mUserIsFemale;
    @ModelField(json = Contract.URL)
    private String mURL;
    /**
     * The fields from here down have no JSON key. mIsReply marks a model nested inside another
     * comment, which stops it from parsing a reply of its own.
     */
    private boolean mIsReply;
    /**
     * Cache for getPreparedText. It is not packed, so it is rebuilt after unpack on first use.
     */
    private CharSequence mPreparedText;
    private List<AttachModel> mAttaches;
    private List<ExternalAttachModel> mExternalAttaches;
    private CommentModel mReply;
    private List<AttachModel> mReplyAttaches;
    private String mCommentUrl;
    private String mComplainUrl;
    private String mHideUrl;
    private String mRevealUrl;
    private String mBlockUrl;
    private String mDeleteUrl;
    /**
     * View cache for getReplyAttachmentsView. It is bound to the context of its first call and is
     * never packed.
     */
    private AttachmentsWrapper mReplyAttachmentsWrapper;
    private boolean mIsLight = false;

    public int getType() {
        return mType;
    }

    public String getDate() {
        return mDate;
    }

    public String getText() {
        return mText;
    }

    public AuthorModel getAuthor() {
        return mAuthor;
    }

    public PreviewPictureModel getAuthorAvatar() {
        return mAuthorAvatar;
    }

    public PreviewPictureModel getAvatarModel() {
        return mAuthorAvatar;
    }

    public boolean isUserBlocked() {
        return mIsUserBlocked;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public String getHiddenBy() {
        return mHiddenBy;
    }

    public boolean isSystem() {
        return mSystem;
    }

    public int getVotingCounter() {
        return mVotingCounter;
    }

    public long getCtimeUnix() {
        return mCtimeUnix;
    }

    public String getReplyUserName() {
        return mReplyUserName;
    }

    public int getReplyId() {
        return mReplyId;
    }

    public String getReplyText() {
        return mReplyText;
    }

    public boolean userIsFemale() {
        return mUserIsFemale;
    }

    public String getURL() {
        return mURL;
    }

    /**
     * Reaches both the comment's own attachments and the reply attachments, but not
     * mExternalAttaches.
     */
    public void setExternalPlaylist(boolean isExternal) {
        for (AttachModel model : mAttaches)
            model.setExternalPlaylist(isExternal);
        for (AttachModel model : mReplyAttaches)
            model.setExternalPlaylist(isExternal);
    }

    public boolean isLiked() {
        return mVote == 1;
    }

    /**
     * If a dislike is set, it is removed first so the counter is not left one short. Example: vote
     * -1, counter 4 → deleteVote gives vote 0, counter 5 → then vote 1, counter 6.
     */
    public void like() {
        if (isLiked())
            return;
        if (isDisliked())
            deleteVote();

        mVote = 1;
        mVotingCounter++;
    }

    public boolean isDisliked() {
        return mVote == -1;
    }

    /**
     * Mirrors like(). Example: vote 1, counter 6 → deleteVote gives counter 5 → then vote -1,
     * counter 4.
     */
    public void dislike() {
        if (isDisliked())
            return;
        if (isLiked())
            deleteVote();

        mVote = -1;
        mVotingCounter--;
    }

    /**
     * Undoes the current vote by subtracting it from the counter, since mVote is only ever -1, 0
     * or 1. Example: vote 1, counter 6 → counter 5, vote 0.
     */
    public void deleteVote() {
        if (mVote == 0)
            return;

        mVotingCounter -= mVote;
        mVote = 0;
    }

    @Override
    public boolean isReceived() {
        return false;
    }

    @Override
    public boolean isError() {
        return false;
    }

    /**
     * Returns -1 until an id is set, and compareTo treats -1 as unknown.
     */
    @Override
    public int getOuterId() {
        return mId;
    }

    public String getCommentUrl() {
        return mCommentUrl;
    }

    public String getComplainUrl() {
        return mComplainUrl;
    }

    public String getHideUrl() {
        return mHideUrl;
    }

    public String getRevealUrl() {
        return mRevealUrl;
    }

    public String getBlockUrl() {
        return mBlockUrl;
    }

    public String getDeleteUrl() {
        return mDeleteUrl;
    }

    /**
     * Sets defaults after the base class's own reset. The ids use -1 for none, and all three
     * attachment lists start empty and non-null, because pack, unpack and getAttachmentsInfo
     * iterate them without null checks.
     */
    @Override
    protected void init() {
        super.init();
        mId = -1;
        mType = 0;
        mAuthor = null;
        mText = "";
        mDate = "";
        mIsUserBlocked = false;
        mHidden = false;
        mSystem = false;
        mHiddenBy = "";
        mVotingCounter = 0;
        mVote = 0;
        mIsReply = false;
        mPreparedText = null;
        mReply = null;
        mReplyId = -1;
        mReplyUserName = null;
        mReplyText = null;
        mCommentUrl = null;
        mHideUrl = null;
        mComplainUrl = null;
        mRevealUrl = null;
        mBlockUrl = null;
        mDeleteUrl = null;
        mAttaches = new ArrayList<AttachModel>();
        mReplyAttaches = new ArrayList<AttachModel>();
        mExternalAttaches = new ArrayList<ExternalAttachModel>();
    }

    @Override
    public CommentModel pack(AbstractSerializedData stream, int flags) {
        super.pack(stream, flags);
        stream.writeInt32(mId);
        stream.writeInt32(mType);
        stream.writeString(mDate);
        stream.writeString(mText);
        if (mAuthor == null) {
            stream.writeBool(false);
        } else {
            stream.writeBool(true);
            // Writes the concrete class name ahead of the author so that unpack can rebuild the
            // right AuthorModel subclass by reflection.
            stream.writeString(mAuthor.getClass().getName());
            mAuthor.pack(stream);
        }
        if (mAuthorAvatar == null) {
            stream.writeBool(false);
        } else {
            stream.writeBool(true);
            mAuthorAvatar.pack(stream);
        }
        stream.writeBool(mIsUserBlocked);
        stream.writeBool(mHidden);
        stream.writeString(mHiddenBy);
        stream.writeBool(mSystem);
        stream.writeInt32(mVotingCounter);
        stream.writeString(mReplyUserName);
        stream.writeInt32(mReplyId);
        stream.writeInt64(mCtimeUnix);
        stream.writeString(mReplyText);
        stream.writeBool(mIsReply);
        stream.writeBool(mUserIsFemale);
        stream.writeString(mURL);
        // Each list is written as a count followed by its items, which is the count unpack reads
        // to know how many items follow.
        stream.writeInt32(mAttaches.size());
        for (AttachModel attachModel : mAttaches)
            attachModel.pack(stream, 0);
        stream.writeInt32(mReplyAttaches.size());
        for (AttachModel attachModel : mReplyAttaches)
            attachModel.pack(stream, 0);
        stream.writeInt32(mExternalAttaches.size());
        for (ExternalAttachModel externalAttachModel : mExternalAttaches)
            externalAttachModel.pack(stream, 0);

        // The reply is packed through the same method, so its whole layout is nested inline here
        // behind a presence flag.
        if (mReply == null) {
            stream.writeBool(false);
        } else {
            stream.writeBool(true);
            mReply.pack(stream);
        }
        stream.writeInt32(mVote);
        stream.writeString(mCommentUrl);
        stream.writeString(mComplainUrl);
        stream.writeString(mHideUrl);
        stream.writeString(mRevealUrl);
        stream.writeString(mBlockUrl);
        stream.writeString(mDeleteUrl);
        stream.writeBool(mIsLight);
        return this;
    }

    @Override
    public CommentModel unpack(AbstractSerializedData stream, boolean prefetched, boolean exception) {
        super.unpack(stream, prefetched, exception);
        mId = stream.readInt32(exception);
        mType = stream.readInt32(exception);
        mDate = stream.readString(exception);
        mText = stream.readString(exception);

        // A false flag means no author was written, and mAuthor keeps its current value. If the
        // class lookup or construction throws, the error is logged, and passed on when exception
        // is set, since the author's bytes are then left unread.
        if (stream.readBool(exception)) {
            try {
                String className = stream.readString(exception);
                Class<? extends BaseModel> classModel = Class.forName(className).asSubclass(BaseModel.class);
                BaseModel baseModel = classModel.getDeclaredConstructor().newInstance();
                mAuthor = (AuthorModel) baseModel.unpack(stream, true, exception);
            } catch (Exception e) {
                Log.e("ERROR", e.toString());
                if (exception) throw new RuntimeException(e);
            }
        }

        // When the flag is false the avatar is not read, and mAuthorAvatar keeps whatever value it
        // already had.
        if (stream.readBool(exception))
            mAuthorAvatar = new PreviewPictureModel().unpack(stream, true, exception);

        mIsUserBlocked = stream.readBool(exception);
        mHidden = stream.readBool(exception);
        mHiddenBy = stream.readString(exception);
        mSystem = stream.readBool(exception);
        mVotingCounter = stream.readInt32(exception);
        mReplyUserName = stream.readString(exception);
        mReplyId = stream.readInt32(exception);
        mCtimeUnix = stream.readInt64(exception);
        mReplyText = stream.readString(exception);
        mIsReply = stream.readBool(exception);
        mUserIsFemale = stream.readBool(exception);
        mURL = stream.readString(exception);
        // Decoded attachments are appended to the lists already held, and null results from
        // factUnpack are dropped rather than stored.
        int attachCount = stream.readInt32(exception);
        for (int a = 0; a < attachCount; a++) {
            AttachModel attachModel = (AttachModel) AttachModel.factUnpack(stream, exception);
            if (attachModel != null)
                mAttaches.add(attachModel);
        }

        attachCount = stream.readInt32(exception);
        for (int a = 0; a < attachCount; a++) {
            AttachModel attachModel = (AttachModel) AttachModel.factUnpack(stream, exception);
            if (attachModel != null)
                mReplyAttaches.add(attachModel);
        }
        attachCount = stream.readInt32(exception);
        for (int a = 0; a < attachCount; a++) {
            ExternalAttachModel attachModel = new ExternalAttachModel().unpack(stream, true, exception);
            if (attachModel != null)
                mExternalAttaches.add(attachModel);
        }

        // Recurses for the nested reply. The inner call restores its own mIsReply from its bytes.
        if (stream.readBool(exception))
            mReply = new CommentModel().unpack(stream, true, exception);

        mVote = stream.readInt32(exception);
        mCommentUrl = stream.readString(exception);
        mComplainUrl = stream.readString(exception);
        mHideUrl = stream.readString(exception);
        mRevealUrl = stream.readString(exception);
        mBlockUrl = stream.readString(exception);
        mDeleteUrl = stream.readString(exception);
        mIsLight = stream.readBool(exception);
        return this;
    }

    /**
     * mIsReply is set before setAttributes, so the setReply call at its end sees a reply and skips
     * any reply_widget inside it. This keeps nesting to a single level.
     */
    public CommentModel(JSONObject arr, boolean isReply) {
        mIsReply = isReply;
        setAttributes(arr);
    }

    public CommentModel() {

    }

    @Override
    public CommentModel setAttributes(JSONObject arr) {
        super.setAttributes(arr);
        // Applied after super.setAttributes so that it affects the avatar that call may have set.
        if (mAuthorAvatar != null)
            mAuthorAvatar.setCornered(true);

        try {
            // Each link is copied only when its key is present, so an absent key leaves that URL
            // as it was, null after init.
            if (arr.has(Contract.LINKS) && !arr.isNull(Contract.LINKS)) {
                JSONObject links = arr.getJSONObject(Contract.LINKS);
                if (links.has(Contract.COMMENT_LINK))
                    mCommentUrl = links.getString(Contract.COMMENT_LINK);
                if (links.has(Contract.COMPLAIN_LINK))
                    mComplainUrl = links.getString(Contract.COMPLAIN_LINK);
                if (links.has(Contract.HIDE_LINK))
                    mHideUrl = links.getString(Contract.HIDE_LINK);
                if (links.has(Contract.SHOW_LINK))
                    mRevealUrl = links.getString(Contract.SHOW_LINK);
                if (links.has(Contract.BLOCK_LINK))
                    mBlockUrl = links.getString(Contract.BLOCK_LINK);
                if (links.has(Contract.DELETE_LINK))
                    mDeleteUrl = links.getString(Contract.DELETE_LINK);
            }
            if (arr.has(Contract.AUTHOR) && !arr.isNull(Contract.AUTHOR)) {
                mAuthor = new AuthorUserModel();
                mAuthor.setAttributes(arr.getJSONObject(Contract.AUTHOR));
            }

            // These flags are only ever switched on, when the value reads as a positive int. A 0
            // or a missing key leaves the current value unchanged rather than resetting it to
            // false.
            if (arr.has(Contract.USER_BLOCKED) && arr.optInt(Contract.USER_BLOCKED, 0) > 0)
                mIsUserBlocked = true;
            if (arr.has(Contract.USER_IS_FEMALE) && arr.optInt(Contract.USER_IS_FEMALE, 0) > 0)
                mUserIsFemale = true;
            if (arr.has(Contract.HIDDEN) && arr.optInt(Contract.HIDDEN, 0) > 0)
                mHidden = true;
            if (arr.has(Contract.SYSTEM) && arr.optInt(Contract.SYSTEM, 0) > 0)
                mSystem = true;

            // Reads the user's own vote from the nested "voting" object, which the mutation
            // methods expect to be -1, 0 or 1.
            if (arr.has("voting") && !arr.isNull("voting")) {
                JSONObject vote = arr.getJSONObject("voting");
                mVote = vote.getInt("vote");
            }

            if (arr.has(Contract.ATTACHES) && !arr.isNull(Contract.ATTACHES))
                Toolkit.getAttachmentsFromMail(arr.getJSONObject(Contract.ATTACHES), mAttaches);

            // Each entry is converted by Toolkit.getAttachmentFromMail and appended to
            // mReplyAttaches in array order.
            if (arr.has(Contract.REPLY_ATTACHES) && !arr.isNull(Contract.REPLY_ATTACHES)) {
                JSONArray attaches = arr.getJSONArray(Contract.REPLY_ATTACHES);
                final int cnt = attaches.length();
                for (int i = 0; i < cnt; i++) {
                    JSONObject attach = attaches.getJSONObject(i);
                    AttachModel attachModel = Toolkit.getAttachmentFromMail(attach);
                    mReplyAttaches.add(attachModel);
                }
            }
        } catch (JSONException e) {
            Log.e("ERROR", "COMMENT MODEL " + e.toString());
        }
        setReply(arr);
        return this;
    }

    /**
     * Builds a fresh CommentView bound to this model on each call.
     */
    public View display(Context context) {
        CommentView view = new CommentView(context);
        view.setModel(this);
        return view;
    }

    @Override
    public int compareTo(SortedModel s) {
        if (s instanceof CommentModel) {
            if (getOuterId() != -1 && s.getOuterId() != -1)
                return Integer.compare(getOuterId(), s.getOuterId());
            if (hashCode() == s.hashCode())
                return 0;
        }
        return 0;
    }

    @Override
    public boolean areContentsTheSame(Object newItem) {
        if (!(newItem instanceof CommentModel))
            return false;
        CommentModel model = (CommentModel) newItem;
        boolean isTheSame = getOuterId() == model.getOuterId() &&
                mIsUserBlocked == model.mIsUserBlocked &&
                mHidden == model.mHidden &&
                Objects.equals(mAuthorAvatar, model.mAuthorAvatar) &&
                Objects.equals(mAuthor, model.mAuthor) && getText().equals(model.getText());
        if (isTheSame) {
            var thisAttachments = getAttachments();
            var otherAttachments = model.getAttachments();
            if ((thisAttachments == null && otherAttachments == null) || thisAttachments.equals(otherAttachments))
                return true;
        }
        return false;
    }

    /**
     * JSON key names for this model. ID through URL feed the ModelField annotations, and the
     * others are read by hand in setAttributes and setReply.
     */
    public static class Contract extends BaseModel.Contract {

        public static final String ID = "comment_id";
        public static final String TYPE = "comment_type";
        public static final String DATE = "date";
        public static final String TEXT = "text";
        public static final String AUTHOR = "user";
        public static final String AUTHOR_AVATAR = "avatar";
        public static final String USER_BLOCKED = "user_blocked";
        public static final String HIDDEN = "hidden";
        public static final String HIDDEN_BY = "hidden_by_user_name";
        public static final String SYSTEM = "system_comment";
        public static final String VOTING_COUNTER = "voting_sum";
        public static final String REPLY_USER_NAME = "reply_user_name";
        public static final String REPLY_ID = "reply_comment_id";
        public static final String REPLY_TEXT = "reply_comment_text";
        public static final String REPLY = "reply_widget";
        public static final String CTIME_UNIX = "ctime_unix";
        public static final String REPLY_ATTACHES = "reply_comment_attaches";
        public static final String VOTE = "vote";
        public static final String ATTACHES = "attaches_widgets";
        public static final String USER_IS_FEMALE = "user_female";
        public static final String URL = "url";
        public static final String LINKS = "links";
        public static final String COMMENT_LINK = "comment_link";
        public static final String COMPLAIN_LINK = "complain_link";
        public static final String HIDE_LINK = "hide_link";
        public static final String SHOW_LINK = "show_link";
        public static final String BLOCK_LINK = "block_link";
        public static final String DELETE_LINK = "delete_link";

    }

    @Override
    public boolean isReply() {
        return mIsReply;
    }

    public String getDateString() {
        return mDate;
    }

    @Override
    public CharSequence getPreparedText() {
        if (mPreparedText == null)
            mPreparedText = Toolkit.processText(mText);
        return mPreparedText;
    }

    @Override
    public BaseMessageModel setPreparedText(CharSequence preparedText) {
        mPreparedText = preparedText;
        return this;
    }

    @Override
    public List<AttachModel> getAttachments() {
        return mAttaches;
    }

    public List<AttachModel> getReplyAttachments() {
        return mReplyAttaches;
    }

    @Override
    public List<ExternalAttachModel> getExternalAttachmentList() {
        return mExternalAttaches;
    }

    @Override
    public CommentModel getReply() {
        return mReply;
    }

    /**
     * Only a top-level comment looks for reply_widget, and the reply is built with isReply set to
     * true. A reply_widget that is not an object is logged and leaves mReply unchanged.
     */
    private void setReply(JSONObject jReply) {
        if (isReply())
            return;
        try {
            if (jReply.has(Contract.REPLY)) {
                JSONObject jCommentReply = jReply.getJSONObject(Contract.REPLY);
                mReply = new CommentModel(jCommentReply, true);
            }
        } catch (JSONException e) {
            Log.e("ERROR", "BAD REPLY " + e.toString());
        }
    }

    /**
     * Stores a clone marked as a reply, so the caller's model is not flagged. Passing null clears
     * the reply, and on a reply model the call does nothing.
     */
    private CommentModel setReply(CommentModel commentModel) {
        if (isReply())
            return this;
        if (commentModel != null) {
            mReply = (CommentModel) commentModel.clone();
            mReply.mIsReply = true;
        } else
            mReply = null;
        return this;
    }

    @Override
    public SpannableStringBuilder getSingleLineText() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(getPreparedText());
        Toolkit.formatInline(builder);
        String attachmentsInfo = getAttachmentsInfo();
        if (!TextUtils.isEmpty(attachmentsInfo)) {
            // The separating space goes in only when there is text before it, and start moves past
            // it so that the italic span begins at '['.
            int start = builder.length();
            if (start > 0) {
                builder.append(' ');
                start++;
            }
            StyleSpan span = new StyleSpan(Typeface.ITALIC);
            builder.append('[').append(attachmentsInfo).append(']');
            builder.setSpan(span, start, builder.length(), 0);
        }
        // Stickers are cleared last, after the text and the summary are both in place.
        Toolkit.clearStickers(builder);
        return builder;
    }

    /**
     * Counts the comment's own attachments by type code, with each code going into the slot named
     * in the comment below. Codes not listed are ignored, and reply attachments are not counted.
     */
    private String getAttachmentsInfo() {
        // counters: images, videos, audios, files
        int[] values = {0, 0, 0, 0};
        for (AttachModel attachment : getAttachments()) {
            switch (attachment.getType()) {
                case 7:
                    values[0]++;
                    break;
                case 6:
                    values[2]++;
                    break;
                case 25:
                    values[1]++;
                    break;
                case 5:
                    values[3]++;
                    break;
            }
        }
        // Parts are added in the order images, videos, audios, files, and only for nonzero counts.
        // Videos always use one string, while the other three pass the count and three resources
        // to Toolkit.declination. With no counted attachments this returns an empty string, so
        // getSingleLineText adds no brackets.
        List<String> titleList = new ArrayList<>(4);
        if (values[0] > 0)
            titleList.add(values[0] + " " + Toolkit.declination(values[0], new String[]{
                    SpacesApp.getInstance().getString(R.string.image),
                    SpacesApp.getInstance().getString(R.string.image_2),
                    SpacesApp.getInstance().getString(R.string.image_5),
            }));
        if (values[1] > 0)
            titleList.add(values[1] + " " + SpacesApp.getInstance().getString(R.string.video));
        if (values[2] > 0)
            titleList.add(values[2] + " " + Toolkit.declination(values[2], new String[]{
                    SpacesApp.getInstance().getString(R.string.audio),
                    SpacesApp.getInstance().getString(R.string.audio_2),
                    SpacesApp.getInstance().getString(R.string.audio_5),
            }));
        if (values[3] > 0)
            titleList.add(values[3] + " " + Toolkit.declination(values[3], new String[]{
                    SpacesApp.getInstance().getString(R.string.file),
                    SpacesApp.getInstance().getString(R.string.file_2),
                    SpacesApp.getInstance().getString(R.string.file_5),
            }));
        return TextUtils.join(", ", titleList);
    }

    /**
     * Built once and then reused, even if a later call passes a different context. Only the reply
     * attachments are shown, with an empty second list.
     */
    public AttachmentsWrapper getReplyAttachmentsView(Context context) {
        if (mReplyAttachmentsWrapper != null) {
            return mReplyAttachmentsWrapper;
        }
        mReplyAttachmentsWrapper = new AttachmentsWrapper(context);
        mReplyAttachmentsWrapper.setList(getReplyAttachments(), Collections.emptyList());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mReplyAttachmentsWrapper.setLayoutParams(params);
        return mReplyAttachmentsWrapper;
    }

    public boolean isLight() {
        return mIsLight;
    }

    public void setLight(boolean light) {
        mIsLight = light;
    }

    public List<ItemAction> getItemActions() {
        List<ItemAction> actions = new ArrayList<>();
        actions.add(new ItemAction().setAct(1)
                .setName(SpacesApp.s(R.string.copy_link))
                .setRun(() -> {
                    ApiParams params = new ApiParams();
                    params.put("url", getCommentUrl());
                    params.put("CK", SpacesApp.getInstance().getCk());
                    // Posts the comment URL and the app's CK value to the copyURL endpoint. The
                    // URL is copied to the clipboard only in the success callback, on the UI
                    // thread.
                    ApiQuery.post(ApiQuery.getAction("api/common"), "copyURL", params)
                            .onSuccess((i, object) -> SpacesApp.runUI(() -> Toolkit.copyToClipboard(getCommentUrl())))
                            .execute();
                }));
        return actions;
    }
}
