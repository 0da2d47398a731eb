/*
 * Renders one row of a quest checklist: the constructor inflates the row layout and caches its
 * child views, and setModel fills in the badge number, title, colors and click target from one
 * item model. first() and last() hide the dotted connector above or below the row, and the list
 * that builds the rows calls them. setModel never touches connector visibility, so those calls and
 * setModel can run in either order.
 */
package com.mt.app.spaces.views.newbie

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.ImageViewCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.models.newbie.NewbieQuestModel
import com.mt.app.spaces.views.base.RoundCountView

class NewbieQuestItemView(context: Context) : ConstraintLayout(context) {
    private val itemNumber: RoundCountView
    private val itemTitle: TextView
    private val completedText: TextView
    private val arrow: AppCompatImageView
    private val topDots: AppCompatImageView
    private val bottomDots: AppCompatImageView

    init {
        LayoutInflater.from(context).inflate(R.layout.newbie_quest_item_view, this, true)

        itemNumber = findViewById(R.id.item_number)
        itemTitle = findViewById(R.id.item_title)
        completedText = findViewById(R.id.completed_text)
        arrow = findViewById(R.id.arrow)
        topDots = findViewById(R.id.top_dots)
        bottomDots = findViewById(R.id.bottom_dots)
    }

    /**
     * Hides the top connector so the first row has no line leading into it; nothing here makes it
     * visible again, so a row that had first() called keeps it hidden.
     */
    fun first() {
        topDots.visibility = View.INVISIBLE

    }

    fun last() {
        bottomDots.visibility = View.INVISIBLE
    }

    fun setModel(model: NewbieQuestModel.NewbieQuestItemModel) {
        // The badge shows the item's own outerId, not its position in the list.
        itemNumber.count = model.outerId.toInt()
        itemTitle.text = model.title

        // Completed items tint the badge and both connectors green and show the completed label
        // instead of the arrow; open items use quote_background for the same parts.
        if (model.completed) {
            itemNumber.setColor(SpacesApp.c(R.color.green))
            completedText.visibility = View.VISIBLE
            arrow.visibility = View.GONE
            ImageViewCompat.setImageTintList(topDots, ColorStateList.valueOf(SpacesApp.c(R.color.green)))
            ImageViewCompat.setImageTintList(bottomDots, ColorStateList.valueOf(SpacesApp.c(R.color.green)))
        } else {
            itemNumber.setColor(SpacesApp.c(R.color.quote_background))
            completedText.visibility = View.GONE
            arrow.visibility = View.VISIBLE
            ImageViewCompat.setImageTintList(topDots, ColorStateList.valueOf(SpacesApp.c(R.color.quote_background)))
            ImageViewCompat.setImageTintList(bottomDots, ColorStateList.valueOf(SpacesApp.c(R.color.quote_background)))
        }

        // Each setModel call replaces the listener, so a click always opens the url of the latest
        // model.
        setOnClickListener {
            MainActivity.redirectOnClick(it, model.url)
        }
    }
}
