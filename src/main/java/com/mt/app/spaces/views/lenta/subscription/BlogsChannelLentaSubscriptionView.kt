/*
 * Binds one blog-channel subscription entry, either in the feed's subscription list or inside a
 * record list. The child views are looked up once, when the view is built. setModel then wires
 * them according to isInRecordList. Outside a record list, tapping the author row opens
 * LentaActivity for that author. Inside one, tapping the whole row follows the model URL, a back
 * button appears and a different delete button is used. In both cases the delete button removes
 * the subscription through LentaSubscribesController.
 */
package com.mt.app.spaces.views.lenta.subscription

import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.LentaActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.LentaSubscribesController
import com.mt.app.spaces.models.lenta.subscription.BlogsChannelLentaSubscriptionModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView

class BlogsChannelLentaSubscriptionView(context: Context): RelativeLayout(context) {
    /**
     * Property initializers run in order, so the layout is inflated into this view before the
     * findViewById calls below look up its children.
     */
    private val mAll: RelativeLayout = LayoutInflater.from(context).inflate(R.layout.lenta_subscription_channel_view, this, true).findViewById(R.id.all)
    private val mAuthorLayout: RelativeLayout = findViewById(R.id.comm_layout)
    private val mAvatarView: CorneredImageView = findViewById<CorneredImageView>(R.id.logo).apply {
        setColorBackground(SpacesApp.c(R.color.avatar_background))
    }
    private val mAuthorView: TextView = findViewById(R.id.title)
    private val mDeleteView: ButtonView = findViewById<ButtonView>(R.id.delete_from_lenta).apply {
        setTextColor(R.color.button_view_gray)
    }
    private val mDeleteViewInside: ButtonView = findViewById<ButtonView>(R.id.delete_from_lenta_inside).apply {
        setTextColor(R.color.button_view_gray)
    }
    private val mBackView: AppCompatImageView = findViewById(R.id.back)

    fun setModel (model: BlogsChannelLentaSubscriptionModel) {
        if (!model.isInRecordList) {
            mAuthorLayout.setOnClickListener {
                // FLAG_ACTIVITY_NEW_TASK lets the activity start even when context is not an
                // Activity.
                context.startActivity(
                    Intent(context, LentaActivity::class.java)
                        .putExtra("author_id", model.authorId)
                        .putExtra("author_type", model.authorType)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        } else {
            mAll.setOnClickListener {
                // A null or empty URL makes the click do nothing.
                if (!TextUtils.isEmpty(model.url)) {
                    MainActivity.redirectOnClick(it, model.url!!)
                }
            }
        }
        // When the model has no logo, the avatar is left unchanged.
        model.logo?.let {
            SpacesApp.loadPictureInView(it.url!!, mAvatarView)
        }
        val channelString = SpacesApp.s(R.string.channel)
        // The label part gets the channel colour and the rest, including the separating space,
        // gets the link colour. For example, with a 7-character label and the name "News", the
        // text is 12 characters long: span 0–7 is channel-coloured and span 7–12 is link-coloured.
        val text = SpannableString("$channelString ${model.name}").apply {
            setSpan(ForegroundColorSpan(SpacesApp.c(R.color.channel)), 0, channelString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(SpacesApp.c(R.color.link)), channelString.length, this.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        mAuthorView.text = text

        // The if-expression returns whichever delete button is shown, so the delete handler is
        // attached only to the visible one.
        if (model.isInRecordList) {
            mDeleteViewInside.visibility = View.VISIBLE
            mDeleteView.visibility = View.GONE
            mDeleteViewInside
        } else {
            mDeleteView.visibility = View.VISIBLE
            mDeleteViewInside.visibility = View.GONE
            mDeleteView
        }.also { it.setOnClickListenerWithChoice(model.sureDeleteMessage) { view ->
            LentaSubscribesController.delete(model)
            Toolkit.deleteViewFromParent(view)
        } }

        if (model.isInRecordList) {
            // In a record list, backListener must be set, because it is dereferenced with !! when
            // the back button is tapped.
            mBackView.setOnClickListener { model.backListener!!.onClick(it) }
            mBackView.visibility = View.VISIBLE
        } else {
            mBackView.visibility = View.GONE
        }
    }
}
