/*
 * Hosts the mini games fragment in a transparent window sized from the visible display frame, and
 * moves the game into picture-in-picture when the user leaves or presses back. Intent extras go to
 * the fragment at first creation; later intents pass on only their invite data. Once the activity
 * has been in picture-in-picture, the next stop or finishing destroy tears down the game web view
 * and removes the task. A URL can be queued so that it opens in the main activity as soon as PiP
 * starts. File picker and permission results are handed to the upload handler.
 */
package com.mt.app.spaces.activities

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Rational
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp.Companion.c
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.activities.main.UploadHandler
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.fragments.MiniGamesFragment
import com.mt.app.spaces.interfaces.PermissionProcessingActivity

class MiniGamesActivity :
    PermissionProcessingActivity(),
    UploadActivity<MiniGamesActivity> {

    private var fragment: MiniGamesFragment? = null
    private var rootLayout: LinearLayout? = null
    /**
     * Sticky: it is set on the first entry into PiP and never cleared, so later stops close the
     * game even after it was expanded again.
     */
    private var wasInPictureInPictureMode = false
    /**
     * Makes closeMiniGame run once, since both onStop and onDestroy may call it.
     */
    private var removingTask = false
    private var pendingOpenUrl: String? = null

    /**
     * Registered as a field initializer, before the activity starts. If no upload handler is set,
     * the result is dropped.
     */
    override val fileSelected: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Pass the result to the upload handler
        mUploadHandler?.onResult(it.resultCode, it.data)
    }
    private var mUploadHandler: UploadHandler<MiniGamesActivity>? = null

    override fun setUploadHandler(handler: UploadHandler<MiniGamesActivity>?) {
        mUploadHandler = handler
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mini_games)
        rootLayout = findViewById(R.id.root)

        // On recreation the fragment manager restores the fragment, so it is only looked up by its
        // tag instead of being created twice.
        if (savedInstanceState == null) {
            fragment = MiniGamesFragment().apply {
                arguments = bundleOf(
                    "url" to intent.getStringExtra("url"),
                    "token" to intent.getStringExtra("token"),
                    "base_url" to intent.getStringExtra("base_url"),
                    "data" to intent.getStringExtra("data")
                )
            }
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment!!, "mini_games")
                .commit()
        } else {
            fragment = supportFragmentManager.findFragmentByTag("mini_games") as? MiniGamesFragment
        }
        // Every insets change resizes the window through updateBottomSheetHeight.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            updateBottomSheetHeight()
            insets
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        enterPip()
    }

    fun enterPip() {
        // enterPictureInPictureMode with params needs API 26. This method does not check the PiP
        // feature flag; isPipSupported does.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return
        }
        // A 7:3 ratio gives a wide PiP window.
        enterPictureInPictureMode(
            PictureInPictureParams.Builder()
                .setAspectRatio(Rational(7, 3))
                .build()
        )
    }

    private fun isPipSupported(): Boolean =
        android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    // PUBLIC
    fun enterPipAndOpenInMain(url: String) {
        // Without PiP support the URL is opened in the main activity right away.
        if (!isPipSupported()) {
            MainActivity.redirectOnClick(null, Toolkit.toAbsoluteUrl(url))
            return
        }
        // Read and cleared in onPictureInPictureModeChanged once PiP starts.
        pendingOpenUrl = url
        enterPip()
    }

    // PUBLIC
    fun closeMiniGame() {
        if (removingTask) {
            return
        }
        removingTask = true
        // The web view is torn down before the task is finished and removed from recents.
        fragment?.destroyGameWebView()
        finishAndRemoveTask()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest intent. Only its data extra is passed
        // on, and the fragment is not replaced.
        setIntent(intent)
        fragment?.handleInviteData(intent.getStringExtra("data"))
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The OR keeps the flag true after leaving PiP.
        wasInPictureInPictureMode = wasInPictureInPictureMode || isInPictureInPictureMode
        // Background depends on PiP mode
        rootLayout?.background = ColorDrawable(if (isInPictureInPictureMode) c(R.color.outer_background) else c(R.color.transparent))
        // Pass mode to the fragment
        fragment?.onPiP(isInPictureInPictureMode)
        // Open pending url in main activity (if exists)
        if (isInPictureInPictureMode) {
            val url = pendingOpenUrl
            // Cleared before use, so a later PiP entry does not open the same URL again.
            pendingOpenUrl = null
            if (url != null) {
                MainActivity.redirectOnClick(
                    null,
                    Toolkit.toAbsoluteUrl(url)
                )
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Close the mini game once it has been in PiP
        if (wasInPictureInPictureMode) {
            closeMiniGame()
        }
    }

    override fun onBackPressed() {
        // Go to PiP instead of leaving, where supported
        if (isPipSupported()) {
            // Where PiP is supported, back never finishes the activity directly. The game goes to PiP instead.
            enterPip()
        } else {
            super.onBackPressed()
        }
    }

    override fun onStart() {
        super.onStart()
        // Requesting insets on start makes the listener resize the window again.
        window?.decorView?.let { decorView ->
            androidx.core.view.ViewCompat.requestApplyInsets(decorView)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        window?.decorView?.let { decorView -> androidx.core.view.ViewCompat.requestApplyInsets(decorView) }
    }

    private fun updateBottomSheetHeight() {
        window?.let { window ->
            val rect = android.graphics.Rect()
            window.decorView.getWindowVisibleDisplayFrame(rect)
            val layoutParams = window.attributes
            // Width is the full visible frame. Height is 90% outside PiP, so a 2000 px frame gives
            // an 1800 px window; inside PiP it is 100%.
            layoutParams.width = (rect.width() * 1.0).toInt()
            layoutParams.height = (rect.height() * (if (isInPictureInPictureMode) 1.0 else .9)).toInt()
            window.attributes = layoutParams
            window.setBackgroundDrawable(ColorDrawable(c(R.color.transparent)))
        }
    }

    override fun onDestroy() {
        // Covers finishing after PiP without a preceding stop. If onStop already closed the game,
        // removingTask makes this call a no-op.
        if (wasInPictureInPictureMode && isFinishing) {
            closeMiniGame()
        }
        super.onDestroy()
        fragment = null
        rootLayout = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            Const.PERMISSION_CASE.SELECT_FILE -> // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Runs the command returned for SELECT_FILE, if there is one.
                    getCommandAfterGranted(Const.PERMISSION_CASE.SELECT_FILE)?.execute()
                } else {
                    // A denied or cancelled request reports RESULT_CANCELED, so the upload handler
                    // gets a result even though no picker opened.
                    mUploadHandler?.onResult(Activity.RESULT_CANCELED, null)
                    return
                }
        }
    }

    companion object {
        private const val FRAGMENT_MINI_GAMES = "mini_games"
    }
}
