/*
 * Ties a swipe-to-refresh layout to a scrolling view, so that the refresher is enabled only while
 * the view rests at the edge matching the refresher's direction and refreshing has not been turned
 * off. The layout is held weakly through setRefresher and is dropped in onDestroy. onResume
 * installs a refresh listener that forwards to onSwipeRefresh and registers the scroll listener on
 * the view tree. onPause removes both, so each resume must be paired with a pause.
 */
package com.mt.app.spaces.fragments

import android.view.View
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection
import java.lang.ref.WeakReference

abstract class SpacFragment : Fragment() {

    protected var mSwipeRefreshLayout = WeakReference<SwipyRefreshLayout?>(null)
    /**
     * Sticky flag set by disableRefresher; while it is true, scroll changes keep the refresher
     * off.
     */
    private var disabled: Boolean = false

    private val scrollChangedListener: ViewTreeObserver.OnScrollChangedListener =
        ViewTreeObserver.OnScrollChangedListener({ changePositionProcessing(viewForScroll()) })

    abstract fun onSwipeRefresh()

    abstract fun viewForScroll(): View?

    open fun changePositionProcessing(view: View?) {
        val refresher = mSwipeRefreshLayout.get()
        if (refresher != null && view != null) {
            if (refresher.direction === SwipyRefreshLayoutDirection.TOP) {
                // canScrollVertically(-1) turns false once the view is at its top, so a TOP
                // refresher is enabled only there; BOTTOM uses 1 for the lower edge.
                refresher.isEnabled = !disabled && !view.canScrollVertically(-1)
            } else if (refresher.direction === SwipyRefreshLayoutDirection.BOTTOM) {
                refresher.isEnabled = !disabled && !view.canScrollVertically(1)
            }
        }
    }

    /**
     * Subclasses may return null to opt out of scroll tracking; onPause and onResume then skip the
     * view-tree registration.
     */
    protected open fun getScrollChangedListener(): ViewTreeObserver.OnScrollChangedListener? {
        return scrollChangedListener
    }

    fun disableRefresher() {
        this.mSwipeRefreshLayout.get()?.let { it.isEnabled = false }
        disabled = true
    }

    fun enableRefresher() {
        this.mSwipeRefreshLayout.get()?.let { it.isEnabled = true }
        disabled = false
    }

    fun getRefresher(): SwipyRefreshLayout? {
        return mSwipeRefreshLayout.get()
    }

    fun setRefresher(refresher: SwipyRefreshLayout) {
        mSwipeRefreshLayout = WeakReference(refresher)
    }

    override fun onDestroy() {
        super.onDestroy()
        mSwipeRefreshLayout = WeakReference(null)
    }

    /**
     * Uses the same edge test as changePositionProcessing but ignores the disabled flag; it
     * returns false when the refresher or view is missing or the direction is neither TOP nor
     * BOTTOM.
     */
    fun onLastElement(view: View?): Boolean {
        val refresher = mSwipeRefreshLayout.get()
        if (refresher != null && view != null)
            if (refresher.direction === SwipyRefreshLayoutDirection.TOP) {
                return !view.canScrollVertically(-1)
            } else if (refresher.direction === SwipyRefreshLayoutDirection.BOTTOM) {
                return !view.canScrollVertically(1)
            }
        return false
    }

    override fun onPause() {
        super.onPause()
        mSwipeRefreshLayout.get()?.let { refresher ->
            refresher.setOnRefreshListener(null)
        }
        val listener = getScrollChangedListener()
        listener?.let {
            view?.let { view ->
                view.viewTreeObserver?.let {
                    it.removeOnScrollChangedListener(listener)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        mSwipeRefreshLayout.get()?.let { refresher ->
            refresher.setOnRefreshListener(SwipyRefreshLayout.OnRefreshListener { onSwipeRefresh() })
        }
        getScrollChangedListener()?.let { listener ->
            view?.let { view ->
                view.viewTreeObserver?.addOnScrollChangedListener(listener)
            }
        }
    }
}
