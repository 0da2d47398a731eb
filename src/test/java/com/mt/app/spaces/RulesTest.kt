/*
 * Checks the rules that the host, links and API calls follow. The host tests read and set the host
 * through Const and classify links through Toolkit. The API tests register an answer under the
 * rules section with server.handle, post to it through ApiQuery and record which of onSuccess or
 * onFailure ran. The post helper runs calls synchronously with forceSync and returns a label
 * naming the handler that fired, so tests compare plain strings. The captcha test runs
 * asynchronously instead and polls with waitFor, because the dialog and the resend happen on the
 * main looper.
 */
package com.mt.app.spaces

import android.content.DialogInterface
import android.net.Uri
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.mt.app.spaces.StubApp.server
import com.mt.app.spaces.StubApp.signIn
import com.mt.app.spaces.StubApp.waitFor
import com.mt.app.spaces.StubApp.waitForCalls
import com.mt.app.spaces.activities.MainPageActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiConst
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.Const
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubserver.Api

// The rules the start, the links and every API call rest on.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubHost::class])
class RulesTest {
    @Test
    fun hostsOnlySwitchBetweenTheSitesOwnAndDomainsAreHttps() {
        // The starting host is saved so the end of the test can restore it with setHostForce.
        val stub = Const.getHost()
        // An unknown host is refused: the next assertion finds the saved host unchanged.
        Const.setHost("other.example")
        assertEquals(stub, Const.getHost())
        Const.setHost(Const.SPACES.ANOTHER_HOST)
        assertEquals(Const.SPACES.ANOTHER_HOST, Const.getHost())
        assertEquals("https://${Const.SPACES.ANOTHER_HOST}/", Const.domain)
        Const.setHostForce(stub)
    }

    @Test
    fun linksAreOursOnTheCurrentAndPrimaryHostsAndTheirSubdomains() {
        assertTrue(Toolkit.isOurLink(Uri.parse("https://${server.host()}/mail/")))
        // The m. prefix checks that a subdomain of the primary host counts as ours too.
        assertTrue(Toolkit.isOurLink(Uri.parse("https://m.${Const.SPACES.HOST}/diary/")))
        assertFalse(Toolkit.isOurLink(Uri.parse("https://other.example/")))
        assertTrue(Toolkit.isOurAnotherLink(Uri.parse("https://${Const.SPACES.ANOTHER_HOST}/")))
    }

    @Test
    fun code1001SignsOutWithoutCallingAHandler() {
        // Replaces what the server answers for rules/authRequired with an error carrying the
        // auth-required code.
        server.handle("rules", "authRequired") { Api.error(ApiConst.API_CODE.AUTH.ERR_AUTH_REQUIRED, "auth") }
        // Signs in first so that the error has a session to end.
        signIn()
        assertTrue(AppAccountManager.getInstance().isAuth)

        val called = post("authRequired")
        assertFalse(AppAccountManager.getInstance().isAuth)
        // An empty label means neither onSuccess nor onFailure ran.
        assertEquals("", called)
    }

    @Test
    fun code1006MarksTheAuthErrorAndAnErrorCodeReachesTheFailHandler() {
        // The failure handler in post reads isAuthError, so the mark must already be set when that
        // handler runs.
        server.handle("rules", "authError") { Api.error(ApiConst.API_CODE.AUTH.ERR_AUTH_ERROR, "auth").put("auth_errror", 9) }
        server.handle("rules", "forbidden") { Api.error(ApiConst.API_CODE.COMMON.ERR_FORBIDDEN, "нельзя") }

        waitForCalls() // any other answer, such as one to the start's calls, clears the auth error
        // The label is the code read by optInt plus the auth-error suffix. The forbidden call gets
        // only its code 11, because its answer clears the mark.
        assertEquals("fail 1006 auth error", post("authError"))
        assertEquals("fail 11", post("forbidden"))
    }

    @Test
    fun code1AsksForTheCaptchaAndSendsTheCallAgainWithTheCode() {
        // Answers ok only when the resent call carries captcha_code 42. Any other call gets the
        // need-captcha error with an image URL on the server's host.
        server.handle("rules", "captcha") { call ->
            if (call.param("captcha_code") == "42") Api.ok()
            else Api.error(ApiConst.API_CODE.COMMON.ERR_NEED_CAPTCHA, "captcha").put("captcha_url", "https://${server.host()}/captcha.png")
        }
        Robolectric.buildActivity(MainPageActivity::class.java).setup()
        var called = ""
        ApiQuery.post(ApiQuery.getAction("api/rules"), "captcha", ApiParams())
            .onSuccess { _, _ -> called = "success" }
            .onFailure { _, _ -> called = "fail" }
            .execute()

        waitFor("the captcha dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // While the dialog waits for input, neither handler has run: the captcha error is not
        // passed to onFailure.
        assertEquals("", called)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Typing 42 and pressing the positive button makes the app send the call again with that
        // code, which the handler above accepts.
        dialog.findViewById<EditText>(R.id.enter_captcha)!!.setText("42")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the call sent again") { called == "success" }
    }

    @Test
    fun anAnswerThatIsNotJsonCallsNoHandler() {
        var called = ""
        // A path that is not an API action, posted synchronously so that the assertion runs after
        // the answer.
        ApiQuery.post(Const.domain + "not-json", null, ApiParams())
            .onSuccess { _, _ -> called = "success" }
            .onFailure { _, _ -> called = "fail" }
            .forceSync()
            .execute()
        assertEquals("", called)
    }

    /** Posts api/rules/<method> as the app does and tells which handler ran. */
    private fun post(method: String): String {
        // Stays empty if no handler runs.
        var called = ""
        ApiQuery.post(ApiQuery.getAction("api/rules"), method, ApiParams())
            .onSuccess { _, _ -> called = "success" }
            .onFailure { _, response ->
                called = "fail " + response?.optInt("code") + if (AppAccountManager.getInstance().isAuthError()) " auth error" else ""
            }
            .forceSync()
            .execute()
        return called
    }
}
