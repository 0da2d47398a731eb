package com.mt.app.spaces

import android.os.Looper
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** What the tests share: the server stand-in the app talks to, and waiting for its answers. */
object StubApp {
    val server: StubServer get() = StubServer.running()

    /** Runs the main looper until the condition holds (answers arrive on OkHttp's threads). */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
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
}
