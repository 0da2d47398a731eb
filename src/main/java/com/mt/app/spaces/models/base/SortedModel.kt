package com.mt.app.spaces.models.base

import com.mt.app.spaces.adapters.BaseRecyclerAdapter

/**
 * An item of a sorted recycler list: identified by its outer id, ordered by compareTo (models
 * usually compare their sortValue or outerId).
 */
interface SortedModel : Comparable<SortedModel> {
    var outerId: Int

    var sortValue: Double

    /**
     * Called when the adapter takes the item in.
     */
    fun attachToAdapter(adapter: BaseRecyclerAdapter<*, *>)

    /**
     * Tells the adapter whether the item's row must be redrawn: false when the shown content
     * changed.
     */
    fun areContentsTheSame(o: Any): Boolean

    /**
     * Non-null when the shown item may be stale (for example, read from the local cache): the
     * controller then asks the network for it again after the next page. Null by default.
     */
    val needRefresh: SortedModel?
        get() = null
}
