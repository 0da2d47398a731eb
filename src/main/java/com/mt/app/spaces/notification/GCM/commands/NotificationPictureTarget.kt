package com.mt.app.spaces.notification.GCM.commands

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Picture
import com.mt.app.spaces.notification.NotificationObject
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/**
 * Sends the notification once its picture has loaded, with the picture attached. If the picture
 * fails, the notification is sent without it.
 */
class NotificationPictureTarget(private val notification: NotificationObject) : Target {

    init {
        // Picasso holds targets weakly, so each one is kept here until its load ends.
        synchronized(pending) { pending.add(this) }
    }

    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
        // The bitmap is cached to a file off the UI thread; the messaging style shows it by URI.
        SpacesApp.runBackground {
            val uri = Picture.cacheBitmap(SpacesApp.getInstance().applicationContext, bitmap)
            notification.setBigIcon(uri, bitmap).send()
            release()
        }
    }

    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        notification.send()
        release()
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

    private fun release() {
        synchronized(pending) { pending.remove(this) }
    }

    companion object {
        private val pending = HashSet<NotificationPictureTarget>()
    }
}
