// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served by any registry here): only the members this app calls.
package com.google.android.gms.ads

import android.content.Context

/** Called once MobileAds.initialize has finished. */
fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

/** SDK entry point: there is nothing to set up, so initializing just reports completion. */
object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete()
    }
}
