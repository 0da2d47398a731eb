/*
 * Inflates a dating row whose single button shows a status text taken from an
 * AnketaDatingEditModel. The button is styled once at construction, and setModel changes only its
 * text.
 */
package com.mt.app.spaces.views.user.anketa

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.user.anketa.AnketaDatingEditModel
import com.mt.app.spaces.views.base.ButtonView

class AnketaDatingEditView @JvmOverloads constructor(
    context: Context
) : LinearLayout(context) {

    // Values of the dating flag in the model
    object IN_DATING {
        const val NO = 0
        const val YES = 1
    }

    private val datingButton: ButtonView

    init {
        LayoutInflater.from(context).inflate(R.layout.anketa_dating_edit_view, this, true)
        datingButton = findViewById<ButtonView>(R.id.dating_button).apply {
            makeThinner()
            showArrowDown()
            setTextColor(R.color.colorBlack)
        }
    }

    fun setModel(model: AnketaDatingEditModel) {
        // The checks run in priority order. A pending request wins over a ban, and both win over
        // the stored value, so a model that is both requested and banned shows the moderation
        // text. Any value other than IN_DATING.YES, such as 0 or 5, falls to the last branch and
        // shows the no text.
        if (model.datingRequested) {
            datingButton.setText(SpacesApp.s(R.string.on_moderation))
        } else if (model.datingBanned) {
            datingButton.setText(SpacesApp.s(R.string.blocked_fem))
        } else if (model.value == IN_DATING.YES) {
            datingButton.setText(SpacesApp.s(R.string.yes))
        } else {
            datingButton.setText(SpacesApp.s(R.string.no))
        }

    }
}
