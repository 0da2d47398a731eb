// Stand-in for Yandex Mobile Ads (com.yandex.android:mobileads, not served by any registry here): only the members this app calls.
package com.yandex.mobile.ads.common

/** Why a banner failed to load: a numeric code and a readable description. */
class AdRequestError(val code: Int, val description: String)
