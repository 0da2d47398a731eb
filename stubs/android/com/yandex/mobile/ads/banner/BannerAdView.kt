// Stand-in for Yandex Mobile Ads (com.yandex.android:mobileads, not served by any registry here): only the members this app calls.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.widget.FrameLayout

/**
 * An empty banner container: it keeps the size and unit id it is given but loads no ad, so it
 * stays blank; destroy drops any children.
 */
class BannerAdView(context: Context) : FrameLayout(context) {
    private var adSize: AdSize? = null
    private var adUnitId: String? = null

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
    }

    fun setAdUnitId(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun destroy() {
        removeAllViews()
    }
}
