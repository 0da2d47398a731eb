/*
 * Robolectric tests that drive the app's start screens against the test server reached through
 * StubApp and the StubHost shadow. They cover the first start's requests, the home tiles, a site
 * page in the web view, a link that maps to a native screen, the mail counter and the side menu.
 * Tests run in name order, so a1 meets the app's first start in this JVM. Started screens are read
 * from the shadow application's queue of started intents through nextStarted.
 */
package com.mt.app.spaces

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.mt.app.spaces.StubApp.server
import com.mt.app.spaces.StubApp.signIn
import com.mt.app.spaces.StubApp.waitFor
import com.mt.app.spaces.StubApp.views
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.activities.FriendsActivity
import com.mt.app.spaces.activities.MainPageActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.MenuItem
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.TopPanelCountersModel
import com.mt.app.spaces.views.index.MainPageTileView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

// The app's start and what a user reaches from it, against the server stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubHost::class])
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first test meets the app's first start in this JVM
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    private val app: SpacesApp get() = ApplicationProvider.getApplicationContext()

    @Test
    fun a1_startLoadsCommonLinksHeadsAndTheDomainList() {
        waitFor("the common links") { InfoModel.instance.lp == server.host() }
        waitFor("the start's requests") {
            // containsAll checks the three paths in any order and ignores any other requests the
            // server recorded.
            server.state.requests.containsAll(listOf("common/getCommonLinksInfo", "services/getUserHeadsConfig", "/"))
        }
    }

    @Test
    fun a2_launcherShowsTilesFromTheServerAndATapOpensItsScreen() {
        // The home screen is built with the launcher's own intent, so it gets the same intent a
        // launcher tap would give.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainPageActivity::class.java, launch).setup().get()
        waitFor("the tiles") { views<MainPageTileView>(activity.window.decorView).isNotEmpty() }

        val titles = views<MainPageTileView>(activity.window.decorView).map { it.findViewById<TextView>(R.id.title).text.toString() }
        // The titles are compared as an ordered list, so the server's tiles must come in exactly
        // this order.
        assertEquals(listOf("Друзья", "Дневник", "Чат", "Вход"), titles)
        // Drawn before the tap below, so the picture shows the home screen as first loaded.
        screenshot(activity.window.decorView, "home-screen.png")

        // The click goes to the first tile's R.id.all view, the tile listed first above, and the
        // friends screen is expected to open.
        views<MainPageTileView>(activity.window.decorView).first().findViewById<View>(R.id.all).performClick()
        // nextStarted keeps the last intent it found, so once the friends screen's intent has been
        // dequeued, later checks still see it.
        waitFor("the friends screen") { nextStarted()?.component?.className == FriendsActivity::class.java.name }
    }

    @Test
    fun a3_aSitePageOpensInTheWebViewWithTheAppsCookieAndUserAgent() {
        // Signing in first means the page's sid cookie should belong to a known user, checked at
        // the end.
        signIn()
        val home = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()
        val page = "https://${server.host()}/forum/topic/?id=5"
        MainActivity.redirectOnClick(home, page, 0, false)
        waitFor("the web view screen") { nextStarted()?.component?.className == MainActivity::class.java.name }

        // loaded at create; a resume before the page has loaded asks it to reload itself
        val webview = Robolectric.buildActivity(MainActivity::class.java, lastStarted).create().get().webview!!
        assertTrue(webview.url!!.startsWith("$page&Link_id=")) // our links carry the screen's link id
        assertTrue(webview.settings.userAgentString.endsWith(" SpacesApp/1.11.7"))
        // The sid in the cookie the web view sends for the page must map, on the server, to the
        // signed-in user.
        val sid = Regex("sid=([^;]+)").find(CookieManager.getInstance().getCookie(page))!!.groupValues[1]
        assertEquals("tester", server.state.userBySid(sid)?.name)
    }

    @Test
    fun a4_aTransferLinkOpensTheMatchingNativeScreen() {
        val activity = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()
        // The list number in the link's query is expected to reach the contacts screen as its
        // "list" extra.
        MainActivity.redirectOnClick(activity, "https://${server.host()}/mail/contact_list/?List=2", 0, false)

        waitFor("the mail screen") { nextStarted()?.component?.className == ContactsActivity::class.java.name }
        assertEquals(2, lastStarted!!.getIntExtra("list", 0))
    }

    @Test
    fun p5_topBarShowsTheUnreadMailCountOfTheServer() {
        signIn()
        // The counter is set on the server before the screen is built, so the screen's own load
        // must bring it in.
        server.state.users.getValue("tester").counters[TopPanelCountersModel.TYPE.MAIL] = 4
        val activity = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()

        waitFor("the mail counter") {
            // isShown passes over hidden views that share the counter's id.
            views(activity.window.decorView, R.id.mail_count).any { it.isShown && (it as TextView).text == "4" }
        }
    }

    @Test
    fun p6_sideMenuListsTheLinksOfSidebarGet() {
        signIn()
        val activity = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()
        // Opening the menu is what makes the sidebar links get loaded into its list.
        activity.openSideMenu()

        waitFor("the menu links") { menuTexts(activity).contains("Почта") }
        assertTrue(menuTexts(activity).containsAll(listOf("Почта", "Журнал", "Лента", "Друзья")))
    }

    private var lastStarted: Intent? = null

    /**
     * Takes at most one intent from the queue per call. An empty queue keeps the previous result,
     * so a screen found once is still returned later.
     */
    private fun nextStarted(): Intent? {
        shadowOf(app).nextStartedActivity?.let { lastStarted = it }
        return lastStarted
    }

    private fun menuTexts(activity: MainPageActivity): List<String> {
        // Returns an empty list while the menu or its adapter isn't there yet, so the waits that
        // use it keep trying instead of failing.
        val list = activity.findViewById<ListView>(R.id.menu_list) ?: return emptyList()
        val adapter = list.adapter ?: return emptyList()
        return (0 until adapter.count).mapNotNull { (adapter.getItem(it) as? MenuItem)?.text?.toString() }
    }

    /** The screen as a picture under target/, for the README's start command. */
    private fun screenshot(view: View, name: String) {
        // The view isn't on a real display, so it is measured and laid out at a fixed 1080 by 1920
        // pixels before being drawn into an ARGB bitmap and written as a full-quality PNG.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
