package com.mt.app.spaces.classes

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.consts.Const
import org.json.JSONException
import org.json.JSONObject

/**
 * Counts what the launcher badge shows: new events (such as "NEW_MESSAGE_<contact nid>") that
 * arrived while the app was not open. The counts belong to one user and are stored in the app's
 * preferences under "iconCount_<userId>". Opening the app clears them.
 */
class IconCountManager private constructor() {
    private var mUserId = 0
    private val mCounts = HashMap<String, Int>()

    init {
        mUserId = prefs().getInt(Const.PREFERENCES.ICON_CNT + "_user", 0)
        load()
    }

    private fun prefs() = SpacesApp.instance.sharedPreferences

    private fun key() = Const.PREFERENCES.ICON_CNT + "_" + mUserId

    private fun load() {
        mCounts.clear()
        val stored = prefs().getString(key(), null) ?: return
        try {
            val json = JSONObject(stored)
            val keys = json.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                mCounts[k] = json.getInt(k)
            }
        } catch (ignored: JSONException) {
        }
    }

    @get:JvmName("countProp")
    val count: Int
        @Synchronized get() = mCounts.values.sum()

    @Synchronized
    fun getCount(): Int {
        return count
    }

    @Synchronized
    fun incrCnt(key: String) {
        mCounts[key] = (mCounts[key] ?: 0) + 1
        save()
    }

    /**
     * The user has the app in front, so everything counted is seen.
     */
    @Synchronized
    fun onAppResume() {
        if (mCounts.isEmpty()) return
        mCounts.clear()
        save()
    }

    /**
     * Switching to another user loads that user's counts.
     */
    @Synchronized
    fun setUserId(userId: Int) {
        if (userId == mUserId) return
        save()
        mUserId = userId
        prefs().edit().putInt(Const.PREFERENCES.ICON_CNT + "_user", userId).apply()
        load()
    }

    @Synchronized
    fun save() {
        val json = JSONObject()
        for ((k, v) in mCounts) json.put(k, v)
        prefs().edit().putString(key(), json.toString()).apply()
    }

    companion object {
        private var sInstance: IconCountManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): IconCountManager {
            var instance = sInstance
            if (instance == null) {
                instance = IconCountManager()
                sInstance = instance
            }
            return instance
        }

        @get:JvmName("instanceProp")
        val instance: IconCountManager
            get() = getInstance()
    }
}
