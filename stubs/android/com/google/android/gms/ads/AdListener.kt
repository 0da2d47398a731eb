// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served by any registry here): only the members this app calls.
package com.google.android.gms.ads

/** Ad events with empty defaults; the stand-in AdView never loads anything, so none fire. */
abstract class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}
