/*
 * Shows one marriage registry record: the two partners' widgets, the registration date, a status
 * icon, and accept/deny actions. setModel rebuilds the view from a ZagsRecordModel and must be
 * called to bind it. The accept listener is wired once in init, while the deny listener is rebound
 * on every setModel so it captures the current model. Both actions go through ZagsController:
 * accepting swaps in the married icon on the UI thread and hides the accept button, and denying
 * posts REMOVE_ZAGS_RECORD through Observation once the controller's callback runs.
 */
package com.mt.app.spaces.views.chat

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.chat.controllers.ZagsController
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.models.chat.ZagsRecordModel
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.user.UserListItemView

class ZagsRecordView(context: Context) : LinearLayout(context) {
    companion object {
        /**
         * Both icons are shared by all instances. mutate() gives each icon its own drawable state,
         * so the color filter does not tint other uses of the same resource. The inactive-tinted
         * rings mean married, and the red-tinted question mark means not married.
         */
        val marriedIcon: Drawable = SpacesApp.d(R.drawable.ic_rings).mutate()
                .apply { setColorFilter(PorterDuffColorFilter(SpacesApp.c(R.color.inactive), PorterDuff.Mode.SRC_ATOP)) }
        val notMarriedIcon: Drawable = SpacesApp.d(R.drawable.ic_question).mutate()
                .apply { setColorFilter(PorterDuffColorFilter(SpacesApp.c(R.color.standard_red), PorterDuff.Mode.SRC_ATOP)) }
    }

    private val marriedsContainer: LinearLayout
    internal val marriageIcon: AppCompatImageView
    private val marriageDate: TextView
    private val actionsContainer: LinearLayout
    private val acceptButton: ButtonView
    private val denyButton: ButtonView

    init {
        LayoutInflater.from(context).inflate(R.layout.zags_record_view, this, true)
        marriedsContainer = findViewById(R.id.marrieds_container)
        marriageIcon = findViewById(R.id.marriage_icon)
        marriageDate = findViewById(R.id.marriage_date)
        actionsContainer = findViewById(R.id.actions_container)
        acceptButton = findViewById<ButtonView>(R.id.accept_button).also { button ->
            button.setTextColor(R.color.button_view)
            button.setOnClickListener {
                // The callback is wrapped in runUI because views may only be changed on the UI
                // thread. Only the accept button is hidden, so the actions container and deny
                // button stay as they were.
                ZagsController.accept {
                    SpacesApp.runUI {
                        marriageIcon.setImageDrawable(marriedIcon)
                        button.visibility = View.GONE
                    }
                }
            }
        }
        denyButton = findViewById<ButtonView>(R.id.deny_button).also {
            it.setTextColor(R.color.red_to_black)
        }
    }

    fun setModel(model: ZagsRecordModel) {
        marriedsContainer.removeAllViews()
        // The first partner's view is added whenever display returns one; only a UserListItemView
        // also gets a white background and wrap-content size. removeAllViews above keeps rebinding
        // from stacking old widgets.
        model.heWidget?.display(context).also { view ->
            (view as? UserListItemView)?.also {
                it.setBackground(ColorDrawable(SpacesApp.c(R.color.colorWhite)))
                it.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            }
        }?.also { marriedsContainer.addView(it) }
        (model.sheWidget?.display(context))?.also { marriedsContainer.addView(it) }
        marriageDate.text = model.regDateStr
        if (model.married) {
            marriageIcon.setImageDrawable(marriedIcon)
        } else {
            marriageIcon.setImageDrawable(notMarriedIcon)
        }
        // Actions appear only when needSuggestion is set. Within them, accept is additionally
        // shown only when suggestionToYourProposal holds.
        if (model.needSuggestion) {
            if (model.suggestionToYourProposal) {
                acceptButton.visibility = View.VISIBLE
            } else {
                acceptButton.visibility = View.GONE
            }
            actionsContainer.visibility = View.VISIBLE
        } else {
            actionsContainer.visibility = View.GONE
        }
        // The removal event carries heWidget's outerId, which is null when the model has no
        // heWidget.
        denyButton.setOnClickListener {
            ZagsController.unreg {
                Observation.getInstance().post(Observation.REMOVE_ZAGS_RECORD, model.heWidget?.outerId)
            }
        }
    }
}
