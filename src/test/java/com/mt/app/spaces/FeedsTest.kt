/*
 * Signs tester in, opens the journal, feed or chat URL straight on its activity, then polls with
 * waitFor until the window's texts show what the server's state holds for tester. The journal and
 * feed tests set tester's counter on the server to 1 before opening. They then wait for the
 * server's own count to reach 0, so they pass only if visiting the screen makes the server reset
 * it. The chat tests find ChatRoomView rows by their title, to check the zags icon and to tap a
 * room.
 */
package com.mt.app.spaces

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.mt.app.spaces.StubApp.server
import com.mt.app.spaces.StubApp.signIn
import com.mt.app.spaces.StubApp.waitFor
import com.mt.app.spaces.StubApp.open
import com.mt.app.spaces.StubApp.texts
import com.mt.app.spaces.StubApp.views
import com.mt.app.spaces.activities.ChatActivity
import com.mt.app.spaces.activities.JournalActivity
import com.mt.app.spaces.activities.LentaActivity
import com.mt.app.spaces.activities.MainPageActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.models.TopPanelCountersModel
import com.mt.app.spaces.views.chat.ChatRoomView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The journal, the feed and the chat rooms from their side menu links and home tile.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubHost::class])
class FeedsTest {
    private val app: SpacesApp get() = ApplicationProvider.getApplicationContext()

    @Test
    fun j1_journalShowsItsRecordsAndClearsTheirCounter() {
        signIn()
        // Starting at 1 makes the later wait for 0 prove that the visit cleared the counter, not
        // that it was never set.
        server.state.user("tester")!!.counters[TopPanelCountersModel.TYPE.JOURNAL] = 1
        val journal = open("https://${server.host()}/journal/index/", JournalActivity::class.java)

        // Matched with contains, so the record's line may hold more text around the quoted title.
        waitFor("the record") { texts(journal.window.decorView).any { it.contains("ответил на вашу запись «Первая запись»") } }
        waitFor("the journal counter cleared") { server.state.user("tester")!!.counters[TopPanelCountersModel.TYPE.JOURNAL] == 0 }
    }

    @Test
    fun i1_feedShowsTheFriendsDiaryTopicAndClearsItsCounter() {
        signIn()
        server.state.user("tester")!!.counters[TopPanelCountersModel.TYPE.LENTA] = 1
        val lenta = open("https://${server.host()}/lenta/read/", LentaActivity::class.java)

        waitFor("the friend's topic") { texts(lenta.window.decorView).any { it.contains("Выходные на даче") } }
        waitFor("the feed counter cleared") { server.state.user("tester")!!.counters[TopPanelCountersModel.TYPE.LENTA] == 0 }
    }

    @Test
    fun d1_chatTileListsTheRooms() {
        signIn()
        val chat = open("https://${server.host()}/chat/index/", ChatActivity::class.java)

        // Trimmed first, so padding in the titles cannot fail the match; both rooms must show, in
        // any order.
        waitFor("the rooms") { texts(chat.window.decorView).map { it.trim() }.containsAll(listOf("Общий", "Знакомства")) }
        // no wedding rings by a room that has no zags
        val common = views<ChatRoomView>(chat.window.decorView).first { it.findViewById<TextView>(R.id.title).text == "Общий" }
        // The assertion needs GONE exactly; an INVISIBLE icon would fail it.
        assertEquals(View.GONE, common.findViewById<View>(R.id.zags_icon).visibility)
    }

    @Test
    fun d3_aTappedRoomShowsItsMessages() {
        signIn()
        val chat = open("https://${server.host()}/chat/index/", ChatActivity::class.java)
        // Waits on the ChatRoomView itself, not on its text, since the next line must find that
        // row to tap it.
        waitFor("the rooms") { views<ChatRoomView>(chat.window.decorView).any { it.findViewById<TextView>(R.id.title).text == "Общий" } }

        views<ChatRoomView>(chat.window.decorView).first { it.findViewById<TextView>(R.id.title).text == "Общий" }.performClick()
        waitFor("the room's message") { texts(chat.window.decorView).any { it.contains("Всем привет! Кто сегодня в чате?") } }
    }
}
