package com.mt.app.spaces.classes

import android.util.SparseArray
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.mail.ContactModel
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

/**
 * Keeps the online state of the contacts on screen current. While the app is active (see
 * ActiveReceiver) it asks api/users/isOnline every CHECK_PERIOD ms for the contacts added with
 * addContact, writes the answer into each ContactModel and hands the states, keyed by user id,
 * to the listeners on the UI thread. Contacts are held weakly and drop out once collected.
 */
object OnlineStatusDetector {
    private const val CHECK_PERIOD = 30000L

    /**
     * One contact's state: online now, or the time (seconds) it was last seen.
     */
    class OnlineLT(val online: Boolean, val lastTime: Int)

    private val mContacts = SparseArray<WeakReference<ContactModel>>()
    private val mListeners = ArrayList<(SparseArray<OnlineLT>) -> Unit>()
    private var mTimer: Timer? = null

    @JvmStatic
    @Synchronized
    fun start() {
        if (mTimer != null) return
        mTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    check()
                }
            }, 0, CHECK_PERIOD)
        }
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        mTimer?.cancel()
        mTimer = null
    }

    @JvmStatic
    fun addContact(contact: ContactModel) {
        synchronized(mContacts) {
            mContacts.put(contact.userId, WeakReference(contact))
        }
        // A contact added while running is asked about at once, not at the next tick.
        if (mTimer != null) SpacesApp.runBackground { check() }
    }

    @JvmStatic
    fun addListener(listener: (SparseArray<OnlineLT>) -> Unit) {
        synchronized(mListeners) {
            if (!mListeners.contains(listener)) mListeners.add(listener)
        }
    }

    @JvmStatic
    fun removeListener(listener: (SparseArray<OnlineLT>) -> Unit) {
        synchronized(mListeners) {
            mListeners.remove(listener)
        }
    }

    private fun check() {
        val ids = ArrayList<Int>()
        synchronized(mContacts) {
            for (i in mContacts.size() - 1 downTo 0) {
                if (mContacts.valueAt(i).get() == null) mContacts.removeAt(i) else ids.add(mContacts.keyAt(i))
            }
        }
        if (ids.isEmpty()) return
        val params = ApiParams()
        params.put("Uids", ids.joinToString(","))
        ApiQuery.post(ApiQuery.getAction("api/users"), "isOnline", params)
                .onSuccess { _, response -> onAnswer(response ?: return@onSuccess) }
                .execute()
    }

    /**
     * The answer lists the asked ids under "users": {"<id>": {"online": 1, "last_time": <seconds>}}.
     */
    private fun onAnswer(response: JSONObject) {
        val users = response.optJSONObject("users") ?: return
        val result = SparseArray<OnlineLT>()
        val keys = users.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val id = key.toIntOrNull() ?: continue
            val user = users.optJSONObject(key) ?: continue
            val state = OnlineLT(user.optInt("online", 0) != 0 || user.optBoolean("online", false), user.optInt("last_time", 0))
            result.put(id, state)
            synchronized(mContacts) {
                mContacts.get(id)?.get()?.let { contact ->
                    contact.isOnline = state.online
                    contact.lastTime = state.lastTime
                }
            }
        }
        val listeners = synchronized(mListeners) { ArrayList(mListeners) }
        SpacesApp.runUI {
            for (l in listeners) l(result)
        }
    }
}
