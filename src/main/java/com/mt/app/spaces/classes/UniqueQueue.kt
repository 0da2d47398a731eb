package com.mt.app.spaces.classes

import java.util.LinkedList

/**
 * A FIFO queue that holds each element once. Adding an element equal to a queued one drops the
 * old entry and puts the new one at the tail, so the latest request wins.
 */
class UniqueQueue<T> {
    private val mList = LinkedList<T>()

    @Synchronized
    fun add(element: T) {
        mList.remove(element)
        mList.add(element)
    }

    @Synchronized
    fun poll(): T? {
        return mList.poll()
    }

    @Synchronized
    fun clear() {
        mList.clear()
    }

    val size: Int
        @Synchronized get() = mList.size
}
