/*
 * A full-screen viewer that shows a swipeable gallery of pictures inside a PictureGalleryFragment
 * and offers complaint and download actions for the picture on screen. The companion start() packs
 * the list, start index and paging extras into an Intent, and onCreate copies them into the
 * fragment's arguments. Every touch passes through dispatchTouchEvent to a gesture detector, which
 * closes the screen on a mostly vertical fling unless the current image is zoomed. Closing by back
 * or by fling waits for the fragment's transition, then returns the last shown position as the
 * result.
 */
package com.mt.app.spaces.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.GestureDetectorCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.activities.main.commands.DownloadCommand
import com.mt.app.spaces.activities.picture_viewer.fragments.PictureGalleryFragment
import com.mt.app.spaces.classes.MediaSharedElementCallback
import com.mt.app.spaces.classes.PermissionUtils
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.ComplainController
import com.mt.app.spaces.fragments.ComplainFragment
import com.mt.app.spaces.models.files.PictureModel
import com.ortiz.touchview.TouchImageView
import kotlin.math.abs

@Suppress("deprecation")
class PictureViewerActivity : AppActivity() {

    /**
     * Read from the "hide_complain" extra, which start() sets only for mail messages; it hides the
     * complaint menu item.
     */
    private var hideComplain = false
    private var fragment: PictureGalleryFragment? = null
    /**
     * Index into the "urls" list taken from the "pos" extra, with 0 when the extra is missing.
     */
    private var startPosition: Int = 0
    private var gestureDetector: GestureDetectorCompat? = null
    /**
     * Recomputed on every touch in dispatchTouchEvent and read by onFling to block swipe-to-close.
     */
    private var photoCaptured: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        supportPostponeEnterTransition()
        // Window features must be requested before content is set, which setContentView below
        // does.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY)
        isNeedSideMenu = false
        noExtendedPlayer(true)
        super.onCreate(savedInstanceState)

        // The Up arrow appears only when another screen sits below in the task; as task root, back
        // uses the default path.
        if (!isTaskRoot) {
            if (supportActionBar != null) {
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            }
        }
        hideComplain = intent.getBooleanExtra("hide_complain", false)

        // The container is built in code; its id is the target of the fragment replace below.
        val fragmentContainer = FrameLayout(this)
        fragmentContainer.id = R.id.fragment_wrapper
        setContentView(fragmentContainer)
        if (savedInstanceState == null || fragment == null) {
            startPosition = intent.getIntExtra("pos", 0)
            fragment = PictureGalleryFragment()
            val argsBundle = Bundle()
            // The extras are copied under the same keys, with 0 or false as defaults when absent.
            argsBundle.putParcelableArrayList("urls", intent.getParcelableArrayListExtra("urls"))
            argsBundle.putInt("pos", startPosition)
            argsBundle.putInt("offset", intent.getIntExtra("offset", 0))
            argsBundle.putInt("count", intent.getIntExtra("count", 0))
            argsBundle.putParcelable("api_params", intent.getParcelableExtra("api_params"))
            argsBundle.putBoolean("from_native_file", intent.getBooleanExtra("from_native_file", false))
            fragment!!.arguments = argsBundle

            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_wrapper, fragment!!, FRAGMENT_PICTURE)
                .commit()
        }

        // One callback instance is registered for the activity's enter transition and also handed
        // to the fragment.
        val cb = MediaSharedElementCallback()
        setEnterSharedElementCallback(cb)
        fragment!!.setSETCallback(cb)

        // One SwipeDetector serves as both the fling listener and the double-tap listener.
        val detector = SwipeDetector()
        gestureDetector = GestureDetectorCompat(this, detector)
        gestureDetector!!.setOnDoubleTapListener(detector)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.picture_viewer, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val complaintItem = menu.findItem(R.id.complaint)
        // Hidden when the current picture belongs to the user or when the intent asked to hide
        // complaints.
        complaintItem.isVisible = !galleryFragment!!.currentPicture.isMy && !hideComplain
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.complaint -> {
                // Reasons are fetched for the picture's type, and the complaint screen opens in
                // the callback with the picture's ids and list params.
                ComplainController.getReasons(galleryFragment!!.currentPicture.type) { reasons ->
                    run {
                        ComplainFragment.setupAndShow(
                            galleryFragment!!.currentPicture.type,
                            galleryFragment!!.currentPicture.outerId,
                            reasons,
                            galleryFragment!!.currentPicture.getListParams()
                        )
                    }
                }
            }
            // When fullLink is null the !! throws, and the catch falls back to default handling
            // without downloading.
            R.id.download -> {
                val url: String
                try {
                    url = galleryFragment!!.currentPicture.fullLink!!
                } catch (e: Exception) {
                    return super.onOptionsItemSelected(item)
                }

                // The permission case DOWNLOAD_FILE is the same key onRequestPermissionsResult
                // uses to fetch the stored command.
                PermissionUtils.doWithPermissionCheck(
                    this,
                    Const.PERMISSION_CASE.DOWNLOAD_FILE,
                    listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    DownloadCommand(this, Uri.parse(url))
                )
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, since a single permission was requested.
        if (requestCode == Const.PERMISSION_CASE.DOWNLOAD_FILE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getCommandAfterGranted(Const.PERMISSION_CASE.DOWNLOAD_FILE)?.execute()
        }
    }

    override fun onBackPressed() {
        if (isTaskRoot) {
            super.onBackPressed()
        } else {
            // The result is set and the activity finished only after the fragment reports its
            // transition is done.
            fragment!!.onTransitionFinished(object : Command() {
                override fun execute() {
                    setResult()
                    finish()
                }
            })
        }
    }

    /**
     * The caller receives the fragment's current item as "pos", so it can match the picture the
     * user ended on.
     */
    internal fun setResult() {
        val pos = fragment!!.currentItem
        val result = Intent()
        result.putExtra("pos", pos)
        setResult(Activity.RESULT_OK, result)
    }

    /**
     * Looked up by the tag used in onCreate's replace, so it reads whatever fragment the manager
     * holds under that tag.
     */
    private val galleryFragment: PictureGalleryFragment?
        get() = supportFragmentManager.findFragmentByTag(FRAGMENT_PICTURE) as PictureGalleryFragment?

    inner class SwipeDetector : GestureDetector.SimpleOnGestureListener(), GestureDetector.OnDoubleTapListener {

        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            if (photoCaptured) {
                return false
            }
            if (e1 == null || e2 == null) return false
            // Flings drifting more than 300 px sideways, or more horizontal than vertical, are
            // rejected and left to the gallery's paging.
            if (abs(e1.x - e2.x) > SWIPE_MAX_OFF_PATH) {
                return false
            }

            if (abs(e1.x - e2.x) > abs(e1.y - e2.y)) {
                return false
            }

            // Example: dx 40 and dy 200 pass the path checks; closing also needs velocityY above
            // 100. It then waits for the fragment's transition, like back.
            if (abs(e2.y - e1.y) > SWIPE_MIN_DISTANCE && abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                fragment!!.onTransitionFinished(object : Command() {
                    override fun execute() {
                        setResult()
                        finish()
                    }
                })
                return true
            }
            return false
        }

        // Returning false keeps dispatchTouchEvent going to super, so child views still get double
        // taps.
        override fun onDoubleTap(event: MotionEvent): Boolean {
            return false
        }

        override fun onDoubleTapEvent(event: MotionEvent): Boolean {
            return false
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A zoomed-in picture takes the gestures, so swipe-to-close is disabled then
        photoCaptured = fragment?.let { it: PictureGalleryFragment ->
            val current = it.currentFragment?.fullImage
            // A zoom of exactly 1f counts as not zoomed; views other than TouchImageView never
            // block the swipe.
            current is TouchImageView && current.currentZoom != 1f
        } ?: false
        if (gestureDetector != null) {
            // Only a closing fling returns true here, which stops the event before child views see
            // it.
            if (gestureDetector!!.onTouchEvent(ev)) {
                return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Gets events no child consumed; false when the detector is missing or declines them.
        return gestureDetector?.onTouchEvent(event) == true
    }

    companion object {

        /**
         * Distances are in pixels and the velocity in pixels per second, as MotionEvent and
         * onFling report them.
         */
        private const val SWIPE_MIN_DISTANCE = 150
        private const val SWIPE_MAX_OFF_PATH = 300
        private const val SWIPE_THRESHOLD_VELOCITY = 100

        private const val FRAGMENT_PICTURE = "picture"

        const val IMAGE_TRANSITION = "image:transition"

        /**
         * JvmOverloads generates Java overloads for the trailing default parameters.
         */
        @JvmStatic
        @JvmOverloads
        fun start(
            context: Context,
            list: ArrayList<PictureModel>,
            model: PictureModel,
            sharedElement: View?,
            objectType: Int,
            offset: Int = 0,
            count: Int = 0,
            apiParams: ApiParams? = null,
            fromNativeFile: Boolean = false
        ) {
            val intent = Intent(context, PictureViewerActivity::class.java)

            // An empty list gets the model as its only entry, so pos becomes 0; the caller's list
            // is changed in place.
            if (list.isEmpty()) {
                list.add(model)
            }

            // indexOf compares with equals; when the model is absent the method returns without
            // starting anything.
            val pos = list.indexOf(model)

            if (pos == -1) {
                return
            }

            intent.putParcelableArrayListExtra("urls", list)
            intent.putExtra("pos", pos)
            intent.putExtra("offset", offset)
            intent.putExtra("count", count)
            // The cast selects the Parcelable overload of putExtra, and a null value is stored as
            // is.
            intent.putExtra("api_params", apiParams as Parcelable?)
            if (fromNativeFile) {
                intent.putExtra("from_native_file", true)
            }
            if (objectType == ObjectConst.TYPE.MAIL_MSG) {
                intent.putExtra("hide_complain", true)
            }
            if (context is AppCompatActivity && sharedElement != null) {
                model.attachmentsWrapper?.let { (context as AppActivity).addReenterListener(it) }

                // The transition name joins the prefix with the model's outerId, so outerId 42
                // gives "image:transition:42".
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(context, sharedElement, "image:transition:"+ model.outerId)

                ActivityCompat.startActivity(context, intent, options.toBundle())
            } else {
                // The flag is needed because the context may not be an activity; the viewer then
                // starts as task root, with no Up arrow and default back.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }
    }
}
