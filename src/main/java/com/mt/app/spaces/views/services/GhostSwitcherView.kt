/*
 * Shows a ghost service either as an unavailable notice with an optional purchase button, or as
 * expiration text with a renew link and an online/offline toggle. setModel decides which parts are
 * visible, and updateSwitchButton repaints the toggle from model.activated. The model object
 * passed to setModel is kept by the toggle's listener and serves as the record of the current
 * state.
 */
package com.mt.app.spaces.views.services

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.controllers.ServicesController
import com.mt.app.spaces.models.services.GhostSwitcherModel
import com.mt.app.spaces.utils.SpacTextUtils
import com.mt.app.spaces.views.base.ButtonView

class GhostSwitcherView (context: Context) : ConstraintLayout(context) {

    val stateText: TextView
    val stateContainer: LinearLayout
    val activateGhost: ButtonView
    val switchGhost: ButtonView

    init {
        LayoutInflater.from(context).inflate(R.layout.ghost_switcher_view, this, true)
        this.stateText = findViewById(R.id.state_text)
        // Needed so the links inside the HTML state text respond to taps.
        this.stateText.movementMethod = LinkMovementMethod.getInstance()
        this.stateContainer = findViewById(R.id.state_container)
        this.activateGhost = findViewById(R.id.activate_service)
        this.activateGhost.setTextColor(R.color.button_view_gray)
        this.switchGhost = findViewById(R.id.switch_ghost)
        this.switchGhost.setTextColor(R.color.button_view_gray)
    }

    fun updateSwitchButton(model: GhostSwitcherModel) {
        switchGhost.apply {
            if (model.activated) {
                setText(SpacesApp.s(R.string.online_loc))
                // Only the online state passes changeIcon = false; the offline branch uses the
                // default.
                setTextColor(R.color.green_to_black, changeIcon = false)
            } else {
                setText(SpacesApp.s(R.string.offline_loc))
                setTextColor(R.color.button_view_gray)
            }
        }
    }

    fun setModel(model: GhostSwitcherModel) {
        if (model.unordered) {
            stateText.setText(HtmlCompat.fromHtml(SpacesApp.s(R.string.ghost_unavailable), HtmlCompat.FROM_HTML_MODE_LEGACY))
            switchGhost.visibility = View.GONE
        } else {
            updateSwitchButton(model)
            // The expiration text and a renew link built from link_template with the payment URL
            // are joined by an HTML line break before styledLinks formats them.
            stateText.text = SpacTextUtils.styledLinks(
                model.expirationText + "<br/>" + SpacesApp.s(R.string.link_template, model.paymentUrl, SpacesApp.s(R.string.renew_subscribe)))
            switchGhost.setOnClickListener {
                // Requests the opposite of the current state; the model flag flips only inside the
                // success callback, and the toggle is repainted through SpacesApp.runUI.
                ServicesController.switchGhost(model.activated.not()) {
                    model.activated = !model.activated
                    SpacesApp.runUI {
                        updateSwitchButton(model)
                    }
                }
            }
            switchGhost.visibility = View.VISIBLE
        }
        // The purchase button appears only for an unordered service with a non-blank payment URL;
        // unordered with a blank URL hides both buttons.
        if (model.unordered && model.paymentUrl.isNotBlank()) {
            activateGhost.setOnClickListener {
                MainActivity.redirectOnClick(it, model.paymentUrl)
            }
            activateGhost.visibility = View.VISIBLE
        } else {
            activateGhost.visibility = View.GONE
        }
    }
}
