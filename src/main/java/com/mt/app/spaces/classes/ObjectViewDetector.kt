package com.mt.app.spaces.classes

import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import java.util.Timer
import java.util.TimerTask

/**
 * Collects the objects the user has looked at and reports them in batches to api/uobj/view, which
 * counts the views. It sends only while the app is active (ActiveReceiver starts and stops it);
 * views seen meanwhile wait for the next start.
 */
class ObjectViewDetector private constructor() {
    private val mPending = LinkedHashSet<String>()
    private var mTimer: Timer? = null

    /**
     * Notes one view of the object (type and id as the site numbers them).
     */
    fun add(objectType: Int, objectId: Int) {
        synchronized(mPending) {
            mPending.add("${objectType}_$objectId")
        }
    }

    @Synchronized
    fun start() {
        if (mTimer != null) return
        mTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    flush()
                }
            }, SEND_PERIOD, SEND_PERIOD)
        }
    }

    @Synchronized
    fun stop() {
        mTimer?.cancel()
        mTimer = null
        flush()
    }

    private fun flush() {
        val objects = synchronized(mPending) {
            val list = ArrayList(mPending)
            mPending.clear()
            list
        }
        if (objects.isEmpty()) return
        val params = ApiParams()
        params.put("Objects", objects.joinToString(","))
        ApiQuery.post(ApiQuery.getAction("api/uobj"), "view", params)
                .onFailure { _, _ ->
                    // kept for the next batch
                    synchronized(mPending) { mPending.addAll(objects) }
                }
                .execute()
    }

    companion object {
        private const val SEND_PERIOD = 10000L

        private var sInstance: ObjectViewDetector? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): ObjectViewDetector {
            var instance = sInstance
            if (instance == null) {
                instance = ObjectViewDetector()
                sInstance = instance
            }
            return instance
        }

        @get:JvmName("instanceProp")
        val instance: ObjectViewDetector
            get() = getInstance()
    }
}
