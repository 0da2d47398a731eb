/*
 * Renders one comment row, either as a compact tappable preview when the model is light or as a
 * full list item with author, reply quote, attachments, votes, edit or ban, hide or reveal, delete
 * and an expandable nested thread. setModel chooses the mode and stores the parent fragment.
 * subComment changes how the row is drawn, so it has to be called before setModel. The click
 * handlers read the controller and fragments through weak references when tapped, so setController
 * and setSubFragment only need to run before the first tap. Votes, deletes and restores go to
 * VoteController or CommentsController with Command callbacks that update both this view and the
 * shared CommentModel.
 */
package com.mt.app.spaces.views.comments

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.classes.html.ClickableMovementMethod
import com.mt.app.spaces.controllers.CommentsController
import com.mt.app.spaces.controllers.VoteController
import com.mt.app.spaces.fragments.CommentsFragment
import com.mt.app.spaces.models.comments.CommentModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.ChoiceView
import com.mt.app.spaces.views.base.UpdateDrawableTextView

import java.lang.ref.WeakReference

/**
 * One instance is one comment row. It inflates comment_view into itself and keeps direct
 * references to every child it rewrites on each bind.
 */
class CommentView(context: Context) : RelativeLayout(context) {

    private val mAll: RelativeLayout
    private val mAuthorContainer: RelativeLayout
    private val mFormContainer: FrameLayout
    /**
     * Holds the nested CommentsFragment while sub-comments are shown. Its id is replaced in init
     * so that fragment transactions can target this row's own container.
     */
    private val mSubCommentsContainer: FrameLayout
    private val mAuthorWidget: LinearLayout
    private val mCommentFooter: RelativeLayout
    private val mReplyTextContainer: LinearLayout
    private val mAfterDislikeView: TextView
    private val mReplyText: UpdateDrawableTextView
    private val mMainAttachContainer: LinearLayout
    private val mMainReplyAttachContainer: LinearLayout
    private val dateView: TextView
    private val avatarView: CorneredImageView
    private val counterView: TextView
    private val commentTextView: UpdateDrawableTextView
    private val replyView: TextView
    private val changeView: TextView
    private val hideView: TextView
    private val deleteView: TextView
    private val replyInfoView: TextView
    private val replyInfoOutsideView: TextView
    private val likeView: AppCompatImageView
    private val dislikeView: AppCompatImageView

    /**
     * Used by the adapter and by the removed-state logic. It is hidden together with
     * expandableWidget when the row switches to the removed widget.
     */
    internal val standardWidget: RelativeLayout
    internal val expandableWidget: RelativeLayout
    internal val subCommentButton: ButtonView
    /**
     * A per-instance id generated for mFormContainer. If every row kept the layout id, lookups
     * could resolve to the wrong row.
     */
    internal val formId: Int
    /**
     * A per-instance id for mSubCommentsContainer, passed to FragmentTransaction.replace and used
     * in the fragment tag. Several rows in one list can then each host their own sub-comment
     * fragment.
     */
    private val subCommentsId: Int

    var questionView: ChoiceView? = null

    /**
     * Lock object for the reply toggle. The haveReply check and the form move happen together
     * inside one synchronized block.
     */
    private val replyLOCK = Any()
    /**
     * Caches the removed widget after its ViewStub is inflated. After inflation the stub is gone
     * from the hierarchy, so later calls can only reach the widget through this reference.
     */
    private var mRemovedWidgetRef = WeakReference<RelativeLayout>(null)
    /**
     * Controller, fragment and widget references are weak so this row does not keep them
     * reachable. Every handler must therefore null-check get() at tap time.
     */
    private var mControllerRef = WeakReference<CommentsController>(null)
    /**
     * Set by setSubFragment when this row itself lives inside a sub-comment fragment. Reply and
     * edit send the form to that fragment instead of this view.
     */
    private var mParentSubFragmentRef: WeakReference<CommentsFragment>
    /**
     * The child fragment created by revealSubComments. Its controller is suspended on delete and
     * resumed on cancel.
     */
    private var mSubFragmentRef: WeakReference<CommentsFragment>
    private var mParentFragmentRef: WeakReference<CommentsFragment>
    /**
     * Stored only by renderListItem. revealSubComments falls back to it when called with a null
     * model.
     */
    private var mModel: CommentModel? = null
    private var isSubComment: Boolean = false
    /**
     * True while the shared reply form sits inside this row's mFormContainer. The reply button
     * toggles it, and resetForm clears it.
     */
    private var haveReply: Boolean = false
    var isSubCommentsRevealed: Boolean = false
        private set
    /**
     * Guards the vote buttons. Taps are ignored while it is true. The vote callbacks set it and
     * clear it.
     */
    private var voteInProgress: Boolean = false
    private var questionShowed: Boolean = false
    /**
     * When true, renderListItem shows the removed widget instead of the normal content. This keeps
     * a deleted comment in its removed state when it is bound again.
     */
    internal var removed: Boolean = false

    init {
        // attachToRoot is true, so the layout's views become children of this RelativeLayout and
        // the findViewById calls below search them directly.
        LayoutInflater.from(context).inflate(R.layout.comment_view, this, true)
        haveReply = false
        isSubComment = false
        isSubCommentsRevealed = false
        voteInProgress = false
        questionShowed = false
        removed = false

        mSubFragmentRef = WeakReference(null)
        mParentSubFragmentRef = WeakReference(null)
        mParentFragmentRef = WeakReference(null)
        mAll = findViewById(R.id.all)
        mAuthorContainer = findViewById(R.id.author_container)
        dateView = findViewById(R.id.date)
        // The date cannot be clicked, so taps on it fall through to the row.
        dateView.isClickable = false
        dateView.isLongClickable = false
        avatarView = findViewById(R.id.author_avatar)
        avatarView.setColorBackground(SpacesApp.c(R.color.avatar_background))

        commentTextView = findViewById(R.id.comment_text)
        // The comment text keeps a movement method so links inside it respond, while the view
        // itself is marked not clickable.
        commentTextView.movementMethod = ClickableMovementMethod.getInstance()
        commentTextView.isClickable = false
        commentTextView.isLongClickable = false
        replyView = findViewById(R.id.reply_button)
        changeView = findViewById(R.id.change)
        hideView = findViewById(R.id.hide)
        deleteView = findViewById(R.id.delete)
        replyInfoView = findViewById(R.id.reply_info)
        replyInfoOutsideView = findViewById(R.id.reply_info_outside)
        counterView = findViewById(R.id.comment_like_count)
        likeView = findViewById(R.id.comment_vote_up)
        dislikeView = findViewById(R.id.comment_vote_down)
        mCommentFooter = findViewById(R.id.comment_footer)
        mReplyTextContainer = findViewById(R.id.reply_text_container)
        mReplyText = findViewById(R.id.reply_text)
        mMainAttachContainer = findViewById(R.id.comment_attach_container)
        mMainReplyAttachContainer = findViewById(R.id.comment_reply_attach_container)
        mFormContainer = findViewById(R.id.form_container)
        // The generated id replaces the layout's form_container id on this instance. After this,
        // the view can only be found through formId or mFormContainer.
        formId = ViewCompat.generateViewId()
        mFormContainer.id = formId
        mSubCommentsContainer = findViewById(R.id.sub_comments_container)
        subCommentsId = ViewCompat.generateViewId()
        mSubCommentsContainer.id = subCommentsId
        mAuthorWidget = findViewById(R.id.author_widget)

        mAfterDislikeView = findViewById(R.id.after_dislike)
        // LinkMovementMethod lets the clickable span built in updateAfterDislike receive taps.
        mAfterDislikeView.movementMethod = LinkMovementMethod.getInstance()
        standardWidget = findViewById(R.id.standard_widget)
        expandableWidget = findViewById(R.id.expandable_widget)
        subCommentButton = findViewById(R.id.sub_comment_button)
        subCommentButton.setTextColor(R.color.button_view)
        subCommentButton.makeThin()
    }

    /**
     * Maps the vote sum to a tint. Negative uses the dislike color, positive the like color, zero
     * the neutral action bar color. For example, -3 turns red-side (dislike) and 5 turns
     * like-colored.
     */
    private fun getCounterColor(voteSum: Int): ColorStateList {
        return AppCompatResources.getColorStateList(SpacesApp.getInstance(), if (voteSum < 0) R.color.action_bar_dislike else (if (voteSum > 0) R.color.action_bar_like else R.color.action_bar))
    }

    @Throws(InflateException::class)
    internal fun getRemovedView(model: CommentModel, layout: ViewGroup): View {
        val stub = layout.findViewById<ViewStub>(R.id.removed_widget_stub)
        val removedWidget: RelativeLayout?
        if (stub != null) {
            stub.inflate()
            removedWidget = layout.findViewById<RelativeLayout>(R.id.removed_widget)
            mRemovedWidgetRef = WeakReference(removedWidget)
        } else {
            removedWidget = mRemovedWidgetRef.get()
        }
        if (removedWidget != null) {
            if (isSubComment) {
                removedWidget.setBackground(SpacesApp.d(R.drawable.button_view_state))
                val params = removedWidget.layoutParams as RelativeLayout.LayoutParams
                params.leftMargin = Toolkit.dpToPx(40)
                removedWidget.layoutParams = params
            }
        } else {
            throw InflateException()
        }
        val cancel = layout.findViewById<TextView>(R.id.cancel_delete)

        val view = this
        // Cancel reverses what the delete handler did: it clears isRemoved and resumes the nested
        // thread's controller if shown. Only then does it ask the controller to restore by outer
        // id. RemovedCommentCommand receives this view and the widget to swap back.
        cancel.setOnClickListener {
            val controller = view.mControllerRef.get()
            if (controller != null) {
                model.isRemoved = false
                if (view.isSubCommentsRevealed) {
                    view.mSubFragmentRef.get()?.controller?.isSuspended = false
                }

                controller.restore(model.outerId.toLong(), RemovedCommentCommand(view, removedWidget))
            }
        }
        return removedWidget
    }

    /**
     * Compact rendering for light models. The whole row becomes one link to model.uRL, and the
     * author block and footer are hidden. Only the reply line, text and attachments are filled.
     */
    private fun renderLight(model: CommentModel) {
        setBackground(SpacesApp.d(R.drawable.comment_light))
        mAll.isFocusable = true
        mAll.isClickable = true
        // The !! means a light model without a URL fails when tapped, not when bound.
        mAll.setOnClickListener({ view -> MainActivity.redirectOnClick(view, model.uRL!!) })
        mCommentFooter.visibility = View.GONE
        mAuthorContainer.visibility = View.GONE

        if (!TextUtils.isEmpty(model.replyUserName)) {
            // The reply template is chosen by the model's userIsFemale flag and filled with the
            // replied-to user name. It is parsed as HTML, so markup in the string resource is
            // rendered.
            replyInfoOutsideView.text = HtmlCompat.fromHtml(SpacesApp.s(if (model.userIsFemale()) R.string.reply_from_female else R.string.reply_from_male, model.replyUserName), HtmlCompat.FROM_HTML_MODE_LEGACY)
            replyInfoOutsideView.visibility = View.VISIBLE
            val replyAttachments = model.replyAttachments!!

            if (replyAttachments.size > 0) {
                mMainReplyAttachContainer.visibility = View.VISIBLE
                mMainReplyAttachContainer.removeAllViews()
                val replyAttachmentsView = model.getReplyAttachmentsView(context)
                // The attachment view is detached from any previous parent first, because
                // ViewGroup.addView throws if the child already has one.
                Toolkit.deleteViewFromParent(replyAttachmentsView)
                mMainReplyAttachContainer.addView(replyAttachmentsView)

            } else {
                mMainReplyAttachContainer.visibility = View.GONE
            }
        } else {
            replyInfoOutsideView.visibility = View.GONE
        }
        commentTextView.isFocusable = false
        commentTextView.isClickable = false
        // Precedence: blocked author, then hidden comment (naming who hid it when known), then
        // real text. With none of these the text view is hidden.
        if (model.isUserBlocked) {
            commentTextView.text = SpacesApp.s(R.string.comment_hidden)
            commentTextView.setTextColor(SpacesApp.c(R.color.channel))
        } else if (model.isHidden) {
            if (!TextUtils.isEmpty(model.hiddenBy)) {
                commentTextView.text = SpacesApp.s(R.string.comment_hidden_by_user, model.hiddenBy)
            } else {
                commentTextView.text = SpacesApp.s(R.string.comment_hidden)
            }

            commentTextView.setTextColor(SpacesApp.c(R.color.channel))
        } else if (!TextUtils.isEmpty(model.getText())) {

            commentTextView.text = Toolkit.prepareTextForView(model.getText(), commentTextView)
            commentTextView.setTextColor(SpacesApp.c(R.color.comment_light_text))
        } else {
            commentTextView.visibility = View.GONE
        }

        val attachments = model.attachments!!

        if (attachments.size > 0) {
            mMainAttachContainer.visibility = View.VISIBLE
            mMainAttachContainer.removeAllViews()
            val attachmentsView = model.getAttachmentsView(context)
            Toolkit.deleteViewFromParent(attachmentsView)
            mMainAttachContainer.addView(attachmentsView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Full binding for a list row. It sets background, author, reply quote, action links, removed
     * state, text, attachments, votes and sub-comments in that order. Every click listener
     * captures the model passed here. A row rebound to another model therefore gets fresh
     * listeners.
     */
    private fun renderListItem(model: CommentModel) {
        mModel = model
        // Background precedence: blocked, then hidden, then sub-comment, then normal. Only the
        // sub-comment case styles standardWidget instead of the whole row, which leaves the 40dp
        // indent from subComment uncolored.
        if (model.isUserBlocked) {
            background = ColorDrawable(SpacesApp.c(R.color.comment_light_back))
        } else if (model.isHidden) {
            background = ColorDrawable(SpacesApp.c(R.color.hidden_comment))
        } else if (isSubComment) {
            standardWidget.setBackground(SpacesApp.d(R.drawable.button_view_state))
        } else {
            background = SpacesApp.d(R.drawable.button_view_state)
        }
        // System comments have no author block or footer, and their text is centered.
        if (model.isSystem) {
            mAuthorContainer.visibility = View.GONE
            mCommentFooter.visibility = View.GONE
            commentTextView.gravity = Gravity.CENTER
        } else {
            mAuthorContainer.visibility = View.VISIBLE
            commentTextView.gravity = Gravity.LEFT
        }

        if (model.authorAvatar != null) {
            // The avatar is sized from the model's width and height converted by Toolkit.dp before
            // the picture is loaded into it.
            avatarView.width = Toolkit.dp(model.authorAvatar!!.width)
            avatarView.height = Toolkit.dp(model.authorAvatar!!.height)
            SpacesApp.loadPictureInView(model.authorAvatar!!.url!!, avatarView)
        }
        // The author widget is cleared before adding, so a recycled row never shows two author
        // views.
        mAuthorWidget.removeAllViews()
        mAuthorWidget.addView(model.author!!.display(context))

        if (!TextUtils.isEmpty(model.replyUserName)) {
            replyInfoView.text = HtmlCompat.fromHtml(SpacesApp.s(if (model.userIsFemale()) R.string.reply_from_female else R.string.reply_from_male, model.replyUserName), HtmlCompat.FROM_HTML_MODE_LEGACY)
            replyInfoView.visibility = View.VISIBLE

            if (!TextUtils.isEmpty(model.replyText)) {
                val replyText = Toolkit.prepareTextForView(model.replyText!!, mReplyText)
                mReplyText.text = replyText
                mReplyText.visibility = View.VISIBLE
            } else {
                mReplyText.visibility = View.GONE
            }

            // The reply header only becomes a toggle when there is something to expand, either
            // quoted text or reply attachments. Tapping it flips mReplyTextContainer between
            // VISIBLE and GONE.
            if (!TextUtils.isEmpty(model.replyText) || !model.replyAttachments!!.isEmpty()) {
                val view = this
                replyInfoView.setOnClickListener { _ ->
                    if (view.mReplyTextContainer.visibility == View.VISIBLE) {
                        view.mReplyTextContainer.visibility = View.GONE
                    } else {
                        view.mReplyTextContainer.visibility = View.VISIBLE
                    }
                }
            }
            val replyAttachments = model.replyAttachments!!

            if (replyAttachments.size > 0) {
                mMainReplyAttachContainer.visibility = View.VISIBLE
                mMainReplyAttachContainer.removeAllViews()
                val replyAttachmentsView = model.getReplyAttachmentsView(context)
                Toolkit.deleteViewFromParent(replyAttachmentsView)
                mMainReplyAttachContainer.addView(replyAttachmentsView)

            } else {
                mMainReplyAttachContainer.visibility = View.GONE
            }
        } else {
            replyInfoView.visibility = View.GONE
        }

        val view = this
        // The reply button toggles the shared form into and out of this row. It does nothing
        // without a live controller, a current activity, or a form fragment that reports canReply.
        replyView.setOnClickListener { _ ->
            val controller = view.mControllerRef.get()
            if (controller != null && SpacesApp.getInstance().currentActivity != null) {
                val formFragment = controller.adapter.formFragment
                if (formFragment == null || !formFragment.canReply()) {
                    return@setOnClickListener
                }
                // The first tap takes the form container from the adapter and tells the form where
                // the reply belongs. It uses the enclosing or child sub-comment fragment when
                // there is one, and this view otherwise. It then sets the replied-to model and
                // places the container in this row. The second tap calls resetForm.
                synchronized(view.replyLOCK) {
                    if (!view.haveReply) {
                        val vFormContainer = controller.adapter.getFormContainerForAdd(view)
                        if (view.mParentSubFragmentRef.get() != null || view.mSubFragmentRef.get() != null) {
                            val form = controller.adapter.formFragment
                            if (form != null) {
                                form.setTempFragment(if (view.mParentSubFragmentRef.get() != null) view.mParentSubFragmentRef.get() else view.mSubFragmentRef.get())
                            }
                        } else {
                            val form = controller.adapter.formFragment
                            if (form != null) {
                                form.setTempView(view)
                            }
                        }
                        val form = controller.adapter.formFragment
                        if (form != null) {
                            form.setReply(model)
                        }
                        view.mFormContainer.removeAllViews()
                        view.mFormContainer.addView(vFormContainer)

                        // The form is pinned to the top of its parent, and the sub-comment button
                        // drops its top alignment and goes below the form. This keeps the thread
                        // toggle under the open form.
                        val formParams = view.mFormContainer.layoutParams as RelativeLayout.LayoutParams
                        formParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                        view.mFormContainer.layoutParams = formParams

                        val buttonParams = view.subCommentButton.layoutParams as RelativeLayout.LayoutParams
                        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
                        buttonParams.addRule(RelativeLayout.BELOW, view.mFormContainer.id)
                        view.subCommentButton.layoutParams = buttonParams

                        view.haveReply = true
                    } else {
                        view.resetForm()
                    }
                }
            }
        }
        // Editing is offered only for a comment with a real outer id (not -1), written by the
        // logged-in user (user id 0 when no user), and younger than EDIT_LIMIT seconds. A comment
        // created 599 seconds ago shows the link, and at 600 seconds it no longer does. Otherwise
        // a ban link appears if the model has a block URL.
        if (model.outerId != -1 && model.author!!.outerId == (SpacesApp.getInstance().user?.userId ?: 0) && Toolkit.currentSeconds() - model.ctimeUnix < EDIT_LIMIT) {
            changeView.visibility = View.VISIBLE
            changeView.text = SpacesApp.s(R.string.change)

            changeView.setOnClickListener { _ ->
                val controller = view.mControllerRef.get()
                if (controller != null && SpacesApp.getInstance().currentActivity != null) {
                    val formFragment = controller.adapter.formFragment
                    if (formFragment == null || !formFragment.canReply()) {
                        return@setOnClickListener
                    }
                    // Any form opened in another row is reset first. The form is then aimed at the
                    // sub-comment fragment, if any, and loaded with this model for editing.
                    controller.adapter.resetOldForm()
                    val formFragment1 = controller.adapter.formFragment
                    if (formFragment1 != null) {
                        formFragment1.setTempFragment(if (view.mParentSubFragmentRef.get() != null) view.mParentSubFragmentRef.get() else view.mSubFragmentRef.get())
                    }
                    val formFragment11 = controller.adapter.formFragment
                    if (formFragment11 != null) {
                        formFragment11.setMessage(model)
                    }
                }
            }
        } else if (model.blockUrl != null) {
            changeView.visibility = View.VISIBLE
            changeView.text = SpacesApp.s(R.string.ban)

            changeView.setOnClickListener { v -> MainActivity.redirectOnClick(null, model.blockUrl!!) }
        } else {
            changeView.visibility = View.GONE
        }

        // The hide/reveal link is driven by which URL the model has. hideUrl takes precedence over
        // revealUrl. The controller call passes true to hide and false to reveal.
        if (!TextUtils.isEmpty(model.hideUrl)) {
            hideView.visibility = View.VISIBLE
            hideView.setText(R.string.hide)
            hideView.setOnClickListener { _ ->
                val controller = view.mControllerRef.get()
                controller?.changeState(model.outerId, true)
            }
        } else if (!TextUtils.isEmpty(model.revealUrl)) {
            hideView.visibility = View.VISIBLE
            hideView.setText(R.string.reveal)

            hideView.setOnClickListener { _ ->
                val controller = view.mControllerRef.get()
                controller?.changeState(model.outerId, false)
            }
        } else {
            hideView.visibility = View.GONE
        }

        // A row already marked removed swaps its content for the placeholder again on rebind. If
        // the placeholder cannot be produced, the row stays without visible content.
        if (removed) {
            standardWidget.visibility = View.GONE
            expandableWidget.visibility = View.GONE
            try {
                getRemovedView(model, this).visibility = View.VISIBLE
            } catch (e: InflateException) {
                val message = "error getting comment removed widget 2 $e"
            }

        }

        if (!TextUtils.isEmpty(model.deleteUrl)) {
            deleteView.visibility = View.VISIBLE
            deleteView.setText(R.string.delete)
            // Delete requires the same live controller and activity as reply, and it asserts that
            // formFragment is not null. The model is marked removed and the nested thread's
            // controller is suspended before the request is sent.
            deleteView.setOnClickListener { _ ->
                val controller = view.mControllerRef.get()
                if (controller != null && SpacesApp.getInstance().currentActivity != null
                        && controller.adapter.formFragment!!.canReply()) {
                    model.isRemoved = true
                    if (view.isSubCommentsRevealed) {
                        view.mSubFragmentRef.get()?.controller?.isSuspended = true
                    }
                    controller.delete(model.deleteUrl!!, object : Command() {
                        // The completion command switches to the UI thread and only then touches
                        // views. It hides both widgets, shows the placeholder, records removed for
                        // later binds, and closes any reply form open in this row.
                        override fun execute() {
                            SpacesApp.runUI {
                                view.standardWidget.visibility = View.GONE
                                view.expandableWidget.visibility = View.GONE
                                try {
                                    view.getRemovedView(model, view).visibility = View.VISIBLE
                                } catch (e: InflateException) {
                                    val message = "error getting comment removed widget 1 $e"
                                }

                                view.removed = true
                                if (view.haveReply) {
                                    view.resetForm()
                                }
                            }
                        }
                    })
                }
            }
        } else {
            deleteView.visibility = View.GONE
        }
        dateView.text = model.date
        // Text visibility is reset to VISIBLE before the branches, because a previous bind may
        // have hidden it. The footer is shown for hidden and text-less comments but not for
        // blocked ones or system ones.
        commentTextView.visibility = View.VISIBLE
        if (model.isUserBlocked) {
            commentTextView.setTextColor(SpacesApp.c(R.color.channel))
            mCommentFooter.visibility = View.GONE
        } else if (model.isHidden) {
            commentTextView.setTextColor(SpacesApp.c(R.color.channel))
            mCommentFooter.visibility = View.VISIBLE
        } else if (!TextUtils.isEmpty(model.getText())) {
            if (model.isSystem) {
                commentTextView.setTextColor(SpacesApp.c(R.color.channel))
            } else {
                mCommentFooter.visibility = View.VISIBLE
            }
        } else {
            commentTextView.visibility = View.GONE
            mCommentFooter.visibility = View.VISIBLE
        }
        // The final text always comes from model.getTextForView, whichever branch ran above. The
        // branches only decide color and visibility.
        commentTextView.text = model.getTextForView(commentTextView)

        val attachments = model.attachments!!
        if (attachments.size > 0) {
            mMainAttachContainer.visibility = View.VISIBLE
            mMainAttachContainer.removeAllViews()
            val attachmentsView = model.getAttachmentsView(context)
            Toolkit.deleteViewFromParent(attachmentsView)
            mMainAttachContainer.addView(attachmentsView)
        } else {
            mMainAttachContainer.visibility = View.GONE
        }

        // The counter shows the raw vote sum, colored by getCounterColor.
        counterView.text = model.votingCounter.toString()
        counterView.setTextColor(getCounterColor(model.votingCounter))
        // On the user's own comment voting is disabled. It shows a static 32dp icon with no tint
        // and no click handler. The dislike view is kept INVISIBLE rather than GONE in a 6dp slot
        // at the right edge, so it still takes part in layout.
        if (model.isMy) {
            ImageViewCompat.setImageTintList(likeView, null)
            likeView.setImageDrawable(SpacesApp.d(R.drawable.ic_votes))
            likeView.setOnClickListener(null)
            val params = RelativeLayout.LayoutParams(Toolkit.dpToPx(32), Toolkit.dpToPx(32))
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            params.addRule(RelativeLayout.LEFT_OF, R.id.comment_like_count)
            likeView.layoutParams = params

            dislikeView.visibility = View.INVISIBLE

            val params2 = RelativeLayout.LayoutParams(Toolkit.dpToPx(6), Toolkit.dpToPx(32))
            params2.addRule(RelativeLayout.CENTER_VERTICAL)
            params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            dislikeView.layoutParams = params2
        } else {
            // For other users' comments, each arrow's tint reflects the model's current vote. The
            // arrows are 28dp, with like to the left of the counter and dislike at the right edge.
            if (model.isLiked) {
                ImageViewCompat.setImageTintList(likeView, AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar_like))
            } else {
                ImageViewCompat.setImageTintList(likeView, AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar))
            }
            likeView.setImageDrawable(SpacesApp.d(R.drawable.ic_vote_up))

            val params = RelativeLayout.LayoutParams(Toolkit.dpToPx(28), Toolkit.dpToPx(28))
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            params.addRule(RelativeLayout.LEFT_OF, R.id.comment_like_count)
            likeView.layoutParams = params

            // A tap while a vote is in progress is ignored. Each VoteController call gets three
            // commands. The first marks the vote in progress and applies the change locally. The
            // second clears the flag and applies the opposite change. The third only clears the
            // flag.
            likeView.setOnClickListener { v ->
                if (view.voteInProgress) {
                    return@setOnClickListener
                }
                if (model.isLiked) {
                    VoteController.delete(model.getType(), model.outerId, object : Command() {
                        override fun execute() {
                            view.voteInProgress = true
                            view.deleteLike(model)
                        }
                    }, object : Command() {
                        override fun execute() {
                            view.voteInProgress = false
                            view.like(model)
                        }
                    }, object : Command() {
                        override fun execute() {
                            view.voteInProgress = false
                        }
                    })
                } else {
                    VoteController.like(model.getType(), model.outerId, object : Command() {
                        override fun execute() {
                            view.voteInProgress = true
                            view.like(model)
                        }
                    }, object : Command() {
                        override fun execute() {
                            view.voteInProgress = false
                            view.deleteLike(model)
                        }
                    }, object : Command() {
                        override fun execute() {
                            view.voteInProgress = false
                        }
                    })
                }
            }

            if (model.isDisliked) {
                ImageViewCompat.setImageTintList(dislikeView, AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar_dislike))
            } else {
                ImageViewCompat.setImageTintList(dislikeView, AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar))
            }
            dislikeView.visibility = View.VISIBLE
            val params2 = RelativeLayout.LayoutParams(Toolkit.dpToPx(28), Toolkit.dpToPx(28))
            params2.addRule(RelativeLayout.CENTER_VERTICAL)
            params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            dislikeView.layoutParams = params2

            // Mirror of the like handler. A second tap on an active dislike removes it, and
            // otherwise a dislike is sent. The callbacks apply dislike or deleteDislike and manage
            // voteInProgress the same way.
            dislikeView.setOnClickListener { v ->
                if (view.voteInProgress) {
                    return@setOnClickListener
                }
                if (model.isDisliked) {
                    VoteController.delete(model.getType(), model.outerId, object : Command() {
                        override fun execute() {
                            view.voteInProgress = true
                            view.deleteDislike(model)
                        }
                    }, object : Command() {
                        override fun execute() {
                            view.voteInProgress = false
                            view.dislike(model)
                        }
                    }, object : Command() {
                        override fun execute() {
                            view.voteInProgress = false
                        }
                    })
                } else {
                    VoteController.dislike(model.getType(), model.outerId, object : Command() {
                        override fun execute() {
                            view.voteInProgress = true
                            view.dislike(model)
                        }
                    }, object : Command() {
                        override fun execute() {
                            view.voteInProgress = false
                            view.deleteDislike(model)
                        }
                    }, object : Command() {
                        override fun execute() {
                            view.voteInProgress = false
                        }
                    })
                }
            }
        }
        // Sub-comment state is reset on every bind: collapsed, down arrow, empty container. A
        // recycled row therefore never keeps another comment's thread.
        isSubCommentsRevealed = false
        subCommentButton.setIcon(R.drawable.ic_arrow_down)
        mSubCommentsContainer.removeAllViews()
        val subComments = model.subComments
        if (subComments != null) {
            // With an expand label the button toggles the thread on tap. Without one, a non-empty
            // list is revealed right away starting from its first comment and the button is
            // hidden. With no sub-comments at all the button is hidden.
            if (!TextUtils.isEmpty(subComments.expandText)) {
                subCommentButton.setHtmlText(subComments.expandText)
                subCommentButton.setOnClickListener { _ ->
                    if (view.isSubCommentsRevealed) {
                        view.subCommentButton.setHtmlText(subComments.expandText)
                        view.subCommentButton.setIcon(R.drawable.ic_arrow_down)
                        view.mSubCommentsContainer.removeAllViews()
                        view.isSubCommentsRevealed = false
                    } else {
                        view.revealSubComments(model, null)
                    }
                }

                subCommentButton.visibility = View.VISIBLE
            } else {
                if (!subComments.list!!.isEmpty()) {
                    revealSubComments(model, subComments.list!![0])

                    subCommentButton.visibility = View.GONE
                } else {
                    subCommentButton.visibility = View.GONE
                }
            }
        } else {
            subCommentButton.visibility = View.GONE
        }
    }

    /**
     * Shows the post-dislike line only when the model is disliked and has a complaint URL. The
     * first part is grey text and the trailing complain word is a ComplainClickSpan. If
     * vote_counted were 12 characters, start would be 13 after the appended space, so the plain
     * color covers 0 to 13 and the click span covers 13 to the end.
     */
    private fun updateAfterDislike(model: CommentModel) {

        if (model.isDisliked && !TextUtils.isEmpty(model.complainUrl)) {
            val builder = SpannableStringBuilder(SpacesApp.s(R.string.vote_counted)).append(" ")
            val start = builder.length
            builder.append(SpacesApp.s(R.string.complain))
            val spannableString = SpannableString(builder)
            spannableString.setSpan(ForegroundColorSpan(SpacesApp.c(R.color.channel)), 0, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(ComplainClickSpan(model, this), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            mAfterDislikeView.text = spannableString
            mAfterDislikeView.visibility = View.VISIBLE
        } else {
            mAfterDislikeView.visibility = View.GONE
        }
    }


    /**
     * Updates the toggle label to match the current state. The collapse text is used while
     * revealed and the expand text otherwise. An empty label hides the button.
     */
    fun changeSubText(expandText: String?, collapseText: String?) {
        if (isSubCommentsRevealed) {
            if (!TextUtils.isEmpty(collapseText)) {
                subCommentButton.setHtmlText(collapseText)
                subCommentButton.visibility = View.VISIBLE
            } else {
                subCommentButton.visibility = View.GONE
            }
        } else {
            if (!TextUtils.isEmpty(expandText)) {
                subCommentButton.setHtmlText(expandText)
                subCommentButton.visibility = View.VISIBLE
            } else {
                subCommentButton.visibility = View.GONE
            }
        }
    }

    /**
     * Removes the dislike: updates the model, resets the dislike tint, redraws the counter and
     * hides or refreshes the complaint line.
     */
    fun deleteDislike(model: CommentModel) {
        model.deleteVote()
        ImageViewCompat.setImageTintList(dislikeView, AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar))
        val votingCounter = model.votingCounter
        counterView.text = votingCounter.toString()
        counterView.setTextColor(getCounterColor(votingCounter))

        updateAfterDislike(model)
    }

    /**
     * Removes the like locally. It touches only the like tint and the counter, since the complaint
     * line depends on dislike state.
     */
    fun deleteLike(model: CommentModel) {
        model.deleteVote()
        ImageViewCompat.setImageTintList(likeView, AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar))
        val votingCounter = model.votingCounter
        counterView.text = votingCounter.toString()
        counterView.setTextColor(getCounterColor(votingCounter))
    }

    /**
     * The like tint is reset only if the model was liked before model.dislike() runs. The check
     * has to come before the model changes.
     */
    fun dislike(model: CommentModel) {
        if (model.isLiked) {
            ImageViewCompat.setImageTintList(likeView, AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar))
        }
        model.dislike()
        ImageViewCompat.setImageTintList(dislikeView, AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar_dislike))
        val votingCounter = model.votingCounter
        counterView.text = votingCounter.toString()
        counterView.setTextColor(getCounterColor(votingCounter))

        updateAfterDislike(model)
    }

    /**
     * Like reads isDisliked before model.like(), so the dislike tint is cleared only when
     * switching from a dislike. updateAfterDislike then reevaluates the complaint line against the
     * model's new state.
     */
    fun like(model: CommentModel) {
        if (model.isDisliked) {
            ImageViewCompat.setImageTintList(dislikeView, AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar))
        }
        model.like()
        ImageViewCompat.setImageTintList(likeView, AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar_like))
        val votingCounter = model.votingCounter
        counterView.text = votingCounter.toString()
        counterView.setTextColor(getCounterColor(votingCounter))

        updateAfterDislike(model)
    }

    /**
     * Takes the shared form out of this row, and tells the form fragment to drop its reply target
     * and run its sent-message handling. It then clears haveReply so the next reply tap opens the
     * form again.
     */
    fun resetForm() {
        mFormContainer.removeAllViews()
        val controller = mControllerRef.get()
        if (controller != null) {
            val formFragment = controller.adapter.formFragment
            formFragment?.deleteReply()
            val form = controller.adapter.formFragment
            form?.onSentMessage()
        }

        haveReply = false
        val params = subCommentButton.layoutParams as RelativeLayout.LayoutParams
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        val buttonParams = subCommentButton.layoutParams as RelativeLayout.LayoutParams
        buttonParams.addRule(RelativeLayout.BELOW, 0)
    }

    /**
     * Embeds a CommentsFragment for this comment's thread in the row's own sub-comments container.
     * A null model falls back to the last model bound by renderListItem. beginModel, when given,
     * is handed to the fragment as its starting comment. Nothing happens without a current
     * activity, a live controller, or sub-comments on the model.
     */
    fun revealSubComments(modelVal: CommentModel?, beginModel: CommentModel?) {
        var model = modelVal
        if (model == null) {
            model = mModel
        }
        val currentActivity = SpacesApp.getInstance().currentActivity
        val controller = mControllerRef.get()
        if (currentActivity != null && controller != null && model!!.subComments != null) {
            val view = this
            subCommentButton.setHtmlText(model.subComments!!.collapseText)
            subCommentButton.setIcon(R.drawable.ic_arrow_up)
            // The listener is reinstalled here so that the collapse path uses the model resolved
            // in this call, including the mModel fallback.
            subCommentButton.setOnClickListener { _ ->
                if (view.isSubCommentsRevealed) {
                    view.subCommentButton.setHtmlText(model.subComments!!.expandText)
                    view.subCommentButton.setIcon(R.drawable.ic_arrow_down)
                    view.mSubCommentsContainer.removeAllViews()
                    view.isSubCommentsRevealed = false
                } else {
                    view.revealSubComments(model, null)
                }
            }
            mSubCommentsContainer.removeAllViews()

            // The child list is keyed by the comment type, the parent controller's object id and
            // URL, and this comment's outer id as root_id. The list_type and header_type values
            // are passed as fixed numbers.
            val bundle = Bundle()
            bundle.putInt("type", model.getType())
            bundle.putInt("id", (controller.initParam!! as CommentsController.InitParam).objectId)
            bundle.putInt("root_id", model.outerId)
            bundle.putInt("list_type", 2)
            bundle.putInt("header_type", 3)
            bundle.putString("url", (controller.initParam!! as CommentsController.InitParam).url)
            if (beginModel != null) {
                bundle.putParcelable("comment", beginModel)
            }

            val fragment = CommentsFragment()
            fragment.arguments = bundle
            // The child fragment is linked to this row's controller as its root controller.
            fragment.setRootController(controller)

            val parentFragment = mParentFragmentRef.get()
            if (parentFragment != null) {
                val fragmentManager = parentFragment.childFragmentManager
                if (fragmentManager != null) {
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    if (fragmentTransaction != null) {
                        // The fragment replaces whatever is in this row's container in the parent
                        // fragment's child manager. Without a parent fragment no transaction is
                        // made. The weak reference and the revealed flag are still set below.
                        val transaction = fragmentTransaction.replace(subCommentsId, fragment, "sub_comments$subCommentsId")
                        transaction?.commit()
                    }
                }
            }

            mSubFragmentRef = WeakReference(fragment)
            isSubCommentsRevealed = true
        }
    }

    fun setController(controller: CommentsController?) {
        mControllerRef = WeakReference(controller)
    }


    @JvmOverloads
    fun setModel(model: CommentModel, parentFragment: CommentsFragment? = null) {
        mParentFragmentRef = WeakReference(parentFragment)
        if (model.isLight) {
            renderLight(model)
        } else {
            renderListItem(model)
        }
    }

    /**
     * Marks this row as living inside a sub-comment fragment. Reply and edit then route the form
     * there.
     */
    fun setSubFragment(subFragment: CommentsFragment?) {
        mParentSubFragmentRef = WeakReference(subFragment)
    }

    /**
     * Indents the standard widget by 40dp and switches the row to sub-comment styling.
     * renderListItem and getRemovedView read isSubComment, so this must run before setModel to
     * take effect.
     */
    fun subComment() {
        isSubComment = true
        val params = standardWidget.layoutParams as RelativeLayout.LayoutParams
        params.leftMargin = Toolkit.dpToPx(40)
        standardWidget.layoutParams = params
    }

    companion object {
        /**
         * Compared against the difference between Toolkit.currentSeconds() and the model's
         * ctimeUnix, so the value is in seconds.
         */
        private const val EDIT_LIMIT = 600// 10 минут на редактирование
    }
}
