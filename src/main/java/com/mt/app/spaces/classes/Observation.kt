/*
 * Dispatches integer-keyed actions to listeners, which are held through WeakEqReference wrappers
 * and grouped per action in a SparseArray. post calls every live listener of an action and drops
 * entries whose listener is gone. While a post is running, addListener and removeListener leave
 * the live lists alone and fill mAddQueue and mRemoveQueue instead. The outermost post applies
 * those queues after it finishes, adds first. Every public method locks mListenersMap, and the
 * companion keeps a shared instance.
 */
package com.mt.app.spaces.classes

import android.util.SparseArray

import java.util.ArrayList

class Observation {
    /**
     * Maps each action id to its registered listeners. An action's entry is dropped once its list
     * empties.
     */
    private val mListenersMap = SparseArray<ArrayList<WeakEqReference<OnActionListener>>>()
    /**
     * Holds registrations requested during a broadcast, keyed by action; mRemoveQueue below does
     * the same for removals. The outermost post applies both.
     */
    private val mAddQueue = SparseArray<ArrayList<WeakEqReference<OnActionListener>>>()
    private val mRemoveQueue = SparseArray<ArrayList<WeakEqReference<OnActionListener>>>()
    /**
     * True while post is iterating. It tells add and remove calls to queue their changes instead
     * of editing the lists being iterated.
     */
    private var mBroadcasting: Boolean = false

    private fun push(
        map: SparseArray<ArrayList<WeakEqReference<OnActionListener>>>,
        key: Int,
        listener: OnActionListener
    ) {
        // Duplicate checks and removals compare freshly built WeakEqReference wrappers against
        // stored ones, so matching the same listener depends on that type's equals.
        push(map, key, WeakEqReference(listener))
    }

    private fun push(
        map: SparseArray<ArrayList<WeakEqReference<OnActionListener>>>,
        key: Int,
        listener: WeakEqReference<OnActionListener>
    ) {
        var arr = map.get(key)
        if (arr == null) {
            arr = ArrayList()
            map.put(key, arr)
        }

        // Keeps at most one entry per listener and action, so adding twice has no extra effect.
        if (arr.contains(listener)) return
        arr.add(listener)
    }

    private fun remove(
        map: SparseArray<ArrayList<WeakEqReference<OnActionListener>>>,
        key: Int,
        listener: OnActionListener
    ) {
        remove(map, key, WeakEqReference(listener))
    }

    private fun remove(
        map: SparseArray<ArrayList<WeakEqReference<OnActionListener>>>,
        key: Int,
        listener: WeakEqReference<OnActionListener>
    ) {
        val arr = map.get(key)
        // Missing or empty lists are ignored, so removing an unregistered listener does nothing.
        if (arr != null && !arr.isEmpty()) {
            arr.remove(listener)
            if (arr.isEmpty()) {
                mListenersMap.remove(key)
            }
        }
    }

    fun addListener(l: OnActionListener, action: Int) {
        // The lock is reentrant, so a listener that calls addListener from inside onAction on the
        // same thread proceeds and lands in mAddQueue.
        synchronized(mListenersMap) {
            if (!mBroadcasting) {
                push(mListenersMap, action, l)
            } else {
                push(mAddQueue, action, l)
            }
        }
    }

    fun clear() {
        synchronized(mListenersMap) {
            mListenersMap.clear()
        }
    }

    fun post(action: Int, vararg args: Any?) {
        synchronized(mListenersMap) {
            // Saved so that a post made from inside a listener restores the flag to true and
            // leaves the queues for the outer call.
            val wasBroadcasting = mBroadcasting
            mBroadcasting = true
            val arrL = mListenersMap.get(action)
            if (arrL != null) {
                val it = arrL.iterator()
                while (it.hasNext()) {
                    // A cleared weak reference means the listener was collected. It is removed
                    // through the iterator without being called.
                    val l = it.next().get()
                    if (l != null) l.onAction(action, *args)
                    else it.remove()
                }
            }
            // Listeners added during this broadcast were queued, so they are not called for it;
            // they first receive the next post.
            mBroadcasting = wasBroadcasting

            if (!wasBroadcasting && mAddQueue.size() > 0) {
                for (e in Toolkit.iterateSparseArray(mAddQueue)) {
                    for (r in e.value)
                        push(mListenersMap, e.key, r)
                }
                mAddQueue.clear()
            }

            // Removals run after adds, so a listener added and then removed for the same action
            // during one broadcast ends up unregistered.
            if (!wasBroadcasting && mRemoveQueue.size() > 0) {
                for (e in Toolkit.iterateSparseArray(mRemoveQueue)) {
                    for (r in e.value)
                        remove(mListenersMap, e.key, r)
                }
                mRemoveQueue.clear()
            }
        }
    }

    fun removeListener(listener: OnActionListener) {
        synchronized(mListenersMap) {
            val r = WeakEqReference(listener)
            // When not broadcasting, the listener is taken out of every action's list, and any
            // list left empty is dropped.
            if (!mBroadcasting) {
                val it = Toolkit.iterateSparseArray(mListenersMap).iterator()
                while (it.hasNext()) {
                    val arr = it.next().value
                    arr.remove(r)
                    if (arr.isEmpty()) it.remove()
                }
            } else {
                // During a broadcast, a removal is queued for actions where the listener is
                // registered or queued to be added at that moment.
                for (e in Toolkit.iterateSparseArray(mListenersMap)) {
                    if (e.value.contains(r))
                        push(mRemoveQueue, e.key, listener)
                }
                for (e in Toolkit.iterateSparseArray(mAddQueue)) {
                    if (e.value.contains(r))
                        push(mRemoveQueue, e.key, listener)
                }
            }
        }
    }

    fun removeListener(listener: OnActionListener, action: Int) {
        synchronized(mListenersMap) {
            if (!mBroadcasting) {
                remove(mListenersMap, action, listener)
            } else {
                // Queued even if the listener is not registered for action; applying it later then
                // has no effect.
                push(mRemoveQueue, action, listener)
            }
        }
    }

    /**
     * Receives the action id and the arguments passed to post, unchanged and in order.
     */
    interface OnActionListener {
        fun onAction(action: Int, vararg args: Any?)
    }

    companion object {
        /**
         * Action ids used as SparseArray keys. Listeners register with one of these values, and
         * post passes it back to them.
         */
        const val ACTION_NEW_MESSAGE = 0
        const val ACTION_NEW_SELF_MESSAGE = 1
        const val ACTION_USER_BAN = 5
        const val ACTION_USER_UNBAN = 6
        const val ACTION_SYNC_SEEN = 8
        const val ACTION_TYPING = 9
        const val ACTION_IN_TYPING = 10
        const val ACTION_MAIL_CONTACT_TYPE_CHANGE = 11
        const val ACTION_SYNC_START = 13
        const val ACTION_SYNC_COMPLETE = 14
        const val ACTION_SYNC_PROGRESS = 15
        const val ACTION_MAIL_CONTACT_SWAP = 16
        const val ACTION_MUTE_CHANGED = 17
        const val ACTION_USER_CHANGED = 18
        const val ACTION_SYNC_SEEN_CHANGED = 21
        const val ACTION_TALK_LEAVE = 25
        const val ACTION_PLAY_MUSIC = 26

        const val ACTION_REPLY = 27
        const val TALK_TITLE_CHANGE = 28
        const val COMMENT_COUNT_CHANGE = 29
        const val KEYBOARD_SHOW = 30
        const val KEYBOARD_HIDE = 31
        const val ACTION_LIKE = 32
        const val ACTION_DISLIKE = 33
        const val ACTION_DELETE_LIKE = 34
        const val ACTION_DELETE_DISLIKE = 35
        const val ADD_COMMENT = 36
        const val DELETE_COMMENT = 37
        const val SUB_COMMENT_COUNT_CHANGE = 38
        const val FILE_BY_LINK_ANSWER = 39
        const val ADS_OFF = 40
        const val MAIL_CONTACT_READ = 41
        const val DIARY_DESCR_CHANGED = 42
        const val DIARY_TOPIC_DELETED = 43
        const val ADD_CHAT_MESSAGE = 44
        const val DELETE_CHAT_MESSAGE = 45
        const val SET_REPLY_USER = 46
        const val NEW_ZAGS_RECORD = 47
        const val REMOVE_ZAGS_RECORD = 48
        const val REMOVE_AVATAR = 49
        const val UPDATE_ANKETA_SECTIONS = 50
        const val REJECT_FRIEND_PENDING = 51
        const val ADD_FRIEND = 52
        const val ADD_FRIEND_PENDING = 53
        const val DELETE_FRIEND = 54
        const val REVOKE_FRIEND_PENDING = 55
        const val HIDE_CHAT_MESSAGE = 56
        const val ON_USER_BAN = 57

        @get:JvmName("instanceProp")
        var instance = Observation()

        @JvmStatic
        fun getInstance(): Observation {
            return instance
        }
    }
}
