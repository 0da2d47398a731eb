/*
 * Renders one chat message row and rebinds it to a ChatMessageModel through setModel. The
 * constructor inflates the layout once and caches every child view. setModel then picks one of
 * three layouts: a system notice, a received message with the other author's header, or the user's
 * own message with its own header. After that it adds attachments, a quiz-winner block, a
 * clickable room link and a "hidden message" notice. Visibilities, backgrounds and RelativeLayout
 * rules are set on both sides of most branches, so a later call for another model replaces what
 * the previous call left. chatTransfer is the only outward hook, fired from the room link.
 */
package com.mt.app.spaces.views.chat

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.text.HtmlCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.ChatActivity
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.ChatController
import com.mt.app.spaces.fragments.BanFragment
import com.mt.app.spaces.models.chat.ChatMessageModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.TextWithCaption
import com.mt.app.spaces.views.base.UpdateDrawableTextView
import java.io.IOException

/**
 * A LinearLayout whose single child is the inflated chat_message_view layout; all state lives in
 * the cached child views and in chatTransfer.
 */
class ChatMessageView(context: Context) : LinearLayout(context) {
    private val mAll: RelativeLayout
    private val headerContainer: RelativeLayout
    private val authorIcon: AppCompatImageView
    private val authorNameView: TextView
    private val flagView: AppCompatImageView
    private val dateView: TextView
    private val infoView: ButtonView
    private val myHeaderContainer: RelativeLayout
    private val myAuthorIcon: AppCompatImageView
    private val myAuthorNameView: TextView
    private val myFlagView: AppCompatImageView
    private val myDateView: TextView
    private val chatInfoView: TextView
    private val lockView: AppCompatImageView
    private val messageView: UpdateDrawableTextView
    private val attachContainer: LinearLayout
    private val contentContainer: LinearLayout
    private val hiddenInfo: TextView
    private val winnerContainer: LinearLayout
    private val winnerAvatar: CorneredImageView
    private val winnerAuthorIcon: AppCompatImageView
    private val winnerAuthorNameView: TextView
    private val winnerFlagView: AppCompatImageView
    private val winnerAnswersCntView: TextWithCaption
    private val winnerEarnedView: TextWithCaption
    private val winnerEarnedTotalView: TextWithCaption
    /**
     * Receives the room id and room name when the «room» link built in setModel is tapped; while
     * null, tapping the link does nothing.
     */
    var chatTransfer: ((Int?, String) -> Unit)? = null

    /**
     * Shows the info button at its natural size in the top-right corner. lockView and
     * contentContainer are laid out BELOW R.id.info, so this view's height also sets how far down
     * they start.
     */
    private fun showInfo() {
        infoView.visibility = View.VISIBLE
        val infoParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        infoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        infoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        infoView.layoutParams = infoParams
    }

    /**
     * Keeps the info button INVISIBLE rather than GONE, with a fixed size of 8 by 36 dp. It still
     * takes up space, so the BELOW R.id.info rules still push the lock and content down by 36 dp.
     */
    fun hideInfo() {
        infoView.visibility = View.INVISIBLE
        val infoParams = RelativeLayout.LayoutParams(Toolkit.dpToPx(8), Toolkit.dpToPx(36))
        infoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        infoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        infoView.layoutParams = infoParams
    }

    /**
     * Applies the model to every part of the row in a fixed order: background, header and content
     * anchoring, then message text, attachments, winner block, room link and hidden notice. The
     * later hidden step overrides visibilities set earlier, so it has to stay last.
     */
    fun setModel(model: ChatMessageModel) {
        mAll.contentDescription = model.name
        // Set when the message text, the winner block or the room link is shown; attachments never
        // set it. It decides contentContainer visibility and is read again later by the reveal
        // click.
        var haveContent = false
        // System notices have no header, info button or lock. Their text is the
        // chat_system_template filled with the name and preparedText, drawn in the inactive
        // colour.
        if (model.system) {
            mAll.background = (ColorDrawable(SpacesApp.c(R.color.chat_system_background)))
            headerContainer.visibility = View.GONE
            myHeaderContainer.visibility = View.GONE
            infoView.visibility = View.GONE
            lockView.visibility = View.GONE
            messageView.text = (HtmlCompat.fromHtml(SpacesApp.s(R.string.chat_system_template, model.name, model.preparedText), HtmlCompat.FROM_HTML_MODE_LEGACY))
            messageView.setTextColor(SpacesApp.c(R.color.inactive))
            messageView.visibility = View.VISIBLE
            haveContent = true
            // Centres the content vertically at the parent's left edge and drops BELOW and
            // LEFT_OF. The other branches remove CENTER_VERTICAL again, so a reused row does not
            // keep this anchoring.
            var clp = contentContainer.layoutParams as RelativeLayout.LayoutParams
            clp.addRule(RelativeLayout.CENTER_VERTICAL)
            clp.removeRule(RelativeLayout.BELOW)
            clp.removeRule(RelativeLayout.LEFT_OF)
            clp.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            contentContainer.layoutParams = clp
        } else {
            // Background priority for received messages: addressed to me (private gives warn,
            // otherwise reply colour), then znayko, then the plain message colour.
            if (model.isReceived) {
                if (model.dstType == ChatMessageModel.DST_TYPE.TO_ME) {
                    if (model.privateMessage) {
                        mAll.background = (ColorDrawable(SpacesApp.c(R.color.warn_background)))
                    } else {
                        mAll.background = (ColorDrawable(SpacesApp.c(R.color.chat_received_reply_background)))
                    }
                } else if (model.znayko) {
                    mAll.background = (ColorDrawable(SpacesApp.c(R.color.chat_znayko_background)))
                } else {
                    mAll.background = (ColorDrawable(SpacesApp.c(R.color.message_background)))
                }

                headerContainer.visibility = View.VISIBLE
                myHeaderContainer.visibility = View.GONE
                // The info button is offered only for messages that are in the chat, not from
                // znayko and not tagged with a room name. The dialog is built fresh on each tap
                // from the model captured here.
                if (!model.notInChat && !model.znayko && TextUtils.isEmpty(model.roomName)) {
                    infoView.setOnClickListener {
                        val infoPanel = ChatMessageInfoView(context, model)
                        val infoDialog = AlertDialog.Builder(context, R.style.Theme_Spaces_Dialog)
                                .setView(infoPanel)
                                .create()
                        // The link is disabled before redirecting, so a second tap on it cannot
                        // start another redirect. mysiteUrl must be non-null or the !! throws.
                        infoPanel.userLink.setOnClickListener {
                            infoPanel.userLink.isEnabled = false
                            MainActivity.redirectOnClick(it, model.mysiteUrl!!)
                            infoDialog.dismiss()
                        }
                        infoPanel.writeToUser.setOnClickListener {
                            val intent = Intent(
                                    SpacesApp.getInstance(),
                                    ContactsActivity::class.java
                            )
                            intent.putExtra("name", model.name)
                            context.startActivity(intent)
                            infoDialog.dismiss()
                        }

                        infoPanel.addToBlackList.setOnClickListener {
                            // The ban screen opens only when the context is an AppActivity. The
                            // dialog is dismissed either way.
                            val activity = (context as? AppActivity)
                            activity?.let { a ->
                                BanFragment.setupAndShow(
                                        a,
                                        model
                                )
                            }
                            infoDialog.dismiss()
                        }
                        infoPanel.complainModer.setOnClickListener {
                            ChatController.callModer(model.outerId)
                            infoDialog.dismiss()
                        }
                        infoPanel.hideMessage.setOnClickListener {
                            ChatController.hideMessage(model.outerId)
                            infoDialog.dismiss()
                        }
                        // The dialog closes first. The private answer opens only when the row sits
                        // in a ChatActivity.
                        infoPanel.answerPrivate.setOnClickListener {
                            infoDialog.dismiss()
                            (context as? ChatActivity)?.let { a ->
                                a.openAnswer(model.roomId, model, true)
                            }
                        }
                        infoDialog.show()
                    }
                    showInfo()
                } else {
                    hideInfo()
                }
                // onlineStatus must be non-null for received and own messages, or the !! throws.
                SpacesApp.loadPictureInView(model.onlineStatus!!.currentIcon, authorIcon)
                authorNameView.text = (model.name)
                // Tapping the author name broadcasts SET_REPLY_USER with the room id, user id and
                // name through Observation; this view does not handle it itself.
                authorNameView.setOnClickListener {
                    Observation.getInstance().post(
                            Observation.SET_REPLY_USER,
                            model.roomId, model.userId, model.name
                    )
                }
                if (model.country != null) {
                    // If loading the icon throws IOException, the trace is printed and the flag is
                    // still made visible, showing whatever drawable the view already held.
                    try {
                        flagView.setImageDrawable(model.country!!.getIconDrawable())
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    flagView.visibility = View.VISIBLE
                } else {
                    flagView.visibility = View.GONE
                }
                dateView.text = (model.date)
                if (model.privateMessage) {
                    lockView.visibility = View.VISIBLE
                } else {
                    lockView.visibility = View.GONE
                }
                // addRule replaces any earlier BELOW anchor, so the lock always sits under the
                // info button whether or not the lock is visible.
                var llp = lockView.layoutParams as RelativeLayout.LayoutParams
                llp.addRule(RelativeLayout.BELOW, R.id.info)
                lockView.layoutParams = llp
                // For private messages the content sits right of the lock and ALIGN_PARENT_LEFT is
                // removed. Otherwise RIGHT_OF is removed and the content is pinned left.
                // CENTER_VERTICAL is cleared in both cases to undo the system layout.
                var clp = contentContainer.layoutParams as RelativeLayout.LayoutParams
                if (model.privateMessage) {
                    clp.addRule(RelativeLayout.BELOW, R.id.info)
                    clp.addRule(RelativeLayout.RIGHT_OF, R.id.text_lock)
                    clp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                } else {
                    clp.addRule(RelativeLayout.BELOW, R.id.info)
                    clp.removeRule(RelativeLayout.RIGHT_OF)
                    clp.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }
                clp.removeRule(RelativeLayout.CENTER_VERTICAL)
                contentContainer.layoutParams = clp
            } else {
                // Own messages never get the info button. They use myHeaderContainer, so the
                // received header is hidden.
                hideInfo()
                mAll.background = (ColorDrawable(SpacesApp.c(R.color.message_my_background)))
                headerContainer.visibility = View.GONE
                myHeaderContainer.visibility = View.VISIBLE
                SpacesApp.loadPictureInView(model.onlineStatus!!.currentIcon, myAuthorIcon)
                myAuthorNameView.text = (model.name)
                if (model.country != null) {
                    try {
                        myFlagView.setImageDrawable(model.country!!.getIconDrawable())
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    myFlagView.visibility = View.VISIBLE
                } else {
                    myFlagView.visibility = View.GONE
                }
                myDateView.text = (model.date)
                hideInfo()

                if (model.privateMessage) {
                    lockView.visibility = View.VISIBLE
                } else {
                    lockView.visibility = View.GONE
                }
                var llp = lockView.layoutParams as RelativeLayout.LayoutParams
                llp.addRule(RelativeLayout.BELOW, R.id.info)
                lockView.layoutParams = llp
                var clp = contentContainer.layoutParams as RelativeLayout.LayoutParams
                if (model.privateMessage) {
                    clp.addRule(RelativeLayout.BELOW, R.id.info)
                    clp.addRule(RelativeLayout.RIGHT_OF, R.id.text_lock)
                    clp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                } else {
                    clp.addRule(RelativeLayout.BELOW, R.id.info)
                    clp.removeRule(RelativeLayout.RIGHT_OF)
                    clp.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }
                clp.removeRule(RelativeLayout.CENTER_VERTICAL)
                contentContainer.layoutParams = clp
            }
            // message must be non-null. The prepared text is built for messageView, the view it
            // will be shown in.
            val message = Toolkit.prepareTextForView(model.message!!, messageView)
            // The text view is hidden only when both the text and dstName are empty. Otherwise
            // dstName is prefixed, so dstName "nick" and message "hi" give "nick, hi", and an
            // empty dstName leaves just "hi".
            if (TextUtils.isEmpty(message) && TextUtils.isEmpty(model.dstName)) {
                messageView.visibility = View.GONE
            } else {
                messageView.text = (TextUtils.concat(
                        if (!TextUtils.isEmpty(model.dstName)) model.dstName + ", " else "",
                        message
                ))
                messageView.setTextColor(SpacesApp.c(R.color.colorBlack))
                messageView.visibility = View.VISIBLE
                haveContent = true
            }
        }
        // attachments must be non-null. The container is cleared and refilled on every bind. For
        // hidden messages it stays GONE until the reveal click.
        if (model.attachments!!.size > 0) {
            if (model.hidden) {
                attachContainer.visibility = View.GONE
            } else {
                attachContainer.visibility = View.VISIBLE
            }
            attachContainer.removeAllViews()
            val attachmentsWrapper = model.getAttachmentsView(context)
            // The wrapper comes from the model and may still be attached to a previous row.
            // Android allows one parent per view, so it is detached before addView.
            Toolkit.deleteViewFromParent(attachmentsWrapper)
            attachContainer.addView(attachmentsWrapper)
        } else {
            attachContainer.visibility = View.GONE
        }
        // The winner block appears only for znayko messages that carry a winner name.
        if (model.znayko && !TextUtils.isEmpty(model.winnerName)) {
            winnerAvatar.visibility = if (model.winnerAvatar != null) View.VISIBLE else View.GONE
            model.winnerAvatar?.let {
                // The avatar size comes from the model's width and height passed through
                // Toolkit.dp. Its URL must be non-null.
                winnerAvatar.width = Toolkit.dp(model.winnerAvatar!!.width)
                winnerAvatar.height = Toolkit.dp(model.winnerAvatar!!.height)
                SpacesApp.loadPictureInView(model.winnerAvatar!!.uRL!!, winnerAvatar)
            }
            // winnerOnlineStatus, winnerEarnedCoNaN and winnerEarnedTotalCoNaN must all be
            // non-null here, or the !! calls throw.
            SpacesApp.loadPictureInView(model.winnerOnlineStatus!!.currentIcon, winnerAuthorIcon)
            winnerAuthorNameView.text = (model.winnerName)
            if (!TextUtils.isEmpty(model.winnerCountryShortName)) {
                try {
                    winnerFlagView.setImageDrawable(model.winnerFlag())
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                winnerFlagView.visibility = View.VISIBLE
            } else {
                winnerFlagView.visibility = View.GONE
            }
            winnerAnswersCntView.setText(model.winnerAnswerCnt.toString())
            winnerEarnedView.setText(model.winnerEarnedCoNaN!!)
            winnerEarnedTotalView.setText(model.winnerEarnedTotalCoNaN!!)
            winnerContainer.visibility = View.VISIBLE
            haveContent = true
        } else {
            winnerContainer.visibility = View.GONE
        }

        // Builds "prefix «room»" and makes only the part after the prefix clickable. With a
        // 7-character prefix and room "abc", the text is 13 characters and the span covers [7,
        // 13), that is " «abc»".
        if (!TextUtils.isEmpty(model.roomName)) {
            val prefix = SpacesApp.s(R.string.in_chat)
            val text = "$prefix «${model.roomName}»"
            val spannableText = SpannableString(text)

            spannableText.setSpan(object : ClickableSpan() {
                override fun onClick(view: View) {
                    chatTransfer?.invoke(model.roomId, model.roomName!!)
                }

                // Draws the link in the link colour with no underline, overriding the
                // ClickableSpan default.
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = SpacesApp.c(R.color.link)
                    ds.isUnderlineText = false
                }
            }, prefix.length, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            chatInfoView.text = spannableText
            chatInfoView.visibility = View.VISIBLE
            haveContent = true
        } else {
            chatInfoView.visibility = View.GONE
        }
        // Content shows only if some part was filled and the message is not hidden. A hidden
        // message keeps it GONE until revealed.
        if (haveContent && !model.hidden) {
            contentContainer.visibility = View.VISIBLE
        } else {
            contentContainer.visibility = View.GONE
        }
        // Hidden messages lose the received header and show "text to_show". Only the to_show word
        // is clickable.
        if (model.hidden) {
            headerContainer.visibility = View.GONE
            val text = SpacesApp.s(R.string.hidden_message_info)
            val goToText = SpacesApp.s(R.string.to_show)
            val spannableText = SpannableString(TextUtils.concat(text, " ", goToText))

            // The reveal restores the received header (only for received, non-system messages),
            // the content if haveContent was set, and the attachments if any exist. haveContent is
            // captured by reference, but setModel has finished by click time, so it holds its
            // final value.
            spannableText.setSpan(object : ClickableSpan() {
                override fun onClick(view: View) {
                    if (!model.system && model.isReceived) {
                        headerContainer.visibility = View.VISIBLE
                    }
                    hiddenInfo.visibility = View.GONE
                    if (haveContent) {
                        contentContainer.visibility = View.VISIBLE
                    }
                    if (model.attachments!!.size > 0) {
                        attachContainer.visibility = View.VISIBLE
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = SpacesApp.c(R.color.link)
                }
            }, text.length + 1, text.length + goToText.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            hiddenInfo.text = spannableText
            hiddenInfo.visibility = View.VISIBLE
            // Keeps the info button invisible for hidden messages.
            hideInfo()
        } else {
            hiddenInfo.visibility = View.GONE
        }
    }

    init {
        // attachToRoot is true, so the layout root becomes this LinearLayout's child and
        // findViewById below can reach its views.
        LayoutInflater.from(context).inflate(R.layout.chat_message_view, this, true)
        mAll = findViewById(R.id.all)
        // This pressed-state background is replaced with a plain ColorDrawable by every branch of
        // setModel.
        mAll.background =
            SpacDrawableUtils.getColorBackground(
                R.color.transparent,
                R.color.btn_mail_links_pressed
            )
        headerContainer = findViewById(R.id.header_layout)
        authorIcon = findViewById(R.id.author_icon)
        authorNameView = findViewById(R.id.author_name)
        flagView = findViewById(R.id.flag)
        dateView = findViewById(R.id.date)
        infoView = findViewById(R.id.info)
        myHeaderContainer = findViewById(R.id.my_header_layout)
        myAuthorIcon = findViewById(R.id.my_author_icon)
        myAuthorNameView = findViewById(R.id.my_author_name)
        myFlagView = findViewById(R.id.my_flag)
        myDateView = findViewById(R.id.my_date)
        // LinkMovementMethod is needed for the ClickableSpan set in setModel to receive taps;
        // hiddenInfo below needs it for the same reason.
        chatInfoView = findViewById<TextView>(R.id.chat_info).also {
            it.movementMethod = LinkMovementMethod.getInstance()
        }
        lockView = findViewById(R.id.text_lock)
        messageView = findViewById(R.id.message)
        attachContainer = findViewById(R.id.message_attach_container)
        contentContainer = findViewById(R.id.content_container)
        hiddenInfo = findViewById<TextView>(R.id.hidden_info).also {
            it.movementMethod = LinkMovementMethod.getInstance()
        }
        winnerContainer = findViewById(R.id.winner_container)
        // Gives the winner avatar a background colour that shows behind the picture while it loads
        // or when it is smaller than the view.
        winnerAvatar = findViewById<CorneredImageView>(R.id.winner_avatar).also {
            it.setColorBackground(SpacesApp.c(R.color.avatar_background))
        }
        winnerAuthorIcon = findViewById(R.id.winner_author_icon)
        winnerAuthorNameView = findViewById(R.id.winner_author_name)
        winnerFlagView = findViewById(R.id.winner_flag)
        winnerAnswersCntView = findViewById(R.id.winner_answers_cnt)
        winnerEarnedView = findViewById(R.id.winner_earned)
        winnerEarnedTotalView = findViewById(R.id.winner_earned_total)
    }
}
