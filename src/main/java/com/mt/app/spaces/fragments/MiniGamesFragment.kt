/*
 * Runs a web-based mini game in a WebView inside a fragment and builds every view in code: a title
 * bar with exit and collapse buttons, a collapsed preview panel for picture-in-picture, and the
 * WebView. When the first page finishes loading, it posts the auth token, the theme and any
 * pending invite to the page with postWebMessage. It also injects a script that relays the page's
 * window message events back through the AndroidBridge listener that initWebview registers. Those
 * relayed messages drive closing, the collapsed preview, navigation and token re-sends. Closing is
 * a handshake: a close request is posted, and closeJob closes the game after a delay unless the
 * page confirms, cancels or extends it.
 */
package com.mt.app.spaces.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebMessage
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.MiniGamesActivity
import com.mt.app.spaces.activities.main.commands.UploadCommand
import com.mt.app.spaces.classes.AnimationTools
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.PermissionUtils
import com.mt.app.spaces.classes.SpacCookieManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.index.MainPageTitleView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the arguments "url", "token", "base_url" and "data". Every call back to the host goes
 * through a safe cast to MiniGamesActivity, so with any other host those actions do nothing.
 */
class MiniGamesFragment : Fragment() {
    private var exitButton: ButtonView? = null
    private var collapseButton: ButtonView? = null
    private var collapsedFrame: ConstraintLayout? = null
    private var collapsedGameLogo: CorneredImageView? = null
    private var collapsedStatusIcon: AppCompatImageView? = null
    private var collapsedText: TextView? = null
    private var collapsedTitle: TextView? = null
    private var webView: WebView? = null
    /**
     * The page loaded in the WebView. Its scheme plus authority is the target origin for outgoing
     * messages and the only origin the AndroidBridge listener accepts.
     */
    private var url: String? = null
    /**
     * Sent in AUTH_TOKEN messages. If it is blank, onCreateView builds no view at all.
     */
    private var token: String? = null
    private var baseUrl: String? = null
    /**
     * Invite JSON text waiting to be posted. It is cleared when taken, so each invite is posted at
     * most once.
     */
    private var inviteData: String? = null
    /**
     * Set on the first finished page load, so the startup messages and the proxy script run once
     * per fragment view. It also tells handleInviteData whether to post now or leave the invite
     * for onPageFinished.
     */
    private var authSent: Boolean = false
    /**
     * The pending delayed close. At most one exists at a time, because scheduleClose cancels the
     * previous job first.
     */
    private var closeJob: Job? = null

    /**
     * When true, only the collapsed frame shows and both title-bar buttons are hidden. When false
     * it is the reverse. The title view and the WebView keep their visibility in both cases, and
     * before onCreateView every call is a no-op.
     */
    fun onPiP(isInPiP: Boolean) {
        if (isInPiP) {
            collapsedFrame?.visibility = View.VISIBLE
            exitButton?.visibility = View.GONE
            collapseButton?.visibility = View.GONE
        } else {
            collapsedFrame?.visibility = View.GONE
            exitButton?.visibility = View.VISIBLE
            collapseButton?.visibility = View.VISIBLE
        }
    }

    /**
     * Restarts the close timer: any earlier timer is cancelled, and after delayMs the host closes
     * the game. Example: the exit click sets 1500 ms; if IFRAME_CLOSE_RECEIVED arrives 400 ms
     * later, a 15000 ms timer replaces it, so the close happens about 15.4 s after the click
     * unless it is confirmed or cancelled. The job lives in the view lifecycle scope, so it dies
     * with the view.
     */
    private fun scheduleClose(delayMs: Long) {
        closeJob?.cancel()
        closeJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(delayMs)
            // Makes sure the host call runs on the main thread whatever dispatcher resumes the
            // coroutine after the delay.
            withContext(Dispatchers.Main) {
                (activity as? MiniGamesActivity)?.closeMiniGame()
            }
        }
    }

    /**
     * Drops the pending close timer. With none pending it only resets the field.
     */
    private fun cancelClose() {
        closeJob?.cancel()
        closeJob = null
    }

    /**
     * Tears the WebView down in order: pause, stop loading, load about:blank to unload the page's
     * scripts and media, detach the chrome client and the parent, then destroy last, because a
     * destroyed WebView must not be touched again. Failures are logged, and the field is cleared
     * either way, so later webView?. calls become no-ops.
     */
    fun destroyGameWebView() {
        webView?.let { view ->
            try {
                view.onPause()
                view.stopLoading()
                view.loadUrl("about:blank")
                view.webChromeClient = null
                (view.parent as? ViewGroup)?.removeView(view)
                view.removeAllViews()
                view.destroy()
            } catch (e: Exception) {
                Log.e("MiniGamesFragment", "Failed to destroy mini game WebView", e)
            }
        }
        webView = null
    }

    /**
     * A blank or null argument clears any pending invite. A real one is posted at once if the
     * first page load already happened; otherwise onPageFinished posts it.
     */
    fun handleInviteData(data: String?) {
        inviteData = data?.takeIf { !it.isBlank() }
        // url is checked to be non-blank here, so the !! below cannot throw.
        if (authSent && !url.isNullOrBlank()) {
            postGameInvite(url!!)
        }
    }

    /**
     * The order matters: arguments are read first because initWebview needs url to compute the
     * allowed origin. The listener is registered before loadUrl, so the first page already sees
     * AndroidBridge.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        url = requireArguments().getString("url")
        token = requireArguments().getString("token")
        baseUrl = requireArguments().getString("base_url")
        inviteData = requireArguments().getString("data")?.takeIf { it.isNotBlank() }
        // With a null view, none of the view fields are ever set, and the methods that touch them
        // just skip their null-safe calls.
        if (url.isNullOrBlank() || token.isNullOrBlank()) return null

        val root = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Clips children, the WebView included, to the rounded outline of the cornered
            // background.
            clipToOutline = true
            background = SpacDrawableUtils.getCorneredRect(R.color.transparent, 10)
            orientation = LinearLayout.VERTICAL
        }

        val titleBar = FrameLayout(root.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        val titleView = MainPageTitleView(titleBar.context).apply {
            setup(SpacesApp.s(R.string.minigames), null)
        }
        titleBar.addView(titleView)

        exitButton = ButtonView(
            titleBar.context,
            SpacesApp.d(R.drawable.ic_remove_new),
            ""
        ).apply {
            setTextColorUno(R.color.inactive)
            background = SpacesApp.d(R.drawable.button_view_state_transparent)
            makeThin()
            // Asks the page to close with IFRAME_CLOSE and starts a 1.5 s fallback timer, so the
            // game closes even if the page never answers. The button shows a loading state
            // meanwhile; IFRAME_CLOSE_CANCELLED stops it.
            setOnClickListener {
                val closeMap = mapOf("type" to "IFRAME_CLOSE")
                postMessage(closeMap, url!!)
                scheduleClose(1500)
                loading(R.color.inactive)
            }
        }
        val exitButtonParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(Toolkit.dpToPx(12), 0, 0, 0)
            gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
        }
        titleBar.addView(exitButton, exitButtonParams)

        collapseButton = ButtonView(
            titleBar.context,
            SpacesApp.d(R.drawable.ic_collapse),
            ""
        ).apply {
            setTextColorUno(R.color.inactive)
            background = SpacesApp.d(R.drawable.button_view_state_transparent)
            makeThin()
            setOnClickListener {
                (activity as? MiniGamesActivity)?.enterPip()
            }
        }
        val collapseButtonParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(0, 0, Toolkit.dpToPx(12), 0)
            gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        }
        titleBar.addView(collapseButton, collapseButtonParams)

        root.addView(titleBar)

        // Inflated with root only for layout params and not attached (false), then added
        // explicitly. It stays hidden until onPiP(true).
        collapsedFrame = layoutInflater.inflate(
            R.layout.mini_games_collapsed_view,
            root,
            false
        ) as ConstraintLayout
        collapsedFrame?.visibility = View.GONE
        collapsedText = collapsedFrame?.findViewById<TextView>(R.id.collapsed_text)
        collapsedText?.text = SpacesApp.s(R.string.tap_to_open)
        collapsedTitle = collapsedFrame?.findViewById<TextView>(R.id.collapsed_title)
        collapsedGameLogo = collapsedFrame?.findViewById<CorneredImageView>(R.id.game_logo)
        collapsedStatusIcon = collapsedFrame?.findViewById<AppCompatImageView>(R.id.status_icon)
        root.addView(collapsedFrame)
        // A process-wide static switch: remote debugging of WebView contents is on only when the
        // app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(
            (requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )

        webView = WebView(requireContext())
        initWebview(webView!!) // webview options
        webView?.webChromeClient = object: WebChromeClient() {
            // Every console message goes to logcat under the tag JS at error level, whatever its
            // own level. Returning true suppresses the default logging.
            override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                Log.e("JS", cm.sourceId()+":"+cm.lineNumber()+" "+cm.message())
                return true
            }

            override fun onJsPrompt(
                view: WebView,
                url: String,
                message: String,
                defaultValue: String,
                result: JsPromptResult
            ): Boolean {
                // Any JavaScript prompt() is answered at once with an empty string and no dialog
                // is shown.
                result.confirm("")
                return true
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams): Boolean {
                var types = ""
                for (type in fileChooserParams.acceptTypes) {
                    if (type != null && type.isNotEmpty()) {
                        types += "${type};"
                    }
                }
                if (types.isEmpty()) {
                    types = "*/*"
                }
                // On API 33 and above it asks for the three media permissions plus CAMERA; below
                // that, READ_EXTERNAL_STORAGE plus CAMERA. Returning true tells WebView the
                // chooser is handled here, and filePathCallback is handed to UploadCommand.
                val hostActivity = (activity as? MiniGamesActivity)
                if (hostActivity != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        PermissionUtils.doWithPermissionCheck(
                            hostActivity,
                            1,
                            listOf(
                                Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_AUDIO,
                                Manifest.permission.READ_MEDIA_VIDEO,
                                Manifest.permission.CAMERA
                            ),
                            UploadCommand(hostActivity, filePathCallback, types, "filesystem")
                        )
                    } else {
                        PermissionUtils.doWithPermissionCheck(
                            hostActivity,
                            1,
                            listOf(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA
                            ),
                            UploadCommand(hostActivity, filePathCallback, types, "filesystem")
                        )
                    }
                }
                return true
            }
        }
        webView?.webViewClient = object : WebViewClient() {
            // The url parameter is the page that actually finished, so after a redirect its
            // origin, not the url field's, is the target of these first messages.
            override fun onPageFinished(view: WebView, url: String) {
                if (!authSent) {
                    authSent = true
                    postAuthToken(url)
                    postTheme(url)
                    postGameInvite(url)
                    // A window flag guards the script, so a second injection adds no second
                    // listener. Every window message event, including ones from embedded frames,
                    // is wrapped as IFRAME_MESSAGE with its origin and data and sent through
                    // AndroidBridge. Errors, such as data that JSON.stringify rejects, are
                    // swallowed, and nothing is relayed when AndroidBridge is absent.
                    val proxy = """
                        ( function() {
                          if (window.__androidProxyInstalled) return;
                          window.__androidProxyInstalled = true;

                          window.addEventListener('message', function(event) {
                            try {
                              if (!window.AndroidBridge || !window.AndroidBridge.postMessage) return;
                              window.AndroidBridge.postMessage(JSON.stringify({
                                type: "IFRAME_MESSAGE",
                                forwarded: {
                                  origin: event.origin,
                                  data: event.data
                                }
                              }));
                            } catch (e) {}
                          }, false);
                        } )();
                    """.trimIndent()
                    view.evaluateJavascript(proxy, null)
                }
            }
        }
        // Lets frames from other domains inside the game keep their cookies in this WebView.
        SpacCookieManager.getInstance().cookieManager.setAcceptThirdPartyCookies(webView, true)
        root.addView(webView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        webView?.loadUrl(url!!)
        return root
    }

    private fun postAuthToken(url: String) {
        // The mask isolates the night-mode bits. Only UI_MODE_NIGHT_YES gives "dark"; NO,
        // UNDEFINED and any other value give "light".
        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val theme = when (currentNightMode) {
            Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> "light"
            Configuration.UI_MODE_NIGHT_YES -> "dark"
            else -> "light"
        }
        // The token (empty if null) goes out with a fixed context, the theme and a fixed language.
        // The same message is re-sent whenever the page sends REQUEST_AUTH_TOKEN.
        postMessage(
            mapOf(
                "type" to "AUTH_TOKEN",
                "token" to (token ?: ""),
                "context" to "spaces",
                "theme" to theme,
                "lang" to "ru"
            ),
            url
        )
    }

    /**
     * Sends the same theme value on its own as USER_THEME. In the shown code it is posted only
     * from the first onPageFinished.
     */
    private fun postTheme(url: String) {
        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val theme = when (currentNightMode) {
            Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> "light"
            Configuration.UI_MODE_NIGHT_YES -> "dark"
            else -> "light"
        }
        postMessage(
            mapOf(
                "type" to "USER_THEME",
                "theme" to theme
            ),
            url
        )
    }

    /**
     * The invite is taken and cleared before parsing, so a malformed one is logged and dropped
     * rather than retried. Parsing fails, for example, when the text is a JSON array rather than
     * an object.
     */
    private fun postGameInvite(url: String) {
        val rawInvite = inviteData?.takeIf { it.isNotBlank() } ?: return
        inviteData = null
        try {
            val inviteJson = JSONObject(rawInvite)
            val payload = JSONObject()
            // Copies every top-level key of the invite unchanged, nested objects included.
            inviteJson.keys().forEach { key ->
                payload.put(key, inviteJson.opt(key))
            }
            // Set after the copy, so these override same-named invite keys. Example:
            // {"gameId":5,"type":"x"} becomes
            // {"gameId":5,"type":"GAME_INVITE","context":"spaces"}, and postMessage then adds
            // __origin.
            payload.put("type", "GAME_INVITE")
            payload.put("context", "spaces")
            postMessage(payload, url)
        } catch (e: Exception) {
            Log.e("MiniGamesFragment", "Failed to send game invite: $rawInvite", e)
        }
    }

    /**
     * Wraps a flat map into JSON plus an __origin field and posts it to the page.
     */
    private fun postMessage(messageData: Map<String, Any>, url: String) {
        val origin = url.toUri().let{ Uri.parse("${it.scheme}://${it.authority}") }
        val jsonData = JSONObject()
        // The Uri is written as its string form when the JSON is serialized. putOpt below would
        // skip a null value.
        jsonData.put("__origin", origin)
        for ((key, value) in messageData) {
            jsonData.putOpt(key, value)
        }
        webView?.postWebMessage(WebMessage(jsonData.toString()), origin)
    }

    /**
     * The JSON overload, used for invites.
     */
    private fun postMessage(messageData: JSONObject, url: String) {
        val origin = url.toUri().let{ Uri.parse("${it.scheme}://${it.authority}") }
        // Copies through a string round-trip, so adding __origin does not change the caller's
        // object.
        val jsonData = JSONObject(messageData.toString())
        jsonData.put("__origin", origin)
        webView?.postWebMessage(WebMessage(jsonData.toString()), origin)
    }

    /**
     * Locks file and content access, disables caching, enables DOM storage and JavaScript, and
     * sets the app's user agent. Three of the setters go through methodInvoke, which logs and
     * ignores failures. The AndroidBridge listener is registered only when the WebView supports
     * WEB_MESSAGE_LISTENER; otherwise no page messages are handled and the injected proxy finds no
     * bridge.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebview(gameView: WebView) {
        AppAccountManager.getInstance().addAuthCookieToStore()
        gameView.settings.run {
            allowFileAccess = false
            allowContentAccess = false
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            useWideViewPort = false
            setSupportZoom(false)
            builtInZoomControls = true
            displayZoomControls = false
            mediaPlaybackRequiresUserGesture = false
            userAgentString = SpacesApp.getInstance().userAgent
            methodInvoke(
                this,
                "setAllowUniversalAccessFromFileURLs",
                arrayOf<Any>(false)
            )
            methodInvoke(
                this,
                "setAllowFileAccessFromFileURLs",
                arrayOf<Any>(false)
            )
            methodInvoke(
                this,
                "setJavaScriptEnabled",
                arrayOf<Any>(true)
            )
        }
        gameView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        gameView.isScrollbarFadingEnabled = true // false для постоянного показа скроллов страницы
        // Computed the same way as in postMessage. Used as the allowed-origin rule, AndroidBridge
        // is injected only into frames of this origin, so frames from other origins can reach the
        // app only through the top frame's proxy.
        val origin = url!!.toUri().let { Uri.parse("${it.scheme}://${it.authority}") }.toString()
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(gameView, "AndroidBridge", setOf(origin),
                object : WebViewCompat.WebMessageListener {
                    override fun onPostMessage(
                        view: WebView,
                        message: WebMessageCompat,
                        sourceOrigin: Uri,
                        isMainFrame: Boolean,
                        replyProxy: JavaScriptReplyProxy
                    ) {
                        // Non-JSON data is dropped, and only IFRAME_MESSAGE envelopes are handled.
                        message.data?.let { data ->
                            val json = try {
                                JSONObject(data)
                            } catch (e: JSONException) {
                                return
                            }
                            // The forwarded event origin must equal the game origin, so a message
                            // posted by a window of another host is ignored even though the proxy
                            // relays it.
                            if (json.optString("type") == "IFRAME_MESSAGE") {
                                val envelopeData = json
                                    .optJSONObject("forwarded")
                                    ?.takeIf { it.optString("origin") == origin }
                                    ?.optJSONObject("data")
                                    ?: return
                                // Unknown inner types are ignored. IFRAME_CLOSE_RECEIVED swaps the
                                // 1.5 s fallback for a 15 s timer, giving the page time to confirm
                                // or cancel.
                                when (envelopeData.optString("type")) {
                                    "IFRAME_CLOSE_CONFIRMED" -> {
                                        // Confirmed: the timer is dropped and the game closes
                                        // immediately rather than waiting.
                                        cancelClose()
                                        (activity as? MiniGamesActivity)?.closeMiniGame()
                                    }
                                    "IFRAME_CLOSE_CANCELLED" -> {
                                        // Cancelled: the game stays open and the exit button
                                        // leaves its loading state, so it can be pressed again.
                                        cancelClose()
                                        exitButton?.stopLoading()
                                    }
                                    "IFRAME_CLOSE_RECEIVED" -> scheduleClose(15000)
                                    "WEBVIEW_GAME_PREVIEW" -> {
                                        // Updates the collapsed panel. The progress text is always
                                        // set, and becomes empty when the field is missing.
                                        collapsedText?.text = envelopeData.optString("progressText")
                                        val statusCode = envelopeData.optString("statusCode")
                                        // Assigned only in the non-IDLE branch, where it is used.
                                        val status: Drawable
                                        // IDLE hides the title, logo and status icon, stops the
                                        // blink and centres the text in the frame.
                                        if (statusCode == "IDLE") {
                                            collapsedTitle?.visibility = View.GONE
                                            collapsedGameLogo?.visibility = View.GONE
                                            collapsedStatusIcon?.visibility = View.GONE
                                            collapsedStatusIcon?.clearAnimation()
                                            collapsedText?.layoutParams = ConstraintLayout.LayoutParams(
                                                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                                ConstraintLayout.LayoutParams.WRAP_CONTENT
                                            ).apply {
                                                leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                                                rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                                                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                                                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                                            }
                                        } else {
                                            val imgUrl = envelopeData.optString("imageUrl")
                                            val title = envelopeData.optString("title")
                                            // Picks the icon by status, tinted with SRC_IN:
                                            // LOADING and JOINING use the action-bar icon colour,
                                            // PLAYING green, and any other value, empty or missing
                                            // included, the paid-play icon in green. mutate()
                                            // keeps the tint from spreading to other users of the
                                            // same drawable.
                                            status = when (statusCode) {
                                                "LOADING" -> SpacesApp.d(R.drawable.ic_game_state_loading).mutate().apply {
                                                    colorFilter = PorterDuffColorFilter(
                                                        SpacesApp.c(R.color.action_bar_icon),
                                                        PorterDuff.Mode.SRC_IN
                                                    )
                                                }
                                                "PLAYING" -> SpacesApp.d(R.drawable.ic_game_state_playing).mutate().apply {
                                                    colorFilter = PorterDuffColorFilter(
                                                        SpacesApp.c(R.color.standard_green),
                                                        PorterDuff.Mode.SRC_IN
                                                    )
                                                }
                                                "JOINING" -> SpacesApp.d(R.drawable.ic_game_state_joining).mutate().apply {
                                                    colorFilter = PorterDuffColorFilter(
                                                        SpacesApp.c(R.color.action_bar_icon),
                                                        PorterDuff.Mode.SRC_IN
                                                    )
                                                }
                                                else -> SpacesApp.d(R.drawable.ic_game_state_playing_paid).mutate().apply {
                                                    colorFilter = PorterDuffColorFilter(
                                                        SpacesApp.c(R.color.standard_green),
                                                        PorterDuff.Mode.SRC_IN
                                                    )
                                                }
                                            }
                                            collapsedStatusIcon?.setImageDrawable(status)
                                            // The blink restarts on every preview message.
                                            collapsedStatusIcon?.startAnimation(AnimationTools.blink())
                                            // Replacing the layout params wholesale drops the XML
                                            // constraints. The text now sits below the logo,
                                            // left-aligned, with 12 dp left and 2 dp top margins.
                                            collapsedText?.layoutParams = ConstraintLayout.LayoutParams(
                                                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                                ConstraintLayout.LayoutParams.WRAP_CONTENT
                                            ).apply {
                                                leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                                                topToBottom = R.id.game_logo
                                                setMargins(Toolkit.dpToPx(12), Toolkit.dpToPx(2),0,0)
                                            }
                                            collapsedTitle?.text = title
                                            collapsedGameLogo?.let { logo ->
                                                SpacesApp.loadPictureInView(imgUrl, logo)
                                            }
                                            collapsedTitle?.visibility = View.VISIBLE
                                            collapsedGameLogo?.visibility = View.VISIBLE
                                            collapsedStatusIcon?.visibility = View.VISIBLE
                                        }
                                    }
                                    
                                    "NAVIGATE_TO_URL" -> {
                                        // A missing url ends handling. Otherwise the URL goes to
                                        // the host's enterPipAndOpenInMain.
                                        val targetUrl = envelopeData.optString("url", null) ?: return
                                        (activity as? MiniGamesActivity)?.enterPipAndOpenInMain(
                                            targetUrl
                                        )
                                    }
                                    "REQUEST_AUTH_TOKEN" -> postAuthToken(url!!)
                                }
                            }
                        }
                    }
                })
        }
    }

    /**
     * Reflectively finds a public method with one primitive boolean parameter and calls it with
     * args, so it fits only one-boolean setters. Any failure, such as a missing method, is logged
     * under the tag ERROR and ignored.
     */
    private fun methodInvoke(obj: Any?, method: String, args: Array<Any>) {
        try {
            obj?.javaClass?.getMethod(
                method,
                Boolean::class.javaPrimitiveType
            )?.invoke(obj, *args)
        }
        catch (e: java.lang.Exception) {
            Log.e("ERROR", "invoke method $method $e")
        }
    }

    /**
     * Asks the decor view to dispatch window insets again when the fragment becomes visible.
     */
    override fun onStart() {
        super.onStart()
        activity?.window?.decorView?.let {
            ViewCompat.requestApplyInsets(it)
        }
    }

    /**
     * Re-requests insets after a configuration change such as rotation, when the layout is not
     * recreated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        activity?.window?.decorView?.let {
            ViewCompat.requestApplyInsets(it)
        }
    }

    /**
     * The WebView is torn down before super, while the view is still alive. The view fields are
     * then cleared so the fragment, which can outlive its view, holds none; url, token and
     * inviteData are kept.
     */
    override fun onDestroyView() {
        destroyGameWebView()
        super.onDestroyView()
        exitButton = null
        collapseButton = null
        collapsedFrame = null
        collapsedText = null
        collapsedGameLogo = null
        collapsedTitle = null
        collapsedStatusIcon = null
    }
}
