package com.mt.app.spaces

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.services.AudioService
import android.net.Uri
import android.webkit.JsPromptResult
import android.view.MenuItem
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.mt.app.spaces.fragments.TextareaFragment
import com.mt.app.spaces.views.containers.AttachmentsContainer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mt.app.spaces.activities.MainPageActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.Api
import stubserver.StubServer

/** What the tests share: the server stand-in the app talks to, and waiting for its answers. */
object StubApp {
    val server: StubServer get() = StubServer.running()

    /** Runs the main looper until the condition holds (answers arrive on OkHttp's threads). */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; the server was asked: ${server.state.requests}")
            Thread.sleep(20)
        }
    }

    /** Waits until the app's API calls in flight (the start's among them) are answered. */
    fun waitForCalls() = waitFor("the calls in flight") {
        val client = ApiQuery::class.java.getDeclaredField("client").apply { isAccessible = true }.get(null) as OkHttpClient
        client.dispatcher.runningCallsCount() == 0
    }

    /** Answers one method of the stand-in by another handler, which gets the method's own, while the block runs. */
    fun <T> answering(section: String, method: String, handler: (Api.Call, Api.Handler) -> JSONObject, block: () -> T): T {
        @Suppress("UNCHECKED_CAST")
        val handlers = StubServer::class.java.getDeclaredField("handlers").apply { isAccessible = true }.get(server) as MutableMap<String, Api.Handler>
        val own = handlers.getValue("$section/$method")
        server.handle(section, method) { handler(it, own) }
        try {
            return block()
        } finally {
            handlers["$section/$method"] = own
        }
    }

    /** Follows a site link from the home screen as a user's tap does, and starts the screen it opens. */
    fun <T : Activity> open(url: String, screen: Class<T>): T = Robolectric.buildActivity(screen, started(url, screen)).setup().get()

    /** What a site link followed from the home screen starts: the intent of the screen. */
    private fun started(url: String, screen: Class<out Activity>): Intent {
        val home = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()
        MainActivity.redirectOnClick(home, url, 0, false)
        var started: Intent? = null
        waitFor("${screen.simpleName} started") {
            shadowOf(home.application).nextStartedActivity?.let { if (it.component?.className == screen.name) started = it }
            started != null
        }
        return started!!
    }

    /** A site page in the app's web view, signed in: a tap on its link from the home screen, the page loaded from the stand-in. */
    fun page(path: String): MainActivity {
        signIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java, started("https://${server.host()}/$path", MainActivity::class.java)).create()
        val webview = controller.get().webview!!
        shadowOf(webview).webViewClient.onPageFinished(webview, webview.url!!)
        return controller.start().resume().visible().get()
    }

    /** The media service runs on the device's shadows: it binds as the system binds it; an earlier test's player (its
     *  binding and the app's player state, which statics hold) is let go, as a new process would start. */
    fun player() {
        val app = ApplicationProvider.getApplicationContext<SpacesApp>()
        PlaylistModel.stopService()
        AudioCenter::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioService::class.java),
            Robolectric.buildService(AudioService::class.java).create().get().onBind(Intent()))
    }

    /** The page's prompt(message, payload), as the WebView hands it to the chrome client; the answer it gets back. */
    fun prompt(page: MainActivity, message: String, payload: String): String? {
        var answer: String? = null
        val result = JsPromptResult { answer = (it as JsPromptResult).stringResult }
        val webview = page.webview!!
        shadowOf(webview).webChromeClient.onJsPrompt(webview, webview.url!!, message, payload, result)
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    /** Picks a file from the device through the form's attach menu, the system's document picker handing it back; waits for its upload. */
    fun attachFromDevice(screen: Activity, form: TextareaFragment, file: File) {
        form.requireView().findViewById<View>(R.id.btnAttach).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val popupList = popupWindows().flatMap { views<ListView>(it) }.first()
        val fileItem = (0 until popupList.adapter.count).first { (popupList.adapter.getItem(it) as MenuItem).itemId == R.id.file }
        popupList.performItemClick(null, fileItem, 0)
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val container = form.requireView().findViewById<AttachmentsContainer>(R.id.attachmentEditView)
        waitFor("the file uploaded") { container.attachments.singleOrNull()?.outerId ?: 0 > 0 && !container.isLoading }
    }

    /** The popup windows shown (menus, the emoji keyboard): the roots of their views. */
    fun popupWindows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val roots = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        return roots.filter { it.javaClass.name.contains("Popup") }
    }

    /** The views under a view (itself included) that are of a class. */
    inline fun <reified V : View> views(view: View): List<V> = allViews(view).filterIsInstance<V>()

    fun allViews(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()

    fun views(view: View, id: Int): List<View> = allViews(view).filter { it.id == id }

    /** The texts shown under a view. */
    fun texts(view: View): List<String> = views<TextView>(view).filter { it.isShown }.map { it.text.toString() }

    /** The texts on a screen, laid out at a phone's size so that lists bind their rows. */
    fun texts(activity: Activity): List<String> = texts(phoneSized(activity.window.decorView))

    /** Lays a window's root out at a phone's size. */
    private fun phoneSized(root: View): View = root.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /** The text on the device's clipboard. */
    fun clipboard(): String? = (ApplicationProvider.getApplicationContext<SpacesApp>().getSystemService(android.content.Context.CLIPBOARD_SERVICE)
        as android.content.ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()

    /** Where a view is in its window. */
    fun place(view: View): android.graphics.Rect = IntArray(2).let { view.getLocationInWindow(it); android.graphics.Rect(it[0], it[1], it[0] + view.width, it[1] + view.height) }

    /**
     * The texts that a user sees on a screen or dialog (its window's root), laid out at a phone's size: each shown with a
     * width and a height, and not under a view with a background that is drawn after it.
     */
    fun seen(root: View, vararg words: String) {
        val drawn = allViews(phoneSized(root)).filter { it.isShown }
        for (word in words) {
            val view = drawn.filterIsInstance<TextView>().firstOrNull { it.text.toString() == word } ?: throw AssertionError("'$word' is not shown")
            val box = place(view)
            assertTrue("'$word' is ${view.width}x${view.height}", view.width > 0 && view.height > 0)
            val over = drawn.drop(drawn.indexOf(view) + 1).firstOrNull {
                it.background != null && it.width > 0 && it.height > 0 && !allViews(it).contains(view) && place(it).contains(box.centerX(), box.centerY())
            }
            assertTrue("'$word' is under ${over?.javaClass?.simpleName}", over == null)
        }
    }

    /** Signs in as the login screen does: session/login, then the account. */
    fun signIn(login: String = "tester", password: String = "secret1") {
        var answer: JSONObject? = null
        ApiQuery.post(ApiQuery.getAction("api/session"), "login", ApiParams().put("login", login).put("password", password))
            .onSuccess { _, response -> answer = response }
            .forceSync()
            .execute()
        val attrs = answer!!.getJSONObject("attributes")
        AppAccountManager.signAccount(attrs.getString("name"), password, attrs, false)
    }

    /** Loads a site page as the app's WebView does (sharing its cookies, following redirects); gives the page's text. */
    fun load(url: String): String {
        val client = ApiQuery::class.java.getDeclaredField("client").apply { isAccessible = true }.get(null) as OkHttpClient
        return client.newCall(okhttp3.Request.Builder().url(url).build()).execute().use { it.body!!.string() }
    }
}
