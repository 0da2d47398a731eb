/*
 * Receives FCM data messages and picks one of two paths. If the app is not in the foreground and
 * UsageStatsManager reports it inactive, the service builds and sends the notification itself and
 * counts it per action code in the offline preferences. Otherwise it copies the message data into
 * WorkManager input and enqueues FCMWorker, which repeats the foreground check. New tokens are
 * saved to preferences, and getToken reads them back.
 */
package com.mt.app.spaces.services

import android.app.usage.UsageStatsManager
import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.notification.NotificationObject
import org.json.JSONException
import org.json.JSONObject

class SpacFCMService : FirebaseMessagingService() {
    /**
     * Incremented only by scheduleJob, to vary the unique work name.
     */
    @Volatile
    private var jobId = 0

    /**
     * Inside run, return@run ends only the block, so control falls through to scheduleJob. The
     * plain return on the direct-display path leaves the method, so that message never reaches the
     * worker.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // A message with no data key-value pairs is dropped here, before any worker is scheduled.
        if (remoteMessage.data.isEmpty()) return
        run {
            // A foreground app, or a device with no UsageStatsManager, always takes the worker
            // path.
            if (SpacesApp.mInstance == null || !SpacesApp.getInstance().isForeground) {
                val usageStatsManager = applicationContext.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
                // An inactive app shows the notification directly and counts it as offline
                if (usageStatsManager != null && usageStatsManager.isAppInactive(applicationContext.packageName)) {
                    try {
                        val json = JSONObject(remoteMessage.data["text"]!!)
                        // A payload without a "notification" object is not shown here; it leaves
                        // the run block and is scheduled for the worker.
                        if (!json.has("notification")) {
                            return@run
                        }
                        val notification = json.getJSONObject("notification")
                        try {
                            val prefs = applicationContext.getSharedPreferences(
                                Const.SHARED_PREFERENCES_OFFLINE_NAME,
                                Context.MODE_PRIVATE
                            )
                            // The counts are kept as one JSON string keyed by action code. With no
                            // saved string, counting starts from an empty object.
                            val offlineNotificationCountString = prefs.getString("offlineNotificationCount", null)
                            val offlineNotificationCount: JSONObject = offlineNotificationCountString?.let { JSONObject(it) } ?: JSONObject()
                            NotificationObject(
                                applicationContext,
                                notification.getString("id"),
                                json.getString("act").toInt(),
                                notification.getString("title"),
                                notification.getString("message"),
                                notification.getString("ticker"),
                                notification.getString("url")
                            ).send()
                            // For example, with act "3" and a stored {"3":2}, the count becomes 3
                            // and {"3":3} is written back. An unseen code starts at 0 and is
                            // stored as 1.
                            val count = offlineNotificationCount.optInt(json.getString("act"), 0)
                            offlineNotificationCount.put(json.getString("act"), count + 1)
                            applicationContext.getSharedPreferences(Const.SHARED_PREFERENCES_OFFLINE_NAME, Context.MODE_PRIVATE).edit().putString("offlineNotificationCount", offlineNotificationCount.toString()).apply()
                        } catch (e: JSONException) {
                            // incomplete notification info is dropped
                        }
                        // The message was either shown or dropped by the inner catch. Either way
                        // it is not also sent to the worker.
                        return
                    } catch (e: JSONException) {
                        // unparsable payload is handed to the worker
                    }
                }
            }
        }
        scheduleJob(remoteMessage.data)
    }

    /**
     * Copies each data entry into WorkManager Data as a string, so FCMWorker reads the payload
     * through the same "text" key.
     */
    private fun scheduleJob(data: MutableMap<String, String>) {
        val extras = Data.Builder()
        for ((key, value) in data) {
            extras.putString(key, value)
        }
        val job = OneTimeWorkRequest.Builder(FCMWorker::class.java).setInputData(extras.build()).build()
        // The name combines the counter with the request's random UUID, so each name is new.
        // APPEND therefore starts a fresh chain rather than queueing behind an earlier message.
        jobId++
        WorkManager.getInstance(this).enqueueUniqueWork("FCMJob$jobId-${job.id}", ExistingWorkPolicy.APPEND, job)
    }

    /**
     * The token is always stored, but it is sent to the backend only while an account is signed
     * in.
     */
    override fun onNewToken(token: String) {
        getSharedPreferences("_", Context.MODE_PRIVATE).edit().putString(TOKEN_SP, token).apply()
        if (AppAccountManager.getInstance().isAuth) {
            AppAccountManager.registerGcmToBackend(this)
        }
    }

    companion object {
        private const val TOKEN_SP = "fcm"

        @JvmStatic
        fun getToken(context: Context): String? {
            // Returns an empty string, not null, when onNewToken has stored nothing yet.
            return context.getSharedPreferences("_", Context.MODE_PRIVATE).getString(TOKEN_SP, "")
        }
    }
}
