/*
 * Robolectric tests of signing in, registering, restoring a password and signing out, each driven
 * through the app's screens against the test server held by StubApp. The tests seed the server's
 * state with users, phones, emails and failed-login counts, and read back its requests, sent
 * messages and sessions. Screens are opened the way the site's links open them, then filled and
 * clicked through helpers that pick the visible view of an id. Screens the app starts are found by
 * draining the shadow application's queue of started intents. The site's page speaks to the app
 * through prompt, which passes a JSON payload to the web view's chrome client.
 */
package com.mt.app.spaces

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PasswordCredential
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.phone.SmsRetrieverClient
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.StubApp.load
import com.mt.app.spaces.StubApp.open
import com.mt.app.spaces.StubApp.server
import com.mt.app.spaces.StubApp.signIn
import com.mt.app.spaces.StubApp.texts
import com.mt.app.spaces.StubApp.views
import com.mt.app.spaces.StubApp.waitFor
import com.mt.app.spaces.StubApp.waitForCalls
import com.mt.app.spaces.activities.AuthenticatorActivity
import com.mt.app.spaces.activities.JournalActivity
import com.mt.app.spaces.activities.MainPageActivity
import com.mt.app.spaces.activities.RestoreNickActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.api.ApiConst
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.services.GCMService
import com.mt.app.spaces.services.SpacFCMService
import com.mt.app.spaces.views.GlobalCaptchaView
import com.mt.app.spaces.views.LastDigitsView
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import java.security.Permission

// Sign-in, registration and the account against the server stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubHost::class])
class AuthTest {
    private val app: SpacesApp get() = ApplicationProvider.getApplicationContext()
    private val account get() = AppAccountManager.getInstance()

    @Test
    fun b1_aGuestLogsInWithEmailAndPasswordAfterAWrongOne() {
        val auth = loginScreen()
        type(auth, R.id.login, "tester@example.com")
        type(auth, R.id.password, "wrong")
        click(auth, R.id.submit)
        // The wrong password must show the server's message and keep the screen open, so the
        // second attempt happens on the same screen.
        waitFor("the server's error") { texts(auth).contains("Неверный логин или пароль") }
        assertFalse(auth.isFinishing)

        type(auth, R.id.password, "secret1")
        click(auth, R.id.submit)
        // Success is seen first through the app's user and then through the home screen being
        // among the started screens.
        waitFor("the login") { app.user?.name == "tester" }
        started(MainPageActivity::class.java)
    }

    @Test
    fun b1_aScreenThatNeedsAUserSendsAGuestToTheLoginScreen() {
        // A guest opening the journal screen is turned away during create: the activity finishes,
        // and the next screen started is the login one.
        val journal = Robolectric.buildActivity(JournalActivity::class.java).create().get()
        assertTrue(journal.isFinishing)
        assertEquals(AuthenticatorActivity::class.java.name, shadowOf(journal).nextStartedActivity.component!!.className)
    }

    @Test
    fun b2_aSavedPasswordPickedInTheProviderFillsTheFormAndLogsIn() {
        val auth = loginScreen()
        // what the credential provider hands back when the user picks a saved password
        auth.handleSignIn(GetCredentialResponse(PasswordCredential("friend", "secret2")))
        waitFor("the login") { account.isAuth }
        // The picked login ends up in the login field as well as in the signed-in account.
        assertEquals("friend", field(auth, R.id.login).text.toString())
        assertEquals("friend", app.user!!.name)
    }

    @Test
    fun b3_aValidSessionSkipsTheLoginScreen() {
        signIn()
        // With a valid session, opening the login screen without picking a tab forwards to home
        // and finishes the login screen.
        val auth = loginScreen(tab = null)
        started(MainPageActivity::class.java)
        assertTrue(auth.isFinishing)
        assertTrue(account.isAuth)
    }

    @Test
    fun b3_aSessionTheServerNoLongerKnowsClearsTheAccount() {
        signIn()
        // Ending every session of the user on the server makes the stored sid unknown. The login
        // screen's check then clears the account and keeps the screen open.
        server.state.signOutEverywhere(server.state.user("tester"))
        val auth = loginScreen(tab = null)
        waitFor("the account cleared") { !account.isAuth }
        assertFalse(auth.isFinishing)
    }

    @Test
    fun b6_aProvidersPageOpensInTheSiteAndItsSignInBecomesTheAccount() {
        // Accepting the rules up front keeps the rules dialog, which b4 has to click through, out
        // of the registration tab.
        app.acceptRules()
        val auth = loginScreen(tab = 1)
        // The provider buttons come from the getOAuthLinks request, so the button is clicked only
        // after that request was made and waitForCalls has returned.
        waitFor("the providers' links") { server.state.requests.contains("common/getOAuthLinks") }
        waitForCalls()
        click(auth, R.id.vk)
        // The click starts the site screen, built here from its intent; its web view is expected
        // to open the provider's path on the server.
        val site = Robolectric.buildActivity(MainActivity::class.java, started(MainActivity::class.java)).create().get()
        val webview = site.webview!!
        assertEquals("https://${server.host()}/oauth/vk/", webview.url)
        assertTrue(load(webview.url!!).contains("ВКонтакте"))

        // the user allows the sign-in on the provider's page; the web view follows it back to the site
        val allow = "https://${server.host()}/oauth/vk/allow/?login=ivan"
        // false means the web view loads the allow link itself rather than handing it to the app.
        assertFalse(shadowOf(webview).webViewClient.shouldOverrideUrlLoading(webview, allow))
        load(allow)
        // The page's init prompt carries the new user's id. The app must adopt that user as the
        // account and mark it as auto-registered.
        prompt(site, "init", JSONObject().put("nid", server.state.user("ivan").id))
        waitFor("the provider's account signed in") { app.user?.name == "ivan" }
        waitForCalls()
        assertTrue(app.user!!.isAutoreg)
    }

    @Test
    fun b7_theExitMenuOpensTheSiteAsAGuest() {
        val auth = loginScreen()
        shadowOf(auth).clickMenuItem(R.id.exit) // a phone's screen this small has the menu item for the button

        started(MainPageActivity::class.java)
        assertFalse(account.isAuth)
    }

    @Test
    fun b4_registeringWithAnEmailSendsThePasswordThereAndFillsTheLoginTab() {
        val auth = loginScreen(tab = 1)
        type(auth, R.id.editLogin, "new@example.com")
        click(auth, R.id.btnRegister)
        // Without accepted rules, registering first shows the rules dialog, and its positive
        // button sends the registration.
        val rules = dialog("the rules") { it.contains("Правила сайта") }
        rules.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        dialog("the registration's answer") { it == "Пароль отправлен на e-mail new@example.com" }
        // The answer dialog names the address the password was sent to, and the same address is
        // copied into the login tab's field.
        assertEquals("new@example.com", field(auth, R.id.login).text.toString())
        assertTrue(server.state.lastSent("new@example.com")!!.contains("Parol: "))
    }

    @Test
    fun b5_aPhoneConfirmedByACallGetsItsPasswordAndLogsIn() {
        app.acceptRules()
        val auth = loginScreen(tab = 1)
        // A phone number leads to confirmation by a call: the screen shows the number to call, and
        // the phone-register button finishes the registration and signs in.
        type(auth, R.id.editLogin, "+79005550101")
        click(auth, R.id.btnRegister)
        waitFor("the call's instructions") { texts(auth).any { it.startsWith("Позвоните на номер +74950001122") } }

        click(auth, R.id.btnPhoneRegister)
        waitFor("the login") { account.isAuth }
        assertEquals("+79005550101", app.user!!.name)
        assertEquals("+79005550101", field(auth, R.id.login).text.toString())
    }

    @Test
    @Config(shadows = [StubHost::class, PlayServicesSmsRetriever::class], instrumentedPackages = ["com.google.android.gms.auth.api.phone"])
    fun b5_thePasswordSmsThatTheRetrieverReadsLogsIn() {
        app.acceptRules()
        val auth = loginScreen(tab = 1)
        type(auth, R.id.editLogin, "+79005550202")
        click(auth, R.id.btnRegister)
        dialog("the registration's answer") { it == "Пароль отправлен на телефон +79005550202" }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // what Play services broadcasts when the SMS that the server sent arrives
        app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, server.state.lastSent("+79005550202")))
        // The broadcast must reach the screen's receiver, which reports the received password in a
        // dialog; its positive button logs in.
        dialog("the password received") { it == app.getString(R.string.registration_pass_received) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the login") { account.isAuth }
        assertEquals("+79005550202", app.user!!.name)
    }

    @Test
    fun b8_anAutoRegisteredAccountIsSavedWithAnEmailConfirmedOnTheSite() {
        app.acceptRules()
        // An auto-registered user is signed in and then sent to the registration link, where the
        // screen offers only one tab.
        server.state.addUser("quick", "pw-3").autoreg = true
        signIn("quick", "pw-3")
        val auth = open("https://${server.host()}/reg/registration/", AuthenticatorActivity::class.java)
        waitFor("the site's words asked for") { server.state.requests.contains("common/getActText") }
        assertEquals(1, views<TabLayout>(auth.window.decorView).first().tabCount)

        type(auth, R.id.editLogin, "quick@example.com")
        click(auth, R.id.btnRegister)
        // Registering the email opens the site's confirmation page, with the contact and a CK
        // parameter in its URL.
        val confirm = started(MainActivity::class.java).getStringExtra("url")!!
        assertTrue(confirm.startsWith("https://${server.host()}/reg/confirm/?contact=quick@example.com&CK="))
        // the confirmation page in the site, answered with the code that came by mail
        load(confirm + "&code=" + server.state.lastSent("quick@example.com")!!.substringAfter("Код подтверждения: "))
        // Confirming with the mailed code sets the user's email on the server and clears the
        // auto-registered flag.
        assertEquals("quick@example.com", server.state.user("quick").email)
        assertFalse(server.state.user("quick").autoreg)
    }

    @Test
    fun b9_aForgottenPasswordIsRestoredWithTheMailedCodeAndLogsIn() {
        // The account needs an email for the restore code to be mailed to.
        server.state.addUser("forgetful", "lost").email = "forgetful@example.com"
        val auth = loginScreen()
        click(auth, R.id.restore)
        val request = started(RestoreNickActivity::class.java)
        // RestoreNickActivity is built from the intent the login screen started, so its result can
        // be handed back to the login screen below.
        val restore = Robolectric.buildActivity(RestoreNickActivity::class.java, request).setup().get()

        // Three steps share one next button: the contact, sending the code, then the mailed code.
        // Each wait confirms the step changed before the next click.
        type(restore, R.id.contact, "forgetful@example.com")
        click(restore, R.id.next)
        waitFor("the send step") { texts(restore).contains(app.getString(R.string.restore_send_code)) }
        click(restore, R.id.next)
        waitFor("the code step") { texts(restore).contains(app.getString(R.string.restore_confirm)) }
        type(restore, R.id.code, server.state.lastSent("forgetful@example.com")!!.substringAfter("Код восстановления: "))
        click(restore, R.id.next)
        waitFor("the restore screen closed") { restore.isFinishing }

        // The restore screen's result code and intent are delivered to the login screen by hand.
        // That delivery signs the user in and opens the password settings page.
        shadowOf(auth).receiveResult(request, shadowOf(restore).resultCode, shadowOf(restore).resultIntent)
        val site = started(MainActivity::class.java)
        assertTrue(site.getStringExtra("url")!!.endsWith("settings/password/?Daopv=1"))
        assertEquals("forgetful", app.user!!.name)
    }

    @Test
    fun b10_theSitesLogoutLinkEndsTheSessionAndShowsTheGuestHome() {
        signIn()
        // The sid is kept before logging out, to check afterwards that the server no longer maps
        // it to a user.
        val sid = app.sid
        val home = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()
        // The logout link is followed from the home screen, and a fresh home screen for the guest
        // is expected to start.
        MainActivity.redirectOnClick(home, "https://${server.host()}/index/logout/", 0, false)
        started(MainPageActivity::class.java)
        assertFalse(account.isAuth)
        assertEquals(null, server.state.userBySid(sid))
    }

    @Test
    fun b10_aLogoutPushSignsOut() {
        signIn()
        // A home screen exists before the push arrives; after it, a new home screen start is
        // expected.
        Robolectric.buildActivity(MainPageActivity::class.java).setup()
        // the data message of a logout on every device, as the push worker hands it on
        GCMService.onMessage(app, ApiConst.API_ACT.LOGOUT, JSONObject().put("act", ApiConst.API_ACT.LOGOUT).put("_e_tag", System.nanoTime()).put("data", JSONObject().put("all", 1)), true)
        started(MainPageActivity::class.java)
        assertFalse(account.isAuth)
    }

    @Test
    fun b10_theLogoutBroadcastSignsOut() {
        signIn()
        Robolectric.buildActivity(MainPageActivity::class.java).setup()
        // The broadcast names a receiver permission, so only receivers holding that permission get
        // it.
        app.sendBroadcast(Intent(app.packageName + ".LOGOUT"), "com.mtgroup.app.spac.permission.ACCESS_DATA")
        started(MainPageActivity::class.java)
        assertFalse(account.isAuth)
    }

    @Test
    fun b10_aSessionEndedElsewhereSignsOutAtTheNextCall() {
        signIn()
        // Nothing happens on the login screen here: the home screen's own first call finds the sid
        // unknown, clears the account and reloads for a guest, whose tiles include the login tile.
        server.state.signOutEverywhere(server.state.user("tester"))
        val home = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()
        waitFor("the account cleared") { !account.isAuth }
        waitFor("the guest's tiles") { texts(home).contains("Вход") }
    }

    @Test
    fun b11_afterWrongPasswordsTheLastDigitsOfTheCallingNumberLetTheLoginThrough() {
        // Three failed logins on an account with a phone make the server ask for the last digits
        // of the number that calls the user.
        server.state.addUser("careful", "pw-1").apply { phone = "+79001112233"; failedLogins = 3 }
        val auth = loginScreen()
        type(auth, R.id.login, "careful")
        type(auth, R.id.password, "pw-1")
        click(auth, R.id.submit)
        waitFor("the last digits form") { views<LastDigitsView>(auth.window.decorView).isNotEmpty() }
        assertTrue(texts(auth).any { it.contains("+79001112233") })

        val call = server.state.lastSent("+79001112233")!! // the call the phone gets
        // The server records the call as a sent message, and its last four characters are the
        // digits to enter.
        type(auth, R.id.last_digits, call.takeLast(4))
        click(auth, R.id.enter_button)
        waitFor("the login") { app.user?.name == "careful" }
        started(MainPageActivity::class.java)
    }

    @Test
    fun b11_aGlobalCaptchaAnsweredLetsTheLoginThrough() {
        // Without a phone, the same failed-login count leads to a captcha instead.
        server.state.addUser("hasty", "pw-2").failedLogins = 3
        val auth = loginScreen()
        type(auth, R.id.login, "hasty")
        type(auth, R.id.password, "pw-2")
        click(auth, R.id.submit)
        waitFor("the captcha form") { views<GlobalCaptchaView>(auth.window.decorView).isNotEmpty() }

        // The server's delivered list holds what it served; the captcha entry carries its answer
        // after ".png: ".
        val picture = server.state.delivered.last { it.contains("/captcha/") } // what the picture shows
        type(auth, R.id.enter_captcha, picture.substringAfter(".png: "))
        click(auth, R.id.enter_button)
        waitFor("the login") { app.user?.name == "hasty" }
        started(MainPageActivity::class.java)
    }

    @Test
    fun b13_aNewPushTokenReachesTheServer() {
        signIn()
        // The service is built and handed the new token directly, the way the messaging library
        // would.
        Robolectric.buildService(SpacFCMService::class.java).create().get().onNewToken("push-token-1")
        waitFor("the key on the server") { server.state.user("tester").pushKey == "push-token-1" }
    }

    @Test
    fun a5_thePagesUserIsReconciledWithTheAccount() {
        signIn()
        // The site screen opens on the page given in its url extra.
        val site = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("url", "https://${server.host()}/mail/"))
            .create().get()
        // An init prompt whose nid matches the account leaves the app's user as it is.
        prompt(site, "init", JSONObject().put("nid", account.userId))
        waitForCalls()
        assertEquals("tester", app.user!!.name)

        // friend logs in on a page of the site: the web view's session becomes friend's
        ApiQuery.post(ApiQuery.getAction("api/session"), "login", ApiParams().put("login", "friend").put("password", "secret2")).forceSync().execute()
        // The page now reports the other user's id, and the app must switch the account to that
        // user.
        prompt(site, "init", JSONObject().put("nid", server.state.user("friend").id))
        waitFor("the account switched") { app.user?.name == "friend" }
        waitForCalls()

        // and logs out there
        ApiQuery.post(ApiQuery.getAction("api/session"), "logout", ApiParams()).forceSync().execute()
        // A nid of 0 from the page means a guest, which signs the app's account out.
        prompt(site, "init", JSONObject().put("nid", 0))
        waitFor("the account signed out") { !account.isAuth }
    }

    @Test
    fun a13_theSitesExitLinkClosesTheApp() {
        val home = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()
        var exitStatus: Int? = null
        // The previous manager is kept so finally can restore it. checkPermission allows
        // everything else, so only exit is intercepted.
        val system = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() { // keeps the tests' JVM when the app exits its process
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                exitStatus = status
                throw SecurityException("the app exited")
            }
        })
        try {
            // The SecurityException from checkExit may come up through this call or the wait, and
            // the catch below drops it as expected.
            MainActivity.redirectOnClick(home, "https://${server.host()}/logoutApp/exit/", 0, false)
            waitFor("the app's exit") { exitStatus != null }
        } catch (e: SecurityException) {
        } finally {
            System.setSecurityManager(system)
        }
        // Exit code 0, a killed process and a finishing home screen together show that the exit
        // link ran the app's full exit path.
        assertEquals(0, exitStatus)
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
        assertTrue(home.isFinishing)
    }

    @Test
    fun anEmptyNickOrPasswordIsNotSent() {
        val auth = loginScreen()
        type(auth, R.id.login, "tester")
        // The request count before the click marks where to look for a login request that must not
        // appear.
        val asked = server.state.requests.size
        click(auth, R.id.submit)
        assertTrue(texts(auth).contains(app.getString(R.string.enter_login_and_password)))
        assertFalse(server.state.requests.drop(asked).contains("session/login"))
    }

    @Test
    fun aContactThatIsTakenOrNoPhoneIsShownOnTheRegistrationForm() {
        app.acceptRules()
        val auth = loginScreen(tab = 1)
        // A contact that is neither an email nor a valid phone gets an error on the field itself.
        type(auth, R.id.editLogin, "12ab")
        click(auth, R.id.btnRegister)
        waitFor("the field's error") { field(auth, R.id.editLogin).error?.toString() == "Неверный номер телефона" }

        type(auth, R.id.editLogin, "tester@example.com")
        click(auth, R.id.btnRegister)
        // An already registered contact switches the form to a stage that says so and hides the
        // contact field.
        waitFor("the already registered stage") { texts(auth).any { it.startsWith("Этот контакт уже зарегистрирован") } }
        assertFalse(field(auth, R.id.editLogin).isShown)
    }

    @Test
    fun aWrongRestoreCodeOrSecurityAnswerKeepsTheForm() {
        server.state.addUser("unlucky", "pw-4").apply { email = "unlucky@example.com"; phone = "+79003334455"; failedLogins = 3 }
        val restore = Robolectric.buildActivity(RestoreNickActivity::class.java).setup().get()
        type(restore, R.id.contact, "unlucky@example.com")
        click(restore, R.id.next)
        waitFor("the send step") { texts(restore).contains(app.getString(R.string.restore_send_code)) }
        click(restore, R.id.next)
        waitFor("the code step") { texts(restore).contains(app.getString(R.string.restore_confirm)) }
        // A code the server didn't send is refused, and the restore screen stays open.
        type(restore, R.id.code, "000000")
        click(restore, R.id.next)
        waitFor("the code's error") { texts(restore).contains("Неверный код") }
        assertFalse(restore.isFinishing)

        val auth = loginScreen()
        type(auth, R.id.login, "unlucky")
        type(auth, R.id.password, "pw-4")
        click(auth, R.id.submit)
        waitFor("the last digits form") { views<LastDigitsView>(auth.window.decorView).isNotEmpty() }
        // Wrong digits show a toast, keep the user signed out and leave a single last-digits form
        // rather than adding another.
        type(auth, R.id.last_digits, "0000")
        click(auth, R.id.enter_button)
        waitFor("the answer's error") { ShadowToast.getTextOfLatestToast() == "Неверный ответ, попробуйте ещё раз" }
        assertFalse(account.isAuth)
        assertEquals(1, views<LastDigitsView>(auth.window.decorView).size)
    }

    /** The login screen as the site's "Вход" link (Reg/authorization) opens it, on a tab the user picks. */
    private fun loginScreen(tab: Int? = 0): AuthenticatorActivity {
        // A null tab leaves the tab as the screen chose it; the tests use this when the screen may
        // forward elsewhere at once.
        val auth = open("https://${server.host()}/reg/authorization/", AuthenticatorActivity::class.java)
        if (tab != null) views<TabLayout>(auth.window.decorView).first().getTabAt(tab)!!.select()
        return auth
    }

    /**
     * Several views can share an id across tabs. The first one that is shown, or else visible, is
     * taken, and first throws if none matches.
     */
    private fun field(activity: android.app.Activity, id: Int) =
        views(activity.window.decorView, id).first { it.isShown || it.visibility == View.VISIBLE } as TextView

    private fun type(activity: android.app.Activity, id: Int, text: String) = field(activity, id).setText(text)

    private fun click(activity: android.app.Activity, id: Int) {
        texts(activity) // laid out, as on a phone
        // Only a shown view is clicked, so an id that exists only on a hidden tab makes the click
        // fail.
        views(activity.window.decorView, id).first { it.isShown }.performClick()
    }

    /** A prompt of the site's page to the app, as the web view hands it to its chrome client. */
    private fun prompt(site: MainActivity, message: String, payload: JSONObject) {
        val webview = site.webview!!
        // The result receiver ignores the script's result; only the app's handling of the prompt's
        // message and payload is tested.
        shadowOf(webview).webChromeClient.onJsPrompt(webview, "https://${server.host()}/", message, payload.toString(),
            JsPromptResult(object : JsResult.ResultReceiver { override fun onJsResultComplete(result: JsResult) {} }))
    }

    /** The dialog on screen once its text is as asked. */
    private fun dialog(what: String, text: (String) -> Boolean): AlertDialog {
        // Waits until the latest dialog is a showing AlertDialog with a text view that matches, so
        // the dialog returned below is the one that matched.
        waitFor(what) {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { d ->
                views<TextView>(d.window!!.decorView).any { text(it.text.toString()) }
            } == true
        }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** The screen of a class that the app started (others it started on the way are passed over). */
    private fun started(screen: Class<*>): Intent {
        var found: Intent? = null
        waitFor("${screen.simpleName} started") {
            // Each check drains every queued intent and keeps the last one of the asked class, so
            // screens started on the way are consumed and no longer seen by later calls.
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { if (it.component?.className == screen.name) found = it }
            found != null
        }
        return found!!
    }
}

/** Play services' SMS Retriever (a host these machines lack) as a phone with Play services answers: it has started. */
@Implements(SmsRetriever::class)
class PlayServicesSmsRetriever {
    companion object {
        /**
         * Both start calls return tasks that have already succeeded, so the app goes on to wait
         * for the broadcast the test sends.
         */
        @JvmStatic
        @Implementation
        fun getClient(activity: Activity): SmsRetrieverClient = object : SmsRetrieverClient(activity) {
            override fun startSmsRetriever(): Task<Void> = Tasks.forResult(null)
            override fun startSmsUserConsent(phone: String?): Task<Void> = Tasks.forResult(null)
        }
    }
}
