/*
 * Shows or hides the adapter's empty view when items are removed and when the adapter is set. The
 * view also answers vertical scroll checks from its own scroll offset and range. Only item
 * removals call checkIfEmpty through the observer, and setAdapter calls it directly. create
 * inflates the view from a layout.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mt.app.spaces.R
import com.mt.app.spaces.adapters.BaseRecyclerAdapter

/*
 * Вертикальный RecyclerView, который показывает пустое представление адаптера, когда список пуст
 */
class RecyclerListView : RecyclerView {
    /**
     * Changes and inserts are ignored here, so the empty view is updated only on removals and in
     * setAdapter.
     */
    private val observer: AdapterDataObserver = object : AdapterDataObserver() {
        override fun onChanged() {}
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {}
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            // Показываем или скрываем пустое представление
            checkIfEmpty()
        }
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private fun checkIfEmpty() {
        // Any adapter set here must be a BaseRecyclerAdapter, or this cast throws.
        val adapter = adapter as BaseRecyclerAdapter<*, *>?
        if (adapter == null) return
        if (adapter.getEmptyView() == null) return
        if (!adapter.isFirstLoaded) return

        // The empty view shows only when there are zero items and no more data is coming.
        // Otherwise it is hidden.
        if (adapter.mItems.size() == 0 && adapter.isNoMoreData) {
            adapter.showEmptyView()
        } else {
            adapter.hideEmptyView()
        }
    }

    override fun canScrollVertically(direction: Int): Boolean {
        val offset = computeVerticalScrollOffset()
        // Range is the total height minus the visible height. With a range of 500, scrolling down
        // is reported while the offset is below 499, and scrolling up only when the offset is
        // above 0. A range of 0 means the content fits, so neither direction scrolls.
        val range = computeVerticalScrollRange() - computeVerticalScrollExtent()
        if (range == 0) {
            return false
        }
        return if (direction < 0) {
            offset > 0
        } else {
            offset < range - 1
        }
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        val oldAdapter = this.adapter
        if (oldAdapter != null) {
            // The observer moves from the old adapter to the new one, so it is registered only
            // once.
            oldAdapter.unregisterAdapterDataObserver(observer)
        }
        super.setAdapter(adapter)
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer)
        }
        checkIfEmpty()
    }

    companion object {
        // создает RecyclerListView из vertical_recycler_view
        fun create(context: Context?): RecyclerView {
            return create(context, null, false)
        }

        fun create(context: Context?, root: ViewGroup?, attachToRoot: Boolean): RecyclerListView {
            return create(LayoutInflater.from(context), root, attachToRoot)
        }

        fun create(inflater: LayoutInflater, root: ViewGroup?, attachToRoot: Boolean): RecyclerListView {
            // The layout's root must be a RecyclerListView, or this cast throws.
            return inflater.inflate(R.layout.vertical_recycler_view, root, attachToRoot) as RecyclerListView
        }
    }
}
