/*
 * Hosts the app's main web view inside a two-page flipper (main page and error page), sets up its
 * clients, touch listener and download handler in onCreate, and picks the first URL from the
 * starting intent's extras. Counters in fullscreenEnable, sidebarEnable and swipeReloadEnable let
 * several callers turn a feature off, and it comes back only when each has turned it on again. The
 * companion's redirectOnClick sends a link either into this activity's page or, from other
 * contexts, through a server lookup. transfer maps that lookup's JSON to a native screen, and
 * redirectOnClick falls back to reopening this activity or an external viewer. The web view
 * reference is dropped on destroy, so lifecycle callbacks test it for null first.
 */
package com.mt.app.spaces.activities.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.AuthenticatorActivity
import com.mt.app.spaces.activities.BillingActivity
import com.mt.app.spaces.activities.ChatActivity
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.activities.DiaryActivity
import com.mt.app.spaces.activities.FriendsActivity
import com.mt.app.spaces.activities.JournalActivity
import com.mt.app.spaces.activities.LentaActivity
import com.mt.app.spaces.activities.LentaSubscribesActivity
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.MainPageActivity
import com.mt.app.spaces.activities.SharedZoneActivity
import com.mt.app.spaces.activities.SyncActivity
import com.mt.app.spaces.activities.UploadActivity
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.activities.diary.fragments.CreateDiaryTopicFragment
import com.mt.app.spaces.activities.linkId
import com.mt.app.spaces.activities.main.commands.DownloadCommand
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.IconCountManager
import com.mt.app.spaces.classes.PermissionUtils
import com.mt.app.spaces.classes.SpacCookieManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.CommonController
import com.mt.app.spaces.controllers.ContactsController
import com.mt.app.spaces.controllers.DiaryController
import com.mt.app.spaces.controllers.FriendsController
import com.mt.app.spaces.controllers.SharedZoneController
import com.mt.app.spaces.fragments.FriendsFragment
import com.mt.app.spaces.fragments.MailAttachesFragment
import com.mt.app.spaces.listeners.OnSwipeTouchListener
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.receivers.ConnectionChangeReceiver
import com.mt.app.spaces.result_contracts.AddFileToSZResultContract
import com.mt.app.spaces.utils.AudioServiceGetter
import com.mt.app.spaces.utils.SpacDrawableUtils

import kotlin.jvm.JvmStatic
import kotlin.system.exitProcess

import me.leolin.shortcutbadger.ShortcutBadger

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements UploadActivity so an UploadHandler can be attached through setUploadHandler and
 * receive file-picker results through fileSelected.
 */
class MainActivity : AppActivity(), UploadActivity<MainActivity> {

    /**
     * Page inflated from R.layout.main and added to the flipper at Const.LAYOUT_INDEX.MAIN;
     * onCreate looks up the swipe layout, web view and progress bar inside it.
     */
    private var mainView: View? = null

    /**
     * Null before onCreate looks it up and again after destroyWebView; the companion and several
     * callbacks dereference it with !!, so they rely on the activity still holding its view.
     */
    var webview: LollipopFixedWebView? = null
        private set

    /**
     * Page at Const.LAYOUT_INDEX.ERROR whose text is set by showError and whose refresh button
     * calls refreshClick.
     */
    private var errorView: View? = null
    /**
     * Switches between mainView and errorView by the fixed Const.LAYOUT_INDEX positions they were
     * added at.
     */
    @JvmField
    var flipper: ViewFlipper? = null

    /**
     * Given a light blue on transparent progress drawable in onCreate.
     */
    var progressBar: ProgressBar? = null
    @JvmField
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Touch listener set on the web view; sidebarEnable and sidebarEnableReset switch its
     * isEnabled.
     */
    private var onSwipeTouchListener: OnSwipeTouchListener? = null

    /**
     * Receives the results of fileSelected, and a RESULT_CANCELED when the file-selection
     * permission is refused.
     */
    private var uploadHandler: UploadHandler<MainActivity>? = null

    @JvmField
    var prevUrl: String? = null
    /**
     * Set true by refreshClick whether online or not, and false by showError and by a swipe
     * refresh attempted offline.
     */
    @JvmField
    var errorRefresh = false
    @JvmField
    var backLoad = false

    /**
     * Vertical scroll offset stored by savePosition and reapplied by restorePosition; the
     * horizontal offset is not kept, so restorePosition always scrolls x back to 0.
     */
    private var savedYPosition: Int = 0
    /**
     * Not set in this class; while it stays false, every onResume asks the page to reload itself.
     */
    var firstPageLoaded = false
    /**
     * True only while destroyWebView runs, so onPause, onResume and onDestroy leave the web view
     * alone during teardown.
     */
    private var destroyingWebview = false

    /**
     * Number of outstanding fullscreen requests; the action bar hides when it rises to 1 and is
     * shown again when it drops to 0.
     */
    private var fullscreenEnabled = 0

    /**
     * Detaches the view from its parent before destroy(), then clears the reference so later
     * callbacks see null.
     */
    private fun destroyWebView() {
        destroyingWebview = true
        webview?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        webview = null
        destroyingWebview = false
    }

    /**
     * Must run before the first loadUrl in onCreate, because it stores the auth cookie and sets
     * the user agent and the JavaScript flag that the first request and page depend on. Zoom
     * support is off while built-in zoom stays on without the on-screen buttons. The last three
     * settings go through methodInvoke, so a setter that cannot be found or called is skipped
     * instead of crashing.
     */
    private fun initWebview(webview: WebView) {
        AppAccountManager.getInstance().addAuthCookieToStore()
        webview.settings.apply {
            allowFileAccess = true
            allowContentAccess = true
            domStorageEnabled = true
            // Pages are always fetched from the network, never from the web view cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            builtInZoomControls = true
            displayZoomControls = false
            mediaPlaybackRequiresUserGesture = false
            userAgentString = SpacesApp.getInstance().userAgent
            methodInvoke(this, "setAllowUniversalAccessFromFileURLs", arrayOf<Any?>(false))
            methodInvoke(this, "setAllowFileAccessFromFileURLs", arrayOf<Any?>(false))
            methodInvoke(this, "setJavaScriptEnabled", arrayOf<Any?>(true))
        }
        webview.apply {
            scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
            isScrollbarFadingEnabled = true
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // A download started by the page is passed to downloadFile with only its URL; user
            // agent, content disposition, MIME type and length are ignored.
            setDownloadListener { url: String?, _, _, _, _ ->
                downloadFile(Uri.parse(url))
            }
            webChromeClient = MainWebChromeClient(this@MainActivity)
        }
    }

    /**
     * Called from onCreate only when the account is already authorized; user!! assumes SpacesApp
     * has a user at that point. A SecurityException from the badge update is printed and swallowed
     * so the activity still starts.
     */
    private fun onAuth() {
        updateActionBar()
        try {
            // Binds the icon counter to this user before its count is read for the launcher badge.
            IconCountManager.getInstance().setUserId(SpacesApp.getInstance().user!!.userId)
            ShortcutBadger.applyCount(
                SpacesApp.getInstance(),
                IconCountManager.getInstance().getCount()
            )
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    /**
     * Handler of the error page's refresh button. Offline it only shows a toast and stays on the
     * error page. Online it returns to the main page and reloads the current URL, or the domain
     * root if no page has loaded yet.
     */
    private fun refreshClick() {
        if (!SpacesApp.getInstance().isOnline) {
            SpacesApp.getInstance().showToast(Const.ERROR_DESCR.NOT_AVAIL, Toast.LENGTH_SHORT)
        } else {
            flipper?.displayedChild = Const.LAYOUT_INDEX.MAIN
            webview?.let {
                it.loadUrl(it.url ?: Const.getDomain())
            }
        }
        errorRefresh = true
    }

    /**
     * Stops the swipe spinner, puts the message on the error page and flips to it; errorView and
     * flipper must already be built, so this cannot run before the first part of onCreate.
     */
    fun showError(description: CharSequence?) {
        swipeRefreshLayout?.isRefreshing = false
        errorView!!.findViewById<TextView>(R.id.error_text).text = description
        flipper!!.displayedChild = Const.LAYOUT_INDEX.ERROR
        errorRefresh = false
    }

    /**
     * Returns whether the intent's "type" extra was handled. 0 or a missing extra gives false, so
     * onCreate loads the domain root. NOTIFY_INTENT and RESTORE_INTENT load the "url" extra if it
     * exists, and any other nonzero type is reported as handled without loading anything. Example:
     * type 2 with clearHistory true restarts the activity with the URL in "loadUrl" instead of
     * loading it here.
     */
    private fun startingIntentProcess(intent: Intent): Boolean {
        when (intent.getIntExtra("type", 0)) {
            NOTIFY_INTENT -> {
                val url = intent.getStringExtra("url")
                if (url != null) {
                    webview!!.loadUrl(url)
                    // A nonzero notification id is reported to the server through
                    // androidNotificationGo; id 0 skips the report.
                    val nid = intent.getIntExtra("id", 0)
                    if (nid != 0) {
                        val params = ApiParams()
                        params.put("Nid", nid)
                        ApiQuery.post(ApiQuery.getAction("api/common"), "androidNotificationGo", params).execute()
                    }
                }
                return true
            }

            RESTORE_INTENT -> {
                val url = intent.getStringExtra("url")
                if (url != null) {
                    // getIntent() returns the same object as otherIntent, so the extras written
                    // here travel with the restarted activity, whose onCreate then loads "loadUrl"
                    // with an empty web history. Clearing the flags and the transition animation
                    // makes the restart look like an in-place load.
                    if (intent.getBooleanExtra("clearHistory", false)) {
                        val otherIntent = getIntent()
                        otherIntent.putExtra("loadUrl", url)
                        otherIntent.putExtra(
                            "closeOnResult",
                            intent.getBooleanExtra("closeOnResult", false)
                        )
                        otherIntent.flags = 0
                        startActivity(getIntent())
                        overridePendingTransition(0, 0)
                        finish()
                    } else {
                        webview!!.loadUrl(url)
                    }
                }
                return true
            }

            // A missing "type" extra also lands here because of the default 0.
            0 -> return false
            else -> return true
        }
    }

    /**
     * From API level S the download command runs directly. Older versions first ask for
     * WRITE_EXTERNAL_STORAGE, and PermissionUtils gets the command to run once granted;
     * onRequestPermissionsResult executes it for DOWNLOAD_FILE. fileUri must not be null.
     */
    fun downloadFile(fileUri: Uri?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            DownloadCommand(this, fileUri!!).execute()
        } else {
            PermissionUtils.doWithPermissionCheck(
                this,
                Const.PERMISSION_CASE.DOWNLOAD_FILE,
                listOf<String?>("android.permission.WRITE_EXTERNAL_STORAGE"),
                DownloadCommand(this, fileUri!!)
            )
        }
    }

    /**
     * Falls back to this activity's web view when none is given, and does nothing if both are
     * null. The result callback is null, so the script's value is discarded.
     */
    fun evaluateJS(webview: WebView?, js: String) {
        val view = webview ?: this.webview
        view?.evaluateJavascript(js, null)
    }

    /**
     * Launched by transfer for a SharedZone "put" with a bundle holding add_info and list_id. A
     * true result finishes the activity, false reloads the page, and null does nothing.
     */
    val addFileToSZ = registerForActivityResult(AddFileToSZResultContract()) { b ->
        if (b != null) {
            if (b) {
                finish()
            } else {
                webview?.reload()
            }
        }
    }

    /**
     * Forwards the picker's result code and data to the current upload handler; with no handler
     * set the result is dropped.
     */
    override val fileSelected =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            uploadHandler?.onResult(result.resultCode, result.data)
        }

    /**
     * When the launched activity returns, whatever its result, the page's SpacesApp.onVideoPause
     * hook is called; void(0) makes the script evaluate to undefined.
     */
    val videoShow =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ ->
            evaluateJS(webview, "SpacesApp.onVideoPause();void(0);")
        }

    /**
     * Replaces any earlier handler; passing null stops later results from being forwarded.
     */
    override fun setUploadHandler(handler: UploadHandler<MainActivity>?) {
        uploadHandler = handler
    }

    /**
     * Each true should be matched by a false. Two callers enabling take the count to 2, the bar
     * hides on the first, and it returns only when the second false brings the count back to 0. A
     * false with nothing pending takes the count to -1, and two trues are then needed before the
     * bar hides.
     */
    fun fullscreenEnable(enable: Boolean) {
        if (enable) {
            if (++fullscreenEnabled == 1) {
                hideActionBar()
            }
        } else if (--fullscreenEnabled == 0) {
            revealActionBar()
        }
    }


    /**
     * Drops all pending requests at once. The bar is revealed only when asked, so with reveal
     * false it keeps its current state while the count restarts from 0.
     */
    fun fullscreenEnableReset(reveal: Boolean) {
        fullscreenEnabled = 0

        if (reveal) {
            revealActionBar()
        }
    }

    /**
     * Starts at 1, meaning enabled, unlike the fullscreen counter at 0. Each false decrements and
     * locks the sidebar on reaching 0; each true increments and unlocks on returning to 1.
     * Example: two disables go 1→0→-1 and lock on the first; two enables are then needed, and the
     * second (0→1) unlocks.
     */
    var sidebarEnabled = 1
    fun sidebarEnable(enable: Boolean) {
        if (enable) {
            if (++sidebarEnabled == 1) {
                onSwipeTouchListener?.isEnabled = true
                lockSidebar(false)
            }
        } else if (--sidebarEnabled == 0) {
            onSwipeTouchListener?.isEnabled = false
            lockSidebar(true)
        }
    }

    /**
     * Forces the enabled state whatever the count was, turning swipes back on and unlocking the
     * sidebar.
     */
    fun sidebarEnableReset() {
        sidebarEnabled = 1
        onSwipeTouchListener?.isEnabled = true
        lockSidebar(false)
    }

    /**
     * Same counting as sidebarEnabled, starting at 1, for the pull-to-refresh gesture.
     */
    private var swipeEnabled = 1

    fun swipeReloadEnable(enable: Boolean) {
        if (enable) {
            if (++swipeEnabled == 1) {
                swipeRefreshLayout?.isEnabled = true
            }
        } else if (--swipeEnabled == 0) {
            swipeRefreshLayout?.isEnabled = false
        }
    }

    /**
     * Resets the count to enabled but only turns the gesture back on when enable is true; with
     * false the layout keeps its current state.
     */
    fun swipeReloadEnableReset(enable: Boolean) {
        swipeEnabled = 1

        if (enable) {
            swipeRefreshLayout?.isEnabled = true
        }
    }

    /**
     * Posted to the UI thread because WebView must be used from it; loads the root of whatever
     * domain Const.getDomain returns at that moment.
     */
    fun onChangeDomain() {
        SpacesApp.runUI {
            webview?.loadUrl(Const.getDomain())
        }
    }

    /**
     * Order matters: the flipper pages exist before showError can run, and the web view client,
     * touch listener and settings are applied before the first loadUrl. The receiver is created
     * last so onResume can register it. Offline, the error page is shown and no page is loaded.
     * Online, the first URL comes from the "loadUrl" extra, else from startingIntentProcess, else
     * the domain root.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.flipper)

        flipper = findViewById<ViewFlipper>(R.id.flipper)
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mainView = inflater.inflate(R.layout.main, flipper, false)
        // Added at fixed indexes so displayedChild can be set from Const.LAYOUT_INDEX values.
        flipper!!.addView(mainView, Const.LAYOUT_INDEX.MAIN)
        errorView = inflater.inflate(R.layout.error, flipper, false)
        flipper!!.addView(errorView, Const.LAYOUT_INDEX.ERROR)
        errorView?.findViewById<Button>(R.id.refresh_button)
            ?.setOnClickListener { refreshClick() }
        flipper!!.displayedChild = Const.LAYOUT_INDEX.MAIN

        swipeRefreshLayout = (mainView!!.findViewById<View>(R.id.swiperefresh) as SwipeRefreshLayout)
            .apply {
                /*
                Колбек на жест обновления в webview
            */
                setOnRefreshListener {
                    // Offline, the refresh is cancelled: the spinner is turned off and nothing
                    // reloads.
                    if (!SpacesApp.getInstance().isOnline) {
                        SpacesApp.getInstance().showToast(
                            Const.ERROR_DESCR.NOT_AVAIL,
                            Toast.LENGTH_SHORT
                        )
                        errorRefresh = false
                        if (swipeRefreshLayout!!.isRefreshing) swipeRefreshLayout!!.isRefreshing =
                            false
                        return@setOnRefreshListener
                    }

                    // Example: a current URL ending in page#top loads as page; a URL with no
                    // trailing fragment loads unchanged, and with no current URL nothing happens.
                    webview?.let { view ->
                        view.url?.let {
                            // Перезагрузка страницы без якоря в адресе
                            view.loadUrl(it.replace("#([A-z0-9\\-]+)$".toRegex(), ""))
                        }
                    }
                }

                /*
                Условие для срабатывания обновления в webview
                Только при вертикальном положении в 0px
                */
                setOnChildScrollUpCallback { _, _ ->
                    webview?.canScrollVertically(-1) ?: false
                }
            }

        if (!SpacesApp.getInstance().isOnline) {
            showError(Const.ERROR_DESCR.NOT_AVAIL)
        }

        if (AppAccountManager.getInstance().isAuth) {
            onAuth()
        }

        webview = mainView!!.findViewById<LollipopFixedWebView>(R.id.web_view)
        progressBar = mainView!!.findViewById<ProgressBar>(R.id.progressBar).apply {
            progressDrawable =
                SpacDrawableUtils.getProgressBackground(R.color.light_blue, R.color.transparent)
        }

        // Lets pages in the web view set and send third-party cookies.
        SpacCookieManager.getInstance().cookieManager.setAcceptThirdPartyCookies(webview, true)

        webview!!.webViewClient = MainWebViewClient(this@MainActivity)

        onSwipeTouchListener = MainSwipeListener(this@MainActivity)

        // The same listener instance is the one sidebarEnable later enables and disables.
        webview!!.setOnTouchListener(onSwipeTouchListener)

        initWebview(webview!!)

        if (!SpacesApp.getInstance().isOnline) {
            showError(Const.ERROR_DESCR.NOT_AVAIL)
        } else {
            /*
                Явно показывать диалог загрузки
            */
            showProgressDialog()

            // A "loadUrl" extra, as set by a clearHistory restart, wins over everything else.
            // Without it, an intent carrying FLAG_ACTIVITY_REORDER_TO_FRONT loads nothing here.
            // Otherwise clearHistory is removed so a RESTORE_INTENT loads in place instead of
            // restarting the activity again, and an unhandled type falls back to the domain root.
            getIntent().getStringExtra("loadUrl")?.let {
                webview!!.loadUrl(it)
            } ?: run {
                if ((getIntent().flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) == 0) {
                    getIntent().removeExtra("clearHistory")
                    if (!startingIntentProcess(getIntent())) {
                        webview!!.loadUrl(Const.getDomain())
                    }
                }

            }
        }
        // Only created here; onResume registers it and onPause unregisters it.
        connectionChangeReceiver = ConnectionChangeReceiver()
    }

    public override fun onDestroy() {
        // The web view is destroyed and its reference dropped here. Later lifecycle callbacks check for null before
        // touching the web view.
        if (webview != null && !destroyingWebview) {
            destroyWebView()
        }
        super.onDestroy()
    }

    /**
     * Registered for connectivity broadcasts on every resume and unregistered on every pause.
     */
    private var connectionChangeReceiver: ConnectionChangeReceiver? = null

    /**
     * Back key order: close an open side menu, then let onBackListener consume it, then step back
     * in the web history, and with no web history leave through the default back handling. If the
     * web view has no URL yet, the key goes to the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (sidebarOpened()) {
                closeSideMenu()
                return true
            }
            if (onBackListener()) return true

            if (webview!!.url != null) {
                if (webview!!.canGoBack()) {
                    webview!!.goBack()
                } else {
                    super.onBackPressed()
                }
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * startMainActivityWithFlags uses FLAG_ACTIVITY_SINGLE_TOP, so a new intent can reach an
     * existing instance here. It is handled as at start, except that an unhandled type loads no
     * fallback URL and clearHistory is kept, so a RESTORE_INTENT with it restarts the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        startingIntentProcess(intent)
    }

    /**
     * Cancels any pending toast and pauses the web view. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so that exception is caught
     * and printed.
     */
    public override fun onPause() {
        super.onPause()
        SpacesApp.getInstance().cancelToast()
        if (webview != null && !destroyingWebview) {
            webview!!.onPause()
        }
        try {
            if (connectionChangeReceiver != null) {
                unregisterReceiver(connectionChangeReceiver)
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * Only the first grant result is checked. A grant runs the command PermissionUtils stored for
     * that case, or opens SyncActivity for contacts. For SELECT_FILE a refusal sends
     * RESULT_CANCELED to the upload handler; for DOWNLOAD_FILE and SHOW_CONTACTS a refusal does
     * nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            Const.PERMISSION_CASE.SELECT_FILE ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getCommandAfterGranted(Const.PERMISSION_CASE.SELECT_FILE)?.execute()
                } else {
                    uploadHandler?.onResult(Activity.RESULT_CANCELED, null)
                }

            Const.PERMISSION_CASE.DOWNLOAD_FILE -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getCommandAfterGranted(Const.PERMISSION_CASE.DOWNLOAD_FILE)?.execute()
            }

            Const.PERMISSION_CASE.SHOW_CONTACTS -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(Intent(this, SyncActivity::class.java))
            }
        }
    }

    /**
     * Resumes the web view and, while firstPageLoaded is false, asks the page to reload itself
     * through a javascript: URL. The connectivity receiver is registered here on each resume,
     * matching the unregister in onPause.
     */
    public override fun onResume() {
        super.onResume()
        if (webview != null && !destroyingWebview) {
            webview?.onResume()
            if (!firstPageLoaded) {
                webview?.loadUrl("javascript:window.location.reload( true )")
            }
        }
        SpacesApp.getInstance().firstInternetState = true
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(
            connectionChangeReceiver,
            filter,
            Context.RECEIVER_EXPORTED
        )

    }

    fun restorePosition() {
        webview?.scrollTo(0, savedYPosition)
    }

    /**
     * With no web view the stored offset becomes 0.
     */
    fun savePosition() {
        savedYPosition = webview?.scrollY ?: 0
    }

    /**
     * Static entry points used from other screens; they find the current activity through
     * SpacesApp instead of holding one.
     */
    companion object {
        /**
         * Values of the "type" intent extra read by startingIntentProcess; 0 means no special
         * handling.
         */
        const val NOTIFY_INTENT = 1
        const val RESTORE_INTENT = 2

        /**
         * True only when the current activity is a MainActivity whose loaded URL passes
         * Toolkit.isSpacesAppUrl; webview!! assumes that activity still holds its web view.
         */
        private fun inSpaces(): Boolean {
            val mainActivity = SpacesApp.getInstance().currentActivity as? MainActivity ?: return false
            val url = mainActivity.webview!!.url
            return if (url != null) {
                inSpaces(url)
            } else {
                false
            }
        }

        /**
         * A null URL counts as outside the app.
         */
        private fun inSpaces(url: String?): Boolean {
            return if (url != null) Toolkit.isSpacesAppUrl(Uri.parse(url)) else false
        }

        /**
         * Looks up a setter by name that takes one primitive boolean and calls it with args, which
         * must hold exactly one Boolean. Any exception, including a missing method, is swallowed,
         * so that setting is left unchanged.
         */
        private fun methodInvoke(obj: Any, method: String, args: Array<Any?>) {
            try {
                val setter = obj.javaClass.getMethod(method, Boolean::class.javaPrimitiveType)
                setter.invoke(obj, *args)
            } catch (e: Exception) {
                // Reflection failures are ignored
            }
        }

        /**
         * A null or unwrappable context falls back to the current activity, and with none the call
         * is dropped. Inside MainActivity the link stays in its web view. From other contexts the
         * URL is first sent to CommonController.getTransferInfo, and either transfer or the
         * fallback in onTransferFail decides where it opens. The current activity's side menu is
         * closed on every path that opens something.
         */
        @JvmStatic
        fun redirectOnClick(context: Context?, url: String, flags: Int, closeOnResult: Boolean) {
            var context = context
            context = Toolkit.unwrapContext(context)
            if (context == null) {
                context = SpacesApp.getInstance().currentActivity ?: return
            }

            // With a nonempty link id the URL is rebuilt: every other query parameter is kept,
            // with only its first value, and a single Link_id is added last. Example: id 7 and
            // a?x=1&Link_id=3 gives a?x=1&Link_id=7.
            val id = context.linkId()

            var url = url
            if (!TextUtils.isEmpty(id)) {
                val uri = Uri.parse(url)
                val params = uri.queryParameterNames
                val newUri = uri.buildUpon()
                newUri.clearQuery()
                for (param in params) {
                    if (param != "Link_id") {
                        newUri.appendQueryParameter(param, uri.getQueryParameter(param))
                    }
                }
                newUri.appendQueryParameter("Link_id", id)
                url = newUri.build().toString()
            }

            // This branch works on the activity's own web view and makes no server lookup.
            if (context is MainActivity) {
                val newUrl = url
                val contextVal: MainActivity = context
                SpacesApp.runUI {
                    // loadPage is used only when both the current page and the target are app
                    // URLs; if loadPage throws, the URL goes to window.prompt with the "loadPage"
                    // label. Any other pair goes through loadUrl.
                    if (inSpaces() && inSpaces(newUrl)) {
                        // The URL is embedded into the script as an escaped JS string literal
                        val quotedUrl = JSONObject.quote(newUrl)
                        contextVal.evaluateJS(
                            null,
                            "try { SpacesApp.loadPage($quotedUrl) } catch (e) { window.prompt(\"loadPage\", $quotedUrl); }"
                        )
                    } else {
                        contextVal.webview!!.loadUrl(newUrl)
                    }
                    // The close is posted to the UI queue again, so it runs after the navigation
                    // call above.
                    SpacesApp.getInstance().currentActivity?.let {
                        SpacesApp.runUI { it.closeSideMenu() }
                    }
                }
            } else {
                val finalUrl = url
                val contextVal: Context = context
                // onTransfer closes the side menu and calls transfer; a false result falls back to
                // onTransferFail, the same path a failed lookup takes.
                CommonController.getTransferInfo(finalUrl, object : CommonController.TransferProcessor {
                    override fun onTransfer(info: JSONObject) {
                        SpacesApp.getInstance().currentActivity?.let {
                            SpacesApp.runUI { it.closeSideMenu() }
                        }
                        if (!transfer(contextVal, info, finalUrl)) {
                            onTransferFail()
                        }
                    }

                    override fun onTransferFail() {
                        SpacesApp.runUI {
                            SpacesApp.getInstance().currentActivity?.closeSideMenu()
                            val uri = Uri.parse(finalUrl)
                            // Links Toolkit recognizes as own, another own, OAuth or
                            // external-for-webview reopen MainActivity as a RESTORE_INTENT with
                            // clearHistory, after removing FLAG_ACTIVITY_NO_HISTORY from the
                            // caller's flags. Any other link, and any URI without a host, goes to
                            // an external viewer only if some app resolves ACTION_VIEW for it;
                            // otherwise nothing opens.
                            if (uri.host != null && (Toolkit.isOurLink(uri)
                                        || Toolkit.isOurAnotherLink(uri)
                                        || Toolkit.isOAuthLink(uri)
                                        || Toolkit.isExternalLinkForWebview(uri))
                            ) {
                                val extras = Bundle()
                                extras.putString("url", finalUrl)
                                extras.putInt("type", MainActivity.RESTORE_INTENT)
                                extras.putBoolean("clearHistory", true)
                                extras.putBoolean("closeOnResult", closeOnResult)
                                startMainActivityWithFlags(
                                    contextVal,
                                    extras,
                                    flags and Intent.FLAG_ACTIVITY_NO_HISTORY.inv()
                                )
                            } else {
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                if (intent.resolveActivity(SpacesApp.getInstance().packageManager) != null) {
                                    contextVal.startActivity(intent)
                                }
                            }
                        }
                    }
                })
            }
        }

        /**
         * Uses the view's context; a null view leads to the current-activity fallback in the
         * overload above.
         */
        @JvmStatic
        @JvmOverloads
        fun redirectOnClick(view: View?, url: String, flags: Int = 0, closeOnResult: Boolean = false) {
            redirectOnClick(view?.context, url, flags, closeOnResult)
        }

        /**
         * Null extras open MainPageActivity instead.
         */
        @JvmStatic
        fun startMainActivity(context: Context, extras: Bundle?) {
            startMainActivityWithFlags(context, extras, 0)
        }

        /**
         * Builds a RESTORE_INTENT bundle without clearHistory, so an existing instance loads the
         * URL in place.
         */
        fun startMainActivity(context: Context, url: String) {
            val extras = Bundle()
            extras.putString("url", url)
            extras.putInt("type", RESTORE_INTENT)
            startMainActivityWithFlags(context, extras, 0)
        }

        /**
         * Missing extras, or a "url" equal to the domain root, open MainPageActivity instead of
         * this activity. Both intents use FLAG_ACTIVITY_SINGLE_TOP, and setFlags runs first so the
         * caller's flags are added on top of it. Example: flags FLAG_ACTIVITY_NEW_TASK gives
         * SINGLE_TOP|NEW_TASK.
         */
        fun startMainActivityWithFlags(context: Context, extras: Bundle?, flags: Int) {
            if (extras != null && extras.getString("url") != Const.getDomain()) {
                val intent = Intent(context, MainActivity::class.java)
                intent.putExtras(extras)
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.addFlags(flags)
                context.startActivity(intent)
            } else {
                val intent = Intent(context, MainPageActivity::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.addFlags(flags)
                context.startActivity(intent)
            }
        }

        /**
         * Maps the lookup result's name and action to a native screen or API call and returns
         * whether it handled the link; false makes redirectOnClick use its web fallback. A branch
         * either acts itself and sets result, or fills i and extraFlags for the shared start at
         * the end. An unmatched pair, or a branch whose condition fails, leaves result false.
         * Several branches return true whether or not context is an AppCompatActivity.
         */
        @JvmStatic
        fun transfer(context: Context, JSON: JSONObject, url: String): Boolean {
            var result = false
            try {
                val name = JSON.getString("name")
                val action = JSON.getString("action")
                var i: Intent? = null
                // This holds whichever extra flag the branch needs:
                // FLAG_ACTIVITY_CLEAR_TOP for Lenta subscribes, FLAG_ACTIVITY_CLEAR_TASK for Reg.
                var extraFlags = 0
                when (name) {
                    "Mail" ->
                        when (action) {
                            "contact_list" -> {
                                i = Intent(SpacesApp.getInstance(), ContactsActivity::class.java)
                                if (JSON.has("List")) {
                                    i.putExtra("list", JSON.getInt("List"))
                                }
                            }

                            "message_list" -> {
                                // A user name opens the contacts screen by name. Otherwise, with a
                                // Contact id the contact is looked up asynchronously and its
                                // dialog opens, or the contact list if none is found. result is
                                // true as soon as the lookup starts, and also when no Contact id
                                // exists and nothing opens.
                                if (JSON.has("user")) {
                                    i = Intent(SpacesApp.getInstance(), ContactsActivity::class.java)
                                    i.putExtra("name", JSON.getString("user"))
                                } else {
                                    val list = JSON.optInt("List", 0)
                                    if (JSON.has("Contact")) {
                                        ContactsController.findContact(
                                            SpacesApp.getInstance(),
                                            JSON.getInt("Contact"),
                                            "",
                                            list
                                        ) { contact: ContactModel? ->
                                            SpacesApp.runUI {
                                                val intent = if (contact != null) {
                                                    Intent(
                                                        SpacesApp.getInstance(),
                                                        MailDialogActivity::class.java
                                                    )
                                                        .apply {
                                                            putExtra("list", contact.list)
                                                            putExtra("data", contact)
                                                        }
                                                } else {
                                                    Intent(
                                                        SpacesApp.getInstance(),
                                                        ContactsActivity::class.java
                                                    )
                                                }
                                                // A MainActivity caller with no web history, or with
                                                // no web view, is finished once the new screen has
                                                // been started.
                                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                                context.startActivity(intent)
                                                (context as? MainActivity)?.let { activity ->
                                                    val webview = activity.webview
                                                    if (webview == null || !webview.canGoBack())
                                                        activity.finish()
                                                }
                                            }
                                        }
                                    }
                                    result = true
                                }
                            }

                            "attaches_list" -> {
                                // T and Contact are required, else the JSONException ends the
                                // mapping with false; WrapActivity gets the fragment class name
                                // plus its arguments in extra_bundle with the Spaces theme.
                                i = Intent(SpacesApp.getInstance(), WrapActivity::class.java)
                                i.putExtra(
                                    "fragment",
                                    MailAttachesFragment::class.java.name
                                )
                                val extras = Bundle()
                                extras.putInt("type", JSON.getInt("T"))
                                extras.putInt("contact_id", JSON.getInt("Contact"))
                                extras.putInt("style", R.style.Theme_Spaces)
                                i.putExtra("extra_bundle", extras)
                            }
                        }

                    "Diary" ->
                        when (action) {
                            "index" -> {
                                if (context is AppCompatActivity) {
                                    val intent = Intent(context, DiaryActivity::class.java)
                                    if (JSON.has("user_name")) {
                                        intent.putExtra("name", JSON.getString("user_name"))
                                    }
                                    if (JSON.has("address")) {
                                        intent.putExtra("address", JSON.getString("address"))
                                    }
                                    if (JSON.has("Comm")) {
                                        intent.putExtra("comm", JSON.getInt("Comm"))
                                    }
                                    context.startActivity(intent)
                                }
                                result = true
                            }

                            "topic" -> {
                                //Просмотр записи
                                if (context is DiaryActivity) {
                                    // Inside a DiaryActivity the topic opens in place; elsewhere
                                    // the full url is handed to a new DiaryActivity.
                                    context.openTopic(url)
                                } else {
                                    context.startActivity(
                                        Intent(context, DiaryActivity::class.java).apply {
                                            putExtra("open_topic", url)
                                        }
                                    )
                                }
                                result = true
                            }

                            "create" -> {
                                // Owner priority is address, then Comm id, then user name, which
                                // is empty if absent. Example: address "x" and Comm 5 both present
                                // give forComm("x"). A positive topicId opens the creation
                                // fragment for that topic at once. Otherwise the user's channels
                                // and tags load first, and the fragment opens in their callback
                                // with the object type picked below.
                                if (context is AppCompatActivity) {
                                    //Параметры владельца записи
                                    var userName = ""
                                    if (JSON.has("user_name")) {
                                        userName = JSON.getString("user_name")
                                    }
                                    var address = ""
                                    if (JSON.has("address")) {
                                        address = JSON.getString("address")
                                    }
                                    var comId = 0
                                    if (JSON.has("Comm")) {
                                        comId = JSON.getInt("Comm")
                                    }

                                    //Запрошена конкретная запись - уточнение кому принадлежит
                                    val topicId = if (JSON.has("topicId")) JSON.getInt("topicId") else 0

                                    if (topicId > 0) {
                                        val owner = if (address.isNotEmpty()) {
                                            DiaryController.TopicCreateParams.OwnerParams.forComm(address)
                                        } else if (comId > 0) {
                                            DiaryController.TopicCreateParams.OwnerParams.forComm(comId)
                                        } else {
                                            DiaryController.TopicCreateParams.OwnerParams.forUser(userName)
                                        }

                                        CreateDiaryTopicFragment.setupAndShow(topicId, owner)
                                    } else {
                                        // The objectType value depends only on whether the owner
                                        // is a community (Comm id or address) or a user.
                                        val objectType =
                                            if (comId > 0 || address.isNotEmpty()) {
                                                ObjectConst.TYPE.DIARY_COMM_TOPIC
                                            } else {
                                                ObjectConst.TYPE.DIARY_TOPIC
                                            }

                                        val owner = if (address.isNotEmpty()) {
                                            DiaryController.TopicCreateParams.OwnerParams.forComm(address)
                                        } else if (comId > 0) {
                                            DiaryController.TopicCreateParams.OwnerParams.forComm(comId)
                                        } else {
                                            DiaryController.TopicCreateParams.OwnerParams.forUser(userName)
                                        }

                                        DiaryController.getUserChannelsAndTags { channels, tags, tileAttaches, otherAttaches ->
                                            CreateDiaryTopicFragment.setupAndShow(
                                                objectType,
                                                owner,
                                                channels,
                                                tags,
                                                tileAttaches,
                                                otherAttaches
                                            )
                                        }
                                    }
                                }
                                result = true
                            }
                        }

                    "Chat" ->
                        when (action) {
                            "index" -> {
                                // All six Chat actions add FLAG_ACTIVITY_REORDER_TO_FRONT, so an
                                // existing ChatActivity is brought forward; the extras select its
                                // view. people needs friend and roomId, room needs roomId and
                                // com_list needs adult, or the JSONException ends the mapping with
                                // false.
                                if (context is AppCompatActivity) {
                                    val intent = Intent(context, ChatActivity::class.java)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                    context.startActivity(intent)
                                }
                                result = true
                            }

                            "people" -> {
                                if (context is AppCompatActivity) {
                                    val intent = Intent(context, ChatActivity::class.java)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                    intent.putExtra("people", true)
                                    intent.putExtra(
                                        "friends",
                                        JSON.getBoolean("friend")
                                    )
                                    intent.putExtra("room_id", JSON.getInt("roomId"))
                                    context.startActivity(intent)
                                }
                                result = true
                            }

                            "room" -> {
                                if (context is AppCompatActivity) {
                                    val intent = Intent(context, ChatActivity::class.java)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                    intent.putExtra("room_id", JSON.getInt("roomId"))
                                    context.startActivity(intent)
                                }
                                result = true
                            }

                            "zags" -> {
                                if (context is AppCompatActivity) {
                                    val intent = Intent(context, ChatActivity::class.java)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                    intent.putExtra("zags", true)
                                    context.startActivity(intent)
                                }
                                result = true
                            }

                            "journal" -> {
                                if (context is AppCompatActivity) {
                                    val intent = Intent(context, ChatActivity::class.java)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                    intent.putExtra("journal", true)
                                    context.startActivity(intent)
                                }
                                result = true
                            }

                            "com_list" -> {
                                if (context is AppCompatActivity) {
                                    val intent = Intent(context, ChatActivity::class.java)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                    intent.putExtra("com_list", true)
                                    intent.putExtra("adult", JSON.getBoolean("adult"))
                                    context.startActivity(intent)
                                }
                                result = true
                            }
                        }

                    "Friends" ->
                        when (action) {
                            "add" ->
                                if ((JSON.optInt(
                                        "CK",
                                        0
                                    ) == Integer.parseInt(SpacesApp.getInstance().ck)) && JSON.has("user")
                                ) {
                                    // Runs only when the result's CK, default 0, equals
                                    // SpacesApp's ck parsed as an int and a user is given; on a
                                    // mismatch result stays false and the link goes to the web
                                    // fallback.
                                    FriendsController.add(
                                        JSON.getString("user"),
                                        JSON.optString("message_for_friend")
                                    )
                                    result = true
                                }

                            "revoke" -> {
                                FriendsController.revoke(JSON.getString("user"))
                                result = true
                            }

                            "reject" -> {
                                // A missing pending_id sends 0.
                                FriendsController.reject(JSON.optInt("pending_id", 0))
                                result = true
                            }

                            "index" ->
                                if (!JSON.has("group")) {
                                    // A group key leaves i null and result false, so that list
                                    // opens through the web fallback instead.
                                    i = Intent(SpacesApp.getInstance(), FriendsActivity::class.java)
                                    if (JSON.has("user")) {
                                        i.putExtra("name", JSON.getString("user"))
                                    }
                                    if (JSON.has("list")) {
                                        i.putExtra("list", JSON.getString("list"))
                                    }
                                    if (JSON.has("sort")) {
                                        // LAST_TIME is used only when sort exists but is not an
                                        // int.
                                        i.putExtra("sort", JSON.optInt("sort", FriendsFragment.SORT.LAST_TIME))
                                    }
                                }

                            "pendings" -> {
                                (context as? FriendsActivity)?.openPendings()
                                // Returns true even when context is not a FriendsActivity and
                                // nothing opens.
                                result = true
                            }
                        }

                    "Lenta" ->
                        when (action) {
                            "read" -> {
                                // Both author keys are optional; the intent is started by the
                                // shared code at the end.
                                i = Intent(SpacesApp.getInstance(), LentaActivity::class.java)
                                if (JSON.has("author_id")) {
                                    i.putExtra("author_id", JSON.getInt("author_id"))
                                }
                                if (JSON.has("author_type")) {
                                    i.putExtra("author_type", JSON.getInt("author_type"))
                                }
                            }

                            "subscribes" -> {
                                i = Intent(
                                    SpacesApp.getInstance(),
                                    LentaSubscribesActivity::class.java
                                )
                                extraFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                if (JSON.has("list")) {
                                    i.putExtra("list", JSON.getInt("list"))
                                }
                            }
                        }

                    "Journal" -> if ("index" == action) {
                        // Any action other than index leaves i null, so the link falls back to the
                        // web view.
                        i = Intent(SpacesApp.getInstance(), JournalActivity::class.java)
                        if (JSON.has("sort")) {
                            i.putExtra("sort", JSON.getInt("sort"))
                        }
                        if (JSON.has("filter")) {
                            i.putExtra("filter", JSON.getInt("filter"))
                        }
                        if (JSON.has("mode")) {
                            i.putExtra("mode", JSON.getInt("mode"))
                        }
                    }

                    "Services" -> if ("billing" == action) {
                        i = Intent(SpacesApp.getInstance(), BillingActivity::class.java)
                    }

                    "SharedZone" ->
                        when (action) {
                            "list" -> {
                                i = Intent(SpacesApp.getInstance(), SharedZoneActivity::class.java)
                                if (JSON.has("list_id")) {
                                    i.putExtra("list_id", JSON.getInt("list_id"))
                                }
                                if (JSON.has("list_type")) {
                                    i.putExtra("list_type", JSON.getInt("list_type"))
                                }
                            }

                            "put" -> {
                                if (JSON.has("file_id") && JSON.has("file_type")) {
                                    // Both file keys are required, and dir_id defaults to 0. The
                                    // file is checked asynchronously, and only a MainActivity
                                    // caller launches addFileToSZ with the result. That launcher
                                    // then finishes or reloads the activity.
                                    val listId = JSON.optInt("dir_id", 0)
                                    val fileId = JSON.getInt("file_id")
                                    val fileType = JSON.getInt("file_type")
                                    SharedZoneController.checkFileForAdd(
                                        fileType,
                                        fileId,
                                        listId
                                    ) { model ->
                                        SpacesApp.runUI {
                                            if (context is MainActivity) {
                                                val bundle = Bundle().apply {
                                                    putParcelable(
                                                        "add_info",
                                                        model
                                                    )
                                                    putInt(
                                                        "list_id",
                                                        listId
                                                    )
                                                }
                                                context.addFileToSZ.launch(bundle)
                                            }
                                        }

                                    }
                                    result = true
                                }
                            }
                        }

                    "LogoutApp" -> {
                        // Stops the audio service if one exists, finishes the activity and those
                        // below it with the same affinity when context is an AppCompatActivity,
                        // then ends the process; no result is returned from this branch.
                        AudioServiceGetter.get()?.forceStop()

                        if (context is AppCompatActivity) {
                            context.finishAffinity()
                        }
                        Process.killProcess(Process.myPid())
                        exitProcess(0)
                    }

                    "Index" ->
                        when (action) {
                            "main" -> {
                                if (context is AppCompatActivity) {
                                    val intent = Intent(context, MainPageActivity::class.java)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                    context.startActivity(intent)
                                }
                                result = true
                            }

                            "logout" -> {
                                // type is passed only when present, otherwise null.
                                AppAccountManager.getInstance()
                                    .logout(null, if (JSON.has("type")) JSON.getInt("type") else null)
                                result = true
                            }

                            "share" -> {
                                // link_id is required; the copy URL arrives later through
                                // ShareUrlCallback.
                                CommonController.getCopyUrl(
                                    JSON.getInt("link_id"),
                                    onSuccess = ShareUrlCallback(context)
                                )
                                result = true
                            }
                        }

                    "Reg" ->
                        when (action) {
                            "authorization", "registration" -> {
                                // An authorized auto-registered user opens the registration tab
                                // with actback; anyone else gets the default authenticator screen.
                                // FLAG_ACTIVITY_CLEAR_TASK together with FLAG_ACTIVITY_NEW_TASK
                                // clears the target task before the activity starts.
                                i = if (AppAccountManager.getInstance().isAuth && SpacesApp.getInstance().user!!
                                        .isAutoreg
                                ) {
                                    Intent(SpacesApp.getInstance(), AuthenticatorActivity::class.java)
                                        .apply {
                                            putExtra("tab_id", AuthenticatorActivity.FRAGMENT_INDEX.REGISTRATION)
                                            putExtra("actback", true)
                                        }
                                } else {
                                    Intent(SpacesApp.getInstance(), AuthenticatorActivity::class.java)
                                }
                                if (JSON.has("authback")) {
                                    i.putExtra("authback", true)
                                }
                                extraFlags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                            }
                        }
                }
                // Shared start for branches that only prepared i; starting it counts as handled.
                if (i != null) {
                    // i is started from the application context, which requires
                    // FLAG_ACTIVITY_NEW_TASK. setFlags replaces any earlier flags before the extra
                    // flag in extraFlags is OR-ed in.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    i.addFlags(extraFlags)
                    SpacesApp.getInstance().startActivity(i)
                    result = true
                }
            } catch (e: JSONException) {
                // Any missing or mistyped required key ends the mapping with false.
                result = false
                e.toString()
            }
            return result
        }
    }
}
