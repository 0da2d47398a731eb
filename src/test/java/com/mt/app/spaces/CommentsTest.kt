/*
 * Opens a blog topic's page in DiaryActivity under Robolectric and works its comments: paging,
 * posting with a file, editing, deleting and restoring, hiding, threads, following, the comment
 * menu and live updates. It also covers reactions given through CommentFragment,
 * ReactionsListView, MessageFragment and ActionsFragment, the who-reacted dialog, and the emoji
 * and sticker keyboard. Every test signs in, makes its own topic through topic(), seeds comments
 * or reactions straight into server.state, opens the page, and then checks the screen and the
 * server's records. asUser() makes real HTTP calls to the server as another user, so the open page
 * has to pick up changes it did not make. In the reaction tests, tapping the reaction at child
 * position i is expected to store reaction i+1.
 */
package com.mt.app.spaces

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.mt.app.spaces.StubApp.open
import com.mt.app.spaces.StubApp.attachFromDevice
import com.mt.app.spaces.StubApp.popupWindows
import com.mt.app.spaces.StubApp.clipboard
import com.mt.app.spaces.StubApp.server
import com.mt.app.spaces.StubApp.signIn
import com.mt.app.spaces.StubApp.texts
import com.mt.app.spaces.StubApp.views
import com.mt.app.spaces.StubApp.waitFor
import com.mt.app.spaces.activities.DiaryActivity
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.mail_dialog.fragments.MessageFragment
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.controllers.UserObjectController
import com.mt.app.spaces.fragments.ActionsFragment
import com.mt.app.spaces.fragments.CommentFragment
import com.mt.app.spaces.fragments.CommentsFragment
import com.mt.app.spaces.fragments.ReactionsUsersDialogFragment
import com.mt.app.spaces.fragments.TextareaFragment
import com.mt.app.spaces.models.EmojiModel
import com.mt.app.spaces.models.comments.CommentModel
import com.mt.app.spaces.models.mail.MessageModel
import com.mt.app.spaces.models.reactions.ReactionsListModel
import com.mt.app.spaces.views.reactions.ReactionsListView
import com.mt.app.spaces.views.user.UserListItemView
import com.mt.app.spaces.views.EmojiView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.comments.CommentView
import java.io.File
import com.mt.app.spaces.views.diary.DiaryPageView
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.annotation.Config
import stubserver.CommentsApi
import stubserver.DiaryApi
import stubserver.State

// Comments on a blog topic's page, reactions and the emoji keyboard against the server stand-in.
// Each test comments on a topic of its own, so that the seeded topic keeps its one comment.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubHost::class, PlatformTabHost::class, PlatformTabHost.Spec::class])
class CommentsTest {
    /**
     * The application context, typed as SpacesApp, used to read string resources.
     */
    private val app: SpacesApp get() = ApplicationProvider.getApplicationContext()

    /** a topic of a user of the test's own (made on first use) */
    private fun topic(owner: String, header: String): DiaryApi.Topic {
        // The owner is created with the password "secret" when the server has no such user yet.
        val user = server.state.user(owner) ?: server.state.addUser(owner, "secret")
        return server.state.diary.add(user, header, "Текст записи «$header».")
    }

    private fun page(topic: DiaryApi.Topic): DiaryActivity {
        // DiaryApi.url builds the topic's address; the page counts as loaded once a DiaryPageView
        // exists.
        val diary = open(DiaryApi.url(server, topic), DiaryActivity::class.java)
        waitFor("the topic's page") { views<DiaryPageView>(diary.window.decorView).isNotEmpty() }
        return diary
    }

    /** the comment rows on a screen that show a text */
    private fun rows(diary: DiaryActivity, text: String): List<CommentView> =
        views<CommentView>(diary.window.decorView).filter { row -> texts(diary).isNotEmpty() && texts(row).contains(text) }

    private fun row(diary: DiaryActivity, text: String): CommentView {
        // Waits for the row, then returns the first row that shows the text.
        waitFor("the comment «$text»") { rows(diary, text).isNotEmpty() }
        return rows(diary, text).first()
    }

    /** the comment form under the list */
    private fun form(diary: DiaryActivity): TextareaFragment {
        // The form is the TextareaFragment tagged "comments_form_widget", and it must be shown.
        waitFor("the comment form") { (diary.supportFragmentManager.findFragmentByTag("comments_form_widget") as TextareaFragment?)?.view?.isShown == true }
        return diary.supportFragmentManager.findFragmentByTag("comments_form_widget") as TextareaFragment
    }

    private fun send(form: TextareaFragment, text: String) {
        form.getEditText()!!.setText(text)
        form.requireView().findViewById<View>(R.id.send).performClick()
    }

    /** the texts under a view, laid out at a phone's size so that lists bind their rows */
    private fun shown(root: View): List<String> {
        // Measures at 1080 wide exactly and at most 1920 high, then lays out at the measured
        // height; list views bind their rows only after a layout pass.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        root.layout(0, 0, 1080, root.measuredHeight)
        return texts(root)
    }

    /** picks an action of the actions dialog (SpacDrawableUtils.showActions) by its name */
    private fun chooseAction(name: String) {
        val list: ListView = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Builds each item's view through the adapter to find the position whose text equals the
        // name.
        val position = (0 until list.adapter.count).first { views<TextView>(list.adapter.getView(it, null, list)).any { v -> v.text.toString() == name } }
        // The shadow's performItemClick clicks the item at that position.
        shadowOf(list).performItemClick(position)
    }


    @Test
    fun f1_aTopicsPageListsItsCommentsAPageAtATime() {
        signIn()
        val topic = topic("talker", "Обсуждение")
        val friend = server.state.user("friend")!!
        // Twelve comments by friend on the new topic.
        for (i in 1..12) server.state.comments.add(friend, DiaryApi.DIARY_COMMENT, topic.id, null, "Мнение номер $i")
        val diary = page(topic)

        // The first page ends at comment 10 and comment 11 is not on it, so pages hold ten and
        // twelve comments make «Страница 1 из 2».
        row(diary, "Мнение номер 10")
        assertTrue(rows(diary, "Мнение номер 11").isEmpty())
        assertTrue(texts(diary).contains("Страница 1 из 2"))
        // Of possibly several next_page buttons, only the shown one is tapped.
        views(diary.window.decorView, R.id.next_page).first { it.isShown }.performClick()
        row(diary, "Мнение номер 12")
        assertTrue(rows(diary, "Мнение номер 1").isEmpty())
        // The counter shows the total of 12 on either page.
        assertEquals("12", texts(diary.findViewById(R.id.comments_counter)).single())
    }

    @Test
    fun f2_aCommentWithAFileIsPostedAndShownUnderTheTopic() {
        signIn()
        val topic = topic("talker", "Фото с похода")
        val diary = page(topic)
        val form = form(diary)
        attachFromDevice(diary, form, File(diary.cacheDir, "route.txt").apply { writeText("Перевал, озеро") })
        send(form, "Вот наш маршрут")

        waitFor("the comment on the server") { server.state.comments.of(DiaryApi.DIARY_COMMENT, topic.id, 0).isNotEmpty() }
        val comment = server.state.comments.of(DiaryApi.DIARY_COMMENT, topic.id, 0).single()
        // The author is the signed-in tester.
        assertEquals("tester", server.state.userById(comment.author).name)
        assertEquals(1, comment.attaches.size)
        assertTrue(texts(row(diary, "Вот наш маршрут")).any { it.contains("route") })
        // The topic's own comment count went from 0 to 1.
        assertEquals(1, topic.comments)
    }

    @Test
    fun f3_myCommentIsEditedInTheForm() {
        signIn()
        val topic = topic("talker", "Планы")
        val comment = server.state.comments.add(server.state.user("tester")!!, DiaryApi.DIARY_COMMENT, topic.id, null, "Приду в пятницу")
        val diary = page(topic)

        // change is offered on tester's own comment and loads its text into the form.
        row(diary, "Приду в пятницу").findViewById<View>(R.id.change).performClick()
        val form = form(diary)
        waitFor("the comment's text in the form") { form.getEditText()!!.text.toString() == "Приду в пятницу" }
        send(form, "Приду в субботу")

        waitFor("the edited comment") { rows(diary, "Приду в субботу").isNotEmpty() }
        // The server edits the existing comment object, so its text now reads the new value.
        assertEquals("Приду в субботу", comment.text)
        assertTrue(rows(diary, "Приду в пятницу").isEmpty())
    }

    @Test
    fun f4_aCommentDeletedOnMyTopicLeavesAPlaceholderThatRestoresIt() {
        signIn()
        // tester owns the topic, so delete is offered on friend's comment.
        val topic = topic("tester", "Моя запись для споров")
        val comment = server.state.comments.add(server.state.user("friend")!!, DiaryApi.DIARY_COMMENT, topic.id, null, "Реклама!")
        val diary = page(topic)

        val row = row(diary, "Реклама!")
        row.findViewById<View>(R.id.delete).performClick()
        // The deleted row turns into a placeholder with cancel_delete in the same CommentView.
        waitFor("the placeholder") { row.findViewById<View>(R.id.cancel_delete)?.isShown == true }
        assertTrue(comment.deleted)
        // Deleted comments no longer appear in of().
        assertTrue(server.state.comments.of(DiaryApi.DIARY_COMMENT, topic.id, 0).isEmpty())

        // The placeholder's cancel_delete restores the comment on the server and in the row.
        row.findViewById<View>(R.id.cancel_delete).performClick()
        waitFor("the comment back") { !comment.deleted && row.findViewById<View>(R.id.cancel_delete)?.isShown != true }
        assertTrue(texts(row).contains("Реклама!"))
    }

    @Test
    fun f5_theTopicsOwnerHidesACommentAndShowsItAgain() {
        signIn()
        val topic = topic("tester", "Моя запись для тишины")
        val comment = server.state.comments.add(server.state.user("friend")!!, DiaryApi.DIARY_COMMENT, topic.id, null, "Не по теме")
        val diary = page(topic)

        row(diary, "Не по теме").findViewById<View>(R.id.hide).performClick()
        // Once hidden, no row shows the exact text any more; the row instead has a text that
        // begins with it and a newline.
        waitFor("the comment hidden") { rows(diary, "Не по теме").isEmpty() && texts(diary).any { it.startsWith("Не по теме\n") } }
        assertTrue(comment.hidden)
        val hidden = views<CommentView>(diary.window.decorView).first { texts(it).any { t -> t.startsWith("Не по теме\n") } }
        // The hidden row's text ends with comment_hidden_by_user formatted with "tester".
        assertTrue(texts(hidden).any { it.endsWith(app.getString(R.string.comment_hidden_by_user, "tester")) })

        // The hide button of the hidden row shows the comment again.
        hidden.findViewById<View>(R.id.hide).performClick()
        row(diary, "Не по теме")
        assertFalse(comment.hidden)
    }

    @Test
    fun f6_aThreadsButtonShowsItsReplies() {
        signIn()
        val topic = topic("talker", "Вопрос")
        val friend = server.state.user("friend")!!
        val question = server.state.comments.add(friend, DiaryApi.DIARY_COMMENT, topic.id, null, "Кто идёт?")
        val answer = server.state.comments.add(server.state.user("talker")!!, DiaryApi.DIARY_COMMENT, topic.id, question, "Я иду")
        // A third comment answers the answer, so the thread holds two replies below the question.
        server.state.comments.add(friend, DiaryApi.DIARY_COMMENT, topic.id, answer, "Отлично")
        val diary = page(topic)

        val row = row(diary, "Кто идёт?")
        // Replies stay collapsed until the button is tapped.
        assertTrue(rows(diary, "Я иду").isEmpty())
        val button = row.findViewById<ButtonView>(R.id.sub_comment_button)
        // The button counts both replies, including the one two levels down.
        assertEquals("Ответы (2)", button.text.toString())
        button.performClick()
        row(diary, "Я иду")
        row(diary, "Отлично")
        // Once expanded, the button shows CommentsApi.COLLAPSE.
        assertEquals(CommentsApi.COLLAPSE, button.text.toString())
    }

    @Test
    fun f7_theHeadersToggleFollowsTheTopicsComments() {
        signIn()
        val topic = topic("talker", "Новости клуба")
        val tester = server.state.user("tester")!!
        val diary = page(topic)
        // Waits until the follow button is shown and has a label, as it gets one only after the
        // header loads.
        waitFor("the comments' header") { diary.findViewById<ButtonView?>(R.id.follow)?.let { it.isShown && !it.text.isNullOrEmpty() } == true }
        val follow = diary.findViewById<ButtonView>(R.id.follow)
        assertEquals(app.getString(R.string.follow), follow.text.toString())

        follow.performClick()
        waitFor("followed") { follow.text.toString() == app.getString(R.string.followed) }
        // Each tap toggles the follow on the server, checked after the label changes.
        assertTrue(server.state.comments.follows(tester, DiaryApi.DIARY_TOPIC, topic.id))
        follow.performClick()
        waitFor("no longer followed") { follow.text.toString() == app.getString(R.string.follow) }
        assertFalse(server.state.comments.follows(tester, DiaryApi.DIARY_TOPIC, topic.id))
    }

    @Test
    fun f8_aCommentsMenuCopiesItsLinkAndReportsItAsSpam() {
        signIn()
        val topic = topic("talker", "Распродажа")
        val comment = server.state.comments.add(server.state.user("friend")!!, DiaryApi.DIARY_COMMENT, topic.id, null, "Купи слона")
        val diary = page(topic)

        row(diary, "Купи слона").performClick()
        chooseAction(app.getString(R.string.copy_link))
        // Copying the link is reported to the server as a string that begins with "copyURL " and
        // ends with the comment's Cid.
        waitFor("the link copied") { server.state.reports.any { it.startsWith("copyURL ") && it.endsWith("Cid=${comment.id}") } }
        waitFor("the link on the clipboard") { clipboard()?.endsWith("Cid=${comment.id}") == true }
        assertEquals(app.getString(R.string.link_copied), ShadowToast.getTextOfLatestToast())
        // The row is tapped again, since picking an action closes the first dialog.
        row(diary, "Купи слона").performClick()
        chooseAction(app.getString(R.string.complain))
        waitFor("the spam report") { comment.spamBy.contains(server.state.user("tester")!!.id) }
    }

    /** What another user does on the site: an API call in a session of its own. */
    private fun asUser(name: String, section: String, method: String, vararg fields: Pair<String, Any>): JSONObject {
        val user = server.state.user(name)!!
        // Every call carries the user's CK attribute and then each field as a string.
        val form = FormBody.Builder().add("CK", user.attributes().getString("CK"))
        for ((field, value) in fields) form.add(field, value.toString())
        val request = Request.Builder().url("https://${server.host()}/api/$section/$method/")
            .header("Cookie", "sid=" + server.state.signIn(user)).post(form.build()).build()
        // Runs synchronously on the test thread, parses the body as JSON, and use closes the
        // response.
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    @Test
    fun f9_anotherUsersCommentComesAndGoesInTheOpenList() {
        signIn()
        val topic = topic("talker", "Живое обсуждение")
        val diary = page(topic)
        // Waits for the form, so the list is open before the other user posts.
        form(diary)

        // friend posts through the API, outside the app, and the open list must show it.
        asUser("friend", "comments", "add", "Type" to DiaryApi.DIARY_COMMENT, "Id" to topic.id, "comment" to "Я тоже здесь")
        row(diary, "Я тоже здесь")
        // The comment's id is read back from the server to delete it.
        val comment = server.state.comments.of(DiaryApi.DIARY_COMMENT, topic.id, 0).single()
        asUser("friend", "comments", "delete", "Dc" to comment.id)
        waitFor("the removed comment gone") { rows(diary, "Я тоже здесь").isEmpty() }
    }

    @Test
    fun g1_aReactionIsAddedFromTheCommentsDialogAndTakenBackFromItsChip() {
        signIn()
        val topic = topic("talker", "Закат")
        val comment = server.state.comments.add(server.state.user("friend")!!, DiaryApi.DIARY_COMMENT, topic.id, null, "Красиво!")
        val diary = page(topic)
        row(diary, "Красиво!")
        // The adapter's own model of the comment, looked up by id, is what the dialog needs.
        val model = diary.supportFragmentManager.fragments.filterIsInstance<CommentsFragment>().single().mAdapter!!.getItemById(comment.id) as CommentModel
        val tester = server.state.user("tester")!!

        // the dialog's start: the comment with the reactions its type takes
        var available: ArrayList<EmojiModel>? = null
        // The list of reactions arrives through a callback, so the test waits for it.
        UserObjectController.availableReactions(DiaryApi.DIARY_COMMENT) { available = it }
        waitFor("the reactions offered") { available != null }
        CommentFragment.setupAndShow(model, available!!, null)
        waitFor("the comment's dialog") { diary.supportFragmentManager.findFragmentByTag(CommentFragment::class.java.name) != null }
        val dialog = (diary.supportFragmentManager.findFragmentByTag(CommentFragment::class.java.name) as CommentFragment).dialog!!
        val grid = dialog.findViewById<ViewGroup>(R.id.reactions_container)
        assertEquals(6, grid.childCount) // five reactions, then the button that shows them all
        // The second child, position 1, is expected to be stored as reaction 2.
        grid.getChildAt(1).performClick()
        waitFor("the reaction on the server") { server.state.reactions.of(tester, DiaryApi.DIARY_COMMENT, comment.id.toLong()) == 2 }

        // the comment's reactions as chips (ReactionsListView): mine taken back by a tap
        var reactions: ArrayList<ReactionsListModel.ReactionModel>? = null
        // The comment's reactions as the server lists them, passed to the chips.
        UserObjectController.reactionsList(DiaryApi.DIARY_COMMENT, comment.id.toLong()) { reactions = it }
        waitFor("the comment's reactions") { reactions != null }
        val chips = ReactionsListView(diary)
        // The model is made from the object and then given the fetched list.
        chips.setModel(ReactionsListModel.fromObject(DiaryApi.DIARY_COMMENT, comment.id.toLong()).apply { this.reactions = reactions!! })
        // A single chip, with the count 1, for tester's reaction.
        assertEquals(listOf("1"), views<TextView>(chips).map { it.text.toString() })
        // Tapping one's own chip removes the reaction, so tester's count on the server becomes 0.
        chips.getChildAt(0).performClick()
        waitFor("the reaction taken back") { server.state.reactions.of(tester, DiaryApi.DIARY_COMMENT, comment.id.toLong()) == 0 }
    }

    @Test
    fun g2_whoReactedIsListedByEmotion() {
        signIn()
        val topic = topic("talker", "Рассвет")
        val comment = server.state.comments.add(server.state.user("friend")!!, DiaryApi.DIARY_COMMENT, topic.id, null, "Рано встал")
        // talker reacts with 1 and tester with 2, so each emotion has one user.
        server.state.reactions.react(server.state.user("talker")!!, DiaryApi.DIARY_COMMENT, comment.id.toLong(), 1)
        server.state.reactions.react(server.state.user("tester")!!, DiaryApi.DIARY_COMMENT, comment.id.toLong(), 2)
        val diary = page(topic)

        // Shown statically; the dialog is then found as the latest dialog.
        ReactionsUsersDialogFragment.setupAndShow(DiaryApi.DIARY_COMMENT, comment.id.toLong())
        // shown() lays out the dialog so its list binds; each name is rendered after U+FFFC and a
        // no-break space.
        waitFor("who reacted") { shown(ShadowDialog.getLatestDialog().window!!.decorView).containsAll(listOf("talker", "tester").map { "\uFFFC\u00A0$it" }) }
        val tabs = views<ReactionsListView>(ShadowDialog.getLatestDialog().window!!.decorView).single()
        // The tabs are "all" and then one per emotion, each counting 1.
        assertEquals(listOf(app.getString(R.string.all), "1", "1"), views<TextView>(tabs).map { it.text.toString() })
        tabs.getChildAt(2).performClick() // after "all": the first emotion's tab, then the second's
        waitFor("those of the second emotion") { shown(ShadowDialog.getLatestDialog().window!!.decorView).let { "\uFFFC\u00A0tester" in it && "\uFFFC\u00A0talker" !in it } }
    }

    @Test
    fun p8_anEmojiAndAStickerFromTheKeyboardGoIntoTheComment() {
        signIn()
        val topic = topic("talker", "Котики")
        val diary = page(topic)
        val form = form(diary)

        // btnEmoji opens the keyboard in a popup window, not a dialog.
        form.requireView().findViewById<View>(R.id.btnEmoji).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // single() also asserts that exactly one EmojiView is in the popups.
        val keyboard = popupWindows().flatMap { views<EmojiView>(it) }.single()
        // Layout makes the grids bind their items before they are clicked.
        shown(keyboard.rootView)
        val emoji = views<GridView>(keyboard).first()
        shadowOf(emoji).performItemClick(0)
        // The emoji inserted by the tap, read from the same adapter position 0.
        val first = emoji.adapter.getItem(0) as CharSequence
        // the sticker sets come as tabs after the emoji's
        waitFor("the sticker tabs") { keyboard.tabWidget.tabCount == 3 }
        keyboard.currentTab = 1
        // Tab 1 is the first sticker set.
        val stickers = keyboard.currentView as GridView
        // The item view for position 1 is built through the adapter and clicked directly.
        stickers.adapter.getView(1, null, stickers).performClick()
        // The emoji is followed by the sticker's code ":cat_love" and a space.
        assertEquals("$first:cat_love ", form.getEditText()!!.text.toString())

        form.requireView().findViewById<View>(R.id.send).performClick()
        waitFor("the comment on the server") { server.state.comments.of(DiaryApi.DIARY_COMMENT, topic.id, 0).isNotEmpty() }
        // The stored text has no trailing space, unlike the form's text.
        assertEquals("$first:cat_love", server.state.comments.of(DiaryApi.DIARY_COMMENT, topic.id, 0).single().text)
    }

    @Test
    fun anEmptyCommentIsNotSent() {
        signIn()
        val topic = topic("talker", "Тишина")
        val diary = page(topic)

        // The request count before sending; only later requests are searched below.
        val asked = server.state.requests.size
        // Text of spaces only is refused like empty text.
        send(form(diary), "   ")
        assertEquals(app.getString(R.string.text_id_empty), ShadowToast.getTextOfLatestToast())
        assertFalse(server.state.requests.drop(asked).contains("comments/add"))
        // The topic's count stays at 0.
        assertEquals(0, topic.comments)
    }

    @Test
    fun anotherUsersCommentIsNeitherEditedNorDeletedByTheServer() {
        signIn()
        val topic = topic("talker", "Чужие слова")
        val comment = server.state.comments.add(server.state.user("friend")!!, DiaryApi.DIARY_COMMENT, topic.id, null, "Моё мнение")
        val diary = page(topic)
        val row = row(diary, "Моё мнение")
        // the app offers neither on another's comment on another's topic
        assertFalse(row.findViewById<View>(R.id.change).isShown || row.findViewById<View>(R.id.delete).isShown)

        // asked all the same, as the list's controller would
        val controller = diary.supportFragmentManager.fragments.filterIsInstance<CommentsFragment>().single().controller!!
        // The text comes with null for the remaining arguments.
        controller.edit(comment.id, "Не твоё мнение", null, null, null)
        // The server's refusal reaches the user as the toast «Нет доступа».
        waitFor("the server's refusal") { ShadowToast.getTextOfLatestToast() == "Нет доступа" }
        var deleted = false
        // The callback sets the flag if the delete succeeds.
        controller.delete(comment.id.toLong(), object : Command() {
            override fun execute() {
                deleted = true
            }
        })
        // The flag is read only after all calls have finished.
        StubApp.waitForCalls()
        // The refused delete never runs the callback, and the comment, the server's record and the
        // row keep their text.
        assertFalse(deleted)
        assertEquals("Моё мнение", comment.text)
        assertFalse(comment.deleted)
        assertTrue(texts(row).contains("Моё мнение"))
    }

    @Test
    fun reactionsAreAlsoGivenFromAMailMessagesDialogAndAnObjectsActionsDialog() {
        signIn()
        val tester = server.state.user("tester")!!
        val friend = server.state.user("friend")!!
        val dialog = server.state.mail.dialog(tester, friend)
        val message = server.state.mail.send(dialog, friend, "Как тебе фото?", 0)
        val thread = open("https://${server.host()}/mail/message_list/?Contact=${dialog.id}", MailDialogActivity::class.java)
        // Also waits for availableReactions, which the actions dialog below reuses.
        waitFor("the message and the reactions offered") { texts(thread).contains("Как тебе фото?") && thread.availableReactions.isNotEmpty() }

        // a message's dialog (MessageFragment, from its start), with the message as the thread holds it
        val adapter = ReflectionHelpers.getField<BaseRecyclerAdapter<*, *>>(thread.dialog!!, "mAdapter")
        MessageFragment.setupAndShow(adapter.getItemById(message.id) as MessageModel, 0) {}
        // The elvis applies before the comparison, so this waits until reactions_container has any
        // children.
        waitFor("the message's dialog") { ShadowDialog.getLatestDialog()?.findViewById<ViewGroup>(R.id.reactions_container)?.childCount ?: 0 > 0 }
        // Position 0 is expected to be stored as reaction 1 under thread.reactionsType.
        ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.reactions_container).getChildAt(0).performClick()
        waitFor("the reaction to the message") { server.state.reactions.of(tester, thread.reactionsType, message.id.toLong()) == 1 }

        // an object's actions dialog (ActionsFragment, from its start): a blog topic
        val topic = topic("talker", "Горы")
        // The actions list is empty and the reactions are a copy of the thread's.
        ActionsFragment.setupAndShow(DiaryApi.DIARY_TOPIC, topic.id.toLong(), ArrayList(), ArrayList(thread.availableReactions), null)
        // ActionsFragment is registered under its class name, and its dialog must be showing.
        waitFor("the actions dialog") { (thread.supportFragmentManager.findFragmentByTag(ActionsFragment::class.java.name) as ActionsFragment?)?.dialog?.isShowing == true }
        (thread.supportFragmentManager.findFragmentByTag(ActionsFragment::class.java.name) as ActionsFragment).dialog!!
            .findViewById<ViewGroup>(R.id.reactions_container).getChildAt(2).performClick()
        // Position 2 is expected to be stored as reaction 3 on the topic.
        waitFor("the reaction to the topic") { server.state.reactions.of(tester, DiaryApi.DIARY_TOPIC, topic.id.toLong()) == 3 }
    }
}
