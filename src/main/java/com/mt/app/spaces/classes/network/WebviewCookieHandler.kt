package com.mt.app.spaces.classes.network

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * OkHttp cookie jar over the WebView's CookieManager: cookies set by API answers land in the
 * WebView, and requests send what the WebView holds for their URL.
 */
class WebviewCookieHandler : CookieJar {
    private val cookieManager: CookieManager
        get() = CookieManager.getInstance()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val urlString = url.toString()
        for (cookie in cookies) {
            cookieManager.setCookie(urlString, cookie.toString())
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val cookies = cookieManager.getCookie(url.toString())
        if (cookies.isNullOrEmpty()) return emptyList()
        val result = ArrayList<Cookie>()
        for (pair in cookies.split(";")) {
            val cookie = Cookie.parse(url, pair.trim())
            if (cookie != null) result.add(cookie)
        }
        return result
    }
}
