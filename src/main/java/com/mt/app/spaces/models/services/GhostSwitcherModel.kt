/*
 * Holds the state of a switcher: an expiration text, a payment link and two flags, each tied to a
 * Contract key through @ModelField. display() does no layout of its own; it creates a
 * GhostSwitcherView and passes this model to setModel, so that view decides how the fields appear.
 */
package com.mt.app.spaces.models.services

import android.content.Context
import android.view.View
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.services.GhostSwitcherView

class GhostSwitcherModel : BaseModel() {
    @ModelField(json = Contract.EXPIRATION_TEXT)
    var expirationText = ""

    @ModelField(json = Contract.PAYMENT_URL)
    var paymentUrl = ""

    @ModelField(json = Contract.ACTIVATED)
    var activated = false

    @ModelField(json = Contract.UNORDERED)
    var unordered = false

    object Contract : BaseModel.Contract() {
        const val EXPIRATION_TEXT = "expirationText"
        /**
         * The property is named paymentUrl, but the JSON key it maps to is "paymentLink".
         */
        const val PAYMENT_URL = "paymentLink"
        const val ACTIVATED = "activated"
        const val UNORDERED = "unordered"
    }

    override fun clone(): Any {
        return super.clone()
    }

    override fun display(context: Context): View {
        val view = GhostSwitcherView(context)
        view.setModel(this)
        return view
    }

    companion object {
        @JvmField
        val CREATOR = parcelableCreator<PJModel>()
    }
}
