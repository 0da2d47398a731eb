package com.mt.app.spaces.classes

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.services.SpacFCMService
import org.json.JSONException
import org.json.JSONObject

/**
 * The signed-in account. Its name, the user's attributes (JSON as the server sends them) and the
 * session cookie are kept in the app's preferences; the session cookie itself lives in the
 * WebView's store, which the API client shares. The account is also put into the system's
 * AccountManager where the app's authenticator allows it (contacts sync runs on it).
 */
class AppAccountManager private constructor() {
    @Volatile
    private var mAuthError = false

    private val prefs
        get() = SpacesApp.instance.sharedPreferences

    @get:JvmName("isAuthProp")
    val isAuth: Boolean
        get() = prefs.getString(KEY_USER, null) != null

    fun isAuth(): Boolean {
        return isAuth
    }

    /**
     * The account for system services such as contacts sync; null when signed out.
     */
    val account: Account?
        get() {
            val name = prefs.getString(KEY_NAME, null) ?: return null
            return Account(name, accountType())
        }

    /**
     * The signed-in user's nid, 0 when signed out.
     */
    val userId: Int
        get() {
            val json = getAccountUserJson() ?: return 0
            return try {
                JSONObject(json).optInt("nid", 0)
            } catch (e: JSONException) {
                0
            }
        }

    fun getAccountUserJson(): String? {
        return prefs.getString(KEY_USER, null)
    }

    fun setAccountUserJson(json: String) {
        prefs.edit().putString(KEY_USER, json).apply()
    }

    /**
     * Puts the stored session cookie back into the WebView's store when the store has lost it
     * (for example after its data was cleared), so pages and API calls stay signed in.
     */
    fun addAuthCookieToStore() {
        if (!isAuth) return
        val sid = prefs.getString(KEY_SID, null) ?: return
        val cookies = SpacCookieManager.getInstance()
        if (cookies.getWebViewCookie(SID) == null) {
            cookies.setWebViewCookie(SID, sid)
        }
    }

    private fun storeAccount(name: String, attrs: JSONObject) {
        val sid = SpacCookieManager.getInstance().getWebViewCookie(SID)
        prefs.edit()
                .putString(KEY_NAME, name)
                .putString(KEY_USER, attrs.toString())
                .putString(KEY_SID, sid)
                .apply()
        mAuthError = false
    }

    /**
     * Forgets the account. With clearCookies the session cookie goes too, so the WebView is
     * signed out as well.
     */
    @Synchronized
    fun clearAccount(clearCookies: Boolean) {
        val oldAccount = account
        prefs.edit().remove(KEY_NAME).remove(KEY_USER).remove(KEY_SID).apply()
        mAuthError = false
        if (clearCookies) {
            SpacCookieManager.getInstance().removeWebViewCookie(SID)
        }
        if (oldAccount != null) {
            try {
                AccountManager.get(SpacesApp.instance).removeAccountExplicitly(oldAccount)
            } catch (ignored: SecurityException) {
                // the account type belongs to no authenticator of this build
            }
        }
        SpacesApp.instance.resetUser()
        SpacesApp.instance.topPanelCounterModel.update()
    }

    /**
     * Signs out on this device and goes back to the site's main page as a guest.
     */
    fun clearUserAuth(activity: Activity?) {
        clearAccount(true)
        SpacesApp.runUI {
            if (activity != null) {
                SpacesApp.instance.startMainWithURL(Const.domain, true)
            }
            Observation.instance.post(Observation.ACTION_USER_CHANGED, 0)
        }
    }

    /**
     * Ends the session on the server (type tells which sessions, as the site asks), then here. When
     * the server cannot be reached the account is cleared at once.
     */
    @JvmOverloads
    fun logout(activity: Activity?, type: Int? = null) {
        if (!isAuth) return
        if (!SpacesApp.instance.isOnline) {
            clearUserAuth(activity ?: SpacesApp.instance.currentActivity)
            return
        }
        val params = ApiParams()
        params.put("CK", SpacesApp.instance.ck)
        if (type != null) params.put("Type", type)
        ApiQuery.post(ApiQuery.getAction("api/session"), "logout", params)
                .onSuccess { _, _ -> clearUserAuth(activity ?: SpacesApp.instance.currentActivity) }
                .onFailure { _, _ -> clearUserAuth(activity ?: SpacesApp.instance.currentActivity) }
                .execute()
    }

    fun setAuthError(authError: Boolean) {
        mAuthError = authError
    }

    fun isAuthError(): Boolean {
        return mAuthError
    }

    companion object {
        private const val KEY_NAME = "account_name"
        private const val KEY_USER = "account_user"
        private const val KEY_SID = "account_sid"
        private const val SID = "sid"

        private var sInstance: AppAccountManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): AppAccountManager {
            var instance = sInstance
            if (instance == null) {
                instance = AppAccountManager()
                sInstance = instance
            }
            return instance
        }

        @get:JvmName("instanceProp")
        val instance: AppAccountManager
            get() = getInstance()

        private fun accountType(): String = SpacesApp.instance.packageName

        /**
         * Makes the user in attrs (the server's "attributes") the signed-in account. The session
         * cookie the server has just set is taken from the shared cookie store. With notify, the
         * login screen closes and listeners hear of the new user.
         */
        @JvmStatic
        fun signAccount(name: String, password: String?, attrs: JSONObject, notify: Boolean) {
            val app = SpacesApp.instance
            val manager = getInstance()
            synchronized(manager) {
                manager.storeAccount(name, attrs)
            }
            try {
                AccountManager.get(app).addAccountExplicitly(Account(name, accountType()), password, null)
            } catch (ignored: SecurityException) {
                // the account type belongs to no authenticator of this build
            }
            app.resetUser()
            IconCountManager.getInstance().setUserId(manager.userId)
            registerGcmToBackend(app)
            if (notify) {
                app.sendBroadcast(Intent(app.packageName + ".FINISH_AUTH"), "com.mtgroup.app.spcs.permission.ACCESS_DATA")
                SpacesApp.runUI {
                    Observation.instance.post(Observation.ACTION_USER_CHANGED, manager.userId)
                }
            }
        }

        /**
         * The site says nobody is signed in: forget the account here (the site has already dropped
         * the session cookie), then run onSignOut.
         */
        @JvmStatic
        fun signOut(activity: Activity, onSignOut: Command?, notify: Boolean) {
            getInstance().clearAccount(false)
            SpacesApp.runUI {
                onSignOut?.execute()
                if (notify) {
                    Observation.instance.post(Observation.ACTION_USER_CHANGED, 0)
                }
                if (activity is AppCompatActivity) activity.invalidateOptionsMenu()
            }
        }

        /**
         * Sends the push token to the server for the signed-in user.
         */
        @JvmStatic
        fun registerGcmToBackend(context: Context) {
            val token = SpacFCMService.getToken(context)
            if (token.isNullOrEmpty() || !getInstance().isAuth) return
            val params = ApiParams()
            params.put("Key", token)
            params.put("CK", SpacesApp.instance.ck)
            ApiQuery.post(ApiQuery.getAction("api/session"), "addGCMKey", params).execute()
        }
    }
}
