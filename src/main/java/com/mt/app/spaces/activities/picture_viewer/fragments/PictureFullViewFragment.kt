/*
 * Shows one gallery picture. The thumbnail goes into the preview, then the full link (or the
 * thumbnail link) goes into fullImage, and the two views swap once that load succeeds. The
 * picture, its position and the native-page flag are read from the arguments or saved state, and
 * written back on save. The listener and move processor are held weakly and fall back to the
 * parent fragment. isShowControls holds the controls state, and a main-thread handler runs the
 * auto-hide. View fields are nulled in onDestroyView, so every view access is a safe call.
 */
package com.mt.app.spaces.activities.picture_viewer.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.models.files.PictureModel
import com.squareup.picasso.Callback
import java.lang.ref.WeakReference

/**
 * One page of the picture gallery: the preview at once (the shared element of the opening
 * transition), then the full picture, zoomable. A tap shows or hides the controls (the action
 * bar and the previous/next arrows); shown controls hide by themselves after HIDE_DELAY. The
 * gallery hears of the page through ActionBarStateListener and moves through MoveProcessor.
 */
class PictureFullViewFragment : Fragment() {
    interface ActionBarStateListener {
        fun actionBarHide()
        fun actionBarReveal()
        fun onFragmentResume(fragment: PictureFullViewFragment)
        fun onFragmentStop(fragment: PictureFullViewFragment, position: Int)
    }

    interface MoveProcessor {
        fun next()
        fun prev()
        fun haveNext(position: Int): Boolean
        fun havePrev(position: Int): Boolean
    }

    private var mPicture: PictureModel? = null
    /**
     * Weak references keep this page from holding the gallery alive; each call goes through
     * get()?, so it quietly does nothing once the target is gone or was never set.
     */
    private var mListener = WeakReference<ActionBarStateListener>(null)
    private var mMoveProcessor = WeakReference<MoveProcessor>(null)
    /**
     * Set only by create; while true, onCreateView leaves fullImage invisible so the preview
     * carries the transition, and onTransitionFinished clears it.
     */
    private var mContinueTransition = false
    private var mActionBarHidden = false
    private var mFromNativePage = false
    /**
     * The page index passed to haveNext/havePrev and onFragmentStop; create does not put it in the
     * arguments, so it comes from setPosition or saved state.
     */
    private var mPosition = 0

    var fullImage: ImageView? = null
        private set
    var preview: ImageView? = null
        private set
    private var mProgress: ProgressBar? = null
    private var mPrev: View? = null
    private var mNext: View? = null

    var isShowControls = true
        private set

    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * One Runnable instance, so removeCallbacks cancels exactly the pending auto-hide.
     */
    private val mHideRunnable = Runnable { hideControls() }

    fun setMoveProcessor(processor: WeakReference<MoveProcessor>) {
        mMoveProcessor = processor
    }

    fun setPosition(position: Int) {
        mPosition = position
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over arguments and only one of them is read; saved state always has all
        // three keys.
        val args = savedInstanceState ?: arguments
        args?.let {
            mPicture = it.getParcelable(ARG_PICTURE)
            // The default keeps a value from setPosition: create's arguments have no position, so
            // setPosition(5) before onCreate stays 5.
            mPosition = it.getInt(ARG_POSITION, mPosition)
            mFromNativePage = it.getBoolean(ARG_FROM_NATIVE, false)
        }
        // create sets the listener before onCreate, so the parent fragment is only a fallback; a
        // parent that is not the interface leaves the reference empty.
        if (mListener.get() == null) mListener = WeakReference(parentFragment as? ActionBarStateListener)
        if (mMoveProcessor.get() == null) mMoveProcessor = WeakReference(parentFragment as? MoveProcessor)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(ARG_PICTURE, mPicture)
        outState.putInt(ARG_POSITION, mPosition)
        outState.putBoolean(ARG_FROM_NATIVE, mFromNativePage)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.picture_full_view, container, false)
        fullImage = v.findViewById(R.id.full_image)
        preview = v.findViewById(R.id.preview)
        mProgress = v.findViewById(R.id.progress)
        mPrev = v.findViewById<View>(R.id.prev).also { it.setOnClickListener { mMoveProcessor.get()?.prev() } }
        mNext = v.findViewById<View>(R.id.next).also { it.setOnClickListener { mMoveProcessor.get()?.next() } }

        // Showing also starts the timer, so the controls hide after HIDE_DELAY (3000 ms) unless
        // tapped again; hiding cancels the timer inside hideControls.
        val toggle = View.OnClickListener { if (isShowControls) hideControls() else { showControls(); runHideTimer() } }
        fullImage?.setOnClickListener(toggle)
        preview?.setOnClickListener(toggle)

        val picture = mPicture
        if (picture == null) {
            // A page before the loaded range: only the spinner until its picture arrives.
            mProgress?.visibility = View.VISIBLE
            return v
        }
        // Names the preview per picture, e.g. outerId 42 gives "picture_42", so the shared-element
        // transition finds this view.
        preview?.transitionName = "picture_" + picture.outerId
        picture.thumbLink?.takeIf { it.isNotEmpty() }?.let { SpacesApp.loadPictureInView(it, preview) }
        // While the opening transition runs the preview stands alone; the full picture replaces
        // it once loaded.
        fullImage?.visibility = if (mContinueTransition) View.INVISIBLE else View.VISIBLE
        loadFull(picture)
        return v
    }

    private fun loadFull(picture: PictureModel) {
        // isEmpty is true for null, so past this check link is non-null; with neither link set the
        // spinner is never shown.
        val link = picture.fullLink ?: picture.thumbLink
        if (TextUtils.isEmpty(link)) return
        mProgress?.visibility = View.VISIBLE
        SpacesApp.loadPictureInView(link!!, fullImage, object : Callback {
            // A successful load ends the preview-only state even if mContinueTransition kept
            // fullImage invisible; on error the preview stays the only image.
            override fun onSuccess() {
                mProgress?.visibility = View.GONE
                fullImage?.visibility = View.VISIBLE
                preview?.visibility = View.GONE
            }

            override fun onError(e: Exception?) {
                mProgress?.visibility = View.GONE
            }
        })
    }

    override fun onResume() {
        super.onResume()
        mListener.get()?.onFragmentResume(this)
    }

    override fun onPause() {
        super.onPause()
        // The pending hide is cancelled first so it cannot fire on a page that is no longer shown.
        mHandler.removeCallbacks(mHideRunnable)
        mListener.get()?.onFragmentStop(this, mPosition)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mHandler.removeCallbacks(mHideRunnable)
        fullImage = null
        preview = null
        mProgress = null
        mPrev = null
        mNext = null
    }

    /**
     * The page became the current one; hidden is the action bar state of the page before.
     */
    fun start(hidden: Boolean) {
        mActionBarHidden = hidden
        // Unlike a tap, this applies the state without starting the auto-hide timer.
        if (hidden) hideControls() else showControls()
    }

    fun stop() {
        mHandler.removeCallbacks(mHideRunnable)
    }

    fun showControls() {
        isShowControls = true
        // An arrow shows only when the processor confirms a neighbour at mPosition; with no
        // processor both stay GONE.
        mPrev?.visibility = if (mMoveProcessor.get()?.havePrev(mPosition) == true) View.VISIBLE else View.GONE
        mNext?.visibility = if (mMoveProcessor.get()?.haveNext(mPosition) == true) View.VISIBLE else View.GONE
        (activity as? AppCompatActivity)?.supportActionBar?.show()
        mListener.get()?.actionBarReveal()
    }

    private fun hideControls() {
        isShowControls = false
        mHandler.removeCallbacks(mHideRunnable)
        mPrev?.visibility = View.GONE
        mNext?.visibility = View.GONE
        (activity as? AppCompatActivity)?.supportActionBar?.hide()
        mListener.get()?.actionBarHide()
    }

    fun runHideTimer() {
        // Removing first makes repeated calls restart the 3 s countdown instead of stacking hides.
        mHandler.removeCallbacks(mHideRunnable)
        mHandler.postDelayed(mHideRunnable, HIDE_DELAY)
    }

    /**
     * The gallery has put the preview back in place for the closing transition.
     */
    fun onTransitionFinished(onEnd: Command) {
        mContinueTransition = false
        onEnd.execute()
    }

    companion object {
        private const val ARG_PICTURE = "picture"
        private const val ARG_POSITION = "position"
        private const val ARG_FROM_NATIVE = "from_native_file"
        private const val HIDE_DELAY = 3000L

        @JvmStatic
        fun create(
            picture: PictureModel?,
            listener: ActionBarStateListener,
            continueTransition: Boolean,
            actionBarHidden: Boolean,
            fromNativePage: Boolean
        ): PictureFullViewFragment {
            // The listener and the flags are set as fields, not arguments, so after recreation
            // they are lost and the listener falls back to the parent fragment in onCreate.
            return PictureFullViewFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PICTURE, picture)
                    putBoolean(ARG_FROM_NATIVE, fromNativePage)
                }
                mListener = WeakReference(listener)
                mContinueTransition = continueTransition
                mActionBarHidden = actionBarHidden
            }
        }
    }
}
