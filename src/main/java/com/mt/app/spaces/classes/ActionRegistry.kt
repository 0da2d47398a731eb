package com.mt.app.spaces.classes

/**
 * Lets an action run once even when the same event arrives twice (by push and by long polling).
 * makeAction returns true the first time a key is seen, and false for the same key again within
 * ACTION_TTL ms.
 */
class ActionRegistry private constructor() {
    private val mActions = HashMap<String, Long>()

    @Synchronized
    fun makeAction(key: String): Boolean {
        val now = System.currentTimeMillis()
        // Old entries are dropped so the map stays small and a key may act again later.
        val it = mActions.entries.iterator()
        while (it.hasNext()) {
            if (now - it.next().value > ACTION_TTL) it.remove()
        }
        if (mActions.containsKey(key)) return false
        mActions[key] = now
        return true
    }

    companion object {
        private const val ACTION_TTL = 10000L

        @JvmStatic
        val instance = ActionRegistry()
    }
}
