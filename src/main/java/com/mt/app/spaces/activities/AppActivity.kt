/*
 * A base activity that the app's screens extend. It builds either a drawer layout or a layout
 * without a drawer, and it routes every subclass setContentView into contentLayout. It also hosts
 * the action-bar fragment, side menu, playlist, extended audio player and a full-screen
 * picture/video viewer. The flags pictureShowed and videoShowed switch touch, options-menu and
 * back handling into viewer mode: showPicture and showVideo enter that mode through onOpenViewer,
 * and onBackListener leaves it. Overlays such as captcha, last-digits and progress are added on
 * top of contentLayout, each guarded by a "showing" flag. The activity binds to GCMService from
 * onStart to onStop and refreshes counters and track state in onResume.
 */
package com.mt.app.spaces.activities

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.customview.widget.ViewDragHelper
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.legacy.app.ActionBarDrawerToggle

import com.google.android.material.snackbar.Snackbar
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.activities.main.commands.DownloadCommand
import com.mt.app.spaces.activities.picture_viewer.fragments.PictureGalleryFragment
import com.mt.app.spaces.activities.video_player.fragments.VideoGalleryFragment
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.PermissionUtils
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.WeakEqReference
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.CommonController
import com.mt.app.spaces.controllers.ComplainController
import com.mt.app.spaces.fragments.ActionBarFragment
import com.mt.app.spaces.fragments.CreateComplaintFragment
import com.mt.app.spaces.fragments.MenuFragment
import com.mt.app.spaces.fragments.PlaylistFragment
import com.mt.app.spaces.fragments.ShareFragment
import com.mt.app.spaces.interfaces.OnBackListener
import com.mt.app.spaces.interfaces.PermissionProcessingActivity
import com.mt.app.spaces.interfaces.ReenterListener
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.SideBarModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.models.files.PictureModel
import com.mt.app.spaces.models.files.VideoModel
import com.mt.app.spaces.services.GCMService
import com.mt.app.spaces.views.AudioCenterExtendedView
import com.mt.app.spaces.views.GlobalCaptchaView
import com.mt.app.spaces.views.LastDigitsView
import com.mt.app.spaces.views.ProgressView
import com.ortiz.touchview.TouchImageView

import org.json.JSONException
import org.json.JSONObject

abstract class AppActivity : PermissionProcessingActivity() {

    /**
     * Holds the subclass content. Both setContentView overrides inflate into it, and the overlays
     * and snackbars attach to it.
     */
    protected var contentLayout: FrameLayout? = null
    internal var mDrawerTitle: CharSequence? = null
        private set
    internal var mTitle: CharSequence? = null
        private set
    internal var mSubtitle: CharSequence? = null
        private set
    /**
     * Read only in onCreate to choose between the drawer and non-drawer layouts, so a subclass
     * must change it before super.onCreate for that choice to differ. Changing it afterwards only
     * changes the drawer lock mode.
     */
    private var mNeedSideMenu = true
    internal var mMenu: MenuFragment? = null
    private var mActionBar: ActionBarFragment? = null
    private var oldUIVisibility = 0
    /**
     * Together with videoShowed this marks viewer mode. It is set by showPicture or showVideo and
     * cleared when onBackListener closes the viewer.
     */
    private var pictureShowed: Boolean = false
    private var videoShowed: Boolean = false
    /**
     * Recomputed on every touch in dispatchTouchEvent; while it is true, onFling refuses to close
     * the viewer, so a zoomed picture can be panned.
     */
    private var photoCaptured: Boolean = false
    /**
     * Blocks openDrawer in switchSideMenu and openSideMenu, but closing stays allowed.
     */
    private var sidebarLocked: Boolean = false
    /**
     * Set by showPicture when the object type is MAIL_MSG; onPrepareOptionsMenu then hides the
     * complaint item for both pictures and videos.
     */
    private var hideComplain: Boolean = false
    private var currentSnackBar: Snackbar? = null
    /**
     * Makes onFirstResume run on the first onResume of this instance only.
     */
    private var firstResume = true
    /**
     * Empty until an updateLinkId reply arrives, and it keeps its last value when a later request
     * is skipped.
     */
    var linkId = ""

    /**
     * Backing field of isTop; it also gates the drawer toggle in onOptionsItemSelected.
     */
    private var mTop = false

    private var mDrawerToggle: ActionBarDrawerToggle? = null
    var drawer: DrawerLayout? = null
        private set

    private var mMenuView: View? = null
    private var viewerLayout: FrameLayout? = null
    var audioContainer: RelativeLayout? = null
        private set
    var audioCenterExtendedView: AudioCenterExtendedView? = null
        private set
    private var globalCaptchaView: GlobalCaptchaView? = null
    private var lastDigitsView: View? = null
    private var progressDialog: View? = null
    private var mNoExtendedPlayer: Boolean = false
    private var isGlobalCaptchaShowing: Boolean = false
    private var isLastDigitsShowing: Boolean = false
    private var isProgressShowing: Boolean = false
    private var gestureDetector: GestureDetectorCompat? = null
    /**
     * Always true, so opening the drawer always hides the audio view.
     */
    private val mAudioExtended = true
    /**
     * Listeners are held through WeakEqReference wrappers. Removal builds a fresh wrapper, so it
     * only finds an entry if WeakEqReference equality compares the wrapped listeners.
     */
    private var mReenterListeners: MutableList<WeakEqReference<ReenterListener>>? = null
    private var mBackListeners: MutableList<WeakEqReference<OnBackListener>>? = null
    private var mPlaylist: PlaylistFragment? = null
    /**
     * When true, onResume pauses any current track.
     */
    private var mStopMediaOnOpen: Boolean = false

    /**
     * Stored here but not invoked anywhere in this class.
     */
    internal var mOnMenuClosedListener: OnMenuClosedListener? = null

    var isNeedSideMenu: Boolean
        get() = mNeedSideMenu
        /**
         * Switching at runtime only changes the drawer lock mode: true unlocks it, false locks it
         * closed. When there is no drawer (the antidrawer layout), only the flag changes.
         */
        protected set(needSideMenu) {
            mNeedSideMenu = needSideMenu
            if (drawer != null) {
                drawer!!.setDrawerLockMode(if (needSideMenu) DrawerLayout.LOCK_MODE_UNLOCKED else DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }
        }

    /**
     * On a top screen the drawer indicator is shown if both a toggle and the side menu exist;
     * otherwise the up arrow is shown. On other screens the indicator is turned off and the up
     * arrow is always shown.
     */
    var isTop: Boolean
        get() = mTop
        set(top) {
            mTop = top
            if (mTop) {
                if (mDrawerToggle != null && mNeedSideMenu) {
                    mDrawerToggle!!.isDrawerIndicatorEnabled = true
                } else {
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    supportActionBar?.setHomeButtonEnabled(true)
                }
            } else {
                mDrawerToggle?.isDrawerIndicatorEnabled = false
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setHomeButtonEnabled(true)
            }
        }

    fun noExtendedPlayer(no: Boolean) {
        mNoExtendedPlayer = no
    }

    /**
     * Unlocking also sets isNeedSideMenu to true, even for a screen that started without a side
     * menu.
     */
    fun lockSidebar(lock: Boolean) {
        sidebarLocked = lock
        isNeedSideMenu = !lock
    }

    /**
     * Hides the playlist and extended player, keeps the drawer visible and clears the track from
     * the menu and action bar.
     */
    fun hideTrackViews() {
        mPlaylist?.view?.visibility = View.GONE
        drawer?.visibility = View.VISIBLE
        hideExtendedTrackView()
        removeTrack()
    }

    /**
     * The list is created lazily on the first registration; a null listener is still wrapped and
     * added.
     */
    fun addReenterListener(listener: ReenterListener?) {
        if (mReenterListeners == null) {
            mReenterListeners = ArrayList()
        }
        mReenterListeners?.add(WeakEqReference(listener))
    }

    fun addBackListener(listener: OnBackListener?) {
        if (mBackListeners == null) {
            mBackListeners = ArrayList()
        }
        mBackListeners!!.add(WeakEqReference(listener))
    }

    /**
     * Nothing to remove when the list was never created or is empty.
     */
    fun removeReenterListener(listener: ReenterListener?) {
        if (mReenterListeners == null) {
            return
        }
        if (mReenterListeners!!.isNotEmpty()) {
            mReenterListeners?.remove(WeakEqReference(listener))
        }
    }

    fun removeBackListener(listener: OnBackListener?) {
        if (mBackListeners == null) {
            return
        }
        if (mBackListeners!!.isNotEmpty()) {
            mBackListeners!!.remove(WeakEqReference(listener))
        }
    }

    /**
     * Returns true only when it starts showing the playlist. Hiding it, or having no playlist
     * view, returns false. The visibility swap is posted to the view's queue, while JavaScript is
     * disabled immediately.
     */
    fun togglePlaylist(): Boolean {
        val playlistView = mPlaylist?.view
        playlistView?.let {
            if (playlistView.visibility != View.VISIBLE) {
                playlistView.post {
                    playlistView.visibility = View.VISIBLE
                    contentLayout?.visibility = View.GONE
                    viewerLayout?.visibility = View.GONE
                }
                AudioCenter.getInstance().disableJS(true)


                return true
            } else {
                hidePlaylist()
            }
        }
        return false
    }

    fun stopMediaOnOpen(stop: Boolean) {
        mStopMediaOnOpen = stop
    }

    /**
     * Hides the whole drawer layout only while the playlist is on screen.
     */
    fun hideDrawerForPlaylist() {
        val playlistView = mPlaylist?.view
        if (playlistView != null && playlistView.visibility == View.VISIBLE) {
            drawer?.visibility = View.GONE
        }
    }

    /**
     * Finds the gallery that showPicture or showVideo placed under the FRAGMENT_VIEWER tag; it is
     * null when no viewer was opened.
     */
    private val viewerFragment: Fragment?
        get() = supportFragmentManager.findFragmentByTag(FRAGMENT_VIEWER)

    /**
     * Looks only at the first running-process entry: it is true when that entry has a non-zero
     * importance reason whose component belongs to this package. onOptionsItemSelected uses it to
     * reopen MainActivity after finishing.
     */
    private val isLast: Boolean
        get() {
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            val processes = am.runningAppProcesses
            if (processes[0].importanceReasonCode != 0 && processes[0].importanceReasonComponent.packageName == packageName)
                return true

            return false
        }

    /**
     * Marks the service as bound only for a GCMServiceBinder, and asks it to connect only while an
     * account is signed in.
     */
    private val mGCMConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            if (service !is GCMService.GCMServiceBinder)
                return
            mGCMBound = true
            if (AppAccountManager.getInstance().isAuth)
                service.connect()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mGCMBound = false
        }
    }

    private var mGCMBound = false

    /**
     * True when there is no action-bar fragment, when it has no view yet, or when its view is
     * GONE; a VISIBLE or INVISIBLE view counts as shown.
     */
    fun actionBarHidden(): Boolean {
        return mActionBar == null || mActionBar!!.view == null ||
                mActionBar != null && mActionBar!!.view != null && mActionBar!!.view!!.visibility == View.GONE
    }

    /**
     * Written by hideActionBar and read by returnStateActionBar, which restores the earlier
     * visibility.
     */
    private var actionBarPrevState: Boolean = false
    /**
     * Captured in onOpenViewer before the bar is hidden, so that closing the viewer reveals the
     * bar again only if it was showing before.
     */
    private var actionBarIsHidden: Boolean = false

    /**
     * The layout choice and the view lookups below must come before subclass code, because the
     * overridden setContentView needs contentLayout to exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // mTitle starts from the activity title, so closing the drawer before any setTitle still
        // restores a title.
        mDrawerTitle = title
        mTitle = mDrawerTitle
        if (supportActionBar != null)
            mSubtitle = supportActionBar!!.subtitle

        if (mNeedSideMenu) {
            // super is called directly because this class's own setContentView inflates into
            // contentLayout, which does not exist yet.
            super.setContentView(R.layout.drawer)

            mMenuView = findViewById(R.id.side_menu)
            mMenu = supportFragmentManager.findFragmentById(R.id.side_menu) as MenuFragment?
            drawer = findViewById(R.id.drawer_layout)
            drawer?.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START)

            // Widen the edge area from which the drawer can be dragged open
            try {
                val leftDraggerField = drawer!!.javaClass.getDeclaredField("mLeftDragger")
                leftDraggerField.isAccessible = true
                val leftDragger = leftDraggerField.get(drawer) as ViewDragHelper

                val edgeSizeField = leftDragger.javaClass.getDeclaredField("mEdgeSize")
                edgeSizeField.isAccessible = true
                val edge = edgeSizeField.getInt(leftDragger)
                // The default edge size is multiplied by five, so an edge of 20 px becomes 100 px;
                // if either field is missing, the catches leave the default unchanged.
                edgeSizeField.setInt(leftDragger, edge * 5)

            } catch (e: NoSuchFieldException) {

            } catch (e: IllegalAccessException) {

            }


            mDrawerToggle = object : ActionBarDrawerToggle(this, drawer, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

                /** Called when a drawer has settled in a completely closed state. */
                override fun onDrawerClosed(view: View) {
                    super.onDrawerClosed(view)
                    mActionBar?.setDrawerAnimating(false)
                    // Restores the title that setTitle stored while the drawer was open.
                    supportActionBar?.title = mTitle

                    invalidateOptionsMenu()
                }

                /** Called when a drawer has settled in a completely open state. */
                override fun onDrawerOpened(drawerView: View) {
                    super.onDrawerOpened(drawerView)
                    if (mAudioExtended) {
                        // mAudioExtended is always true, so the extended player and the playlist
                        // are hidden on every drawer open.
                        hideAudioView()
                    }

                    SpacesApp.getInstance().trackModel.hideExtended()

                    mMenu?.onDrawerOpen()

                    // While the drawer is open the bar shows the app name, and
                    // setTitle/setSubtitle only store their values until the drawer closes.
                    supportActionBar?.title = Html.fromHtml("<font color='#45659E'>" + SpacesApp.s(R.string.app_name) + "</font>")

                    invalidateOptionsMenu()

                    // Hides the soft keyboard of whatever view has focus, if any.
                    val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    val focused = currentFocus
                    if (focused != null)
                        inputManager.hideSoftInputFromWindow(
                                focused.windowToken,
                                InputMethodManager.HIDE_NOT_ALWAYS)
                }

                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                    super.onDrawerSlide(drawerView, slideOffset)
                    // Every slide step marks the action bar as animating; onDrawerClosed clears
                    // the mark.
                    mActionBar?.setDrawerAnimating(true)
                }
            }
            drawer?.setDrawerListener(mDrawerToggle)

            // The drawer always starts closed; mMenuView must exist in the drawer layout,
            // otherwise the non-null assertion throws.
            drawer?.closeDrawer(mMenuView!!)
        } else {
            super.setContentView(R.layout.antidrawer)
        }

        // These ids are looked up after either layout, so both drawer and antidrawer have to
        // provide them.
        contentLayout = findViewById(R.id.drawer_content)
        viewerLayout = findViewById(R.id.viewer)
        audioContainer = findViewById(R.id.audio_center_container)
        audioCenterExtendedView = AudioCenterExtendedView(this)
        (findViewById<View>(R.id.audio_center_player) as LinearLayout).addView(audioCenterExtendedView)
        // The playlist fragment may be absent, and every playlist method then does nothing.
        mPlaylist = supportFragmentManager.findFragmentById(R.id.playlist) as PlaylistFragment?

        val value = TypedValue()
        val hasAttr = theme.resolveAttribute(R.attr.spacesActionBar, value, true)

        // When there is no platform action bar, or the theme sets spacesActionBar to a non-zero
        // value, the ActionBarFragment is added and the support bar is hidden. The intent's
        // action_bar_hidden extra is passed on to the fragment.
        if (supportActionBar == null || hasAttr && value.data != 0) {
            val args = Bundle()
            args.putBoolean("action_bar_hidden", intent.getBooleanExtra("action_bar_hidden", false))
            revealActionBar(args)

            supportActionBar?.hide()
        }

        // A hidden support bar is still styled, so it looks right when onOpenViewer shows it; the
        // color comes from the counter model when signed in and from blue_bg otherwise.
        if (supportActionBar != null) {
            supportActionBar?.setLogo(R.drawable.logo_with_padding)
            supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO or ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_SHOW_TITLE)


            var color: Int
            if (AppAccountManager.getInstance().isAuth) {
                color = Color.parseColor(SpacesApp.getInstance().topPanelCounterModel.color)
            } else {
                color = SpacesApp.c(R.color.blue_bg)
            }

            supportActionBar?.setBackgroundDrawable(ColorDrawable(color))
        }

        // The same detector handles flings and double taps; both double-tap callbacks return
        // false.
        val detector = SwipeDetector()
        gestureDetector = GestureDetectorCompat(this, detector)
        gestureDetector!!.setOnDoubleTapListener(detector)

    }

    /**
     * Returns a wrapper whose every call is forwarded to the given item through Kotlin interface
     * delegation.
     */
    private fun getMenuItem(item: MenuItem): MenuItem {
        return object : MenuItem by item {}
    }

    /**
     * Replaces whatever contentLayout holds with the inflated layout, so subclasses calling
     * setContentView after super.onCreate fill the content area and not the whole window.
     */
    override fun setContentView(layoutResId: Int) {
        contentLayout?.removeAllViews()
        val inflater = LayoutInflater.from(this)
        inflater.inflate(layoutResId, contentLayout, true)
    }

    override fun setContentView(v: View) {
        contentLayout?.removeAllViews()
        contentLayout?.addView(v)
    }

    override fun onPostCreate(saveInstanceState: Bundle?) {
        super.onPostCreate(saveInstanceState)
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle?.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The toggle only hears about configuration changes while the side menu is enabled; a
        // video gallery is resized for the new configuration.
        if (mDrawerToggle != null && mNeedSideMenu) mDrawerToggle!!.onConfigurationChanged(newConfig)
        if (pictureShowed || videoShowed) {
            val f = viewerFragment
            if (f is VideoGalleryFragment) f.resize(newConfig)
        }
    }

    /**
     * In viewer mode each touch first decides photoCaptured, then goes to the gesture detector; if
     * the detector reports a handled fling, the event stops here. For example, at zoom 2.0
     * captured is true and onFling declines, so the event reaches the picture normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (pictureShowed || videoShowed) {
            val f = viewerFragment
            var captured = false
            if (f is PictureGalleryFragment) {
                val fullImage = f.currentFragment?.fullImage
                // A zoomed picture takes the gestures itself
                if (fullImage is TouchImageView && fullImage.currentZoom != 1.0f) {
                    captured = true
                }
            }
            photoCaptured = captured
            if (gestureDetector?.onTouchEvent(ev) == true) return true
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The drawer toggle gets the item only on top screens with a side menu; a wrapped item is
        // passed rather than the original.
        if (mDrawerToggle != null && mNeedSideMenu && mTop && mDrawerToggle!!.onOptionsItemSelected(getMenuItem(item)))
            return true

        // Outside the viewer, Home finishes the screen when there is no side menu or the screen is
        // not top. A top screen with a side menu consumes Home without finishing.
        if (!pictureShowed && !videoShowed) {
            return if (item.itemId == android.R.id.home) {
                if (!mNeedSideMenu) {
                    finishActivityOrFragment()
                } else if (!mTop) {
                    finishActivityOrFragment()
                    // If this looked like the last screen of the app, MainActivity is started so
                    // the user does not leave the app.
                    if (isLast) {
                        startActivity(Intent(this, MainActivity::class.java))
                    }
                }
                true
            } else {
                super.onOptionsItemSelected(item)
            }
        }

        // In viewer mode Home acts as back, which closes the viewer through onBackListener.
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.complaint -> {
                val f = viewerFragment
                if (f is PictureGalleryFragment) {
                    // Reasons are fetched for the current item's type. Pictures pass their outerId
                    // and videos their id converted to Int, with different flag and type values.
                    ComplainController.getReasons(f.currentPicture.type) { reasons ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            CreateComplaintFragment.setup(true, reasons, f.currentPicture.outerId, 1).showNow(supportFragmentManager, "complaint")
                        } else {
                            CreateComplaintFragment.setup(true, reasons, f.currentPicture.outerId, 1).show(supportFragmentManager, "complaint")
                        }
                    }
                } else if (f is VideoGalleryFragment) {
                    val videoModel = f.currentVideo
                    if (videoModel != null) {
                        ComplainController.getReasons(videoModel.type) { reasons ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                CreateComplaintFragment.setup(false, reasons, videoModel.id.toInt(), 2).showNow(supportFragmentManager, "complaint")
                            } else {
                                CreateComplaintFragment.setup(false, reasons, videoModel.id.toInt(), 2).show(supportFragmentManager, "complaint")
                            }
                        }
                    }
                }
            }
            R.id.download -> {
                val f = viewerFragment
                val fullLink: String
                // A missing link, a missing video URL or a non-gallery fragment all throw here,
                // and the item then goes to super with no download.
                try {
                    fullLink = if (f is PictureGalleryFragment) {
                        f.currentPicture.fullLink!!
                    } else if (f is VideoGalleryFragment) {
                        f.videoUrl!!
                    } else
                        throw Exception()
                } catch (e: Exception) {
                    return super.onOptionsItemSelected(item)
                }

                if (f is PictureGalleryFragment) {
                    // On Android 12 and above the download runs directly. Older versions go
                    // through a WRITE_EXTERNAL_STORAGE check, and onRequestPermissionsResult runs
                    // the saved command once permission is granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        DownloadCommand(this, Uri.parse(fullLink)).execute()
                    } else {
                        PermissionUtils.doWithPermissionCheck(this, Const.PERMISSION_CASE.DOWNLOAD_FILE, listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), DownloadCommand(this, Uri.parse(fullLink)))
                    }
                } else if (f is VideoGalleryFragment) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Videos are saved under their title plus ".mp4", so a title "Trip"
                        // becomes "Trip.mp4"; a null current video or title throws here.
                        DownloadCommand(this, Uri.parse(fullLink), f.currentVideo!!.title!! + ".mp4").execute()
                    } else {
                        PermissionUtils.doWithPermissionCheck(this, Const.PERMISSION_CASE.DOWNLOAD_FILE, listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), DownloadCommand(this, Uri.parse(fullLink), f.currentVideo!!.title!! + ".mp4"))
                    }
                }
            }
        }
        // Complaint and download also end here after starting their work, so super still sees the
        // item.
        return super.onOptionsItemSelected(item)
    }

    private fun finishActivityOrFragment() {
        finish()
    }

    /**
     * Every screen inflates the viewer menu, and onPrepareOptionsMenu hides its items outside
     * viewer mode.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.picture_viewer, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * In a picture gallery the complaint item shows only for pictures that are not the user's own.
     * In a video gallery it also shows when no current video is known. hideComplain hides it in
     * both cases.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val complain = menu.findItem(R.id.complaint)
        val download = menu.findItem(R.id.download)
        if (!pictureShowed && !videoShowed) {
            complain?.isVisible = false
            download?.isVisible = false
        } else {
            val f = viewerFragment
            if (f is PictureGalleryFragment) {
                complain?.isVisible = !f.currentPicture.isMy && !hideComplain
                download?.isVisible = true
            } else if (f is VideoGalleryFragment) {
                if (complain != null) {
                    val currentVideo = f.currentVideo
                    complain.isVisible = (currentVideo == null || !currentVideo.isMy) && !hideComplain
                }
                download?.isVisible = true
            } else {
                complain?.isVisible = false
                download?.isVisible = false
            }
        }

        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, and the saved command runs only for the DOWNLOAD_FILE
        // case.
        if (requestCode == Const.PERMISSION_CASE.DOWNLOAD_FILE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getCommandAfterGranted(Const.PERMISSION_CASE.DOWNLOAD_FILE)?.execute()
        }
    }

    fun sidebarOpened(): Boolean {
        return (mMenuView != null && drawer != null && drawer!!.isDrawerOpen(mMenuView!!))
    }

    fun closeSideMenu() {
        if (isNeedSideMenu && mMenuView != null && drawer != null && drawer!!.isDrawerOpen(mMenuView!!)) {
            drawer?.closeDrawer(mMenuView!!)
        }
    }

    /**
     * Closing works even while locked; opening is refused when the sidebar is locked or the menu
     * view is missing.
     */
    fun switchSideMenu() {
        if (mMenuView != null && drawer != null && drawer!!.isDrawerOpen(mMenuView!!))
            drawer?.closeDrawer(mMenuView!!)
        else if (!sidebarLocked && mMenuView != null)
            drawer?.openDrawer(mMenuView!!)
    }

    /**
     * Does nothing if the drawer is already open, so repeated calls do not restart the animation.
     */
    fun openSideMenu() {
        if (mMenuView != null && drawer != null && drawer!!.isDrawerOpen(mMenuView!!))
            return
        if (!sidebarLocked && mMenuView != null) drawer?.openDrawer(mMenuView!!)
    }

    /**
     * The title is always stored, but it is shown only while the drawer is closed; onDrawerClosed
     * puts it on the bar later.
     */
    override fun setTitle(title: CharSequence) {
        mTitle = title
        if (mDrawerToggle != null && mMenuView != null && drawer != null && drawer!!.isDrawerOpen(mMenuView!!))
            return
        supportActionBar?.title = mTitle
    }

    fun setSubtitle(title: CharSequence?) {
        mSubtitle = title
        if (mDrawerToggle != null && mMenuView != null && drawer != null && drawer!!.isDrawerOpen(mMenuView!!))
            return
        supportActionBar?.subtitle = mSubtitle
    }

    /**
     * PLAY and PENDING mark the track as playing and PAUSE marks it stopped; other states leave
     * the action bar unchanged.
     */
    fun setTrack(trackModel: MusicTrackModel) {
        mMenu?.setTrack(trackModel)

        if (mActionBar != null) {
            when (trackModel.state) {
                MusicTrackModel.STATE_PLAY, MusicTrackModel.STATE_PENDING -> mActionBar!!.trackPlayed()
                MusicTrackModel.STATE_PAUSE -> mActionBar!!.trackStopped()
            }
        }

        if (mPlaylist != null) {
            // The playlist is rebuilt when a new track is pending or when the fragment has none
            // yet. It needs a current position other than -1 and a non-null player playlist.
            if (trackModel.state == MusicTrackModel.STATE_PENDING || !mPlaylist!!.havePlaylist()) {
                val position = AudioCenter.getInstance().currentTrackPosition
                val playlist = AudioCenter.getInstance().playerPlaylist
                if (position != -1 && playlist != null) {
                    mPlaylist!!.setPlaylist(playlist)
                    mPlaylist!!.setPosition(position)
                }
            }
        }
    }

    fun stopTrack() {
        mMenu?.refresh()
        mActionBar?.trackStopped()
    }

    fun removeTrack() {
        mMenu?.removeTrack()
        mActionBar?.trackStopped()

    }

    /**
     * Only rebuilds a bar that already exists. It places the new bar in the bottom slot when a
     * signed-in user's panelLocation is "bottom" and in the top slot otherwise.
     */
    fun reloadActionBar() {
        if (mActionBar != null) {

            supportFragmentManager.beginTransaction().remove(mActionBar!!).commit()
            mActionBar = ActionBarFragment()

            if (AppAccountManager.getInstance().isAuth && "bottom" == SpacesApp.getInstance().user!!.panelLocation) {
                supportFragmentManager.beginTransaction().replace(R.id.spaces_action_bar_bottom, mActionBar!!, ACTION_BAR_TAG).commit()
            } else {
                supportFragmentManager.beginTransaction().replace(R.id.spaces_action_bar_top, mActionBar!!, ACTION_BAR_TAG).commit()
            }
        }
    }

    @JvmOverloads
    fun revealActionBar(args: Bundle? = null) {
        // MailDialogActivity, TalkControlActivity and TalkMembersActivity never get the action-bar
        // fragment.
        if (this !is MailDialogActivity && this !is TalkControlActivity && this !is TalkMembersActivity)
            if (mActionBar != null) {
                // An existing bar is just made visible again, and any args are ignored in that
                // case.
                mActionBar?.view?.visibility = View.VISIBLE
            } else {
                mActionBar = ActionBarFragment()
                if (args != null) mActionBar!!.arguments = args

                // No transaction is started once the fragment manager is destroyed; mActionBar is
                // still set to the new fragment.
                if (!supportFragmentManager.isDestroyed)
                    if (AppAccountManager.getInstance().isAuth && "bottom" == SpacesApp.getInstance().user!!.panelLocation) {
                        supportFragmentManager.beginTransaction().replace(R.id.spaces_action_bar_bottom, mActionBar!!, ACTION_BAR_TAG).commit()
                    } else {

                        supportFragmentManager.beginTransaction().replace(R.id.spaces_action_bar_top, mActionBar!!, ACTION_BAR_TAG).commit()

                    }
            }
    }

    fun hideActionBar() {
        if (mActionBar != null && mActionBar!!.view != null) {
            // The earlier visibility is saved so that returnStateActionBar can restore it.
            actionBarPrevState = (mActionBar?.view?.visibility == View.VISIBLE)
            mActionBar?.view?.visibility = View.GONE
        }
    }

    fun showActionBar() {
        if (mActionBar != null && mActionBar!!.view != null) {
            mActionBar?.view?.visibility = View.VISIBLE
        }
    }

    fun returnStateActionBar() {
        if (mActionBar != null && mActionBar!!.view != null) {

            if (actionBarPrevState == true) {
                mActionBar?.view?.visibility = View.VISIBLE
            } else {
                mActionBar?.view?.visibility = View.GONE
            }
        }
    }

    fun resetActionBar(type: Int) {
        if (mActionBar != null) {
            // The counter model updates the bar for the given type; there is nothing to reset
            // without a bar.
            SpacesApp.getInstance().topPanelCounterModel.reset(type, mActionBar!!)
        }
    }

    fun updateActionBar() {
        if (mActionBar != null)
            SpacesApp.getInstance().topPanelCounterModel.update(mActionBar, mMenu)


    }

    fun setActionBarCount(section: Int, count: Int) {
        // The count is stored even without a bar; only redrawing needs one.
        SpacesApp.getInstance().topPanelCounterModel.setCount(section, count)
        if (mActionBar != null)
            SpacesApp.getInstance().topPanelCounterModel.fillActionBar(mActionBar!!)
    }

    fun updateLinkId(activityName: String, activityAction: String, activityParams: ApiParams) {
        // An empty name or action skips the request, and linkId keeps its current value.
        if (!TextUtils.isEmpty(activityName) && !TextUtils.isEmpty(activityAction))
            CommonController.getCurrentLinkId(activityName, activityAction, activityParams)
            {
                linkId = it
            }
    }

    /**
     * Unlike hideExtendedTrackView, this also hides the playlist and makes the drawer visible
     * again.
     */
    fun hideAudioView() {
        hidePlaylist()
        if (audioContainer != null) {
            audioContainer?.visibility = View.GONE
            AudioCenter.getInstance().setExtended(false)
            drawer?.visibility = View.VISIBLE
        }
    }

    private fun hideExtendedTrackView() {
        if (audioContainer != null) {
            audioContainer?.visibility = View.GONE
            AudioCenter.getInstance().setExtended(false)
        }
    }

    /**
     * After hiding, the posted block shows the viewer in viewer mode and the normal content
     * otherwise; JavaScript is re-enabled right away, before the post runs.
     */
    private fun hidePlaylist() {
        val playlistView = mPlaylist?.view
        playlistView?.let {
            playlistView.post {
                playlistView.visibility = View.GONE
                if (pictureShowed || videoShowed) {
                    viewerLayout?.visibility = View.VISIBLE
                } else {
                    contentLayout?.visibility = View.VISIBLE
                }
            }
            AudioCenter.getInstance().disableJS(false)
        }
    }

    fun showGlobalCaptcha(captchaURL: String, onSuccess: ((String) -> Unit)) {
        SpacesApp.runUI {
            // A second call while a captcha is showing only loads the new URL; the first onSuccess
            // stays attached to the button.
            if (!isGlobalCaptchaShowing) {
                val captchaView = GlobalCaptchaView(this, captchaURL)
                captchaView.enterButton.setOnClickListener { view ->
                    Toolkit.hideKeyboard(view)
                    onSuccess.invoke(captchaView.code)
                }
                globalCaptchaView = captchaView

                contentLayout?.addView(captchaView)

                isGlobalCaptchaShowing = true
            } else {
                globalCaptchaView?.loadURL(captchaURL)
            }
        }
    }

    fun hideGlobalCaptcha() {
        // Called off the main thread, it re-posts itself to the UI thread and returns, so the
        // views are only touched on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SpacesApp.runUI { hideGlobalCaptcha() }
            return
        }

        if (isGlobalCaptchaShowing && globalCaptchaView != null) {
            Toolkit.deleteViewFromParent(globalCaptchaView!!)
            globalCaptchaView = null
            isGlobalCaptchaShowing = false
        }
    }

    fun showLastDigits(phone: String, ticketsURL: String, onSuccess: ((String) -> Unit)) {
        SpacesApp.runUI {
            // A second call while the view is showing is ignored entirely, including its phone,
            // URL and onSuccess.
            if (!isLastDigitsShowing) {
                val digitsView = LastDigitsView(this, phone, ticketsURL)
                digitsView.button.setOnClickListener { view ->
                    Toolkit.hideKeyboard(view)
                    onSuccess.invoke(digitsView.lastDigits)
                }
                lastDigitsView = digitsView
                contentLayout?.addView(digitsView)

                isLastDigitsShowing = true
            }
        }
    }

    fun hideLastDigits() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SpacesApp.runUI { hideLastDigits() }
            return
        }

        if (isLastDigitsShowing && lastDigitsView != null) {
            Toolkit.deleteViewFromParent(lastDigitsView!!)
            lastDigitsView = null
            isLastDigitsShowing = false
        }
    }

    fun showSnackBar(text: String, duration: Int) {
        // Without a content layout no snackbar is shown. Otherwise the previous one is dismissed
        // first, so at most one is visible.
        val layout = contentLayout ?: return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (currentSnackBar != null)
                currentSnackBar!!.dismiss()
            currentSnackBar = Snackbar.make(layout, text, duration)
            currentSnackBar!!.setTextColor(SpacesApp.c(R.color.colorWhite))
            currentSnackBar!!.show()
        } else
            SpacesApp.runUI {
                if (currentSnackBar != null)
                    currentSnackBar!!.dismiss()
                currentSnackBar = Snackbar.make(layout, text, duration)
                currentSnackBar!!.setTextColor(SpacesApp.c(R.color.colorWhite))
                currentSnackBar!!.show()
            }
    }

    /**
     * A snackbar that stays until the next one replaces it.
     */
    fun showConstSnackBar(text: String) {
        showSnackBar(text, Snackbar.LENGTH_INDEFINITE)
    }

    @JvmOverloads
    fun showProgressDialog(text: String? = "") {
        SpacesApp.runUI {
            if (contentLayout != null && !isProgressShowing) {
                // A null or empty text gives the plain ProgressView; only one progress view is
                // added until hideProgressDialog removes it.
                progressDialog = if (!TextUtils.isEmpty(text)) {
                    ProgressView(this, text)
                } else {
                    ProgressView(this)
                }

                contentLayout!!.addView(progressDialog)

                isProgressShowing = true
            }
        }
    }

    fun hideProgressDialog() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SpacesApp.runUI { hideProgressDialog() }
            return
        }

        if (isProgressShowing && progressDialog != null) {
            Toolkit.deleteViewFromParent(progressDialog!!)
            // Only the flag is reset; progressDialog keeps its reference until the next show
            // replaces it.
            isProgressShowing = false
        }

    }

    fun changeAvatar(newAvatarUrl: String?) {
        mActionBar?.changeAvatar(newAvatarUrl!!)

        mMenu?.changeAvatar()
    }

    fun updateSidebar() {
        if (mMenu != null)
            // SideBarModel fills the menu fragment only when one exists.
            SideBarModel.getInstance().fill(mMenu!!)
    }

    fun setPlaylist(playlist: PlaylistModel) {
        mPlaylist?.setPlaylist(playlist)
    }

    /**
     * After a shuffle the playlist is reloaded from the player, if a current position and playlist
     * exist, and then redrawn.
     */
    fun onPlayerShuffle() {
        mPlaylist?.run {
            val position = AudioCenter.getInstance().currentTrackPosition
            val playlist = AudioCenter.getInstance().playerPlaylist
            if (position != -1 && playlist != null) {
                setPlaylist(playlist)
                setPosition(position)
            }
            redrawList()
        }
    }

    fun showPicture(list: ArrayList<PictureModel>, model: PictureModel, objectType: Int, offset: Int = 0, count: Int = 0, apiParams: ApiParams? = null, fromNativeFile: Boolean = false) {
        pictureShowed = true

        // An empty list gets the model, which then has position 0; for [a, b, c] with model b the
        // position is 1.
        if (list.isEmpty()) list.add(model)
        val pos = list.indexOf(model)
        if (pos == -1)
            return
        val galleryFragment = PictureGalleryFragment()
        val args = Bundle()
        args.putParcelableArrayList("urls", list)
        args.putInt("pos", pos)
        args.putInt("offset", offset)
        args.putInt("count", count)
        args.putParcelable("api_params", apiParams)
        args.putBoolean("continue_transition", false)
        if (fromNativeFile) {
            args.putBoolean("from_native_file", true)
        }
        galleryFragment.arguments = args
        // Mail message pictures hide the complaint item; any other type shows it again.
        hideComplain = objectType == ObjectConst.TYPE.MAIL_MSG
        onOpenViewer()

        // On Android 11 and above the window draws edge to edge; older versions add the fullscreen
        // flag. Both then add the immersive flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
        } else {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_FULLSCREEN

        }
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE

        // The status bars are shown again even in viewer mode.
        val controller = ViewCompat.getWindowInsetsController(window.decorView)
        controller?.show(WindowInsetsCompat.Type.statusBars())

        // The back-stack entry is what super.onBackPressed pops when onBackListener closes the
        // viewer; commitAllowingStateLoss also commits after state has been saved.
        supportFragmentManager.beginTransaction().replace(R.id.viewer, galleryFragment, FRAGMENT_VIEWER).addToBackStack("viewer:" + model.outerId).commitAllowingStateLoss()
        hideExtendedTrackView()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun showVideo(list: ArrayList<VideoModel>, model: VideoModel, fromNative: Boolean = false, offset: Int = 0, count: Int = 0, apiParams: ApiParams? = null) {
        if (model.resolutions.isEmpty()) {

            SpacesApp.getInstance().showToast(R.string.no_sources, Toast.LENGTH_SHORT)

            return
        }

        // A saved resolution index past the end is clamped to the last one: a saved 3 with two
        // resolutions becomes 1.
        var resIndex = SpacesApp.getInstance().sharedPreferences.getInt("current_resolution", 0)
        if (resIndex >= model.resolutions.size)
            resIndex = model.resolutions.size - 1

        // Without a URI at that resolution the method returns before any viewer state is changed.
        model.resolutions[resIndex].uri ?: return

        videoShowed = true

        if (list.isEmpty()) list.add(model)
        val pos = list.indexOf(model)
        if (pos == -1)
            return
        val galleryFragment = VideoGalleryFragment()
        val args = Bundle()
        args.putParcelableArrayList("urls", list)
        args.putInt("pos", pos)
        args.putInt("offset", offset)
        args.putInt("count", count)
        args.putParcelable("api_params", apiParams)
        args.putBoolean("from_native_file", fromNative)
        galleryFragment.arguments = args
        onOpenViewer()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
        } else {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_FULLSCREEN

        }
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE

        supportFragmentManager.beginTransaction().replace(R.id.viewer, galleryFragment, FRAGMENT_VIEWER).addToBackStack("viewer:" + model.outerId).commitAllowingStateLoss()
        // Unlike pictures, opening a video pauses the audio player.
        AudioCenter.getInstance().pause()
        hideExtendedTrackView()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Swaps content for the viewer, locks the drawer and turns off the extended player. It records
     * actionBarHidden before hideActionBar runs, because afterwards it would always read as
     * hidden.
     */
    private fun onOpenViewer() {
        contentLayout?.visibility = View.GONE
        viewerLayout?.visibility = View.VISIBLE

        lockSidebar(true)
        noExtendedPlayer(true)

        // The support bar shows the viewer menu, and the fragment bar is hidden in its place.
        supportActionBar?.show()

        actionBarIsHidden = actionBarHidden()
        hideActionBar()
    }

    public override fun onDestroy() {
        super.onDestroy()

        Toolkit.hideProgressDialog()
        SpacesApp.getInstance().onActivityDestroyed(this)

        lastDigitsView = null
        globalCaptchaView = null

        // View and fragment references are dropped after super.onDestroy so they are not held past
        // destruction.
        drawer = null
        mDrawerToggle = null
        mMenuView = null
        contentLayout = null
        viewerLayout = null
        mActionBar = null
    }

    public override fun onStart() {
        super.onStart()
        val gcmService = Intent(this, GCMService::class.java)
        gcmService.action = GCMService.ACTION_START
        // Binding here is paired with the unbind in onStop, so the service is bound only while the
        // activity is started.
        bindService(gcmService, mGCMConnection, Context.BIND_AUTO_CREATE)
    }

    public override fun onStop() {
        super.onStop()
        SpacesApp.getInstance().onActivityStopped(this)
        unbindService(mGCMConnection)
        mGCMBound = false
    }

    public override fun onResume() {
        super.onResume()

        // Counters are refreshed on every return to the screen, not only on creation.
        if (mActionBar != null)
            SpacesApp.getInstance().topPanelCounterModel.update(mActionBar, mMenu)

        SpacesApp.getInstance().onActivityResumed(this)

        val track = AudioCenter.getInstance().currentTrack
        if (track != null) {
            // An existing track is paused first on screens that asked for it through
            // stopMediaOnOpen, then redrawn in the menu, action bar and playlist.
            if (mStopMediaOnOpen) AudioCenter.getInstance().pause()

            // The extended player is shown again only if the screen allows it, has a playlist
            // fragment and the audio center is in extended mode.
            if (!mNoExtendedPlayer && mPlaylist != null && AudioCenter.getInstance().isExtended) {
                audioContainer?.visibility = View.VISIBLE
                audioCenterExtendedView?.setTrack(track)
            }

            setTrack(track)
            track.show()
        }
        AudioCenter.getInstance().onActivityResume()

        // Counts stored as JSON while offline are reported once: each key k becomes the int
        // parameter "Type"+k, so {"3": 2} sends Type3=2. The stored value is removed only after
        // the request is started.
        val countJSON = applicationContext.getSharedPreferences(Const.SHARED_PREFERENCES_OFFLINE_NAME, Context.MODE_PRIVATE).getString("offlineNotificationCount", null)
        if (countJSON != null) {
            try {
                val jparams = JSONObject(countJSON)
                val keys = jparams.keys()

                val params = ApiParams()
                while (keys.hasNext()) {
                    val key = keys.next()
                    params.put("Type" + key, jparams.getInt(key))
                }
                ApiQuery.post(ApiQuery.getAction("api/common"), "androidNotificationShow", params).execute()
                applicationContext.getSharedPreferences(Const.SHARED_PREFERENCES_OFFLINE_NAME, Context.MODE_PRIVATE).edit().remove("offlineNotificationCount").apply()
            } catch (e: JSONException) {
            }

        }

        // onFirstResume runs after the rest of onResume, so subclasses see the refreshed state.
        if (firstResume) {
            onFirstResume()
            firstResume = false
        }
    }

    open fun onFirstResume() {

    }

    public override fun onPause() {
        super.onPause()
        SpacesApp.getInstance().onActivityPaused(this)

        // Progress overlays do not survive a pause, and a playing video gallery is paused.
        hideProgressDialog()

        val f = viewerFragment
        if (f is VideoGalleryFragment) {
            f.pause()
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Share intents either copy the EXTRA_TEXT link and record the action, or open the share
        // fragment; a missing object type or id becomes 0.
        if (intent.getBooleanExtra("is_share_intent", false)) {
            if (intent.getBooleanExtra("copy_to_clipboard", false)) {
                val link = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)
                SpacesApp.runUI {
                    Toolkit.copyToClipboard(link!!, SpacesApp.s(R.string.link_copied))
                }
                CommonController.onAction(CommonController.USER_ACTION.COPY_URL_TO_CLIPBOARD)
            } else
                ShareFragment.setupAndShow(intent.getIntExtra("object_type", 0), intent.getIntExtra("object_id", 0))
        }
    }

    override fun onActivityReenter(resultCode: Int, data: Intent) {
        super.onActivityReenter(resultCode, data)
        onReenterListener(resultCode, data)
    }

    /**
     * Each listener is called once and then removed, so registrations are one-shot; entries whose
     * listener is gone are dropped as well.
     */
    private fun onReenterListener(resultCode: Int, data: Intent?) {
        if (mReenterListeners == null) return
        if (mReenterListeners!!.isEmpty()) return
        val iterator = mReenterListeners?.iterator()
        while (iterator!!.hasNext()) {
            val ref = iterator.next().get()
            ref?.onReenter(this, resultCode, data)
            iterator.remove()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // In viewer mode touches not taken by children go only to the gesture detector.
        return if (pictureShowed || videoShowed) {
            gestureDetector?.onTouchEvent(event) == true
        } else super.onTouchEvent(event)
    }

    override fun onBackPressed() {
        // Back first closes an open drawer. Next come the back listeners and viewer handling.
        // Last, a task root other than MainPageActivity with an empty back stack opens the main
        // page instead of exiting.
        if (drawer != null && mMenuView != null && drawer!!.isDrawerOpen(mMenuView!!)) {
            drawer?.closeDrawers()
            return
        }

        if (onBackListener()) return

        val backStackEntryCount = supportFragmentManager.backStackEntryCount
        if (isTaskRoot && this !is MainPageActivity && backStackEntryCount == 0) {
            onLastActivityFinish()
        } else
            super.onBackPressed()
    }

    protected fun onBackListener(): Boolean {
        var handled = false
        // Listeners are asked in registration order until one returns true; a listener whose
        // reference is gone counts as not handling the press.
        if (mBackListeners != null && mBackListeners!!.isNotEmpty()) {
            val iterator = mBackListeners?.iterator()
            while (iterator?.hasNext() == true) {
                val ref = iterator.next().get()
                handled = ref?.onBackPressed() ?: false

                if (handled) break
            }
        }
        // The viewer branch runs even when a listener already handled the press. It pauses the
        // gallery, restores content, sidebar, player and action bar, clears the window flags and
        // pops the viewer back-stack entry.
        if (pictureShowed || videoShowed) {
            val viewerFragment = viewerFragment
            if (viewerFragment is VideoGalleryFragment) {
                viewerFragment.pause()
            } else if (viewerFragment is PictureGalleryFragment) {
                viewerFragment.pause()
            }

            contentLayout?.visibility = View.VISIBLE
            viewerLayout?.visibility = View.GONE
            supportActionBar?.hide()

            lockSidebar(false)
            noExtendedPlayer(false)

            if (!actionBarIsHidden) revealActionBar()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowCompat.setDecorFitsSystemWindows(window, true)
            } else {
                // Only the fullscreen bit is cleared with an and-not mask; other system UI flags
                // stay.
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
            }

            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE.inv()

            pictureShowed = false
            videoShowed = false

            super.onBackPressed()

            handled = true
        }

        return handled
    }

    fun onLastActivityFinish() {
        val intent = Intent(this, MainPageActivity::class.java)
        // SINGLE_TOP reuses the main page if it is already on top, and this screen finishes after
        // starting it.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)

        finish()
    }

    /**
     * Guests are sent to AuthenticatorActivity in a fresh task and this screen finishes; the true
     * result tells the caller to stop its setup.
     */
    fun finishIfGuest(): Boolean {
        if (!AppAccountManager.getInstance().isAuth) {
            val intent = Intent(this, AuthenticatorActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
            return true
        }

        return false
    }

    private inner class SwipeDetector : GestureDetector.SimpleOnGestureListener(), GestureDetector.OnDoubleTapListener {

        /**
         * Only a mostly vertical drag closes the viewer. Take a drag from (100,100) to (140,400):
         * dx is 40, which is at most 300 and less than dy of 300, and dy is more than 150. It
         * calls back when the vertical velocity is also above 100.
         */
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (photoCaptured || e1 == null) return false

            if (Math.abs(e1.x - e2.x) > SWIPE_MAX_OFF_PATH)
                return false
            if (Math.abs(e1.x - e2.x) > Math.abs(e1.y - e2.y))
                return false
            if (Math.abs(e2.y - e1.y) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                onBackPressed()
                return true
            }
            return false
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Returning false lets double taps reach the picture views, for example for zooming.
            return false
        }

        override fun onDoubleTapEvent(e: MotionEvent): Boolean {
            return false
        }
    }

    interface OnMenuClosedListener {

        fun onMenuClosed()
    }

    companion object {
        /**
         * Distances are in touch-coordinate pixels and the velocity is in pixels per second, as
         * compared in onFling.
         */
        private val SWIPE_MAX_OFF_PATH = 300
        private val SWIPE_MIN_DISTANCE = 150
        private val SWIPE_THRESHOLD_VELOCITY = 100
        private val ACTION_BAR_TAG = "action_bar_fragment"

        private val FRAGMENT_VIEWER = "viewer"
    }
}
