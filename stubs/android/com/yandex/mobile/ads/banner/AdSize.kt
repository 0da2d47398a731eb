// Stand-in for Yandex Mobile Ads (com.yandex.android:mobileads, not served by any registry here): only the members this app calls.
package com.yandex.mobile.ads.banner

import android.view.ViewGroup

/**
 * A banner size in dp. A width or height of ViewGroup.LayoutParams.MATCH_PARENT (-1) means "as
 * large as the parent".
 */
class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val FULL_SCREEN = AdSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        @JvmField
        val BANNER_320x100 = AdSize(320, 100)

        @JvmStatic
        fun flexibleSize(width: Int, height: Int): AdSize = AdSize(width, height)
    }
}
