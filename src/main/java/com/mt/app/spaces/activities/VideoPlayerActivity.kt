/*
 * Full-screen video viewer that hosts a VideoGalleryFragment and copies the launch intent's extras
 * into that fragment's arguments. It also offers download and complaint menu actions and closes on
 * a vertical swipe. The companion start method builds the intent from a list, a position and the
 * chosen VideoModel. onCreate reads them back and picks a resolution index from shared
 * preferences, clamped to the video's resolution list. It finishes if that source has no uri.
 * Every touch first passes through a gesture detector, which consumes only the event that
 * completes a closing fling.
 */
package com.mt.app.spaces.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.ChangeImageTransform
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.commands.DownloadCommand
import com.mt.app.spaces.activities.video_player.fragments.VideoGalleryFragment
import com.mt.app.spaces.classes.PermissionUtils
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.controllers.ComplainController
import com.mt.app.spaces.fragments.ComplainFragment
import com.mt.app.spaces.models.files.VideoModel
import kotlin.math.abs

class VideoPlayerActivity : AppActivity() {
    private var fragment: VideoGalleryFragment? = null
    /**
     * Index into mVideo.resolutions, shared by onCreate and the download action; it defaults to 0
     * when no preference is stored.
     */
    private var mCurrentResolution = 0
    private lateinit var mVideo: VideoModel

    var mHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Read from the "hide_complain" extra; when true, the complaint item stays hidden even for
     * other users' videos.
     */
    private var hideComplain = false
    override fun onCreate(savedInstanceState: Bundle?) {
        mCurrentResolution = SpacesApp.getInstance().sharedPreferences.getInt(
            "current_resolution",
            0
        )
        stopMediaOnOpen(true)
        noExtendedPlayer(true)
        isNeedSideMenu = false
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        if (!isTaskRoot && supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        window.exitTransition = ChangeImageTransform()
        val contentView = FrameLayout(this)
        contentView.id = R.id.fragment_wrapper
        hideComplain = intent.getBooleanExtra("hide_complain", false)
        setContentView(contentView)
        // The fragment field is null on every new instance, so this branch runs on each onCreate,
        // and replace swaps out any fragment the manager restored under the same tag.
        if (savedInstanceState == null || fragment == null) {
            fragment = VideoGalleryFragment()
            val args = Bundle()
            args.putParcelableArrayList(
                "urls",
                intent.getParcelableArrayListExtra("urls")
            )
            args.putInt("pos", intent.getIntExtra("pos", 0))
            args.putInt("offset", intent.getIntExtra("offset", 0))
            args.putInt("count", intent.getIntExtra("count", 0))
            args.putParcelable(
                "api_params",
                intent.getParcelableExtra("api_params")
            )
            args.putBoolean("from_native_file", intent.getBooleanExtra("from_native_file", false))
            fragment!!.arguments = args
            supportFragmentManager.beginTransaction().replace(R.id.fragment_wrapper, fragment!!, FRAGMENT_VIDEO)
                .commit()
        }
        // The "video" extra is required, and a missing one throws here. The fragment is already
        // committed, so with no resolutions the gallery still shows after the toast, but the early
        // return leaves swipe-to-close off.
        mVideo = intent.getParcelableExtra<VideoModel>("video")!!
        if (mVideo.resolutions.isEmpty()) {
            SpacesApp.getInstance().showToast(R.string.no_sources, Toast.LENGTH_SHORT)
            return
        } else {
            // Clamps a stored index that is too large, e.g. a stored 3 with two resolutions
            // becomes 1.
            if (mCurrentResolution >= mVideo.resolutions.size) {
                mCurrentResolution = mVideo.resolutions.size - 1
            }
            // A chosen source without a uri closes the activity at once.
            if (mVideo.resolutions[mCurrentResolution].uri == null) {
                finish()
                return
            }
        }
        gestureDetector = GestureDetector(this, SwipeDetector())
    }

    override fun onPause() {
        super.onPause()
        fragment?.pause()
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.video_viewer, menu)
        return super.onCreateOptionsMenu(menu)
    }

    public override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val complain = menu.findItem(R.id.complaint)
        // Shown only for videos that are not the user's own and when the launcher did not ask to
        // hide it.
        complain.isVisible = !mVideo.isMy && !hideComplain
        return true
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.download -> {
                // Any exception while reading or parsing the link skips the download and falls
                // through to the base handling.
                val url = try {
                    Uri.parse(mVideo.resolutions[mCurrentResolution].link)
                } catch (e: Exception) {
                    return super.onOptionsItemSelected(item)
                }
                // The title must be non-null; downloadFile appends ".mp4" to form the saved file
                // name.
                val filename = mVideo.title!!
                downloadFile(url, filename)
            }
            // The complaint screen opens from the callback, once the reasons for this video type
            // have been returned.
            R.id.complaint ->
                ComplainController.getReasons(mVideo.type) { reasons ->
                    ComplainFragment.setupAndShow(
                        mVideo.type, mVideo.outerId, reasons, mVideo.listParams
                    )
                }
        }
        // Both actions still return the base result, so other items such as home-as-up stay with
        // the base class.
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Const.PERMISSION_CASE.DOWNLOAD_FILE) {
            // Only the first result is checked, matching the single permission downloadFile
            // requests under this case.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getCommandAfterGranted(Const.PERMISSION_CASE.DOWNLOAD_FILE)?.execute()
            }
        }
    }

    private fun downloadFile(fileUri: Uri?, name: String) {
        // The DownloadCommand is handed over with the DOWNLOAD_FILE case, and
        // onRequestPermissionsResult runs the command for that case once the permission is
        // granted.
        PermissionUtils.doWithPermissionCheck(
            this,
            Const.PERMISSION_CASE.DOWNLOAD_FILE,
            listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            DownloadCommand(this, fileUri!!, "$name.mp4")
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        fragment?.resize(newConfig)
    }

    /**
     * Stays null until onCreate reaches its last line, so the safe calls below pass every touch on
     * unchanged until then.
     */
    private var gestureDetector: GestureDetector? = null
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Returns early only when the detector reports the event handled, which happens when the
        // fling closes the player.
        if (gestureDetector?.onTouchEvent(ev) == true) {
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureDetector?.onTouchEvent(event) == true
    }

    private inner class SwipeDetector : GestureDetector.SimpleOnGestureListener() {

        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            e1 ?: return false
            e2 ?: return false

            // Rejects flings that drift more than 300 px sideways. For example, a start at
            // (100,100) and an end at (150,400) has dx 50 and dy 300, so it passes both checks and
            // goes on to the distance and velocity test.
            if (abs(e1.x - e2.x) > SWIPE_MAX_OFF_PATH) {
                return false
            }

            // A fling that moves more horizontally than vertically is never treated as a close.
            if (abs(e1.x - e2.x) > abs(e1.y - e2.y)) {
                return false
            }

            // a vertical swipe closes the player
            if (abs(e2.y - e1.y) > SWIPE_MIN_DISTANCE && abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                finish()
                return true
            }
            return false
        }
    }

    companion object {
        /**
         * Distances are in pixels, and the velocity limit is compared against GestureDetector's
         * pixels per second.
         */
        private const val SWIPE_MIN_DISTANCE = 120
        private const val SWIPE_MAX_OFF_PATH = 300
        private const val SWIPE_THRESHOLD_VELOCITY = 200
        private const val FRAGMENT_VIDEO = "video"

        @JvmStatic
        @JvmOverloads
        fun start(
            context: Context,
            list: ArrayList<VideoModel>,
            model: VideoModel,
            fromNative: Boolean,
            offset: Int = 0,
            count: Int = 0,
            apiParams: ApiParams? = null
        ) {
            // An empty list gets the model added, so indexOf returns 0. A non-empty list without
            // the model gives -1, and nothing starts. The caller's list is modified in place.
            if (list.isEmpty()) {
                list.add(model)
            }
            val pos = list.indexOf(model)
            if (pos == -1) {
                return
            }
            val intent = Intent(context, VideoPlayerActivity::class.java).apply {
                putParcelableArrayListExtra("urls", list)
                putExtra("pos", pos)
                putExtra("video", model)
                putExtra("offset", offset)
                putExtra("count", count)
                putExtra("api_params", apiParams)
                putExtra("from_native_file", fromNative)
                // Any context that is not an AppCompatActivity, such as an application context,
                // needs NEW_TASK to start an activity.
                if (context !is AppCompatActivity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }
            context.startActivity(intent)
        }
    }
}
