/*
 * Renders one community row of the feed subscription list as a RelativeLayout built from
 * lenta_subscription_comm_view. The init block inflates the layout and caches its child views
 * once. setModel must then be called to fill those views from a CommLentaSubscriptionModel and
 * attach click handlers. The model's record-list and blocked-list flags choose the mode: in either
 * list the whole row follows the model URL and one inner button acts on the entry; otherwise the
 * author block opens that author's feed and a lower row offers delete and settings. For private
 * groups setModel sets up no action buttons.
 */
package com.mt.app.spaces.views.lenta.subscription

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.LentaActivity
import com.mt.app.spaces.activities.lenta_subscribes.fragments.LentaSubscriptionSettingsFragment
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.BlockedAuthorsController
import com.mt.app.spaces.controllers.LentaSubscribesController
import com.mt.app.spaces.models.lenta.subscription.CommLentaSubscriptionModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView

class CommLentaSubscriptionView(
    context: Context?
) : RelativeLayout(context) {

    private val mAll: RelativeLayout

    private val mAuthorLayout: RelativeLayout

    private val mAvatarView: CorneredImageView

    private val mAuthorView: TextView

    private val mCountView: TextView

    private val mSettingsView: ButtonView

    private val mSettingsViewInside: ButtonView

    private val mDeleteView: ButtonView

    private val mButtonsLayout: LinearLayout

    private val mBackView: AppCompatImageView


    /**
     * Inflating with this as the root attaches the layout's children directly to this view, so the
     * findViewById calls below search that inflated tree.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.lenta_subscription_comm_view, this)
        mAll = findViewById(R.id.all)
        mAuthorLayout = findViewById(R.id.comm_layout)
        mAvatarView = findViewById(R.id.logo)
        mAvatarView.setColorBackground(SpacesApp.c(R.color.avatar_background))
        mAuthorView = findViewById(R.id.title)
        mCountView = findViewById(R.id.count)

        mSettingsView = findViewById(R.id.settings)
        mSettingsView.setTextColor(R.color.button_view_gray)
        mSettingsViewInside = findViewById(R.id.settings_inside)
        mSettingsViewInside.setTextColor(R.color.button_view_gray)
        mDeleteView = findViewById(R.id.delete_from_lenta)
        mDeleteView.setTextColor(R.color.button_view_gray)

        mButtonsLayout = findViewById(R.id.buttons_layout)
        mBackView = findViewById(R.id.back)
    }


    /**
     * Precedence runs blocked before record list before neither; for example isInBlockedList true
     * and isInRecordList false gives a row that opens the URL, an inner button with the remove
     * icon that unblocks the author, and a hidden back arrow.
     */
    fun setModel(model: CommLentaSubscriptionModel) {
        // In either list the whole row is clickable; the author-block click that opens the feed is
        // attached only when the entry is in neither list.
        if (model.isInRecordList || model.isInBlockedList) {
            mAll.setOnClickListener {
                // TextUtils.isEmpty is true for null as well as "", so the !! below is reached
                // only with a non-empty URL; otherwise the tap does nothing.
                if (!TextUtils.isEmpty(model.url)) {
                    MainActivity.redirectOnClick(it, model.url!!)
                }
            }
        } else {
            mAuthorLayout.setOnClickListener {
                // The author's feed is identified by the author_id and author_type extras;
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the view's context is not an
                // Activity.
                val intent = Intent(context, LentaActivity::class.java)
                intent.putExtra("author_id", model.authorId)
                intent.putExtra("author_type", model.authorType)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        }
        // The avatar is sized from the logo's own dimensions converted through Toolkit.dp before
        // loading; without a logo it keeps its layout size, and a logo with a null uRL throws
        // here.
        if (model.logo != null) {
            mAvatarView.width = Toolkit.dp(model.logo!!.width)
            mAvatarView.height = Toolkit.dp(model.logo!!.height)
            SpacesApp.loadPictureInView(model.logo!!.uRL!!, mAvatarView)
        }
        mAuthorView.text = model.name
        mCountView.text = model.usersCnt

        if (!model.isPrivateGroup) {
            // When both flags are set, the blocked branch wins and the settings fragment is not
            // offered.
            if (model.isInBlockedList) {
                mSettingsViewInside.visibility = View.VISIBLE
                mSettingsViewInside.setIcon(R.drawable.ic_remove)
                mSettingsViewInside.setOnClickListener {
                    BlockedAuthorsController.delete(model.authorType, model.authorId)
                }
            } else if (model.isInRecordList) {
                mSettingsViewInside.visibility = View.VISIBLE
                mSettingsViewInside.setOnClickListener {
                    LentaSubscriptionSettingsFragment.setupAndShow(model)
                }
            } else {
                // Confirmation uses sureDeleteMessage; on confirm the subscription is deleted
                // through the controller and the clicked view is removed from its parent, with
                // mAll and params placing content below comm_layout handed to the same call.
                mButtonsLayout.visibility = View.VISIBLE
                mDeleteView.setTextColor(R.color.button_view_gray)
                mDeleteView.setOnClickListenerWithChoice(
                    model.sureDeleteMessage,
                    { v ->
                        LentaSubscribesController.delete(model)
                        Toolkit.deleteViewFromParent(v)
                    }, null, mAll, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                        it.addRule(RelativeLayout.BELOW, R.id.comm_layout)
                    }
                )
                mSettingsView.setTextColor(R.color.button_view_gray)
                mSettingsView.setOnClickListener {
                    LentaSubscriptionSettingsFragment.setupAndShow(model)
                }
            }
        }

        // Only record-list entries show the back arrow, and for them backListener must be set or
        // the tap throws.
        if (model.isInRecordList) {
            mBackView.setOnClickListener { view ->
                model.backListener!!.onClick(view)
            }
            mBackView.visibility = View.VISIBLE
        } else {
            mBackView.visibility = View.GONE
        }
    }
}
