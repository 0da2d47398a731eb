package com.mt.app.spaces.classes

import java.lang.ref.WeakReference

/**
 * A weak reference that equals another one holding the same object, so a fresh wrapper can find
 * and remove an entry from a list. The hash is taken once, from the object's identity, so it stays
 * the same after the object is collected.
 */
class WeakEqReference<T>(referent: T?) : WeakReference<T>(referent) {
    private val mHash = System.identityHashCode(referent)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WeakEqReference<*>) return false
        return get() === other.get()
    }

    override fun hashCode(): Int {
        return mHash
    }
}
