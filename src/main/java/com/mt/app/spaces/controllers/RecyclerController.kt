/*
 * Drives paged loading for a RecyclerView adapter in three stages: a cache read on a shared
 * database thread, a network fetch on a shared low-priority background thread, and adapter updates
 * on the main thread. Each stage posts the next one through a per-controller StoppableHandler, so
 * stop() can drop queued work and refuse new posts until loadData re-arms the handlers. Volatile
 * flags for loading, refreshing, end of data and the stored error are shared by all three threads
 * and decide whether a new load may start. Subclasses supply default load params and override the
 * cache, network, save and refresh hooks, while the inner compilers gather picture or video
 * attachments from adapter items.
 */
package com.mt.app.spaces.controllers

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.interfaces.ListCompiler
import com.mt.app.spaces.models.BaseMessageModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.PictureModel
import com.mt.app.spaces.models.files.VideoModel
import com.mt.app.spaces.models.files.attach.AttachModel
import java.util.LinkedList
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

abstract class RecyclerController<IP : RecyclerController.InitParam, LP : RecyclerController.LoadParam>(adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out SortedModel>) : BaseRecyclerAdapter.OnRetryListener {
    var initParam: IP? = null
        private set

    private val mAdapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out SortedModel>
    private var mError: Exception? = null

    /**
     * Walked by stop, which passes tags to ApiQuery.cancelRequestsByTAG; copy-on-write so that
     * iteration sees a stable snapshot.
     */
    private var mTags: MutableCollection<String>
    @JvmField
    val mRefreshed = mutableSetOf<Int>()

    open val adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out SortedModel>
        get() = mAdapter

    protected val noMoreData: Boolean
        get() = mNoMoreData

    //Handlers
    protected lateinit var mDbHandler: StoppableHandler
    protected lateinit var mNetworkHandler: StoppableHandler
    protected lateinit var mUiHandler: StoppableHandler

    /**
     * Set while an addItem drain runnable is queued or running on the main thread, so that
     * concurrent addItem calls enqueue items instead of posting a second drain.
     */
    @Volatile
    private var mItemAdd: Boolean = false
    @Volatile
    private var itemAddList = ConcurrentLinkedQueue<SortedModel>()
    @Volatile
    private var mLoading: Boolean = false
    @Volatile
    private var mRefreshing: Boolean = false
    @Volatile
    private var mNoMoreData: Boolean = false
    /**
     * Set only while cached rows are handed to addItemsToAdapter, so that mLoading stays set for
     * the network step that follows.
     */
    @Volatile
    private var mKeepLoading: Boolean = false
    /**
     * True only during reload's own call to loadData, where it makes that load count as a refresh.
     */
    @Volatile
    private var mPendingRefresh: Boolean = false

    init {
        this.mTags = CopyOnWriteArrayList()
        mAdapter = adapter

        this.mDbHandler = StoppableHandler(sDbThread.looper)
        this.mNetworkHandler = StoppableHandler(sNetworkThread.looper)
        this.mUiHandler = StoppableHandler(Looper.getMainLooper())

        // The adapter starts in a first-load state with its start-of-list flag cleared, and this
        // controller answers its retry requests.
        adapter.resetFirstLoad()
        adapter.setOnRetryListener(this)
        adapter.isNoMoreDataToBegin = false
    }

    private fun clearError() {
        setError(null)
    }

    fun init(ip: IP) {
        initParam = ip
        setNoMoreData(false)
        mRefreshing = false
    }

    open fun destroy() {
        stop()
    }

    /**
     * forReload goes through stop to adapter.clear.
     */
    fun destroy(forReload: Boolean = false) {
        stop(forReload)
    }

    protected open fun isNetworkEnabled(): Boolean {
        return true
    }

    /**
     * Don't override
     */
    open fun loadData(loadParam: LP) {
        // A request is refused while a load or refresh runs, after the end of data, or while an
        // error is stored. The adapter is still told that no new data arrived.
        if (mRefreshing || mLoading || mNoMoreData || mError != null) {
            mUiHandler.post { mAdapter.newDataLoaded(false, loadParam.reverse) }
            return
        }

        if (loadParam.paged)
            mAdapter.changePage()

        mLoading = true
        if (mPendingRefresh) mRefreshing = true

        // A previous stop leaves all three handlers rejecting posts. Without re-arming them here,
        // the DB post below would be dropped, and mLoading would stay set and refuse later loads.
        mDbHandler.run()
        mNetworkHandler.run()
        mUiHandler.run()

        // Runs on the caller's thread before any background stage sees the params.
        prepareParams(loadParam)
        performDBLoad(loadParam)
    }

    /**
     * Builds the subclass defaults and only marks whether this load is a reload.
     */
    fun loadData(forReload: Boolean = false) {
        val loadParam = createDefaultLoadParams()
        loadParam.forReload = forReload
        loadData(loadParam)
    }

    protected abstract fun createDefaultLoadParams(): LP

    protected open fun prepareParams(loadParam: LP) {}

    /**
     * Runs on the DB thread. mNoMoreData is checked again because it may have changed after the
     * post. For example, with the network enabled and 5 cached rows, the rows go to the adapter,
     * newDataLoaded(true) is posted and the network step follows with mLoading still set. With the
     * network disabled, addItemsToAdapter clears the flags.
     */
    private fun performDBLoad(loadParam: LP) {
       mDbHandler.post {
            if (mNoMoreData) {
                mLoading = false
                mUiHandler.post { mAdapter.newDataLoaded(false, loadParam.reverse) }
                return@post
            }

            val items = loadFromDB(loadParam)
            // addItemsToAdapter reads this flag synchronously, so resetting it right after the
            // call does not affect the runnable that was already posted.
            mKeepLoading = isNetworkEnabled()
            addItemsToAdapter(items)
            mKeepLoading = false

            if (isNetworkEnabled()) {
                if (!items.isEmpty()) mUiHandler.post { mAdapter.newDataLoaded(true, loadParam.reverse) }
                performNetworkLoad(loadParam)
            } else mUiHandler.post { mAdapter.newDataLoaded(false, loadParam.reverse) }
        }
    }

    private fun performNetworkLoad(loadParam: LP) {
        mNetworkHandler.post {
            if (mNoMoreData) {
                mLoading = false
                mUiHandler.post { mAdapter.newDataLoaded(false, loadParam.reverse) }
                return@post
            }

            try {
                val loadedItems = loadFromNetwork(loadParam)
                // A short or empty page ends the list only for reverse loads here. The forward end
                // is set later on the adapter alone, and mNoMoreData is left unchanged.
                if (!loadedItems.isFull || loadedItems.isEmpty()) {
                    if (loadParam.reverse) {
                        postSetNoMoreData(true)
                    }
                }

                // A reverse load at offset 0 marks the start of the list as reached, whatever the
                // page size.
                if (loadParam.reverse && loadParam.offset == 0) mAdapter.isNoMoreDataToBegin = true

                // Collects adapter items that carry needRefresh and whose outerId is not yet in
                // mRefreshed. Items that are equal to one in the fresh page are removed next,
                // because they just arrived.
                val toRefreshModels = mutableSetOf<SortedModel>()
                mAdapter.applyToItems { item ->
                    when (item) {
                        is SortedModel -> {
                            val refreshModel = item.needRefresh
                            if (refreshModel != null) {
                                var mustAdd = true

                                if (mRefreshed.contains(item.outerId)) mustAdd = false

                                if (mustAdd) toRefreshModels.add(item)
                            }
                        }
                    }
                }

                if (!loadedItems.isEmpty()) {
                    for (model in loadedItems) {
                        toRefreshModels.remove(model)
                    }
                }

                addItemsToAdapter(loadedItems)

                // The cache save runs first on the DB thread. That runnable then posts the refresh
                // to the network thread and the final step to the main thread independently, so
                // the final step can run before refreshed rows arrive.
                mDbHandler.post {
                    saveItemsToDB(loadedItems)

                    if (!toRefreshModels.isEmpty()) {
                        mNetworkHandler.post {
                            val refreshList = refreshItems(loadParam, toRefreshModels)
                            if (!refreshList.isEmpty()) {
                                // Every requested id is recorded, not only the returned ones. An
                                // empty result records nothing, so those items stay eligible on
                                // the next load.
                                val refreshedIds = mutableSetOf<Int>()
                                toRefreshModels.forEach {
                                    refreshedIds.add(it.outerId)
                                }
                                mRefreshed.addAll(refreshedIds)

                                mDbHandler.post { saveItemsToDB(refreshList) }
                            }
                            // Called even with an empty list, so that the loading and refreshing
                            // flags are cleared directly.
                            addItemsToAdapter(refreshList)
                        }
                    }

                    mUiHandler.post {
                        if (!loadedItems.isFull) {
                            if (loadParam.reverse) mAdapter.isNoMoreDataToBegin = true else mAdapter.setNoMoreData(true)
                        }
                        mAdapter.newDataLoaded(false, loadParam.reverse)
                    }
                }
            } catch (e: LoadException) {
                mUiHandler.post { mAdapter.newDataLoaded(false, loadParam.reverse) }
                mLoading = false
                setError(e)
                e.printStackTrace()
            }
        }
    }

    /**
     * The field is written on the caller's thread, and the adapter learns of the error on the main
     * thread.
     */
    private fun setError(e: Exception?) {
        mError = e
        mUiHandler.post { mAdapter.setError(e)}
    }

    fun needMoreData() {

    }

    open fun addItem(item: SortedModel) {
        synchronized(itemAddList) {
            if (mItemAdd) {
                itemAddList.add(item)
                return
            }
            mItemAdd = true
            itemAddList.add(item)
        }
        // The drain polls one item at a time and adds each one in its own single-element list.
        // mItemAdd is cleared inside the lock when poll finds nothing, so an item queued after
        // that point starts a fresh drain. onItemAdd fires once per drain.
        mUiHandler.post {
            while (true) {
                val poll = synchronized(itemAddList) {
                    itemAddList.poll() ?: run { mItemAdd = false; null }
                } ?: break
                mAdapter.addAll(LinkedList<SortedModel>().apply { add(poll) })
            }
            mAdapter.onItemAdd()
        }
    }

    /**
     * The loading and refreshing flags clear only once the items reach the adapter on the UI
     * thread. With nothing to add they clear at once. Cached rows added ahead of the network step
     * leave the loading flag set.
     */
    open fun addItemsToAdapter(items: Collection<SortedModel>) {
        // The flag is captured now, because the posted runnable runs after the caller has already
        // reset mKeepLoading.
        val keepLoading = mKeepLoading
        if (!items.isEmpty()) mUiHandler.post {
            mAdapter.addAll(items)
            mRefreshing = false
            if (!keepLoading) mLoading = false
        } else {
            mRefreshing = false
            if (!keepLoading) mLoading = false
        }
    }

    protected open fun loadFromDB(loadParam: LP): List<SortedModel> {
        return ArrayList()
    }

    protected open fun saveItemsToDB(items: Collection<SortedModel>) {

    }

    @Throws(LoadException::class)
    protected open fun loadFromNetwork(loadParam: LP): ControllerList<out SortedModel> {
        return ControllerList()
    }

    /**
     * Runs on the network thread with the models picked for refresh. Returned rows are saved and
     * added to the adapter.
     */
    protected open fun refreshItems(loadParam: LP, models: Set<SortedModel>): List<SortedModel> {
        return ArrayList()
    }

    /**
     * The adapter and the end-of-data flags are cleared first, so that only a running load or a
     * stored error can still make loadData refuse.
     */
    fun reload() {
        mAdapter.clear()
        setNoMoreData(false)
        mPendingRefresh = true
        loadData()
        // The refreshing flag is set inside loadData once its guard passes. It clears when the
        // first items arrive.
        mPendingRefresh = false
    }

    fun removeItem(item: SortedModel?) {
        // item must not be null. It leaves the adapter before the cache hook runs, and an adapter
        // left with no content items gets onClear.
        mAdapter.remove(item!!)
        removeItemFromCache(item)

        if (mAdapter.contentItemsCount == 0)
            mAdapter.onClear()
    }

    protected open fun removeItemFromCache(item: SortedModel?) {

    }

    /**
     * Touches the adapter on the caller's thread. Background threads use postSetNoMoreData, which
     * sets the flag at once and defers the adapter update to the main thread.
     */
    protected fun setNoMoreData(b: Boolean) {
        mNoMoreData = b
        mAdapter.setNoMoreData(b)
    }

    protected fun postSetNoMoreData(b: Boolean) {
        mNoMoreData = b
        mUiHandler.post { mAdapter.setNoMoreData(b) }
    }

    override fun onRetry() {
        clearError()
        loadData()
    }

    fun stop(forReload: Boolean = false) {
        var currentTag: String? = null
        for (nextTag in mTags) {
            if (currentTag != null)
                ApiQuery.cancelRequestsByTAG(currentTag, true)
            currentTag = nextTag
        }

        // Queued posts are removed first. Stopping the handlers then makes them refuse posts from
        // runnables that are already running, such as the DB step posting the network step.
        mDbHandler.removeCallbacksAndMessages(null)
        mNetworkHandler.removeCallbacksAndMessages(null)
        mUiHandler.removeCallbacksAndMessages(null)

        mDbHandler.stop()
        mNetworkHandler.stop()
        mUiHandler.stop()
        mLoading = false
        mRefreshing = false
        // Pending addItem rows are dropped under the same lock that addItem uses. mNoMoreData and
        // mError are left as they are.
        synchronized(itemAddList) { itemAddList.clear(); mItemAdd = false }

        mAdapter.setNoMoreData(false)
        mAdapter.isNoMoreDataToBegin = false

        mAdapter.clear(forReload)
    }

    open class InitParam {

    }

    /**
     * reset clears only prepared and offset, and keeps limit, paged, reverse and forReload.
     */
    open class LoadParam(limit: Int, offset: Int) {
        var paged: Boolean = false
        var limit: Int = 0
        var prepared: Boolean = false
        var offset: Int = 0
        var reverse: Boolean = false
        var forReload: Boolean = false

        init {
            this.limit = limit
            this.offset = offset
        }

        open fun reset() {
            prepared = false
            offset = 0
        }

        override fun toString(): String {
            val stringBuilder = StringBuilder()
            stringBuilder.append("limit=").append(limit).append("; ")
                    .append("offset=").append(offset).append("; ")
                    .append("prepared=").append(prepared).append(";")

            return stringBuilder.toString()
        }
    }

    /**
     * Handler routes post and the send variants through sendMessageAtTime, so a stopped handler
     * refuses all new work and returns false. Messages already queued stay until they are removed.
     */
    protected class StoppableHandler(looper: Looper?) : Handler(looper!!) {
        private var isStopped: Boolean = false

        override fun sendMessageAtTime(msg: Message, uptimeMillis: Long): Boolean {

            return if (isStopped) false else super.sendMessageAtTime(msg, uptimeMillis)
        }

        fun stop() {
            isStopped = true
        }

        fun run() {
            isStopped = false

        }
    }

    /**
     * Every adapter item must be a BaseMessageModel with non-null attachments, or the cast or !!
     * throws. Pictures are listed in adapter order, each tagged with setEqualValue(item.outerId).
     */
    inner class PictureListCompiler: ListCompiler<PictureModel> {
        override fun compile(): ArrayList<PictureModel> {
            val list = ArrayList<PictureModel>()

            adapter.applyToItems {
                val item = it as BaseMessageModel
                val attachments = item.attachments!!
                for (attach in attachments) {
                    // 7: picture attachment
                    if (attach.uploadType == ObjectConst.TYPE.PICTURE) {
                        (attach as AttachModel.PictureAttachModel).picture!!.setEqualValue(item.outerId)
                        list.add(attach.picture!!)
                    }
                }
            }

            return list
        }

        /**
         * Walks picture attachments in the same order as compile, so position indexes the compiled
         * list. attachmentIndex counts pictures within one item. If the counter starts at zero,
         * with item A holding two pictures and B one, position 2 reaches B at its picture 0. The
         * counter then becomes 3, and later items return early because 3 - 1 equals position.
         */
        override fun viewerReturn(activity: AppCompatActivity, position: Int) {
            val currentPosition = Toolkit.Counter()

            adapter.applyToItems {
                if (currentPosition.get() - 1 == position) return@applyToItems
                val item = it as BaseMessageModel
                val attachments = item.attachments!!
                var attachmentIndex = 0
                for (attach in attachments) {
                    if (attach.uploadType != ObjectConst.TYPE.PICTURE) continue
                    if (currentPosition.get() == position) {
                        item.getAttachmentsView(activity).reenterCore(activity, attachmentIndex)
                        currentPosition.incr()
                        break
                    }
                    attachmentIndex++
                    currentPosition.incr()
                }
            }
        }
    }

    /**
     * Mirrors PictureListCompiler for video attachments, with the same cast and non-null
     * requirements.
     */
    inner class VideoListCompiler: ListCompiler<VideoModel> {
        override fun compile(): ArrayList<VideoModel> {
            val list = ArrayList<VideoModel>()

            adapter.applyToItems {
                val item = it as BaseMessageModel
                val attachments = item.attachments!!
                for (attach in attachments) {
                    // 25: video attachment
                    if (attach.uploadType == ObjectConst.TYPE.VIDEO) {
                        (attach as AttachModel.VideoAttachModel).video!!.setEqualValue(item.outerId)
                        list.add(attach.video!!)
                    }
                }
            }

            return list
        }

        /**
         * Position indexes the list from compile, and the counter walks video attachments in that
         * same order.
         */
        override fun viewerReturn(activity: AppCompatActivity, position: Int) {
            val currentPosition = Toolkit.Counter()

            adapter.applyToItems {
                if (currentPosition.get() - 1 == position) return@applyToItems
                val item = it as BaseMessageModel
                val attachments = item.attachments!!
                var attachmentIndex = 0
                for (attach in attachments) {
                    if (attach.uploadType != ObjectConst.TYPE.VIDEO) continue
                    if (currentPosition.get() == position) {
                        item.getAttachmentsView(activity).reenterCore(activity, attachmentIndex)
                        currentPosition.incr()
                        break
                    }
                    attachmentIndex++
                    currentPosition.incr()
                }
            }
        }
    }

    /**
     * These threads are shared by every controller. The DB thread comes from the application, and
     * the network thread is created once at minimum priority.
     */
    companion object {
        @JvmStatic
        private lateinit var sDbThread: HandlerThread
        @JvmStatic
        protected lateinit var sDbHandler: Handler
        @JvmStatic
        private lateinit var sNetworkThread: HandlerThread
        @JvmStatic
        protected lateinit var sNetworkHandler: Handler
        @JvmStatic
        protected lateinit var sUiHandler: Handler

        @JvmStatic
        protected val LIMIT = 30

        init {
            sDbThread = SpacesApp.getInstance().DBthread()!!
            sDbHandler = Handler(sDbThread.looper)

            sNetworkThread = HandlerThread("ControllerNetworkHandler")
            sNetworkThread.priority = Thread.MIN_PRIORITY
            sNetworkThread.start()
            sNetworkHandler = Handler(sNetworkThread.looper)

            sUiHandler = Handler(Looper.getMainLooper())
        }
    }
}
