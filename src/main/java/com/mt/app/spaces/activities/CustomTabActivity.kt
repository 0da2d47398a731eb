/*
 * Opens the URL from the intent in a Custom Tab, then stays behind the tab and finishes when the
 * user comes back to it. The tab intent is built at construction. Its toolbar color comes from the
 * account state at that moment. While it has a URL, the activity listens for action 71. The
 * instance in front then sends itself a refresh intent that brings it back above the tab and
 * finishes it, and posts a snackbar message and action 72 with the cart key.
 */
package com.mt.app.spaces.activities

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsSession
import com.google.android.material.snackbar.Snackbar
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.SpacesApp.Companion.c
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.models.InfoModel

class CustomTabActivity: AppActivity(), Observation.OnActionListener {
    /**
     * Still null when the init block builds the tab intent, because that block runs during
     * construction.
     */
    private var customTabsSession: CustomTabsSession? = null
    private var customTabsIntent: CustomTabsIntent? = null
    private var shouldClose = false
    private val REFRESH_ACTION = "CustomTabActivity.action_refresh"
    private var snackbarMsg = ""
        /**
         * Runs before onCreate, so the toolbar color reflects whether the account was authorized
         * when the activity was constructed.
         */
        init {
            setupCustomTabs()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("url")
        if (url.isNullOrBlank())
            finish()
        else {
            Observation.instance.addListener(this, 71)
            // If siteDomain is null, the host is replaced by itself and the URL stays unchanged.
            customTabsIntent?.launchUrl(this, Uri.parse(url.replace(Const.host, InfoModel.instance.siteDomain ?: Const.host)))
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        Observation.instance.removeListener(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (REFRESH_ACTION == intent.action)
            finish()
    }

    private fun setupCustomTabs() {
        customTabsIntent = CustomTabsIntent.Builder(customTabsSession)
            .setToolbarColor(if (AppAccountManager.instance.isAuth) Color.parseColor(SpacesApp.instance.topPanelCounterModel.color) else c(R.color.blue_bg))
            .setShowTitle(true)
            .build()
        customTabsIntent?.intent?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        }
    }

    override fun onResume() {
        super.onResume()
        // The first resume follows onCreate and only arms the flag. The next resume means the user
        // came back from the tab, so the activity finishes.
        if (shouldClose)
            finish()
        shouldClose = true
    }

    override fun onAction(action: Int, vararg args: Any?) {
        when (action) {
            62 -> {
                snackbarMsg = args[0] as String
            }
            71 -> {
                val url = args[1] as String?
                val cartKey = args[2] as String?
                // Refresh link
                if (this == SpacesApp.instance.currentActivity || (SpacesApp.instance.currentActivity == null && this == SpacesApp.instance.lastActivity)) {
                    val intentRefresh = Intent(this, CustomTabActivity::class.java)
                    intentRefresh.action = REFRESH_ACTION
                    // CLEAR_TOP with SINGLE_TOP removes the tab activities above this instance and
                    // delivers the intent to onNewIntent, which finishes it.
                    intentRefresh.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intentRefresh)
                    // A URL argument replaces the message stored by action 62.
                    if (!url.isNullOrBlank())
                        snackbarMsg = url
                    if (snackbarMsg.isNotBlank())
                        SpacesApp.instance.handler.postDelayed({
                            Observation.instance.post(62, snackbarMsg, Snackbar.LENGTH_INDEFINITE)
                        }, 500)
                    Observation.instance.post(72, cartKey)
                }
            }
        }
    }
}
