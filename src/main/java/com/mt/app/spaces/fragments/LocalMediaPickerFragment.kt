/*
 * Shows a browsable list of media on the device and lets the user open folders or pick files.
 * parseBundle reads the folder id, url, type, return flag and limit. The loader then fetches the
 * matching media from LocalImagesController. Tapping a folder opens a new instance of this
 * fragment with the same settings. Tapping a file, when a result is wanted, returns it through
 * returnMultiple. The list's scroll position is stored in mIndex and mTop on pause and on save,
 * and is restored in onResume.
 */
package com.mt.app.spaces.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import androidx.loader.content.Loader
import com.jonasasx.list.views.HeaderFooterAbsListView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.classes.AsyncResult
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.LocalImagesController
import com.mt.app.spaces.loaders.FilesLoader
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.files.pick.FileDirPickModel
import com.mt.app.spaces.models.files.pick.FilePickModel
import java.util.ArrayList

class LocalMediaPickerFragment : MediaPickerFragment() {

    /**
     * mIndex is the first visible row and mTop is that row's pixel offset. onActivityCreated and
     * detectPositions set them, and onResume applies them.
     */
    private var mIndex = 0
    private var mTop = 0

    override val isLocal: Boolean
        get() = true

    override fun parseBundle(savedInstanceState: Bundle?) {
        // Saved state is used first, with the fragment arguments as a fallback. If neither exists,
        // mRootDirId stays -1 and the other fields keep their current values.
        @Suppress("NAME_SHADOWING") var savedInstanceState = savedInstanceState
        if (savedInstanceState == null) {
            savedInstanceState = arguments
        }
        mRootDirId = -1
        if (savedInstanceState != null) {
            mRootDirId = savedInstanceState.getInt("id", mRootDirId)
            mRootUrl = savedInstanceState.getString("url")
            mNeedReturn = savedInstanceState.getBoolean("ret", mNeedReturn)
            mType = savedInstanceState.getInt("type", mType)
            // Picture or video types give mode 1, and every other type gives 0.
            mMode = (if (mType == ObjectConst.TYPE.PICTURE || mType == ObjectConst.TYPE.VIDEO) 1 else 0).toByte()
            // The limit becomes -1 when the bundle has no "limit" key.
            mLimit = savedInstanceState.getInt("limit", -1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (null != savedInstanceState) {
            mIndex = savedInstanceState.getInt("pos", 0)
            mTop = savedInstanceState.getInt("top", 0)
        }
    }

    override fun onPause() {
        super.onPause()

        detectPositions()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        detectPositions()

        outState.putInt("pos", mIndex)
        outState.putInt("top", mTop)
    }

    private fun detectPositions() {
        mIndex = listView.firstVisiblePosition
        val v = listView.getChildAt(0)
        // If the list has no child rows, the offset falls back to 0.
        mTop = v?.top ?: 0
    }

    override fun onClear() {
        super.onClear()

        // Clearing also empties the controller's image, video and music stores.
        LocalImagesController.getInstance().flushImages()
        LocalImagesController.getInstance().flushVideos()
        LocalImagesController.getInstance().flushMusic()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // This is the only item added. onOptionsItemSelected does not check the item id, so any
        // selected item ends the activity with the "action" result.
        val item = menu.add(0, 0, 0, R.string.more)
        item.setIcon(R.drawable.ic_action_navigation_more_horiz)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onListItemClick(l: AdapterView<*>?, v: View, position: Int, id: Long) {
        val item = mAdapter?.getItem(position) ?: return

        if (item is FileDirPickModel) {
            val args = Bundle()

            // A folder entry with outerId -1 and no url goes back instead of opening a new screen.
            if (item.outerId == -1 && TextUtils.isEmpty(item.url)) {
                (activity as WrapActivity?)?.goBack()
                return
            }

            // The keys written here are the same ones parseBundle reads. This lets the nested
            // picker keep the return flag, type and limit.
            args.putInt("id", item.outerId)
            if (!TextUtils.isEmpty(item.url)) {
                args.putString("url", item.url)
            }
            args.putBoolean("ret", mNeedReturn)
            args.putInt("type", mType)
            args.putInt("limit", mLimit)
            WrapActivity.start(requireActivity(), args, LocalMediaPickerFragment::class.java, false)
        } else if (item is FilePickModel && mNeedReturn && mAdapter?.canBeClicked(v) == true) {
            returnMultiple(arrayListOf(item))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val resultData = Intent()
        resultData.putExtra("action", true)
        resultData.putExtra("type", mType)
        requireActivity().setResult(Activity.RESULT_OK, resultData)
        requireActivity().finish()
        return true
    }

    @SuppressLint("StaticFieldLeak")
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<AsyncResult<ArrayList<out BaseModel>>> {
        val app = SpacesApp.context(activity)
        return object : FilesLoader(app) {
            override val page: Int
                get() = mPage++

            override fun loadInBackground(): AsyncResult<ArrayList<out BaseModel>>? {
                val result = AsyncResult<ArrayList<out BaseModel>>()

                // The result starts as an empty list. Pages that skip the lookup, or callbacks
                // that receive null, therefore still return an empty list instead of no data.
                result.setData(ArrayList())

                // Reading page advances mPage every time, so only the first loads fetch media and
                // later pages come back as an empty list.
                if (page < 2) {
                    // The FILE type looks media up by root url, and all other types look it up by
                    // root directory id.
                    if (mType == ObjectConst.TYPE.FILE) {
                        LocalImagesController.getInstance().getMedia(mType.toByte(), mRootUrl) {
                            if (it != null) result.setAll(it)
                        }
                    } else {
                        LocalImagesController.getInstance().getMedia(mType.toByte(), mRootDirId) {
                            if (it != null) result.setAll(it)
                        }
                    }
                }

                return result
            }

            override fun onAfterCreate(model: BaseModel) {}
        }.apply { forceLoad() }
    }

    override fun onResume() {
        super.onResume()

        // A stored index of -1 skips the restore. The cast requires listView to be a
        // HeaderFooterAbsListView.
        if (mIndex != -1) {
            (listView as HeaderFooterAbsListView).setSelectionFromTop(mIndex, mTop)
        }
    }
}
