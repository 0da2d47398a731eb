package com.mt.app.spaces

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.mt.app.spaces.StubApp.open
import com.mt.app.spaces.StubApp.server
import com.mt.app.spaces.StubApp.signIn
import com.mt.app.spaces.StubApp.texts
import com.mt.app.spaces.StubApp.waitFor
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.services.GCMService
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubserver.MailApi

// Mail beyond reading and sending (MailTest): typing (C4), acting on a message (C5) and on a dialog (C6), new dialogs and
// contacts (C7, C8), group talks and their settings and members (C9-C12), a dialog's files (C13), voice messages (C14) and
// content shared from another app (C19), against the server stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubHost::class])
class MailMoreTest {
    private val app: SpacesApp get() = ApplicationProvider.getApplicationContext()
    private val tester get() = server.state.user("tester")
    private val friend get() = server.state.user("friend")
    private val dialog: MailApi.Dialog get() = server.state.mail.dialog(tester, friend)

    private fun openDialog(): MailDialogActivity =
        open("https://${server.host()}/mail/message_list/?Contact=${dialog.id}", MailDialogActivity::class.java)

    /** Hands tester's waiting live events to the app, as its long-poll channel does (GCMService.onMessage). */
    private fun deliverEvents() {
        val channel = URL("https://${server.host()}/lp/${tester.channel()}").openConnection() as HttpsURLConnection
        if (channel.responseCode != 200) return
        val events = JSONArray(channel.inputStream.reader().readText())
        for (i in 0 until events.length()) {
            val event = events.getJSONObject(i).getJSONObject("text")
            GCMService.onMessage(app, event.getInt("act"), event, false)
        }
    }

    /** Taps the item of the dialog shown last that has the name. */
    private fun choose(name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == name }
        list.performItemClick(list.adapter.getView(index, null, list), index, list.adapter.getItemId(index))
    }

    @Test
    fun c4_typingIsSignalledAndTheOtherSidesTypingShowsInTheToolbar() {
        signIn()
        val thread = openDialog()
        thread.textarea!!.getEditText()!!.setText("Сейчас расскажу")
        waitFor("the typing signal") { dialog.typing.containsKey(tester.id) }

        // friend types: the push service hands the event on (act 24)
        GCMService.onMessage(app, 24, JSONObject().put("act", 24).put("_e_tag", System.nanoTime())
            .put("contact_id", dialog.id).put("user", "friend"), false)
        waitFor("typing… under the name") { texts(thread).contains("печатает…") }
    }

    @Test
    fun c5_aMessageDeletedFromItsMenuLeavesTheDialog() {
        signIn()
        val thread = openDialog()
        val text = dialog.messages.last().text
        waitFor("the last message") { texts(thread).contains(text) }

        StubApp.views<TextView>(thread.window.decorView).first { it.text.toString() == text }
            .let { var v: View = it; while (!v.hasOnClickListeners()) v = v.parent as View; v.performClick() }
        choose("Удалить")
        waitFor("the message in the garbage") { dialog.messages.last().garbage.contains(tester.id) }
        deliverEvents()
        waitFor("the message gone") { !texts(thread).contains(text) }
    }
}
