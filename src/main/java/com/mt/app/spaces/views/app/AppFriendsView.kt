/*
 * Shows a row of friend avatars, an optional count of further friends, and makes the whole row
 * tappable. setModel appends one view per avatar to the inflated avatars container, fills or hides
 * the count text, and sets a click listener that redirects to the model's url.
 */
package com.mt.app.spaces.views.app

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.app.AppFriendsModel
import com.mt.app.spaces.views.CorneredImageView

class AppFriendsView: LinearLayout {

    private val mAvatarsContainer: LinearLayout
    private val mAnotherView: TextView

    constructor(context: Context): super(context) {
        LayoutInflater.from(context).inflate(R.layout.app_friends_view, this, true)
        mAvatarsContainer = findViewById(R.id.avatars)
        mAnotherView = findViewById(R.id.another)
    }

    fun setModel(model: AppFriendsModel) {
        model.avatars!!.forEach {
            val avatarView = it.display(context)

            (avatarView as? CorneredImageView)?.setColorBackground(SpacesApp.c(R.color.avatar_background))

            // Each avatar gets wrap-content size and a left margin of Toolkit.dpToPx(4), so
            // neighbouring avatars are spaced apart.
            mAvatarsContainer.addView(avatarView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(Toolkit.dpToPx(4), 0, 0, 0)
            })
        }

        // anotherCnt must be non-null here; a count of 0 or less hides the text with GONE so it
        // takes no room in the row.
        if (model.anotherCnt!! > 0) {
            mAnotherView.text = SpacesApp.s(R.string.and_other, model.anotherCnt)
            mAnotherView.visibility = View.VISIBLE
        } else {
            mAnotherView.visibility = View.GONE
        }

        this.setOnClickListener {
            // model.url is read with !! only when the row is tapped, not when the model is set.
            MainActivity.redirectOnClick(it, model.url!!)
        }
    }
}
