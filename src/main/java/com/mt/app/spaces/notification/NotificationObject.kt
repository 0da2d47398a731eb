/*
 * Builds and posts one system notification that opens MainActivity when tapped. The constructor
 * fixes the text, tag and id. The optional setters only store extras such as group, big icon,
 * sender and conversation, so they must all be called before send(). send() feeds the stored
 * values into a UnitedNotificationBuilder chain and posts the result through NotificationManager
 * under (tag, id). Unless the caller supplies them, send() also makes the tap Intent and its
 * PendingIntent, keying both on a counter shared by every instance.
 */
package com.mt.app.spaces.notification

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import com.mt.app.spaces.R
import com.mt.app.spaces.activities.main.MainActivity

class NotificationObject(
        private val context: Context,
        private val tag: String?,
        private val id: Int,
        private val title: CharSequence,
        private val message: CharSequence,
        private val ticker: String,
        private val redirectURL: String?
) {

    /**
     * Content URI of the picture. On Android P and later with a person set, it is attached to the
     * messaging style as an image message.
     */
    private var bigIconUri: Uri? = null
    private var group: String? = null
    private var isBigText = false
    /**
     * When true, the bitmap is used only as the large icon and no big-picture style is applied.
     */
    private var noBigPicture = false
    private var notificationBigIcon: Bitmap? = null
    private var notificationIntent: Intent? = null
    private var pendingIntent: PendingIntent? = null
    private var person: Person? = null
    private var sound: Uri? = null
    private var talk: Person? = null

    /**
     * Each style call below replaces the builder's previous style: big text, then big picture,
     * then messaging. For example, isBigText plus a bitmap ends as big picture, and a person on P
     * or later ends as messaging.
     */
    fun send() {
        var notificationIntent: Intent? = notificationIntent
        if (notificationIntent == null) {
            val bundle = Bundle()
            if (redirectURL != null) {
                bundle.putString("url", redirectURL)
            }
            bundle.putInt("type", MainActivity.NOTIFY_INTENT)
            bundle.putInt("id", id)
            notificationIntent = Intent(context, MainActivity::class.java)
            notificationIntent.putExtras(bundle)
            // The varying action makes each intent distinct under Intent.filterEquals. Because of
            // that, FLAG_CANCEL_CURRENT does not cancel the PendingIntent of an earlier
            // notification still shown. A caller-supplied intent keeps its own action.
            notificationIntent.action = "NOTIFICATION$notificationNumber"
        }
        var pendingIntent: PendingIntent? = pendingIntent
        if (pendingIntent == null) {
            val stackBuilder = TaskStackBuilder.create(context)
            // The PendingIntent starts a task rebuilt from MainActivity's parent stack instead of
            // the bare activity.
            stackBuilder.addNextIntentWithParentStack(notificationIntent)
            pendingIntent = stackBuilder.getPendingIntent(notificationNumber, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        // The counter advances even when both intents were supplied. Trace: 10999 becomes 11000,
        // which equals MAX and resets to 10000, so the codes cycle through 10000..10999.
        notificationNumber++
        if (notificationNumber == LIMIT.MAX_NOTIFICATION_CODE) {
            notificationNumber = LIMIT.MIN_NOTIFICATION_CODE
        }
        val unitedNotificationBuilder = UnitedNotificationBuilder(context)
                .setTicker(ticker)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setVibrate(longArrayOf(100, 100, 100, 100, 100, 100, 100, 100))
                .setWhen(System.currentTimeMillis())
                .setSound(sound
                        ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true)
        if (group != null) {
            unitedNotificationBuilder.setGroup(group)
        }
        if (isBigText) {
            unitedNotificationBuilder.setBigTextStyle(message)
        }
        // Later setLargeIcon calls overwrite this one, so a talk avatar set below replaces the
        // bitmap as the large icon.
        if (notificationBigIcon != null) {
            unitedNotificationBuilder.setLargeIcon(notificationBigIcon!!)
            if (!noBigPicture) {
                unitedNotificationBuilder.setBigPictureStyle(notificationBigIcon!!)
            }
        }
        // MessagingStyle built from a Person needs API 28; on older devices, or without a person,
        // the big text or picture style set above stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && person != null) {
            val messagingStyle = Notification.MessagingStyle(person!!)
            // In a talk the talk is the conversation: its name is the title and its avatar the
            // large icon, while person is the one who wrote.
            if (talk != null) {
                messagingStyle.conversationTitle = talk!!.name
                messagingStyle.isGroupConversation = true
                talk!!.icon?.let { unitedNotificationBuilder.setLargeIcon(it) }
            }
            // An empty message adds no text entry, so the notification can carry only the image
            // message.
            if (!TextUtils.isEmpty(message)) {
                messagingStyle.addMessage(message, System.currentTimeMillis(), person)
            }
            if (bigIconUri != null) {
                // Empty text plus setData makes this entry display the image at bigIconUri.
                messagingStyle.addMessage(Notification.MessagingStyle.Message("", System.currentTimeMillis(), person)
                        .setData("image/*", bigIconUri))
            }

            unitedNotificationBuilder.setMessageStyle(messagingStyle)
        }
        val notification = unitedNotificationBuilder.build()
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting again with the same tag and id replaces the shown notification instead of adding
        // another.
        notificationManager.notify(tag, id, notification)
    }

    fun setBigIcon(bigIconUri: Uri?, bm: Bitmap?): NotificationObject {
        notificationBigIcon = bm
        this.bigIconUri = bigIconUri
        return this
    }

    /**
     * Notifications of one group (one contact) are bundled together.
     */
    fun setGroup(group: String?): NotificationObject {
        this.group = group
        return this
    }

    fun setIsBigText(): NotificationObject {
        isBigText = true
        return this
    }

    /**
     * Returns Unit, unlike the other setters, so it cannot be part of a chain.
     */
    fun setNoBigPicture(noBigPicture: Boolean) {
        this.noBigPicture = noBigPicture
    }

    fun setNotificationIntent(intent: Intent?): NotificationObject {
        notificationIntent = intent
        return this
    }

    fun setPendingIntent(intent: PendingIntent): NotificationObject {
        pendingIntent = intent
        return this
    }

    fun setPerson(person: Person?): NotificationObject {
        this.person = person
        return this
    }

    fun setTalk(talk: Person?): NotificationObject {
        this.talk = talk
        return this
    }

    private object LIMIT {
        const val MIN_NOTIFICATION_CODE = 10000
        const val MAX_NOTIFICATION_CODE = 11000
    }

    companion object {
        // Request code and action suffix, cycled within the LIMIT range
        private var notificationNumber = LIMIT.MIN_NOTIFICATION_CODE

    }

}
