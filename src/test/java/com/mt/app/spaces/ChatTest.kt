package com.mt.app.spaces

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.StubApp.open
import com.mt.app.spaces.StubApp.server
import com.mt.app.spaces.StubApp.signIn
import com.mt.app.spaces.StubApp.texts
import com.mt.app.spaces.StubApp.views
import com.mt.app.spaces.StubApp.waitFor
import com.mt.app.spaces.activities.ChatActivity
import com.mt.app.spaces.activities.chat.fragments.AnswerFragment
import com.mt.app.spaces.fragments.TextareaFragment
import com.mt.app.spaces.views.chat.ChatBanFormView
import com.mt.app.spaces.views.chat.ChatMessageInfoView
import com.mt.app.spaces.views.chat.ChatMessageView
import com.mt.app.spaces.views.user.UserListItemView
import com.mt.app.spaces.views.containers.AttachmentsContainer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// The chat rooms beyond the list and a room (D2, D4-D11) and the blacklist (N1-N3), from the chat's transfer links,
// against the server stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubHost::class])
class ChatTest {
    private val tester get() = server.state.user("tester")
    private val friend get() = server.state.user("friend")
    private val chat get() = server.state.chat

    @Test
    fun d2_communityRoomsShowByTab() {
        signIn()
        val screen = open("https://${server.host()}/chat/com_list/?adult=false", ChatActivity::class.java)
        waitFor("the community room") { texts(screen).map { it.trim() }.contains("Киноклуб") }
        assertTrue(!texts(screen).map { it.trim() }.contains("Полночь"))

        views<TabLayout>(screen.window.decorView).first().getTabAt(1)!!.select()
        waitFor("the adult room") { texts(screen).map { it.trim() }.contains("Полночь") }
    }

    @Test
    fun d4_theJournalShowsTheMessagesToMe() {
        signIn()
        chat.post(2, friend, tester.id, "Ты тоже здесь?", false)
        val screen = open("https://${server.host()}/chat/journal/", ChatActivity::class.java)

        waitFor("the message to me") { texts(screen).any { it.endsWith("Ты тоже здесь?") } }
        assertTrue(texts(screen).any { it.contains("«Знакомства»") })
    }

    @Test
    fun d5_aMessageWithAFileIsSentToTheRoom() {
        signIn()
        val screen = room(1)
        val textarea = screen.textareaFragmentRef.get()!!
        val file = File(screen.cacheDir, "program.txt").apply { writeText("Кино в 19:00") }

        // the attach menu's "file", "from the device", and the system's document picker hands the file back
        textarea.requireView().findViewById<View>(R.id.btnAttach).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val popupList = popupWindows().flatMap { views<ListView>(it) }.first()
        val fileItem = (0 until popupList.adapter.count).first { (popupList.adapter.getItem(it) as MenuItem).itemId == R.id.file }
        popupList.performItemClick(null, fileItem, 0)
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val container = textarea.requireView().findViewById<AttachmentsContainer>(R.id.attachmentEditView)
        waitFor("the file uploaded") { container.attachments.size == 1 && !container.isLoading }

        textarea.getEditText()!!.setText("Программа на вечер")
        textarea.requireView().findViewById<View>(R.id.send).performClick()
        waitFor("the message on the server") { chat.messages.last().text == "Программа на вечер" }
        assertEquals(1, chat.messages.last().files.size)
        waitFor("the message with its file in the room") { texts(screen).contains("program.txt") }
    }

    @Test
    fun d6_aReplyFromTheAuthorsCardGoesToHim() {
        signIn()
        chat.post(1, friend, 0, "Кто смотрел новый фильм?", false)
        val screen = room(1)

        avatarOf(screen, "Кто смотрел новый фильм?").performClick()
        val answer = answerCard(screen)
        assertTrue(texts(answer.requireView()).contains("friend"))
        val textarea = answer.childFragmentManager.findFragmentByTag("answer_textarea") as TextareaFragment
        textarea.getEditText()!!.setText("Я смотрел, понравился")
        textarea.requireView().findViewById<View>(R.id.send).performClick()
        waitFor("the reply on the server") { chat.messages.last().text == "Я смотрел, понравился" }
        assertEquals(friend.id, chat.messages.last().toUserId)
        waitFor("back in the room") { screen.supportFragmentManager.findFragmentByTag("answer") == null }
    }

    @Test
    fun d7_aFriendIsInvitedToTheRoom() {
        signIn()
        val screen = room(1)

        screen.findViewById<View>(R.id.options).performClick()
        choose("Пригласить друга в чат")
        val invitation = ShadowDialog.getLatestDialog().window!!.decorView
        waitFor("the friend list") { views<UserListItemView>(invitation).isNotEmpty() }
        tap(views<UserListItemView>(invitation).first { l -> texts(l).any { it.contains("friend") } })
        invitation.findViewById<View>(R.id.invite_button).performClick()
        waitFor("the invitation on the server") { chat.invites.contains("1: tester → friend") }
        waitFor("the toast «Пользователь приглашён»") { ShadowToast.getTextOfLatestToast() == "Пользователь приглашён" }
    }

    @Test
    fun d8_theMessageMenuCallsAModeratorAndHidesTheMessage() {
        signIn()
        val m = chat.post(1, friend, 0, "Купите слона!", false)
        val screen = room(1)

        messageMenu(screen, "Купите слона!").complainModer.performClick()
        waitFor("the moderator called") { chat.complaints.contains(m.id) }
        waitFor("the toast «Модератор вызван»") { ShadowToast.getTextOfLatestToast() == "Модератор вызван" }
        messageMenu(screen, "Купите слона!").hideMessage.performClick()
        waitFor("the message hidden") { m.hiddenFor.contains(tester.id) }
        waitFor("the hidden message's line") { texts(screen).any { it.startsWith("Сообщение скрыто") } }
    }

    @Test
    fun d8_aModeratorBansTheAuthorFromHisCard() {
        signIn()
        val m = chat.post(1, friend, 0, "Лучшие окна по низким ценам!", false)
        val screen = room(1)

        avatarOf(screen, "Лучшие окна по низким ценам!").performClick()
        val card = answerCard(screen).requireView()
        views<RadioButton>(card).first { it.text == "Реклама" }.performClick()
        views<Spinner>(views<ChatBanFormView>(card).first()).first().setSelection(1)
        card.findViewById<View>(R.id.ban).performClick()
        waitFor("the ban on the server") { chat.bans.any { it.msgId == m.id } }
        val ban = chat.bans.first { it.msgId == m.id }
        assertEquals(listOf(friend.id, 3, 1), listOf(ban.userId, ban.reason, ban.hours))
        waitFor("back in the room") { screen.supportFragmentManager.findFragmentByTag("answer") == null }
    }

    /** opens a room by its transfer link and waits for its messages */
    private fun room(id: Int): ChatActivity {
        val screen = open("https://${server.host()}/chat/room/?roomId=$id", ChatActivity::class.java)
        waitFor("the room's messages") { screen.currentChatFragment.get()?.adapter?.size() ?: 0 > 0 }
        return screen
    }

    /** the line of a message in the room */
    private fun messageLine(screen: Activity, text: String): ChatMessageView {
        var line: ChatMessageView? = null
        waitFor("the message «$text»") {
            texts(screen)
            line = views<ChatMessageView>(screen.window.decorView).firstOrNull { l -> views<TextView>(l).any { it.text.endsWith(text) } }
            line != null
        }
        return line!!
    }

    private fun avatarOf(screen: Activity, text: String): View = (messageLine(screen, text).parent as ViewGroup).getChildAt(1)

    /** the reply card that a tap on an avatar opens */
    private fun answerCard(screen: ChatActivity): AnswerFragment {
        waitFor("the reply card") { (screen.supportFragmentManager.findFragmentByTag("answer") as AnswerFragment?)?.isResumed == true }
        return screen.supportFragmentManager.findFragmentByTag("answer") as AnswerFragment
    }

    /** the menu of a message's info button */
    private fun messageMenu(screen: Activity, text: String): ChatMessageInfoView {
        messageLine(screen, text).findViewById<View>(R.id.info).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return views<ChatMessageInfoView>(ShadowDialog.getLatestDialog().window!!.decorView).first()
    }

    /** taps the item of the action list on the screen that shows a text */
    private fun choose(text: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val item = (0 until list.adapter.count).first { i -> views<TextView>(list.adapter.getView(i, null, list)).any { it.text == text } }
        list.performItemClick(null, item, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** taps a view as a finger does: the first part of it that takes taps */
    private fun tap(view: View) {
        StubApp.allViews(view).first { it.hasOnClickListeners() }.performClick()
    }

    /** the roots of the popup windows on the screen (a popup menu's list) */
    private fun popupWindows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val roots = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        return roots.filter { it.javaClass.name.contains("Popup") }
    }
}
