/*
 * Base fragment that hosts a RecyclerListView, attaches the adapter from createAdapter and a
 * WrapContentLinearLayoutManager to it, and holds back image loading while the list scrolls.
 * displayImage puts each url and ImageView pair into mQueue and blanks the view. The main-looper
 * CHandler drains that queue on message 0, which is sent at once when the list is idle, or by the
 * scroll listener when scrolling stops. The hideScrollBar, mFromBottom and scrollOff flags are
 * read while the view is built, so they must be set before onCreateView or onViewCreated.
 * hideScrollbar and standardScrollOff also act on a view that already exists.
 */
package com.mt.app.spaces.fragments

import android.annotation.SuppressLint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.UniqueQueue
import com.mt.app.spaces.classes.WrapContentLinearLayoutManager
import com.mt.app.spaces.views.RecyclerListView
import java.lang.ref.WeakReference

abstract class RecyclerFragment : SpacFragment() {
    var scrollOff: Boolean = false

    protected var recyclerListView: RecyclerListView? = null
        private set

    private var hideScrollBar: Boolean = false
    private var mFromBottom: Boolean = false

    var listLayoutManager: LinearLayoutManager? = null
        private set
    private var mScrolling = false
    private val mQueue = UniqueQueue<ImageLoaderEntry>()
    private val mHandler = CHandler(Looper.getMainLooper(), this)

    /**
     * Any change of scroll state cancels a pending drain, and only a return to idle posts a new
     * one, so images queued during a fling load after the list stops.
     */
    private val mOnScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, scrollState: Int) {
            mHandler.removeMessages(0)

            if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                mScrolling = false
                mHandler.sendEmptyMessage(0)
            }
            else {
                mScrolling = true
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            changePositionProcessing(recyclerListView)
        }
    }

    open fun onClear() {}

    protected fun clear() {
        onClear()
    }

    protected abstract fun createAdapter(): RecyclerView.Adapter<out RecyclerView.ViewHolder>

    /**
     * The view is cleared to a transparent color at once so it does not keep showing an earlier
     * image. While the list is flagged as scrolling, loading waits for the idle state.
     */
    fun displayImage(url: String?, view: ImageView) {
        mQueue.add(ImageLoaderEntry(url, view))
        view.setImageDrawable(ColorDrawable(0))
        mHandler.removeMessages(0)

        if (!mScrolling) {
            mHandler.sendEmptyMessage(0)
        }
    }

    protected open fun getEmptyText(): String? {
        return null
    }

    val listView: RecyclerView?
        get() = recyclerListView

    override fun getScrollChangedListener(): ViewTreeObserver.OnScrollChangedListener? {
        return null
    }

    /**
     * Can be called before the view exists, because onCreateView applies the flag again.
     */
    fun hideScrollbar() {
        hideScrollBar = true
        if (recyclerListView != null) {
            recyclerListView!!.isVerticalScrollBarEnabled = false
        }
    }

    protected open fun loadData() {
        onLoadingStarted()
    }

    /**
     * Special views are created on the adapter before the list is inflated. The view is returned
     * without an adapter or layout manager, and onViewCreated attaches both.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val adapter = createAdapter()
        if (adapter is BaseRecyclerAdapter<*, *>) {
            adapter.createSpecialViews(requireContext(), this)
        }
        val recyclerListView = RecyclerListView.create(inflater, container, false)
        recyclerListView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (hideScrollBar) {
            recyclerListView.isVerticalScrollBarEnabled = false
        }
        this.recyclerListView = recyclerListView
        return recyclerListView
    }

    /**
     * The layout manager and adapter are detached before the reference is dropped, so the
     * destroyed view no longer points at them.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        recyclerListView?.let {
            it.layoutManager = null
            it.adapter = null
        }
        recyclerListView = null
        if (createAdapter() is BaseRecyclerAdapter<*, *>) {
            val adapter = createAdapter() as BaseRecyclerAdapter<*, *>
            adapter.destroySpecialViews()
        }
    }

    protected open fun onLoadingStarted() {}

    override fun onSwipeRefresh() {
        refreshData()
    }

    /**
     * Calls resetFirstLoad only when the adapter is a BaseRecyclerAdapter, then loadData, which in
     * this class only calls onLoadingStarted.
     */
    protected open fun refreshData() {
        val adapter = createAdapter()
        if (adapter is BaseRecyclerAdapter<*, *>) {
            adapter.resetFirstLoad()
        }
        loadData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = createAdapter()
        recyclerListView?.adapter = adapter

        val llm = WrapContentLinearLayoutManager(activity)
        listLayoutManager = llm
        recyclerListView?.layoutManager = llm

        // If scrollOff is set before this point, the listener is never added, so nothing posts a
        // drain when scrolling stops and only displayImage calls trigger loading.
        if (!scrollOff) {
            recyclerListView?.addOnScrollListener(mOnScrollListener)
        }
        // stackFromEnd fills the list from the bottom, and setFromBottom must be called before
        // this method for it to take effect.
        if (mFromBottom) {
            listLayoutManager?.stackFromEnd = true
        }
        val emptyText = getEmptyText()
        if (!TextUtils.isEmpty(emptyText)) {
            (adapter as BaseRecyclerAdapter<*, *>).setEmptyText(emptyText!!)
        }
    }

    /**
     * Передаёт адаптеру выбранную страницу в UI-потоке.
     * @param page Страница которая была выбрана
     */
    fun pageClick(page: Int) {
        SpacesApp.runUI {
            (createAdapter() as? BaseRecyclerAdapter<*, *>)?.loadPageClicked(page)
        }
    }

    fun paginationChanged() {
        SpacesApp.runUI {
            // Scrolls to the last item, so with 20 items it goes to position 19.
            recyclerListView?.layoutManager?.scrollToPosition(recyclerListView!!.layoutManager!!.itemCount - 1)
        }
    }

    /**
     * The direction follows the adapter's fromBottom, not mFromBottom: bottom-anchored lists go to
     * itemCount - 1 and others go to 0. Adapters that are not a BaseRecyclerAdapter are not
     * scrolled.
     */
    fun scrollToEnd() {
        val adapter = createAdapter()
        if (adapter is BaseRecyclerAdapter<*, *>) {
            if (adapter.fromBottom) {
                listLayoutManager?.scrollToPosition(listLayoutManager!!.itemCount - 1)
            }
            else {
                listLayoutManager?.scrollToPosition(0)
            }
        }
    }

    protected fun setFromBottom(value: Boolean) {
        mFromBottom = value
    }

    fun standardScrollOff() {
        scrollOff = true
        recyclerListView?.removeOnScrollListener(mOnScrollListener)
    }

    override fun viewForScroll(): View? {
        return null
    }

    /**
     * Equality and hash use only view, so two entries for the same ImageView with different urls
     * compare equal.
     */
    class ImageLoaderEntry constructor(var url: String?, var view: ImageView?) {
        override fun equals(other: Any?): Boolean {
            if (other == null) return false
            if (other !is ImageLoaderEntry) return false
            return view == other.view
        }

        override fun hashCode(): Int {
            return view.hashCode()
        }
    }

    @SuppressLint("HandlerLeak")
    private class CHandler(looper: Looper, fragment: RecyclerFragment) : Handler(looper) {
        private val mRecyclerFragment: WeakReference<RecyclerFragment>

        init {
            mRecyclerFragment = WeakReference(fragment)
        }

        /**
         * Drains the whole queue in one pass whatever the message holds. Entries with a null view,
         * a null url or an empty url are dropped without loading.
         */
        override fun handleMessage(msg: Message) {
            val recyclerFragment = mRecyclerFragment.get() ?: return
            while (true) {
                val imageLoaderEntry = recyclerFragment.mQueue.poll() ?: break
                if (imageLoaderEntry.view == null || imageLoaderEntry.url == null) {
                    continue
                }
                if (imageLoaderEntry.url!!.isNotEmpty()) {
                    SpacesApp.loadPictureInView(imageLoaderEntry.url!!, imageLoaderEntry.view!!)
                }
            }
        }
    }
}
