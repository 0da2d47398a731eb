/*
 * Drives the app's web-page bridge and the native paths it leads to, end to end under Robolectric.
 * Each test opens a screen on a page served by StubServer, which StubHost makes the app's host at
 * start. It then feeds in prompts or system callbacks the way the platform would hand them. It
 * checks the visible effect: window flags, clipboard, toasts, started intents and player state.
 * Through server.state it also checks which API calls and reports reached the server. Asynchronous
 * effects are polled with waitFor, and timed UI work is driven by idling the main looper.
 */
package com.mt.app.spaces

import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.service.chooser.ChooserTarget
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.widget.SeekBar
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.mt.app.spaces.StubApp.open
import com.mt.app.spaces.StubApp.player
import com.mt.app.spaces.StubApp.page
import com.mt.app.spaces.StubApp.prompt
import com.mt.app.spaces.StubApp.clipboard
import com.mt.app.spaces.StubApp.server
import com.mt.app.spaces.StubApp.signIn
import com.mt.app.spaces.StubApp.texts
import com.mt.app.spaces.StubApp.views
import com.mt.app.spaces.StubApp.waitFor
import com.mt.app.spaces.activities.CopyLinkActivity
import com.mt.app.spaces.activities.DiaryActivity
import com.mt.app.spaces.activities.MainPageActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.activities.video_player.fragments.VideoGalleryFragment
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.notification.NotificationObject
import com.mt.app.spaces.views.index.MainPageTileView
import java.io.File
import java.time.Duration
import java.util.TimerTask
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

// The web view's bridge to the app: the page's prompts are handed to MainWebChromeClient as
// the WebView hands them (Robolectric's WebView runs no script), on a page of the server stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubHost::class])
class WebBridgeTest {
    /**
     * Read through ApplicationProvider on each use, so in the lazily loaded a12 test the first
     * read of app is what starts the application.
     */
    private val app: SpacesApp get() = ApplicationProvider.getApplicationContext()

    @Test
    fun a6_pagePromptsLockTheMenuAndRefreshGoFullscreenCopyOpenAPageAndClose() {
        val page = page("forum/topic/?id=5")

        prompt(page, "sidebar", """{"enable":false}""")
        // menuOpens lets the drawer animate through 30 drawn frames, so false here means the lock
        // held, not that the slide hadn't run yet.
        assertFalse(menuOpens(page))
        // The sidebar prompt also switches pull-to-refresh off. The next prompt turns only that
        // back on, so the two settings change independently.
        assertFalse(page.swipeRefreshLayout!!.isEnabled)
        prompt(page, "pullToRefresh", """{"enable":true}""")
        assertTrue(page.swipeRefreshLayout!!.isEnabled)

        prompt(page, "fullscreen", """{"enable":true}""")
        // Kotlin's infix and binds tighter than !=, so this tests the masked bit alone, whatever
        // other window flags are set.
        assertTrue(page.window.attributes.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS != 0)

        prompt(page, "copyToClipboard", """{"text":"https://${server.host()}/link/7/"}""")
        assertEquals("https://${server.host()}/link/7/", clipboard())
        assertEquals(app.getString(R.string.link_copied), ShadowToast.getTextOfLatestToast())

        // Unlike the other prompts, loadPage takes a bare address as its payload. It opens the
        // address as a new activity with a "url" extra instead of navigating this web view.
        prompt(page, "loadPage", "https://${server.host()}/forum/topic/?id=6")
        val next = shadowOf(page).nextStartedActivity
        assertEquals("https://${server.host()}/forum/topic/?id=6", next.getStringExtra("url"))

        // The log prompt has no result to give, so the page gets the empty string.
        assertEquals("", prompt(page, "log", "a line of the page's log"))
        prompt(page, "closeApp", "")
        assertTrue(page.isFinishing)
    }

    @Test
    fun a6_anUnknownPromptOrABrokenPayloadChangesNothingAndIsAnsweredEmpty() {
        val page = page("forum/topic/?id=5")

        // "{enable:" is not valid JSON. The parse failure must be swallowed and answered with ""
        // rather than thrown into the web view.
        assertEquals("", prompt(page, "sidebar", "{enable:"))
        assertEquals("", prompt(page, "noSuchCommand", """{"enable":false}"""))
        // Neither bad prompt touched the defaults: pull-to-refresh is still on and the menu still
        // opens.
        assertTrue(page.swipeRefreshLayout!!.isEnabled)
        assertTrue(menuOpens(page))
    }

    @Test
    fun a7_aFormsFileFieldGetsTheFileChosenInThePicker() {
        val page = page("diary/write/")
        var chosen: Array<Uri>? = null
        val form = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // Calls the chrome client as WebView does for a file field; the lambda is the
        // ValueCallback that receives the chosen URIs.
        shadowOf(page.webview).webChromeClient.onShowFileChooser(page.webview!!, { chosen = it }, form)

        // the system asks for the storage and camera permissions, and the user allows them
        val asked = shadowOf(page).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // An IntArray of zeros reports every requested permission as PERMISSION_GRANTED, which is
        // 0, letting the screen go on to start the picker.
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        val picker = shadowOf(page).nextStartedActivityForResult
        // The started intent is a wrapper whose inner EXTRA_INTENT keeps the field's accept type.
        assertEquals("image/*", picker.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)

        // Only the URI is passed back, so three arbitrary bytes are enough content.
        val photo = Uri.fromFile(File(app.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo))
        // The picker's single URI must reach the chooser callback as a one-element array.
        assertEquals(listOf(photo), chosen?.toList())
    }

    @Test
    fun a7_aFileThePageAsksForIsUploadedAndThePageGetsTheAnswer() {
        val page = page("diary/write/")
        prompt(page, "selectFile", "")
        val picker = shadowOf(page).nextStartedActivityForResult
        // An empty selectFile payload still opens a chooser.
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.action)

        // "Привет" is 6 characters but 12 bytes in UTF-8, so the size check below fails if the
        // upload counts characters instead of file bytes.
        val note = File(app.cacheDir, "note.txt").apply { writeText("Привет") }
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(note)))
        val told = "SpacesApp.onUpload("
        waitFor("the page told of the upload") { shadowOf(page.webview).lastEvaluatedJavascript?.startsWith(told) == true }
        // The result arrives as evaluated script "SpacesApp.onUpload(<json>);void(0);". Stripping
        // the prefix and suffix leaves the JSON answer.
        val answer = JSONObject(shadowOf(page.webview).lastEvaluatedJavascript.removePrefix(told).removeSuffix(");void(0);"))
        assertEquals(0, answer.getInt("code"))
        assertEquals("note.txt", answer.getString("name"))
        assertEquals(note.length(), answer.getLong("size"))
        // containsAll checks that both the upload-info call and the upload itself were made, but
        // not their order.
        assertTrue(server.state.requests.containsAll(listOf("files/getUploadInfo", "/upload/")))
    }

    @Test
    fun a8_aFileLinkOnThePageIsSavedToDownloadsWithItsNotification() {
        val page = page("forum/topic/?id=5")
        val file = "https://${server.host()}/f/1/clip.mp4" // tester's video, as the stand-in serves it

        // a tap on a link that the WebView can't show: it hands the address to its download listener
        shadowOf(page.webview).downloadListener.onDownloadStart(file, app.userAgent, "attachment", "video/mp4", 8)

        // The listener must enqueue exactly one DownloadManager request.
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals(file, request.uri.toString())
        // The saved file takes the link's last path segment as its name, and its notification
        // stays visible after completion.
        assertEquals("clip.mp4", request.destination.lastPathSegment)
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        // The request must carry a Cookie header containing sid=, so the download is made with the
        // app's session.
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.contains("sid=") })
        assertEquals(app.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun a9_thePagesPlaylistPlaysInTheNativePlayer() {
        val page = page("music/album/?id=3")
        val music = "https://${server.host()}/f/music"
        // the media service runs on the device's shadows, and knows the tracks' lengths
        player()
        // ShadowMediaPlayer can prepare only sources with registered info; each track gets 180 000
        // ms, three minutes, so a one-minute rewind is in range.
        for (n in 1..2) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("$music/$n.mp3"), ShadowMediaPlayer.MediaInfo(180_000, 0))

        prompt(page, "playlist", JSONObject().put("uniqId", 42).put("type", "const").put("playlist", JSONArray()
            .put(JSONObject().put("nid", 1).put("title", "Первая песня").put("artist", "friend").put("url", "$music/1.mp3"))).toString())
        // Inserting at index 1 places the second track after the first.
        prompt(page, "playlistInsert", JSONObject().put("at", 1).put("track",
            JSONObject().put("nid", 2).put("title", "Вторая песня").put("artist", "friend").put("url", "$music/2.mp3")).toString())
        // Playing track 1 of uniqId 42 selects the inserted second song (indexes start at 0), as
        // the title check confirms.
        prompt(page, "play", """{"uniqId":42,"track":1}""")

        val playerButton = page.findViewById<View>(R.id.player_button)
        // waitFor polls until the player button is shown and playback has started.
        waitFor("the player bar") { playerButton.isShown && AudioCenter.getInstance().isPlaying }
        assertEquals("Вторая песня", page.audioCenterExtendedView!!.findViewById<TextView>(R.id.title).text.toString())
        prompt(page, "rewind", """{"offset":60000}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the player reports its place as it plays
        // The rewind offset is 60 000 ms, and after one idled second the bar may show up to about
        // 62 000 ms of progress.
        assertTrue(page.audioCenterExtendedView!!.findViewById<SeekBar>(R.id.seekBar).progress in 60_000..62_000)
        prompt(page, "pause", "")
        assertFalse(AudioCenter.getInstance().isPlaying)
        // Pausing must stop playback and hide the player button too.
        assertFalse(playerButton.isShown)
    }

    @Test
    fun a10_aPagesVideoOpensInTheNativeGalleryOfItsOwnersVideos() {
        val page = page("files/view/?id=2")
        // Asks for the same file id as the page's own address.
        prompt(page, "nativeVideo", """{"id":2,"type":25,"dir":0}""")

        waitFor("the video gallery") { page.supportFragmentManager.fragments.any { it is VideoGalleryFragment && it.isVisible } }
        // The page is told through script that native playback took over.
        assertEquals("SpacesApp.onVideoPlay();void(0);", shadowOf(page.webview).lastEvaluatedJavascript)
        // trip.mp4, the second of tester's two videos, on the gallery's page
        assertTrue(texts(page).contains("trip.mp4"))
        assertFalse(texts(page).contains("clip.mp4"))
        assertTrue(server.state.requests.containsAll(listOf("files/getFilePage", "files/getFiles")))
    }

    @Test
    fun a11_aTappedNotificationOpensItsPageAndTellsTheServer() {
        signIn()
        val url = "https://${server.host()}/forum/topic/?id=9"
        // The 17 passed here is the number the server later receives in the androidNotificationGo
        // report.
        NotificationObject(app, "topic9", 17, "Новый ответ", "friend ответил в теме", "Новый ответ", url).send()

        // the notification's tap: the system starts what its content intent holds
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        // The tap is replayed by building MainActivity from the last intent saved in the
        // notification's content PendingIntent.
        val tapped = shadowOf(notification.contentIntent).savedIntents.last()
        val page = Robolectric.buildActivity(MainActivity::class.java, tapped).create().get()

        // The address must be loaded at creation, while the report to the server comes later and
        // is polled for.
        assertEquals(url, page.webview!!.url)
        waitFor("the server told of the tap") { server.state.reports.contains("androidNotificationGo 17") }
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON) // the site names its mirror before the app starts
    fun a12_theAppMovesToTheMirrorTheSiteNamesAndBackOnceThePrimaryAnswers() {
        val mirror = Const.SPACES.ANOTHER_HOST
        // With the mirror in the server's domain list, the site names it as the host to use.
        server.state.domains.add(mirror) // the primary is blocked
        try {
            // Touching app here starts the lazily loaded application only after the domain list is
            // set.
            app // the app's start asks the site which host to use
            // The move counts as done once the DOMAIN preference holds the mirror.
            waitFor("the move to the mirror") { app.sharedPreferences.getString(Const.PREFERENCES.DOMAIN, null) == mirror }
            assertEquals(mirror, Const.getHost())
            homeTilesLoad() // the site's calls go to the mirror, which this machine serves

            server.state.domains.clear()
            // Re-running onCreate with the list cleared shows that the stored preference, not the
            // site's answer, picks the starting host.
            app.onCreate() // a later start begins on the stored mirror
            assertEquals(mirror, Const.getHost())

            // thirty seconds on, the check timer asks the primary for its crossdomain.xml; as it answers, the app moves back
            timerTask()!!.run()
            assertEquals(Const.SPACES.HOST, Const.getHost())
            assertEquals(mirror, app.oldHost)
            homeTilesLoad()
        } finally {
            server.state.domains.clear()
            timerTask()?.cancel()
        }
    }

    @Test
    fun p3_aTopicsShareButtonOffersTheChooserWhoseCopyTargetCopiesTheLink() {
        signIn()
        val diary = open("https://${server.host()}/diary/index/", DiaryActivity::class.java)
        waitFor("the topic's row") { texts(diary).any { it.contains("Первая запись") } }

        // Several rows can carry a share button; only one that is shown can be clicked.
        views(diary.window.decorView, R.id.shared).first { it.isShown }.performClick()
        val chooser = shadowOf(diary).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val link = shared.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(link.startsWith("https://${server.host()}/diary/"))

        // the share sheet's "copy the link" target: the system starts it with the shared intent and the target's extras
        val copy = chooser.getParcelableArrayExtra(Intent.EXTRA_CHOOSER_TARGETS, ChooserTarget::class.java)!!.single()
        // Starts CopyLinkActivity as the system would, with the shared intent merged with the
        // target's component and extras.
        Robolectric.buildActivity(CopyLinkActivity::class.java,
            Intent(shared).setComponent(copy.componentName).putExtras(copy.intentExtras)).setup()
        // The copy and its toast are posted to the main looper, so it is idled first.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(link, clipboard())
        assertEquals(app.getString(R.string.link_copied), ShadowToast.getTextOfLatestToast())
        // Both actions must be reported, one for the share and one for the copy.
        waitFor("the share and the copy told to the server") { server.state.reports.containsAll(listOf("onAction 431", "onAction 430")) }
    }

    @Test
    fun p4_aSitesShareLinkCopiesTheObjectsLinkById() {
        signIn()
        val home = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()
        // A share link carries only link_id=7, and following it must copy the object's own address
        // rather than open a page.
        MainActivity.redirectOnClick(home, "https://${server.host()}/index/share/?link_id=7", 0, false)

        // The copy happens after the click returns, so the clipboard is polled.
        waitFor("the link on the clipboard") { clipboard() != null }
        assertEquals("https://${server.host()}/link/7/", clipboard())
        assertEquals(app.getString(R.string.link_copied), ShadowToast.getTextOfLatestToast())
    }


    /** The home screen shows the tiles it asks of the site's current host. */
    private fun homeTilesLoad() {
        val home = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()
        // Waits until at least one tile is shown; the label names the host in use, so a timeout
        // shows where the app was pointed.
        waitFor("the tiles from ${Const.getHost()}") { views<MainPageTileView>(home.window.decorView).isNotEmpty() }
    }

    /** The task that Const's timer runs every thirty seconds while the app is on a mirror. */
    private fun timerTask(): TimerTask? =
        Const::class.java.getDeclaredField("timerTask").apply { isAccessible = true }.get(null) as TimerTask?

    /** Whether the side menu slides open when the user asks for it (the drawer moves as the screen is drawn). */
    private fun menuOpens(page: MainActivity): Boolean {
        texts(page) // laid out at a phone's size
        page.openSideMenu()
        // Drawing the decor view frame by frame is what advances the drawer's slide in
        // Robolectric.
        val canvas = Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888))
        // Thirty 20 ms steps give the slide 600 ms of clock time, with a draw after each step.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            page.window.decorView.draw(canvas)
        }
        return page.sidebarOpened()
    }
}
