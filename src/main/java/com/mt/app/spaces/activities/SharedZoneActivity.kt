/*
 * Hosts a stack of SharedZoneFilesFragment directory listings, with one back-stack entry per
 * directory, and keeps mDirId in step with the entry on top. onCreate reads the start directory,
 * list type and optional add-file model from the intent and pushes the first listing.
 * changeWithList pushes later listings, and both report the current location through updateLinkId.
 * returnLocation is reached from the location bar and from the LookFileFromSZ result; it pops
 * entries until the requested directory is on top, or opens a new listing if none matches. The one
 * swipe-refresh view is handed to every listing fragment, including fragments restored after
 * recreation.
 */
package com.mt.app.spaces.activities

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.shared_zone.fragments.SharedZoneFilesFragment
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.controllers.SharedZoneController
import com.mt.app.spaces.result_contracts.LookFileFromSZResultContract
import com.mt.app.spaces.views.LocationView
import com.mt.app.spaces.views.shared_zone.AddFileView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

class SharedZoneActivity : AppActivity() {
    /**
     * Directory the activity was opened with; returnLocation falls back to it once the whole stack
     * has been walked without a match.
     */
    private var mStartDirId: Int = 0
    private var mDirId: Int = 0

    private var mListType: Int = 0
    private var mSwipeRefreshLayout: SwipyRefreshLayout? = null
    private var mAddFileModel: SharedZoneController.CheckFileForAddModel? = null

    private var mAddFileContainer: LinearLayout? = null
    private var mLocationContainer: LinearLayout? = null


    /**
     * For example, dirId 42 with listType 0 gives "files42:0". The same string names both the
     * fragment and its back-stack entry, so an entry name can be used to look up its fragment.
     */
    private fun fragmentTag(dirId: Int, listType: Int): String {
        return FRAGMENT_FILES + dirId + ":" + listType
    }


    /**
     * Registered as a field initializer so the launcher exists before the activity starts; a null
     * dirId from the contract is ignored.
     */
    val lookFileFromSZ: ActivityResultLauncher<Bundle> =
        registerForActivityResult(LookFileFromSZResultContract()) { dirId: Int? ->

            dirId?.let {

                returnLocation(dirId)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before any layout is inflated, so none of the setup below runs for a guest.
        if (finishIfGuest()) {
            return
        }
        setContentView(R.layout.activity_shared_zone)

        mDirId = intent.getIntExtra("list_id", 0)
        mListType = intent.getIntExtra("list_type", 0)
        mStartDirId = mDirId
        mLocationContainer =
            findViewById(R.id.location_container) as LinearLayout

        mAddFileModel =
            intent.getParcelableExtra("add_info") as SharedZoneController.CheckFileForAddModel?

        mAddFileModel?.let { model ->
            val container = findViewById(R.id.add_file_container) as LinearLayout

            container.addView(AddFileView(this, model))

            mAddFileContainer = container
        }

        mSwipeRefreshLayout =
            findViewById(R.id.sharedZoneRefresh) as SwipyRefreshLayout
        // Only on a fresh start; after recreation the fragment manager restores the back stack
        // itself, and only the refresh view needs reattaching.
        if (savedInstanceState == null) {


            val fragment = SharedZoneFilesFragment()
            val bundle = Bundle()
            bundle.putInt("list_id", mDirId)
            bundle.putInt("list_type", mListType)
            bundle.putParcelable("add_info", mAddFileModel)
            fragment.arguments = bundle
            mSwipeRefreshLayout?.let {
                fragment.setRefresher(it)
            }
            supportFragmentManager.beginTransaction()
                .replace(R.id.list, fragment, fragmentTag(mDirId, mListType))
                .addToBackStack(fragmentTag(mDirId, mListType))
                .commit()

            val params = ApiParams()
            params.put("list_id", mDirId)
            params.put("list_type", mListType)
            updateLinkId("SharedZone", "list", params)
        } else {
            // Walks every back-stack entry and passes the new refresh view to each files fragment
            // found under that entry's tag.
            mSwipeRefreshLayout?.let { refresher ->
                for (i in 0 until supportFragmentManager.backStackEntryCount) {
                    val fragment = supportFragmentManager.findFragmentByTag(
                        supportFragmentManager.getBackStackEntryAt(i).name
                    )
                    if (fragment is SharedZoneFilesFragment) {
                        fragment.setRefresher(refresher)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        mSwipeRefreshLayout = null
        mAddFileContainer = null

        mLocationContainer = null
    }

    /**
     * For a stack of files1:0, files5:0, files9:0 and dirId 5, the top entry does not match and is
     * popped, then i=1 matches and the loop stops with files5 on top. popBackStack is
     * asynchronous, so pops are only queued while the loop keeps reading entries by index.
     */
    private fun returnLocation(dirId: Int) {

        //find dirId in backstack
        var i = supportFragmentManager.backStackEntryCount - 1
        while (i > -1) {
            val backEntry = supportFragmentManager.getBackStackEntryAt(i)
            val tag = backEntry.name
            var fragment: Fragment? = supportFragmentManager.findFragmentByTag(tag)
            if (fragment is SharedZoneFilesFragment) {
                if (fragment.dirId == dirId) {
                    mDirId = dirId
                    break;
                }
            }
            supportFragmentManager.popBackStack()
            i--
        }

        // i == -1 means no fragment matched and every entry was queued for popping. A different
        // directory then gets a fresh listing with list type 0, while the start directory only
        // resets mDirId.
        if (i == -1 && dirId != mStartDirId) {
            changeWithList(0, dirId)
        } else if (i == -1) {
            mDirId = mStartDirId
        }
    }

    /**
     * Replaces any previous bar, and clicking a crumb routes to returnLocation. Does nothing once
     * onDestroy has cleared the container.
     */
    fun addLocation(items: ArrayList<LocationView.LocationItem>) {
        mLocationContainer?.let { container ->
            container.removeAllViews()
            val view = LocationView(this, items, LocationView.LOCATION_TYPE.LOCATION_BAR)

            view.setClickCommand { dirId ->
                returnLocation(dirId)
            }

            container.addView(view)
            container.visibility = View.VISIBLE
        }
    }

    /**
     * Unlike onCreate, this commits with commitAllowingStateLoss, so the transaction is not
     * rejected after state has been saved, though it may be lost on restore.
     */
    fun changeWithList(listType: Int, dirId: Int) {
        val fragment = SharedZoneFilesFragment()
        mDirId = dirId
        mListType = listType
        val bundle = Bundle()
        bundle.putInt("list_id", mDirId)
        bundle.putInt("list_type", mListType)
        bundle.putParcelable("add_info", mAddFileModel)
        fragment.arguments = bundle
        mSwipeRefreshLayout?.let {
            fragment.setRefresher(it)
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.list, fragment, fragmentTag(mDirId, mListType))
            .addToBackStack(fragmentTag(mDirId, mListType))
            .commitAllowingStateLoss()

        val params = ApiParams()
        params.put("list_id", mDirId)
        params.put("list_type", mListType)
        updateLinkId("SharedZone", "list", params)

    }

    fun showAddInfo() {
    }

    /**
     * runUI lets callers on any thread hide the add-file panel.
     */
    fun hideAddInfo() {
        SpacesApp.runUI {
            mAddFileContainer?.let { container ->
                container.visibility = View.GONE
            }
        }
    }

    /**
     * With one entry left, popping would empty the list container, so the activity closes instead,
     * through onLastActivityFinish when it is the task root.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount == 1) {
            if (isTaskRoot) {
                onLastActivityFinish()
            } else {
                finish()
            }
        } else {
            // The most recently added fragment is stopped before the back stack removes it.
            val fragment =
                supportFragmentManager.fragments.last()
            if (fragment is SharedZoneFilesFragment) {
                fragment.stop()
            }
            super.onBackPressed()

        }
    }

    companion object {
        private const val FRAGMENT_FILES = "files"
    }
}
