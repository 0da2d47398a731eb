package com.mt.app.spaces.classes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

object Picture {

    /**
     * Downloads a picture. Null when it can't be loaded. Blocks: call it off the UI thread.
     */
    @JvmStatic
    fun getBitmapFromURL(src: String?): Bitmap? {
        if (src.isNullOrEmpty()) return null
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(src).openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Saves the bitmap as a PNG in the cache folder and gives a content uri for it that other
     * apps (the notification shade) may read. Null when it can't be written.
     */
    @JvmStatic
    fun cacheBitmap(context: Context, bitmap: Bitmap): Uri? {
        return try {
            val dir = File(context.cacheDir, "pictures")
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, "picture_" + System.currentTimeMillis() + "_" + bitmap.hashCode() + ".png")
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            FileProvider.getUriForFile(context, context.applicationContext.packageName + ".provider", file)
        } catch (e: Exception) {
            null
        }
    }
}
