package com.mt.app.spaces.views.services

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetails
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.views.base.ButtonView

/**
 * One pack on the billing screen: its title and a button with its price that starts the purchase
 * through the screen's billing client.
 */
class PaymentView(context: Context, skuDetails: SkuDetails, container: BillingClientContainer) : LinearLayout(context) {

    /** Holds the billing client that runs a purchase flow. */
    interface BillingClientContainer {
        fun launchFlow(params: BillingFlowParams?)
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val pad = Toolkit.dpToPx(10)
        setPadding(pad, pad, pad, pad)
        addView(TextView(context).apply {
            text = skuDetails.title
            setTextColor(SpacesApp.c(R.color.colorBlack))
        }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val button = ButtonView(context, null as android.graphics.drawable.Drawable?, skuDetails.price)
        button.setTextColor(R.color.button_view)
        button.setOnClickListener {
            container.launchFlow(BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())
        }
        addView(button)
    }
}
