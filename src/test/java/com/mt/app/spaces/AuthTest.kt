package com.mt.app.spaces

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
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
import com.mt.app.spaces.StubApp.open
import com.mt.app.spaces.StubApp.server
import com.mt.app.spaces.StubApp.signIn
import com.mt.app.spaces.StubApp.texts
import com.mt.app.spaces.StubApp.views
import com.mt.app.spaces.StubApp.waitFor
import com.mt.app.spaces.activities.AuthenticatorActivity
import com.mt.app.spaces.activities.JournalActivity
import com.mt.app.spaces.activities.MainPageActivity
import com.mt.app.spaces.classes.AppAccountManager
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
import org.robolectric.shadows.ShadowLog

// Sign-in, registration and the account against the server stand-in (jobs B1-B11, B13, A5, A13).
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
        waitFor("the server's error") { texts(auth).contains("Неверный логин или пароль") }
        assertFalse(auth.isFinishing)

        type(auth, R.id.password, "secret1")
        click(auth, R.id.submit)
        started(MainPageActivity::class.java)
        assertEquals("tester", app.user!!.name)
    }

    @Test
    fun b1_aScreenThatNeedsAUserSendsAGuestToTheLoginScreen() {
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
        assertEquals("friend", field(auth, R.id.login).text.toString())
        assertEquals("friend", app.user!!.name)
    }

    @Test
    fun b3_aValidSessionSkipsTheLoginScreen() {
        signIn()
        val auth = loginScreen(tab = null)
        started(MainPageActivity::class.java)
        assertTrue(auth.isFinishing)
        assertTrue(account.isAuth)
    }

    @Test
    fun b3_aSessionTheServerNoLongerKnowsClearsTheAccount() {
        signIn()
        server.state.signOutEverywhere(server.state.user("tester"))
        val auth = loginScreen(tab = null)
        waitFor("the account cleared") { !account.isAuth }
        assertFalse(auth.isFinishing)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp") // a screen tall enough for the button (a smaller one has the Exit menu)
    fun b7_withoutLoginOpensTheSiteAsAGuest() {
        val auth = loginScreen()
        click(auth, R.id.without_login)
        started(MainPageActivity::class.java)
        assertFalse(account.isAuth)
    }

    @Test
    fun b4_registeringWithAnEmailSendsThePasswordThereAndFillsTheLoginTab() {
        ShadowLog.stream = System.out
        val auth = loginScreen(tab = 1)
        type(auth, R.id.editLogin, "new@example.com")
        click(auth, R.id.btnRegister)
        val rules = dialog("the rules") { it.contains("Правила сайта") }
        rules.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        dialog("the registration's answer") { it == "Пароль отправлен на e-mail new@example.com" }
        assertEquals("new@example.com", field(auth, R.id.login).text.toString())
        assertTrue(server.state.lastSent("new@example.com")!!.contains("Parol: "))
    }

    @Test
    fun b5_aPhoneConfirmedByACallGetsItsPasswordAndLogsIn() {
        app.acceptRules()
        val auth = loginScreen(tab = 1)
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
        dialog("the password received") { it == app.getString(R.string.registration_pass_received) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the login") { account.isAuth }
        assertEquals("+79005550202", app.user!!.name)
    }

    @Test
    fun anEmptyNickOrPasswordIsNotSent() {
        val auth = loginScreen()
        type(auth, R.id.login, "tester")
        click(auth, R.id.submit)
        assertTrue(texts(auth).contains(app.getString(R.string.enter_login_and_password)))
        assertFalse(server.state.requests.contains("session/login"))
    }

    /** The login screen as the site's "Вход" link (Reg/authorization) opens it, on a tab the user picks. */
    private fun loginScreen(tab: Int? = 0): AuthenticatorActivity {
        val auth = open("https://${server.host()}/reg/authorization/", AuthenticatorActivity::class.java)
        if (tab != null) views<TabLayout>(auth.window.decorView).first().getTabAt(tab)!!.select()
        return auth
    }

    private fun field(activity: android.app.Activity, id: Int) =
        views(activity.window.decorView, id).first { it.isShown || it.visibility == View.VISIBLE } as TextView

    private fun type(activity: android.app.Activity, id: Int, text: String) = field(activity, id).setText(text)

    private fun click(activity: android.app.Activity, id: Int) {
        texts(activity) // laid out, as on a phone
        views(activity.window.decorView, id).first { it.isShown }.performClick()
    }

    /** The dialog on screen once its text is as asked. */
    private fun dialog(what: String, text: (String) -> Boolean): AlertDialog {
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
        @JvmStatic
        @Implementation
        fun getClient(activity: Activity): SmsRetrieverClient = object : SmsRetrieverClient(activity) {
            override fun startSmsRetriever(): Task<Void> = Tasks.forResult(null)
            override fun startSmsUserConsent(phone: String?): Task<Void> = Tasks.forResult(null)
        }
    }
}
