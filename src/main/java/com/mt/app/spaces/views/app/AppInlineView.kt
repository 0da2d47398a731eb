/*
 * Shows one app as a compact row with a logo, a name and a dismiss button, filled from an
 * AppInlineModel. The constructor styles the buttons and wires dismissal once. setModel loads the
 * logo, sets the name and makes the whole row open the model's URL, replacing the row's click
 * listener on each call.
 */
package com.mt.app.spaces.views.app

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.controllers.AppController
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.app.AppInlineModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView

class AppInlineView: FrameLayout {
    private val logo: CorneredImageView
    private val title: TextView
    private val additionalText: ButtonView
    private val deleteButton: ButtonView

    constructor(context: Context): super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.app_inline_view, this, true)

        this.logo = findViewById(R.id.app_logo)
        this.title = findViewById(R.id.app_title)

        val additionalText = findViewById<ButtonView>(R.id.additional)
        additionalText.setTextColor(R.color.button_view, true)
        additionalText.makeThin()
        additionalText.showArrow()
        this.additionalText = additionalText

        val deleteButton = findViewById<ButtonView>(R.id.remove)
        deleteButton.makeThinner()
        deleteButton.background = SpacDrawableUtils.getCircleBackground(R.color.lenta_remove_circle_background)
        deleteButton.setTextColor(R.color.white_to_black)
        // Dismissing hides this row and then notifies AppController; setModel never sets
        // visibility, so a dismissed row stays hidden after rebinding.
        deleteButton.setOnClickListener {
            this.visibility = View.GONE
            AppController.closeNotify()
        }
        this.deleteButton = deleteButton
    }

    fun setModel(model: AppInlineModel) {
        // The picture URL is the icon base URL from InfoModel with the model's logo path appended.
        SpacesApp.loadPictureInView(InfoModel.getInstance().mIconUrl + model.logo, this.logo)
        this.title.text = model.name
        this.setOnClickListener {
            // A blank URL leaves the row clickable, but a click does nothing.
            if (model.url.isNotBlank()) {
                MainActivity.redirectOnClick(it, model.url)
            }
        }
    }
}
