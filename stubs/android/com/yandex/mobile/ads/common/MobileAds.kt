// Stand-in for Yandex Mobile Ads (com.yandex.android:mobileads, not served by any registry here): only the members this app calls.
package com.yandex.mobile.ads.common

import android.content.Context

/** Called once MobileAds.initialize has finished. */
fun interface InitializationListener {
    fun onInitializationCompleted()
}

/** SDK entry point: there is nothing to set up, so initializing just reports completion. */
object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: InitializationListener) {
        listener.onInitializationCompleted()
    }
}
