/*
 * Shows one forum topic in a list: author, header link, subject text, two groups of attachments
 * and an action bar for bookmark, share, like, dislike and comments. setModel binds a
 * ForumListItemModel and sets every click listener. Vote clicks go to VoteController with three
 * Commands: one shows the new vote state, one shows the previous state, and one clears
 * voteInProgress. Both vote buttons share that flag, so each row has at most one vote request
 * running at a time. The comments button adds a CommentsFragment and its textarea fragment into
 * two containers whose ids are generated per instance in init.
 */
package com.mt.app.spaces.views.forum

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.VoteController
import com.mt.app.spaces.fragments.CommentsFragment
import com.mt.app.spaces.fragments.ShareFragment
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.forum.ForumListItemModel
import com.mt.app.spaces.views.base.ActiveAttachView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.containers.AttachmentsWrapper
import java.io.IOException
import java.lang.ref.WeakReference
import pl.droidsonroids.gif.GifDrawable

/**
 * Every field is assigned in init from the inflated layout, so findViewById must find each id in
 * forum_topic_list_item.
 */
class ForumListItemView(context: Context) : LinearLayout(context) {
    private val mAuthorWidget: LinearLayout
    private val mHeaderView: TextView
    private val mSubjectView: ActiveAttachView
    private val mMainAttachContainer: LinearLayout
    private val mElseAttachContainer: LinearLayout
    private val mBookmarkButton: ButtonView
    private val mSharedButton: ButtonView
    private val mVoteUpButton: ButtonView
    private val mVoteDownButton: ButtonView
    internal val mCommentsButton: ButtonView
    /**
     * Runtime id that replaces the layout id of the comments container. Rows inflated from the
     * same XML each get their own fragment container id.
     */
    private val mContainerId: Int
    private val mCommentContainer: FrameLayout
    private val mFormContainerId: Int
    private val mCommentFormContainer: FrameLayout
    /**
     * Holding the fragment weakly keeps the view from keeping it alive. When it has been
     * collected, comment fragments fall back to the activity's fragment manager.
     */
    private var mParentFragmentRef: WeakReference<Fragment>

    /**
     * Shared by both vote buttons. It is set on click and cleared only when VoteController runs
     * the third Command, so clicks in between are ignored.
     */
    internal var voteInProgress = false

    init {

        // attachToRoot is true, so the layout's views become children of this LinearLayout and the
        // findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.forum_topic_list_item, this, true)

        this.mAuthorWidget = findViewById(R.id.author_widget)
        mHeaderView = findViewById(R.id.forum_header)
        mSubjectView = findViewById(R.id.forum_subject)
        mMainAttachContainer = findViewById(R.id.forum_attach_container)
        mElseAttachContainer = findViewById(R.id.forum_else_attach_container)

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

        // Fragment transactions find their container by id. A fresh id per row keeps comments from
        // landing in another row's container.
        mContainerId = ViewCompat.generateViewId()
        mCommentContainer = findViewById(R.id.comments_container)
        mCommentContainer.id = mContainerId

        mFormContainerId = ViewCompat.generateViewId()
        mCommentFormContainer = findViewById(R.id.form_container)
        mCommentFormContainer.id = mFormContainerId

        // Starts as an empty reference, so get() returns null until setModel passes a fragment.
        mParentFragmentRef = WeakReference<Fragment>(null)
    }

    /**
     * Shows no number for zero, for example dislikes 0 gives "" and 3 gives "3". It also resets
     * the neutral colour.
     */
    fun onDeleteDislike(model: ForumListItemModel) {
        mVoteDownButton.text = if (model.dislikes > 0) model.dislikes.toString() else ""
        mVoteDownButton.setTextColor(R.color.action_bar)
    }

    fun onDeleteLike(model: ForumListItemModel) {
        mVoteUpButton.text = if (model.likes > 0) model.likes.toString() else ""
        mVoteUpButton.setTextColor(R.color.action_bar)
    }

    /**
     * Shows the dislike count even at 0, because the user has just disliked. It resets the up
     * button to neutral because a like and a dislike are shown as mutually exclusive.
     */
    fun onDislike(model: ForumListItemModel) {
        mVoteDownButton.text = model.dislikes.toString()
        mVoteDownButton.setTextColor(R.color.action_bar_dislike)
        mVoteUpButton.text = if (model.likes > 0) model.likes.toString() else ""
        mVoteUpButton.setTextColor(R.color.action_bar)
    }

    /**
     * Mirror of onDislike: highlights the like count and sets the dislike button back to neutral,
     * hiding a zero count.
     */
    fun onLike(model: ForumListItemModel) {
        mVoteUpButton.text = model.likes.toString()
        mVoteUpButton.setTextColor(R.color.action_bar_like)
        mVoteDownButton.text = if (model.dislikes > 0) model.dislikes.toString() else ""
        mVoteDownButton.setTextColor(R.color.action_bar)
    }

    /**
     * With a null parent, comment fragments are always added through the activity's
     * supportFragmentManager.
     */
    fun setModel(model: ForumListItemModel) {
        setModel(model, null)
    }

    /**
     * Rebinds every part of the row. Each section either clears and refills its views or hides
     * them, so a reused view does not keep children from an earlier model.
     */
    fun setModel(model: ForumListItemModel, parentFragment: Fragment?) {
        val view = this

        mParentFragmentRef = WeakReference<Fragment>(parentFragment)

        // Only an AuthorUserModel author is displayed. The widget is emptied first so repeated
        // binds do not stack author views.
        if (model.author is AuthorUserModel) {
            mAuthorWidget.removeAllViews()
            mAuthorWidget.addView(model.author!!.display(context))
        }

        if (!TextUtils.isEmpty(model.header)) {
            mHeaderView.text = Toolkit.processText(model.header)
            // A non-empty header needs model.url to be non-null, because the click dereferences it
            // with !!.
            mHeaderView.setOnClickListener { v -> MainActivity.redirectOnClick(v, model.url!!) }
            mHeaderView.visibility = View.VISIBLE
        } else {
            mHeaderView.visibility = View.GONE
        }

        // Set before the text is assigned, so it is already in place when the subject view takes
        // its content.
        mSubjectView.isExternalPlaylist = true
        if (!TextUtils.isEmpty(model.subject)) {
            mSubjectView.text = model.subject!!
            mSubjectView.visibility = View.VISIBLE
            // Read only after the text has been set, and only when there is a subject.
            model.activeAttaches = mSubjectView.attachments
        } else {
            mSubjectView.visibility = View.GONE
        }

        // Runs after activeAttaches is assigned and before mainAttaches and elseAttaches are read.
        // Both lists are dereferenced with !!, so they must be non-null here.
        model.onShowContent()

        // Main attachments span the full width. The else group below uses WRAP_CONTENT for its
        // width instead.
        if (model.mainAttaches!!.size > 0) {
            mMainAttachContainer.visibility = View.VISIBLE
            mMainAttachContainer.removeAllViews()
            val container = AttachmentsWrapper(context)
            container.setList(model.mainAttaches, ArrayList())

            container.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            mMainAttachContainer.addView(container)
        } else {
            mMainAttachContainer.removeAllViews()
            mMainAttachContainer.visibility = View.GONE
        }

        if (model.elseAttaches!!.size > 0) {
            mElseAttachContainer.visibility = View.VISIBLE
            mElseAttachContainer.removeAllViews()
            val container = AttachmentsWrapper(context)
            container.setList(model.elseAttaches, ArrayList())

            container.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            mElseAttachContainer.addView(container)
        } else {
            mElseAttachContainer.removeAllViews()
            mElseAttachContainer.visibility = View.GONE
        }

        mBookmarkButton.setOnClickListener { v -> MainActivity.redirectOnClick(v, model.bookmarksUrl!!) }

        // The share count is written only when positive.
        if (model.shares > 0) {
            mSharedButton.text = model.shares.toString()
        }

        // The shared link points to the public site domain instead of the API host
        mSharedButton.setOnClickListener {
            ShareFragment.startSystemShare(
                ObjectConst.TYPE.FORUM_TOPIC,
                model.outerId,
                model.urlForShare!!.replace(Const.getHost(), InfoModel.getInstance().siteDomain!!)
            )
        }

        if (model.wasShared) {
            mSharedButton.setTextColor(R.color.action_bar_like)
        } else {
            mSharedButton.setTextColor(R.color.action_bar)
        }

        // The colours come from the model's own state, while the counts are shown only when above
        // zero.
        if (model.liked()) {
            mVoteUpButton.setTextColor(R.color.action_bar_like)
        } else {
            mVoteUpButton.setTextColor(R.color.action_bar)
        }

        if (model.likes > 0) {
            mVoteUpButton.text = model.likes.toString()
        }

        // The branch is chosen from model.liked() at click time, not at bind time. A liked topic
        // sends a delete, anything else sends a like.
        mVoteUpButton.setOnClickListener {
            if (view.voteInProgress) return@setOnClickListener
            view.voteInProgress = true
            // Here the first Command shows the unliked state with onDeleteLike and the second
            // restores the liked look with onLike. The like branch passes them in the opposite
            // order.
            if (model.liked()) {
                VoteController.delete(ObjectConst.TYPE.FORUM_TOPIC, model.outerId,
                        object : Command() {
                            override fun execute() {
                                view.onDeleteLike(model)
                            }
                        },
                        object : Command() {
                            override fun execute() {
                                view.onLike(model)
                            }
                        },
                        object : Command() {
                            override fun execute() {
                                view.voteInProgress = false
                            }
                        })
            } else {
                VoteController.like(ObjectConst.TYPE.FORUM_TOPIC, model.outerId,
                        object : Command() {
                            override fun execute() {
                                view.onLike(model)
                            }
                        },
                        object : Command() {
                            override fun execute() {
                                view.onDeleteLike(model)
                            }
                        },
                        object : Command() {
                            override fun execute() {
                                view.voteInProgress = false
                            }
                        })
            }
        }

        if (model.disliked()) {
            mVoteDownButton.setTextColor(R.color.action_bar_dislike)
        } else {
            mVoteDownButton.setTextColor(R.color.action_bar)
        }

        if (model.dislikes > 0) {
            mVoteDownButton.text = model.dislikes.toString()
        }

        // Same pattern as the up button, using disliked(), VoteController.dislike and the dislike
        // display methods.
        mVoteDownButton.setOnClickListener {
            if (view.voteInProgress) return@setOnClickListener
            view.voteInProgress = true
            if (model.disliked()) {
                VoteController.delete(ObjectConst.TYPE.FORUM_TOPIC, model.outerId,
                        object : Command() {
                            override fun execute() {
                                view.onDeleteDislike(model)
                            }
                        },
                        object : Command() {
                            override fun execute() {
                                view.onDislike(model)
                            }
                        },
                        object : Command() {
                            override fun execute() {
                                view.voteInProgress = false
                            }
                        })
            } else {
                VoteController.dislike(ObjectConst.TYPE.FORUM_TOPIC, model.outerId,
                        object : Command() {
                            override fun execute() {
                                view.onDislike(model)
                            }
                        },
                        object : Command() {
                            override fun execute() {
                                view.onDeleteDislike(model)
                            }
                        },
                        object : Command() {
                            override fun execute() {
                                view.voteInProgress = false
                            }
                        })
            }
        }

        // commentsString is used only when there is at least one comment. Otherwise the localized
        // comment_this prompt is shown.
        if (model.comments > 0) {
            mCommentsButton.text = model.commentsString
        } else {
            mCommentsButton.text = SpacesApp.s(R.string.comment_this)
        }

        mCommentsButton.setOnClickListener {
            // The whole handler runs through SpacesApp.runUI, so the icon change and the fragment
            // transactions happen in its callback.
            SpacesApp.runUI {
                try {
                    // A spinner GIF from the app assets becomes the button's right icon. An
                    // IOException is caught and the button is simply left without the spinner.
                    val drawable = GifDrawable(SpacesApp.getInstance().assets, "spinner2.gif")
                    view.mCommentsButton.setRightIcon(drawable)
                } catch (e: IOException) {
                    val str = "" + e
                }

                // Arguments for CommentsFragment: the object type and id of this topic, plus the
                // two boolean flags.
                val bundle = Bundle()
                bundle.putInt("type", ObjectConst.TYPE.FORUM_TOPIC)
                bundle.putInt("id", model.outerId)
                bundle.putBoolean("external_playlist_processing", true)
                bundle.putBoolean("gone", true)

                val activity = SpacesApp.getInstance().currentActivity
                // With no current activity, nothing is added and only the spinner icon may have
                // changed.
                if (activity != null) {
                    val fragment = CommentsFragment()
                    // The comments button is hidden once the fragment reports that it is shown.
                    fragment.onShow = {
                        view.mCommentsButton.visibility = View.GONE
                    }
                    view.mCommentContainer.visibility = View.VISIBLE
                    fragment.arguments = bundle
                    // The form fragment is added to the form container first. The comments
                    // fragment then replaces whatever is in the comments container. Both tags end
                    // with the generated id, so they differ between rows.
                    val formFragment = CommentsFragment.CommentTextareaFragment()
                    // Use the parent fragment's child manager if it is still alive, else the activity's
                    var fragmentManager: FragmentManager = view.mParentFragmentRef.get()?.childFragmentManager
                            ?: activity.supportFragmentManager
                    var transaction = fragmentManager.beginTransaction()
                    transaction.add(
                            view.mFormContainerId,
                            formFragment,
                            "comment_form" + view.mFormContainerId
                    ).commit()

                    // The manager is looked up again, with the same parent-or-activity fallback as
                    // the first transaction.
                    fragmentManager = view.mParentFragmentRef.get()?.childFragmentManager
                            ?: activity.supportFragmentManager
                    transaction = fragmentManager.beginTransaction()
                    transaction.replace(
                            view.mContainerId,
                            fragment,
                            "comments" + view.mContainerId
                    ).commit()
                    // commit only schedules the transaction, so the comments fragment may not be
                    // attached yet when it is linked to the form container and form fragment here.
                    fragment.setFormContainer(view.mCommentFormContainer, formFragment)
                }
            }
        }
    }
}
