/*
 * Inflates a row that shows a recommended user's avatar, name and a social-network button, then
 * fills it from a RandomRecommendationModel. The constructor finds the child views and styles the
 * button once. setModel can be called again to rebind, and each call replaces the image, texts,
 * icon and click listener.
 */
package com.mt.app.spaces.views.user.friend

import android.content.Context
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.models.user.friend.RandomRecommendationModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView
import android.widget.TextView

class RandomRecommendationView(context: Context) : ConstraintLayout(context) {
    private val avatarView: CorneredImageView
    private val userName: TextView
    private val socialNetwork: ButtonView

    init {
        LayoutInflater.from(context).inflate(R.layout.random_recommendation_view, this, true)
        avatarView = findViewById(R.id.avatar)
        userName = findViewById(R.id.user_name)
        // The button is styled only here, so rebinding in setModel changes just its text and icon.
        socialNetwork = findViewById<ButtonView>(R.id.social_network).apply {
            setTextColor(R.color.blue_to_black)
            makeThin()
        }
    }

    fun setModel(model: RandomRecommendationModel) {
        // The avatar loads only when a thumbnail URL exists. Otherwise the image view is cleared.
        val thumbURL = model.avatar?.thumbURL
        if (thumbURL != null) {
            SpacesApp.loadPictureInView(thumbURL, avatarView)
        } else {
            // When setModel runs again for a model with no thumbnail, clearing keeps the previous
            // model's avatar from staying visible.
            avatarView.setImageDrawable(null)
        }
        userName.text = model.name
        this.socialNetwork.apply {
            setText(model.socialNetworkName)
            setIcon(model.socialIcon)
        }
        // Each call replaces the listener with one bound to the current model, and a blank url
        // makes a tap do nothing.
        setOnClickListener {
            if (!model.url.isBlank()) {
                MainActivity.redirectOnClick(it, model.url)
            }
        }
    }
}
