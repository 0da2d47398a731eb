package com.mt.app.spaces

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.mt.app.spaces.StubApp.server
import com.mt.app.spaces.StubApp.signIn
import com.mt.app.spaces.StubApp.waitFor
import com.mt.app.spaces.StubApp.open
import com.mt.app.spaces.StubApp.texts
import com.mt.app.spaces.StubApp.waitForCalls
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.MainPageActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.models.TopPanelCountersModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.MailApi

// Mail against the server stand-in: the dialog list, reading a dialog, sending a message.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubHost::class])
class MailTest {
    private val app: SpacesApp get() = ApplicationProvider.getApplicationContext()
    private val tester get() = server.state.user("tester")
    private val friend get() = server.state.user("friend")
    /**
     * The dialog between tester and friend that all three tests read or write.
     */
    private val dialog: MailApi.Dialog get() = server.state.mail.dialog(tester, friend)

    @Test
    fun c1_theSideMenusMailLinkListsTheDialogsWithTheirLastMessage() {
        signIn()
        val contacts = open("https://${server.host()}/mail/contact_list/", ContactsActivity::class.java)

        waitFor("the dialog with friend") { texts(contacts).any { it.startsWith("friend") } }
        // The list shows a dialog's last message as the text right after the friend's name, so
        // this reads the index of the first text starting with "friend", plus one. The wait above
        // makes sure that index is found rather than -1.
        assertEquals(dialog.messages.last().text, texts(contacts).let { it[it.indexOfFirst { t -> t.startsWith("friend") } + 1] })
    }

    @Test
    fun c2_aDialogOpensWithItsMessagesAndIsMarkedRead() {
        signIn()
        server.state.mail.send(dialog, friend, "Ты где?", 0)
        // Both values are taken before the screen opens. getValue fails if tester's counters have
        // no mail entry.
        val unread = dialog.newCount(tester)
        val counter = tester.counters.getValue(TopPanelCountersModel.TYPE.MAIL)

        val thread = open("https://${server.host()}/mail/message_list/?Contact=${dialog.id}", MailDialogActivity::class.java)
        waitFor("the new message") { texts(thread).contains("Ты где?") }
        waitFor("the dialog read") { dialog.newCount(tester) == 0 }
        // Reading the dialog lowers the counter by the unread count, never below zero. A counter
        // of 5 with 2 unread gives 3; a counter of 1 with 3 unread gives 0.
        assertEquals(maxOf(0, counter - unread), tester.counters.getValue(TopPanelCountersModel.TYPE.MAIL))
    }

    @Test
    fun c3_aMessageTypedInTheDialogIsSentToTheFriend() {
        signIn()
        val thread = open("https://${server.host()}/mail/message_list/?Contact=${dialog.id}", MailDialogActivity::class.java)
        // Friend's mail counter before sending, taken as 0 when there is no entry yet.
        val counter = friend.counters[TopPanelCountersModel.TYPE.MAIL] ?: 0

        val textarea = thread.textarea!!
        textarea.getEditText()!!.setText("До субботы!")
        textarea.requireView().findViewById<View>(R.id.send).performClick()
        // the thread shows the message with its sending spinner before the server's answer reaches it
        repeat(10) { if (!texts(thread).contains("До субботы!")) shadowOf(Looper.getMainLooper()).runOneTask() }
        assertTrue(texts(thread).contains("До субботы!"))
        // On the server side, the last message must be the typed text sent by tester, and friend's
        // counter must have risen by one.
        waitFor("the message on the server") { dialog.messages.last().text == "До субботы!" }
        assertEquals(tester.id, dialog.messages.last().from)
        assertEquals(counter + 1, friend.counters[TopPanelCountersModel.TYPE.MAIL])
        // Once the outstanding calls finish, the message must still be in the thread after the
        // server's answer has been handled.
        waitForCalls()
        waitFor("the message in the thread") { texts(thread).contains("До субботы!") }
    }
}
