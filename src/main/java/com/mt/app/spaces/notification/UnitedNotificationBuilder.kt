/*
 * Wraps a platform Notification.Builder behind chainable setters that each forward to it and
 * return this, and holds the notification-channel setup helpers. Construction picks the builder
 * form by API level. On Android O and later it first makes sure the CHANNEL_ID channel exists at
 * high importance and binds the builder to it; earlier versions use the channel-less constructor.
 * Callers chain setters and finish with build(), as NotificationObject.send() does. The companion
 * helpers create a channel only when it is missing, so repeated calls are harmless.
 */
package com.mt.app.spaces.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

class UnitedNotificationBuilder(private val mContext: Context) {
    /**
     * Assigned in init before any setter can run, so the !! in each setter holds.
     */
    private var newBuilder: Notification.Builder?
    private var oldBuilder: NotificationCompat.Builder? = null

    fun addAction(icon: Int, title: CharSequence?, pendingIntent: PendingIntent?): UnitedNotificationBuilder {
        newBuilder!!.addAction(icon, title, pendingIntent)
        return this
    }

    fun build(): Notification {
        return newBuilder!!.build()
    }

    fun setAutoCancel(autoCancel: Boolean): UnitedNotificationBuilder {
        newBuilder!!.setAutoCancel(autoCancel)
        return this
    }

    fun setBigPictureStyle(picture: Bitmap?): UnitedNotificationBuilder {
        // Passing null to bigLargeIcon hides the large icon in the expanded view, where the
        // picture itself is shown.
        newBuilder!!.style = Notification.BigPictureStyle().bigPicture(picture).bigLargeIcon(null as Bitmap?)
        return this
    }

    fun setBigTextStyle(bigText: CharSequence?): UnitedNotificationBuilder {
        newBuilder!!.style = Notification.BigTextStyle().bigText(bigText)
        return this
    }

    fun setContentIntent(intent: PendingIntent?): UnitedNotificationBuilder {
        newBuilder!!.setContentIntent(intent)
        return this
    }

    fun setContentText(text: CharSequence?): UnitedNotificationBuilder {
        newBuilder!!.setContentText(text)
        return this
    }

    fun setContentTitle(title: CharSequence?): UnitedNotificationBuilder {
        newBuilder!!.setContentTitle(title)
        return this
    }

    fun setGroup(groupKey: String?): UnitedNotificationBuilder {
        newBuilder!!.setGroup(groupKey)
        return this
    }

    fun setLargeIcon(bm: Bitmap?): UnitedNotificationBuilder {
        newBuilder!!.setLargeIcon(bm)
        return this
    }

    fun setLargeIcon(icon: Icon): UnitedNotificationBuilder {
        newBuilder!!.setLargeIcon(icon)
        return this
    }

    fun setMessageStyle(style: Notification.MessagingStyle): UnitedNotificationBuilder {
        // The style is bound to this builder first and then set, replacing any big text or big
        // picture style chosen earlier.
        style.setBuilder(newBuilder)
        newBuilder!!.style = style
        return this
    }

    fun setProgress(max: Int, progress: Int, indeterminate: Boolean): UnitedNotificationBuilder {
        newBuilder!!.setProgress(max, progress, indeterminate)
        return this
    }

    fun setSmallIcon(icon: Int): UnitedNotificationBuilder {
        newBuilder!!.setSmallIcon(icon)
        return this
    }

    fun setSound(sound: Uri?): UnitedNotificationBuilder {
        newBuilder!!.setSound(sound)
        return this
    }

    fun setStyle(style: Notification.Style?): UnitedNotificationBuilder {
        newBuilder!!.style = style
        return this
    }

    fun setStyle(style: NotificationCompat.Style?): UnitedNotificationBuilder {
        oldBuilder?.setStyle(style)
        return this
    }

    fun setTicker(tickerText: CharSequence?): UnitedNotificationBuilder {
        newBuilder!!.setTicker(tickerText)
        return this
    }

    fun setVibrate(pattern: LongArray?): UnitedNotificationBuilder {
        newBuilder!!.setVibrate(pattern)
        return this
    }

    fun setVisibility(visibility: Int): UnitedNotificationBuilder {
        newBuilder!!.setVisibility(visibility)
        return this
    }

    fun setWhen(`when`: Long): UnitedNotificationBuilder {
        newBuilder!!.setWhen(`when`)
        return this
    }

    companion object {
        var AUDIO_CHANNEL_ID = "com.mtgroup.app.spcs.notification.CHANNEL_ID_FOREGROUND_AUDIO_NEW"
        private var AUDIO_CHANNEL_ID_OLD = "com.mtgroup.app.spcs.notification.CHANNEL_ID_FOREGROUND_AUDIO"
        var CHANNEL_ID = "com.mtgroup.app.spcs.notification.CHANNEL_ID_FOREGROUND"

        /**
         * Needs API 26, since it uses the channel APIs. Creating a channel whose id already exists
         * does not change its sound or importance, so the silent, low-importance settings take
         * effect only under the new id. Deleting the old id removes that channel from the app's
         * channel list.
         */
        fun prepareAudioChannel(context: Context){
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (notificationManager.getNotificationChannel(AUDIO_CHANNEL_ID_OLD) != null) {
                notificationManager.deleteNotificationChannel(AUDIO_CHANNEL_ID_OLD)
            }
            if (notificationManager.getNotificationChannel(AUDIO_CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    AUDIO_CHANNEL_ID,
                    context.getString(R.string.audio_channel_name),
                    NotificationManager.IMPORTANCE_LOW
                )
                // The channel plays no sound and shows no launcher badge.
                channel.setSound(null, null)
                channel.setShowBadge(false)
                notificationManager.createNotificationChannel(channel)
            }
        }

        /**
         * If a channel with this id exists, nothing changes, including its importance. The name
         * shown in system settings is the app_name string.
         */
        fun prepareChannel(context: Context, id: String?, importance: Int) {
            val appName = SpacesApp.s(R.string.app_name)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (notificationManager.getNotificationChannel(id) == null) {
                notificationManager.createNotificationChannel(NotificationChannel(id, appName, importance))
            }
        }
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Every channel-bound builder posts to CHANNEL_ID, so the channel is ensured here
            // before any notify call can use it.
            prepareChannel(mContext, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH)

            newBuilder = Notification.Builder(mContext, CHANNEL_ID)
        } else {
            // Below O the builder is not tied to a channel, and sound and vibration come from the
            // per-notification setters.
            newBuilder = Notification.Builder(mContext)
        }
    }
}
