/*
 * Renders a gifts block. setModel fills the title from the model, then rebuilds the container with
 * one view per gift, followed by an optional buy button. The container is cleared first, so
 * setModel can be called again on the same view without duplicating children.
 */
package com.mt.app.spaces.views.gifts

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.gifts.GiftsListModel
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.index.MainPageTitleView

class GiftsListView(context: Context) : LinearLayout(context) {
    private val giftsTitle: MainPageTitleView
    private val giftsContainer: LinearLayout

    init {
        LayoutInflater.from(context).inflate(R.layout.gifts_list_view, this, true)

        giftsTitle = findViewById(R.id.gifts_title)
        giftsContainer = findViewById(R.id.gifts_container)
    }

    fun setModel(model: GiftsListModel) {
        giftsTitle.setup(
            SpacesApp.s(R.string.gifts),
            model.listURL,
            model.count.toString()
        )

        giftsContainer.removeAllViews()

        // Each gift view gets 10 dp margins on top, right and bottom but none on the left, so
        // neighbouring items are spaced by the right margin only.
        model.gifts.forEach {
            val giftView = it.display(context)

            val params = LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
            )
            params.setMargins(0, Toolkit.dpToPx(10), Toolkit.dpToPx(10), Toolkit.dpToPx(10))

            giftView.layoutParams = params

            giftsContainer.addView(giftView)
        }

        // A blank buyGiftURL leaves the button out entirely; otherwise it is a 60 dp square with
        // the same margins that redirects to that URL on click.
        if (model.buyGiftURL.isNotBlank()) {
            val giftButton = ButtonView(context, R.drawable.ic_gifts, "", true)
            giftButton.background = SpacesApp.d(R.drawable.button_view_state_around)
            giftButton.setTextColor(R.color.button_view_gray)
            giftButton.setOnClickListener {
                MainActivity.redirectOnClick(
                    it, model.buyGiftURL
                )
            }

            val params = LayoutParams(Toolkit.dpToPx(60), Toolkit.dpToPx(60))
            params.setMargins(0, Toolkit.dpToPx(10), Toolkit.dpToPx(10), Toolkit.dpToPx(10))

            giftButton.layoutParams = params

            giftsContainer.addView(giftButton)
        }

    }
}
