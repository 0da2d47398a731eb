/*
 * Lists one folder of the user's server-side files of a single type, page by page, and hands the
 * chosen files back to the activity that opened it. Arguments, read in parseBundle, give the
 * folder id, file type, whether picking returns a result, and a selection limit. A loader posts
 * one page request at a time and parses folders and files into mItems, the same list the adapter
 * shows; onLoadFinished then advances mPage until the server's total is reached. Tapping a folder
 * opens a nested picker through the companion starter, while a single tap or a confirmed
 * multi-selection finishes the activity with a "list" extra. Selection events go to a parent
 * listener when one is set, otherwise to this fragment's own action mode.
 */
package com.mt.app.spaces.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.jonasasx.list.AbsListFragment
import com.jonasasx.list.views.GridView
import com.jonasasx.list.views.ListView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.adapters.FilePickAdapter
import com.mt.app.spaces.classes.AsyncResult
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.interfaces.FragmentForWrap
import com.mt.app.spaces.loaders.FilesLoader
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.files.pick.BaseFilePickModel
import com.mt.app.spaces.models.files.pick.FileDirPickModel
import com.mt.app.spaces.models.files.pick.FilePickModel
import java.io.Serializable
import java.lang.ref.WeakReference
import kotlin.math.ceil
import org.json.JSONObject

open class MediaPickerFragment : AbsListFragment(),
    LoaderManager.LoaderCallbacks<AsyncResult<ArrayList<out BaseModel>>>,
    AbsListFragment.OnListItemClickListener, FragmentForWrap, FilePickAdapter.MultiCheckListener {
    /**
     * Created in onCreate over mItems itself, so items appended after a load reach the adapter
     * without being copied.
     */
    protected var mAdapter: FilePickAdapter? = null
    /**
     * Grid when 1, plain list when 0; it decides both the list mode and which view class the list
     * view is cast to.
     */
    protected var mMode: Byte = 0
    private var mActionModeCallback: ActionModeCallback? = null
    private var mActionMode: ActionMode? = null
    /**
     * Zero means no folder, so getDefaultParams sends no folder parameter.
     */
    protected var mRootDirId: Int = 0
    protected var mRootUrl: String? = null
    /**
     * The next page to request, starting at 1; it advances only after a non-empty page arrives.
     */
    protected var mPage: Int = 1
    protected var mItems: ArrayList<BaseModel> = ArrayList()
    /**
     * Server-side total from the last response; paging stops once mItems reaches it.
     */
    private var mCount = 0
    private var mErrorListener: ErrorListener? = null
    /**
     * Weak, so this fragment does not keep the parent screen alive; once cleared, events fall back
     * to the own action mode.
     */
    private var mParentMultiCheck: WeakReference<out FilePickAdapter.MultiCheckListener>? = null
    protected var mNeedReturn: Boolean = false
    protected var mType: Int = ObjectConst.TYPE.VIDEO
    /**
     * -1 when no limit was given; passed to the adapter unchanged.
     */
    protected var mLimit: Int = -1

    override fun getLoadMoreText(): CharSequence? {
        return SpacesApp.s(R.string.load_more)
    }

    override fun getErrorDrawable(): Drawable? {
        return SpacesApp.d(R.drawable.ic_warning_light)
    }

    override fun getTryAgainText(): CharSequence? {
        return SpacesApp.s(R.string.try_again)
    }

    override fun getLoadingText(): CharSequence? {
        return SpacesApp.s(R.string.loading)
    }

    override fun getEmptyText(): CharSequence? {
        return SpacesApp.s(R.string.no_files)
    }

    override fun getTitle(): CharSequence? {
        return ""
    }

    override fun getSubtitle(): CharSequence? {
        return ""
    }


    /**
     * Saved state wins over the fragment arguments; each field keeps its current value when its
     * key is absent, except the limit, which resets to -1.
     */
    protected open fun parseBundle(savedInstanceState: Bundle?) {
        var savedInstanceState = savedInstanceState
        if (savedInstanceState == null) savedInstanceState = arguments
        if (savedInstanceState != null) {
            mRootDirId = savedInstanceState.getInt("id", mRootDirId)
            mNeedReturn = savedInstanceState.getBoolean("ret", mNeedReturn)
            mType = savedInstanceState.getInt("type", mType)
            // Types 7 and 25 are shown as a media grid, the rest as a plain list
            mMode =
                (if (mType == ObjectConst.TYPE.PICTURE || mType == ObjectConst.TYPE.VIDEO) 1 else 0).toByte()
            mLimit = savedInstanceState.getInt("limit", -1)
        }
    }

    override fun isNeedSideMenu(): Boolean {
        return false
    }

    override fun isTop(): Boolean {
        return false
    }

    /**
     * parseBundle must run before listMode is set, because the mode comes from the parsed type.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        parseBundle(savedInstanceState)
        listMode = mMode.toInt()
        val adapter = FilePickAdapter(requireActivity(), mItems)
        adapter.setMultiCheckListener(this)
        adapter.setLimit(mLimit)
        mAdapter = adapter
        onListItemClickListener = this
    }

    /**
     * Casts the list view to GridView in grid mode and to ListView otherwise, so mMode must not
     * change after onCreate.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setNumColumns()
        if (mMode == 1.toByte()) {
            (listView as GridView?)!!.verticalSpacing = 8
            (listView as GridView?)!!.horizontalSpacing = 8
            (listView as GridView?)!!.setPadding(8, 8, 8, 8)
            (listView as GridView?)!!.setSelector(ColorDrawable())
        } else {
            (listView as ListView?)!!.divider = ColorDrawable(0x66FFFFFF)
            (listView as ListView?)!!.dividerHeight = 1
        }
        // Built here, so onEnabled, which dereferences this callback, relies on this step having
        // run first.
        mActionModeCallback = ActionModeCallback(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View? = super.onCreateView(inflater, container, savedInstanceState)
        if (v != null) {
            v.isFocusableInTouchMode = true
            v.setBackgroundResource(R.color.dark_bg)
        }
        return v
    }

    /**
     * The column count is the screen width divided by 250, rounded up: a width of 1080 gives 4.32,
     * so 5 columns. It has no effect in list mode.
     */
    private fun setNumColumns() {
        if (mMode == 1.toByte()) {
            val numCols = ceil((Toolkit.realScreenSize.x / 250.0)).toInt()
            (listView as GridView).numColumns = numCols
        }
    }

    /**
     * Builds the parameters shared by every page request; the page number is added per request in
     * the loader.
     */
    protected fun getDefaultParams(): ApiParams {
        val params = ApiParams()
        params["method"] = "select"
        params["Ft"] = mType
        if (mRootDirId != 0) params["Dir"] = mRootDirId
        return params
    }

    override fun onLoaderReset(loader: Loader<AsyncResult<ArrayList<out BaseModel>>>) {}
    /**
     * Restarts the loader keyed by this fragment's hash code, so a new load replaces any load
     * still running.
     */
    override fun onLoadingStarted() {
        LoaderManager.getInstance(this).restartLoader(this.hashCode(), null, this)
    }

    /**
     * The loader is destroyed first so the next onLoadingStarted builds a fresh one. On failure
     * the error listener hears of it before the list shows its error state. On success, with a
     * total of 30 and 20 items held, a page of 10 makes 30 and ends paging. An empty page leaves
     * mPage unchanged.
     */
    override fun onLoadFinished(
        loader: Loader<AsyncResult<ArrayList<out BaseModel>>>,
        result: AsyncResult<ArrayList<out BaseModel>>
    ) {
        LoaderManager.getInstance(this).destroyLoader(this.hashCode())
        if (result.exception != null) {
            mErrorListener?.onError(result.exception!!)
            finishLoading(result.exception)
        } else {
            if (result.data != null && !result.data!!.isEmpty()) {
                mItems.addAll(result.data!!)
                // When a response carries no total, the previous total is kept.
                if (result.getObject() != null) mCount = result.getObject() as Int
                if (mItems.size >= mCount) setNoMoreData()
                mPage++
            }
            finishLoading(null)
        }
    }

    /**
     * Drops any running load and the loaded items so the next load starts again from page 1.
     */
    override fun onClear() {
        LoaderManager.getInstance(this).destroyLoader(this.hashCode())
        mItems.clear()
        mPage = 1
    }

    override fun getAdapter(): BaseAdapter? {
        return mAdapter!!
    }

    override fun onCreateLoader(
        id: Int,
        args: Bundle?
    ): Loader<AsyncResult<ArrayList<out BaseModel>>> {
        // The page getter reads mPage when the request is built, not when the loader is created.
        val loader: FilesLoader = object : FilesLoader(SpacesApp.context(activity)) {
            override val page: Int
                get() = mPage

            override fun loadInBackground(): AsyncResult<ArrayList<out BaseModel>> {
                val result = AsyncResult<ArrayList<out BaseModel>>()
                val files = ArrayList<BaseModel>()
                result.data = files
                try {
                    val params: ApiParams = getDefaultParams()
                    params["P"] = page
                    // The success and failure callbacks fill the same result object that is
                    // returned after execute.
                    ApiQuery.post(
                        ApiQuery.getAction("api/files"),
                        params["method"]?.value, params
                    )
                        .onSuccess { _: Int, response: JSONObject ->
                            val listingW =
                                response.getJSONObject("select_widget").getJSONObject("listingW")
                            //Parse folders
                            val dirs = listingW.getJSONArray("dirs")
                            for (d in 0..<dirs.length()) {
                                // A folder entry that fails to parse is skipped, and the rest of
                                // the page still loads.
                                try {
                                    val `object` = dirs.getJSONObject(d)
                                    val dir = FileDirPickModel().setAttributes(`object`) as BaseFilePickModel
                                    onAfterCreate(dir)
                                    files.add(dir)
                                } catch (e: Throwable) {
                                }
                            }

                            //Parse files
                            val fileItems = listingW.getJSONArray("files")
                            for (f in 0..<fileItems.length()) {
                                try {
                                    val `object` = fileItems.getJSONObject(f)
                                    val file: BaseModel? =
                                        Toolkit.getAttachmentFromMail(`object`, mType, true)
                                    // Entries for which getAttachmentFromMail returns null are
                                    // left out of the page.
                                    if (file != null) {
                                        onAfterCreate(file)
                                        files.add(file)
                                    }
                                } catch (e: Throwable) {
                                }
                            }
                            result.setObject(response.getInt("filesCnt"))
                        }
                        .onFailure { _: Int, err: JSONObject? ->
                            result.exception = if (err != null)
                                LoadException(ApiQuery.getCodeString(err))
                            else LoadException(null as String?)
                        }
                        .execute()
                } catch (e: Exception) {
                    // Errors thrown while building or sending the request become a LoadException
                    // carrying the message.
                    result.exception = LoadException(e.message)
                }
                return result
            }

            override fun onAfterCreate(model: BaseModel) {}
        }
        // Started here so the load begins as soon as the loader is created.
        loader.forceLoad()
        return loader
    }

    override fun onListItemClick(adapter: AdapterView<*>?, v: View, index: Int, ex: Long) {
        val item = mAdapter!!.getItem(index)
        // A folder opens another picker for that folder, carrying over the type, return flag and
        // limit.
        if (item is FileDirPickModel) {
            startMediaPickerFragment(
                activity,
                item.outerId,
                mType,
                mNeedReturn,
                mLimit
            )
        } else if ((item is FilePickModel || item is AttachModel) && mNeedReturn) {
            // A file returns on a single tap only when the picker was opened to return results and
            // the adapter accepts the tap on that view.
            if (mAdapter!!.canBeClicked(v)) {
                val collector: ArrayList<BaseModel> = ArrayList(
                    listOf<BaseModel>(
                        item
                    )
                )
                returnMultiple(collector)
            }
        }
    }

    /**
     * Embedded in another screen (the attachment sheet) the picker starts no action mode of its
     * own: selection events go to that screen.
     */
    fun setParentMultiCheck(parent: WeakReference<out FilePickAdapter.MultiCheckListener>) {
        mParentMultiCheck = parent
    }

    /**
     * If a live parent is set it takes the event and no action mode is started; otherwise the
     * action mode title later shows the selection count.
     */
    override fun onEnabled(adapter: FilePickAdapter) {
        mParentMultiCheck?.get()?.let {
            it.onEnabled(adapter)
            return
        }
        mActionMode = (activity as AppCompatActivity?)?.startSupportActionMode(
            mActionModeCallback!!
        )
    }

    override fun onDisabled(adapter: FilePickAdapter) {
        mParentMultiCheck?.get()?.let {
            it.onDisabled(adapter)
            return
        }
        if (mActionMode != null) mActionMode!!.finish()
    }

    override fun onSelectionChanged(adapter: FilePickAdapter, collector: Set<BaseModel>) {
        mParentMultiCheck?.get()?.let {
            it.onSelectionChanged(adapter, collector)
            return
        }
        // The count, or blank when nothing is checked, becomes the action mode title.
        if (mActionMode != null) mActionMode!!.setTitle(
            if (!collector.isEmpty()) collector.size.toString() else ""
        )
    }

    /**
     * Any action item, here only the attach item, returns the checked items.
     */
    private class ActionModeCallback(private val fragment: MediaPickerFragment) : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            fragment.returnMultiple()
            return true
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val item = menu.add(0, R.id.attach, 0, R.string.attach)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
            item.setIcon(R.drawable.ic_ab_add)
            return true
        }

        /**
         * Ending the mode, whether by the user, by onPause or by returnMultiple, clears all
         * checks.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            if (fragment.mAdapter != null) fragment.mAdapter!!.clearChecked()
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return true
        }
    }

    /**
     * The checked items are copied before the mode is finished, because finishing clears the
     * checks. With nothing checked, the mode just closes and the picker stays open.
     */
    fun returnMultiple() {
        val collector: ArrayList<BaseModel> = ArrayList(mAdapter!!.checked.filterNotNull())
        if (mActionMode != null) mActionMode!!.finish()
        if (collector.isEmpty()) return
        returnMultiple(collector)
    }

    /**
     * The checked items, for a parent that takes them itself instead of finishing the activity;
     * null when nothing is checked.
     */
    fun getMultiple(): ArrayList<BaseModel>? {
        // Returns null if the adapter does not exist yet.
        val collector: ArrayList<BaseModel> = ArrayList(mAdapter?.checked?.filterNotNull() ?: return null)
        return if (collector.isEmpty()) null else collector
    }

    /**
     * Sends the items as a serializable "list" extra with RESULT_OK and closes the host activity.
     */
    fun returnMultiple(collector: ArrayList<BaseModel>) {
        val intent = Intent()
        intent.putExtra("list", collector as Serializable)
        requireActivity().setResult(Activity.RESULT_OK, intent)
        requireActivity().finish()
    }

    override fun onResume() {
        super.onResume()
        (activity as? WrapActivity)?.onFragmentResume(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The screen width can change with the configuration, so the column count is worked out
        // again.
        setNumColumns()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen ends the action mode and, through its callback, drops the current
        // selection.
        if (mActionMode != null) {
            mActionMode!!.finish()
        }
    }

    protected open val isLocal: Boolean
        get() = false

    fun setErrorListener(listener: ErrorListener?) {
        mErrorListener = listener
    }

    /**
     * Told when a page of the picker fails to load (the host may hide what depends on it).
     */
    interface ErrorListener {
        fun onError(e: Exception)
    }

    companion object {
        /**
         * The bundle keys match those read in parseBundle; context must not be null.
         */
        fun startMediaPickerFragment(
            context: Context?, id: Int, type: Int,
            ret: Boolean, limit: Int
        ) {
            val data = Bundle()
            data.putInt("id", id)
            data.putInt("type", type)
            data.putBoolean("ret", ret)
            data.putInt("limit", limit)
            WrapActivity.start(
                context!!,
                data,
                MediaPickerFragment::class.java
            )
        }
    }
}
