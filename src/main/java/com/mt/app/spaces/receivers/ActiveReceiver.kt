/*
 * Tracks from broadcasts whether the app is active and starts or stops OnlineStatusDetector and
 * ObjectViewDetector to match. Connectivity, Wi-Fi supplicant and BECAME_ACTIVE broadcasts set the
 * active flag, and BECAME_INACTIVE clears it. When the device is online, the app is active and the
 * user is signed in, the detectors start and any pending stop is cancelled. Otherwise, while
 * online, a stop is scheduled five seconds later; when offline, the detectors stop at once on the
 * UI thread.
 */
package com.mt.app.spaces.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.ObjectViewDetector
import com.mt.app.spaces.classes.OnlineStatusDetector
import java.util.Timer
import java.util.TimerTask

class ActiveReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Kept in the companion, so the flag and timer are shared by every receiver instance.
         */
        private var mActive = false
        private var mTimer: Timer? = null
        private val LOCK = Any()
    }

    private fun start(context: Context) {
        mTimer?.cancel()
        mTimer = null
        OnlineStatusDetector.start()
        ObjectViewDetector.getInstance().start()
    }

    private fun stop() {
        // A delayed stop that fires after the app became active again does nothing.
        if (mActive) return
        OnlineStatusDetector.stop()
        ObjectViewDetector.getInstance().stop()
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION || intent.action == WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION) {
            mActive = true
        } else if (SpacesApp.getInstance().packageName + ".BECAME_ACTIVE" == intent.action) {
            mActive = true
        } else if (SpacesApp.getInstance().packageName + ".BECAME_INACTIVE" == intent.action) {
            mActive = false
        }
        val isOnline = SpacesApp.getInstance().isOnline
        if (isOnline && mActive && AppAccountManager.getInstance().isAuth) {
            mTimer?.purge()
            start(context)
        } else synchronized(LOCK) {
            // Cancelling first keeps only the latest stop pending: with two inactive broadcasts 3
            // s apart, the stop runs 5 s after the second.
            mTimer?.cancel()
            if (isOnline) {
                mTimer = Timer()
                mTimer!!.schedule(StopTimerTask(), 5000)
            } else {
                mTimer = null
                SpacesApp.runUI {
                    stop()
                }
            }
        }
    }

    private inner class StopTimerTask : TimerTask() {
        override fun run() {
            SpacesApp.runUI {
                stop()
            }
        }
    }
}
