package com.mt.app.spaces.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.ThreadPool;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.models.mail.ContactModel;
import com.mt.app.spaces.models.mail.MessageModel;

/**
 * A contact list row that is drawn by hand. The avatar is the only child view; name, date, last
 * message and unread count are `StaticLayout`s painted in `onDraw`.
 */
public class ContactView extends ModelView implements ContactModel.OnContactStateChangedListener {
    /**
     * The drawables, paints and left offsets are static. They are shared by every row and filled
     * once by the first constructor.
     */
    private static Drawable onlineDrawable;
    private static Drawable offlineDrawable;
    private static Drawable emailDrawable;
    private static Drawable sentDrawable;
    private static Drawable divider;
    private static TextPaint textPaint;
    private static TextPaint namePaint;
    private static TextPaint nameBlockedPaint;
    private static TextPaint datePaint;
    private static Paint unreadOutBgPaint;

    private static Paint unreadInBgPaint;
    private static Paint unreadInLinePaint;
    private static Paint unreadInCirclePaint;
    private static TextPaint unreadInTextPaint;

    private static final int MIN_TEXT_WIDTH = Toolkit.dp(12);

    private static final int MARGIN_TOP = Toolkit.dp(12);
    private static final int MARGIN_BOTTOM = Toolkit.dp(12);
    private static final int MARGIN_LEFT = Toolkit.dp(8);
    private static final int MARGIN_RIGHT = Toolkit.dp(8);
    private static final int MARGIN_MESSAGE_LEFT = Toolkit.dp(4);
    private static final int MARGIN_MESSAGE_RIGHT = Toolkit.dp(4);
    private static final int TEXTS_SPACE = Toolkit.dp(4);
    /**
     * Half of `TEXTS_SPACE`, truncated to an int. It pads the unread background above the date and
     * below the message.
     */
    private static final int HALF_TEXTS_SPACE = (int) (0.5 * TEXTS_SPACE);
    private static final int ICONS_SIZE = Toolkit.dpToPx(14);
    private static final int ICONS_MARGIN = Toolkit.dp(4);
    private static final float UNREAD_LINE_WIDTH = Toolkit.dp(4);
    private static final int UNREAD_RADIUS = Toolkit.dp(12);



    private static int littleAvatarMeasureSpec;
    private static int avatarSize;
    private static int mNameLeft;
    private static int mMessageLeft;

    private AvatarView mAvatarView;
    private StaticLayout mNameLayout;
    private StaticLayout mDateLayout;
    private StaticLayout mMessageLayout;
    private StaticLayout mNewLayout;

    private float mAvatarTop;
    private float mDateLeft;
    private float mNameTop;
    private float mDateTop;
    private float mMessageTop;
    private float mNewCountTop;

    private ContactModel mContact;
    private MessageModel mLastMessage;

    private int mTextsHeight;

    private boolean messageInLayout = false;

    private boolean mReceived;
    private boolean mUnread;

    private RectF unreadRect;

    public ContactView(Context context) {
        super(context);

        mAvatarView = new AvatarView(getContext());
        addView(mAvatarView);

        // Only the first instance gets here. `updateTextSize` needs `textPaint`, so it must not be
        // called before any `ContactView` has been constructed.
        if (onlineDrawable == null) {
            onlineDrawable = getResources().getDrawable(R.drawable.ic_online);
            // The bounds are anchored at 0,0. `onDraw` positions each icon by translating the
            // canvas.
            setDrawableBounds(onlineDrawable, 0, 0, ICONS_SIZE, ICONS_SIZE);
            offlineDrawable = getResources().getDrawable(R.drawable.ic_offline);
            setDrawableBounds(offlineDrawable, 0, 0, ICONS_SIZE, ICONS_SIZE);
            emailDrawable = getResources().getDrawable(R.drawable.ic_email);
            setDrawableBounds(emailDrawable, 0, 0, ICONS_SIZE, ICONS_SIZE);
            sentDrawable = getResources().getDrawable(R.drawable.ic_sent);
            setDrawableBounds(sentDrawable, 0, 0, ICONS_SIZE, ICONS_SIZE);
            divider = getResources().getDrawable(R.drawable.list_divider);

            avatarSize = (int) getResources().getDimension(R.dimen.little_avatar);
            littleAvatarMeasureSpec = View.MeasureSpec.makeMeasureSpec(avatarSize, View.MeasureSpec.EXACTLY);

            Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
            int nameColor = getResources().getColor(R.color.text_color);
            int nameSize = Toolkit.dp(14);
            int dateColor = getResources().getColor(R.color.service_color);
            int dateSize = Toolkit.dp(11);
            int unreadCircleSize = Toolkit.dp(11);

            namePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            namePaint.setTextSize(nameSize);
            namePaint.setColor(nameColor);
            namePaint.setTypeface(typeface);

            nameBlockedPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            nameBlockedPaint.setTextSize(nameSize);
            nameBlockedPaint.setColor(nameColor);
            nameBlockedPaint.setStrikeThruText(true);
            nameBlockedPaint.setTypeface(typeface);

            datePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            datePaint.setTextSize(dateSize);
            datePaint.setColor(dateColor);

            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.linkColor = nameColor;
            textPaint.setColor(nameColor);

            unreadInTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            unreadInTextPaint.setTextSize(unreadCircleSize);
            unreadInTextPaint.setColor(Color.WHITE);

            unreadOutBgPaint = new Paint();
            unreadOutBgPaint.setColor(getResources().getColor(R.color.contact_view_unread_out_bg));

            unreadInBgPaint = new Paint();
            unreadInBgPaint.setColor(getResources().getColor(R.color.contact_view_unread_in_bg));

            unreadInLinePaint = new Paint();
            unreadInLinePaint.setColor(getResources().getColor(R.color.contact_view_unread_in_line));

            unreadInCirclePaint = new Paint();
            unreadInCirclePaint.setColor(getResources().getColor(R.color.contact_view_unread_in_circle));

            // The name starts `ICONS_SIZE + ICONS_MARGIN` further right than the status icon.
            // `onDraw` translates back by that amount, so the icon lands `ICONS_MARGIN` right of
            // the avatar.
            mMessageLeft = MARGIN_LEFT + avatarSize + ICONS_MARGIN + MARGIN_MESSAGE_LEFT;
            mNameLeft = MARGIN_LEFT + avatarSize + ICONS_SIZE + ICONS_MARGIN + ICONS_MARGIN;

            updateTextSize();
        }

        unreadRect = new RectF();

        // needed for onDraw to be called
        setWillNotDraw(false);
    }

    /**
     * This changes the shared paint for every row. Layouts that are already built keep the old
     * metrics until `buildLayout` runs again.
     */
    public static void updateTextSize() {
        int textSize = Toolkit.dpToPx(SpacesApp.getInstance().getTextSize());
        textPaint.setTextSize(textSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // check last message for contact
        boolean isLastMessageIncoming = (mLastMessage == null || mLastMessage.isReceived());

        // measure avatar
        mAvatarView.measure(littleAvatarMeasureSpec, littleAvatarMeasureSpec);

        // This precondition requires `setAuthor` to have built the name, message and date layouts.
        // For an incoming message the date sits on the name line. For an outgoing one the date
        // gets its own line and extra spacing.
        mTextsHeight = mNameLayout.getHeight() + mMessageLayout.getHeight() + TEXTS_SPACE;
        if (!isLastMessageIncoming) {
            mTextsHeight += mDateLayout.getHeight() + TEXTS_SPACE + TEXTS_SPACE;
        }

        // get view height
        int height = Math.max(avatarSize, mTextsHeight) + MARGIN_TOP + MARGIN_BOTTOM;

        // calculate coordinates for texts
        double margin = 0.5 * (height - MARGIN_TOP - MARGIN_BOTTOM - mTextsHeight);
        mNameTop = (float) (MARGIN_TOP + margin);
        mMessageTop = mNameTop + mNameLayout.getHeight() + TEXTS_SPACE;
        if (isLastMessageIncoming) {
            // This lines up the date's baseline with the name's first baseline, even though the
            // date uses a smaller font.
            int nameBaseline = mNameLayout.getLineBaseline(0);
            int dateBaseline = mDateLayout.getLineBaseline(0);

            int widthName = (int) Toolkit.getMaxLineWidth(mNameLayout);
            // The date follows the name's drawn width, not the full layout width, so it sits right
            // after an ellipsized name.
            mDateLeft = mNameLeft + widthName + ICONS_MARGIN;
            mDateTop = mNameTop + nameBaseline - dateBaseline;
        } else {
            mDateLeft = mNameLeft + ICONS_MARGIN;
            mDateTop = mNameTop + mNameLayout.getHeight() + TEXTS_SPACE;
            mMessageTop += mDateLayout.getHeight() + TEXTS_SPACE;
        }

        // calculate coordinates for avatar
        margin = 0.5 * (height - MARGIN_TOP - MARGIN_BOTTOM - mAvatarView.getMeasuredHeight());
        // This centers the avatar vertically, truncating the offset to an int.
        mAvatarTop = MARGIN_TOP + (int) margin;

        //set measured values
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), height);

        // calculate background rect parameters
        unreadRect.set(mMessageLeft - MARGIN_MESSAGE_LEFT, mDateTop - HALF_TEXTS_SPACE, getMeasuredWidth() - MARGIN_MESSAGE_RIGHT, mMessageTop + mMessageLayout.getHeight() + HALF_TEXTS_SPACE);

        mNewCountTop = (float) (0.5 * height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Nothing is laid out until a contact is set.
        if (mContact == null) {
            return;
        }

        mAvatarView.layout(MARGIN_LEFT, (int) mAvatarTop, MARGIN_LEFT + mAvatarView.getMeasuredWidth(), (int) mAvatarTop + mAvatarView.getMeasuredHeight());

        // A size change means the width is now known, so the text layouts are rebuilt for it.
        if (changed) {
            buildLayout();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mContact == null) {
            return;
        }

        // An unread outgoing message gets a rounded box behind date and message. Unread incoming
        // rows get a full fill plus a strip on the left edge.
        if (mUnread) {
            if (!mReceived) {
                canvas.drawRoundRect(unreadRect, 10, 10, unreadOutBgPaint);
            } else {
                canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), unreadInBgPaint);
                canvas.drawRect(0, 0, UNREAD_LINE_WIDTH, getMeasuredHeight(), unreadInLinePaint);
            }
        }

        // draw avatar
        drawChild(canvas, mAvatarView, getDrawingTime());

        canvas.save();
        canvas.translate(mNameLeft, mNameTop);
        mNameLayout.draw(canvas);
        // This moves back by icon size plus margin, so the status icon is drawn left of the name
        // on the same top line.
        canvas.translate(-ICONS_MARGIN - ICONS_SIZE, 0);
        if (mContact.isExternal()) {
            emailDrawable.draw(canvas);
        } else {
            if (mContact.isOnline()) {
                onlineDrawable.draw(canvas);
            } else {
                offlineDrawable.draw(canvas);
            }
        }
        canvas.restore();

        // draw "sent" icon for outgoing messages
        if (!mReceived) {
            canvas.save();
            // The sent icon sits immediately left of the date.
            canvas.translate(mDateLeft - ICONS_MARGIN - ICONS_SIZE, mDateTop);
            sentDrawable.draw(canvas);
            canvas.restore();
        }

        // draw date
        canvas.save();
        canvas.translate(mDateLeft, mDateTop);
        mDateLayout.draw(canvas);
        canvas.restore();

        canvas.save();
        canvas.translate(mMessageLeft, mMessageTop);
        mMessageLayout.draw(canvas);
        canvas.translate(-ICONS_MARGIN - ICONS_SIZE, 0);
        canvas.restore();

        // `mNewLayout` is never cleared once built, so the count check keeps a stale badge from
        // showing after the count drops to 0.
        if (mLastMessage != null && mContact.getNewCnt() > 0 && mNewLayout != null) {
            canvas.drawCircle(getMeasuredWidth() - UNREAD_RADIUS - ICONS_MARGIN, mNewCountTop, UNREAD_RADIUS, unreadInCirclePaint);

            // This centers the count text horizontally on the circle's center.
            double x = (getMeasuredWidth() - UNREAD_RADIUS - ICONS_MARGIN) - 0.5 * Toolkit.getMaxLineWidth(mNewLayout);
            double y = mNewCountTop - 0.5 * mNewLayout.getHeight();
            canvas.save();
            canvas.translate((int) x, (int) y);
            mNewLayout.draw(canvas);
            canvas.restore();
        }

        // The divider spans the full width, with its intrinsic height, along the bottom edge.
        divider.setBounds(0, getMeasuredHeight() - divider.getIntrinsicHeight(), getMeasuredWidth(), getMeasuredHeight());
        divider.draw(canvas);
    }

    /**
     * A null contact is ignored, and the row keeps showing the previous one.
     */
    public void setAuthor(ContactModel contactModel) {
        if (contactModel == null) {
            return;
        }

        // The listener is dropped from the old contact first, so a reused row stops reacting to a
        // contact it no longer shows.
        if (mContact != null) {
            mContact.removeOnContactStateChangedListener(this);
        }

        mContact = contactModel;
        mContact.addOnContactStateChangedListener(this);
        onSetContact();
    }

    private void onSetContact() {
        mLastMessage = mContact.getLastMessage();
        mReceived = (mLastMessage == null || mLastMessage.isReceived());
        // This requires a last message. The row counts as unread when there are new messages, or
        // when our own last sent message is still unread.
        mUnread = ( (mLastMessage != null) && (mContact.getNewCnt() > 0 || ((mLastMessage.isUnread()) && (!mReceived)) )  );

        mAvatarView.setOnline(mContact.isOnline());
        mAvatarView.setTag(mContact);

        // `false` means the message text is being built in the background. That task requests
        // layout itself when done.
        if (buildLayout()) {
            requestLayout();
        }
    }

    /**
     * This is synchronized because it is called both from `buildLayout` and from the `ThreadPool`
     * task. Non-forced calls never replace a layout already set, so a background result that
     * arrives first is not overwritten by the placeholder.
     */
    synchronized void setMessageLayout(CharSequence content, int messageWidth, boolean force) {
        if (!messageInLayout || force) {
            mMessageLayout = new StaticLayout(content, textPaint, messageWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            messageInLayout = true;

            if (content instanceof Spanned) {
                ImageSpan[] spans = ((Spanned) content).getSpans(0, ((Spanned) content).length(), ImageSpan.class);

                for (ImageSpan it : spans) {
                    // This lets image spans invalidate this view when their drawables change.
                    it.getDrawable().setCallback(this);
                }
            }
        }
    }

    private boolean buildLayout() {
        boolean rebuild = true;

        // measure displayable text width
        int displayWidth = getMeasuredWidth();
        // Before the first measure the width is 0, so the shorter side of the display is used
        // instead.
        if (displayWidth == 0) {
            displayWidth = Math.min(Toolkit.displaySize.x, Toolkit.displaySize.y);
        }

        int dateWidth = 0;
        String dateString = Toolkit.ts2string(mContact.getMtime());
        // An incoming message's date shares the name line, so its width is measured first and
        // subtracted from the name's width.
        if (mReceived) {
            mDateLayout = new StaticLayout(dateString, datePaint, displayWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            dateWidth = (int) Toolkit.getMaxLineWidth(mDateLayout);
        }

        messageInLayout = false;

        // create name layout
        int nameWidth = displayWidth - mNameLeft - MARGIN_LEFT - MARGIN_RIGHT;
        if (mReceived) {
            nameWidth -= dateWidth;
        } else {
            nameWidth -= MARGIN_RIGHT + ICONS_SIZE + ICONS_SIZE + ICONS_MARGIN;
        }
        TextPaint namePaint = mContact.isBlocked() ? nameBlockedPaint : ContactView.namePaint;
        // The width is clamped so the `StaticLayout` always gets a positive width, even on a
        // narrow row.
        nameWidth = Math.max(MIN_TEXT_WIDTH, nameWidth);
        CharSequence contactName = TextUtils.ellipsize(Html.fromHtml(mContact.getName()), namePaint, nameWidth, TextUtils.TruncateAt.END);
        mNameLayout = new StaticLayout(contactName, namePaint, nameWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);

        // create date layout for an outgoing message
        if (!mReceived) {
            // An outgoing message's date goes on its own line, using the name width.
            mDateLayout = new StaticLayout(dateString, datePaint, nameWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        }

        // create message layout
        int messageWidth = Math.max(displayWidth - mMessageLeft - MARGIN_RIGHT - MARGIN_MESSAGE_RIGHT, MIN_TEXT_WIDTH);

        SpannableStringBuilder messageFull = new SpannableStringBuilder();
        // Message text is ellipsized off the UI thread. With no last message, the list index 0 to
        // 4 picks a folder label, and any other value leaves the text empty.
        if (mLastMessage != null) {
            if (!TextUtils.isEmpty(mLastMessage.getText()) || !TextUtils.isEmpty(mLastMessage.getAttachmentsInfo())) {
                rebuild = false;
                ThreadPool.post(() -> {
                    CharSequence result = TextUtils.ellipsize(mLastMessage.getSingleLineText(), textPaint, messageWidth, TextUtils.TruncateAt.END);
                    setMessageLayout(result, messageWidth, true);
                    SpacesApp.runUI(this::requestLayout);
                });
            }
        } else {
            switch (mContact.getList()) {
                case 0: {
                    messageFull.append(getContext().getString(R.string.mail));
                    break;
                }

                case 1: {
                    messageFull.append(getContext().getString(R.string.favorite));
                    break;
                }

                case 2: {
                    messageFull.append(getContext().getString(R.string.spam));
                    break;
                }

                case 3: {
                    messageFull.append(getContext().getString(R.string.archive));
                    break;
                }

                case 4: {
                    messageFull.append(getContext().getString(R.string.garbage));
                    break;
                }
            }
        }
        Toolkit.clearStickers(messageFull);

        CharSequence result = TextUtils.ellipsize(messageFull, textPaint, messageWidth, TextUtils.TruncateAt.END);
        setMessageLayout(result, messageWidth, false);

        // The layout is as wide as the badge circle's diameter.
        if (mContact.getNewCnt() > 0) {
            mNewLayout = new StaticLayout(Integer.toString(mContact.getNewCnt()), unreadInTextPaint, UNREAD_RADIUS * 2, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        }

        return rebuild;
    }

    @Override
    public void onContactStateChanged(ContactModel contact) {
        // Only changes to the contact currently shown matter. `post` defers the rebuild to the
        // view's message queue.
        if (mContact == contact) {
            post(this::onSetContact);
        }
    }

    public ImageView getAvatarView() {
        return mAvatarView;
    }
}
