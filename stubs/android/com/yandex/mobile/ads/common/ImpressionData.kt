// Stand-in for Yandex Mobile Ads (com.yandex.android:mobileads, not served by any registry here): only the members this app calls.
package com.yandex.mobile.ads.common

/** Data about a shown ad; the app only receives it as a parameter type. */
interface ImpressionData
