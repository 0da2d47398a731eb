/*
 * Drives the diary screens end to end under Robolectric against the in-process server held by
 * StubApp, and checks each outcome twice: on the server's state and on the screen. Each test first
 * calls author() to create and sign in its own user, then opens a blog or a topic page with blog()
 * or page(). It then works the UI through the helpers: dialogOf waits for a dialog fragment, row
 * finds a list entry, chooseAction picks from an actions list and clickable climbs to a tappable
 * parent. The waitFor polls give asynchronous requests time to answer before the tests assert.
 */
package com.mt.app.spaces

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import androidx.core.widget.NestedScrollView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import com.mt.app.spaces.StubApp.open
import com.mt.app.spaces.StubApp.server
import com.mt.app.spaces.StubApp.signIn
import com.mt.app.spaces.StubApp.texts
import com.mt.app.spaces.StubApp.views
import com.mt.app.spaces.StubApp.waitFor
import com.mt.app.spaces.activities.DiaryActivity
import com.mt.app.spaces.activities.MainPageActivity
import com.mt.app.spaces.activities.diary.fragments.BanTopicFragment
import com.mt.app.spaces.activities.diary.fragments.BanUserFragment
import com.mt.app.spaces.activities.diary.fragments.ChannelsFragment
import com.mt.app.spaces.activities.diary.fragments.CreateDiaryTopicFragment
import com.mt.app.spaces.activities.diary.fragments.DescriptionEditFragment
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Access
import com.mt.app.spaces.classes.ByteBufferDesc
import com.mt.app.spaces.fragments.AccessFragment
import com.mt.app.spaces.fragments.ShareFragment
import com.mt.app.spaces.models.polls.PollModel
import com.mt.app.spaces.views.AutoCompleteViewWithClearFocus
import com.mt.app.spaces.views.base.RightRadioButton
import com.mt.app.spaces.views.contacts.SearchUserView
import com.mt.app.spaces.views.containers.SpacTabLayout
import com.mt.app.spaces.views.diary.DiaryListItemView
import com.mt.app.spaces.views.diary.DiaryPageView
import com.mt.app.spaces.views.polls.PollCreateView
import com.mt.app.spaces.views.polls.PollView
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import stubserver.DiaryApi
import stubserver.State

// The diary's writing against the server stand-in: topics, polls, votes,
// moderation and sharing an object. Each test writes in the blog of a user of its own, so that the
// blogs the other tests read stay as seeded.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubHost::class])
class DiaryTest {
    /**
     * Read afresh on every use from ApplicationProvider; used for string resources, the cache dir
     * and the application's shadow.
     */
    private val app: SpacesApp get() = ApplicationProvider.getApplicationContext()

    /** a user of the test's own (made on first use), signed in */
    private fun author(name: String): State.User {
        // Looks the name up first, so a second call with the same name signs in the existing user
        // instead of adding a duplicate; a new user always gets the password "secret", which the
        // next line relies on.
        val user = server.state.user(name) ?: server.state.addUser(name, "secret")
        // The sign-in is what makes later requests act as this user, so the order matters in tests
        // that also create other users: e12 and e13 create the owner first and call author() last.
        signIn(name, "secret")
        return user
    }

    /**
     * The blog's list is picked by the user_name query parameter, so the name must match one
     * created through author() or the server state.
     */
    private fun blog(name: String) = open("https://${server.host()}/diary/index/?user_name=$name", DiaryActivity::class.java)

    private fun page(topic: DiaryApi.Topic): DiaryActivity {
        // DiaryApi.url builds the topic's address from the server and topic, so the page opens the
        // same way a link to it would.
        val diary = open(DiaryApi.url(server, topic), DiaryActivity::class.java)
        // Returns only once a DiaryPageView exists in the window; callers can then search the
        // page's views directly.
        waitFor("the topic's page") { views<DiaryPageView>(diary.window.decorView).isNotEmpty() }
        return diary
    }

    /** the dialog of a dialog fragment once it shows */
    private inline fun <reified F : DialogFragment> dialogOf(activity: AppCompatActivity): Dialog {
        // Both conditions are needed: a fragment can be attached before its dialog exists or
        // shows, and dialog is null until then, so the wait checks isShowing through a safe call.
        waitFor("${F::class.simpleName}") { activity.supportFragmentManager.fragments.any { it is F && it.dialog?.isShowing == true } }
        // Takes the first fragment of type F in the manager; the !! holds because the wait above
        // just saw one with a showing dialog.
        return (activity.supportFragmentManager.fragments.first { it is F } as F).dialog!!
    }

    /** the row of a topic in a blog's list */
    private fun row(diary: DiaryActivity, header: String): DiaryListItemView {
        // texts() yields a collection of strings, so contains(header) needs one text exactly equal
        // to the header, not merely containing it; the lookup on the next line repeats the same
        // test and so finds the row the wait saw.
        waitFor("the row of $header") { views<DiaryListItemView>(diary.window.decorView).any { texts(it).contains(header) } }
        return views<DiaryListItemView>(diary.window.decorView).first { texts(it).contains(header) }
    }

    /** picks an action of the actions dialog (SpacDrawableUtils.showActions) by its name */
    private fun chooseAction(name: String) {
        // Assumes the most recent dialog is the AlertDialog of actions just opened by the caller's
        // tap; a ClassCastException results otherwise.
        val list: ListView = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Each adapter position is rendered and searched for a TextView whose whole text equals
        // the name; first throws NoSuchElementException when no action matches, failing the test
        // at once.
        val position = (0 until list.adapter.count).first { views<TextView>(list.adapter.getView(it, null, list)).any { v -> v.text.toString() == name } }
        // The click goes through the ListView's item listener, the way a real tap on that row
        // would, rather than clicking the text view.
        shadowOf(list).performItemClick(position)
    }

    /** the view that takes a tap on a text: the text or the row around it */
    private fun clickable(view: View): View = if (view.hasOnClickListeners() || view.parent !is View) view else clickable(view.parent as View)

    /** the editor of a new topic, from the blog's new topic button, in its full form */
    private fun newTopicEditor(diary: DiaryActivity): Dialog {
        // The button is only tapped once shown, since the blog may still be loading when the
        // activity opens.
        waitFor("the new topic button") { diary.findViewById<View>(R.id.new_topic_btn).isShown }
        diary.findViewById<View>(R.id.new_topic_btn).performClick()
        val editor = dialogOf<CreateDiaryTopicFragment>(diary)
        // Switches the editor to its full form; the body, tags, adult flag and attach controls
        // that later tests fill in are used only after this step.
        editor.findViewById<View>(R.id.full_button).performClick()
        return editor
    }

    @Test
    fun e2_backFromATopicTheBlogsListRefreshesByPullAtItsTop() {
        val me = author("scroller")
        // 300 lines of body make the topic's page far taller than the screen, so the scroll to
        // 5000 below really moves away from the top.
        server.state.diary.add(me, "Длинная запись", List(300) { "Строка $it." }.joinToString("\n"))
        val diary = blog("scroller")
        // Tapping the row's header opens the topic inside the same DiaryActivity, which is why the
        // back press below returns to the list in that activity.
        row(diary, "Длинная запись").findViewById<View>(R.id.diary_header).performClick()
        waitFor("the topic's page") { views<DiaryPageView>(diary.window.decorView).isNotEmpty() }
        val scroll = diary.findViewById<NestedScrollView>(R.id.scroll)
        val refresher = diary.findViewById<SwipyRefreshLayout>(R.id.diaryRefresh)
        texts(diary) // laid out at a phone's size
        // Pull-to-refresh must be off while the page is scrolled down, or a pull meant to scroll
        // back up would reload instead.
        scroll.scrollTo(0, 5000)
        assertFalse(refresher.isEnabled) // the topic is read down its page

        diary.onBackPressed()
        // The back press posts its work to the main looper; idling it lets the list come back
        // before the row is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        row(diary, "Длинная запись")
        // The same scroll view is reused for the list, so scrolling it back to 0 must switch the
        // refresher on again.
        scroll.scrollTo(0, 0)
        assertTrue(refresher.isEnabled)
    }

    @Test
    fun e3_aTopicWrittenInTheFullFormIsPostedWithItsFileTagsAndAdultFlagAndHeadsTheBlog() {
        val me = author("writer")
        val diary = blog("writer")
        val editor = newTopicEditor(diary)
        editor.findViewById<EditText>(R.id.diary_header).setText("Поход")
        editor.findViewById<EditText>(R.id.full_diary_body).setText("Идём в горы в субботу.")
        editor.findViewById<EditText>(R.id.tags_separated).setText("горы, друзья")
        editor.findViewById<CheckBox>(R.id.adult_only).isChecked = true
        // a file from the device: the system's document picker hands back the one the user picked
        editor.findViewById<View>(R.id.file_attach).performClick()
        chooseAction(app.getString(R.string.choose_from_device))
        // The tap on "choose from device" must have started the system's document picker for a
        // result; its intent is kept so the result below can be matched to that request.
        val picker = shadowOf(diary).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val file = File(app.cacheDir, "маршрут.txt").apply { writeText("Перевал, озеро, вершина") }
        // Hands back RESULT_OK with a file Uri to a real file in the cache dir, as the picker
        // would after the user chose a document.
        shadowOf(diary).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The upload is asynchronous; the file's name appearing among the editor's attachments
        // shows it has been accepted before posting.
        waitFor("the file attached") { texts(editor.findViewById(R.id.full_attaches_container)).any { it.contains("маршрут") } }
        editor.findViewById<View>(R.id.create_button).performClick()

        waitFor("the topic on the server") { server.state.diary.of(me).isNotEmpty() }
        val topic = server.state.diary.of(me).first()
        // The server stores the entered body in subject, so the body text is compared here, not
        // the header.
        assertEquals("Идём в горы в субботу.", topic.subject)
        assertTrue(topic.adult)
        // single() also asserts that exactly one attachment reached the server.
        assertTrue(topic.attaches.single().endsWith("_5"))
        // Keeps only the user's tags that the topic refers to, in the order the server lists them,
        // so the split of "горы, друзья" into two trimmed names is checked along with their order.
        assertEquals(listOf("горы", "друзья"), server.state.diary.tags(me).filter { it.id in topic.tags }.map { it.name })
        waitFor("the editor closed") { !editor.isShowing }
        // A fresh list is opened so that the check reads the order the server now reports rather
        // than the screen that posted the topic.
        val again = blog("writer")
        waitFor("the blog's first topic") { views<DiaryListItemView>(again.window.decorView).firstOrNull()?.let { texts(it).contains("Поход") } == true }
    }

    @Test
    fun e4_theTransferToEditATopicOpensItsFormAndSavesTheChange() {
        val me = author("editor")
        val topic = server.state.diary.add(me, "Черновик мыслей", "Было так.")
        // A plain main page serves as the host, to show that the link alone is enough to open the
        // editor there.
        val home = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()
        // The create URL with a topicId opens the editor on an existing topic rather than a new
        // one.
        MainActivity.redirectOnClick(home, "https://${server.host()}/diary/create/?topicId=${topic.id}", 0, false)

        val editor = dialogOf<CreateDiaryTopicFragment>(home)
        assertEquals("Черновик мыслей", editor.findViewById<EditText>(R.id.diary_header).text.toString())
        editor.findViewById<EditText>(R.id.full_diary_body).setText("Стало иначе.")
        editor.findViewById<View>(R.id.create_button).performClick()
        // Only the body is changed; the header below must come back unchanged from the prefilled
        // field.
        waitFor("the edit on the server") { topic.subject == "Стало иначе." }
        assertEquals("Черновик мыслей", topic.header)
    }

    @Test
    fun e5_thePreviewShowsTheTopicAsItWouldBePostedWithoutPostingIt() {
        val me = author("previewer")
        val editor = newTopicEditor(blog("previewer"))
        editor.findViewById<EditText>(R.id.diary_header).setText("Проба пера")
        editor.findViewById<EditText>(R.id.full_diary_body).setText("Так будет выглядеть запись.")
        editor.findViewById<View>(R.id.preview_button).performClick()

        val preview = editor.findViewById<View>(R.id.preview_container)
        // The preview is rendered as a DiaryPageView inside preview_container, and the container
        // itself must be shown.
        waitFor("the preview") { views<DiaryPageView>(preview).isNotEmpty() && preview.isShown }
        assertTrue(texts(preview).any { it.contains("Так будет выглядеть запись.") })
        // The preview replaces the full form on screen instead of sitting beside it.
        assertFalse(editor.findViewById<View>(R.id.full_container).isShown)
        // Previewing must never create a topic on the server.
        assertTrue(server.state.diary.of(me).isEmpty())
    }

    @Test
    fun e6_aTopicsActionsPinItAtTheTopThenDeleteIt() {
        val me = author("pinner")
        val topic = server.state.diary.add(me, "Важное", "Прочтите все.")
        // A second topic gives the list more than one row, so the pinned topic being first is a
        // check with something to pass.
        server.state.diary.add(me, "Новее", "Просто заметка.")
        val diary = blog("pinner")

        row(diary, "Важное").findViewById<View>(R.id.options).performClick()
        chooseAction(app.getString(R.string.to_pin))
        waitFor("the pin on the server") { topic.fixed }
        // After the pin, the row in the open list must show its pinned mark without a reload.
        waitFor("the pin shown") { row(diary, "Важное").findViewById<View>(R.id.is_pinned).isShown }
        val again = blog("pinner")
        // A fresh list checks the order the server returns with the pin applied.
        waitFor("the pinned topic at the top") { views<DiaryListItemView>(again.window.decorView).firstOrNull()?.let { texts(it).contains("Важное") } == true }

        row(diary, "Важное").findViewById<View>(R.id.options).performClick()
        // The delete works from the first list, which still shows the row after the fresh list was
        // opened.
        chooseAction(app.getString(R.string.delete))
        waitFor("the topic gone from the list") { views<DiaryListItemView>(diary.window.decorView).none { texts(it).contains("Важное") } }
        // The server no longer knows the topic's id at all, which is stronger than the row going
        // away.
        assertEquals(null, server.state.diary.topic(topic.id))
        assertEquals(app.getString(R.string.diary_topic_deleted), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun e7_aTopicDeferredInTheEditorIsPublishedFromItsPage() {
        val me = author("deferrer")
        val editor = newTopicEditor(blog("deferrer"))
        editor.findViewById<EditText>(R.id.diary_header).setText("На потом")
        editor.findViewById<EditText>(R.id.full_diary_body).setText("Опубликую позже.")
        // The deferral is set before creating; the topic then lands only in the postponed list, as
        // the next lines check.
        editor.findViewById<View>(R.id.delayed_post).performClick()
        editor.findViewById<View>(R.id.create_button).performClick()
        waitFor("the deferred topic on the server") { server.state.diary.postponed(me).isNotEmpty() }
        val topic = server.state.diary.postponed(me).first()
        assertTrue(server.state.diary.of(me).isEmpty())

        val diary = page(topic)
        val view = views<DiaryPageView>(diary.window.decorView).first()
        // The publish button shows on the page of a deferred topic once it has loaded.
        waitFor("the publish button") { view.findViewById<View>(R.id.publish_button).isShown }

        view.findViewById<View>(R.id.publish_button).performClick()
        waitFor("the topic published") { !topic.postponed }
        // The page must drop the button on its own after publishing, without being reopened.
        waitFor("the page without the button") { !view.findViewById<View>(R.id.publish_button).isShown }
        // The published topic keeps its id and heads the owner's public list.
        assertEquals(topic.id, server.state.diary.of(me).first().id)
    }

    @Test
    fun e8_aTopicsAccessButtonLetsAListOfUsersReadIt() {
        val me = author("guarded")
        val topic = server.state.diary.add(me, "Только для своих", "Секрет.")
        val diary = blog("guarded")
        row(diary, "Только для своих").findViewById<View>(R.id.access).performClick()

        // AccessFragment's dialog is an AlertDialog, which the positive button below relies on.
        val access = dialogOf<AccessFragment>(diary) as AlertDialog
        access.findViewById<View>(R.id.current_access)!!.performClick()
        // The radio buttons carry their access type in checkId, so the list option is found by
        // value rather than by label.
        views<RightRadioButton>(access.window!!.decorView).first { it.checkId == Access.TYPE.BY_ACCESS_LIST }.performClick()
        access.findViewById<View>(R.id.select_list_users)!!.performClick()
        // the users to pick from (user_groups/accessList), found by name
        waitFor("the user search") { views<AutoCompleteViewWithClearFocus>(access.window!!.decorView).isNotEmpty() }
        // Typing into the search field starts a user search on the server; the user named friend
        // has to exist in the seeded state.
        views<AutoCompleteViewWithClearFocus>(access.window!!.decorView).first().setText("friend")
        waitFor("friend in the list") { views<SearchUserView>(access.window!!.decorView).any { texts(it).any { t -> t.contains("friend") } } }
        views<SearchUserView>(access.window!!.decorView).first { texts(it).any { t -> t.contains("friend") } }.performClick()
        access.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The server's read access switches to the access list only after the positive button.
        waitFor("the access on the server") { topic.readAccess == Access.TYPE.BY_ACCESS_LIST }
        // Exactly one reader, in that list form, is expected.
        assertEquals(listOf("friend"), topic.readers)
        waitFor("the saved notice") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.access_settings_saved) }
    }

    @Test
    fun e9_aChannelChosenFromTheCategoriesGoesWithTheNewTopic() {
        val me = author("channeller")
        val diary = blog("channeller")
        val editor = newTopicEditor(diary)
        editor.findViewById<EditText>(R.id.full_diary_body).setText("Вид с перевала.")
        // The channel list opens as a separate dialog fragment on top of the editor.
        editor.findViewById<View>(R.id.choose_channel_from_list).performClick()

        val channels = dialogOf<ChannelsFragment>(diary)
        waitFor("the categories") { texts(channels.window!!.decorView).contains("Путешествия") }
        // The category's TextView may have no click listener of its own, so clickable climbs to
        // the row that takes the tap.
        clickable(views<TextView>(channels.window!!.decorView).first { it.text.toString() == "Путешествия" }).performClick()
        waitFor("the category's channels") { texts(channels.window!!.decorView).any { it.endsWith("Горы") } }
        // Matched by suffix because the channel's shown text may carry more before its name, while
        // the form's search field below must hold just the name.
        clickable(views<TextView>(channels.window!!.decorView).first { it.text.toString().endsWith("Горы") }).performClick()
        waitFor("the channel in the form") { editor.findViewById<EditText>(R.id.search).text.toString() == "Горы" }
        editor.findViewById<View>(R.id.create_button).performClick()

        waitFor("the topic on the server") { server.state.diary.of(me).isNotEmpty() }
        // The id the server stores for the chosen channel is checked, not its name.
        assertEquals(1, server.state.diary.of(me).first().channel)
    }

    @Test
    fun e10_theBlogsDescriptionIsPreviewedThenSavedAndShown() {
        val me = author("describer")
        val diary = blog("describer")
        // The edit button has no id to find it by, so it is looked up by its content description
        // among shown views, again on each call.
        val edit = { StubApp.allViews(diary.window.decorView).firstOrNull { it.contentDescription == app.getString(R.string.edit_descr) && it.isShown } }
        waitFor("the description's edit button") { edit() != null }
        edit()!!.performClick()

        val editor = dialogOf<DescriptionEditFragment>(diary)
        editor.findViewById<EditText>(R.id.descr).setText("О горах и походах")
        editor.findViewById<View>(R.id.preview_button).performClick()
        waitFor("the preview") { editor.findViewById<TextView>(R.id.preview).let { it.isShown && it.text.toString() == "О горах и походах" } }
        // The preview replaces the text field, so the field must be hidden while the preview
        // shows.
        assertFalse(editor.findViewById<View>(R.id.descr).isShown)
        editor.findViewById<View>(R.id.save_button).performClick()

        waitFor("the description on the server") { server.state.diary.description(me) == "О горах и походах" }
        // The blog must show the new description without being reopened.
        waitFor("the description in the blog") { texts(diary).contains("О горах и походах") }
    }

    @Test
    fun e10_anEditorThatTheSystemRecreatesClosesAndTheOneOpenedAgainSaves() {
        val me = author("redescriber")
        // A controller built on the intent of an opened blog lets the test recreate the activity,
        // as the system does on rotation.
        val screen = Robolectric.buildActivity(DiaryActivity::class.java, blog("redescriber").intent).setup()
        val edit = { StubApp.allViews(screen.get().window.decorView).firstOrNull { it.contentDescription == app.getString(R.string.edit_descr) && it.isShown } }
        waitFor("the description's edit button") { edit() != null }
        edit()!!.performClick()
        dialogOf<DescriptionEditFragment>(screen.get())

        screen.recreate() // a rotation: the editor has lost its blog
        shadowOf(Looper.getMainLooper()).idle()
        // After recreation no DescriptionEditFragment may be left in the new activity's manager:
        // the editor closes rather than come back without its blog.
        assertTrue(screen.get().supportFragmentManager.fragments.none { it is DescriptionEditFragment })
        // The button is searched for again in the new activity, since screen.get() now returns the
        // recreated one.
        waitFor("the description's edit button") { edit() != null }
        edit()!!.performClick()
        val editor = dialogOf<DescriptionEditFragment>(screen.get())
        editor.findViewById<EditText>(R.id.descr).setText("После поворота")
        editor.findViewById<View>(R.id.save_button).performClick()
        waitFor("the description on the server") { server.state.diary.description(me) == "После поворота" }
    }

    @Test
    fun aTopicsPageThatArrivesAfterTheBlogIsLeftIsDropped() {
        val me = author("leaver")
        val topic = server.state.diary.add(me, "Ухожу", "Вернусь позже.")
        val screen = Robolectric.buildActivity(DiaryActivity::class.java, blog("leaver").intent).setup()
        // Asks for a topic's page while the blog's list is open; the answer has not arrived yet
        // when the activity is torn down.
        screen.get().openTopic(DiaryApi.url(server, topic))
        screen.pause().stop().destroy() // the user leaves before the page arrives
        // Lets the pending server call complete, so its answer reaches the destroyed activity;
        // idling the looper then runs any callback it posted.
        StubApp.waitForCalls()
        shadowOf(Looper.getMainLooper()).idle()
        // The test fails only if handling the late page throws; the check confirms the answer came
        // after teardown.
        assertTrue(screen.get().supportFragmentManager.isDestroyed)
    }

    @Test
    fun e11_aPollMadeInTheEditorJoinsTheTopicAndItsOwnerDeletesItFromThePage() {
        val me = author("pollster")
        val editor = newTopicEditor(blog("pollster"))
        editor.findViewById<EditText>(R.id.full_diary_body).setText("Решаем вместе.")
        editor.findViewById<View>(R.id.poll_attach).performClick()
        val form = editor.findViewById<PollCreateView>(R.id.poll_create)
        form.findViewById<EditText>(R.id.poll_topic).setText("Куда поедем?")
        // zip stops at the shorter list, so if the form shows more than two variant fields the
        // extra ones stay empty.
        views<EditText>(form.findViewById(R.id.variants_container)).zip(listOf("В горы", "На море")).forEach { (field, text) -> field.setText(text) }
        form.findViewById<View>(R.id.poll_save_button).performClick()
        waitFor("the poll made") { editor.findViewById<View>(R.id.created_poll).isShown }
        editor.findViewById<View>(R.id.create_button).performClick()

        waitFor("the topic on the server") { server.state.diary.of(me).isNotEmpty() }
        val topic = server.state.diary.of(me).first()
        // The topic's poll field holds the poll's id, which is used to read the poll back from the
        // server's polls.
        assertEquals(listOf("В горы", "На море"), server.state.polls.poll(topic.poll).variants)
        val poll = views<PollView>(page(topic).window.decorView).first()
        waitFor("the poll on the page") { poll.isShown && texts(poll).contains("Куда поедем?") }
        poll.findViewById<View>(R.id.edit_button).performClick()
        // The edit button opens the poll's form as a plain dialog, so it is found through the
        // latest dialog rather than a fragment.
        waitFor("the poll's form") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.poll_delete_button)?.isShown == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.poll_delete_button).performClick()
        // Deleting the poll clears the topic's link to it on the server, leaving 0.
        waitFor("the poll gone") { topic.poll == 0 }
        waitFor("the poll hidden") { !poll.isShown }
    }

    @Test
    fun e12_aVoteInATopicsPollShowsTheResults() {
        // The owner is only created, not signed in, so the vote below comes from the voter signed
        // in by author().
        val asker = server.state.user("asker") ?: server.state.addUser("asker", "secret")
        val topic = server.state.diary.add(asker, "Опрос", "Голосуем.")
        val made = server.state.polls.add(asker).apply { description = "Чай или кофе?"; variants.addAll(listOf("Чай", "Кофе")) }
        // Linking the poll by id in the server state attaches it without going through the editor.
        topic.poll = made.id
        val me = author("voter")
        val poll = views<PollView>(page(topic).window.decorView).first()
        waitFor("the poll's answers") { views<RadioButton>(poll).any { it.text.toString() == "Кофе" } }

        views<RadioButton>(poll).first { it.text.toString() == "Кофе" }.performClick()
        poll.findViewById<View>(R.id.vote_button).performClick()
        // Votes are stored as answer indexes per voter: "Кофе" is at index 1 of the variants
        // ["Чай", "Кофе"], so one vote for it is listOf(1).
        waitFor("the vote on the server") { made.votes[me.id] == listOf(1) }
        // The results text formatted with 100 and 1 must appear; this single voter is the only
        // one, so the chosen answer holds the whole share.
        waitFor("the results") { texts(poll).contains(app.getString(R.string.poll_vote_cnt, 100, 1)) }
        // Once the results show, the vote button is gone, so the same user cannot vote twice from
        // the page.
        assertFalse(poll.findViewById<View>(R.id.vote_button).isShown)
        // the poll runs: it began when it was made
        assertTrue(poll.findViewById<TextView>(R.id.poll_duration).text.startsWith("Опрос начался "))
        // a poll shown with its results is stored (a blog's list in its database) and read back as such
        val results = PollModel().apply { renderType = 1 }
        // Packs into a buffer sized by objectSize, so a size too small for the fields would fail
        // here.
        val stored = ByteBufferDesc(results.objectSize).also { results.pack(it) }
        // Unpacking from a new buffer over the packed bytes must return renderType 1.
        assertEquals(1, (PollModel().unpack(ByteBufferDesc(stored.array()), true, true) as PollModel).renderType)
    }

    @Test
    fun e13_aTopicsVoteButtonsLikeItThenDislikeIt() {
        // The topic belongs to another user, since the server refuses votes for one's own topic,
        // as the last test shows.
        val owner = server.state.user("sunsets") ?: server.state.addUser("sunsets", "secret")
        val topic = server.state.diary.add(owner, "Закат", "Красиво.")
        val me = author("fan")
        val row = row(blog("sunsets"), "Закат")

        row.findViewById<View>(R.id.vote_up).performClick()
        // Also waits for the row's voteInProgress to clear, so the second tap is not made while
        // the first is still pending.
        waitFor("the like answered") { server.state.votes.of(me, DiaryApi.DIARY_TOPIC, topic.id) == 1 && !row.voteInProgress }
        assertTrue(texts(row.findViewById(R.id.vote_up)).contains("1"))
        row.findViewById<View>(R.id.vote_down).performClick()
        waitFor("the dislike on the server") { server.state.votes.of(me, DiaryApi.DIARY_TOPIC, topic.id) == -1 }
        // Switching to a dislike must take back the like, leaving no up vote at all.
        assertEquals(0, server.state.votes.count(DiaryApi.DIARY_TOPIC, topic.id, 1))
        // The counters must swap on screen: down shows 1 and up no longer does.
        waitFor("the counters") { texts(row.findViewById(R.id.vote_down)).contains("1") && !texts(row.findViewById(R.id.vote_up)).contains("1") }
    }

    @Test
    fun e14_theBanFormsBlockATopicAndBanAnAuthorFromTheBlog() {
        val me = author("moderator")
        val topic = server.state.diary.add(me, "Спорное", "Купите слона.")
        val troll = server.state.user("troll") ?: server.state.addUser("troll", "secret")
        val trolling = server.state.diary.add(troll, "Провокация", "Ваш дневник скучный.")
        val diary = blog("moderator")
        // Waits for the blog to load, so the ban forms open over a ready screen.
        row(diary, "Спорное")

        // The form is shown through a static call with the set of topic ids, and its dialog is
        // then found in the diary activity.
        BanTopicFragment.setupAndShow(setOf(topic.id.toLong()))
        val topicForm = dialogOf<BanTopicFragment>(diary)
        // The first field in the form's container is taken as the reason, and the server stores
        // that text as the block.
        views<EditText>(topicForm.findViewById(R.id.form_container)).first().setText("Реклама")
        topicForm.findViewById<View>(R.id.block_button).performClick()
        waitFor("the topic blocked") { topic.blocked == "Реклама" }

        // The user ban names a topic by its type and id; the server bans that topic's author from
        // the signed-in user's blog.
        BanUserFragment.setupAndShow(DiaryApi.DIARY_TOPIC, trolling.id.toLong())
        val userForm = dialogOf<BanUserFragment>(diary)
        views<EditText>(userForm.findViewById(R.id.form_container)).first().setText("Грубость")
        userForm.findViewById<View>(R.id.block_button).performClick()
        waitFor("the author banned") { server.state.diary.isBanned(me, troll) }
        waitFor("the form closed") { !userForm.isShowing }
    }

    /** the share dialog of a topic in a blog, as the share button and the system's chooser open it */
    private fun shareDialog(diary: DiaryActivity, header: String): Dialog {
        row(diary, header).findViewById<View>(R.id.shared).performClick()
        // The chooser is started from the application context, so it is read from the
        // application's shadow, not the activity's.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // the user picks the app's own target; the system hands its intent to the running screen
        val ours = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        // onNewIntent is protected, so it is called by reflection with the intent the user would
        // have picked.
        ReflectionHelpers.callInstanceMethod<Unit>(diary, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, ours))
        return dialogOf<ShareFragment>(diary)
    }

    private fun storyteller(): DiaryApi.Topic {
        val owner = server.state.user("storyteller") ?: server.state.addUser("storyteller", "secret")
        // The existing first topic is reused, so p1 and p2 share one topic whichever runs first.
        return server.state.diary.of(owner).firstOrNull() ?: server.state.diary.add(owner, "История", "Однажды в горах...")
    }

    @Test
    fun p1_aTopicSharedToMyBlogIsRepostedWithMyComment() {
        val topic = storyteller()
        val me = author("reposter")
        val share = shareDialog(blog("storyteller"), topic.header)

        share.findViewById<EditText>(R.id.blog_message).setText("Советую прочесть")
        share.findViewById<View>(R.id.send).performClick()
        // The repost is recognized by shareId pointing at the original topic.
        waitFor("the repost on the server") { server.state.diary.of(me).any { it.shareId == topic.id } }
        // The repost's subject holds the comment typed in the dialog.
        assertEquals("Советую прочесть", server.state.diary.of(me).first().subject)
        waitFor("the dialog closed") { !share.isShowing }
        val mine = blog("reposter")
        // The reposter's blog shows the original topic's body.
        waitFor("the repost in my blog") { texts(mine).any { it.contains("Однажды в горах...") } }
    }

    @Test
    fun p2_aTopicSentByMailFromTheShareDialogReachesTheDialog() {
        val topic = storyteller()
        val me = author("mailer")
        // The user named friend must already exist in the seeded state; !! fails the test
        // otherwise.
        val friend = server.state.user("friend")!!
        val share = shareDialog(blog("storyteller"), topic.header)

        // Selects the second tab, whose views (select_users and mail_container) the lines below
        // use.
        share.findViewById<SpacTabLayout>(R.id.tabs).tabs.getTabAt(1)!!.select()
        share.findViewById<View>(R.id.select_users).performClick()
        waitFor("the user search") { views<AutoCompleteViewWithClearFocus>(share.findViewById(R.id.mail_container)).isNotEmpty() }
        views<AutoCompleteViewWithClearFocus>(share.findViewById(R.id.mail_container)).first().setText("friend")
        waitFor("friend in the list") { views<SearchUserView>(share.window!!.decorView).any { texts(it).any { t -> t.contains("friend") } } }
        views<SearchUserView>(share.window!!.decorView).first { texts(it).any { t -> t.contains("friend") } }.performClick()
        share.findViewById<EditText>(R.id.mail_message).setText("Глянь, тебе понравится")
        share.findViewById<View>(R.id.send).performClick()

        // The mail dialog between sender and friend is read from the server.
        val dialog = server.state.mail.dialog(me, friend)
        waitFor("the message in the dialog") { dialog.messages.lastOrNull()?.text == "Глянь, тебе понравится" }
        assertEquals(me.id, dialog.messages.last().from)
        // The attachment is compared as id_type, so both the topic's id and its object type must
        // match.
        assertEquals(listOf("${topic.id}_${DiaryApi.DIARY_TOPIC}"), dialog.messages.last().attaches.map { "${it.id}_${it.type}" })
    }

    // The rules these features rest on

    @Test
    fun aTopicWithoutTextIsNotPreviewedAndTheServerRefusesToPostIt() {
        val me = author("silent")
        val editor = newTopicEditor(blog("silent"))
        editor.findViewById<EditText>(R.id.diary_header).setText("Только заголовок")
        // The request count is saved here so only requests made after this point are checked
        // below.
        val asked = server.state.requests.size

        editor.findViewById<View>(R.id.preview_button).performClick()
        assertEquals(app.getString(R.string.diary_fill_body_please), ShadowToast.getTextOfLatestToast())
        // An empty body is refused before any request: the toast shows and no topicPreview call
        // goes out.
        assertFalse(server.state.requests.drop(asked).contains("diary/topicPreview"))
        editor.findViewById<View>(R.id.create_button).performClick()
        // Posting does go out, and the server's refusal message is shown as a toast.
        waitFor("the server's refusal") { ShadowToast.getTextOfLatestToast() == "Напишите текст записи" }
        // After a refusal the editor stays open with what was typed.
        assertTrue(editor.isShowing)
        assertTrue(server.state.diary.of(me).isEmpty())
    }

    @Test
    fun aPollWithOneAnswerIsRefusedAndNotAttached() {
        author("undecided")
        val editor = newTopicEditor(blog("undecided"))
        editor.findViewById<View>(R.id.poll_attach).performClick()
        val form = editor.findViewById<PollCreateView>(R.id.poll_create)
        form.findViewById<EditText>(R.id.poll_topic).setText("Идём?")
        // Only the first variant field is filled, leaving a single answer.
        views<EditText>(form.findViewById(R.id.variants_container)).first().setText("Да")
        form.findViewById<View>(R.id.poll_save_button).performClick()

        // The refusal comes from the server's answer, shown as a toast.
        waitFor("the server's refusal") { ShadowToast.getTextOfLatestToast() == "Нужно хотя бы два варианта ответа" }
        // A refused poll must not appear as attached, and its form stays open for changes.
        assertFalse(editor.findViewById<View>(R.id.created_poll).isShown)
        assertTrue(form.isShown)
    }

    @Test
    fun aVoteTheServerRefusesIsTakenBack() {
        val me = author("selfish")
        val topic = server.state.diary.add(me, "Моя запись", "Сам себя не похвалишь...")
        val row = row(blog("selfish"), "Моя запись")

        row.findViewById<View>(R.id.vote_up).performClick()
        // The server refuses a vote on one's own topic; the toast carries its message.
        waitFor("the server's refusal") { ShadowToast.getTextOfLatestToast() == "Нельзя голосовать за свою запись" }
        waitFor("the like taken back") { !texts(row.findViewById(R.id.vote_up)).contains("1") }
        // The like shown on the row is taken back, and the server holds no up votes.
        assertEquals(0, server.state.votes.count(DiaryApi.DIARY_TOPIC, topic.id, 1))
    }
}
