/*
 * Sells coin packs through Google Play Billing. onCreate connects a BillingClient and, once setup
 * succeeds, queries in-app SKU details for fixed coin amounts, showing one PaymentView per coin
 * SKU. A PaymentView calls back into launchFlow to start a purchase, and results come back to
 * onPurchasesUpdated. Each purchase is then consumed and sent to
 * ServicesController.verifyOnServer. A warning with a retry button appears while purchases remain
 * unverified, and the client connection ends in onDestroy.
 */
package com.mt.app.spaces.activities

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.controllers.ServicesController
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.services.PaymentView
import pl.droidsonroids.gif.GifDrawable
import java.io.IOException

class BillingActivity : AppActivity(), PurchasesUpdatedListener, PaymentView.BillingClientContainer {

    private var mPaymentsView: LinearLayout? = null
    private var mWarnLayout: LinearLayout? = null
    private var mRetryButton: ButtonView? = null
    /**
     * Created in initBillingClient and set to null after endConnection in onDestroy; getPurchases,
     * launchFlow and handlePurchase assume it is set.
     */
    private var mBillingClient: BillingClient? = null

    object PURCHASE_TYPE {
        /**
         * Used both to build the SKU list and to filter results and purchases, so only SKUs
         * starting with "coins" are shown or handled.
         */
        const val COINS_PREFIX = "coins"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing)
        mPaymentsView = findViewById(R.id.payments)
        mWarnLayout = findViewById(R.id.verify_warning)
        mRetryButton = findViewById(R.id.retry)
        mRetryButton!!.setOnlyTextColorUno(R.color.warn_text)
        // The button shows a spinner while verification is retried, and both outcomes restore the
        // repeat icon; only success hides the warning. Both callbacks switch to the UI thread
        // before touching views.
        mRetryButton!!.setOnClickListener { v ->
            try {
                (v as ButtonView).setIcon(
                    GifDrawable(SpacesApp.getInstance().assets, "spinner2.gif")
                        as Drawable
                )
            } catch (e: IOException) {
                e.printStackTrace()
            }
            ServicesController.retryVerification({
                SpacesApp.runUI {
                    if (mWarnLayout != null) mWarnLayout!!.visibility = View.GONE
                    mRetryButton?.setIcon(
                        SpacesApp.d(R.drawable.ic_audioplayer_repeat)
                    )
                    SpacesApp.getInstance().showToast(
                        SpacesApp.s(R.string.payment_verify_success),
                        Toast.LENGTH_SHORT
                    )
                }
            }) {
                SpacesApp.runUI {
                    mRetryButton?.setIcon(
                        SpacesApp.d(R.drawable.ic_audioplayer_repeat)
                    )
                    SpacesApp.getInstance().showToast(
                        SpacesApp.s(R.string.payment_verify_fail),
                        Toast.LENGTH_SHORT
                    )
                }
            }
        }
        initBillingClient()
        // The warning is visible from the start when earlier purchases are still unverified.
        if (ServicesController.haveUnverifiedPurchases()) {
            mWarnLayout?.visibility = View.VISIBLE
        }

        updateLinkId("Services", "billing", ApiParams())
    }

    private fun initBillingClient() {
        mBillingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        // Products are queried only after a successful setup. A disconnect restarts the connection
        // with the same listener, which queries again once setup succeeds.
        if (mBillingClient != null) mBillingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    getPurchases()
                }
            }

            override fun onBillingServiceDisconnected() {
                mBillingClient!!.startConnection(this)
            }
        })
    }

    private fun getPurchases() {
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(purchaseSkus()).setType(BillingClient.SkuType.INAPP)
        // A response code of 0 is OK. Sorting is by SKU string, so the order is coins10, coins100,
        // coins1000, coins200, coins50, coins500. The list is cleared first so a new query does
        // not duplicate views.
        mBillingClient!!.querySkuDetailsAsync(params.build()) { billingResult, list ->
            SpacesApp.runUI {
                mPaymentsView!!.removeAllViews()
                if (billingResult.responseCode == 0 &&
                    list != null
                ) {
                    for (skuDetails in list.sortedBy { it.sku }) {
                        val sku = skuDetails.sku
                        if (sku.startsWith(
                                PURCHASE_TYPE.COINS_PREFIX
                            )
                        ) {
                            mPaymentsView!!.addView(
                                PaymentView(this, skuDetails, this)
                            )
                        }
                    }
                }
            }
        }
    }

    private fun purchaseSkus(): List<String> {
        val skus: MutableList<String> = ArrayList()
        // Produces coins10, coins50, coins100, coins200, coins500 and coins1000.
        for (coin in listOf(10, 50, 100, 200, 500, 1000)) {
            skus.add(PURCHASE_TYPE.COINS_PREFIX + coin)
        }
        return skus
    }

    override fun launchFlow(params: BillingFlowParams?) {
        // A null parameter set starts no purchase.
        if (params != null) mBillingClient!!.launchBillingFlow(this, params)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mBillingClient != null) {
            mBillingClient!!.endConnection()
            mBillingClient = null
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
            purchases != null
        ) {
            // Successful purchases are consumed and verified one by one in handlePurchase.
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED &&
            purchases != null
        ) {
            // On USER_CANCELED, any purchases that are returned are still sent for verification
            // for each of their SKUs, without being consumed; the callback shows the warning.
            for (purchase in purchases) {
                for (sku in purchase.skus) {
                    ServicesController.verifyOnServer(
                        sku!!,
                        purchase.purchaseToken
                    ) { SpacesApp.runUI { mWarnLayout!!.visibility = View.VISIBLE } }
                }
            }
        } else {
            "Other code " + billingResult.responseCode
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        for (sku in purchase.skus) {
            // Only coin SKUs are consumed, which lets the same pack be bought again; the consume
            // result is ignored.
            if (sku.startsWith(PURCHASE_TYPE.COINS_PREFIX)) {
                val consumeParams =
                    ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                val listener = ConsumeResponseListener { _: BillingResult, _: String? -> }
                mBillingClient!!.consumeAsync(consumeParams, listener)

                // Verification starts right after the consume request, without waiting for it; the
                // callback makes the verify warning visible on the UI thread.
                ServicesController.verifyOnServer(sku, purchase.purchaseToken) {
                    SpacesApp.runUI { mWarnLayout!!.visibility = View.VISIBLE }
                }
            }
        }
    }
}
