/*
 * Connects the main WebView to the native app. It mirrors page load progress in the activity's
 * progress bar, opens a permission-checked picker for file inputs, and treats JavaScript prompt()
 * calls from site pages as a command channel. For a prompt, the message names the command and the
 * default value carries its JSON payload. Each command is passed to account, audio, window, upload
 * or video code, and some answer the page by evaluating SpacesApp callbacks in it. The activity is
 * held only weakly, so every access goes back through the reference.
 */
package com.mt.app.spaces.activities.main

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.SpacesApp.Companion.runUI
import com.mt.app.spaces.activities.main.MainActivity.Companion.transfer
import com.mt.app.spaces.activities.main.commands.UploadCommand
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.PermissionUtils
import com.mt.app.spaces.classes.SpacCookieManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery.Companion.cancelRequestsByTAG
import com.mt.app.spaces.classes.api.ApiQuery.Companion.getAction
import com.mt.app.spaces.classes.api.ApiQuery.Companion.post
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.controllers.FilesController.getFilePage
import com.mt.app.spaces.controllers.FilesController.getVideos
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.files.SiteTrackModel
import com.mt.app.spaces.models.files.VideoModel
import com.mt.app.spaces.models.files.attach.AttachModel.VideoAttachModel
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference

class MainWebChromeClient(activity: MainActivity) : WebChromeClient() {
    /**
     * Weak so this client does not keep the activity from being collected. After that, get()
     * returns null, which the ?. calls tolerate and the !! calls do not.
     */
    private val activity: WeakReference<MainActivity>

    init {
        this.activity = WeakReference(activity)
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        return super.onConsoleMessage(consoleMessage)
    }

    /**
     * Drives the activity's progress bar from WebView load progress, but only for pages that are
     * not app URLs.
     */
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        val tmpUri = activity.get()?.webview?.url?.let { Uri.parse(it) }
        // App-URL pages never show the bar; it is forced to GONE on every progress tick for them.
        if (tmpUri != null && Toolkit.isSpacesAppUrl(tmpUri)) {
            if (activity.get()?.progressBar != null) activity.get()?.progressBar!!.visibility = View.GONE
        } else {
            if (activity.get()?.progressBar != null) {
                // Example for an outside page: at 40 a hidden bar becomes visible with progress
                // 40; at 100 progress is set to 100 and the bar is hidden again in the same call.
                if (newProgress < 100 && activity.get()?.progressBar!!.visibility == View.GONE) {
                    activity.get()?.progressBar!!.visibility = View.VISIBLE
                }
                activity.get()?.progressBar!!.progress = newProgress
                if (newProgress == 100) activity.get()?.progressBar!!.visibility = View.GONE
            }
        }
    }

    /**
     * Builds a MIME filter from the input's accept types, then hands the picker and the callback
     * to UploadCommand behind a permission check.
     */
    override fun onShowFileChooser(view: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        val array = fileChooserParams.acceptTypes
        var result = StringBuilder()
        for (i in array.indices) {
            if (array[i] != null && array[i]!!.isNotEmpty()) {
                result.append(array[i]).append(";")
            }
        }
        if (result.isEmpty()) {
            result = StringBuilder("*/*")
        }
        // From API 33 the per-media READ_MEDIA_* permissions replace READ_EXTERNAL_STORAGE. Both
        // branches also ask for CAMERA and pass the same UploadCommand.
        if (Build.VERSION.SDK_INT >= 33) {
            PermissionUtils.doWithPermissionCheck(activity.get()!!, Const.PERMISSION_CASE.SELECT_FILE, listOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO", "android.permission.CAMERA"), UploadCommand(activity.get()!!, filePathCallback, result.toString(), "filesystem"))
        } else {
            PermissionUtils.doWithPermissionCheck(activity.get()!!, Const.PERMISSION_CASE.SELECT_FILE, listOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"), UploadCommand(activity.get()!!, filePathCallback, result.toString(), "filesystem"))
        }
        // Returning true means this client owns filePathCallback and must eventually answer it. That is
        // left to UploadCommand.
        return true
    }

    /**
     * Treats prompt() from app URLs as a bridge: message is the command name and defaultValue its
     * payload, usually JSON. Prompts from other URLs run no command and only get the empty confirm
     * at the end.
     */
    override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
        val uri = Uri.parse(url)
        if (Toolkit.isSpacesAppUrl(uri)) {
            // Unknown commands, and "log", match no branch. They fall through to the empty
            // confirm.
            when (message) {
                "init" -> {
                    try {
                        val t = JSONObject(defaultValue)
                        val nid = t.optInt("nid", 0)
                        // The page reports its logged-in user id, with 0 meaning no user. Only a
                        // mismatch with the app's account triggers a server session check. When
                        // the ids match, a nonzero id just refreshes the current user.
                        if (nid != AppAccountManager.getInstance().userId) {
                            if (nid != 0) {
                                val checkParams = ApiParams()
                                // The WebView's sid cookie is sent so the server checks the page's
                                // session; if the cookie is missing, the parameter is left out.
                                val sid = SpacCookieManager.getInstance().getWebViewCookie("sid")
                                if (sid != null) checkParams["sid"] = sid
                                post(getAction("api/session"), "check", checkParams)
                                        .onSuccess { _: Int, serverAnswer: JSONObject ->
                                            synchronized(AppAccountManager.getInstance()) {
                                                // The check answers asynchronously, so the returned
                                                // nid is compared to the page's nid again, and
                                                // userId is read again under the account manager
                                                // lock. If another answer signed the same user in
                                                // meanwhile, only the stored user JSON is refreshed
                                                // instead of signing in twice.
                                                val attrs = serverAnswer.getJSONObject("attributes")
                                                if (attrs.getInt("nid") == nid) {
                                                    if (nid != AppAccountManager.getInstance().userId) {
                                                        AppAccountManager.signAccount(attrs.getString("name"), null, attrs, true)
                                                        SpacesApp.getInstance().topPanelCounterModel.update()
                                                    } else
                                                        AppAccountManager.getInstance().setAccountUserJson(serverAnswer.getString("attributes"))
                                                }
                                            }
                                        }
                                        .onFailure { _, _ -> println("call onFailure()") }
                                        .execute()
                                // Runs right away, before the session check answers.
                                activity.get()!!.updateActionBar()
                            } else {
                                val checkParams = ApiParams()
                                val sid = SpacCookieManager.getInstance().getWebViewCookie("sid")
                                // In this branch a missing cookie is sent as an empty sid rather
                                // than being left out.
                                checkParams["sid"] = sid ?: ""
                                post(getAction("api/session"), "check", checkParams)
                                        .onSuccess { _: Int, _: JSONObject ->
                                            AppAccountManager.signOut(activity.get()!!, null, true)
                                            SpacesApp.getInstance().topPanelCounterModel.update()
                                        }
                                        .onFailure { _, _ -> println("call onFailure()") }
                                        .execute()
                            }
                        } else {
                            // Reached when the ids are equal, so when both are 0 nothing is
                            // refreshed.
                            if (nid != 0) {
                                SpacesApp.getInstance().user?.networkUpdate()
                            }
                        }
                        // Sent on every well-formed init, whatever the account outcome, to tell
                        // the page to hide its header and use the native music player.
                        val params = JSONObject()
                        params.put("hideHeader", 1)
                        params.put("nativeMusicPlayer", 1)
                        activity.get()!!.evaluateJS(null, "SpacesApp.onParams($params);void(0);")
                    } catch (e: JSONException) {
                        // malformed payload from the page is ignored
                    }
                }
                "log" -> {}
                "go" -> {
                    try {
                        val action = JSONObject(defaultValue)
                        // The only command that answers with its own value: "1" when transfer
                        // handled the action, otherwise empty. It returns at once so the prompt is
                        // not confirmed a second time below. On malformed JSON it falls through to
                        // the empty confirm instead.
                        result.confirm(if (transfer(activity.get()!!, action, url)) "1" else "")
                        return true
                    } catch (e: JSONException) {
                        // malformed payload from the page is ignored
                    }
                }
                "sidebar" -> try {
                    val sidebar = JSONObject(defaultValue)
                    // A missing "enable" counts as true. The same flag turns both the sidebar and
                    // swipe-to-reload on or off.
                    val enable = sidebar.optBoolean("enable", true)
                    activity.get()!!.sidebarEnable(enable)
                    activity.get()!!.swipeReloadEnable(enable)
                } catch (e: JSONException) {
                    // malformed payload from the page is ignored
                }
                "closeApp" -> activity.get()!!.finish()
                "pullToRefresh" -> {
                    try {
                        val pullToRefresh = JSONObject(defaultValue)
                        val enable = pullToRefresh.optBoolean("enable", true)
                        activity.get()!!.swipeReloadEnable(enable)
                    } catch (e: JSONException) {
                        // malformed payload from the page is ignored
                    }
                }
                "fullscreen" -> try {
                    val fs = JSONObject(defaultValue)
                    val enable = fs.optBoolean("enable", true)
                    val onlyHeader = fs.optBoolean("onlyHeader", false)
                    // With onlyHeader true, only the activity's own fullscreen mode changes; the
                    // system bars and the translucent status flag are left as they are.
                    if (enable) {
                        if (!onlyHeader) {
                            val decorView = activity.get()!!.window.decorView
                            val uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                            decorView.systemUiVisibility = uiOptions
                            activity.get()!!.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                        }
                        activity.get()!!.fullscreenEnable(true)
                    } else {
                        if (!onlyHeader) {
                            val decorView = activity.get()!!.window.decorView
                            // Resets every system UI visibility flag, not just the fullscreen one
                            // set above.
                            decorView.systemUiVisibility = 0
                            activity.get()!!.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                        }
                        activity.get()!!.fullscreenEnable(false)
                    }
                } catch (e: JSONException) {
                    // malformed payload from the page is ignored
                }
                "loadPage" -> {
                    // The raw defaultValue is the URL, not JSON. MainActivity is started with it
                    // as a RESTORE_INTENT.
                    val arguments = Bundle()
                    arguments.putString("url", defaultValue)
                    arguments.putInt("type", MainActivity.RESTORE_INTENT)
                    MainActivity.startMainActivity(activity.get()!!, arguments)
                }
                "playlist" -> try {
                    val playlistJson = JSONObject(defaultValue)
                    // The page playlist is set before onLoadWebViewPage is called. The "playlist"
                    // key is then removed from the JSON object after the model has been built from
                    // it.
                    AudioCenter.getInstance().setPagePlaylist(PlaylistModel(playlistJson))
                    playlistJson.remove("playlist")
                    AudioCenter.getInstance().onLoadWebViewPage()
                } catch (e: JSONException) {
                    // malformed payload from the page is ignored
                }
                "playlistInsert" -> try {
                    val jsonObject = JSONObject(defaultValue)
                    // "at" is the insert position in the page playlist. "track" is parsed into a
                    // SiteTrackModel. A missing key throws and is ignored.
                    AudioCenter.getInstance().addTrackToPagePlaylist(jsonObject.getInt("at"), SiteTrackModel(jsonObject.getJSONObject("track")))
                } catch (e: JSONException) {
                    // malformed payload from the page is ignored
                }
                "play" -> try {
                    val playlist = JSONObject(defaultValue)
                    // restoreNatural is called before play, and play takes the playlist's uniqId
                    // and the track index.
                    AudioCenter.getInstance().restoreNatural()
                    AudioCenter.getInstance().play(playlist.getInt("uniqId"), playlist.getInt("track"))
                } catch (e: JSONException) {
                    // malformed payload from the page is ignored
                }
                "pause" -> AudioCenter.getInstance().pause()
                "rewind" -> {
                    try {
                        val offset = JSONObject(defaultValue)
                        // Seeks the player by setting its position to the page's offset value.
                        AudioCenter.getInstance().position = offset.getInt("offset")
                    } catch (e: JSONException) {
                        // malformed payload from the page is ignored
                    }
                }
                "selectFile" -> {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.type = "*/*"
                    // A fresh UploadHandler with no callback and no filter is installed before the
                    // generic chooser is launched, so the selection is handled by it.
                    activity.get()?.let { it.setUploadHandler(UploadHandler(it, null, null)) }
                    activity.get()?.fileSelected?.launch(Intent.createChooser(intent, "Выбрать файл"))
                }
                "cancelUpload" -> {
                    cancelRequestsByTAG("UPLOAD", true)
                }
                "playVideo" -> {
                    try {
                        val jsonObj = JSONObject(defaultValue)
                        val src = jsonObj.getString("src")
                        val vIntent = Intent(Intent.ACTION_VIEW)
                        vIntent.setDataAndType(Uri.parse(src), "video/mp4")
                        // The page is told playback starts only when some app can open the URL as
                        // video/mp4. If none can, nothing happens and the prompt is still
                        // confirmed empty.
                        if (vIntent.resolveActivity(SpacesApp.getInstance().packageManager) != null) {
                            activity.get()?.evaluateJS(null,"SpacesApp.onVideoPlay();void(0);")
                            activity.get()?.videoShow?.launch(vIntent)
                        }
                    } catch (e: JSONException) {
                        // malformed payload from the page is ignored
                    }
                }
                "copyToClipboard" -> {
                    try {
                        val cbJson = JSONObject(defaultValue)
                        // The copy runs on the UI thread later, outside the outer try, so its
                        // getString needs its own JSONException catch.
                        SpacesApp.runUI {
                            try {
                                Toolkit.copyToClipboard(cbJson.getString("text"), SpacesApp.s(R.string.link_copied))
                            } catch (e: JSONException) {
                                // malformed payload from the page is ignored
                            }
                        }
                    } catch (e: JSONException) {
                        // malformed payload from the page is ignored
                    }
                }
                "nativeVideo" -> {
                    try {
                        val jsonObj = JSONObject(defaultValue)
                        val startedIndex = jsonObj.optInt("Sn", 0)
                        activity.get()?.let { localActivity ->
                            getFilePage(jsonObj.getInt("type"), url, {
                                val sliderModel = it.sliderModel
                                val params = sliderModel?.apiParams
                                if (sliderModel != null && params != null) {
                                    getVideos(params, sliderModel.index, { videoModels, startIndex, pageCount ->
                                        runUI {
                                            if (videoModels.isNotEmpty()) {
                                                // If the player's video is in the fetched list,
                                                // playback opens on the whole list. It uses
                                                // startIndex from getVideos and the slider's count
                                                // and apiParams, so more pages can be fetched.
                                                if (it.playerModel is VideoAttachModel && videoModels.indexOf((it.playerModel as VideoAttachModel).video!!) != -1) {
                                                    runUI {
                                                        startVideo(localActivity, (it.playerModel as VideoAttachModel).video!!, videoModels, startIndex,
                                                                it.sliderModel!!.count, it.sliderModel!!.apiParams)
                                                    }
                                                } else if (it.playerModel is VideoAttachModel && (it.playerModel as VideoAttachModel).video != null) {
                                                    // Otherwise it plays the single video as a one-item
                                                    // list at index 0 with a count of 1 and no fetch
                                                    // parameters.
                                                    startVideo(localActivity, (it.playerModel as VideoAttachModel).video!!, arrayListOf((it.playerModel as VideoAttachModel).video!!), 0, 1, null)
                                                } else {
                                                    activity.get()?.evaluateJS(null, "SpacesApp.onVideoFallback();void(0);")
                                                }
                                            } else {
                                                activity.get()?.evaluateJS(null, "SpacesApp.onVideoFallback();void(0);")
                                            }
                                        }
                                    })
                                } else {
                                    // Without a slider or its parameters there is no list to load,
                                    // so it plays the single video or falls back.
                                    runUI {
                                        activity.get()?.let { currentActivity ->
                                            if (it.playerModel is VideoAttachModel && (it.playerModel as VideoAttachModel).video != null) {
                                                startVideo(currentActivity, (it.playerModel as VideoAttachModel).video!!, arrayListOf((it.playerModel as VideoAttachModel).video!!), 0, 1, null)
                                            } else {
                                                activity.get()?.evaluateJS(null, "SpacesApp.onVideoFallback();void(0);")
                                            }
                                        }
                                    }
                                }
                            }, {
                                // Request parameters are copied from the page payload. "type"
                                // fills both Type and TyPes, and the optional L* and Sn fields
                                // default to 0.
                                val startParams = ApiParams()
                                startParams["IdS"] = jsonObj.getInt("id")
                                startParams["Type"] = jsonObj.getInt("type")
                                startParams["TyPes"] = jsonObj.getInt("type")
                                startParams["Dir"] = jsonObj.getInt("dir")
                                startParams["Lt"] = jsonObj.optInt("Lt", 0)
                                startParams["Li"] = jsonObj.optInt("Li", 0)
                                startParams["Lii"] = jsonObj.optInt("Lii", 0)
                                startParams["Sn"] = jsonObj.optInt("Sn", 0)
                                startParams["Single"] = 1
                                startParams["Mode"] = 6
                                // The answer to this request is not read: success and failure both
                                // send onVideoFallback on the UI thread.
                                post(getAction("api/files"), "getFiles", startParams)
                                        .onSuccess { _, _ ->
                                            runUI { activity.get()?.evaluateJS(null, "SpacesApp.onVideoFallback();void(0);") }
                                        }
                                        .onFailure { _, _ ->
                                            runUI { activity.get()?.evaluateJS(null, "SpacesApp.onVideoFallback();void(0);") }
                                        }
                                        .execute()
                            })
                        }
                    } catch (e: JSONException) {
                        // malformed payload from the page is ignored
                    }
                }
            }
        }
        // Every path except "go" ends here. The prompt is confirmed with an empty string and true
        // is returned, so the WebView shows no prompt dialog of its own.
        result.confirm("")
        return true
    }

    /**
     * Does nothing for a null video. Otherwise it tells the page playback is starting, then opens
     * the native player, with a null list passed as an empty one.
     */
    fun startVideo(localActivity: MainActivity, video: VideoModel?, items: ArrayList<VideoModel>?, startIndex: Int, pageCount: Int, fetchParams: ApiParams?) {
        if (video == null) return
        localActivity.evaluateJS(null, "SpacesApp.onVideoPlay();void(0);")
        localActivity.showVideo(items ?: ArrayList(), video, false, startIndex, pageCount, fetchParams)
    }
}
