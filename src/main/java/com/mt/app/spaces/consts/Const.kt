/*
 * Keeps the site host the app talks to, plus groups of fixed keys and values. The host lives in
 * one volatile field that callers read through several accessors and change through setHost or
 * setHostForce. setHost accepts only the primary host or ANOTHER_HOST. On the first switch away
 * from the primary host, it starts a timer whose task polls the primary host's check file every 30
 * seconds and switches back once that file looks right. The shared-preference names are built when
 * Const first initializes.
 */
package com.mt.app.spaces.consts

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import java.net.HttpURLConnection
import java.net.URL
import java.util.Scanner
import java.util.Timer
import java.util.TimerTask

object Const {

    private var timerTask: TimerTask? = null
    private lateinit var timer: Timer
    /**
     * Volatile, so readers that never enter the synchronized setHost still see the latest value.
     */
    @Volatile
    private var currentHost: String = SPACES.HOST

    var PROTOCOL_HTTP = "http"

    @JvmStatic
    fun getHost(): String {
        return currentHost
    }

    /**
     * The JvmName avoids a JVM clash with getHost(), which is the getter name this property would
     * otherwise get. Both return the same field.
     */
    @JvmStatic
    @get:JvmName("hostProp")
    val host: String
        get() = currentHost

    /**
     * Always "https", whatever PROTOCOL_HTTP holds.
     */
    @JvmStatic
    val protocol: String
        get() {
            return "https"
        }

    var DOMAIN_SITE = "http://site.example/"

    @JvmStatic
    @get:JvmName("domainProp")
    val domain: String
        get() = hostToDomain(getHost())

    @JvmStatic
    fun getDomain(): String {
        return domain
    }

    @JvmStatic
    @Synchronized
    fun setHost(host: String?) {
        // Any other value is ignored, including null and every ANOTHER_HOSTS entry except
        // ANOTHER_HOST.
        if (host != null && (host == SPACES.HOST || host == SPACES.ANOTHER_HOST)) {
            this.currentHost = host
            // The timer is created at most once per process. isInitialized stays true after the
            // task cancels itself, so a later switch to the mirror does not schedule polling
            // again.
            if (this.currentHost != SPACES.HOST && !this::timer.isInitialized) {
                timerTask = BestDomainTimerTask()
                timer = Timer()
                // The first check comes after 30 s, then one every 30 s.
                timer.schedule(timerTask, 30000L, 30000L)
            }
        }
    }

    @JvmStatic
    fun setHostForce(host: String) {
        currentHost = host
    }

    fun hostToDomain(host: String): String {
        return "https://" + host + "/"
    }

    // Switches back to the primary host once it answers with a cross-domain policy
    class BestDomainTimerTask : TimerTask() {
        override fun run() {
            // When the app is in the background, this returns without checking; the next tick
            // tries again.
            if (!SpacesApp.getInstance().isForeground) {
                return
            }
            try {
                val url = URL(hostToDomain(SPACES.HOST) + SPACES.FILE_FOR_CHECK)
                val urlConnection = url.openConnection() as HttpURLConnection
                try {
                    urlConnection.connect()
                    val inputStream = urlConnection.inputStream
                    val s: String = Scanner(inputStream).use { scanner ->
                        scanner
                            .useDelimiter("\\A")
                            .run {
                                when {
                                    hasNext() -> next()
                                    else -> ""
                                }
                            }
                    }
                    if (urlConnection.responseCode == 200) {
                        if (s.contains("cross-domain-policy")) {
                            // This is called before setHost, so setOldHost receives the mirror
                            // host being left.
                            SpacesApp.getInstance().setOldHost(currentHost)
                            setHost(SPACES.HOST)
                            cancel()
                        }
                    }
                } finally {
                    urlConnection.disconnect()
                }
            } catch (e: Exception) {
                e.toString()
            }
        }
    }

    object EXT {

        val PICTURE = arrayOf(
            "jpg",
            "jpeg",
            "gif",
            "png",
            "bmp",
            "webp"
        )
    }

    object SPACES {

        const val HOST = "primary.example"
        const val ANOTHER_HOST = "mirror-a.example"
        const val ANOTHER_ANOTHER_HOST = "mirror-b.example"
        /**
         * Eighteen entries, including ANOTHER_HOST and ANOTHER_ANOTHER_HOST.
         */
        val ANOTHER_HOSTS = listOf(
            "legacy-01.example",
            "legacy-02.example",
            "legacy-03.example",
            "legacy-04.example",
            "legacy-05.example",
            "legacy-06.example",
            "legacy-07.example",
            "legacy-08.example",
            "legacy-09.example",
            "legacy-10.example",
            ANOTHER_ANOTHER_HOST,
            ANOTHER_HOST,
            "legacy-11.example",
            "legacy-12.example",
            "legacy-13.example",
            "legacy-14.example",
            "legacy-15.example",
            "legacy-16.example"
        )
        const val FILE_FOR_CHECK = "crossdomain.xml"
        const val CHOOSER_TITLE = "Выбрать файл"
    }

    object PREFERENCES {

        const val DOMAIN = "Domain"
        const val CURRENT_RESOLUTION = "current_resolution"
        const val ENTERED = "entered"
        const val DIFF_TIME = "time"
        const val SIDEBAR = "sidebar"
        const val INFO_MODEL = "info_model"
        const val USER_HEADS_MODEL = "user_heads_model"
        const val RULES_ACCEPTED = "rules_accepted"
        const val UNVERIFIED_PURCHASES = "unverified_purchases"
        const val LENTA_SORT = "lenta_sort"
        const val LENTA_MOTIVATOR_OFF = "lenta_motivator_off"
        const val SANDBOX_COOKIE = "sandbox"
        const val ICON_CNT = "iconCount"
        const val OFFLINE_NOTIFICATION_CNT = "offlineNotificationCount"
    }

    /**
     * Evaluated when Const first initializes, so SpacesApp.getInstance() must already return the
     * application by then.
     */
    val SHARED_PREFERENCES_OFFLINE_NAME =
        SpacesApp.getInstance().packageName + ".SpacesSettingsOffline"
    val SHARED_PREFERENCES_NAME = SpacesApp.getInstance().packageName + ".SpacesSettings"

    object LAYOUT_INDEX {

        const val MAIN = 0
        const val ERROR = 1
    }

    object ERROR_DESCR {

        /**
         * Resolved from resources on first access to ERROR_DESCR, not when Const loads.
         */
        val NOT_AVAIL = SpacesApp.s(R.string.site_not_avail)
    }

    object NOTIFICATION_ID {

        const val LENTA_UPDATE = 1000
    }

    object PERMISSION_CASE {

        const val SELECT_FILE = 1
        const val DOWNLOAD_FILE = 2
        const val SHOW_CONTACTS = 3
    }

    const val AUTHTOKEN_TYPE_FULL_ACCESS = "Full access"
}
