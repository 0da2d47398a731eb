/*
 * A RecyclerView adapter base that shows header views, then a sorted list of models, then footer
 * views, and maps each adapter position into one of the three by offset. createSpecialViews builds
 * the load-more buttons, progress spinners, empty text and pagination line and puts them among the
 * headers or footers, depending on fromBottom. setNoMoreData, setError, newDataLoaded and
 * setPagination then switch what those views show. When views are rebuilt, the stored flags are
 * re-applied. NewSortedList wraps SortedList and remembers hashes, so re-adding an equal item
 * updates it instead of duplicating it. Subclasses supply item holders through
 * onImpCreateViewHolder and onImpBindViewHolder.
 */
package com.mt.app.spaces.adapters

import android.content.Context
import android.graphics.Typeface
import android.util.SparseBooleanArray
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.PaginationModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.views.ListLineView
import com.mt.app.spaces.views.PaginationView

/**
 * Positions run headers first, then items, then footers. For example, with 2 headers, 5 items and
 * 1 footer, getItemCount is 8: positions 0-1 are headers, 2-6 are items 0-4, and 7 is footer 0.
 * Subclasses see only item-relative positions.
 */
abstract class BaseRecyclerAdapter<T: RecyclerView.ViewHolder, P : SortedModel> @JvmOverloads constructor(klass: Class<P>,
                                                                                fromBottom: Boolean,
                                                                                hasProgress: Boolean = true,
                                                                                hasEmpty: Boolean = true): RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    /**
     * The callback shifts every SortedList position by the current header count before notifying
     * RecyclerView, so headers must be changed through this class to keep both sides in step.
     */
    val mItems = NewSortedList(klass, AdapterCallback(this))
    /**
     * Order in this list is the on-screen order; entries may be null because the add methods
     * accept null views.
     */
    val mHeaders = ArrayList<View?>()
    val mFooters = ArrayList<View?>()
    private var mOnRetryListener: OnRetryListener? = null
    /**
     * When true, the first non-database load puts the load-more-to-begin button into the
     * first-progress wrapper instead of removing that wrapper.
     */
    var needDataToBegin = false
    /**
     * The last pagination model and its footer index are kept so createSpecialViews can re-add the
     * pagination line after the views are rebuilt; -1 means it was never placed.
     */
    var lastPagination: PaginationModel? = null
    var lastPage = 1
    var lastPaginationPlace = -1
    /**
     * Kept in dp and converted with dpToPx each time it is used, so buttons built after
     * addLeftMarginToSpecialButtons get the same left margin.
     */
    private var specialMargin = 0
    /**
     * Returning true suppresses the empty view in every place that adds, shows, hides or removes
     * it.
     */
    open fun noEmptyView() = false

    private val mHasEmpty: Boolean
    private val mHasProgress: Boolean

    private var mProgressView: ProgressBar? = null
    private var mFirstProgressView: ProgressBar? = null
    private var mErrorView: Button? = null
    private var mEmptyText: TextView? = null
    private var mPaginationView: PaginationView? = null
    private var mPaginationLine: ListLineView? = null
    private var mNeedMoreData: Button? = null
    private var mNeedMoreDataToBegin: Button? = null
    private var mProgressViewWrapper: ListLineView? = null
    private var mFirstProgressViewWrapper: ListLineView? = null
    private var mEmptyView: ListLineView? = null
    /**
     * Refers to the end the list grows at; isNoMoreDataToBegin is the same flag for the opposite
     * (start) end.
     */
    private var mNoMoreData = false
    /**
     * True while the first-progress wrapper has been taken out of the header/footer lists, so
     * newDataLoaded knows it must add it back before filling it.
     */
    private var mFirstProgressViewHide = false
    var isNoMoreDataToBegin = false
    /**
     * Remembered so createSpecialViews can restore the retry button on freshly built views.
     */
    private var errorState = false
    var fromBottom: Boolean
        private set

    /**
     * Footer index is the position minus items and headers. For example, 2 headers and 5 items
     * give position 7 footer index 0.
     */
    private fun getFooter(position: Int): View? {
        val footerIndex = position - size() - mHeaders.size
        return mFooters[footerIndex]
    }

    private fun getHeader(position: Int): View? {
        return mHeaders[position]
    }

    /**
     * Each call builds a new button of 50dp height whose left margin includes specialMargin, so it
     * lines up with the spinners and empty text.
     */
    private fun getNeedMoreButton(context: Context): Button {
        val btn = Button(context, null)
        btn.setText(R.string.load_more)
        btn.background = SpacesApp.d(R.drawable.btn_need_more_state)
        btn.setTextColor(SpacesApp.c(R.color.btn_load_more_text_color))
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.btn_need_more_text_size).toFloat())
        btn.setTypeface(null, Typeface.BOLD)
        btn.isAllCaps = true
        btn.gravity = Gravity.CENTER
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Toolkit.dp(50f))
        params.setMargins(NEED_MORE_MARGIN_HORIZONTAL + Toolkit.dpToPx(specialMargin), NEED_MORE_MARGIN_VERTICAL, NEED_MORE_MARGIN_HORIZONTAL, NEED_MORE_MARGIN_VERTICAL)
        btn.layoutParams = params
        return btn
    }

    val contentItemsCount: Int get() = mItems.size()

    init {
        this.fromBottom = fromBottom
        mHasProgress = hasProgress
        mHasEmpty = hasEmpty
    }

    /**
     * Inverse of getAdapterPosition. With 2 headers, adapter position 4 is list index 2.
     */
    private fun getSortListPosition(position: Int): Int {
        return position - mHeaders.size
    }

    fun getHeaderIndex(headerView: View?): Int = mHeaders.indexOf(headerView)

    val headersCount: Int
        get() = mHeaders.size

    fun getFooterIndex(footerView: View?): Int = mFooters.indexOf(footerView)

    val footersCount: Int
        get() = mFooters.size

    fun getEmptyView(): View? = mEmptyView

    val isNoMoreData: Boolean
        get() = mNoMoreData

    open val isFirstLoaded: Boolean
        get() = true

    /**
     * A true reverse means the start end of the list (the begin-side loader); false means the
     * usual end.
     */
    private fun noMoreData(reverse: Boolean): Boolean {
        return if (reverse) isNoMoreDataToBegin else isNoMoreData
    }

    /**
     * The cast to P is unchecked, so no type check happens here.
     */
    @Suppress("UNCHECKED_CAST")
    fun updateItemAt(index: Int, item: SortedModel) {
        mItems.updateItemAt(index, item as P)
    }

    /**
     * With an error, the progress wrapper holds the retry button, whose click reaches onClick and
     * then the OnRetryListener. Without one, it holds the load-more button, or is hidden once
     * pagination has taken over. It never calls show itself.
     */
    private fun onErrorViewUpdate(haveError: Boolean) {
        mProgressViewWrapper?.run {
            removeAllViews()
            if (haveError) {
                addView(this@BaseRecyclerAdapter.mErrorView)
                setBackgroundColor(SpacesApp.c(R.color.transparent))
            } else {
                if (!paginated) {
                    addView(this@BaseRecyclerAdapter.mNeedMoreData)
                    background = SpacesApp.d(R.drawable.button_view_default)
                } else {
                    hide()
                }
            }
        }
    }

    /**
     * Runs through SpacesApp.runUI. Once all data is loaded, both loaders go away. Otherwise the
     * state depends on whether the first load has finished.
     */
    private fun onNoMoreDataUpdate(noMoreData: Boolean) {
        SpacesApp.runUI {
            if (noMoreData) {
                mProgressViewWrapper?.hide()
                mFirstProgressViewWrapper?.run {
                    if (fromBottom) removeFooter(this)
                    else removeHeader(this)
                    mFirstProgressViewHide = true
                }
            } else {
                // Before the first load, the first-progress wrapper sits at the start edge: footer
                // 0 when fromBottom, the last header otherwise. The bottom spinner stays hidden.
                // After the first load, the bottom spinner is shown and the start-edge wrapper is
                // removed.
                if (!mFirstLoad) {
                    mFirstProgressViewWrapper?.run {
                        if (fromBottom) { if (!mFooters.contains(this)) addFooter(this, 0) }
                        else addHeader(this)
                        mFirstProgressViewHide = false
                    }
                    mProgressViewWrapper?.hide()
                } else {
                    mProgressViewWrapper?.show()
                    mFirstProgressViewWrapper?.run {
                        if (fromBottom) removeFooter(this)
                        else removeHeader(this)
                        mFirstProgressViewHide = true
                    }
                }
            }
        }
    }

    fun setNoMoreData(noMoreData: Boolean) {
        mNoMoreData = noMoreData
        onNoMoreDataUpdate(noMoreData)
    }

    /**
     * Passing null clears the error state and puts back the load-more button; non-null also shows
     * the message, or the exception's string when the message is null, as a short toast.
     */
    fun setError(e: Exception?) {
        errorState = e != null
        onErrorViewUpdate(errorState)
        e?.let {
            SpacesApp.instance.showToast(e.message ?: e.toString(), Toast.LENGTH_SHORT)
        }
    }

    /**
     * Replaces whatever the wrapper held (a button or retry view) with the spinner and makes it
     * visible.
     */
    private fun showProgress() {
        mProgressViewWrapper?.run {
            removeAllViews()
            addView(mProgressView)
            setBackgroundColor(SpacesApp.c(R.color.transparent))
            show()
        }
    }

    /**
     * Swaps the begin-side button for its spinner and makes sure the wrapper is attached at the
     * start edge. In fromBottom mode the contains check avoids inserting it twice into the
     * footers; addHeader already handles an existing header.
     */
    open fun loadMoreToBeginClicked() {
        mFirstProgressViewWrapper?.run {
            removeAllViews()
            addView(mFirstProgressView)
            setBackgroundColor(SpacesApp.c(R.color.transparent))
            if (fromBottom) {
                if (!mFooters.contains(this)) addFooter(this, 0)
            } else
                addHeader(this)
        }
    }

    open fun loadMoreClicked() {
        showProgress()
    }

    /**
     * Shows the loading line while a list that the caller has just cleared loads again.
     */
    fun onLoadingStarted() {
        showProgress()
    }

    open fun loadPageClicked(page: Int) {
        showProgress()
    }

    /**
     * A database load (dbLoad true) changes no loader views and leaves the first-load block alone.
     * It only hides the empty view when there are items or more data to come. For example, with 0
     * items and no more data on a network load, the wrapper hides and the empty view appears. With
     * 3 items, more data and no pagination, the wrapper shows the load-more button.
     */
    open fun newDataLoaded(dbLoad: Boolean, reverse: Boolean = false) {
        val wrapper = if (reverse) mFirstProgressViewWrapper else mProgressViewWrapper
        val btn = if (reverse) mNeedMoreDataToBegin else mNeedMoreData
        if (mItems.size() == 0 && noMoreData(reverse)) {
            if (!dbLoad) {
                wrapper?.hide()
                showEmptyView()
            }
        } else {
            if (!dbLoad) {
                wrapper?.run {
                    if (mItems.size() > 0 && !noMoreData(reverse) && !paginated) {
                        removeAllViews()
                        background = SpacesApp.d(R.drawable.button_view_default)
                        addView(btn)
                        show()
                    } else {
                        hide()
                    }
                }
            }
            hideEmptyView()
        }
        // Runs once per first-load cycle, because mFirstLoad stays true until resetFirstLoad.
        if (!dbLoad && !mFirstLoad) {
            if (needDataToBegin) {
                mFirstProgressViewWrapper?.run {
                    // The wrapper is re-added only if it was removed earlier, since adding it
                    // while present would move it or insert it again.
                    if (mFirstProgressViewHide) {
                        if (fromBottom) addFooter(this, 0)
                        else addHeader(this)
                        mFirstProgressViewHide = false
                    }
                    removeAllViews()
                    addView(mNeedMoreDataToBegin)
                }
            } else {
                mFirstProgressViewWrapper?.run {
                    if (fromBottom) removeFooter(this)
                    else removeHeader(this)
                    mFirstProgressViewHide = true
                }
            }
            mFirstLoad = true
        }
    }

    /**
     * Once true, the bottom wrapper no longer offers a load-more button; the pagination footer
     * replaces it.
     */
    var paginated = false

    /**
     * lastPagination is stored at once; the rest runs through runUI. The place is clamped into the
     * footer range. For example, with 2 footers a place of 5 becomes 1, and with no footers it
     * becomes 0. The line is then added, or moved only if it sits at another index.
     */
    fun setPagination(model: PaginationModel, place: Int = 0) {
        lastPagination = model
        SpacesApp.runUI {
            var p = place
            mPaginationView?.setModel(model)
            lastPage = model.lastPage
            val idx = getFooterIndex(mPaginationLine)
            if (footersCount == 0) {
                p = 0
            } else if (p >= footersCount) {
                p = footersCount - 1
            }
            if (idx == -1) {
                addFooter(mPaginationLine, p)
            } else if (idx != p) {
                removeFooter(mPaginationLine)
                addFooter(mPaginationLine, p)
            }
            lastPaginationPlace = p
            paginated = true
        }
    }

    /**
     * Ignored until setPagination has run, because the pagination view has no model before that.
     */
    fun badPagePagination(page: Int) {
        if (paginated)
            SpacesApp.runUI {
                mPaginationView?.updatePage(page)
            }
    }

    /**
     * Removing from the end inside a batch lets SortedList report the removals together. Unlike
     * clear, this leaves the no-more-data flag, pagination and loader views untouched.
     */
    fun changePage() {
        mItems.beginBatchedUpdates()
        while (mItems.size() > 0) mItems.removeItemAt(mItems.size() - 1)
        mItems.endBatchedUpdates()
        onItemRemove()
    }

    /**
     * Moves the special views to the other side. In bottom mode, the empty view goes to header 0
     * and the spinner to the last header. Otherwise the empty view goes to footer 0, with the
     * spinner inserted before it at footer 0. The first-progress wrapper is only removed from its
     * old side; the loading methods re-add it later.
     */
    fun changeFromBottom(newBottom: Boolean) {
        if (fromBottom == newBottom)
            return
        if (newBottom) {
            mProgressViewWrapper?.let {
                removeFooter(it)
                if (mHasProgress) {
                    addHeader(it)
                    it.hide()
                }
            }
            mEmptyView?.let {
                removeFooter(it)
                if (mHasEmpty && !noEmptyView())
                    addHeader(it, 0)
            }
            mFirstProgressViewWrapper?.let {
                removeHeader(it)
            }
        } else {
            mEmptyView?.let {
                removeHeader(it)
                if (mHasEmpty && !noEmptyView())
                    addFooter(it, 0)
            }
            mProgressViewWrapper?.let {
                removeHeader(it)
                if (mHasProgress) {
                    addFooter(it, 0)
                    it.hide()
                }
            }
            mFirstProgressViewWrapper?.let {
                removeFooter(it)
            }
        }
        fromBottom = newBottom
    }

    /**
     * The child must come from this adapter's onCreateViewHolder, which sets the view_type tag;
     * without the tag the cast to Int fails.
     */
    fun isItem(child: View): Boolean {
        return (child.getTag(R.id.view_type) as Int).let {
            it != HEADER_TYPE && it != FOOTER_TYPE
        }
    }

    /**
     * Every one of the five views, the empty text included, gets new 50dp-high params with the
     * extra left margin. Views that do not exist yet pick the margin up from specialMargin when
     * they are built.
     */
    fun addLeftMarginToSpecialButtons(margin: Int) {
        specialMargin = margin
        mutableListOf(mEmptyText, mProgressView, mFirstProgressView, mNeedMoreData, mNeedMoreDataToBegin).forEach {
            it?.run {
                val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Toolkit.dp(50f))
                params.setMargins(NEED_MORE_MARGIN_HORIZONTAL + Toolkit.dpToPx(margin),
                        NEED_MORE_MARGIN_VERTICAL,
                        NEED_MORE_MARGIN_HORIZONTAL,
                        NEED_MORE_MARGIN_VERTICAL)
                layoutParams = params
            }
        }
    }

    /**
     * Set by the first network load in newDataLoaded or by setFirstLoad, and cleared only by
     * resetFirstLoad. It decides whether the start-edge loader is shown.
     */
    private var mFirstLoad = false
    fun setFirstLoad() {
        mFirstLoad = true
    }

    fun resetFirstLoad() {
        mFirstLoad = false
    }

    /**
     * Empties the items, then marks no more data, which removes both loaders. newDataLoaded(false)
     * then sees zero items and shows the empty view. With forReload, the empty view and pagination
     * line are removed as well, so a new load starts from a bare list.
     */
    fun clear(forReload: Boolean = false) {
        mItems.beginBatchedUpdates()
        while (mItems.size() > 0) mItems.removeItemAt(mItems.size() - 1)
        mItems.endBatchedUpdates()
        onItemRemove()
        setNoMoreData(true)
        newDataLoaded(false)
        if (forReload) {
            hideEmptyView()
            removeFooter(mPaginationLine)
            lastPagination = null
            paginated = false
        }
    }

    /**
     * Linear scan comparing outerId; returns null when no item matches.
     */
    fun getItemById(id: Int) = mItems.getItemById(id)

    fun hasId(id: Int) = getItemById(id) != null

    /**
     * The index range is fixed at the start. The catch lets the loop go on if the list shrinks
     * while commands run, so items that shifted down may be skipped.
     */
    fun applyToItems(command: (SortedModel) -> Unit) {
        (0 until size()).forEach {
            try {
                val item = mItems[it]
                item?.let { command(it) }
            } catch (e: IndexOutOfBoundsException) {}

        }
    }

    fun applyToItems(command: (Int, SortedModel) -> Unit) {
        (0 until size()).forEach {
            try {
                val item = mItems[it]
                item?.let { model -> command(it, model) }
            } catch (e: IndexOutOfBoundsException) {}
        }
    }

    /**
     * Matches are collected first and removed in one batch, so the condition always sees the list
     * unchanged during the scan.
     */
    fun removeItems(condition: (SortedModel) -> Boolean) {
        val items = mutableListOf<SortedModel>()
        (0 until size()).forEach {
            try {
                val item = get(it)
                if (condition(item)) items += item
            } catch (e: IndexOutOfBoundsException) {}
        }
        removeAll(items)
    }

    fun changeHeader(position: Int) {
        notifyItemChanged(position)
    }

    fun setNeedMoreText(needMoreText: String) {
        SpacesApp.runUI {
            mNeedMoreData?.text = needMoreText
            mNeedMoreDataToBegin?.text = needMoreText
        }
    }

    open fun onClear() {
    }

    /**
     * Subclass view types must not equal 999 or -999, or onCreateViewHolder would build a
     * header/footer holder for them.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position < mHeaders.size -> HEADER_TYPE
            position >= mItems.size() + mHeaders.size -> FOOTER_TYPE
            else -> getImplItemViewType(getSortListPosition(position))
        }
    }
    open fun getImplItemViewType(position: Int) = 0

    /**
     * Counts every header and footer entry, including hidden ones, because hiding does not remove
     * a view from these lists.
     */
    override fun getItemCount(): Int = mItems.size() + mHeaders.size + mFooters.size

    fun notifyContentItemChanged(position: Int) {
        notifyItemChanged(mHeaders.size + position)
    }

    fun notifyItemChanged(item: P) {
        notifyItemChanged(getAdapterPosition(mItems.indexOf(item)))
    }

    /**
     * The position is passed to get unchanged.
     */
    override fun getItemId(position: Int): Long = get(position).outerId.toLong()

    protected open fun onItemRemove() {}

    /**
     * Only hides the empty view when it is currently visible.
     */
    open fun onItemAdd() {
        if (getEmptyView()?.visibility == View.VISIBLE)
            hideEmptyView()
    }

    fun size(): Int {
        return mItems.size()
    }

    operator fun get(position: Int): P {
        return mItems[position]
    }

    fun getAdapterPosition(position: Int): Int {
        return position + mHeaders.size
    }

    @Suppress("UNCHECKED_CAST")
    fun indexOf(item: SortedModel): Int {
        return mItems.indexOf(item as P)
    }

    /**
     * The item is attached to this adapter before insertion. The returned index is the existing
     * one when an equal item was already present.
     */
    fun add(item: P): Int {
        item.attachToAdapter(this)
        return mItems.add(item)
    }

    fun addAll(newItems: Array<SortedModel>) {
        addAll(newItems.toList())
    }

    /**
     * Batching makes SortedList report the insertions together rather than once per item.
     */
    @Suppress("UNCHECKED_CAST")
    fun addAll(newItems: Collection<SortedModel>) {
        mItems.beginBatchedUpdates()
        for (item in newItems) {
            add(item as P)
        }
        mItems.endBatchedUpdates()
    }

    @Synchronized
    fun addFooter(footerView: View?) {
        mFooters.add(footerView)
        // Computed after the add. For example, with 1 header, 4 items and footers grown to 2, the
        // new position is 6.
        notifyItemInserted(mHeaders.size + size() + mFooters.size - 1)
    }

    @Synchronized
    fun addFooter(footerView: View?, index: Int) {
        mFooters.add(index, footerView)
        // With 1 header and 4 items, inserting at footer index 0 notifies position 5, just after
        // the last item.
        notifyItemInserted(mHeaders.size + size() + index)
    }

    /**
     * Moves an existing header to the end instead of duplicating it. Nothing happens when it is
     * already last.
     */
    fun addHeader(headerView: View?) {
        val idx = mHeaders.indexOf(headerView)
        // already the last header
        if (mHeaders.isNotEmpty() && idx == mHeaders.size - 1)
            return
        if (idx >= 0)
            removeHeader(headerView)
        synchronized(mHeaders) {
            mHeaders.add(headerView)
            notifyItemInserted(mHeaders.size - 1)
        }
    }

    fun addHeader(headerView: View?, index: Int) {
        val idx = mHeaders.indexOf(headerView)
        if (idx == index) return
        var ind = index
        // For example, headers [A, B, C] and A moved to index 2: removal leaves [B, C], the target
        // becomes 1, and the result is [B, A, C].
        if (idx >= 0) {
            removeHeader(headerView)
            // removal shifted the target position
            if (idx < index)
                ind--
        }
        synchronized(mHeaders) {
            mHeaders.add(ind, headerView)
            notifyItemInserted(ind)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun remove(item: SortedModel): Boolean {
        // Also clears the item's hash mark in NewSortedList; onItemRemove runs even when nothing
        // was removed.
        val res = mItems.remove(item as P)
        onItemRemove()
        return res
    }

    @Suppress("UNCHECKED_CAST")
    fun removeAll(newItems: Collection<SortedModel>) {
        mItems.beginBatchedUpdates()
        for (item in newItems) {
            mItems.remove(item as P)
        }
        mItems.endBatchedUpdates()
        onItemRemove()
    }

    fun removeFooter(footerView: View?) {
        synchronized(mFooters) {
            val idx = mFooters.indexOf(footerView)
            if (idx >= 0) {
                mFooters.remove(footerView)
                // idx was taken before removal and the item count is unaffected, so this is the
                // footer's former adapter position.
                notifyItemRemoved(mHeaders.size + size() + idx)
            }
        }
    }

    fun removeHeader(headerView: View?) {
        synchronized(mHeaders) {
            // Removing only when found makes repeated calls, and calls with views never added, do
            // nothing.
            val idx = mHeaders.indexOf(headerView)
            if (idx >= 0) {
                mHeaders.remove(headerView)
                notifyItemRemoved(idx)
            }
        }
    }

    /**
     * Header and footer holders start as empty FrameLayouts; the actual view is put in at bind
     * time. The tag written here is what isItem reads.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            HEADER_TYPE, FOOTER_TYPE -> HeaderFooterHolder(FrameLayout(SpacesApp.context(mNeedMoreData?.context)), viewType)
            else -> onImpCreateViewHolder(parent, viewType)
        }.also {
            it.itemView.setTag(R.id.view_type, viewType)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Delegates to the base class, which falls through to the two-argument onBindViewHolder
        // below.
        super.onBindViewHolder(holder, position, payloads)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderFooterHolder) {
            holder.run {
                val v = when (viewType) {
                    HEADER_TYPE -> getHeader(position)
                    FOOTER_TYPE -> getFooter(position)
                    else -> null
                }
                v?.let {
                    Toolkit.deleteViewFromParent(it)
                    frame.removeAllViews()
                    frame.addView(it)
                    (it as? ListLineView)?.onBind()
                }
            }
        } else {
            onImpBindViewHolder(holder as T, getSortListPosition(position))
        }
    }

    /**
     * Must run before the loading-state methods can affect anything on screen, since they work on
     * these views through null-safe calls. It builds every special view with the given context,
     * places them by fromBottom, then re-applies the saved no-more-data, error and pagination
     * state.
     */
    fun createSpecialViews(context: Context, fragment: RecyclerFragment) {

        mNeedMoreData = getNeedMoreButton(context)
        mNeedMoreData?.setOnClickListener {
            loadMoreClicked()
        }
        mNeedMoreDataToBegin = getNeedMoreButton(context)
        mNeedMoreDataToBegin?.setOnClickListener {
            loadMoreToBeginClicked()
        }
        mProgressView = ProgressBar(context)
        val progressParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Toolkit.dp(50f))
        progressParams.setMargins(NEED_MORE_MARGIN_HORIZONTAL + Toolkit.dpToPx(specialMargin), NEED_MORE_MARGIN_VERTICAL, NEED_MORE_MARGIN_HORIZONTAL, NEED_MORE_MARGIN_VERTICAL)
        mProgressView?.layoutParams = progressParams
        mFirstProgressView = ProgressBar(context)
        val firstProgressParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Toolkit.dp(50f))
        firstProgressParams.setMargins(NEED_MORE_MARGIN_HORIZONTAL + Toolkit.dpToPx(specialMargin), NEED_MORE_MARGIN_VERTICAL, NEED_MORE_MARGIN_HORIZONTAL, NEED_MORE_MARGIN_VERTICAL)
        mFirstProgressView?.layoutParams = firstProgressParams
        mErrorView = Button(context)
        mErrorView?.id = R.id.error
        mErrorView?.setText(R.string.load_more)
        mErrorView?.setPadding(MARGIN, MARGIN, MARGIN, MARGIN)
        mErrorView?.setOnClickListener(this)
        mErrorView?.setBackgroundResource(R.drawable.tab_button)
        mProgressViewWrapper = ListLineView(context)
        mProgressViewWrapper?.addView(mProgressView)
        mFirstProgressViewWrapper = ListLineView(context)
        mFirstProgressViewWrapper?.run {
            addView(mFirstProgressView)
            setBackgroundColor(SpacesApp.c(R.color.transparent))
            // Keeps the wrapper hidden if an earlier state had taken it out.
            if (mFirstProgressViewHide) {
                hide()
            }
        }
        mEmptyText = TextView(context)
        mEmptyText?.gravity = Gravity.CENTER
        mEmptyText?.setTextColor(SpacesApp.c(R.color.colorBlack))
        val emptyParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Toolkit.dp(60f))
        emptyParams.setMargins(NEED_MORE_MARGIN_HORIZONTAL + Toolkit.dpToPx(specialMargin), NEED_MORE_MARGIN_VERTICAL, NEED_MORE_MARGIN_HORIZONTAL, NEED_MORE_MARGIN_VERTICAL)
        mEmptyText?.layoutParams = emptyParams
        mEmptyView = ListLineView(context)
        mEmptyView?.addView(mEmptyText)
        mEmptyView?.visibility = View.GONE
        mPaginationView = PaginationView(context)
        val paginationParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        paginationParams.setMargins(0, Toolkit.dpToPx(8), 0, Toolkit.dpToPx(0))
        mPaginationView?.layoutParams = paginationParams
        mPaginationView?.setFragment(fragment)
        mPaginationLine = ListLineView(context)
        mPaginationLine?.addView(mPaginationView)

        // In fromBottom mode the spinner becomes the last header and the empty view header 0.
        // Otherwise the empty view is added at footer 0 and then the spinner at footer 0, which
        // places the spinner ahead of the empty view.
        if (fromBottom) {
            if (mHasProgress) {
                addHeader(mProgressViewWrapper)
                mProgressViewWrapper?.hide()
            }
            if (mHasEmpty && !noEmptyView())
                addHeader(mEmptyView, 0)
        } else {
            if (mHasEmpty && !noEmptyView())
                addFooter(mEmptyView, 0)
            if (mHasProgress) {
                addFooter(mProgressViewWrapper, 0)
                mProgressViewWrapper?.hide()
            }
        }

        onNoMoreDataUpdate(mNoMoreData)
        onErrorViewUpdate(errorState)

        // Re-adds the pagination line at the index it last had, or at 0 if it was never placed.
        lastPagination?.let {
            setPagination(it, if (lastPaginationPlace > -1) lastPaginationPlace else 0)
        }
    }

    /**
     * Takes each special view out of the header and footer lists from the side createSpecialViews
     * and the loaders used, then drops every reference, so the adapter no longer holds the
     * context's views. createSpecialViews must run again before they reappear.
     */
    fun destroySpecialViews() {

        if (fromBottom) {
            if (mHasProgress) {
                removeHeader(mProgressViewWrapper)
                removeFooter(mFirstProgressViewWrapper)
            }
            if (mHasEmpty && !noEmptyView())
                removeHeader(mEmptyView)
        } else {
            if (mHasEmpty && !noEmptyView())
                removeFooter(mEmptyView)
            if (mHasProgress) {
                removeFooter(mProgressViewWrapper)
                removeHeader(mFirstProgressViewWrapper)
            }
        }

        removeFooter(mPaginationLine)

        mEmptyText = null
        mEmptyView = null
        mFirstProgressViewWrapper = null
        mProgressViewWrapper = null
        mPaginationLine = null
        mNeedMoreData = null
        mNeedMoreDataToBegin = null
        mErrorView = null
        mFirstProgressView = null
        mProgressView = null
        mPaginationView = null
    }

    /**
     * Besides hiding the view, this removes its entry from the footers, or from the headers when
     * fromBottom, and notifies the removal. showEmptyView adds it back at index 0.
     */
    fun hideEmptyView() {
        if (!noEmptyView()) {
            mEmptyView?.let { empty ->
                empty.visibility = View.GONE
                if (!fromBottom) {
                    mFooters.indexOf(empty).let {
                        if (it != -1) {
                            mFooters.removeAt(it)
                            notifyItemRemoved(mHeaders.size + size() + it)
                        }
                    }
                } else
                    mHeaders.indexOf(empty).let {
                        if (it != -1) {
                            mHeaders.removeAt(it)
                            notifyItemRemoved(it)
                        }
                    }

            }
        }
    }

    fun setEmptyText(s: CharSequence) {
        SpacesApp.runUI {
            mEmptyText?.text = s
        }
    }

    /**
     * Adds the empty view at index 0 of the headers (fromBottom) or footers only if it is missing,
     * so repeated calls do not insert it twice.
     */
    fun showEmptyView() {
        if (!noEmptyView()) {
            mEmptyView?.let { empty ->
                empty.visibility = View.VISIBLE
                if (fromBottom) {
                    mHeaders.takeIf { !mHeaders.contains(empty) }?.let {
                        addHeader(empty, 0)
                    }
                } else {
                    mFooters.takeIf { !mFooters.contains(empty) }?.let {
                        addFooter(empty, 0)
                    }
                }

            }
        }
    }

    fun setOnRetryListener(listener: OnRetryListener?) {
        this.mOnRetryListener = listener
    }

    /**
     * Only the retry button is registered with this listener, and it carries the error id.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.error) {
            this.mOnRetryListener?.onRetry()
        }
    }

    abstract fun onImpBindViewHolder(holder: T, position: Int)

    abstract fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): T

    interface OnRetryListener {
        fun onRetry()
    }

    /**
     * The frame fills the width and wraps its height, so each header or footer view decides its
     * own height.
     */
    private class HeaderFooterHolder(var frame: FrameLayout, var viewType: Int): RecyclerView.ViewHolder(frame) {
        init {
            frame.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Turns SortedList callbacks into RecyclerView notifications by adding the header count to
     * every position. For example, with 2 headers, an insert at list index 0 is reported at
     * adapter position 2.
     */
    class AdapterCallback<P: SortedModel>(var mAdapter: BaseRecyclerAdapter<*, P>) : SortedList.Callback<P>() {

        override fun onInserted(position: Int, count: Int) {
            mAdapter.notifyItemRangeInserted(mAdapter.getAdapterPosition(position), count)
        }

        override fun onRemoved(position: Int, count: Int) {
            mAdapter.notifyItemRangeRemoved(mAdapter.getAdapterPosition(position), count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            mAdapter.notifyItemMoved(mAdapter.getAdapterPosition(fromPosition), mAdapter.getAdapterPosition(toPosition))
        }

        override fun onChanged(position: Int, count: Int) {
            mAdapter.notifyItemRangeChanged(mAdapter.getAdapterPosition(position), count)
        }

        /**
         * Sort order comes from the model's compareTo, and item identity from equals.
         */
        override fun compare(o1: P, o2: P): Int {
            return o1.compareTo(o2)
        }

        override fun areContentsTheSame(oldItem: P, newItem: P): Boolean {
            return oldItem.areContentsTheSame(newItem)
        }

        override fun areItemsTheSame(item1: P, item2: P): Boolean {
            return item1 == item2
        }
    }

    // SortedList that remembers item hashes to update existing entries instead of adding duplicates
    class NewSortedList<P: SortedModel>(mTClass: Class<P>, callback: SortedList.Callback<P>) {
        /**
         * Items stay in the order given by the callback's compare.
         */
        private val items = SortedList(mTClass, callback)
        /**
         * Maps an item's hashCode to whether an item with that hash is present. It serves only as
         * a quick check before the linear search in add.
         */
        private var existsItems = SparseBooleanArray()

        fun add(item: P): Int {
            // For example, adding an item equal to the one at index 3: its hash is marked, so the
            // scan finds index 3, updates it if the contents differ, and returns 3. An unmarked
            // hash skips the scan, marks the hash and inserts the item normally.
            val index = if (existsItems.get(item.hashCode())) {
                var pos = -1
                for (idx in 0 until items.size()) {
                    items[idx]?.let { i ->
                        if (i == item) {
                            pos = idx
                            if (!i.areContentsTheSame(item)) {
                                items.updateItemAt(idx, item)
                            }
                        }

                    }
                    if (pos != -1) {
                        break
                    }
                }
                pos
            } else -1
            return if (index == -1) {
                existsItems.put(item.hashCode(), true)
                items.add(item)
            } else index
        }

        fun size(): Int = items.size()

        /**
         * Clears the hash mark of the item being removed before removing it, so a later add of an
         * equal item is inserted again.
         */
        fun removeItemAt(index: Int): P {
            items[index]?.let {
                existsItems.put(it.hashCode(), false)
            }
            return items.removeItemAt(index)
        }

        /**
         * The mark is cleared whether or not the item was in the list.
         */
        fun remove(item: P): Boolean {
            existsItems.put(item.hashCode(), false)
            return items.remove(item)
        }

        operator fun get(position: Int): P = items[position]

        fun indexOf(item: P) = items.indexOf(item)

        fun clear() {
            existsItems.clear()
            items.clear()
        }

        fun beginBatchedUpdates() = items.beginBatchedUpdates()

        fun endBatchedUpdates() = items.endBatchedUpdates()

        /**
         * The old item's mark is cleared and the new one's set before SortedList replaces the
         * entry and may move it.
         */
        fun updateItemAt(index: Int, item: P) {
            items[index]?.let {
                existsItems.put(it.hashCode(), false)
            }
            existsItems.put(item.hashCode(), true)
            items.updateItemAt(index, item)
        }

        /**
         * The catch lets the scan continue if the list shrinks during iteration.
         */
        fun getItemById(id: Int): P? {
            (0 until items.size()).forEach {
                try {
                    val item = items[it]
                    item?.run {
                        if (outerId == id)
                            return item
                    }
                } catch (e: IndexOutOfBoundsException) {}

            }
            return null
        }

    }

    /**
     * The view-type constants must differ from any value a subclass returns from
     * getImplItemViewType.
     */
    companion object {
        private val MARGIN = Toolkit.dp(8f)
        private val NEED_MORE_MARGIN_VERTICAL = Toolkit.dpToPx(10)
        private val NEED_MORE_MARGIN_HORIZONTAL = Toolkit.dpToPx(15)
        private const val FOOTER_TYPE = -999
        private const val HEADER_TYPE = 999
    }

}
