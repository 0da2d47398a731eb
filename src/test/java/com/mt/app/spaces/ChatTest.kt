/*
 * Drives ChatActivity, and for the blacklist link a WrapActivity, under Robolectric by opening
 * chat URLs with open(), then taps views, dialogs and fragments and checks both what the screen
 * shows and what server.state recorded. Each test calls signIn() first. Tests that need messages
 * seed server.state.chat before the room opens, so the room's first load already contains them.
 * The private helpers at the bottom find a room, a message's row, its avatar, its info menu and
 * the reply card by waiting for them. block() and unblock() edit the blacklist entries that tester
 * owns directly in the server's state.
 */
package com.mt.app.spaces

import android.app.Activity
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.StubApp.open
import com.mt.app.spaces.StubApp.attachFromDevice
import com.mt.app.spaces.StubApp.seen
import com.mt.app.spaces.StubApp.server
import com.mt.app.spaces.StubApp.signIn
import com.mt.app.spaces.StubApp.texts
import com.mt.app.spaces.StubApp.views
import com.mt.app.spaces.StubApp.waitFor
import com.mt.app.spaces.StubApp.waitForCalls
import com.mt.app.spaces.activities.ChatActivity
import com.mt.app.spaces.activities.chat.fragments.AnswerFragment
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.fragments.BanFragment
import com.mt.app.spaces.fragments.BlackListDetailsFragment
import com.mt.app.spaces.fragments.TextareaFragment
import com.mt.app.spaces.views.author.AuthorUserView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.chat.ChatBanFormView
import com.mt.app.spaces.views.chat.ChatMessageInfoView
import com.mt.app.spaces.views.chat.ChatMessageView
import com.mt.app.spaces.views.chat.ChatRoomView
import com.mt.app.spaces.views.chat.ZagsRecordView
import com.mt.app.spaces.views.user.UserListItemView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.BlackListApi
import stubserver.ChatApi

// The chat rooms beyond the list and a room and the blacklist, from the chat's transfer links,
// against the server stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubHost::class])
class ChatTest {
    /**
     * Getters rather than stored vals: each access reads server.state when the test runs, so the
     * helpers see whatever users, chat and blacklist the server holds at that moment.
     */
    private val tester get() = server.state.user("tester")
    private val friend get() = server.state.user("friend")
    private val chat get() = server.state.chat
    private val blacklist get() = server.state.blacklist

    @Test
    fun d2_communityRoomsShowByTab() {
        signIn()
        val screen = open("https://${server.host()}/chat/com_list/?adult=false", ChatActivity::class.java)
        waitFor("the community room") { texts(screen).map { it.trim() }.contains("Киноклуб") }
        // The adult room must be absent on the first tab; otherwise the wait after the tab switch
        // would pass without proving that the second tab loaded it.
        assertTrue(!texts(screen).map { it.trim() }.contains("Полночь"))

        // Index 1 is the second tab; the !! makes the test fail at once if the layout has fewer
        // tabs.
        views<TabLayout>(screen.window.decorView).first().getTabAt(1)!!.select()
        waitFor("the adult room") { texts(screen).map { it.trim() }.contains("Полночь") }
    }

    @Test
    fun d4_theJournalShowsTheMessagesToMe() {
        signIn()
        // The message is addressed to tester's id, which is what puts it in tester's journal.
        chat.post(2, friend, tester.id, "Ты тоже здесь?", false)
        val screen = open("https://${server.host()}/chat/journal/", ChatActivity::class.java)

        // Matched by its ending, so any text rendered before the message in the same line does not
        // matter.
        waitFor("the message to me") { texts(screen).any { it.endsWith("Ты тоже здесь?") } }
        // Room 2 is the room posted to, so the journal entry is expected to name it.
        assertTrue(texts(screen).any { it.contains("«Знакомства»") })
    }

    @Test
    fun d5_aMessageWithAFileIsSentToTheRoom() {
        signIn()
        val screen = room(2)
        val textarea = screen.textareaFragmentRef.get()!!
        // The file is written into the activity's cache directory so that attachFromDevice has a
        // real file to attach; the test never checks its content.
        val file = File(screen.cacheDir, "program.txt").apply { writeText("Кино в 19:00") }

        attachFromDevice(screen, textarea, file)

        textarea.getEditText()!!.setText("Программа на вечер")
        textarea.requireView().findViewById<View>(R.id.send).performClick()
        // The server's copy is checked first, then its single attachment, and only then the room's
        // row showing the file name.
        waitFor("the message on the server") { chat.messages.last().text == "Программа на вечер" }
        assertEquals(1, chat.messages.last().files.size)
        waitFor("the message with its file in the room") { texts(screen).contains("program.txt") }
    }

    @Test
    fun d6_aPrivateReplyFromTheAuthorsCardGoesToHim() {
        signIn()
        chat.post(2, friend, 0, "Кто смотрел новый фильм?", false)
        val screen = room(2)

        // The info menu's private-answer action is what opens the reply card for the message's
        // author.
        messageMenu(screen, "Кто смотрел новый фильм?").answerPrivate.performClick()
        val answer = answerCard(screen)
        assertTrue(texts(answer.requireView()).contains("friend"))
        // The card hosts its own TextareaFragment in its child fragment manager under
        // "answer_textarea", not in the activity's manager.
        val textarea = answer.childFragmentManager.findFragmentByTag("answer_textarea") as TextareaFragment
        textarea.getEditText()!!.setText("Я смотрел, понравился")
        textarea.requireView().findViewById<View>(R.id.send).performClick()
        waitFor("the reply on the server") { chat.messages.last().text == "Я смотрел, понравился" }
        // Both fields are compared as one list, so a failure shows the recipient and the private
        // flag together.
        assertEquals(listOf(friend.id, true), listOf(chat.messages.last().toUserId, chat.messages.last().isPrivate))
        // Once the reply is sent, the card is removed and the tag "answer" no longer resolves.
        waitFor("back in the room") { screen.supportFragmentManager.findFragmentByTag("answer") == null }
    }

    @Test
    fun d6_theAuthorsCardOpensInARoomRecreatedOnTurning() {
        signIn()
        chat.post(2, friend, 0, "Кто идёт в кино?", false)
        // A second ChatActivity is built from the room's intent, run through setup() and
        // recreate() as on a rotation, and the recreated instance is used, so the avatar tap must
        // still open the card after recreation.
        val screen = Robolectric.buildActivity(ChatActivity::class.java, room(2).intent).setup().recreate().get()

        avatarOf(screen, "Кто идёт в кино?").performClick()
        assertTrue(texts(answerCard(screen).requireView()).contains("friend"))
    }

    @Test
    fun d7_aFriendIsInvitedToTheRoom() {
        signIn()
        val screen = room(2)

        // The options button opens an AlertDialog list, from which choose() picks the entry by its
        // label.
        screen.findViewById<View>(R.id.options).performClick()
        choose("Пригласить друга в чат")
        // The invitation dialog is whichever dialog came last after choose().
        val invitation = ShadowDialog.getLatestDialog().window!!.decorView
        waitFor("the friend list") { views<UserListItemView>(invitation).isNotEmpty() }
        // tap() is used because the row itself may not take clicks; it clicks the first view under
        // the row that has a listener.
        tap(views<UserListItemView>(invitation).first { l -> texts(l).any { it.contains("friend") } })
        invitation.findViewById<View>(R.id.invite_button).performClick()
        // The server records each invitation as the string "room: inviter → invitee".
        waitFor("the invitation on the server") { chat.invites.contains("2: tester → friend") }
        waitFor("the toast «Пользователь приглашён»") { ShadowToast.getTextOfLatestToast() == "Пользователь приглашён" }
    }

    @Test
    fun d8_theMessageMenuCallsAModeratorAndHidesTheMessage() {
        signIn()
        // m is kept so the complaint can be matched by message id and the hiding by tester's id.
        val m = chat.post(2, friend, 0, "Купите слона!", false)
        val screen = room(2)

        messageMenu(screen, "Купите слона!").complainModer.performClick()
        waitFor("the moderator called") { chat.complaints.contains(m.id) }
        waitFor("the toast «Модератор вызван»") { ShadowToast.getTextOfLatestToast() == "Модератор вызван" }
        // The menu is opened again: messageMenu() clicks the info button anew and returns the
        // newest dialog's menu view.
        messageMenu(screen, "Купите слона!").hideMessage.performClick()
        waitFor("the message hidden") { m.hiddenFor.contains(tester.id) }
        // A hidden message's line begins with this text, followed by more, so startsWith is used.
        waitFor("the hidden message's line") { texts(screen).any { it.startsWith("Сообщение скрыто") } }
    }

    @Test
    fun d8_aModeratorBansTheAuthorFromHisCard() {
        signIn()
        val m = chat.post(2, friend, 0, "Лучшие окна по низким ценам!", false)
        val screen = room(2)

        // Here the reply card is opened through the avatar, not the menu; for a moderator it also
        // carries the ban form.
        avatarOf(screen, "Лучшие окна по низким ценам!").performClick()
        val card = answerCard(screen).requireView()
        views<RadioButton>(card).first { it.text == "Реклама" }.performClick()
        // Selects position 1 of the first Spinner inside ChatBanFormView, which the assertion
        // below expects to become a ban of 1 hour.
        views<Spinner>(views<ChatBanFormView>(card).first()).first().setSelection(1)
        card.findViewById<View>(R.id.ban).performClick()
        waitFor("the ban on the server") { chat.bans.any { it.msgId == m.id } }
        val ban = chat.bans.first { it.msgId == m.id }
        // The radio button «Реклама» is expected to send reason 3 and spinner position 1 to send 1
        // hour.
        assertEquals(listOf(friend.id, 3, 1), listOf(ban.userId, ban.reason, ban.hours))
        waitFor("back in the room") { screen.supportFragmentManager.findFragmentByTag("answer") == null }
    }

    @Test
    fun d9_thePeopleInTheChatsAndTheirFriendsTab() {
        signIn()
        chat.post(2, friend, 0, "Я в «Знакомствах»", false)
        val screen = open("https://${server.host()}/chat/people/?roomId=0&friend=false", ChatActivity::class.java)

        // friend appears because of the message posted to room 2 before the page was opened.
        waitFor("friend in «Знакомства»") { texts(screen).contains("в чате Знакомства") }
        seen(screen.window.decorView, screen.getString(R.string.prev_page), screen.getString(R.string.next_page))
        // Counts the requests made so far, so the wait below can demand a new getUsersInChats call
        // and prove that the friends tab reloaded rather than kept the first tab's lines.
        val asked = server.state.requests.count { it == "chat/getUsersInChats" }
        views<TabLayout>(screen.window.decorView).first().getTabAt(1)!!.select()
        waitFor("the friends tab") { server.state.requests.count { it == "chat/getUsersInChats" } > asked && texts(screen).contains("в чате Знакомства") }
    }

    @Test
    fun d9_theQuizRoomsLeaders() {
        signIn()
        val screen = open("https://${server.host()}/chat/index/", ChatActivity::class.java)
        // The room is found by its title among the ChatRoomView rows of the index page.
        waitFor("the quiz room") { views<ChatRoomView>(screen.window.decorView).any { it.findViewById<TextView>(R.id.title).text == "Викторина" } }
        views<ChatRoomView>(screen.window.decorView).first { it.findViewById<TextView>(R.id.title).text == "Викторина" }.performClick()
        // currentChatFragment holds a reference, read with get(); the room counts as open once
        // that fragment is resumed.
        waitFor("the room") { screen.currentChatFragment.get()?.isResumed == true }

        screen.findViewById<View>(R.id.options).performClick()
        choose("Список лидеров")
        // Waits both for the rating request to reach the server and for friend's row to be
        // rendered.
        waitFor("the leader") { server.state.requests.contains("chat/viktorinaRating") && views<UserListItemView>(screen.window.decorView).any { l -> texts(l).any { it.contains("friend") } } }
        // friend's row is expected to contain a text that is exactly "1".
        assertTrue(texts(views<UserListItemView>(screen.window.decorView).first { l -> texts(l).any { it.contains("friend") } }).contains("1"))
    }

    @Test
    fun d10_theZagsJournalShowsTheMarriages() {
        signIn()
        // The journal is emptied first, so the seeded marriage is its only record.
        chat.zags.clear()
        chat.zags.add(ChatApi.Zags(tester.id, friend.id).apply { married = true })
        val screen = open("https://${server.host()}/chat/zags/", ChatActivity::class.java)

        waitFor("the record") { views<ZagsRecordView>(screen.window.decorView).isNotEmpty() }
        val record = texts(views<ZagsRecordView>(screen.window.decorView).first())
        assertTrue(record.any { it.contains("tester") } && record.any { it.contains("friend") })
        // The date is formatted by the test at assertion time, in the journal's dd.MM.yyyy form.
        assertTrue(record.contains(SimpleDateFormat("dd.MM.yyyy").format(Date())))

        // another chat page over the journal, then back: the journal's lines as they were, the application's first
        screen.openCommList()
        // Idling the main looper lets the fragment transaction of the other page complete before
        // Back is pressed.
        shadowOf(Looper.getMainLooper()).idle()
        screen.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("the journal again") { views<ZagsRecordView>(screen.window.decorView).isNotEmpty() }
        // Only the shown RecyclerView is taken, since views of the other page may still sit under
        // the decor view.
        val list = views<RecyclerView>(screen.window.decorView).first { it.isShown }
        // The journal's first child holds only the label of the application button, ahead of the
        // records.
        assertEquals(listOf("Подать заявку на регистрацию брака"), texts(list.getChildAt(0)))
    }

    @Test
    fun d9_d10_aPeopleOrJournalPageWhoseAnswerIsLostSaysSo() {
        signIn()
        // The message expected when the site cannot be reached, read from the string resources.
        val lost = SpacesApp.s(R.string.site_not_avail)
        // Each pair is an API method of the "chat" section and the page path that calls it.
        for ((method, path) in listOf("getUsersInChats" to "chat/people/?roomId=0&friend=false", "zagsJournal" to "chat/zags/")) {
            // Clears the last toast, so a toast from the previous pass cannot satisfy this pass's
            // wait.
            ShadowToast.reset()
            // For this chat method the handler closes the call's exchange and throws, so the app
            // receives no answer to that call.
            StubApp.answering("chat", method, { call, _ -> call.exchange.close(); throw IllegalStateException("the connection dropped") }) {
                open("https://${server.host()}/$path", ChatActivity::class.java)
                waitFor("$method's failure told") { ShadowToast.getTextOfLatestToast() == lost }
            }
        }
    }

    @Test
    fun d11_anApplicationIsMadeAndWithdrawn() {
        signIn()
        chat.zags.clear()
        val screen = open("https://${server.host()}/chat/zags/", ChatActivity::class.java)
        // Lets the page's first requests finish, so the button list is complete before the search.
        waitForCalls()

        views<ButtonView>(screen.window.decorView).first { texts(it).contains("Подать заявку на регистрацию брака") }.performClick()
        // Idling the looper shows the application form dialog before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val form = ShadowDialog.getLatestDialog().window!!.decorView
        form.findViewById<EditText>(R.id.other_name).setText("friend")
        form.findViewById<View>(R.id.send_button).performClick()
        // The server's record for tester names friend in its she field once the application is
        // stored.
        waitFor("the application on the server") { chat.zagsOf(tester.id)?.she == friend.id }
        waitFor("the application in the journal") { views<ZagsRecordView>(screen.window.decorView).isNotEmpty() }

        // On tester's own pending application the record shows deny_button, which withdraws it.
        val decline = views<ZagsRecordView>(screen.window.decorView).first().findViewById<View>(R.id.deny_button)
        assertTrue(decline.isShown)
        decline.performClick()
        waitFor("the application withdrawn") { chat.zagsOf(tester.id) == null }
        waitFor("the record gone") { views<ZagsRecordView>(screen.window.decorView).isEmpty() }
    }

    @Test
    fun d11_anApplicationToMeIsAccepted() {
        signIn()
        chat.zags.clear()
        // A pending record with friend first and tester second, not married, which the journal
        // offers tester to accept.
        chat.zags.add(ChatApi.Zags(friend.id, tester.id))
        val screen = open("https://${server.host()}/chat/zags/", ChatActivity::class.java)

        waitFor("the application") { views<ZagsRecordView>(screen.window.decorView).isNotEmpty() }
        views<ZagsRecordView>(screen.window.decorView).first().findViewById<View>(R.id.accept_button).performClick()
        waitFor("the marriage on the server") { chat.zagsOf(tester.id)?.married == true }
        // The accept button is expected to hide once the marriage is stored.
        waitFor("the accept button gone") { !views<ZagsRecordView>(screen.window.decorView).first().findViewById<View>(R.id.accept_button).isShown }
    }

    @Test
    fun n1_aMessagesAuthorIsBlockedFromItsMenu() {
        signIn()
        // Clears tester's blacklist, so the menu offers addToBlackList for friend.
        unblock()
        val m = chat.post(2, friend, 0, "Ты ничего не понимаешь", false)
        val screen = room(2)

        messageMenu(screen, m.text).addToBlackList.performClick()
        // BanFragment is registered under its class name, and its dialog must be showing before
        // its views are read.
        waitFor("the block form") { (screen.supportFragmentManager.findFragmentByTag(BanFragment::class.java.name) as BanFragment?)?.dialog?.isShowing == true }
        val form = (screen.supportFragmentManager.findFragmentByTag(BanFragment::class.java.name) as BanFragment).dialog!!.window!!.decorView
        assertTrue(texts(form).contains(m.text))
        form.findViewById<EditText>(R.id.comment_value).setText("Грубит")
        form.findViewById<View>(R.id.add).performClick()
        waitFor("the block on the server") { blacklist.has(tester.id, friend.id) }
        val entry = blacklist.entry(tester.id, friend.id)
        // listOf<Any> lets the enum type, the id and the string be compared in one list.
        assertEquals(listOf<Any>(ObjectConst.TYPE.CHAT_MSG, m.id, "Грубит"), listOf(entry.objectType, entry.objectId, entry.comment))
        waitFor("the toast «Пользователь забанен»") { ShadowToast.getTextOfLatestToast() == "Пользователь забанен" }
    }

    @Test
    fun n2_theMessageMenuUnblocksTheAuthor() {
        signIn()
        // block() leaves friend already in tester's blacklist for this message.
        val m = block("Купи рекламу у меня")
        val screen = room(2)

        val menu = messageMenu(screen, m.text)
        // While the author is blocked, the menu hides the block action and shows
        // delete_from_blacklist instead.
        assertTrue(!menu.addToBlackList.isShown)
        menu.findViewById<View>(R.id.delete_from_blacklist).performClick()
        waitFor("the block removed") { !blacklist.has(tester.id, friend.id) }
        // The same menu view updates in place after the unblock, with no reopening.
        waitFor("the menu offers to block again") { menu.addToBlackList.isShown }
    }

    @Test
    fun n2_aBlocksDetailsShowWhyAndItsLinkUnblocks() {
        signIn()
        val m = block("Купи рекламу у меня")
        val screen = room(2)

        // Called statically with the user's name; the test then finds the dialog in the room
        // activity's fragment manager.
        BlackListDetailsFragment.setupAndShow("friend", false)
        waitFor("the details") { (screen.supportFragmentManager.findFragmentByTag(BlackListDetailsFragment::class.java.name) as BlackListDetailsFragment?)?.dialog?.isShowing == true }
        val details = (screen.supportFragmentManager.findFragmentByTag(BlackListDetailsFragment::class.java.name) as BlackListDetailsFragment).dialog!!.window!!.decorView
        // The details carry the blocked message's text, the comment "Спамит" written by block(),
        // and «Чат».
        assertTrue(texts(details).contains(m.text) && texts(details).contains("Спамит") && texts(details).contains("Чат"))
        // The first button of links_container is the unblock link.
        tap(views<ButtonView>(details.findViewById(R.id.links_container)).first())
        waitFor("the block removed") { !blacklist.has(tester.id, friend.id) }
    }

    @Test
    fun n3_aRoomsNoticeLinksToMyBlacklist() {
        signIn()
        block("Купи рекламу у меня")
        val screen = open("https://${server.host()}/chat/room/?roomId=4", ChatActivity::class.java)
        val notice = screen.textareaFragmentRef.get()!!.requireView().findViewById<TextView>(R.id.cwe)
        // The notice lives in the textarea fragment under R.id.cwe and mentions the blacklist once
        // the room loads.
        waitFor("the notice") { notice.isShown && notice.text.contains("чёрный список") }

        // single() also asserts that the notice has exactly one clickable span.
        val link = (notice.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }.single()
        link.onClick(notice)
        // The started intent may be recorded on the activity or on the application, so both are
        // checked.
        val started = shadowOf(screen).nextStartedActivity ?: shadowOf(screen.application).nextStartedActivity
        // The blacklist screen is built from the recorded intent, since Robolectric does not
        // launch it.
        val list = Robolectric.buildActivity(WrapActivity::class.java, started).setup().get()
        waitFor("friend in the blacklist") { views<AuthorUserView>(list.window.decorView).any { a -> texts(a).any { it.contains("friend") } } }
        assertTrue(texts(list).contains("Разблокировать"))
    }

    @Test
    fun d5_anEmptyMessageIsNotSent() {
        signIn()
        val screen = room(2)
        // The message count before the tap, compared at the end.
        val sent = chat.messages.size

        screen.textareaFragmentRef.get()!!.requireView().findViewById<View>(R.id.send).performClick()
        waitFor("the toast «Введите текст»") { ShadowToast.getTextOfLatestToast() == "Введите текст" }
        // All pending calls are drained before the count is compared, so a late request would
        // still be seen.
        waitForCalls()
        assertEquals(sent, chat.messages.size)
    }

    @Test
    fun d8_aBanWithoutAReasonIsRefused() {
        signIn()
        val m = chat.post(2, friend, 0, "Флуд флуд флуд", false)
        val screen = room(2)

        avatarOf(screen, m.text).performClick()
        // Ban is pressed with no reason chosen.
        answerCard(screen).requireView().findViewById<View>(R.id.ban).performClick()
        waitFor("the toast «Укажите причину»") { ShadowToast.getTextOfLatestToast() == "Укажите причину" }
        assertTrue(chat.bans.none { it.msgId == m.id })
    }

    @Test
    fun d6_noReplyCardForOneWhoBlockedMe() {
        signIn()
        // Removes any entries friend owns, so the one added below is the only one.
        blacklist.entries.removeIf { it.owner == friend.id }
        val m = chat.post(2, friend, 0, "Не пиши мне", false)
        // friend owns this entry and tester is the one blocked, the reverse of block().
        blacklist.entries.add(BlackListApi.Entry(friend.id, tester.id, ObjectConst.TYPE.CHAT_MSG, 0, "", "", 0, false))
        val screen = room(2)

        avatarOf(screen, m.text).performClick()
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "friend внёс вас в свой чёрный список" }
        assertEquals(null, screen.supportFragmentManager.findFragmentByTag("answer"))
        // The entry is removed again at the end.
        blacklist.entries.removeIf { it.owner == friend.id }
    }

    /** friend in my blacklist for a new chat message of his, which is returned */
    private fun block(text: String): ChatApi.Message {
        unblock()
        val m = chat.post(2, friend, 0, text, false)
        // The comment "Спамит" is what the details test expects to see.
        blacklist.entries.add(BlackListApi.Entry(tester.id, friend.id, ObjectConst.TYPE.CHAT_MSG, m.id, text, "Спамит", 0, false))
        return m
    }

    private fun unblock() {
        // Removes every entry owned by tester, not only those naming friend.
        blacklist.entries.removeIf { it.owner == tester.id }
    }

    /** opens a room by its transfer link and waits for its messages */
    private fun room(id: Int): ChatActivity {
        val screen = open("https://${server.host()}/chat/room/?roomId=$id", ChatActivity::class.java)
        // The room counts as open when its chat fragment is resumed; the calls are then drained so
        // its messages have arrived.
        waitFor("the room") { screen.currentChatFragment.get()?.isResumed == true }
        waitForCalls()
        return screen
    }

    /** the line of a message in the room */
    private fun messageLine(screen: Activity, text: String): ChatMessageView {
        var line: ChatMessageView? = null
        waitFor("the message «$text»") {
            texts(screen)
            // A row matches when any of its TextViews ends with the text; the row found is stored
            // for the return below.
            line = views<ChatMessageView>(screen.window.decorView).firstOrNull { l -> views<TextView>(l).any { it.text.endsWith(text) } }
            line != null
        }
        return line!!
    }

    /**
     * Relies on the row's parent having the avatar as its second child.
     */
    private fun avatarOf(screen: Activity, text: String): View = (messageLine(screen, text).parent as ViewGroup).getChildAt(1)

    /** the reply card that a tap on an avatar opens */
    private fun answerCard(screen: ChatActivity): AnswerFragment {
        // The card must be resumed, not only added, before its views are used.
        waitFor("the reply card") { (screen.supportFragmentManager.findFragmentByTag("answer") as AnswerFragment?)?.isResumed == true }
        return screen.supportFragmentManager.findFragmentByTag("answer") as AnswerFragment
    }

    /** the menu of a message's info button */
    private fun messageMenu(screen: Activity, text: String): ChatMessageInfoView {
        messageLine(screen, text).findViewById<View>(R.id.info).performClick()
        // Idling the looper lets the info dialog appear before it is taken as the latest.
        shadowOf(Looper.getMainLooper()).idle()
        return views<ChatMessageInfoView>(ShadowDialog.getLatestDialog().window!!.decorView).first()
    }

    /** taps the item of the action list on the screen that shows a text */
    private fun choose(text: String) {
        shadowOf(Looper.getMainLooper()).idle()
        // The list belongs to the latest dialog, so the options menu must already be open.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Builds each item's view through the adapter to find the position whose TextView shows
        // the label.
        val item = (0 until list.adapter.count).first { i -> views<TextView>(list.adapter.getView(i, null, list)).any { it.text == text } }
        // performItemClick fires the list's item listener for that position; no item view is
        // needed.
        list.performItemClick(null, item, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** taps a view as a finger does: the first part of it that takes taps */
    private fun tap(view: View) {
        // Clicks the first view in StubApp.allViews order that has a click listener.
        StubApp.allViews(view).first { it.hasOnClickListeners() }.performClick()
    }
}
