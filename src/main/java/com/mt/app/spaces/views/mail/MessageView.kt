/*
 * Renders one mail message as a chat bubble. The layout is inflated once in the constructor, and
 * setModel fills it with the talker, the text, any attachment, share or nested reply views, the
 * time and the status icons, then places the bubble left or right depending on whether the message
 * was received. The text view is made non-clickable, so onTouchEvent hit-tests the text itself and
 * sends taps to its ClickableSpans. thisIsTextareaReply must be called before setModel to get the
 * compact reply form. setRootMargin reads the model, so it needs setModel to have run first.
 */
package com.mt.app.spaces.views.mail

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Selection
import android.text.Spannable
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.mail.MessageModel
import com.mt.app.spaces.views.author.AuthorUserView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.UpdateDrawableTextView

import java.lang.ref.WeakReference

import pl.droidsonroids.gif.GifDrawable

/**
 * The layout is inflated with this view as its root, so the views looked up below are children of
 * this RelativeLayout, and the layout rules set in setModel refer to their ids.
 */
class MessageView(context: Context) : RelativeLayout(context) {
    private lateinit var mAll: RelativeLayout
    private lateinit var mMessageContainer: RelativeLayout
    private lateinit var talkerView: AuthorUserView
    private lateinit var textView: UpdateDrawableTextView
    private lateinit var objectsContainer: LinearLayout
    private lateinit var timeContainer: LinearLayout
    private lateinit var timeView: TextView
    private lateinit var statusImage: AppCompatImageView
    private lateinit var readImage: AppCompatImageView
    private lateinit var moreDetailsButton: ButtonView

    /**
     * Stays null until setModel runs. In textarea reply mode it holds a clone of the model rather
     * than the model passed in. Most code below dereferences it with !!.
     */
    private var mMessage: MessageModel? = null
    /**
     * Set only by thisIsTextareaReply and never cleared. It makes setModel clone the model, skip
     * all object views, use the reply background and wrap the width.
     */
    private var isTextareaReply = false

    /**
     * Is an empty string when the model has no talker, so the click callback always receives a
     * non-null name.
     */
    private var talker = ""
    /**
     * The view holds the listener only weakly, so it does not keep the listener alive. Once the
     * listener is collected or set to null, talker clicks do nothing.
     */
    private var talkerClickListener = WeakReference<TalkerClickListener?>(null)

    init {
        LayoutInflater.from(context).inflate(R.layout.message_view, this, true)

        mAll = findViewById(R.id.all)
        mMessageContainer = findViewById(R.id.message)
        talkerView = findViewById(R.id.talker)
        talkerView.removeLeftPadding()
        // The lambda reads talker when the click happens, so it always reports the name from the
        // latest setModel call.
        talkerView.clickAction = {
            talkerClickListener.get()?.onTalkerClick(talker)
        }
        textView = findViewById(R.id.text)
        // With clicks off, touches on the text reach MessageView.onTouchEvent, which handles links
        // itself.
        textView.isClickable = false
        textView.isLongClickable = false
        objectsContainer = findViewById(R.id.objects_container)
        timeContainer = findViewById(R.id.time_container)
        timeView = findViewById(R.id.time)
        statusImage = findViewById(R.id.status)
        readImage = findViewById(R.id.read_status)

        moreDetailsButton = findViewById(R.id.more_details)
        moreDetailsButton.setTextSize(R.dimen.subtitle_text_size)
        moreDetailsButton.setTextColor(R.color.blue_to_black)
        moreDetailsButton.makeThinner()

        // The four drawables live in the companion object and are shared by every instance. Only
        // readDrawable is checked, which works because all four are assigned together here.
        if (readDrawable == null) {
            readDrawable = SpacesApp.d(R.drawable.ic_delread)
            deliveredDrawable = SpacesApp.d(R.drawable.ic_delivered)
            errorDrawable = SpacesApp.d(R.drawable.ic_msg_error)
            favDrawable = SpacesApp.d(R.drawable.ic_fav)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.action

        var span: ClickableSpan? = null
        val str: CharSequence = textView.text
        val buffer: Spannable? = if (str is Spannable) {
            str
        } else {
            null
        }

        if (buffer != null && mMessage != null
            && event.x > mAll.left + mMessageContainer.left + textView.left && event.x < mAll.left + mMessageContainer.left + textView.right
            && event.y > textView.top && event.y < textView.bottom
        ) {
            // The event is in this view's coordinates, and the text sits inside mMessageContainer
            // inside mAll, so their left offsets are subtracted. For example, with mAll.left=0,
            // container left=16 and text left=8, an event.x of 100 becomes x=76. The vertical
            // check and y use textView.top directly.
            val x = event.x - mMessageContainer.left - textView.left - mAll.left
            val y = event.y - textView.top

            // getOffsetForPosition gives the character under the point, and getSpans(offset,
            // offset) returns the spans that cover that one offset. Only the first span found is
            // used.
            val offset = textView.getOffsetForPosition(x, y)

            val link: Array<ClickableSpan> =
                buffer.getSpans(offset, offset, ClickableSpan::class.java)
            if (link.isNotEmpty()) {
                span = link[0]
                // ACTION_UP fires the link and ACTION_DOWN highlights it through the selection.
                // Other actions such as MOVE are consumed without any effect. Returning true keeps
                // the rest of the gesture coming to this view.
                if (action == MotionEvent.ACTION_UP) {
                    span.onClick(this)
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(
                        buffer,
                        buffer.getSpanStart(span),
                        buffer.getSpanEnd(span)
                    )
                }
                return true
            }
        }

        // Touches outside the text bounds, or on text that is not a link, get the default
        // RelativeLayout handling.
        return super.onTouchEvent(event)
    }

    fun setModel(model: MessageModel) {
        talker = model.mTalker?.name ?: ""
        // If cloneOrNull gives null, mMessage becomes null and the method returns before any view
        // is updated. The single-line preparedText is written only to the copy, so the caller's
        // model is left unchanged.
        if (isTextareaReply) {
            val modelCopy = model.cloneOrNull() as MessageModel?
            mMessage = modelCopy
            if (modelCopy == null) return
            modelCopy.preparedText = modelCopy.getSingleLineText(textView)
        } else {
            mMessage = model
        }

        // When needTalker is true, mTalker must be non-null, because of the !! below.
        if (model.needTalker()) {
            talkerView.setModel(model.mTalker!!)
            talkerView.visibility = VISIBLE
            textView.setPadding(Toolkit.dpToPx(4), 0, 0, 0)
        } else {
            talkerView.visibility = GONE
            textView.setPadding(0, 0, 0, 0)
        }

        if (!TextUtils.isEmpty(model.getFullText())) {
            moreDetailsButton.visibility = VISIBLE
            // The listener captures the model passed in, not the clone. A tap swaps in the full
            // prepared text and hides the button, so the full text is shown at most once per
            // setModel.
            moreDetailsButton.setOnClickListener {
                val text = Toolkit.prepareTextForView(model.getPreparedFullText(textView), textView)
                textView.setText(text, TextView.BufferType.SPANNABLE)
                moreDetailsButton.visibility = GONE
            }
        } else {
            moreDetailsButton.visibility = GONE
        }

        objectsContainer.layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).also {
            // This depends on the button's visibility, which is set just above. If the two were
            // reordered, the objects could anchor to the wrong view.
            if (moreDetailsButton.visibility == VISIBLE) {
                it.addRule(BELOW, R.id.more_details)
            } else {
                it.addRule(BELOW, R.id.text)
            }
        }
        // The view can be given another model, so views from the previous model are removed first.
        objectsContainer.removeAllViews()

        var hasObjects = false
        // Both attachment lists must be non-null here. In reply mode no attachment, share or reply
        // views are added.
        if (
            !isTextareaReply &&
            (mMessage!!.attachments!!.isNotEmpty() || mMessage!!.externalAttachmentList!!.isNotEmpty())
        ) {
            hasObjects = true

            val attachmentsView = mMessage!!.getAttachmentsView(context)
            // Android throws if a view that already has a parent is added again, so the view is
            // detached first.
            Toolkit.deleteViewFromParent(attachmentsView)
            objectsContainer.addView(
                attachmentsView,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
        }
        if (!isTextareaReply && mMessage?.shareModel != null) {
            hasObjects = true

            mMessage!!.getShareView(context).also {
                Toolkit.deleteViewFromParent(it)
                objectsContainer.addView(it)
            }
        }
        if (!isTextareaReply && mMessage?.reply != null) {
            hasObjects = true

            // The nested reply is drawn by a new MessageView in normal mode, so a reply that
            // itself has a reply recurses further.
            MessageView(context).also {
                val replyModel: MessageModel = mMessage!!.reply!!
                it.setModel(replyModel)
                Toolkit.deleteViewFromParent(it)
                objectsContainer.addView(it)
            }
        }

        // getText must be non-null. An empty result hides the text view, so the other views' rules
        // that point to R.id.text then anchor to a gone view.
        val text = Toolkit.prepareTextForView(mMessage!!.getText()!!, textView)
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text, TextView.BufferType.SPANNABLE)
            textView.visibility = VISIBLE
        } else {
            textView.visibility = GONE
        }

        // Placement of the time depends on measured widths, so it is done after layout
        timeContainer.post {
            // The callback runs after this method ends, so it sees the RIGHT_OF placement from the
            // !hasObjects block below and may replace it. With objects, the time goes under them
            // and lines up with whichever of the objects or the text is wider.
            if (hasObjects) {
                timeContainer.layoutParams = LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
                ).also {
                    it.addRule(BELOW, R.id.objects_container)

                    if (objectsContainer.width > textView.width) {
                        it.addRule(ALIGN_RIGHT, R.id.objects_container)
                    } else {
                        it.addRule(ALIGN_RIGHT, R.id.text)
                    }
                    it.setMargins(Toolkit.dpToPx(4), Toolkit.dpToPx(4), 0, 0)
                }
            } else {
                val lineCountTime = timeView.lineCount
                // The time moves under the text if it does not fit beside it, wraps onto several
                // lines, or is narrower than readImage's right edge. For example, with a container
                // width of 300, a text width of 250 and a time width of 60, the 50 px free is less
                // than 60, so the time moves down.
                if (
                    mMessageContainer.width - textView.width < timeContainer.width ||
                    lineCountTime > 1 ||
                    timeContainer.width < readImage.right
                ) {
                    timeContainer.layoutParams = LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT
                    ).also {
                        it.addRule(BELOW, R.id.text)
                        it.addRule(ALIGN_RIGHT, R.id.text)
                        it.setMargins(Toolkit.dpToPx(4), Toolkit.dpToPx(4), 0, 0)
                    }
                }
            }
        }

        objectsContainer.visibility = if (hasObjects) VISIBLE else GONE

        // An outgoing message that is still sending shows no time.
        if (!mMessage!!.isReceived && mMessage?.isSending == true) {
            timeView.visibility = GONE
        } else {
            timeView.text = mMessage!!.getDateString()
            timeView.visibility = VISIBLE
        }

        if (!hasObjects) {
            // Starting placement: the time sits right of the text on its bottom line. The posted
            // callback may move it after measuring.
            timeContainer.layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).also {
                it.addRule(ALIGN_BOTTOM, R.id.text)
                it.addRule(RIGHT_OF, R.id.text)
                it.setMargins(Toolkit.dpToPx(4), Toolkit.dpToPx(4), 0, 0)
            }
        }

        // Reply bubbles share one background whatever the direction. Otherwise received and sent
        // messages get different backgrounds.
        mMessageContainer.background =
            if (mMessage!!.isReceived) {
                if (mMessage!!.isReply || isTextareaReply) {
                    SpacesApp.d(R.drawable.message_reply_background)
                } else {
                    SpacesApp.d(R.drawable.mail_message_background)
                }
            } else {
                if (mMessage!!.isReply || isTextareaReply) {
                    SpacesApp.d(R.drawable.message_reply_background)
                } else {
                    SpacesApp.d(R.drawable.mail_my_message_background)
                }
            }

        mMessageContainer.layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).also {
            // Replies get no alignment rule and so stay at the start. Normal messages go to the
            // left when received and to the right when sent.
            if (!isTextareaReply) {
                if (!mMessage!!.isReply) {
                    if (mMessage!!.isReceived)
                        it.addRule(ALIGN_PARENT_LEFT)
                    else
                        it.addRule(ALIGN_PARENT_RIGHT)
                }
            }
        }

        // The read mark is hidden for replies and only when a message is both unread and sending.
        // Otherwise it is shown, with the delivered icon when unread and the read icon when read.
        if (!mMessage!!.isReply && !isTextareaReply && (!mMessage!!.isUnread || !mMessage!!.isSending)) {
            readImage.setImageDrawable(if (mMessage!!.isUnread) deliveredDrawable else readDrawable)
            readImage.visibility = VISIBLE
        } else {
            readImage.visibility = GONE
        }

        // Replies wrap their content, while normal messages span the full width so the left or
        // right alignment has room to work.
        mAll.layoutParams = (if (isTextareaReply || mMessage!!.isReply) {
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        } else {
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        })

        statusImage.also {
            // Priority is favorite, then sending, then error. With none of these, the icon is
            // hidden and the return ends setModel, which is safe only because this block is the
            // last step.
            when {
                mMessage?.isFavorite == true -> {
                    it.setImageDrawable(favDrawable)
                }
                mMessage?.isSending == true -> {
                    it.setImageDrawable(
                        GifDrawable(SpacesApp.getInstance().assets, "spinner2.gif").mutate().also{ r -> r.setBounds(0, 0, Toolkit.dpToPx(20), Toolkit.dpToPx(20)) }
                    )
                }
                mMessage!!.isError -> {
                    it.setImageDrawable(errorDrawable)
                }
                else -> {
                    it.visibility = GONE
                    return
                }
            }

            it.visibility = VISIBLE
            // The 20 dp status icon sits on the outer side of the bubble, next to its bottom edge:
            // right of a received bubble, left of a sent one.
            it.layoutParams = LayoutParams(Toolkit.dpToPx(20), Toolkit.dpToPx(20)).also { statusLayout ->
                if (mMessage!!.isReceived) {
                    statusLayout.addRule(RIGHT_OF, R.id.message)
                    statusLayout.marginStart = Toolkit.dpToPx(4)
                } else {
                    statusLayout.addRule(LEFT_OF, R.id.message)
                    statusLayout.marginEnd = Toolkit.dpToPx(4)
                }
                statusLayout.bottomMargin = Toolkit.dpToPx(2)
                statusLayout.addRule(ALIGN_BOTTOM, R.id.message)
            }
        }
    }

    /**
     * Adds padding in dp on the side away from the bubble: right padding for received messages and
     * left padding for sent ones. It throws if setModel has not run yet.
     */
    fun setRootMargin(margin: Int) {
        if (mMessage!!.isReceived)
            setPadding(0, 0, Toolkit.dpToPx(margin), 0)
        else
            setPadding(Toolkit.dpToPx(margin), 0, 0, 0)
    }

    interface TalkerClickListener {
        fun onTalkerClick(talker: String)
    }

    fun setTalkerClickListener(listener: TalkerClickListener?) {
        talkerClickListener = WeakReference(listener)
    }

    /**
     * Has effect only if called before setModel, and cannot be undone.
     */
    fun thisIsTextareaReply() {
        isTextareaReply = true
    }

    companion object {
        private var deliveredDrawable: Drawable? = null
        private var readDrawable: Drawable? = null
        private var errorDrawable: Drawable? = null
        private var favDrawable: Drawable? = null
    }
}
