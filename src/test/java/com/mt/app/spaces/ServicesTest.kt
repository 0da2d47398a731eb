/*
 * Exercises the app's service screens against the shared test server: the files search, the shared
 * zone and adding a file to it, where banners sit, turning ads off, Play purchases and their
 * verification, Custom Tab and outside-link screens, app notices and a mini-game's WebView. Tests
 * seed server.state and start screens through the StubApp helpers and the search helper below.
 * They then poll with waitFor until texts, toasts or the server's request log show the result. For
 * the mini-game, three shadows replace parts of the WebView host. GameBridge captures the listener
 * the app registers as AndroidBridge, GameBridgeFeature reports that listener as supported, and
 * GameWebView records what the app posts. This lets page() feed messages in and tests read the
 * replies back.
 */
package com.mt.app.spaces

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebMessage
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.mt.app.spaces.StubApp.open
import com.mt.app.spaces.StubApp.page
import com.mt.app.spaces.StubApp.prompt
import com.mt.app.spaces.StubApp.server
import com.mt.app.spaces.StubApp.signIn
import com.mt.app.spaces.StubApp.texts
import com.mt.app.spaces.StubApp.views
import com.mt.app.spaces.StubApp.waitFor
import com.mt.app.spaces.StubApp.waitForCalls
import com.mt.app.spaces.activities.BillingActivity
import com.mt.app.spaces.activities.CustomTabActivity
import com.mt.app.spaces.activities.MainPageActivity
import com.mt.app.spaces.activities.MiniGamesActivity
import com.mt.app.spaces.activities.SharedZoneActivity
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.activities.search.fragments.SearchResultsFragment
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.controllers.SearchController
import com.mt.app.spaces.controllers.ServicesController
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.fragments.RedirectFragment
import com.mt.app.spaces.fragments.RulesFragment
import com.mt.app.spaces.models.app.AppInlineModel
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.files.dir.DirListItemView
import com.yandex.mobile.ads.banner.BannerAdView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import stubserver.AppApi

// The files search, the shared zone, ads, billing and the site's mini-games and apps.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubHost::class])
class ServicesTest {
    /**
     * A getter, so each access reads the current test's application context as SpacesApp.
     */
    private val app: SpacesApp get() = ApplicationProvider.getApplicationContext()

    /** The files search from its own start (a wrapped screen), as its caller opens it with a query. */
    private fun search(query: String): WrapActivity {
        // Under Robolectric, start only records the started intent. The next line takes that
        // intent from the application's shadow and builds the activity from it, so the screen gets
        // exactly the extras its caller set.
        WrapActivity.start(app, Bundle().apply { putString("query", query) }, SearchResultsFragment::class.java)
        return Robolectric.buildActivity(WrapActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    @Test
    fun k13_searchSuggestsNamesAndFindsTheZonesFiles() {
        signIn()
        // An empty query starts no search, as the next test checks, so the list begins with
        // nothing found.
        val screen = search("")
        val field = screen.findViewById<AutoCompleteTextView>(R.id.search)
        field.requestFocus()
        field.setText("Уч")
        // Two letters must yield exactly one suggestion, the file's name. The adapter is read
        // again after each looper run until it matches.
        waitFor("the suggestion") { field.adapter?.count == 1 && field.adapter.getItem(0) == "Учебник гитары" }

        field.setText("гитар")
        // The IME search action submits the field's text, as the keyboard's search key does.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        waitFor("the found file") { texts(screen).any { it.contains("Учебник гитары") } }
        assertTrue(texts(screen).contains("Музыка")) // the folder it lies in
    }

    @Test
    fun anEmptyQueryIsNotSearchedAndAnOutdatedTokenIsRenewed() {
        signIn()
        val screen = search("")
        waitForCalls()
        val field = screen.findViewById<AutoCompleteTextView>(R.id.search)
        // server.state.requests logs each path the server was asked. The same count after the
        // blank query shows that no search went out.
        val searches = server.state.requests.count { it == "files/search" }
        // Spaces only, so the query counts as empty.
        field.setText("  ")
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        waitForCalls()
        assertEquals(searches, server.state.requests.count { it == "files/search" })

        // Plants an outdated value in the controller's static token. The search below must still
        // find the file, so the app has to get a fresh token.
        SearchController.filesSearchToken = "old"
        field.setText("соната")
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        waitFor("the found file") { texts(screen).any { it.contains("Лунная соната") } }
    }

    @Test
    fun k14_theSharedZoneShowsAFoldersFoldersFilesAndRules() {
        signIn()
        // open() follows the link from a home screen and builds the SharedZoneActivity it starts.
        // list_id selects the folder shown.
        val zone = open("https://${server.host()}/sharedZone/list/?list_id=1", SharedZoneActivity::class.java)
        waitFor("the folder and the file") { texts(zone).containsAll(listOf("Классика", "Учебник гитары")) }

        // The row is picked by its shown text among all views under the window, then clicked as a
        // tap would be.
        views<DirListItemView>(zone.window.decorView).first { texts(it).contains("Классика") }.performClick()
        waitFor("the inner folder's file") { texts(zone).any { it.contains("Лунная соната") } }

        // isShown skips hidden buttons with the same text, so the click reaches the visible one.
        views<ButtonView>(zone.window.decorView).first { it.isShown && texts(it).contains("Правила") }.performClick()
        waitFor("the rules") {
            // The fragment manager holds the rules fragment under its class name. Its dialog's
            // text is polled until the rules line appears.
            val rules = zone.supportFragmentManager.findFragmentByTag(RulesFragment::class.java.name) as? RulesFragment
            rules?.dialog?.findViewById<TextView>(R.id.rules)?.text?.contains("только свои файлы") == true
        }
    }

    @Test
    fun k15_aPageAddsMyFileToTheSharedZone() {
        // page() signs in, follows the link to files/view and loads it in MainActivity's web view.
        val page = page("files/view/?id=1")
        // The page's prompt named go, carrying a SharedZone put command for file 1 into folder 2.
        prompt(page, "go", """{"name":"SharedZone","action":"put","file_id":1,"file_type":25,"dir_id":2}""")
        var asked: Intent? = null
        // addScreen consumes the intents it reads, so the first one found is kept and later polls
        // do not overwrite it with null.
        waitFor("the shared zone asked to add the file") { asked = asked ?: addScreen(page); asked != null }

        // The zone screen is built from the exact intent the page started for a result.
        val zone = Robolectric.buildActivity(SharedZoneActivity::class.java, asked).setup().get()
        waitFor("what to do, in the folder of the link") { texts(zone).containsAll(listOf("Выберите папку для файла", "Книги")) }
        views<ButtonView>(zone.window.decorView).first { texts(it).contains("Добавить файл сюда") }.performClick()
        waitFor("the shared zone closed") { zone.isFinishing }

        // ofUpload(1) finds the zone entry for upload 1. Its dir must equal the dir_id of 2 sent
        // in the prompt.
        assertEquals(2, server.state.zone.ofUpload(1)?.dir)
        assertEquals("Файл добавлен в общую зону", ShadowToast.getTextOfLatestToast())
        // Hands the zone's result back to the page as the system would, so the page's result
        // handling runs as well.
        shadowOf(page).receiveResult(asked, Activity.RESULT_OK, shadowOf(zone).resultIntent)
    }

    @Test
    fun anotherUsersFileMayNotGoIntoTheZone() {
        // The upload id of a zone file owned by the user friend, so the prompt names a file that
        // is not the signed-in user's.
        val friendsFile = server.state.zone.files.first { it.owner == server.state.user("friend")!!.id }.upload
        val page = page("files/view/?id=1")
        prompt(page, "go", """{"name":"SharedZone","action":"put","file_id":$friendsFile,"file_type":5,"dir_id":2}""")
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "В зону обмена можно добавить только свой файл" }
        // No SharedZoneActivity was started for a result: the refusal comes without opening the
        // zone.
        assertNull(addScreen(page))
    }

    /** The shared zone that a page started to add a file, if it did. */
    private fun addScreen(page: MainActivity): Intent? {
        // Drains the page's started-for-result intents one at a time, skipping other screens. It
        // returns the first SharedZoneActivity intent, or null once none are left.
        while (true) {
            val next = shadowOf(page).nextStartedActivityForResult?.intent ?: return null
            if (next.component?.className == SharedZoneActivity::class.java.name) return next
        }
    }

    @Test
    fun s1_searchResultsShowABannerAfterTheFourthFile() {
        signIn()
        val friend = server.state.user("friend")!!.id
        // Adds five files, Сборник задач 1 to 5, to folder 2 as friend's. Five is one more than
        // the four rows expected before the banner.
        for (n in 1..5) server.state.zone.add(2, friend, 5, 0, "Сборник задач $n", "pdf")
        val screen = search("Сборник задач")
        waitFor("five files") { texts(screen).count { it.startsWith("Сборник задач ") } == 5 }

        val list = views<RecyclerView>(screen.window.decorView).first { texts(it).contains("Сборник задач 1") }
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // Index of the first row holding a BannerAdView. The rows before it are checked for file
        // names.
        val banner = rows.indexOfFirst { views<BannerAdView>(it).isNotEmpty() }
        assertEquals(4, rows.subList(0, banner).count { texts(it).any { t -> t.startsWith("Сборник задач ") } })
        // The server must have received this request while the search screen was shown.
        assertTrue(server.state.requests.contains("ama1k3r/getYandexIdForApp"))
    }

    @Test
    fun aSharedZoneFolderShowsABannerAfterItsFourthRow() {
        signIn()
        val friend = server.state.user("friend")!!.id
        // Adds five files to folder 3. The folder already holds Лунная соната, which leads the
        // expected list below.
        for (n in 1..5) server.state.zone.add(3, friend, ObjectConst.TYPE.FILE, 0, "Этюд $n", "mp3")
        val zone = open("https://${server.host()}/sharedZone/list/?list_id=3", SharedZoneActivity::class.java)
        waitFor("the folder's files") { texts(zone).contains("Этюд 5") }

        val list = views<RecyclerView>(zone.window.decorView).first { texts(it).contains("Этюд 1") }
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        val banner = rows.indexOfFirst { views<BannerAdView>(it).isNotEmpty() }
        // subList up to banner + 1 includes the banner row. The filter keeps only file names, so
        // the old file and Этюд 1 to 3 precede the banner.
        assertEquals(listOf("Лунная соната", "Этюд 1", "Этюд 2", "Этюд 3"),
            rows.subList(0, banner + 1).flatMap { texts(it) }.filter { it == "Лунная соната" || it.startsWith("Этюд") })
    }

    @Test
    fun s2_adsTurnedOffLeaveTheSearchWithoutBanners() {
        signIn()
        val tester = server.state.user("tester")!!
        var done = false
        // adsOff answers through its callback. waitFor runs the looper until done is set.
        ServicesController.adsOff(7) { done = true }
        waitFor("ads turned off") { done }
        // The app's cached user now has advertising off.
        assertTrue(app.user!!.isReklamaOff)
        assertTrue(server.state.sent(tester).any { it.getInt("act") == 52 }) // the user's other devices hear it

        val friend = server.state.user("friend")!!.id
        for (n in 1..5) server.state.zone.add(2, friend, 5, 0, "Конспект $n", "pdf")
        val screen = search("Конспект")
        waitFor("five files") { texts(screen).count { it.startsWith("Конспект ") } == 5 }
        // Five rows would have reached the banner's place, yet no BannerAdView is present.
        assertTrue(views<BannerAdView>(screen.window.decorView).isEmpty())
    }

    @Test
    fun r1_aPurchasePaidOnPlayCreditsTheCoins() {
        signIn()
        val tester = server.state.user("tester")!!
        // Clears purchases stored as unverified, so the screen starts with none.
        app.sharedPreferences.edit().remove("unverified_purchases").commit()
        val coins = server.state.services.coins(tester)
        val billing = open("https://${server.host()}/services/billing/", BillingActivity::class.java)
        waitForCalls()
        assertFalse(server.state.requests.last() == "services/verifyAndroidPurchase") // Play hands in nothing: the screen stays unpaid
        assertEquals(coins, server.state.services.coins(tester))

        // Registers the token as paid for coins100 on the server, so verifying it succeeds.
        server.state.services.pay("r1-token", "coins100")
        // Calls the listener Play calls after a purchase, with an OK result and one purchase.
        billing.onPurchasesUpdated(paid, listOf(purchase("coins100", "r1-token")))
        waitFor("the coins credited") { server.state.services.coins(tester) == coins + 100 }
        // Crediting is checked on the server first. The app's stored unverified list must then
        // also be empty, and the warning hidden.
        waitFor("the purchase verified") { !ServicesController.haveUnverifiedPurchases() }
        assertFalse(billing.findViewById<View>(R.id.verify_warning).isShown)
    }

    @Test
    fun r2_retryVerifiesAStoredPurchase() {
        signIn()
        // Stores one purchase under the preference key the app reads, as a JSON array of product
        // and token.
        app.sharedPreferences.edit().putString("unverified_purchases", """[{"product":"coins50","token":"r2-token"}]""").commit()
        server.state.services.pay("r2-token", "coins50")
        val billing = open("https://${server.host()}/services/billing/", BillingActivity::class.java)
        // The stored entry makes the warning show as soon as the screen opens.
        assertTrue(billing.findViewById<View>(R.id.verify_warning).isShown)

        billing.findViewById<View>(R.id.retry).performClick()
        waitFor("verified") { ShadowToast.getTextOfLatestToast() == "Платёж подтверждён" }
        assertFalse(billing.findViewById<View>(R.id.verify_warning).isShown)
        assertFalse(ServicesController.haveUnverifiedPurchases())
    }

    @Test
    fun aPurchasePlayDoesNotKnowAsPaidStaysUnverified() {
        signIn()
        val billing = open("https://${server.host()}/services/billing/", BillingActivity::class.java)
        // forged-token was never registered with pay, so verification fails and the purchase stays
        // stored.
        billing.onPurchasesUpdated(paid, listOf(purchase("coins10", "forged-token")))
        waitFor("the warning") { billing.findViewById<View>(R.id.verify_warning).isShown }
        assertTrue(ServicesController.haveUnverifiedPurchases())

        billing.findViewById<View>(R.id.retry).performClick()
        waitFor("failed") { ShadowToast.getTextOfLatestToast() == "Не удалось подтвердить платёж" }
        // A failed retry keeps the purchase stored for another attempt.
        assertTrue(ServicesController.haveUnverifiedPurchases())
    }

    @Test
    fun r3_aCustomTabShowsTheSitesCartAndTheSitesRefreshClosesIt() {
        signIn()
        Robolectric.buildActivity(MainPageActivity::class.java).setup() // the start reads the site's domain
        waitForCalls()
        val url = "https://${server.host()}/services/cart/"
        // The tab screen gets the cart URL in its url extra.
        val controller = Robolectric.buildActivity(CustomTabActivity::class.java, Intent(app, CustomTabActivity::class.java).putExtra("url", url)).setup()
        val tab = controller.get()
        // The activity hands the URL straight to a browser, and that started intent is what is
        // checked.
        val browser = shadowOf(tab).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(url, browser.dataString)
        assertTrue(browser.hasExtra("android.support.customtabs.extra.SESSION")) // a Custom Tab, as the browser gets it

        Observation.instance.post(71, null, "", "cart-1") // the site refreshed the cart
        // The event makes the tab screen start itself with the refresh action. Delivering that
        // intent through newIntent makes it finish.
        val refresh = shadowOf(tab).nextStartedActivity
        assertEquals("CustomTabActivity.action_refresh", refresh.action)
        controller.newIntent(refresh)
        assertTrue(tab.isFinishing)
    }

    @Test
    fun t2_aLinkToAnotherSiteIsShownBeforeItOpens() {
        signIn()
        val home = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()
        // setupAndShow is static. The sheet is then found on the home screen's fragment manager by
        // its class name once its view exists.
        RedirectFragment.setupAndShow("https://news.example/today")
        var sheet: RedirectFragment? = null
        waitFor("the warning") { sheet = home.supportFragmentManager.findFragmentByTag(RedirectFragment::class.java.name) as? RedirectFragment; sheet?.view != null }
        assertTrue(texts(sheet!!.requireView()).any { it.contains("news.example") })

        sheet!!.requireView().findViewById<View>(R.id.go_button).performClick()
        val browser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://news.example/today", browser.dataString)
    }

    @Test
    fun aDeniedLinkIsNotOpened() {
        signIn()
        val home = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()
        RedirectFragment.setupAndShow("https://malware.example/")
        // Lets the app's calls and the main looper settle before checking that neither the sheet
        // nor a browser appeared.
        waitForCalls()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(home.supportFragmentManager.findFragmentByTag(RedirectFragment::class.java.name))
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun t3_anAppNoticeOpensTheGameAndClosesForGood() {
        signIn()
        val home = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()
        var widget: JSONObject? = null
        // Fetches api/app appPage synchronously. The widget object from the answer feeds the
        // notice model.
        ApiQuery.post(ApiQuery.getAction("api/app"), "appPage", ApiParams()).onSuccess { _, r -> widget = r.optJSONObject("widget") }.forceSync().execute()
        val view = AppInlineModel().apply { setAttributes(widget!!) }.display(home)
        assertEquals("Морской бой", view.findViewById<TextView>(R.id.app_title).text.toString())

        // Following the notice's appLink starts a screen whose url extra is the game's play page.
        MainActivity.redirectOnClick(view, widget!!.getString("appLink"))
        waitFor("the game's page") { shadowOf(app).nextStartedActivity?.getStringExtra("url")?.contains("app/play/") == true }

        view.findViewById<View>(R.id.remove).performClick()
        // Removing hides the view at once. The server then records the user in AppApi.closed.
        assertEquals(View.GONE, view.visibility)
        waitFor("the notice closed on the site") { server.state.user("tester")!!.id in AppApi.closed }
    }

    @Test
    @Config(shadows = [StubHost::class, ServicesTest.GameWebView::class, ServicesTest.GameBridge::class, ServicesTest.GameBridgeFeature::class],
        instrumentedPackages = ["androidx.webkit"])
    fun t1_aMiniGameTalksWithItsPageAndGoesToPictureInPictureWhenLeft() {
        signIn()
        GameWebView.posted.clear()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true) // a phone that has it
        Robolectric.buildActivity(MainPageActivity::class.java).setup() // the screen the game was started from
        // The game runs on a games. subdomain of the server's host, with any port dropped.
        val url = "https://games.${server.host().substringBefore(':')}/sea/"
        val invite = """{"room":"r-7","from":"friend"}"""
        // The token, base_url and the invite in data go in as the game screen's extras.
        val controller = Robolectric.buildActivity(MiniGamesActivity::class.java, Intent(app, MiniGamesActivity::class.java)
            .putExtra("url", url).putExtra("token", "game-token").putExtra("base_url", "https://${server.host()}/").putExtra("data", invite)).setup()
        val game = controller.get()
        val web = views<WebView>(game.window.decorView).single()
        assertEquals(url, shadowOf(web).lastLoadedUrl)

        // Finishing the page load triggers the app's first posts, the auth token and the invite,
        // each read back as JSON.
        shadowOf(web).webViewClient.onPageFinished(web, url) // the game's page has loaded
        val posted = GameWebView.posted.map { JSONObject(it) }
        assertEquals("game-token", posted.single { it.optString("type") == "AUTH_TOKEN" }.getString("token"))
        assertEquals("r-7", posted.single { it.optString("type") == "GAME_INVITE" }.getString("room"))

        // the page's messages through the AndroidBridge
        GameWebView.posted.clear()
        // posted was cleared above, so the single message is the reply to this token request.
        page(web, url, """{"type":"REQUEST_AUTH_TOKEN"}""")
        assertEquals("game-token", JSONObject(GameWebView.posted.single()).getString("token"))
        page(web, url, """{"type":"WEBVIEW_GAME_PREVIEW","statusCode":"PLAYING","title":"Морской бой","progressText":"Ход соперника"}""")
        assertTrue(views<TextView>(game.window.decorView).any { it.text == "Ход соперника" })
        // The same navigation from another origin is ignored: the screen does not go to
        // picture-in-picture.
        page(web, url, """{"type":"NAVIGATE_TO_URL","url":"/mail/"}""", "https://ads.example.org") // a frame of another site: not followed
        assertFalse(game.isInPictureInPictureMode)

        page(web, url, """{"type":"NAVIGATE_TO_URL","url":"/mail/"}""") // the game goes small, and the site's page opens
        assertTrue(game.isInPictureInPictureMode)
        game.onPictureInPictureModeChanged(true, game.resources.configuration) // as the system tells it
        waitFor("the site's page") { shadowOf(app).nextStartedActivity?.getStringExtra("url")?.contains("/mail/") == true }

        // Simulates the user leaving the screen, and the game stays in picture-in-picture.
        controller.userLeaving()
        assertTrue(game.isInPictureInPictureMode)

        // The page's close confirmation finishes the game screen.
        page(web, url, """{"type":"IFRAME_CLOSE_CONFIRMED"}""")
        assertTrue(game.isFinishing)
    }

    /** A message of the game's page (or of a frame of the given origin in it), as the page posts it through the AndroidBridge (window.AndroidBridge.postMessage). */
    private fun page(web: WebView, url: String, data: String, origin: String = Uri.parse(url).let { "${it.scheme}://${it.authority}" }) {
        // Wraps the data as the page forwards a frame's message: type IFRAME_MESSAGE, holding the
        // origin and the raw data.
        val message = """{"type":"IFRAME_MESSAGE","forwarded":{"origin":"$origin","data":$data}}"""
        // Calls the captured listener directly, as the main frame, with a reply proxy that drops
        // replies. The app's answers reach the test through postWebMessage instead.
        GameBridge.bridge!!.onPostMessage(web, WebMessageCompat(message), Uri.parse(url), true, object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) {}
        })
        // Runs the main looper so that work the app posted there is done before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The WebView's bridge for pages (the WebView host's WebMessageListener support, which Robolectric lacks): it keeps the app's listener. */
    @Implements(WebViewCompat::class, isInAndroidSdk = false)
    class GameBridge {
        companion object {
            /**
             * Set by each registration under the name AndroidBridge; registrations under other
             * names are ignored.
             */
            var bridge: WebViewCompat.WebMessageListener? = null

            @JvmStatic @Implementation
            fun addWebMessageListener(webView: WebView, jsObjectName: String, allowedOriginRules: Set<String>, listener: WebViewCompat.WebMessageListener) {
                if (jsObjectName == "AndroidBridge") bridge = listener
            }
        }
    }

    @Implements(WebViewFeature::class, isInAndroidSdk = false)
    class GameBridgeFeature {
        companion object {
            @JvmStatic @Implementation
            fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.WEB_MESSAGE_LISTENER
        }
    }

    /** The game's web view: what the app posts to the game's page (WebView.postWebMessage, which the page gets). */
    @Implements(WebView::class)
    class GameWebView : ShadowWebView() {
        @Implementation
        protected fun postWebMessage(message: WebMessage, targetOrigin: Uri) {
            // Records only the message text; the target origin is not kept.
            posted.add(message.data)
        }

        companion object {
            /**
             * Lives in the companion across tests, which is why the game test clears it before
             * use.
             */
            val posted = mutableListOf<String>()
        }
    }

    /** What Play hands the billing screen for a bought pack. */
    private val paid = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

    /**
     * The purchase JSON holds the product, the token and a purchaseState of 1; the signature is
     * empty.
     */
    private fun purchase(product: String, token: String) =
        Purchase("""{"productId":"$product","purchaseToken":"$token","purchaseState":1}""", "")

}
