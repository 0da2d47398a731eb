/*
 * Shows one diary entry as a list row: the init block inflates diary_list_item into this view and
 * caches its children, and setModel fills them from a DiaryListItemModel each time the row is
 * bound. setModel first sets the options, pin, access, author, avatar and adult marks, then shows
 * either a block notice or the content area. Only for unblocked entries does it go on to render
 * the text and attachments through showContent, and to wire expand, share, vote, comment, poll and
 * postponed-post actions. Vote clicks go through VoteController with three Commands and share the
 * voteInProgress flag. The comments button places fragments into two containers whose ids are
 * generated per instance.
 */
package com.mt.app.spaces.views.diary

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.diary.fragments.CreateDiaryTopicFragment
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.controllers.DiaryController
import com.mt.app.spaces.controllers.VoteController
import com.mt.app.spaces.fragments.AccessFragment
import com.mt.app.spaces.fragments.CommentsFragment
import com.mt.app.spaces.fragments.ShareFragment
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.diary.DiaryListItemModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ActiveAttachView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.RoundCountView
import com.mt.app.spaces.views.base.UpdateDrawableTextView
import com.mt.app.spaces.views.containers.AttachmentsWrapper
import com.mt.app.spaces.views.layouts.ShareLayout
import com.mt.app.spaces.views.polls.PollView

import java.io.IOException
import java.lang.ref.WeakReference

import pl.droidsonroids.gif.GifDrawable

class DiaryListItemView(context: Context) : LinearLayout(context) {
    /**
     * Root of the inflated layout; the comments container is looked up inside it.
     */
    private val mAll: LinearLayout
    private val mSubjectView: ActiveAttachView
    private val mHeaderView: UpdateDrawableTextView
    private val mAuthorWidget: LinearLayout
    private val mAdultView: RoundCountView
    private val mMainAttachContainer: LinearLayout
    private val mElseAttachContainer: LinearLayout
    /**
     * Internal so other code in the module can read or drive the expand control directly.
     */
    internal val mExpandView: TextView
    private val mChannelContainer: LinearLayout
    private val mChannelView: TextView
    private val mViewsView: TextView
    private val mCommentsButtonLeft: ButtonView
    private val mBookmarkButton: ButtonView
    private val mSharedButton: ButtonView
    private val mVoteUpButton: ButtonView
    private val mVoteDownButton: ButtonView
    internal val mCommentsButton: ButtonView
    /**
     * Generated id given to the comments container, so that several rows on screen never share a
     * container id when fragments are added by id.
     */
    private val mContainerId: Int
    private val mCommentContainer: FrameLayout
    /**
     * Generated id for the comment form container, used both as the transaction target and in the
     * fragment tag.
     */
    private val mFormContainerId: Int
    private val mCommentFormContainer: FrameLayout
    /**
     * Held weakly so a bound row does not keep its fragment alive; when it is empty or cleared,
     * comment fragments go to the activity's supportFragmentManager instead.
     */
    private var mParentFragmentRef: WeakReference<Fragment> = WeakReference(null)
    private val shareContainer: LinearLayout
    private val dateView: TextView
    private val avatarView: CorneredImageView
    private val headerContainer: RelativeLayout
    private val isPinned: AppCompatImageView
    private val accessView: ButtonView
    private val optionsView: ButtonView
    private val optionsContainer: LinearLayout
    private val pollView: PollView
    private val changeView: ButtonView
    private val publishView: ButtonView
    private val diaryActionBar: LinearLayout
    private val blockLayout: LinearLayout
    private val contentLayout: LinearLayout
    /**
     * Invoked after DiaryController.publish reports back for a postponed entry; null means nothing
     * is notified.
     */
    var onPublish: (() -> Unit)? = null
    /**
     * Guards both vote buttons: while true, clicks on either are ignored. Only the Commands passed
     * to VoteController set or clear it.
     */
    internal var voteInProgress: Boolean = false

    init {
        val inflater = LayoutInflater.from(context)
        // attachToRoot is true, so this LinearLayout becomes the parent of the inflated tree and
        // findViewById below searches it.
        inflater.inflate(R.layout.diary_list_item, this, true)
        this.mAll = findViewById(R.id.all)
        mSubjectView = findViewById(R.id.diary_subject)
        mSubjectView.setCustomAttachBackground(R.drawable.message_reply_background)
        mHeaderView = findViewById(R.id.diary_header)
        mAuthorWidget = findViewById(R.id.author_widget)
        mAdultView = findViewById(R.id.adult)
        mMainAttachContainer = findViewById(R.id.diary_attach_container)
        mElseAttachContainer = findViewById(R.id.diary_else_attach_container)
        mExpandView = findViewById(R.id.expand)
        mChannelContainer = findViewById(R.id.diary_channel_container)
        mChannelView = findViewById(R.id.diary_channel_name)
        mViewsView = findViewById(R.id.diary_views)
        mCommentsButtonLeft = findViewById(R.id.comments_left)
        mCommentsButtonLeft.setTextColor(R.color.action_bar)
        mCommentsButtonLeft.setBackground(R.drawable.action_bar_button_view_state)
        mBookmarkButton = findViewById(R.id.add_bookmark)
        mBookmarkButton.setTextColor(R.color.action_bar)
        mBookmarkButton.setBackground(R.drawable.action_bar_button_view_state)
        mSharedButton = findViewById(R.id.shared)
        mSharedButton.setTextColor(R.color.action_bar)
        mSharedButton.setBackground(R.drawable.action_bar_button_view_state)
        mVoteUpButton = findViewById(R.id.vote_up)
        mVoteUpButton.setBackground(R.drawable.action_bar_button_view_state)
        mVoteDownButton = findViewById(R.id.vote_down)
        mVoteDownButton.setBackground(R.drawable.action_bar_button_view_state_last)
        mCommentsButton = findViewById(R.id.comments)
        mCommentsButton.setTextColor(R.color.action_bar)
        // Replacing the layout ids with generated ones makes each inflated row's containers
        // unique, which FragmentManager needs to put fragments into the right row.
        mContainerId = ViewCompat.generateViewId()
        mCommentContainer = mAll.findViewById(R.id.comments_container)
        mCommentContainer.id = mContainerId
        mFormContainerId = ViewCompat.generateViewId()
        mCommentFormContainer = findViewById(R.id.form_container)
        mCommentFormContainer.id = mFormContainerId
        shareContainer = findViewById(R.id.share_layout)
        dateView = findViewById(R.id.date)
        avatarView = findViewById(R.id.avatar)
        avatarView.setColorBackground(SpacesApp.c(R.color.avatar_background))
        headerContainer = findViewById(R.id.header)
        isPinned = findViewById(R.id.is_pinned)
        accessView = findViewById(R.id.access)
        accessView.setTextColor(R.color.button_view_gray)
        optionsView = findViewById(R.id.options)
        optionsView.setTextColor(R.color.grey_to_black)
        optionsContainer = findViewById(R.id.options_container)
        pollView = findViewById(R.id.poll)
        changeView = findViewById(R.id.change_button)
        changeView.setTextColor(R.color.grey_to_black)
        publishView = findViewById(R.id.publish_button)
        publishView.setTextColor(R.color.grey_to_black)
        diaryActionBar = findViewById<LinearLayout>(R.id.spaces_abar_container)
        blockLayout = findViewById(R.id.block_layout)
        contentLayout = findViewById(R.id.content_layout)
    }

    /**
     * Renders subject text and two attachment groups; called by setModel and again after the text
     * is expanded, so it rebuilds the attachment containers from scratch each time.
     */
    internal fun showContent(context: Context, model: DiaryListItemModel) {
        if (!TextUtils.isEmpty(model.subject)) {
            // Attachments are read back from the view only after the new text is assigned, and
            // stored on the model.
            val attachedText = model.subject!!
            mSubjectView.text = attachedText
            model.activeAttaches = mSubjectView.attachments
            mSubjectView.visibility = View.VISIBLE
        } else {
            mSubjectView.visibility = View.GONE
        }
        // Runs before mainAttaches and elseAttaches are read; both are then asserted non-null.
        model.onShowContent()
        if (model.mainAttaches!!.size > 0) {
            mMainAttachContainer.visibility = View.VISIBLE
            // Clearing first keeps a reused or re-rendered row from stacking a second
            // AttachmentsWrapper.
            mMainAttachContainer.removeAllViews()
            val attachContainer = AttachmentsWrapper(context)
            // The picture list passed in is always empty here.
            attachContainer.setList(model.mainAttaches, ArrayList<PreviewPictureModel>())
            attachContainer.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            mMainAttachContainer.addView(attachContainer)
        } else {
            mMainAttachContainer.visibility = View.GONE
        }
        if (model.elseAttaches!!.size > 0) {
            mElseAttachContainer.visibility = View.VISIBLE
            mElseAttachContainer.removeAllViews()
            val elseAttachContainer = AttachmentsWrapper(context)
            elseAttachContainer.setList(model.elseAttaches, ArrayList<PreviewPictureModel>())
            // Unlike the main group, these attachments only take their own width.
            elseAttachContainer.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            mElseAttachContainer.addView(elseAttachContainer)
        } else {
            mElseAttachContainer.visibility = View.GONE
        }
    }

    /**
     * Switches the row to the in-diary look: the count button on the left replaces the full
     * comments button, the bookmark is hidden, and options and avatar appear.
     */
    fun inDiary() {
        mCommentsButton.visibility = View.GONE
        mCommentsButtonLeft.visibility = View.VISIBLE
        mBookmarkButton.visibility = View.GONE
        optionsContainer.visibility = View.VISIBLE
        avatarView.visibility = View.VISIBLE
        // The author widget is placed between the avatar and the options container with 8dp top
        // and left margins.
        val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.setMargins(Toolkit.dpToPx(8), Toolkit.dpToPx(8), 0, 0)
        lp.addRule(RelativeLayout.RIGHT_OF, R.id.avatar)
        lp.addRule(RelativeLayout.LEFT_OF, R.id.options_container)
        mAuthorWidget.layoutParams = lp
    }

    /**
     * Zero dislikes leaves the button text empty rather than showing "0", and the neutral colour
     * is restored.
     */
    fun onDeleteDislike(model: DiaryListItemModel) {
        mVoteDownButton.text = if (model.dislikes > 0) model.dislikes.toString() else ""
        mVoteDownButton.setTextColor(R.color.action_bar)
    }

    fun onDeleteLike(model: DiaryListItemModel) {
        mVoteUpButton.text = if (model.likes > 0) model.likes.toString() else ""
        mVoteUpButton.setTextColor(R.color.action_bar)
    }

    /**
     * The dislike count is shown even when it is zero, in the dislike colour; the like button is
     * reset to neutral, since only one of the two is highlighted.
     */
    fun onDislike(model: DiaryListItemModel) {
        mVoteDownButton.text = model.dislikes.toString()
        mVoteDownButton.setTextColor(R.color.action_bar_dislike)
        mVoteUpButton.text = if (model.likes > 0) model.likes.toString() else ""
        mVoteUpButton.setTextColor(R.color.action_bar)
    }

    /**
     * Mirror of onDislike: the like count is always shown in the like colour, and the dislike
     * button falls back to neutral with an empty text at zero.
     */
    fun onLike(model: DiaryListItemModel) {
        mVoteUpButton.text = model.likes.toString()
        mVoteUpButton.setTextColor(R.color.action_bar_like)
        mVoteDownButton.text = if (model.dislikes > 0) model.dislikes.toString() else ""
        mVoteDownButton.setTextColor(R.color.action_bar)
    }

    /**
     * Binding without a parent fragment means comment fragments will use the activity's fragment
     * manager.
     */
    fun setModel(model: DiaryListItemModel) {
        setModel(model, null)
    }

    fun setModel(model: DiaryListItemModel, parentFragment: Fragment?) {
        mParentFragmentRef = WeakReference(parentFragment)
        // Options stay hidden unless access has been checked; once checked, they are hidden only
        // when edit, fix and delete are all non-empty, and shown with a click handler otherwise.
        if (model.accessChecked) {
            if (!TextUtils.isEmpty(model.access!!.edit) && !TextUtils.isEmpty(model.access!!.fix) && !TextUtils.isEmpty(model.access!!.delete)) {
                optionsView.visibility = View.GONE
            } else {
                optionsView.setOnClickListener {
                    DiaryViewUtils.optionsClick(it.context, model, isPinned)
                }
                optionsView.visibility = View.VISIBLE
            }
        } else {
            optionsView.visibility = View.GONE
        }
        if (model.isFixed) {
            isPinned.visibility = View.VISIBLE
        } else {
            isPinned.visibility = View.GONE
        }
        val accessSettings = model.accessSettings
        if (accessSettings != null) {
            // The button key joins outerId and type, e.g. outerId 42 and type 3 give "_42_3".
            // Without access settings the button is left as it was.
            AccessFragment.transformToAccessButton(accessView, model.outerId, "_" + model.outerId + "_" + model.type, accessSettings)
        }
        // The author widget is rebuilt only for user authors that are not out-authored.
        if (model.author is AuthorUserModel && !model.isOutAuthored) {
            (model.author as AuthorUserModel).setCommName(model.commName)
            val additionalString = SpannableString(model.time)
            val color = ForegroundColorSpan(SpacesApp.c(R.color.inactive))
            // The grey span covers the whole time string, or zero characters when time is null.
            additionalString.setSpan(color, 0, model.time?.length ?: 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            (model.author as AuthorUserModel).authorAdditional = additionalString
            mAuthorWidget.removeAllViews()
            mAuthorWidget.addView(model.author!!.display(context))
        }
        if (model.avatar != null) {
            // Avatar size comes from the model in dp and is converted before the picture is
            // loaded.
            avatarView.width = Toolkit.dp(model.avatar!!.width)
            avatarView.height = Toolkit.dp(model.avatar!!.height)
            SpacesApp.loadPictureInView(model.avatar!!.url!!, avatarView)
        } else {
            avatarView.setImageDrawable(null)
        }
        if (model.isAdult) {
            mAdultView.visibility = View.VISIBLE
        } else {
            mAdultView.visibility = View.GONE
        }
        // A block notice wins over the user-block text. Either one hides the content area and
        // returns early, so header, votes, comments and the other actions below are not updated
        // for blocked entries.
        if (model.blockInfo != null) {
            blockLayout.removeAllViews()
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(Toolkit.dpToPx(4), Toolkit.dpToPx(4), Toolkit.dpToPx(4), Toolkit.dpToPx(4))
            blockLayout.addView(model.blockInfo!!.display(context), layoutParams)
            blockLayout.visibility = View.VISIBLE
            contentLayout.visibility = View.GONE
            return
        } else if (model.isUserBlockInfo) {
            blockLayout.removeAllViews()
            val blockTextView = TextView(context)
            blockTextView.background = ColorDrawable(SpacesApp.c(R.color.warn_background))
            blockTextView.setText(R.string.record_author_blocked)
            blockTextView.setTextColor(SpacesApp.c(R.color.warn_text))
            blockTextView.setPadding(Toolkit.dpToPx(8), Toolkit.dpToPx(8), Toolkit.dpToPx(8), Toolkit.dpToPx(8))
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(Toolkit.dpToPx(4), Toolkit.dpToPx(4), Toolkit.dpToPx(4), Toolkit.dpToPx(4))
            blockLayout.addView(blockTextView, layoutParams)
            blockLayout.visibility = View.VISIBLE
            contentLayout.visibility = View.GONE
            return
        } else {
            blockLayout.visibility = View.GONE
            contentLayout.visibility = View.VISIBLE
        }

        // The header is prepared for this particular view and opens model.url on click;
        // setOpenTopicAction, if called afterwards, replaces this listener.
        if (!TextUtils.isEmpty(model.header)) {
            val header = Toolkit.prepareTextForView(model.header!!, mHeaderView)
            mHeaderView.text = header
            mHeaderView.setOnClickListener { MainActivity.redirectOnClick(it, model.url!!) }
            mHeaderView.visibility = View.VISIBLE
        } else {
            mHeaderView.visibility = View.GONE
        }

        // Set before showContent so the subject view already has this flag when the text is
        // rendered.
        mSubjectView.isExternalPlaylist = true
        showContent(context, model)

        // The expand control appears only when the model has more text and is not yet expanded.
        if (model.haveMoreText() && !model.expanded) {
            mExpandView.visibility = View.VISIBLE
            mExpandView.setOnClickListener {
                // A spinner GIF from the app assets becomes the left drawable while loading; if it
                // cannot be opened, the IOException is swallowed and expansion proceeds without
                // it.
                try {
                    (it as TextView).setCompoundDrawablesWithIntrinsicBounds(GifDrawable(SpacesApp.getInstance().assets, "spinner2.gif"), null, null, null)
                } catch (e: IOException) {
                    ""+e
                }
                model.expand(object: Command() {
                    override fun execute() {
                        // The callback may come from elsewhere, so hiding the control and
                        // re-rendering the content is posted to the UI thread.
                        SpacesApp.runUI {
                            mExpandView.visibility = View.GONE
                            showContent(this@DiaryListItemView.context, model)
                        }
                    }
                })
            }
        } else {
            mExpandView.visibility = View.GONE
        }

        // Shared entries show the embedded share layout instead of the view count; the two are
        // never visible together.
        if (model.isShare) {
            shareContainer.removeAllViews()
            val shareLayout = ShareLayout(context, model.shareModel)
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(Toolkit.dpToPx(4), 0, Toolkit.dpToPx(4), 0)
            shareLayout.layoutParams = layoutParams
            shareContainer.addView(shareLayout)
            shareContainer.visibility = View.VISIBLE
            mViewsView.visibility = View.GONE
        } else {
            shareContainer.visibility = View.GONE
            mViewsView.text = model.views.toString()
            // Gives the bare number a spoken description for accessibility services.
            mViewsView.contentDescription = SpacesApp.s(R.string.views_is, model.views)
            mViewsView.visibility = View.VISIBLE
        }

        if (model.channelWidget != null) {
            val channelWidget = model.channelWidget
            mChannelView.text = channelWidget!!.getName()
            mChannelView.setOnClickListener { MainActivity.redirectOnClick(it, model.channelWidget!!.getURL()) }
            mChannelContainer.visibility = View.VISIBLE
        } else {
            mChannelContainer.visibility = View.GONE
        }

        // The bookmark URL is asserted non-null when the button is clicked, not when the row is
        // bound.
        mBookmarkButton.setOnClickListener { MainActivity.redirectOnClick(it, model.bookmarksUrl!!) }

        // As with votes, a zero share count shows no text.
        if (model.shares > 0) {
            mSharedButton.text = model.shares.toString()
        } else {
            mSharedButton.text = ""
        }

        mSharedButton.setOnClickListener {
            // The share URL is rewritten so that Const.host becomes the current site domain from
            // InfoModel before the system share is started.
            ShareFragment.startSystemShare(model.type, model.outerId, model.urlForShare!!.replace(Const.host, InfoModel.getInstance().siteDomain!!))
        }

        if (model.wasShared) {
            mSharedButton.setTextColor(R.color.action_bar_like)
        } else {
            mSharedButton.setTextColor(R.color.action_bar)
        }

        // The colour reflects whether the current user has liked, independent of the count text
        // below.
        if (model.liked()) {
            mVoteUpButton.setTextColor(R.color.action_bar_like)
        } else {
            mVoteUpButton.setTextColor(R.color.action_bar)
        }

        if (model.likes > 0) {
            mVoteUpButton.text = model.likes.toString()
        } else {
            mVoteUpButton.text = ""
        }

        // A click while a vote is in progress does nothing. Otherwise a liked entry is un-voted
        // with delete and an unliked one is liked.
        mVoteUpButton.setOnClickListener {
            if (voteInProgress) {
                return@setOnClickListener
            }
            if (model.liked()) {
                // Of the three Commands, the first sets the flag and removes the like from model
                // and buttons, the second clears the flag and restores the like, and the third
                // only clears the flag.
                VoteController.delete(model.type, model.outerId, object: Command() {
                    override fun execute() {
                        voteInProgress = true
                        model.deleteLike()
                        onDeleteLike(model)
                    }
                }, object: Command() {
                    override fun execute() {
                        voteInProgress = false
                        model.like()
                        onLike(model)
                    }
                }, object: Command() {
                    override fun execute() {
                        voteInProgress = false
                    }
                })
            } else {
                // Same three-Command pattern reversed: the first applies the like, the second
                // removes it again, and the third only clears the flag.
                VoteController.like(model.type, model.outerId, object: Command() {
                    override fun execute() {
                        voteInProgress = true
                        model.like()
                        onLike(model)
                    }
                }, object: Command() {
                    override fun execute() {
                        voteInProgress = false
                        model.deleteLike()
                        onDeleteLike(model)
                    }
                }, object: Command() {
                    override fun execute() {
                        voteInProgress = false
                    }
                })
            }
        }

        // Dislike colour and count follow the same rules as the like button.
        if (model.disliked()) {
            mVoteDownButton.setTextColor(R.color.action_bar_dislike)
        } else {
            mVoteDownButton.setTextColor(R.color.action_bar)
        }

        if (model.dislikes > 0) {
            mVoteDownButton.text = model.dislikes.toString()
        } else {
            mVoteDownButton.text = ""
        }

        // Mirrors the like handler: clicks are ignored while a vote is in progress, and a disliked
        // entry is un-voted with delete, otherwise disliked.
        mVoteDownButton.setOnClickListener {
            if (voteInProgress) {
                return@setOnClickListener
            }
            if (model.disliked()) {
                // The first Command removes the dislike, the second re-applies it, and the third
                // only resets voteInProgress.
                VoteController.delete(model.type, model.outerId, object: Command() {
                    override fun execute() {
                        voteInProgress = true
                        model.deleteDislike()
                        onDeleteDislike(model)
                    }
                }, object: Command() {
                    override fun execute() {
                        voteInProgress = false
                        model.dislike()
                        onDislike(model)
                    }
                }, object: Command() {
                    override fun execute() {
                        voteInProgress = false
                    }
                })
            } else {
                // The first Command applies the dislike, the second withdraws it, and the third
                // only resets voteInProgress.
                VoteController.dislike(model.type, model.outerId, object: Command() {
                    override fun execute() {
                        voteInProgress = true
                        model.dislike()
                        onDislike(model)
                    }
                }, object: Command() {
                    override fun execute() {
                        voteInProgress = false
                        model.deleteDislike()
                        onDeleteDislike(model)
                    }
                }, object: Command() {
                    override fun execute() {
                        voteInProgress = false
                    }
                })
            }
        }

        // With comments, the main button shows the model's comment text and the left button the
        // number; with none, the main button invites a comment and the left one is blank.
        if (model.comments > 0) {
            mCommentsButton.text = model.commentsString
            mCommentsButtonLeft.text = model.comments.toString()
        } else {
            mCommentsButton.text = SpacesApp.s(R.string.comment_this)
            mCommentsButtonLeft.text = ""
        }

        // Everything happens on the UI thread. A spinner is set as the right icon, a GIF failure
        // being ignored, and the comments are only opened when a current activity exists.
        mCommentsButton.setOnClickListener {
            SpacesApp.runUI {
                try {
                    mCommentsButton.setRightIcon(GifDrawable(SpacesApp.getInstance().assets, "spinner2.gif"))
                } catch (e: IOException) {
                    ""+e
                }
                // Arguments read by CommentsFragment: entry type, id and URL, plus two flags that
                // are always true from this row.
                val args = Bundle()
                args.putInt("type", model.type)
                args.putInt("id", model.outerId)
                args.putString("url", model.url)
                args.putBoolean("external_playlist_processing", true)
                args.putBoolean("gone", true)
                val activity = SpacesApp.getInstance().currentActivity
                if (activity != null) {
                    val commentsFragment = CommentsFragment()
                    // Once the comments are shown, the button that opened them disappears.
                    commentsFragment.onShow = {
                        mCommentsButton.visibility = View.GONE
                    }
                    mCommentContainer.visibility = View.VISIBLE
                    commentsFragment.arguments = args
                    val commentTextarea = CommentsFragment.CommentTextareaFragment()
                    // The form fragment is added to this row's form container, tagged with its
                    // generated id so tags differ between rows.
                    val fm = if (mParentFragmentRef.get() != null) mParentFragmentRef.get()!!.childFragmentManager else activity.supportFragmentManager
                    fm.beginTransaction().add(mFormContainerId, commentTextarea, "comment_form$mFormContainerId").commit()
                    // The manager is resolved again the same way, preferring the parent fragment's
                    // child manager while the weak reference still holds it.
                    val fm2 = if (mParentFragmentRef.get() != null) mParentFragmentRef.get()!!.childFragmentManager else activity.supportFragmentManager
                    // replace, unlike add above, removes any comments fragment already in this
                    // row's container before inserting the new one.
                    fm2.beginTransaction().replace(mContainerId, commentsFragment, "comments$mContainerId").commit()
                    // The form container and textarea fragment are handed over after both
                    // transactions are committed; commit only schedules them.
                    commentsFragment.setFormContainer(mCommentFormContainer, commentTextarea)
                }
            }
        }

        // The poll widget is bound only when present; otherwise the poll view is hidden.
        if (model.pollWidget != null) {
            pollView.setModel(model.pollWidget!!)
            pollView.visibility = View.VISIBLE
        } else {
            pollView.visibility = View.GONE
        }
        // A postponed entry swaps the normal action bar for edit and publish buttons; a regular
        // entry shows the action bar and hides both.
        if (model.postponed) {
            changeView.visibility = View.VISIBLE
            changeView.setOnClickListener {
                CreateDiaryTopicFragment.setupAndShow(model.outerId)
            }
            publishView.visibility = View.VISIBLE
            publishView.setOnClickListener {
                // Publishing only notifies through onPublish; this row does not change its own
                // buttons afterwards.
                DiaryController.publish(model.outerId) {
                    onPublish?.invoke()
                }
            }
            diaryActionBar.visibility = View.GONE
        } else {
            changeView.visibility = View.GONE
            publishView.visibility = View.GONE
            diaryActionBar.visibility = View.VISIBLE
        }
    }

    /**
     * Replaces the header's click listener from setModel and sets the left comments button's, so
     * it must be called after setModel to take effect on the header.
     */
    fun setOpenTopicAction(clickListener: View.OnClickListener) {
        mHeaderView.setOnClickListener(clickListener)
        mCommentsButtonLeft.setOnClickListener(clickListener)
    }
}
