package com.mt.app.spaces.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.consts.Const

/**
 * Registered by MainActivity while it is resumed, for connectivity changes. Losing the connection
 * is reported with a toast; when it comes back while the error page is shown, the page is loaded
 * again.
 */
class ConnectionChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = SpacesApp.getInstance()
        // The broadcast delivered at registration only tells the current state, which MainActivity
        // already checked itself.
        if (app.firstInternetState) {
            app.firstInternetState = false
            return
        }
        if (!app.isOnline) {
            app.showToast(Const.ERROR_DESCR.NOT_AVAIL, Toast.LENGTH_SHORT)
            return
        }
        val activity = context as? MainActivity ?: return
        // Child 1 of the flipper is the error page.
        if (activity.flipper?.displayedChild == 1) {
            activity.flipper?.displayedChild = 0
            activity.webview?.let { it.loadUrl(it.url ?: Const.getDomain()) }
        }
    }
}
