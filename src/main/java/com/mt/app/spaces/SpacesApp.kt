/*
 * Application subclass that acts as the process-wide hub: in the main process, onCreate sets up
 * the cookie store, HTTP clients, the two Picasso instances, broadcast receivers, a network
 * callback and the ad SDKs. Activities report their lifecycle through onActivityResumed,
 * onActivityPaused, onActivityStopped and onActivityDestroyed. These keep weak references to the
 * current and last AppActivity, which drive foreground checks, dialogs and the onAppOpen call. It
 * also caches the session user, text size and server time difference. The companion offers static
 * helpers for resources, picture loading and thread hopping, and these helpers need mInstance to
 * be set by onCreate first.
 */
package com.mt.app.spaces

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.text.TextUtils
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.multidex.MultiDexApplication
import androidx.preference.PreferenceManager
import androidx.room.Room
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.IconCountManager
import com.mt.app.spaces.classes.SpacCookieManager
import com.mt.app.spaces.classes.SpacNetworkCallback
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.classes.network.LongPolling
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.controllers.CommonController
import com.mt.app.spaces.controllers.ReklamaController
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.TopPanelCountersModel
import com.mt.app.spaces.models.services.UserHeadsModel
import com.mt.app.spaces.models.user.SessionUserModel
import com.mt.app.spaces.notification.NotificationUtils
import com.mt.app.spaces.receivers.ActiveReceiver
import com.mt.app.spaces.room.AppDatabase
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.yandex.mobile.ads.common.MobileAds
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Locale
import jp.wasabeef.picasso.transformations.BlurTransformation
import me.leolin.shortcutbadger.ShortcutBadger
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

class SpacesApp : MultiDexApplication() {
    /**
     * Null means the value has not yet been read from the default preferences. getServerTimeDiff
     * fills it lazily, and setServerTimeDiff compares against it before writing.
     */
    private var mServerTimeDiff: Int? = null
    /**
     * Built on the first call to getBase and reused afterwards.
     */
    private var database: AppDatabase? = null
    /**
     * Main-thread handler that runUI, showToast and cancelToast use to move work onto the UI
     * thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * The setter gets another JVM name because the explicit setOldHost(String?) below would
     * otherwise have the same JVM signature.
     */
    @set:JvmName("setOldHostProp")
    var oldHost: String? = null
    var userAgent: String? = null

    private var serverTimeDiff = 0
    /**
     * -1 is the sentinel for not yet read. Once getTextSize parses the preference, the value stays
     * cached for the life of the process.
     */
    private var mTextSize = -1
    /**
     * Starts as "ru" and changes only when the updateIP callback fires, so inRussia answers with
     * this default until then.
     */
    var countryCode: String = "ru"
    /**
     * The resumed activity, cleared by pause, stop or destroy. mLastActivity below is only
     * overwritten on resume and never cleared here, so it can point to an activity that is no
     * longer in front.
     */
    private var mCurrentActivity: WeakReference<AppActivity?>? = null
    private var mLastActivity: WeakReference<AppActivity?>? = null

    /**
     * False until the first resume and set back to false by onTrimMemory with UI_HIDDEN. While it
     * is false, the next setCurrentActivity sends onAppOpen, so the call is made once per return
     * from the background.
     */
    var appShowing = false
    var firstInternetState = false

    private lateinit var receiver: SpacesReceiver
    private var activeReceiver: ActiveReceiver? = null
    private var topCountersModel: TopPanelCountersModel? = null
    private var currentToast: Toast? = null

    /**
     * A second Picasso instance built with the cached downloader. The loadCached* helpers use it
     * with the OFFLINE policy. It stays null in secondary processes, where onCreate returns early.
     */
    @JvmField
    var picassoCached: Picasso? = null

    /**
     * Creates the Room database named "database" on first use. Destructive migration wipes the
     * stored data when the schema version changes instead of failing. The method itself is not
     * synchronized, so callers go through the synchronized companion base().
     */
    private fun getBase(): AppDatabase {
        var database = database
        if (database == null) {
            database = Room.databaseBuilder<AppDatabase>(applicationContext, AppDatabase::class.java, "database")
                    .fallbackToDestructiveMigration().build()
            this.database = database
        }
        return database
    }

    /**
     * "0" when there is no session user.
     */
    val ck: String
        get() = if (user != null) user!!.ck!! else "0"

    /**
     * The session cookie of the WebView (shared with the API client), null when there is none.
     */
    val sid: String?
        get() {
            return SpacCookieManager.getInstance().getWebViewCookie("sid")
        }

    fun setOldHost(host: String?) {
        oldHost = host
    }

    /**
     * The preference is stored as a String with a default of "16" and is parsed once. A
     * non-numeric value throws NumberFormatException, and later changes to the preference are not
     * seen while mTextSize stays cached.
     */
    fun getTextSize(): Int {
        if (mTextSize == -1) {
            val textSize = sharedPreferences.getString("textSize", "16")!!
            mTextSize = textSize.toInt()
        }
        return mTextSize
    }

    /**
     * Only shows when an activity is in front. The activity is read again inside runUI because the
     * dialog is built on the main thread.
     */
    fun setError(s: String?) {
        if (getCurrentActivity() != null && isForeground) {
            runUI {
                val activity = getCurrentActivity()!!
                AlertDialog.Builder(activity)
                        .setTitle(R.string.error)
                        .setMessage(s)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
            }
        }
    }

    /**
     * onAppOpen is sent before appShowing turns true, so only the first resume after start, or
     * after the UI was hidden, reaches the API. Both weak references point to the same activity
     * afterwards.
     */
    private fun setCurrentActivity(activity: AppActivity?) {
        if (!appShowing) {
            val params = ApiParams()
            ApiQuery.post(ApiQuery.getAction("api/common"), "onAppOpen", params).execute()
        }
        appShowing = true
        mCurrentActivity = WeakReference(activity)
        mLastActivity = WeakReference(activity)
    }

    /**
     * Clears only when the leaving activity is the one currently held. For example, when A opens
     * B, A.onStop arrives after B.onResume, and this identity check keeps B as the current
     * activity.
     */
    private fun clearCurrentActivity(activity: AppActivity) {
        if (getCurrentActivity() != null) {
            if (activity === mCurrentActivity!!.get()) {
                mCurrentActivity = null
            }
        }
    }

    /**
     * True only while a resumed activity is held and has not been garbage-collected.
     */
    val isForeground: Boolean
        get() = mCurrentActivity != null && mCurrentActivity!!.get() != null

    // Java reads it as userProp(): a getUser() cannot stand here, Context has its own getUser().
    @get:Synchronized
    @get:JvmName("userProp")
    val user: SessionUserModel?
        get() {
            // Built once from the stored account JSON and then cached. updateUser and resetUser
            // are the only places that refresh it.
            if (mUser == null && AppAccountManager.getInstance().isAuth()) {
                val accountUserJson = AppAccountManager.getInstance().getAccountUserJson()
                // With no stored JSON the user stays null, and the next read tries again.
                if (accountUserJson != null) mUser = SessionUserModel(accountUserJson)
            }
            return mUser
        }

    /**
     * Drops the cached user, so the next read builds it from the account (after sign-in or
     * sign-out).
     */
    @Synchronized
    fun resetUser() {
        mUser = null
    }

    /**
     * The audio player state, which also holds whether the extended player is shown.
     */
    val trackModel: AudioCenter
        get() = AudioCenter.getInstance()

    /**
     * Merges a single key into the stored account JSON and writes it back. It shares the monitor
     * with the user getter and resetUser, so a read never overlaps the rebuild. If there is no
     * stored JSON, nothing changes.
     */
    @Synchronized
    fun updateUser(key: String, value: Any?) {
        try {
            val accountUserJson = AppAccountManager.getInstance().getAccountUserJson()
            if (accountUserJson != null) {
                val json = JSONObject(accountUserJson)
                json.put(key, value)
                AppAccountManager.getInstance().setAccountUserJson(json.toString())
                // An unloaded user stays null. The next user read builds it from the updated
                // JSON. Malformed JSON leaves the stored value untouched.
                if (mUser != null) {
                    mUser = SessionUserModel(json)
                }
            }
        } catch (ignored: JSONException) {
        }
    }

    /**
     * The model object is kept, but it is refilled from the preferences on every read, so callers
     * always get current stored counts in the same instance.
     */
    val topPanelCounterModel: TopPanelCountersModel
        get() {
            if (topCountersModel == null) topCountersModel = TopPanelCountersModel()
            topCountersModel!!.fillFromPref()
            return topCountersModel!!
        }

    /**
     * The low-priority database HandlerThread that the companion initializer started.
     */
    fun DBthread(): HandlerThread? {
        return sDBthread
    }

    /**
     * Finds this process's name by matching its own pid among the running processes. Returns null
     * when the list is null or holds no match. onCreate uses the result to tell the main process
     * from the others.
     */
    private fun getProcessName(context: Context?): String? {
        if (context == null) return null
        val manager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val processes = manager.runningAppProcesses
        if (processes != null) {
            for (processInfo in processes) {
                if (processInfo.pid == Process.myPid()) {
                    return processInfo.processName
                }
            }
        }
        return null
    }

    fun getCurrentActivity(): AppActivity? {
        return if (mCurrentActivity != null) mCurrentActivity!!.get() else null
    }

    /**
     * The explicit JVM name keeps this property's getter from clashing with getCurrentActivity()
     * above. lastActivity below uses the same pattern.
     */
    @get:JvmName("currentActivityProp")
    val currentActivity: AppActivity?
        get() = getCurrentActivity()

    fun getLastActivity(): AppActivity? {
        return if (mLastActivity != null) mLastActivity!!.get() else null
    }

    @get:JvmName("lastActivityProp")
    val lastActivity: AppActivity?
        get() = getLastActivity()

    override fun onCreate() {
        super.onCreate()
        val processName = getProcessName(this)
        val appPackageName = packageName
        // A process whose name differs from the package name gets its own WebView data directory,
        // which Android P and later require when WebView runs in more than one process. It then
        // returns, so mInstance and everything below stay unset in that process.
        if (processName != null && appPackageName != processName) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WebView.setDataDirectorySuffix(processName)
            }
            return
        }
        // Must come first because the calls below reach the app through getInstance().
        mInstance = this

        // The main process also gets a suffix when its name is known.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (processName != null) WebView.setDataDirectorySuffix(processName)
        }
        val cachedPicassoBuilder = Picasso.Builder(this)
        cachedPicassoBuilder.downloader(ApiQuery.getCachedDownloader())
        picassoCached = cachedPicassoBuilder.build()

        // The WebView default user agent with the app's own token appended.
        userAgent = WebSettings.getDefaultUserAgent(this) + " SpacesApp/1.11.7"
        // The stored auth cookie goes into the cookie store, and then the API and long-polling
        // HTTP clients are created.
        AppAccountManager.getInstance().addAuthCookieToStore()
        ApiQuery.initClient()
        LongPolling.initClient()
        // A domain saved in the preferences replaces the default host.
        val domain = getSharedPreferences(Const.SHARED_PREFERENCES_NAME, MODE_PRIVATE).getString("Domain", null)
        if (domain != null) Const.setHost(domain)
        // Registers the global instance that Picasso.get() returns in the helpers. Picasso allows
        // this only once, before any call to get().
        val picassoBuilder = Picasso.Builder(this)
        picassoBuilder.downloader(ApiQuery.getDownloader())
        Picasso.setSingletonInstance(picassoBuilder.build())
        SpacCookieManager.getInstance().OnAppRestart()
        // Handles the LOGOUT action. The receiver is not exported and only accepts senders that
        // hold the named permission.
        receiver = SpacesReceiver(this)
        val logoutFilter = IntentFilter()
        logoutFilter.addAction(packageName + ".LOGOUT")
        registerReceiver(receiver, logoutFilter, "com.mtgroup.app.spac.permission.ACCESS_DATA", null, Context.RECEIVER_NOT_EXPORTED)

        // Exported receiver for the BECAME_ACTIVE and BECAME_INACTIVE broadcasts that
        // onActivityResumed and onActivityPaused send.
        val activeFilter = IntentFilter()
        activeFilter.addAction(packageName + ".BECAME_ACTIVE")
        activeFilter.addAction(packageName + ".BECAME_INACTIVE")
        activeReceiver = ActiveReceiver()
        registerReceiver(activeReceiver, activeFilter, "com.mtgroup.app.spcs.permission.ACCESS_DATA", null, Context.RECEIVER_EXPORTED)

        // Asynchronous request to Const.DOMAIN_SITE on a separate plain client. DomainCallback
        // handles the result.
        val call = OkHttpClient().newCall(Request.Builder().url(Const.DOMAIN_SITE).build())
        call.enqueue(DomainCallback())

        InfoModel.getInstance().load()
        UserHeadsModel.getInstance().load()

        ReklamaController.getYandexId { }

        val connectivityManager = applicationContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Removing NOT_VPN lets the callback match VPN networks as well as ordinary ones.
        val request: NetworkRequest =
                NetworkRequest.Builder().removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build()
        connectivityManager.registerNetworkCallback(request, SpacNetworkCallback())

        // Yandex ads start only when the country code is "ru" at this moment. Google ads start on
        // the background thread in every case.
        if (inRussia()) {
            MobileAds.initialize(this) {}
        }
        runBackground {
            com.google.android.gms.ads.MobileAds.initialize(this) {}
        }
    }

    fun inRussia(): Boolean {
        // Locale.ROOT keeps the lowercase conversion independent of the device language.
        return countryCode.lowercase(Locale.ROOT) == "ru"
    }

    val sharedPreferences: SharedPreferences
        get() = getSharedPreferences(Const.SHARED_PREFERENCES_NAME, MODE_PRIVATE)

    fun acceptRules() {
        sharedPreferences.edit().putBoolean("rules_accepted", true).apply()
    }

    /**
     * Reads the same preferences file that acceptRules writes to.
     */
    val isRulesAccepted: Boolean
        get() = getInstance().sharedPreferences.getBoolean("rules_accepted", false)

    /**
     * Unregisters both receivers and saves the icon badge count.
     */
    override fun onTerminate() {
        super.onTerminate()
        unregisterReceiver(receiver)
        unregisterReceiver(activeReceiver)
        IconCountManager.getInstance().save()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // UI_HIDDEN means no UI of the app is visible, so the next resume counts as an app open
        // again.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            appShowing = false
        }
    }

    /**
     * The difference is local seconds minus server seconds. For example, local 1,000,100 and
     * server 1,000,000 give 100. The value is written to the "time" preference on the first call
     * and afterwards only when it changes.
     */
    fun setServerTimeDiff(serverTime: Int) {
        val newDiff = (Date().time / 1000 - serverTime).toInt()
        if (mServerTimeDiff == null || getServerTimeDiff() != newDiff) {
            serverTimeDiff = newDiff
            mServerTimeDiff = newDiff
            PreferenceManager.getDefaultSharedPreferences(getInstance().applicationContext).edit()
                    .putInt("time", newDiff).apply()
        }
    }

    fun getServerTimeDiff(): Int {
        // 0 when nothing was ever stored.
        if (mServerTimeDiff == null) mServerTimeDiff = PreferenceManager.getDefaultSharedPreferences(getInstance().applicationContext).getInt("time", 0)
        return mServerTimeDiff!!
    }

    /**
     * True when the active network uses Wi-Fi, cellular, ethernet or VPN transport. Whether the
     * internet can actually be reached is not checked.
     */
    val isOnline: Boolean
        get() {
            val connectivityManager = applicationContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork ?: return false
            val actNw = connectivityManager.getNetworkCapabilities(network)
            return actNw != null && (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || actNw.hasTransport(
                            NetworkCapabilities.TRANSPORT_ETHERNET) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
        }

    fun cancelToast() {
        // currentToast is only ever touched on the main thread, either directly or through a post
        // to handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (currentToast != null) {
                currentToast!!.cancel()
                currentToast = null
            }
        } else {
            handler.post {
                if (currentToast != null) {
                    currentToast!!.cancel()
                    currentToast = null
                }
            }
        }
    }

    fun showToast(resource: Int, duration: Int) {
        val text = Companion.getString(resource)
        showToast(text, duration)
    }

    /**
     * Cancels the previous toast first, so at most one toast from here is visible at a time.
     */
    fun showToast(text: String, duration: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (currentToast != null) currentToast!!.cancel()
            currentToast = Toast.makeText(applicationContext, text, duration)
            currentToast!!.show()
        } else {
            handler.post {
                if (currentToast != null) currentToast!!.cancel()
                currentToast = Toast.makeText(applicationContext, text, duration)
                currentToast!!.show()
            }
        }
    }

    /**
     * Because pause has already cleared the current activity, this branch runs on every resume
     * that follows a pause, including switches between activities. It refreshes the launcher
     * badge, ignores launchers that refuse it, and clears notifications.
     */
    fun onActivityResumed(activity: AppActivity?) {
        if (getCurrentActivity() == null) {
            try {
                IconCountManager.getInstance().onAppResume()
                ShortcutBadger.applyCount(mInstance, IconCountManager.getInstance().count)
            } catch (ignored: SecurityException) {
            }
            NotificationUtils.cancel()
        }
        setCurrentActivity(activity)
        val intent = Intent()
        intent.action = getInstance().packageName + ".BECAME_ACTIVE"
        // Only receivers that hold the permission get this broadcast, ActiveReceiver among them.
        sendBroadcast(intent, "com.mtgroup.app.spcs.permission.ACCESS_DATA")
    }

    fun onActivityPaused(activity: AppActivity) {
        clearCurrentActivity(activity)
        val intent = Intent()
        intent.action = packageName + ".BECAME_INACTIVE"
        sendBroadcast(intent, "com.mtgroup.app.spcs.permission.ACCESS_DATA")
    }

    fun onActivityStopped(activity: AppActivity) {
        clearCurrentActivity(activity)
    }

    fun onActivityDestroyed(activity: AppActivity) {
        clearCurrentActivity(activity)
    }

    /**
     * Does nothing without a resumed activity. Otherwise it restarts MainActivity with the URL in
     * RESTORE_INTENT mode.
     */
    fun startMainWithURL(url: String?, applyNoAuth: Boolean) {
        val activity = getInstance().getCurrentActivity() ?: return
        val bundle = Bundle()
        bundle.putString("url", url)
        bundle.putInt("type", MainActivity.RESTORE_INTENT)
        bundle.putBoolean("no_auth", applyNoAuth)
        MainActivity.startMainActivity(activity, bundle)
    }

    /**
     * Only starting the request is synchronized. countryCode changes later, whenever the callback
     * runs.
     */
    @Synchronized
    fun updateIP() {
        CommonController.countryCode { code ->
            countryCode = code
        }
    }

    /**
     * Holds the app weakly. On LOGOUT it clears the auth with the current activity, which may be
     * null.
     */
    private class SpacesReceiver(app: SpacesApp) : BroadcastReceiver() {
        private val mApp: WeakReference<SpacesApp>

        init {
            mApp = WeakReference(app)
        }

        @SuppressLint("UnsafeProtectedBroadcastReceiver")
        override fun onReceive(context: Context, intent: Intent) {
            val app = mApp.get() ?: return
            if (app.packageName + ".LOGOUT" == intent.action) {
                AppAccountManager.getInstance().clearUserAuth(SpacesApp.mInstance?.getCurrentActivity())
            }
        }
    }

    /**
     * Guarded by this object's monitor through the synchronized user getter, updateUser and
     * resetUser.
     */
    private var mUser: SessionUserModel? = null

    companion object {
        /**
         * The class initializer starts both threads when the companion is first loaded. The
         * background handler serves runBackground, and the DB thread runs at minimum priority.
         */
        private var sDBthread: HandlerThread
        private lateinit var backgroundHandler: Handler
        var mBackgroundThread: HandlerThread
        var mInstance: SpacesApp? = null
            private set

        init {
            mBackgroundThread = HandlerThread("BackgroundHandler")
            mBackgroundThread.start()
            sDBthread = HandlerThread("DbHandler")
            sDBthread.priority = Thread.MIN_PRIORITY
            sDBthread.start()
            backgroundHandler = Handler(mBackgroundThread.looper)
        }

        /**
         * Throws before onCreate has run, and in secondary processes where mInstance is never set.
         */
        @JvmStatic
        fun getInstance() = mInstance!!

        @get:JvmName("instanceProp")
        val instance: SpacesApp
            get() = getInstance()

        /** String by resource id, formatted with args when given. */
        @JvmStatic
        fun s(id: Int): String = getString(id)

        /**
         * Same as getString with format arguments. formatString below is the same again.
         */
        @JvmStatic
        fun s(id: Int, vararg formatArgs: Any?): String = getString(id, *formatArgs)

        @JvmStatic
        fun formatString(id: Int, vararg formatArgs: Any?): String = getString(id, *formatArgs)

        /** Colour int by colour resource id. */
        @JvmStatic
        fun c(res: Int): Int = getColor(res)

        /**
         * Same as c.
         */
        @JvmStatic
        fun getColorInt(res: Int): Int = getColor(res)

        /** Drawable by resource id. */
        @JvmStatic
        fun d(res: Int): Drawable = getDrawable(res)

        /** Drawable from the assets (16 dp square), null when it cannot be read. */
        @JvmStatic
        fun a(path: String): Drawable? = loadAssetDrawable(path)

        /** Drawable from the assets at its own size. */
        @JvmStatic
        @Throws(IOException::class)
        fun loadDrawable(path: String): Drawable {
            // use closes the stream. If the bytes do not decode to a picture, the method throws
            // IOException with the path.
            getInstance().assets.open(path).use { stream ->
                return Drawable.createFromStream(stream, null) ?: throw IOException("not a picture: $path")
            }
        }

        /** Drawable from the assets, bounded to a 16 dp square like the other asset icons. */
        @JvmStatic
        @Throws(IOException::class)
        fun loadIcon(path: String): Drawable {
            val drawable = loadDrawable(path)
            drawable.setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
            return drawable
        }

        /** Shows what went wrong in an error dialog over the current screen. */
        @JvmStatic
        fun showError(t: Throwable) {
            // Prints the stack trace, then shows a dialog only when an activity is in front. Falls
            // back to toString when there is no localized message.
            t.printStackTrace()
            mInstance?.setError(t.localizedMessage ?: t.toString())
        }

        /**
         * Synchronized on the companion so that two threads asking at the same time do not build
         * two databases.
         */
        @Synchronized
        @JvmStatic
        fun base(): AppDatabase {
            return getInstance().getBase()
        }

        // Not @JvmStatic: a static getColor(int) would clash with Context.getColor(int) on the JVM
        fun getColor(res: Int): Int {
            return ContextCompat.getColor(getInstance(), res)
        }

        @JvmStatic
        fun getColor(res: Int, theme: Resources.Theme?): Int {
            // Theme-aware colour lookup through the app's resources.
            return getInstance().resources.getColor(res, theme)
        }

        @JvmStatic
        fun cancelLoadPictureInView(view: ImageView?) {
            // Cancels any pending Picasso load into this view.
            if (view != null) Picasso.get().cancelRequest(view)
        }

        @JvmStatic
        fun context(context: Context?): Context {
            // Returns the given context, else the current activity, else the application.
            return context ?: (getInstance().getCurrentActivity() ?: getInstance())
        }

        // Not @JvmStatic, for the same reason (Context.getDrawable(int))
        fun getDrawable(resource: Int): Drawable {
            return AppCompatResources.getDrawable(getInstance(), resource)!!
        }

        /**
         * Returns null when the file cannot be opened, and also when it does not decode. In that
         * case no exception is thrown. Bounds are set only on a decoded picture.
         */
        @JvmStatic
        fun loadAssetDrawable(path: String): Drawable? {
            return try {
                // get input stream
                getInstance().assets.open(path).use { ims ->
                    // load image as Drawable
                    val image = Drawable.createFromStream(ims, null)
                    if (image != null) image.setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
                    image
                }
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }

        @JvmStatic
        fun dim(id: Int) = getInstance().resources.getDimension(id)
        // Not @JvmStatic, for the same reason (Context.getString)
        fun getString(id: Int) = getInstance().resources.getString(id)
        fun getString(id: Int, vararg formatArgs: Any?) =
                getInstance().resources.getString(id, *formatArgs)

        @JvmStatic
        fun isCurrentActivity(activity: AppActivity?): Boolean {
            // False when either the argument or the current activity is null.
            return activity != null && getInstance().getCurrentActivity() != null && activity == getInstance().getCurrentActivity()
        }

        @JvmStatic
        fun getPictureByUrl(url: String?): Bitmap? {
            var picture: Bitmap? = null
            try {
                picture = Picasso.get().load(url).error(R.drawable.no_image).get()
            } catch (ignore: IOException) {
            }
            return picture
        }

        /**
         * Empty or null URL leaves the view's current image. override(200) resizes to 200 by 200
         * px, and ALL caches both the original and the resized result on disk.
         */
        @JvmStatic
        fun loadAttachInView(url: String?, view: ImageView) {
            if (TextUtils.isEmpty(url)) return
            Glide.with(view.context).load(url).override(200)
                    .error(R.drawable.no_image)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(view)
        }

        @JvmStatic
        fun loadPictureInView(url: String, view: ImageView?) {
            // An empty URL or a null view is a no-op, and the view keeps whatever it showed
            // before.
            if (TextUtils.isEmpty(url) || view == null) return
            Picasso.get().load(url).error(R.drawable.no_image).into(view)
        }

        @JvmStatic
        fun loadPictureInView(url: String, view: ImageView?, callback: com.squareup.picasso.Callback?) {
            if (TextUtils.isEmpty(url) || view == null) return
            Picasso.get().load(url).error(R.drawable.no_image).into(view, callback)
        }

        /**
         * The placeholder shows while loading, on error, and when there is no url.
         */
        @JvmStatic
        fun loadPictureInView(url: String?, view: ImageView?, placeholder: Int) {
            if (view == null) return
            if (TextUtils.isEmpty(url)) {
                view.setImageResource(placeholder)
                return
            }
            Picasso.get().load(url).placeholder(placeholder).error(placeholder).into(view)
        }

        @JvmStatic
        fun loadPictureInViewWithFit(url: String, view: ImageView?, callback: com.squareup.picasso.Callback?) {
            if (TextUtils.isEmpty(url) || view == null) return
            // fit() resizes to the view's measured size, so the load waits until the view is laid
            // out.
            Picasso.get().load(url).error(R.drawable.no_image).fit().into(view, callback)
        }

        @JvmStatic
        fun loadBlurredPictureInView(url: String, view: ImageView?) {
            if (TextUtils.isEmpty(url) || view == null) return
            // The last BlurTransformation argument is the library's sampling factor. This variant
            // uses 1, and the callback variants below use 2, which downscales before blurring.
            Picasso.get().load(url).error(R.drawable.no_image)
                    .transform(BlurTransformation(view.context, 25, 1))
                    .into(view)
        }

        @JvmStatic
        fun loadBlurredPictureInView(url: String, view: ImageView?, callback: com.squareup.picasso.Callback?) {
            if (TextUtils.isEmpty(url) || view == null) return
            Picasso.get().load(url).error(R.drawable.no_image)
                    .transform(BlurTransformation(view.context, 25, 2))
                    .into(view, callback)
        }

        @JvmStatic
        fun loadBlurredPictureInViewWithFit(url: String, view: ImageView?, callback: com.squareup.picasso.Callback?) {
            if (TextUtils.isEmpty(url) || view == null) return
            Picasso.get().load(url).error(R.drawable.no_image).fit()
                    .transform(BlurTransformation(view.context, 25, 2))
                    .into(view, callback)
        }

        @JvmStatic
        fun loadCachedPictureInView(url: String, view: ImageView?) {
            // OFFLINE serves only from the cached instance's cache, and CachedPictureCallback
            // handles the result. Nothing happens when picassoCached is null.
            if (TextUtils.isEmpty(url) || view == null) return
            val creator = getInstance().picassoCached?.load(url)
            creator?.networkPolicy(NetworkPolicy.OFFLINE)
                    ?.into(view, CachedPictureCallback(url, view))
        }

        @JvmStatic
        fun loadPictureWithCommand(url: String, target: Target?) {
            // Picasso keeps only a weak reference to the target, so the caller must keep its own
            // reference for the load to complete.
            if (url == "") return
            val creator = Picasso.get().load(url).error(R.drawable.no_image)
            creator.into(target!!)
        }

        // Glide form of the above, for callers that decode to another resource class (a Bitmap).
        @JvmStatic
        fun <T> loadPictureWithCommand(resourceClass: Class<T>, url: String, target: com.bumptech.glide.request.target.Target<T>) {
            if (url == "") return
            // Loading through the application context ties the request to the app's lifecycle
            // rather than to an activity's.
            Glide.with(getInstance()).`as`(resourceClass).load(url).error(R.drawable.no_image).into(target)
        }

        @JvmStatic
        fun loadCachedPictureWithCommand(url: String, target: Target) {
            // The caller's target is wrapped in CachedCommandTarget, and the load reads only from
            // the cache of the cached instance.
            if (url == "") return
            val creator = getInstance().picassoCached?.load(url)
            creator?.networkPolicy(NetworkPolicy.OFFLINE)
                    ?.into(CachedCommandTarget(target, url))
        }

        @JvmStatic
        fun runBackground(delay: Long, runnable: Runnable) {
            // Always queued on the background thread after the delay, whatever thread calls it.
            backgroundHandler.postDelayed(runnable, delay)
        }

        // Runs in place when already off the main thread, otherwise posts to the background thread
        @JvmStatic
        fun runBackground(runnable: Runnable) {
            // Off the main thread the runnable runs synchronously on the caller's thread, which
            // may be the DB thread or an HTTP thread.
            if (Looper.myLooper() != Looper.getMainLooper()) runnable.run() else backgroundHandler.post(runnable)
        }

        @JvmStatic
        fun runUI(runnable: Runnable) {
            // On the main thread it runs at once. Otherwise it is posted to the main handler, and
            // it is dropped when no instance exists yet.
            if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else if (mInstance != null && getInstance().handler != null) getInstance().handler.post(
                    runnable)
        }
    }
}
