package com.mt.app.spaces

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host's decoder for android-gif-drawable (pl.droidsonroids.gif), which the app keeps: the library's
 * native decoder has no build for the JVM that Robolectric runs on, so its handle's natives decode here with
 * the platform's BitmapFactory. A GIF shows its first frame. Registered for all tests in robolectric.properties.
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
class ShadowGifInfoHandle {
    companion object {
        private val frames = ConcurrentHashMap<Long, Bitmap>()
        private val handles = AtomicLong()

        /** Loads no native library. */
        @JvmStatic @Implementation
        fun __staticInitializer__() {}

        private fun open(frame: Bitmap?): Long {
            frame ?: throw IOException("not a GIF")
            return handles.incrementAndGet().also { frames[it] = frame }
        }

        @JvmStatic @Implementation
        fun openFileDescriptor(fd: FileDescriptor, offset: Long, closeOriginal: Boolean): Long =
            open(BitmapFactory.decodeStream(Channels.newInputStream(FileInputStream(fd).channel.position(offset))))

        @JvmStatic @Implementation
        fun openStream(stream: InputStream): Long = open(BitmapFactory.decodeStream(stream))

        @JvmStatic @Implementation
        fun openByteArray(bytes: ByteArray): Long = open(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))

        @JvmStatic @Implementation
        fun openDirectByteBuffer(buffer: ByteBuffer): Long =
            openByteArray(ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) })

        @JvmStatic @Implementation
        fun openFile(path: String): Long = open(BitmapFactory.decodeFile(path))

        @JvmStatic @Implementation
        fun getWidth(handle: Long): Int = frames[handle]?.width ?: 0

        @JvmStatic @Implementation
        fun getHeight(handle: Long): Int = frames[handle]?.height ?: 0

        @JvmStatic @Implementation
        fun getNumberOfFrames(handle: Long): Int = 1

        /** Draws the frame into the drawable's buffer; -1: no next frame to wait for. */
        @JvmStatic @Implementation
        fun renderFrame(handle: Long, buffer: Bitmap): Long {
            frames[handle]?.let { Canvas(buffer).drawBitmap(it, 0f, 0f, null) }
            return -1
        }

        @JvmStatic @Implementation
        fun free(handle: Long) {
            frames.remove(handle)
        }
    }
}
