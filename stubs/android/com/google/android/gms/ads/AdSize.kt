// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served by any registry here): only the members this app calls.
package com.google.android.gms.ads

import android.content.Context

/** A banner size in dp. */
class AdSize(val width: Int, val height: Int) {
    companion object {
        /** A strip across the screen: 50 dp high on phones, taller on wide screens. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize {
            val height = when {
                width >= 728 -> 90
                width >= 468 -> 60
                else -> 50
            }
            return AdSize(width, height)
        }

        /** An inline banner that may be as tall as the screen in the current orientation. */
        @JvmStatic
        fun getCurrentOrientationInlineAdaptiveBannerAdSize(context: Context, width: Int): AdSize {
            val metrics = context.resources.displayMetrics
            return AdSize(width, (metrics.heightPixels / metrics.density).toInt())
        }
    }
}
