/*
 * Renders one user row of the feed subscription list as a RelativeLayout built from
 * lenta_subscription_user_view. The init block inflates and caches the child views. setModel then
 * fills them from a UserLentaSubscriptionModel: avatar, online-status icon, nickname, real name,
 * age and city, and last visit. It also attaches handlers chosen by the record-list and
 * blocked-list flags. Those flags pick between a row that follows the model URL with one inner
 * button and a row whose author block opens that author's feed with delete and settings buttons.
 * Unlike the community row, there is no private-entry check, so one button branch is always set
 * up.
 */
package com.mt.app.spaces.views.lenta.subscription

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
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
import com.mt.app.spaces.models.lenta.subscription.UserLentaSubscriptionModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView

class UserLentaSubscriptionView(
    context: Context?
) : RelativeLayout(context) {

    private val mAll: RelativeLayout

    private val mAuthorLayout: RelativeLayout

    private val mAvatarView: CorneredImageView

    private val mIconView: ImageView

    private val mAuthorView: TextView

    private val mRealNameView: TextView

    private val mInfoView: TextView

    private val mLastVisitView: TextView

    private val mDeleteView: ButtonView

    private val mSettingsButton: ButtonView

    private val mSettingsInsideButton: ButtonView

    private val mButtonsLayout: LinearLayout

    private val mBackView: AppCompatImageView


    /**
     * Inflating with this as the root attaches the layout's children directly here; every lookup
     * below depends on the ids in lenta_subscription_user_view.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.lenta_subscription_user_view, this)
        mAll = findViewById(R.id.all)
        mAuthorLayout = findViewById(R.id.author_layout)
        mAvatarView = findViewById(R.id.avatar)
        mAvatarView.setColorBackground(SpacesApp.c(R.color.avatar_background))
        mIconView = findViewById(R.id.user_icon)
        mAuthorView = findViewById(R.id.user)
        mRealNameView = findViewById(R.id.real_name)
        mInfoView = findViewById(R.id.info)
        mLastVisitView = findViewById(R.id.last_time)

        mDeleteView = findViewById(R.id.delete_from_lenta)
        mDeleteView.setTextColor(R.color.button_view_gray)
        mSettingsButton = findViewById(R.id.settings)
        mSettingsButton.setTextColor(R.color.button_view_gray)
        mSettingsInsideButton = findViewById(R.id.settings_inside)
        mSettingsInsideButton.setTextColor(R.color.button_view_gray)
        mButtonsLayout = findViewById(R.id.buttons_layout)
        mBackView = findViewById(R.id.back)
    }

    /**
     * Mode precedence is blocked, then record list, then neither; the text fields are filled the
     * same way in every mode.
     */
    fun setModel(model: UserLentaSubscriptionModel) {
        if (model.isInRecordList || model.isInBlockedList) {
            // isEmpty treats null as empty, so the !! on url is reached only when a non-empty URL
            // exists.
            mAll.setOnClickListener {
                if (!TextUtils.isEmpty(model.url)) {
                    MainActivity.redirectOnClick(it, model.url!!)
                }
            }
        } else {
            mAuthorLayout.setOnClickListener {
                // The feed is opened by author_id and author_type extras, and
                // FLAG_ACTIVITY_NEW_TASK allows starting it from a context that is not an
                // Activity.
                val intent = Intent(context, LentaActivity::class.java)
                intent.putExtra("author_id", model.authorId)
                intent.putExtra("author_type", model.authorType)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        }

        // Size comes from the avatar's own width and height through Toolkit.dp, and an avatar with
        // a null uRL throws; without an avatar the view keeps its layout size.
        if (model.avatar != null) {
            mAvatarView.width = Toolkit.dp(model.avatar!!.width)
            mAvatarView.height = Toolkit.dp(model.avatar!!.height)
            SpacesApp.loadPictureInView(model.avatar!!.uRL!!, mAvatarView)
        }

        // The online-status icon is loaded from the status object's currentIcon; with no status
        // the icon view is left as the layout defines it.
        if (model.onlineStatus != null) {
            SpacesApp.loadPictureInView(model.onlineStatus!!.currentIcon, mIconView)
        }

        mAuthorView.text = model.name

        // The first name gets a trailing space whenever it is present, so "Ann" with an empty
        // surname shows "Ann ", and "Ann" plus "Lee" shows "Ann Lee"; both empty hides the view.
        if (!TextUtils.isEmpty(model.realName) || !TextUtils.isEmpty(model.realSurname)) {
            val buf = StringBuilder()
            if (!TextUtils.isEmpty(model.realName)) {
                buf.append(model.realName).append(" ")
            }
            if (!TextUtils.isEmpty(model.realSurname)) {
                buf.append(model.realSurname)
            }
            mRealNameView.text = buf.toString()
        } else {
            mRealNameView.visibility = View.GONE
        }

        // Age and city are joined with ", " only when both exist: "25" and "Oslo" give "25, Oslo",
        // while a city alone gives "Oslo".
        if (TextUtils.isEmpty(model.age) && TextUtils.isEmpty(model.city)) {
            mInfoView.visibility = View.GONE
        } else {
            val buf = StringBuilder()
            if (!TextUtils.isEmpty(model.age)) {
                buf.append(model.age)
            }
            if (!TextUtils.isEmpty(model.city)) {
                if (!TextUtils.isEmpty(model.age)) {
                    buf.append(", ")
                }
                buf.append(model.city)
            }
            mInfoView.text = buf.toString()
        }

        // An empty or null lastVisit is treated as the user being online now, shown with the
        // on_site_now text in the accept colour.
        if (!TextUtils.isEmpty(model.lastVisit)) {
            mLastVisitView.text = model.lastVisit
        } else {
            mLastVisitView.setText(R.string.on_site_now)
            mLastVisitView.setTextColor(SpacesApp.c(R.color.sync_status_color_accept))
        }

        // Blocked entries get a remove icon that unblocks the author by type and id, and this
        // branch wins over the record-list branch when both flags are set.
        if (model.isInBlockedList) {
            mSettingsInsideButton.visibility = View.VISIBLE
            mSettingsInsideButton.setIcon(R.drawable.ic_remove)
            mSettingsInsideButton.setOnClickListener {
                BlockedAuthorsController.delete(model.authorType, model.authorId)
            }
        } else if (model.isInRecordList) {
            mSettingsInsideButton.visibility = View.VISIBLE
            mSettingsInsideButton.setOnClickListener {
                LentaSubscriptionSettingsFragment.setupAndShow(model)
            }
        } else {
            // Outside both lists the delete button first asks with sureDeleteMessage; on confirm
            // it deletes the subscription and removes the clicked view from its parent.
            mButtonsLayout.visibility = View.VISIBLE
            mDeleteView.setTextColor(R.color.button_view_gray)
            mDeleteView.setOnClickListenerWithChoice(
                model.sureDeleteMessage,
                { v ->
                    LentaSubscribesController.delete(model)
                    Toolkit.deleteViewFromParent(v)
                }, null, mAll, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                    // The params handed to the choice call place its content below the author
                    // block.
                    it.addRule(RelativeLayout.BELOW, R.id.author_layout)
                }
            )
            mSettingsButton.setTextColor(R.color.button_view_gray)
            mSettingsButton.setOnClickListener {
                LentaSubscriptionSettingsFragment.setupAndShow(model)
            }
        }

        // The back arrow appears only for record-list entries, whose backListener must be non-null
        // or the tap throws.
        if (model.isInRecordList) {
            mBackView.visibility = View.VISIBLE
            mBackView.setOnClickListener { view ->
                model.backListener!!.onClick(view)
            }
        } else {
            mBackView.visibility = View.GONE
        }
    }
}
