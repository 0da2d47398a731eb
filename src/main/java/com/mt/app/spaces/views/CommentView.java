/*
 * Renders one comment from a CommentModel into the inflated comment layout. The compact "light"
 * form is a card that opens the comment's URL when tapped. The full list-item form shows the
 * author, reply details, attachments, the edit, ban, hide and delete actions, and like and dislike
 * voting. Most full-form listeners act through the CommentsController given by setController, and
 * votes go through VoteController, whose callbacks update the model and then repaint the counter
 * and icon tints. Deleting swaps the standard widget for a removed widget inflated once from a
 * ViewStub, and the removed flag keeps that swap in place when setModel is called again. A dislike
 * with a complain URL adds an inline complain link, which may open a confirmation prompt in the
 * form container.
 */
package com.mt.app.spaces.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.main.MainActivity;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.classes.base.Command;
import com.mt.app.spaces.controllers.CommentsController;
import com.mt.app.spaces.controllers.ComplainController;
import com.mt.app.spaces.controllers.VoteController;
import com.mt.app.spaces.models.CommentModel;
import com.mt.app.spaces.views.base.ChoiceView;
import com.mt.app.spaces.views.base.UpdateDrawableTextView;
import com.mt.app.spaces.views.containers.AttachmentsWrapper;

import java.lang.ref.WeakReference;

public class CommentView extends RelativeLayout {
    /**
     * Edit window in seconds, compared with Toolkit.currentSeconds() minus the comment's creation
     * time; with 600, a comment made 599 seconds ago still shows the change action, but one made
     * 600 seconds ago does not, because the test is strict.
     */
    private static Integer EDIT_LIMIT = 600;
    /**
     * Stays null until setController is called; most listeners below check for null before using
     * it.
     */
    CommentsController mController;
    RelativeLayout standardWidget;
    /**
     * Set to true by the delete callback and back to false by the restore callback; renderListItem
     * reads it so a rebound, deleted comment keeps showing the removed widget.
     */
    boolean removed = false;

    private RelativeLayout mAll;
    private RelativeLayout mAuthorContainer;
    private TextView dateView;
    private CorneredImageView avatarView;
    private UpdateDrawableTextView commentTextView;
    private TextView replyView;
    private TextView changeView;
    private TextView hideView;
    private TextView deleteView;
    private TextView replyInfoView;
    private TextView replyInfoOutsideView;
    private TextView counterView;
    private AppCompatImageView likeView;
    private AppCompatImageView dislikeView;

    private RelativeLayout mCommentFooter;
    private LinearLayout mReplyTextContainer;
    private UpdateDrawableTextView mReplyText;

    private LinearLayout mMainAttachContainer;
    private LinearLayout mMainReplyAttachContainer;

    private FrameLayout mFormContainer;
    private LinearLayout mAuthorWidget;
    private TextView mAfterDislikeView;

    /**
     * Starts empty and is filled when the ViewStub is first inflated; after inflation the stub is
     * no longer in the hierarchy, so later calls to getRemovedView find the widget only through
     * this reference.
     */
    private WeakReference<RelativeLayout> mRemovedWidgetRef = new WeakReference<>(null);

    /**
     * Inflates comment_view with this view as the attached root, then caches every child that the
     * render methods reuse, so each bind only updates existing views.
     */
    public CommentView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.comment_view, this, true);
        mAll = findViewById(R.id.all);
        mAuthorContainer = findViewById(R.id.author_container);
        dateView = findViewById(R.id.date);
        avatarView = findViewById(R.id.author_avatar);
        commentTextView = findViewById(R.id.comment_text);
        // Needed so clickable spans produced by Toolkit.prepareTextForView respond to taps inside
        // the comment text.
        commentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        replyView = findViewById(R.id.reply_button);
        changeView = findViewById(R.id.change);
        hideView = findViewById(R.id.hide);
        deleteView = findViewById(R.id.delete);
        replyInfoView = findViewById(R.id.reply_info);
        replyInfoOutsideView = findViewById(R.id.reply_info_outside);
        counterView = findViewById(R.id.comment_like_count);
        likeView = findViewById(R.id.comment_vote_up);
        dislikeView = findViewById(R.id.comment_vote_down);

        mCommentFooter = findViewById(R.id.comment_footer);
        mReplyTextContainer = findViewById(R.id.reply_text_container);
        mReplyText = findViewById(R.id.reply_text);

        mMainAttachContainer = findViewById(R.id.comment_attach_container);
        mMainReplyAttachContainer = findViewById(R.id.comment_reply_attach_container);

        mFormContainer = findViewById(R.id.form_container);
        // Gives this row's form container its own generated id, so it no longer shares the
        // layout's fixed id with the same container in every other CommentView.
        mFormContainer.setId(ViewCompat.generateViewId());

        mAuthorWidget = findViewById(R.id.author_widget);

        mAfterDislikeView = findViewById(R.id.after_dislike);

        standardWidget = findViewById(R.id.standard_widget);
    }

    /**
     * Entry point for binding: light models get the compact card, all others the full list item.
     */
    public void setModel(CommentModel model) {
        if (model.isLight()) {
            renderLight(model);
        }
        else {
            renderListItem(model);
        }
    }

    /**
     * Full rendering: background precedence is blocked user, then hidden comment, then the normal
     * state drawable.
     */
    private void renderListItem(CommentModel model) {
        if (model.isUserBlocked()) {
            setBackground(new ColorDrawable(SpacesApp.c(R.color.comment_light_back)));
        }
        else {
            if (model.isHidden()) {
                setBackground(new ColorDrawable(SpacesApp.c(R.color.hidden_comment)));
            }
            else {
                setBackground(SpacesApp.d(R.drawable.button_view_state));
            }
        }

        // System comments lose the author row and footer and centre their text; the non-system
        // branch does not reshow the footer here, because footer visibility is decided later by
        // the text branches.
        if (model.isSystem()) {
            mAuthorContainer.setVisibility(GONE);
            mCommentFooter.setVisibility(GONE);
            commentTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
        else {
            mAuthorContainer.setVisibility(VISIBLE);
            commentTextView.setGravity(Gravity.LEFT);
        }

        // Avatar size comes from the model's dimensions converted by Toolkit.dp before the picture
        // is loaded; with no avatar, the view is left as it was.
        if (model.getAuthorAvatar() != null) {
            avatarView.setWidth(Toolkit.dp(model.getAuthorAvatar().getWidth()));
            avatarView.setHeight(Toolkit.dp(model.getAuthorAvatar().getHeight()));

            SpacesApp.loadPictureInView(model.getAuthorAvatar().getURL(), avatarView);
        }

        // Cleared first so rebinding replaces the author display rather than stacking a second
        // one.
        mAuthorWidget.removeAllViews();
        mAuthorWidget.addView(model.getAuthor().display(getContext()));

        // Reply details appear only when a reply user name is present; the string resource is
        // chosen by gender, formatted with the name, and parsed as HTML.
        if (!TextUtils.isEmpty(model.getReplyUserName())) {
            replyInfoView.setText(
                    Html.fromHtml(
                            SpacesApp.s(
                                    model.userIsFemale() ? R.string.reply_from_female : R.string.reply_from_male,
                                    model.getReplyUserName()
                            )
                    )
            );
            replyInfoView.setVisibility(VISIBLE);

            // Tapping the reply info toggles the quoted reply text open and closed; this listener
            // is attached only when reply text exists.
            if (!TextUtils.isEmpty(model.getReplyText())) {
                CharSequence replyText = Toolkit.prepareTextForView(model.getReplyText(), mReplyText);
                mReplyText.setText(replyText);

                replyInfoView.setOnClickListener((view) -> {
                    if (mReplyTextContainer.getVisibility() == VISIBLE) {
                        mReplyTextContainer.setVisibility(GONE);
                    }
                    else {
                        mReplyTextContainer.setVisibility(VISIBLE);
                    }
                });
            }

            // Android lets a View have only one parent, so the wrapper from the model is detached
            // from any earlier container before it is added here.
            if (model.getReplyAttachments().size() > 0) {
                mMainReplyAttachContainer.setVisibility(VISIBLE);
                mMainReplyAttachContainer.removeAllViews();

                AttachmentsWrapper replyAttachmentWrapper = model.getReplyAttachmentsView(getContext());
                Toolkit.deleteViewFromParent(replyAttachmentWrapper);
                mMainReplyAttachContainer.addView(replyAttachmentWrapper);
            }
            else {
                mMainReplyAttachContainer.setVisibility(GONE);
            }
        }
        else {
            replyInfoView.setVisibility(GONE);
        }

        // Reply needs both a controller and a current activity, and it stops if the form fragment
        // refuses; otherwise the fragment is pointed at this comment and the adapter's shared form
        // container is moved under this row.
        replyView.setOnClickListener((View v) -> {
            if (mController != null && SpacesApp.getInstance().getCurrentActivity() != null) {
                if (!mController.getAdapter().getFormFragment().canReply()) {
                    return;
                }
                FrameLayout formContainer = mController.getAdapter().getFormContainerForAdd();

                mController.getAdapter().getFormFragment().setReply(model);
                mFormContainer.removeAllViews();
                mFormContainer.addView(formContainer);
            }
        });

        // The change action needs a real outer id (not -1), the current user as author, and an age
        // under EDIT_LIMIT; failing that, a block URL turns the same view into a ban action, and
        // otherwise the view is hidden.
        if (
            model.getOuterId() != -1
            && model.getAuthor().getOuterId() == SpacesApp.getInstance().userProp().getUserId()
            && Toolkit.currentSeconds() - model.getCtimeUnix() < EDIT_LIMIT
        ) {
            changeView.setVisibility(VISIBLE);
            changeView.setText(SpacesApp.s(R.string.change));
            changeView.setOnClickListener((View v) -> {
                mController.getAdapter().getFormFragment().setMessage(model);
            });
        }
        else {
            if (model.getBlockUrl() != null) {
                changeView.setVisibility(VISIBLE);
                changeView.setText(SpacesApp.s(R.string.ban));

                changeView.setOnClickListener((View v) -> {
                    MainActivity.redirectOnClick(null, model.getBlockUrl());
                });
            }
            else {
                changeView.setVisibility(GONE);
            }
        }

        // A hide URL takes precedence over a reveal URL; the flag passed to changeState is true to
        // hide and false to reveal.
        if (!TextUtils.isEmpty(model.getHideUrl())) {
            hideView.setVisibility(VISIBLE);
            hideView.setText(R.string.hide);

            hideView.setOnClickListener((View v) -> {
                if (mController != null)
                    mController.changeState(model.getOuterId(), true);
            });
        }
        else {
            if (!TextUtils.isEmpty(model.getRevealUrl())) {
                hideView.setVisibility(VISIBLE);
                hideView.setText(R.string.reveal);

                hideView.setOnClickListener((View v) ->  {
                    if (mController != null)
                        mController.changeState(model.getOuterId(), false);
                });
            }
            else {
                hideView.setVisibility(GONE);
            }
        }

        // Restores the deleted state on rebind; an InflateException from getRemovedView is logged,
        // and the standard widget stays hidden.
        if (removed) {
            standardWidget.setVisibility(GONE);

            try {
                View removedWidget = getRemovedView(model, this);
                removedWidget.setVisibility(VISIBLE);
            }
            catch (InflateException error) {
                Log.e("ERROR", "error getting comment removed widget 2 " + error.toString());
            }
        }

        // Delete asks the controller to remove the comment by outer id, and the swap to the
        // removed widget happens only in its callback.
        if (!TextUtils.isEmpty(model.getDeleteUrl())) {
            deleteView.setVisibility(VISIBLE);
            deleteView.setText(R.string.delete);

            deleteView.setOnClickListener((View v) -> {
                if (mController != null) {
                    mController.delete(
                        model.getOuterId(),
                        new Command() {
                            @Override
                            public void execute() {
                                // The callback's view changes are posted to the UI thread, because
                                // Android views may only be changed there; removed is set after
                                // the swap even if inflation failed and was only logged.
                                SpacesApp.runUI(() -> {
                                    standardWidget.setVisibility(GONE);

                                    try {
                                        View removedWidget = getRemovedView(model, CommentView.this);
                                        removedWidget.setVisibility(VISIBLE);
                                    }
                                    catch (InflateException error) {
                                        Log.e("ERROR", "error getting comment removed widget 1 " + error.toString());
                                    }

                                    removed = true;
                                });
                            }
                        }
                    );
                }
            });
        }
        else {
            deleteView.setVisibility(GONE);
        }

        // The date is always set, and the text view is made visible again because an earlier bind
        // may have hidden it for empty text.
        dateView.setText(model.getDate());
        commentTextView.setVisibility(VISIBLE);

        CharSequence text;

        // Blocked users get a fixed hidden notice and no footer, whatever the comment text is.
        if (model.isUserBlocked()) {
            text = SpacesApp.s(R.string.comment_hidden);
            commentTextView.setText(text);
            commentTextView.setTextColor(SpacesApp.c(R.color.channel));
            mCommentFooter.setVisibility(GONE);
        }
        else {
            // For a hidden comment with text, the result is the prepared text, a newline, then the
            // hidden-by notice; with empty text, the generic hidden string replaces the hidden-by
            // notice entirely.
            if (model.isHidden()) {
                text = Html.fromHtml(SpacesApp.s(R.string.comment_hidden_by_user, model.getHiddenBy()));
                if (!TextUtils.isEmpty(model.getText())) {
                    CharSequence modelText = Toolkit.prepareTextForView(model.getText(), commentTextView);
                    text = TextUtils.concat(modelText, "\n", text);
                }
                else {
                    text = SpacesApp.s(R.string.comment_hidden);
                }
                commentTextView.setText(text);
                commentTextView.setTextColor(SpacesApp.c(R.color.channel));
                mCommentFooter.setVisibility(VISIBLE);
            }
            else {
                if (!TextUtils.isEmpty(model.getText())) {
                    // System comments get the channel colour and their date appended in
                    // parentheses after the text, and their footer stays as set above.
                    if (model.isSystem()) {
                        commentTextView.setTextColor(SpacesApp.c(R.color.channel));

                        text = Toolkit.prepareTextForView(model.getText(), commentTextView);
                        commentTextView.setText(TextUtils.concat(text, " (", model.getDate(), ")"));
                    }
                    else {
                        text = Toolkit.prepareTextForView(model.getText(), commentTextView);
                        commentTextView.setText(text);

                        mCommentFooter.setVisibility(VISIBLE);
                    }
                }
                else {
                    // An empty, non-hidden comment hides only the text view; the footer still
                    // shows so the actions stay reachable.
                    commentTextView.setVisibility(GONE);
                    mCommentFooter.setVisibility(VISIBLE);
                }
            }
        }

        // Same detach-then-add pattern as the reply attachments, with the container hidden when
        // there are none.
        if (model.getAttachments().size() > 0) {
            mMainAttachContainer.setVisibility(VISIBLE);
            mMainAttachContainer.removeAllViews();

            AttachmentsWrapper attachmentWrapper = model.getAttachmentsView(getContext());
            Toolkit.deleteViewFromParent(attachmentWrapper);
            mMainAttachContainer.addView(attachmentWrapper);
        }
        else {
            mMainAttachContainer.setVisibility(GONE);
        }

        // The counter text and its colour both come from the model's current voting counter.
        counterView.setText(Integer.toString(model.getVotingCounter()));
        counterView.setTextColor(getCounterColor(model.getVotingCounter()));

        // The like icon is tinted from the model's liked state; dislike is handled the same way
        // below.
        if (model.isLiked()) {
            ImageViewCompat.setImageTintList(
                likeView,
                AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar_like)
            );
        }
        else {
            ImageViewCompat.setImageTintList(
                likeView,
                AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar)
            );
        }
        // Liked comments send a vote removal and others send a like; each call receives two
        // Commands, one applying the expected local change and one applying the opposite, and
        // VoteController decides which of them runs.
        likeView.setOnClickListener((View v) -> {
            if (model.isLiked()) {
                VoteController.delete(
                        model.getType(),
                        model.getOuterId(),
                        new Command() {
                            @Override
                            public void execute() {
                                deleteLike(model);
                            }
                        },
                        new Command() {
                            @Override
                            public void execute() {
                                like(model);
                            }
                        }
                );
            }
            else {
                VoteController.like(
                        model.getType(),
                        model.getOuterId(),
                        new Command() {
                            @Override
                            public void execute() {
                                like(model);
                            }
                        },
                        new Command() {
                            @Override
                            public void execute() {
                                deleteLike(model);
                            }
                        }
                );
            }
        });

        if (model.isDisliked()) {
            ImageViewCompat.setImageTintList(
                dislikeView,
                AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar_dislike)
            );
        }
        else {
            ImageViewCompat.setImageTintList(
                dislikeView,
                AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar)
            );
        }
        // Mirrors the like listener, using dislike in place of like.
        dislikeView.setOnClickListener((View v) -> {
            if (model.isDisliked()) {
                VoteController.delete(
                        model.getType(),
                        model.getOuterId(),
                        new Command() {
                            @Override
                            public void execute() {
                                deleteDislike(model);
                            }
                        },
                        new Command() {
                            @Override
                            public void execute() {
                                dislike(model);
                            }
                        }
                );
            }
            else {
                VoteController.dislike(
                        model.getType(),
                        model.getOuterId(),
                        new Command() {
                            @Override
                            public void execute() {
                                dislike(model);
                            }
                        },
                        new Command() {
                            @Override
                            public void execute() {
                                deleteDislike(model);
                            }
                        }
                );
            }
        });
    }

    /**
     * Clears the vote on the model, resets the like tint to neutral and repaints the counter from
     * the model's updated value.
     */
    public void deleteLike(CommentModel model) {
        model.deleteVote();
        ImageViewCompat.setImageTintList(
            likeView,
            AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar)
        );
        int votingCounter = model.getVotingCounter();
        counterView.setText(Integer.toString(votingCounter));
        counterView.setTextColor(getCounterColor(votingCounter));
    }

    /**
     * Like deleteLike, but it also refreshes the after-dislike line, which hides it once the model
     * is no longer disliked.
     */
    public void deleteDislike(CommentModel model) {
        model.deleteVote();

        ImageViewCompat.setImageTintList(
            dislikeView,
            AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar)
        );
        int votingCounter = model.getVotingCounter();
        counterView.setText(Integer.toString(votingCounter));
        counterView.setTextColor(getCounterColor(votingCounter));

        updateAfterDislike(model);
    }

    /**
     * The dislike tint is reset before model.like() because the disliked check must read the state
     * before the model switches; the after-dislike line is then refreshed so any complain link
     * disappears.
     */
    public void like(CommentModel model) {
        if (model.isDisliked()) {
            ImageViewCompat.setImageTintList(
                dislikeView,
                AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar)
            );
        }

        model.like();

        ImageViewCompat.setImageTintList(
            likeView,
            AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar_like)
        );
        int votingCounter = model.getVotingCounter();
        counterView.setText(Integer.toString(votingCounter));
        counterView.setTextColor(getCounterColor(votingCounter));

        updateAfterDislike(model);
    }

    /**
     * Mirror of like: the like tint is cleared first if needed, and the after-dislike refresh can
     * now show the complain link.
     */
    public void dislike(CommentModel model) {
        if (model.isLiked()) {
            ImageViewCompat.setImageTintList(
                likeView,
                AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar)
            );
        }

        model.dislike();

        ImageViewCompat.setImageTintList(
            dislikeView,
            AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar_dislike)
        );
        int votingCounter = model.getVotingCounter();
        counterView.setText(Integer.toString(votingCounter));
        counterView.setTextColor(getCounterColor(votingCounter));

        updateAfterDislike(model);
    }

    /**
     * On the first call the stub is found, inflated and its result remembered; later calls find no
     * stub and use the weak reference, and InflateException is thrown when neither gives a layout.
     * The caller makes the returned layout visible.
     */
    final View getRemovedView(CommentModel model, ViewGroup parent)  throws InflateException {
        RelativeLayout removedLayout;

        ViewStub stub = parent.findViewById(R.id.removed_widget_stub);

        if (stub != null) {
            stub.inflate();
            removedLayout = parent.findViewById(R.id.removed_widget);
            mRemovedWidgetRef = new WeakReference<>(removedLayout);
        } else {
            removedLayout = mRemovedWidgetRef.get();
        }

        if (removedLayout == null) {
            throw new InflateException();
        }

        RelativeLayout removedWidget = removedLayout;
        // The cancel listener is replaced on every call, so it always captures the latest model;
        // restore's callback swaps the widgets back on the UI thread and clears removed.
        TextView cancelTextView = parent.findViewById(R.id.cancel_delete);
        cancelTextView.setOnClickListener((View v) -> {
            if (mController != null) {
                mController.restore(
                    model.getOuterId(),
                    new Command() {
                        @Override
                        public void execute() {
                            SpacesApp.runUI(() -> {
                                standardWidget.setVisibility(VISIBLE);
                                removedWidget.setVisibility(GONE);

                                removed = false;
                            });
                        }
                    }
                );
            }
        });

        return removedLayout;
    }

    /**
     * Holds the confirmation prompt while it is shown; when questionShowed is true, a complain
     * click returns early, and both prompt actions reset the two fields.
     */
    ChoiceView questionView = null;
    private boolean questionShowed = false;
    /**
     * Builds "vote counted" text, a space, then a complain link. If the vote_counted string has
     * length N, linkStart is N+1, so [0, N+1) gets the channel colour and [N+1, end) becomes
     * clickable. With no dislike or no complain URL, the line is hidden.
     */
    private void updateAfterDislike(final CommentModel model) {
        if (model.isDisliked() && !TextUtils.isEmpty(model.getComplainUrl())) {
            SpannableStringBuilder builder = new SpannableStringBuilder(SpacesApp.s(R.string.vote_counted));
            builder.append(" ");
            final int linkStart = builder.length();
            builder.append(SpacesApp.s(R.string.complain));

            Spannable spanText = new SpannableString(builder);
            spanText.setSpan(new ForegroundColorSpan(SpacesApp.c(R.color.channel)), 0, linkStart, 33);
            spanText.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // this type asks for confirmation before complaining
                        if (model.getType() == 54) {
                            if (questionShowed) {
                                return;
                            }

                            questionView = new ChoiceView(
                                widget.getContext(),
                                SpacesApp.s(R.string.diary_sure_complain)
                            );

                            questionView.setYesText(SpacesApp.s(R.string.complain));

                            // Yes sends a spam complaint for this comment, then removes the prompt
                            // from the form container.
                            questionView.setYesAction((View v) ->  {
                                ComplainController.spamComplain(model.getType(), model.getOuterId());
                                if (questionView != null) {
                                    mFormContainer.removeView(questionView);

                                    questionShowed = false;
                                    questionView = null;
                                }
                            });

                            questionView.setNoText(SpacesApp.s(R.string.to_cancel));
                            questionView.setNoAction((View v) -> {
                                if (questionView != null) {
                                    mFormContainer.removeView(questionView);

                                    questionShowed = false;
                                    questionView = null;
                                }
                            });

                            // Clears the container first, dropping any reply form moved into it,
                            // so the prompt shows alone.
                            mFormContainer.removeAllViews();
                            questionView.setBackground(SpacesApp.d(R.drawable.comment_form_in_list));
                            questionView.setPadding(0, Toolkit.dpToPx(5), 0, Toolkit.dpToPx(5));
                            mFormContainer.addView(questionView);
                        } else {
                            // Other types open the complain URL directly.
                            MainActivity.redirectOnClick(widget, model.getComplainUrl());
                        }
                    }

                    // Draws the link in the link colour without an underline.
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                        ds.setColor(SpacesApp.c(R.color.link));
                    }
                },
                    linkStart,
                builder.length(),
                    33
            );

            // Without LinkMovementMethod, the ClickableSpan would not receive taps.
            mAfterDislikeView.setMovementMethod(LinkMovementMethod.getInstance());
            mAfterDislikeView.setText(spanText);
            mAfterDislikeView.setVisibility(VISIBLE);
        }
        else {
            mAfterDislikeView.setVisibility(GONE);
        }
    }

    /**
     * Compact rendering: the whole card opens the comment's URL, and the text view is made
     * non-focusable and non-clickable so it does not consume taps meant for mAll.
     */
    private void renderLight(CommentModel model) {
        setBackground(SpacesApp.d(R.drawable.comment_light));
        mAll.setFocusable(true);
        mAll.setClickable(true);

        mAll.setOnClickListener((v) -> {
            MainActivity.redirectOnClick(v, model.getURL());
        });

        commentTextView.setFocusable(false);
        commentTextView.setClickable(false);

        mCommentFooter.setVisibility(GONE);
        mAuthorContainer.setVisibility(GONE);

        // Reply details use the outside reply-info view here, and no toggle for the quoted text is
        // attached.
        if (!TextUtils.isEmpty(model.getReplyUserName())) {
            replyInfoOutsideView.setText(
                    Html.fromHtml(
                            SpacesApp.s(
                                    model.userIsFemale() ? R.string.reply_from_female : R.string.reply_from_male,
                                    model.getReplyUserName()
                            )
                    )
            );
            replyInfoOutsideView.setVisibility(VISIBLE);

            if (model.getReplyAttachments().size() > 0) {
                mMainReplyAttachContainer.setVisibility(VISIBLE);
                mMainReplyAttachContainer.removeAllViews();

                AttachmentsWrapper replyAttachmentWrapper = model.getReplyAttachmentsView(getContext());
                Toolkit.deleteViewFromParent(replyAttachmentWrapper);
                mMainReplyAttachContainer.addView(replyAttachmentWrapper);
            }
            else {
                mMainReplyAttachContainer.setVisibility(GONE);
            }
        }
        else {
            replyInfoOutsideView.setVisibility(GONE);
        }

        // Text rules mirror the list form, but a hidden comment shows only the notice (plain text,
        // not parsed as HTML), and the generic notice is chosen when getHiddenBy() equals the
        // empty string.
        if (model.isUserBlocked()) {
            commentTextView.setText(SpacesApp.s(R.string.comment_hidden));
            commentTextView.setTextColor(SpacesApp.c(R.color.channel));
        }
        else {
            if (model.isHidden()) {
                if (!"".equals(model.getHiddenBy())) {
                    commentTextView.setText(SpacesApp.s(R.string.comment_hidden_by_user, model.getHiddenBy()));
                    commentTextView.setTextColor(SpacesApp.c(R.color.channel));
                }
                else {
                    commentTextView.setText(SpacesApp.s(R.string.comment_hidden));
                    commentTextView.setTextColor(SpacesApp.c(R.color.channel));
                }
            }
            else {
                if (!TextUtils.isEmpty(model.getText())) {
                    CharSequence text = Toolkit.prepareTextForView(model.getText(), commentTextView);
                    commentTextView.setText(text);
                    commentTextView.setTextColor(SpacesApp.c(R.color.comment_light_text));
                }
                else {
                    commentTextView.setVisibility(GONE);
                }
            }
        }

        if (model.getAttachments().size() > 0) {
            mMainAttachContainer.setVisibility(VISIBLE);
            mMainAttachContainer.removeAllViews();

            AttachmentsWrapper attachmentWrapper = model.getAttachmentsView(getContext());
            Toolkit.deleteViewFromParent(attachmentWrapper);
            mMainAttachContainer.addView(attachmentWrapper);
        }
    }

    /**
     * Picks the counter colour by sign: for example, -3 gives the dislike colour, 2 gives the like
     * colour and 0 the neutral action bar colour.
     */
    private ColorStateList getCounterColor(int votingCounter) {
        int textColor = votingCounter < 0 ? R.color.action_bar_dislike : votingCounter > 0 ? R.color.action_bar_like : R.color.action_bar;
        return AppCompatResources.getColorStateList(SpacesApp.getInstance(), textColor);
    }

    /**
     * Must be called before the controller-backed actions can do anything; until then their
     * listeners find mController null.
     */
    public void setController(CommentsController controller) {
        mController = controller;
    }

    /**
     * Also installs the listener on the date view, so a tap on the date runs the same listener as
     * a tap on the row.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
        dateView.setOnClickListener(l);
    }
}
