/*
 * Shows a swipeable gallery of full-view picture pages in a ViewPager2, backed by a window of
 * loaded pictures in mList in which pager position equals offset plus list index, and positions
 * below offset are placeholder pages with no picture. onCreateView restores the window from saved
 * state or arguments, and onSaveInstanceState writes it back with the position stored relative to
 * offset. On each page change the callback updates the title and, near either edge of the window,
 * fetches up to 30 more pictures through FilesController, with mUpdating allowing one request at a
 * time. Child pages report resume and stop back here, so action bar and control visibility carry
 * over from page to page.
 */
package com.mt.app.spaces.activities.picture_viewer.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.mt.app.spaces.R
import com.mt.app.spaces.classes.MediaSharedElementCallback
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.models.files.PictureModel
import java.lang.ref.WeakReference
import kotlin.math.max

class PictureGalleryFragment : Fragment(),
    PictureFullViewFragment.ActionBarStateListener,
    PictureFullViewFragment.MoveProcessor {

    private var mPager: androidx.viewpager2.widget.ViewPager2? = null

    /**
     * Page that resumed most recently; set in onFragmentResume and read by pause and
     * onTransitionFinished, so both do nothing before any page resumes.
     */
    private var mCurrentFragment = WeakReference<PictureFullViewFragment>(null)

    /**
     * Kept so onDestroyView can unregister the same callback instance that onCreateView
     * registered.
     */
    private var callbackRef = WeakReference<PictureOnPageChangeCallback>(null)

    private var actionBarRevealed = true

    private var apiParams: ApiParams? = null

    /**
     * Absolute pager position including offset; onCreateView adds offset to the stored value and
     * onSaveInstanceState subtracts it again.
     */
    var currentItem: Int = 0
        private set

    private var mFromNativePage = false

    internal var mUpdating = false
    internal var mList: ArrayList<PictureModel> = ArrayList()
    /**
     * Number of pager positions before the first loaded picture; shrinks as earlier pictures are
     * prepended.
     */
    internal var offset = 0
    /**
     * Total picture count from the arguments; when it is zero or less, the title and haveNext fall
     * back to mList.size.
     */
    internal var count = 0

    private var showControls = true
    private var continueTransition = true

    val currentFragment: PictureFullViewFragment?
        get() = mCurrentFragment.get()

    /**
     * Maps the pager position to a list index, so it throws when the pager is null or the current
     * page is a placeholder below offset.
     */
    val currentPicture: PictureModel
        get() = mList[mPager!!.currentItem - offset]

    private var mSharedElementCallback: MediaSharedElementCallback? = null

    private fun setTitle(position: Int) {
        val activity = activity
        if (activity != null) {
            // For example, position 3 with count 0 and five loaded pictures gives "3", the from
            // string, then "5".
            activity.setTitle("$position ${activity.getString(R.string.from)} ${if (count <= 0) mList.size else count}")
        }
    }

    override fun actionBarHide() {
        actionBarRevealed = false
    }

    override fun actionBarReveal() {
        actionBarRevealed = true
    }

    override fun onFragmentResume(fragment: PictureFullViewFragment) {
        mCurrentFragment = WeakReference(fragment)
        // Passes whether the action bar is hidden so the new page starts in the same state.
        fragment.start(!actionBarRevealed)
        if (showControls) {
            fragment.showControls()
            fragment.runHideTimer()
        }
    }

    override fun onFragmentStop(fragment: PictureFullViewFragment, position: Int) {
        fragment.stop()
        // Remembers this page's control visibility so onFragmentResume applies it to the next
        // page.
        showControls = fragment.isShowControls
    }

    override fun next() {
        mPager?.apply { this.currentItem = this.currentItem + 1 }
    }

    override fun prev() {
        mPager?.apply { this.currentItem = this.currentItem - 1 }
    }

    override fun haveNext(position: Int): Boolean {
        // Example: count 0 and five pictures gives a limit of 4, so position 3 has a next page and
        // position 4 does not.
        return position < max(count, mList.size) - 1
    }

    override fun havePrev(position: Int): Boolean {
        return position > 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.picture_viewer, container, false)
        mPager = v.findViewById(R.id.pager)

        // Saved state takes precedence over the original arguments.
        val args = savedInstanceState ?: arguments
        if (args != null) {
            args.getParcelableArrayList<PictureModel>("urls")?.apply {
                setList(this)
            }
            offset = args.getInt("offset", 0)
            count = args.getInt("count", 0)
            currentItem = args.getInt("pos", 0)
            apiParams = args.getParcelable("api_params")
            mFromNativePage = args.getBoolean("from_native_file", false)
            continueTransition = args.getBoolean("continue_transition", true)

        }
        // Turns the stored relative position into a pager position, e.g. pos 2 with offset 30
        // becomes 32.
        currentItem += offset

        mPager?.apply {
            adapter = PicturesAdapter()
            setCurrentItem(this@PictureGalleryFragment.currentItem, false)

            val callback = PictureOnPageChangeCallback()
            registerOnPageChangeCallback(callback)
            callbackRef = WeakReference(callback)
        }
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters before the pager reference is dropped, while the callback can still be
        // reached through the pager.
        mPager?.apply { callbackRef.get()?.let { unregisterOnPageChangeCallback(it) } }
        mPager = null
    }

    override fun onResume() {
        super.onResume()
        activity?.invalidateOptionsMenu()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList("urls", mList)
        outState.putInt("offset", offset)
        outState.putInt("count", count)
        // Stored relative to offset, matching the addition in onCreateView.
        outState.putInt("pos", currentItem - offset)
        outState.putParcelable("api_params", apiParams)
        outState.putBoolean("from_native_file", mFromNativePage)
        outState.putBoolean("continue_transition", continueTransition)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Titles are 1-based, so pager position 0 is shown as 1.
        setTitle(mPager!!.currentItem + 1)
    }

    fun setList(list: ArrayList<PictureModel>) {
        mList = list
        mPager?.apply { adapter?.notifyDataSetChanged() }
    }

    fun pause() {
        if (mPager == null) return
        mCurrentFragment.get()?.onPause()
    }

    fun setSETCallback(sharedElementCallback: MediaSharedElementCallback) {
        mSharedElementCallback = sharedElementCallback
    }

    fun onTransitionFinished(onEnd: Command?) {
        mCurrentFragment.get()?.apply {
            fullImage?.visibility = View.GONE
            preview?.apply {
                visibility = View.VISIBLE

                // setSETCallback must have been called before a transition finishes on a page that
                // has a preview, otherwise this throws.
                mSharedElementCallback!!.setSharedElementViews(this)
            }
            // onEnd must be non-null whenever a current page exists.
            onTransitionFinished(onEnd!!)
        }
    }

    private inner class PicturesAdapter : FragmentStateAdapter(this@PictureGalleryFragment) {
        override fun getItemCount(): Int {
            return mList.size + offset
        }

        /**
         * Ids come from outerId so pages keep their identity when pictures are prepended; all
         * placeholder positions return -1.
         */
        override fun getItemId(position: Int): Long {
            if (position < offset) return -1
            return mList[position - offset].outerId.toLong()
        }

        override fun containsItem(itemId: Long): Boolean {
            // Linear search over the loaded pictures on each call.
            return mList.firstOrNull { itemId == it.outerId.toLong() } != null
        }

        override fun createFragment(position: Int): Fragment {
            val continueTransition = this@PictureGalleryFragment.continueTransition
            // Cleared after the first page is created, so only that page continues the shared
            // element transition.
            this@PictureGalleryFragment.continueTransition = false

            val f = PictureFullViewFragment.create(
                if (position < offset) null else mList[position - offset],
                this@PictureGalleryFragment,
                continueTransition,
                !actionBarRevealed,
                mFromNativePage
            )
            f.setMoveProcessor(WeakReference(this@PictureGalleryFragment))
            f.setPosition(position)
            f.sharedElementEnterTransition = this@PictureGalleryFragment.sharedElementEnterTransition
            return f
        }
    }

    inner class PictureOnPageChangeCallback : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {}

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            mPager?.apply {
                // Swiping is turned off only while the page at offset reports a negative scroll
                // offset, and any other scroll report turns it back on.
                this.isUserInputEnabled = !(positionOffset < 0 && position == offset)
            }
        }

        override fun onPageSelected(position: Int) {
            setTitle(position + 1)
            currentItem = position
            // Without API parameters no further pictures are loaded.
            val params = apiParams ?: return
            if (mUpdating) return
            // Example: offset 40 and position 45 gives index 5, which is under PRELOAD_EDGE, so
            // the earlier pictures are loaded.
            if (offset != 0 && position - offset < PRELOAD_EDGE) {
                // Close to the start of the loaded range: load the pictures before it
                mUpdating = true
                // With offset 40 this requests 30 pictures from index 10; with offset 20 it
                // requests 20 from index 0.
                val o = max(offset - 30, 0)
                FilesController.getPictures(params, o, offset - o) { pictures, _, _ ->
                    if (pictures != null) {
                        mList.addAll(0, pictures)
                        // offset shrinks by the number of pictures actually received and never
                        // goes below zero.
                        offset = max(offset - pictures.size, 0)
                        mPager?.adapter?.notifyDataSetChanged()
                    }
                    // Cleared on failure too, so the next page change can retry.
                    mUpdating = false
                }
            } else if (offset + mList.size < count && position - offset > mList.size - 1 - PRELOAD_EDGE) {
                // Close to the end of the loaded range: load the pictures after it
                mUpdating = true
                // Example: offset 0, thirty pictures and count 100 trigger at position 22,
                // fetching 30 pictures that start right after the last loaded one.
                FilesController.getPictures(params, offset + mList.size, 30) { pictures, _, _ ->
                    if (pictures != null) {
                        mList.addAll(pictures)
                        mPager?.adapter?.notifyDataSetChanged()
                    }
                    mUpdating = false
                }
            }
        }
    }

    companion object {
        const val MAX_LIST_SIZE: Int = 60
        /**
         * Distance in pages from either end of the loaded window at which the next fetch starts.
         */
        const val PRELOAD_EDGE: Int = 8
    }
}
