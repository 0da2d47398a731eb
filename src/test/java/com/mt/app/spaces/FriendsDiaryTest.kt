/*
 * Drives the friends list, the add-friend offer dialog, the diary list and a diary topic's page
 * under Robolectric. Each test signs in, then opens a screen by its server URL or builds an
 * activity. It reads what the UI shows through StubApp's texts and views helpers and polls with
 * waitFor until the asynchronous load appears. It then checks both the screen and server.state,
 * the server's in-memory record of users, offers and topics. The tests rely on data the server
 * already holds, such as the tester and friend accounts and diary topic 1 with a comment under it.
 */
package com.mt.app.spaces

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.mt.app.spaces.StubApp.server
import com.mt.app.spaces.StubApp.signIn
import com.mt.app.spaces.StubApp.waitFor
import com.mt.app.spaces.StubApp.open
import com.mt.app.spaces.StubApp.place
import com.mt.app.spaces.StubApp.texts
import com.mt.app.spaces.StubApp.views
import com.mt.app.spaces.activities.DiaryActivity
import com.mt.app.spaces.activities.FriendsActivity
import com.mt.app.spaces.activities.MainPageActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.models.user.friend.AddFriendModel
import com.mt.app.spaces.views.diary.DiaryPageView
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
import org.robolectric.shadows.ShadowDialog

// Friends and the diary from the home tiles, against the server stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubHost::class])
class FriendsDiaryTest {
    /**
     * Looked up on each use and needed only to resolve string resources, so they can be compared
     * with the shown texts.
     */
    private val app: SpacesApp get() = ApplicationProvider.getApplicationContext()

    @Test
    fun h1_friendsTileListsTheFriendsOfTheServer() {
        signIn()
        val friends = open("https://${server.host()}/friends/index/", FriendsActivity::class.java)

        // the name as shown: the status icon's picture, then the nick
        waitFor("the friend's row") { texts(friends).contains("\uFFFC\u00A0friend") }
        // Runs only after the row has appeared, and checks that the empty-list placeholder is not
        // shown next to it.
        assertFalse(texts(friends).contains(app.getString(R.string.empty_list)))
    }

    @Test
    fun h3_addFriendButtonSendsAnOfferWithTheMessage() {
        signIn()
        // Reuses the stranger account if server state already has it, so a repeat run does not add
        // the user a second time.
        val stranger = server.state.user("stranger") ?: server.state.addUser("stranger", "secret3")
        val home = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()
        // the add-friend widget of a user's page, as the server gives it
        val widget = AddFriendModel().setAttributes(JSONObject()
            .put("user_name", "stranger").put("add_link", JSONObject().put("url", "").put("label", JSONObject().put("text", "Добавить в друзья"))))
        // The click opens the offer dialog asynchronously, so the dialog is used only after its
        // send_button exists.
        widget.display(home).findViewById<View>(R.id.add_link).performClick()
        waitFor("the offer dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.send_button) != null }

        val dialog = ShadowDialog.getLatestDialog()!!
        dialog.findViewById<EditText>(R.id.invite_message).setText("Давай дружить")
        dialog.findViewById<View>(R.id.send_button).performClick()
        val tester = server.state.user("tester")!!
        // Polls because the offer is sent asynchronously. It is looked up in the direction tester
        // to stranger, so the message check shows that the typed text reached the server for that
        // pair.
        waitFor("the offer on the server") { server.state.friends.offer(tester, stranger) != null }
        assertEquals("Давай дружить", server.state.friends.offer(tester, stranger)!!.message)
    }

    @Test
    fun e1_diaryTileListsTheBlogsTopics() {
        signIn()
        val diary = open("https://${server.host()}/diary/index/", DiaryActivity::class.java)

        waitFor("the topic's row") { texts(diary).any { it.contains("Первая запись") } }
        assertTrue(texts(diary).any { it.startsWith("\uFFFC\u00A0tester ") }) // the author, then the topic's time
        // the action bar's buttons tell themselves apart
        assertTrue(texts(diary).containsAll(listOf(R.string.share, R.string.vote_up, R.string.vote_down).map { app.getString(it) }))
    }

    @Test
    fun e2_aTappedTopicOpensWithItsTextAndCountsTheView() {
        signIn()
        val diary = open("https://${server.host()}/diary/index/", DiaryActivity::class.java)
        // Searches from decorView here and below, so the search covers the whole window, including
        // the topic page once it opens.
        waitFor("the topic's row") { texts(diary.window.decorView).any { it.contains("Первая запись") } }
        val topic = server.state.diary.topic(1)!!
        // Captured before the tap, so the check below can show that opening the page raised the
        // count by exactly one, for example from 5 to 6.
        val viewsBefore = topic.views

        // isShown skips header views that are in the hierarchy but not visible.
        views(diary.window.decorView, R.id.diary_header).first { it.isShown }.performClick()
        waitFor("the topic's page") {
            views<DiaryPageView>(diary.window.decorView).any { texts(it).any { it.contains("Привет! Это мой первый пост в дневнике.") } }
        }
        // Checked only after the page's text has arrived, so the view must already be counted by
        // then.
        assertEquals(viewsBefore + 1, topic.views)
        // the topic first, then friend's comment under it
        waitFor("the comment") { texts(diary).contains("Отличная запись!") }
        val text = views<TextView>(diary.window.decorView).first { it.isShown && it.text.contains("Привет! Это мой первый пост в дневнике.") }
        val comment = views<TextView>(diary.window.decorView).first { it.isShown && it.text.toString() == "Отличная запись!" }
        // Compares the bounds that place returns: the comment's top at or below the text's bottom
        // means the comment lies under the topic. For example, a text bottom of 420 and a comment
        // top of 430 passes.
        assertTrue(place(comment).top >= place(text).bottom)
    }
}
