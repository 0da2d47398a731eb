// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served by any registry here): only the members this app calls.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

/**
 * An empty banner container: it keeps the size and unit id it is given, loads no ad and stays
 * blank. With no ad there is nothing to pause or resume; destroy drops any children.
 */
class AdView(context: Context) : FrameLayout(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null

    fun pause() {}

    fun resume() {}

    fun destroy() {
        removeAllViews()
    }
}
