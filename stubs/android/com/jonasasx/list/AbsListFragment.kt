// Stand-in for the jonasasx list library (com.jonasasx.list, not served by any registry here): only the members this app calls.
package com.jonasasx.list

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.jonasasx.list.views.GridView
import com.jonasasx.list.views.ListView

/**
 * A paged list or grid. The fragment asks for a page through onLoadingStarted (subclasses start a
 * loader there) when the list is shown empty, when it is scrolled to its end, or when the status
 * line under it is tapped. The subclass answers with finishLoading, after adding the page to its
 * adapter, and calls setNoMoreData once everything is there. A page that adds no rows also ends
 * the paging. The status line shows the loading, load-more, error and empty texts.
 */
abstract class AbsListFragment : Fragment() {

    interface OnListItemClickListener {
        fun onListItemClick(adapter: AdapterView<*>?, v: View, index: Int, ex: Long)
    }

    /** 0 for a ListView, 1 for a GridView; read when the view is created. */
    var listMode: Int = 0

    var onListItemClickListener: OnListItemClickListener? = null

    /** The list or grid; a com.jonasasx.list.views.ListView or GridView depending on listMode. */
    lateinit var listView: AbsListView
        private set

    private var statusView: TextView? = null
    private var loading = false
    private var noMoreData = false
    private var error: Throwable? = null
    private var countBeforeLoad = 0

    abstract fun getAdapter(): BaseAdapter?

    abstract fun getLoadMoreText(): CharSequence?

    abstract fun getErrorDrawable(): Drawable?

    abstract fun getTryAgainText(): CharSequence?

    abstract fun getLoadingText(): CharSequence?

    abstract fun getEmptyText(): CharSequence?

    /** Starts loading the next page; the subclass must answer with finishLoading. */
    abstract fun onLoadingStarted()

    /** Drops whatever was loaded; called when the fragment is destroyed. */
    open fun onClear() {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val context = inflater.context
        val list: AbsListView = if (listMode == 1) GridView(context) else ListView(context)
        val padding = (12 * context.resources.displayMetrics.density).toInt()
        val status = TextView(context).apply {
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            setOnClickListener {
                if (!loading && !noMoreData) {
                    error = null
                    startLoading()
                }
            }
        }
        listView = list
        statusView = status
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(status, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView.adapter = getAdapter()
        listView.setOnItemClickListener { parent, itemView, position, id ->
            onListItemClickListener?.onListItemClick(parent, itemView, position, id)
        }
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && error == null) {
                    startLoading()
                }
            }
        })
        if ((getAdapter()?.count ?: 0) == 0) {
            startLoading()
        } else {
            updateStatus()
        }
    }

    override fun onDestroyView() {
        statusView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        onClear()
        super.onDestroy()
    }

    private fun startLoading() {
        if (loading || noMoreData) return
        loading = true
        countBeforeLoad = getAdapter()?.count ?: 0
        updateStatus()
        onLoadingStarted()
    }

    /** Ends the current load: null on success, otherwise the error to offer a retry for. */
    fun finishLoading(e: Throwable?) {
        loading = false
        error = e
        val adapter = getAdapter()
        if (e == null && (adapter?.count ?: 0) <= countBeforeLoad) {
            noMoreData = true
        }
        adapter?.notifyDataSetChanged()
        updateStatus()
    }

    /** Everything is loaded: no further onLoadingStarted calls. */
    fun setNoMoreData() {
        noMoreData = true
        updateStatus()
    }

    private fun updateStatus() {
        val status = statusView ?: return
        val empty = (getAdapter()?.count ?: 0) == 0
        var drawable: Drawable? = null
        val text: CharSequence? = when {
            loading -> getLoadingText()
            error != null -> {
                drawable = getErrorDrawable()
                getTryAgainText()
            }
            noMoreData && empty -> getEmptyText()
            noMoreData -> null
            else -> getLoadMoreText()
        }
        status.text = text
        status.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
        status.visibility = if (text == null) View.GONE else View.VISIBLE
    }
}
