package com.mt.app.spaces.classes

import java.util.concurrent.atomic.AtomicInteger

/**
 * Hands out ids for uploads, unique within the process.
 */
object UploadID {
    private val mCounter = AtomicInteger(0)

    @JvmStatic
    fun getID(): Int {
        return mCounter.incrementAndGet()
    }
}
