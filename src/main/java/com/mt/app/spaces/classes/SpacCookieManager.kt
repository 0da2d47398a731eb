package com.mt.app.spaces.classes

import android.webkit.CookieManager
import com.mt.app.spaces.consts.Const

/**
 * Reads the WebView's cookie store, which the app's own HTTP client shares (see
 * network.WebviewCookieHandler), so the site and the API see one session.
 */
class SpacCookieManager private constructor() {
    val cookieManager: CookieManager
        get() = CookieManager.getInstance()

    /**
     * The value of the named cookie for the current domain, or null when it is not set.
     */
    fun getWebViewCookie(name: String): String? {
        val cookies = cookieManager.getCookie(Const.domain) ?: return null
        for (pair in cookies.split(";")) {
            val index = pair.indexOf('=')
            if (index <= 0) continue
            if (pair.substring(0, index).trim() == name) {
                return pair.substring(index + 1).trim()
            }
        }
        return null
    }

    fun setWebViewCookie(name: String, value: String) {
        cookieManager.setCookie(Const.domain, "$name=$value; path=/")
        cookieManager.flush()
    }

    fun removeWebViewCookie(name: String) {
        // An expired cookie is removed from the store.
        cookieManager.setCookie(Const.domain, "$name=; path=/; expires=Thu, 01 Jan 1970 00:00:00 GMT")
        cookieManager.flush()
    }

    /**
     * Called once at process start: the store takes cookies again and writes what it holds to
     * disk, so the session survives the next restart.
     */
    fun OnAppRestart() {
        cookieManager.setAcceptCookie(true)
        cookieManager.flush()
    }

    companion object {
        private var sInstance: SpacCookieManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): SpacCookieManager {
            var instance = sInstance
            if (instance == null) {
                instance = SpacCookieManager()
                sInstance = instance
            }
            return instance
        }

        @get:JvmName("instanceProp")
        val instance: SpacCookieManager
            get() = getInstance()
    }
}
