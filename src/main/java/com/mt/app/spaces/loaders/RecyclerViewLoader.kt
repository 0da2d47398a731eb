package com.mt.app.spaces.loaders

import androidx.recyclerview.widget.RecyclerView

/**
 * Loads a list portion by portion: createApi() is called once the list is attached and again each
 * time it is scrolled to its end. createApi() decides what to load and tells the adapter.
 */
abstract class RecyclerViewLoader(adapter: RecyclerView.Adapter<*>) {
    var adapter: RecyclerView.Adapter<*>? = adapter
        private set
    private var recyclerView: RecyclerView? = null

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Scrolling up never asks for more.
            if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                createApi()
            }
        }
    }

    abstract fun createApi()

    fun setListView(recyclerView: RecyclerView) {
        this.recyclerView?.removeOnScrollListener(scrollListener)
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(scrollListener)
        createApi()
    }

    /**
     * Detaches from the list; later scrolls no longer load and the adapter is dropped.
     */
    fun destroy() {
        recyclerView?.removeOnScrollListener(scrollListener)
        recyclerView = null
        adapter = null
    }
}
