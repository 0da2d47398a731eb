/*
 * Keeps items in an array ordered by a Callback's compare, finds positions by binary search, and
 * tells the callback where each insertion, removal, change or move happened. A SparseArray keyed
 * by hashCode also caches the items. add, updateItemAt and indexOfCached check that cache before
 * searching. updateItemAt re-sorts a changed item by removing it and adding it back without
 * notifying, then reports a single onMoved. Between beginBatchedUpdates and endBatchedUpdates the
 * callback is swapped for a BatchedCallback, which merges neighbouring events of one kind and
 * forwards them when flushed or when an event of another kind arrives.
 */
package com.mt.app.spaces.classes

import android.util.SparseArray
import java.util.Arrays

/**
 * mTClass is used with reflection so that the backing array, and every grown copy of it, has the
 * element type at runtime. An initialCapacity of 0 still works, because the first add grows the
 * array by CAPACITY_GROWTH.
 */
class SortedList<T> @JvmOverloads constructor(private val mTClass: Class<T>,
                                              callback: Callback<T>,
                                              initialCapacity: Int = 10) {
    /**
     * Either the caller's callback or, while batching, the shared BatchedCallback that wraps it.
     */
    private var mCallback: Callback<T>
    /**
     * Backing array; only indices below mSize hold items, and the slots after them are null.
     */
    var mData: Array<T?>
    private var mBatchedCallback: BatchedCallback<T>? = null
    private var mSize = 0

    /**
     * Maps an item's hashCode, or 0 for null, to the last item added with that hash.
     */
    @Volatile
    private var mExists: SparseArray<T>


    fun size(): Int {
        return mSize
    }

    fun add(item: T): Int {
        return add(item, true)
    }

    // buffers callback events until endBatchedUpdates() is called
    fun beginBatchedUpdates() {
        if (mCallback is BatchedCallback<*>) {
            return
        }
        if (mBatchedCallback == null) {
            mBatchedCallback = BatchedCallback(mCallback)
        }
        mCallback = mBatchedCallback!!
    }

    /**
     * Flushes the pending merged event first, then restores the wrapped callback, so events stay
     * in order.
     */
    fun endBatchedUpdates() {
        val callback = mCallback
        if (callback is BatchedCallback<*>) {
            callback.dispatchLastEvent()
        }
        if (mCallback === mBatchedCallback) {
            mCallback = mBatchedCallback!!.mWrappedCallback
        }
    }

    private fun add(item: T, notify: Boolean): Int {
        // The cache is keyed by hashCode, with null mapped to 0, so two items with the same hash
        // share one slot and the later one replaces the earlier. A cached item that is another
        // item of the same hash is passed over, and the new one is inserted by the sort order.
        val exists: T? = mExists.get(item?.hashCode() ?: 0)
        if (exists != null && mCallback.areItemsTheSame(exists, item)) {
            // LOOKUP scans the array with equals, so it finds the cached instance itself.
            val index: Int = findIndexOf(exists, LOOKUP)
            if (index == INVALID_POSITION) {
                throw RuntimeException("Item index not found!")
            }
            return if (!mCallback.areItemsTheSame(exists, item) || !mCallback.areContentsTheSame(exists, item)) {
                updateItemAt(index, item)
            } else index
        }
        var index = findIndexOf(item, INSERTION)
        if (index != INVALID_POSITION) {
            // The binary search can return an index equal to mSize, meaning append at the end, so
            // there is no existing item to compare with.
            if (index < mSize) {
                val existing = mData[index]
                if (existing != null && mCallback.areItemsTheSame(existing, item)) {
                    // onChanged fires here even when notify is false.
                    if (!mCallback.areContentsTheSame(existing, item)) {
                        mData[index] = item
                        mExists.remove(existing.hashCode())
                        mExists.put(item?.hashCode() ?: 0, item)
                        mCallback.onChanged(index, 1)
                    }
                    return index
                }
            }
        } else {
            index = 0
        }
        addToData(index, item)
        if (notify) {
            mCallback.onInserted(index, 1)
        }
        return index
    }

    fun remove(item: T): Boolean {
        return remove(item, true)
    }

    /**
     * Clears the cache entry under the item's hash, which may hold another item with the same
     * hash.
     */
    fun removeItemAt(index: Int): T? {
        val item: T? = get(index)
        mExists.remove(item?.hashCode() ?: 0)
        removeItemAtIndex(index, true)
        return item
    }

    private fun remove(item: T, notify: Boolean): Boolean {
        val index = findIndexOf(item, DELETION)
        if (index == INVALID_POSITION) {
            return false
        }
        mExists.remove(item?.hashCode() ?: 0)
        removeItemAtIndex(index, notify)
        return true
    }

    fun updateItemAt(index: Int, item: T): Int {
        // A different object that compares equal keeps its sort slot, so it is swapped in place
        // and no move is reported.
        val existing: T? = get(index)
        // assume changed if the same object is given back
        val contentsChanged = existing === item || existing == null || !mCallback.areContentsTheSame(existing, item)
        if (existing !== item && existing != null) {
            val cmp = mCallback.compare(existing, item)
            if (cmp == 0) {
                mData[index] = item
                mExists.remove(existing.hashCode())
                mExists.put(item?.hashCode() ?: 0, item)
                if (contentsChanged) {
                    mCallback.onChanged(index, 1)
                }
                return index
            }
        }
        // The change is reported at the old index, before the move.
        if (contentsChanged) {
            mCallback.onChanged(index, 1)
        }
        if (existing != null) mExists.remove(existing.hashCode())
        // Both keys are cleared so the silent re-add below takes the binary-search path. A stale
        // cache hit there would point at an item no longer in the array, and add would throw.
        // Example: keys [1,2,5], updating index 0 to key 4 removes it to give [2,5], re-inserts at
        // 1, and reports onMoved(0,1).
        mExists.remove(item?.hashCode() ?: 0)
        removeItemAtIndex(index, false)
        val nextIndex: Int = add(item, false)
        if (index != nextIndex) {
            mCallback.onMoved(index, nextIndex)
        }
        return nextIndex
    }

    @Throws(IndexOutOfBoundsException::class)
    operator fun get(index: Int): T? {
        if (index >= mSize || index < 0) {
            throw IndexOutOfBoundsException("Asked to get item at $index but size is $mSize")
        }
        return mData[index]
    }

    /**
     * All current items are reported as one onRemoved(0, prevSize).
     */
    fun clear() {
        val prevSize: Int = mSize
        if (prevSize == 0) {
            return
        }
        Arrays.fill(mData, 0, prevSize, null)
        mSize = 0
        mExists.clear()
        mCallback.onRemoved(0, prevSize)
    }

    /**
     * Returns the position of the cached item that shares this hash, which need not equal the item
     * that was passed in.
     */
    fun indexOfCached(item: T): Int {
        val exists: T = mExists.get(item?.hashCode() ?: 0)
        if (exists != null) {
            return findIndexOf(exists, LOOKUP)
        }
        return INVALID_POSITION
    }

    fun indexOf(item: T): Int {
        return findIndexOf(item, LOOKUP)
    }

    /**
     * LOOKUP is a linear equals scan over the whole backing array, null tail included. INSERTION
     * and DELETION use binary search through compare.
     */
    private fun findIndexOf(item: T, reason: Int): Int {
        if (reason == LOOKUP) {
            for (i in mData.indices) {
                if (item == mData[i]) {
                    return i
                }
            }
        } else {
            return binarySearchIndexOf(item, reason)
        }
        return INVALID_POSITION
    }

    /**
     * Searches [0, mSize). Example: keys [1,3,3,5], inserting 4: middle 2 compares less so left=3,
     * middle 3 compares greater so right=3, and the result is 3.
     */
    private fun binarySearchIndexOf(item: T, reason: Int): Int {
        var left = 0
        var right = mSize
        while (left < right) {
            val middle = (left + right) / 2
            val myItem = mData[middle]!!
            val cmp: Int = mCallback.compare(myItem, item)
            if (cmp < 0) {
                left = middle + 1
            } else if (cmp == 0) {
                if (mCallback.areItemsTheSame(myItem, item)) {
                    return middle
                } else {
                    // Ties in compare can sit on both sides of middle, so neighbours are scanned
                    // for the same item. When inserting and none is found, the new item goes
                    // before middle.
                    val exact = linearEqualitySearch(item, middle, left, right)
                    if (reason == INSERTION) {
                        return if (exact == INVALID_POSITION) middle else exact
                    } else {
                        return exact
                    }
                }
            } else {
                right = middle
            }
        }
        return if (reason == INSERTION) left else INVALID_POSITION
    }

    /**
     * Walks outward from middle in both directions and stops each side at the first item whose
     * compare is not 0.
     */
    private fun linearEqualitySearch(item: T, middle: Int, left: Int, right: Int): Int {
        // go left
        for (next in middle - 1 downTo left) {
            val nextItem = mData[next]!!
            val cmp: Int = mCallback.compare(nextItem, item)
            if (cmp != 0) {
                break
            }
            if (mCallback.areItemsTheSame(nextItem, item)) {
                return next
            }
        }
        for (next in middle + 1 until right) {
            val nextItem = mData[next]!!
            val cmp: Int = mCallback.compare(nextItem, item)
            if (cmp != 0) {
                break
            }
            if (mCallback.areItemsTheSame(nextItem, item)) {
                return next
            }
        }
        return INVALID_POSITION
    }

    private fun removeItemAtIndex(index: Int, notify: Boolean) {
        // Shifts the tail left by one; clearing the freed last slot keeps all slots from mSize
        // onward null.
        System.arraycopy(mData, index + 1, mData, index, mSize - index - 1)
        mSize--
        mData[mSize] = null
        if (notify) {
            mCallback.onRemoved(index, 1)
        }
    }

    private fun addToData(index: Int, item: T) {
        if (index > mSize) {
            throw IndexOutOfBoundsException(
                    "cannot add item to " + index + " because size is "
                            + mSize)
        }
        // When the array is full, one copy both grows it by CAPACITY_GROWTH and leaves a gap at
        // index.
        if (mSize == mData.size) {
            // we are at the limit enlarge
            val newData = java.lang.reflect.Array.newInstance(mTClass, mData.size + CAPACITY_GROWTH) as Array<T?>
            System.arraycopy(mData, 0, newData, 0, index)
            newData[index] = item
            System.arraycopy(mData, index, newData, index + 1, mSize - index)
            mData = newData
        } else {
            // just shift, we fit
            System.arraycopy(mData, index, mData, index + 1, mSize - index)
            mData[index] = item
        }
        mSize++
        mExists.put(item?.hashCode() ?: 0, item)
    }

    abstract class Callback<T2> {
        /**
         * Defines the sort order; items that compare 0 are told apart with areItemsTheSame.
         */
        abstract fun compare(o1: T2, o2: T2): Int
        abstract fun onInserted(position: Int, count: Int)
        abstract fun onRemoved(position: Int, count: Int)
        abstract fun onMoved(fromPosition: Int, toPosition: Int)
        abstract fun onChanged(position: Int, count: Int)
        abstract fun areContentsTheSame(oldItem: T2, newItem: T2): Boolean
        abstract fun areItemsTheSame(item1: T2, item2: T2): Boolean
    }

    class BatchedCallback<T2>(val mWrappedCallback: Callback<T2>) : Callback<T2>() {
        var mLastEventType = TYPE_NONE
        var mLastEventPosition = -1
        var mLastEventCount = -1
        override fun compare(o1: T2, o2: T2): Int {
            return mWrappedCallback.compare(o1, o2)
        }

        override fun onInserted(position: Int, count: Int) {
            // Merges an insert that lands anywhere from the start to just past the end of the
            // pending range. Example: pending (3,2), insert at 5, gives (3,3).
            if ((mLastEventType == TYPE_ADD
                            && position >= mLastEventPosition
                            && position <= mLastEventPosition + mLastEventCount)) {
                mLastEventCount += count
                mLastEventPosition = Math.min(position, mLastEventPosition)
                return
            }
            dispatchLastEvent()
            mLastEventPosition = position
            mLastEventCount = count
            mLastEventType = TYPE_ADD
        }

        override fun onRemoved(position: Int, count: Int) {
            // Merges only repeated removals at the same position. Removing index 4 three times
            // gives (4,3).
            if (mLastEventType == TYPE_REMOVE && mLastEventPosition == position) {
                mLastEventCount += count
                return
            }
            dispatchLastEvent()
            mLastEventPosition = position
            mLastEventCount = count
            mLastEventType = TYPE_REMOVE
        }

        /**
         * Moves are never merged; the pending event is flushed first so the order is kept.
         */
        override fun onMoved(fromPosition: Int, toPosition: Int) {
            dispatchLastEvent()
            mWrappedCallback.onMoved(fromPosition, toPosition)
        }

        override fun onChanged(position: Int, count: Int) {
            // Merges ranges that overlap or touch. Example: pending (2,3) and then (5,1):
            // previousEnd is 5, the position stays 2, and the count becomes max(5,6)-2=4.
            if ((mLastEventType == TYPE_CHANGE
                            && !(position > mLastEventPosition + mLastEventCount
                            || position + count < mLastEventPosition))) {
                // take potential overlap into account
                val previousEnd: Int = mLastEventPosition + mLastEventCount
                mLastEventPosition = Math.min(position, mLastEventPosition)
                mLastEventCount = Math.max(previousEnd, position + count) - mLastEventPosition
                return
            }
            dispatchLastEvent()
            mLastEventPosition = position
            mLastEventCount = count
            mLastEventType = TYPE_CHANGE
        }

        override fun areContentsTheSame(oldItem: T2, newItem: T2): Boolean {
            return mWrappedCallback.areContentsTheSame(oldItem, newItem)
        }

        override fun areItemsTheSame(item1: T2, item2: T2): Boolean {
            return mWrappedCallback.areItemsTheSame(item1, item2)
        }

        /**
         * After dispatch, position and count keep stale values, but they are ignored while the
         * type is TYPE_NONE.
         */
        fun dispatchLastEvent() {
            if (mLastEventType == TYPE_NONE) {
                return
            }
            when (mLastEventType) {
                TYPE_ADD -> mWrappedCallback.onInserted(mLastEventPosition, mLastEventCount)
                TYPE_REMOVE -> mWrappedCallback.onRemoved(mLastEventPosition, mLastEventCount)
                TYPE_CHANGE -> mWrappedCallback.onChanged(mLastEventPosition, mLastEventCount)
            }
            mLastEventType = TYPE_NONE
        }

        companion object {
            const val TYPE_NONE = 0
            const val TYPE_ADD = 1
            const val TYPE_REMOVE = 2
            const val TYPE_CHANGE = 3
            const val TYPE_MOVE = 4
        }
    }

    companion object {
        private const val MIN_CAPACITY = 10
        private const val CAPACITY_GROWTH = MIN_CAPACITY
        /**
         * These values choose how findIndexOf searches: INSERTION returns an insertion point,
         * while DELETION and LOOKUP return INVALID_POSITION when nothing matches.
         */
        private const val INSERTION = 1
        private const val DELETION = 2
        private const val LOOKUP = 4
        const val INVALID_POSITION = -1
    }

    init {
        mCallback = callback
        // Allocating with Array.newInstance throws for a negative initialCapacity.
        mData = java.lang.reflect.Array.newInstance(mTClass, initialCapacity) as Array<T?>
        mExists = SparseArray()
    }
}
