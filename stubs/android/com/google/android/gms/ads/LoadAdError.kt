// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served by any registry here): only the members this app calls.
package com.google.android.gms.ads

/** Why an ad failed to load. */
class LoadAdError(val code: Int, val message: String, val domain: String)
