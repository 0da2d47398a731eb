/*
 * Drives the app's mail screens under Robolectric against the stub server's state. A test signs
 * in, opens a screen by URL or by building an activity, acts on its views, then waits until the
 * server's records and the screen's texts both show the result. Shared helpers set up server
 * fixtures: a dialog with one incoming message, or a talk of three members. They also tap rows and
 * menu items and follow the Intent a screen starts, so the next activity is built from it. Live
 * events reach the app only when a test pulls tester's long-poll channel and hands each event to
 * GCMService, and an @After hook drains that channel after every test.
 */
package com.mt.app.spaces

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.mt.app.spaces.StubApp.open
import com.mt.app.spaces.StubApp.player
import com.mt.app.spaces.StubApp.server
import com.mt.app.spaces.StubApp.signIn
import com.mt.app.spaces.StubApp.texts
import com.mt.app.spaces.StubApp.waitFor
import com.mt.app.spaces.StubApp.views
import com.mt.app.spaces.classes.api.ApiConst
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.views.mail.VoiceView
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.TalkControlActivity
import com.mt.app.spaces.activities.TalkMembersActivity
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.activities.mail_dialog.fragments.TalkControlFragment
import com.mt.app.spaces.views.mail.TalkMemberView
import com.mt.app.spaces.activities.contacts.fragments.NewContactFragment
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.services.GCMService
import com.mt.app.spaces.views.AutoCompleteViewWithClearFocus
import com.mt.app.spaces.views.containers.AttachmentsContainer
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.FilesApi
import stubserver.MailApi
import stubserver.State

// Mail beyond reading and sending (MailTest): typing, acting on a message and on a dialog, new dialogs and
// contacts, group talks and their settings and members, a dialog's files, voice messages and
// content shared from another app, against the server stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubHost::class])
class MailMoreTest {
    /**
     * The generic getApplicationContext is typed here as SpacesApp, so the app can be passed
     * straight to GCMService.onMessage and to shadowOf for permission grants.
     */
    private val app: SpacesApp get() = ApplicationProvider.getApplicationContext()
    /**
     * Getters, not stored values, so every access reads the server state as it is at that moment.
     */
    private val tester get() = server.state.user("tester")
    private val friend get() = server.state.user("friend")
    /**
     * Read anew on each access through mail.dialog(tester, friend), so tests that wait on
     * dialog.messages or dialog.typing see the server's current record.
     */
    private val dialog: MailApi.Dialog get() = server.state.mail.dialog(tester, friend)

    /**
     * Defaults to the tester–friend dialog; the Contact query parameter carries the server-side
     * dialog id that MailDialogActivity loads.
     */
    private fun openDialog(with: MailApi.Dialog = dialog): MailDialogActivity =
        open("https://${server.host()}/mail/message_list/?Contact=${with.id}", MailDialogActivity::class.java)

    /** The user of the name (made on first use), with a message of his to tester; tests that change a dialog take their own. */
    private fun dialogWith(name: String): MailApi.Dialog {
        // Reuses the user if a test already made him, so repeated calls within one run do not add
        // the same name twice.
        val user = server.state.user(name) ?: server.state.addUser(name, "secret-$name")
        val dialog = server.state.mail.dialog(tester, user)
        // The incoming message gives the dialog a visible row and a last message, which c5
        // deletes.
        server.state.mail.send(dialog, user, "Привет от $name", 0)
        return dialog
    }

    /** The events a test's actions left for tester go with it, so that they reach no later test. */
    @After
    fun dropEvents() {
        (URL("https://${server.host()}/lp/${tester.channel()}").openConnection() as HttpsURLConnection).responseCode
    }

    /** Hands tester's waiting live events to the app, as its long-poll channel does (GCMService.onMessage). */
    private fun deliverEvents() {
        // The same long-poll URL that dropEvents reads, so the two see the same queue of events
        // for tester.
        val channel = URL("https://${server.host()}/lp/${tester.channel()}").openConnection() as HttpsURLConnection
        // Any non-200 answer is taken as "nothing waiting", and the app is handed no events.
        if (channel.responseCode != 200) return
        // The body is a JSON array; an empty array leaves the loop below with zero turns.
        val events = JSONArray(channel.inputStream.reader().readText())
        for (i in 0 until events.length()) {
            // Each element wraps the event in its "text" object, and that object's "act" field
            // picks how GCMService handles it.
            val event = events.getJSONObject(i).getJSONObject("text")
            GCMService.onMessage(app, event.getInt("act"), event, false)
        }
    }

    /** The screen a screen started last, as the system hands it over. */
    private fun started(from: Activity): Intent {
        // nextStartedActivity removes the intent from the shadow's queue and yields null while
        // none has been started, hence the retry inside waitFor.
        var intent: Intent? = null
        waitFor("a screen started") { intent = shadowOf(from).nextStartedActivity; intent != null }
        // Non-null here, because waitFor only returns once the block has stored an intent.
        return intent!!
    }

    /** Taps the row that shows the text. */
    private fun clickText(activity: Activity, text: String) {
        // Matches the exact full text of a shown TextView; first throws if no such view is on
        // screen.
        var view: View = StubApp.views<TextView>(activity.window.decorView).first { it.isShown && it.text.toString() == text }
        // Rows take their clicks on a container rather than on the label, so the walk climbs
        // parents until it reaches the view with a click listener.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }

    /** Taps the item of the dialog shown last that has the name. */
    private fun choose(name: String) {
        // Runs pending main-thread work first, so a dialog opened by the previous tap is shown and
        // its list is filled.
        shadowOf(Looper.getMainLooper()).idle()
        // The latest dialog must be an androidx AlertDialog with a list; any other kind fails the
        // cast.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Items are matched by their toString, so the name must equal the label exactly.
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == name }
        // The view passed is freshly made by the adapter, since performItemClick only needs a
        // view, a position and an id that match.
        list.performItemClick(list.adapter.getView(index, null, list), index, list.adapter.getItemId(index))
    }

    @Test
    fun c4_typingIsSignalledAndTheOtherSidesTypingShowsInTheToolbar() {
        signIn()
        val thread = openDialog()
        // Setting text in the editor is what triggers the typing signal to the server; no send is
        // pressed.
        thread.textarea!!.getEditText()!!.setText("Сейчас расскажу")
        // The server keeps typing per dialog in a map keyed by user id.
        waitFor("the typing signal") { dialog.typing.containsKey(tester.id) }

        // friend types: the push service hands the event on (act 24)
        GCMService.onMessage(app, ApiConst.API_ACT.MAIL_TYPING, JSONObject().put("act", ApiConst.API_ACT.MAIL_TYPING).put("_e_tag", System.nanoTime())
            .put("contact_id", dialog.id).put("user", "friend"), false)
        // The toolbar shows the typing label only after the event handed to GCMService is
        // processed.
        waitFor("typing… under the name") { texts(thread).contains("печатает…") }
    }

    @Test
    fun c5_aMessageDeletedFromItsMenuLeavesTheDialog() {
        val dialog = dialogWith("mark")
        signIn()
        val thread = openDialog(dialog)
        // The last message's text doubles as the row text that clickText taps.
        val text = dialog.messages.last().text
        waitFor("the last message") { texts(thread).contains(text) }

        clickText(thread, text)
        // The delete item of the message's menu, matched by its label.
        choose("Удалить")
        // Deleting only puts tester's id into the message's garbage set; friend's copy stays.
        waitFor("the message in the garbage") { dialog.messages.last().garbage.contains(tester.id) }
        // The screen drops the row only after the server's events reach the app; without this pull
        // the next wait would not end.
        deliverEvents()
        waitFor("the message gone") { !texts(thread).contains(text) }
    }

    @Test
    fun c6_aDialogSentToTheArchiveFromTheToolbarMenuMovesThere() {
        val dialog = dialogWith("olga")
        signIn()
        val thread = openDialog(dialog)
        // The toolbar menu is built from the contact's actions, which arrive after the dialog
        // loads; tapping earlier would find no archive item.
        waitFor("the dialog's actions") { thread.getContact()!!.getItemActions(0).isNotEmpty() }

        thread.findViewById<View>(R.id.menu_button).performClick()
        choose("В архив")
        // list(tester) reaching 3 is what this test takes as the dialog being archived for tester.
        waitFor("the dialog in the archive") { dialog.list(tester) == 3 }
        // The archive action starts ContactsActivity, so that screen is built from the exact
        // intent it sent.
        val contacts = Robolectric.buildActivity(ContactsActivity::class.java, started(thread)).setup().get()
        // The tabs are filled after loading; four tabs mark the folders as ready.
        waitFor("the folders") { StubApp.views<TabLayout>(contacts.window.decorView).first().tabCount == 4 }
        // The default folder must no longer list the archived dialog.
        assertFalse(texts(contacts).any { it.startsWith("olga") })

        val tabs = StubApp.views<TabLayout>(contacts.window.decorView).first()
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "Архив" }.select()
        // Lets the tab change reload the list before the wait starts.
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("the dialog in the archive's list") { texts(contacts).any { it.startsWith("olga") } }
    }

    @Test
    fun c6_backFromAnotherFolderTheSearchLineStillSearches() {
        dialogWith("irina")
        signIn()
        val contacts = open("https://${server.host()}/mail/contact_list/", ContactsActivity::class.java)
        waitFor("the folders") { StubApp.views<TabLayout>(contacts.window.decorView).first().tabCount == 4 }
        val tabs = StubApp.views<TabLayout>(contacts.window.decorView).first()
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "Архив" }.select()
        shadowOf(Looper.getMainLooper()).idle()
        // Back from the archive folder returns to the inbox rather than closing the screen, which
        // the next wait checks.
        contacts.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("the inbox again") { texts(contacts).any { it.startsWith("irina") } }

        // The search line that is shown is picked, since the layout can hold other views with the
        // same id.
        StubApp.views<EditText>(contacts.window.decorView).first { it.id == R.id.search && it.isShown }.setText("olga")
        // No dialog with olga exists in this test, so a working search leaves irina's row out.
        waitFor("irina's dialog left out") { texts(contacts).none { it.startsWith("irina") } }
    }

    @Test
    fun c7_aRecipientFoundByNameOpensANewDialog() {
        // Fixed name and password, so the user is made once and reused by other tests in the run.
        val reader = server.state.user("reader") ?: server.state.addUser("reader", "secret3")
        signIn()
        val contacts = open("https://${server.host()}/mail/contact_list/", ContactsActivity::class.java)
        // Opens the new-message panel with its recipient search.
        contacts.findViewById<View>(R.id.new_contact_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // A three-letter prefix is enough for the server's name search to return reader.
        StubApp.views<AutoCompleteViewWithClearFocus>(contacts.window.decorView).first().setText("rea")
        waitFor("reader found") { texts(contacts).contains("reader") }
        clickText(contacts, "reader")
        // Choosing the recipient starts MailDialogActivity, built here from that started intent.
        val thread = Robolectric.buildActivity(MailDialogActivity::class.java, started(contacts)).setup().get()
        // A new dialog is tied to the chosen user's id, even though no message exists yet.
        assertEquals(reader.id, thread.getContact()!!.userId)
        assertTrue(texts(thread).contains("reader"))
    }

    @Test
    fun c8_aContactAddedByNickOpensTheDialogWithHim() {
        signIn()
        val contacts = open("https://${server.host()}/mail/contact_list/", ContactsActivity::class.java)
        val chosen = newContact(contacts, "friend")
        // The callback fires only after the server resolves the nick, so the list fills later.
        waitFor("the contact chosen") { chosen.isNotEmpty() }
        // Adding a nick that already has a dialog yields that dialog's id as the contact's
        // outerId.
        assertEquals(dialog.id, chosen[0].outerId)
        assertEquals("friend", chosen[0].name)
    }

    /** The new contact's form as ContactsActivity would show it, with a nick typed and "Написать" tapped. */
    private fun newContact(contacts: ContactsActivity, nick: String): List<ContactModel> {
        // Returned live to the caller, who waits for the callback to fill it.
        val chosen = ArrayList<ContactModel>()
        val form = NewContactFragment().apply {
            // The form gets empty arguments, which is how this helper shows it.
            arguments = Bundle()
            onContactSelected = NewContactFragment.OnContactSelected { chosen.add(it) }
        }
        // The tag is what refusalsShowTheirReason uses to find the form again.
        form.show(contacts.supportFragmentManager, "new_contact")
        shadowOf(Looper.getMainLooper()).idle()
        // The AlertDialog exists only once the fragment has been shown and the looper has run.
        val dialog = form.dialog as AlertDialog
        StubApp.views<AutoCompleteTextView>(dialog.window!!.decorView).first().setText(nick)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return chosen
    }

    @Test
    fun c9_aTalkOfTwoChosenMembersIsCreatedByItsFirstMessageWithItsSubject() {
        val reader = server.state.user("reader") ?: server.state.addUser("reader", "secret3")
        signIn()
        val contacts = open("https://${server.host()}/mail/contact_list/", ContactsActivity::class.java)
        contacts.findViewById<View>(R.id.new_contact_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Switches the panel to choosing several members for a talk.
        clickText(contacts, "Создать беседу")
        val search = StubApp.views<AutoCompleteViewWithClearFocus>(contacts.window.decorView).first()
        // Each pair is a search prefix and the exact name to tap, giving two members besides
        // tester.
        for (name in listOf("fri" to "friend", "rea" to "reader")) {
            search.setText(name.first)
            waitFor(name.second) { texts(contacts).contains(name.second) }
            clickText(contacts, name.second)
        }
        clickText(contacts, "Готово")

        val thread = Robolectric.buildActivity(MailDialogActivity::class.java, started(contacts)).setup().get()
        // Before its first message the talk exists only on the screen, and the screen says so.
        assertTrue(texts(thread).contains("Беседа будет создана с первым сообщением"))
        thread.findViewById<EditText>(R.id.subject).setText("Шашлыки")
        thread.textarea!!.getEditText()!!.setText("Кто что берёт?")
        // The first send both creates the talk with its subject and posts the message.
        thread.textarea!!.requireView().findViewById<View>(R.id.send).performClick()

        // Re-queried on each call; lastOrNull takes the newest talk with this name, in case an
        // earlier one with the same name exists.
        val talk = { server.state.mail.dialogs.values.lastOrNull { it.talk && it.name == "Шашлыки" } }
        waitFor("the talk on the server") { talk() != null }
        // Three members: tester as the sender plus the two chosen.
        assertEquals(setOf(tester.id, friend.id, reader.id), talk()!!.members.map { it.id }.toSet())
        // single fails if the message was posted twice or the talk was created empty.
        assertEquals("Кто что берёт?", talk()!!.messages.single().text)
        waitFor("the talk's name in the toolbar") { texts(thread).contains("Шашлыки") }
    }

    @Test
    fun c10_aTalkIsRenamedMutedClearedAndArchivedFromItsSettings() {
        // Each test builds its own talk, so changes to name, mute or archive do not reach other
        // tests.
        val talk = talk("Дача")
        signIn()
        val settings = talkSettings(talk)

        settings.findViewById<EditText>(R.id.title_edit).setText("Дача у озера")
        // The name is sent only when the edit button is tapped, not as it is typed.
        settings.findViewById<View>(R.id.edit_button).performClick()
        waitFor("the new name") { talk.name == "Дача у озера" }
        // One tap toggles the switch; the talk starts unmuted, so tapping adds tester to the muted
        // set.
        settings.findViewById<View>(R.id.notify_switch).performClick()
        waitFor("notifications off") { talk.muted.contains(tester.id) }
        clickText(settings, "Очистить беседу")
        waitFor("the talk cleared") { ShadowToast.showedToast("Беседа очищена") }
        // The talk holds friend's greeting, so this checks at least one message; all on an empty
        // list would pass trivially.
        assertTrue(talk.messages.all { it.erased.contains(tester.id) })
        clickText(settings, "В архив")
        // The same value 3 that c6 takes as archived.
        waitFor("the talk in the archive") { talk.list(tester) == 3 }
    }

    @Test
    fun c10_aPictureFromMyFilesBecomesTheTalksAvatar() {
        val talk = talk("Фото")
        // The picture is made on the server as tester's, then moved into his first picture folder
        // so the picker shows it inside an album.
        val picture = FilesApi.add(tester, ObjectConst.TYPE.PICTURE, "озеро.png")
        val album = FilesApi.folders(tester, ObjectConst.TYPE.PICTURE).first()
        FilesApi.move(picture, album)
        signIn()
        val settings = talkSettings(talk)

        settings.findViewById<View>(R.id.choose_avatar).performClick()
        // The dialog item is matched by the app's own string resource, so it holds in any locale
        // the resources carry.
        choose(app.getString(R.string.photo_spaces))
        var picker: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // The picker is started for a result; the shadow's queue hands over its intent once.
        waitFor("the picker") { shadowOf(settings).nextStartedActivityForResult?.let { picker = it }; picker != null }
        // The picker screen is built from that intent, so it opens in the mode the settings asked
        // for.
        val files = Robolectric.buildActivity(WrapActivity::class.java, picker!!.intent).setup().get()
        pick(files, album.name)
        // Once the album is open, the last shown list has items and none of them is the album's
        // own row.
        waitFor("the album's pictures") { StubApp.views<android.widget.AbsListView>(files.window.decorView).last { it.isShown }.let { it.childCount > 0 && texts(it).none { t -> t.contains(album.name) } } }
        val grid = StubApp.views<android.widget.AbsListView>(files.window.decorView).last { it.isShown }
        // The first visible child is the only picture in the album.
        grid.performItemClick(grid.getChildAt(0), grid.firstVisiblePosition, grid.adapter.getItemId(grid.firstVisiblePosition))
        // Robolectric does not pass results between separately built activities, so the picker's
        // result code and intent are handed to the settings by hand.
        shadowOf(settings).receiveResult(picker!!.intent, shadowOf(files).resultCode, shadowOf(files).resultIntent)
        // The avatar is compared with the picture object itself.
        waitFor("the talk's avatar") { talk.avatar == picture }
    }

    @Test
    fun c10_aPictureFromTheDeviceIsUploadedAndBecomesTheTalksAvatar() {
        val talk = talk("Фото с телефона")
        FilesTest.devicePicture("IMG_0100.jpg")
        signIn()
        val settings = talkSettings(talk)
        // The image permission is granted up front so choosing from the device goes on to the
        // picker instead of a permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES)

        settings.findViewById<View>(R.id.choose_avatar).performClick()
        choose(app.getString(R.string.choose_from_device))
        FilesTest.pickDevicePicture(settings)
        // The avatar must be the file the upload made, found by id among tester's files and by the
        // device file's name.
        waitFor("the talk's avatar") { FilesApi.files(tester).any { it.id == talk.avatar && it.name == "IMG_0100.jpg" } }
    }

    /** Taps the row of a picker's list that shows the text, once it shows. */
    private fun pick(picker: Activity, text: String) {
        waitFor("$text in the picker") { texts(picker).any { it.contains(text) } }
        val list = StubApp.views<android.widget.AbsListView>(picker.window.decorView).last { it.isShown }
        // The index counts the list's children, which start at firstVisiblePosition in the
        // adapter.
        val row = (0 until list.childCount).first { texts(list.getChildAt(it)).any { t -> t.contains(text) } }
        // Adapter position is firstVisiblePosition plus the child index; with 3 rows scrolled off
        // and the match as child 2, position 5 is clicked.
        list.performItemClick(list.getChildAt(row), list.firstVisiblePosition + row, list.adapter.getItemId(list.firstVisiblePosition + row))
    }

    @Test
    fun c11_membersChosenInTheTalksSettingsJoinIt() {
        // The guest is not yet in the talk, so the talk begins with three members.
        val guest = server.state.user("guest") ?: server.state.addUser("guest", "secret4")
        val talk = talk("Поход")
        signIn()
        val settings = talkSettings(talk)

        clickText(settings, "Добавить участников")
        shadowOf(Looper.getMainLooper()).idle()
        StubApp.views<AutoCompleteViewWithClearFocus>(settings.window.decorView).first().setText("gue")
        waitFor("guest found") { texts(settings).contains("guest") }
        clickText(settings, "guest")
        clickText(settings, "Готово")
        waitFor("guest in the talk") { talk.has(guest) }
        // Tester, friend, reader and guest make four, which the members link must show.
        waitFor("guest among the members shown") { texts(settings).any { it.contains("guest") } && texts(settings).contains("Все участники (4)") }

        // the members' list: tester made the talk, and added guest, who has not been on the site since he came
        clickText(settings, "Все участники (4)")
        val members = Robolectric.buildActivity(TalkMembersActivity::class.java, started(settings)).setup().get()
        waitFor("the members") { texts(members).any { it.contains("guest") } }
        // Rows are found by the model id they show, not by their order.
        fun row(user: State.User) = StubApp.views<TalkMemberView>(members.window.decorView).first { it.currentModelId == user.id }
        assertEquals(listOf("Создатель беседы"), texts(row(tester).findViewById(R.id.invite_info)))
        assertTrue(texts(row(guest).findViewById(R.id.invite_info)).single().startsWith("Пригласил tester "))
        // The relative time text comes from the server's last-visit value for guest.
        assertEquals(listOf("1 мин. назад"), texts(row(guest).findViewById(R.id.last_time)))
    }

    @Test
    fun c12_theCreatorRemovesAMemberFromTheTalksMemberList() {
        val reader = server.state.user("reader") ?: server.state.addUser("reader", "secret3")
        val talk = talk("Книги")
        signIn()
        val settings = talkSettings(talk)
        // Tester, friend and reader make three before anyone is removed.
        clickText(settings, "Все участники (3)")
        val members = Robolectric.buildActivity(TalkMembersActivity::class.java, started(settings)).setup().get()
        waitFor("the members") { texts(members).any { it.contains("reader") } }

        val row = StubApp.views<TalkMemberView>(members.window.decorView).first { it.currentModelId == reader.id }
        row.findViewById<View>(R.id.delete_user).performClick()
        // Removal asks for confirmation inside the row; the yes button belongs to that row.
        row.findViewById<View>(R.id.yes_button).performClick()
        // A removed member is put in the talk's left set rather than dropped from the member list.
        waitFor("reader out of the talk") { talk.left.contains(reader.id) }
        assertFalse(row.isShown)
    }

    /** A talk that tester made with friend and reader, with a message from friend. */
    private fun talk(name: String): MailApi.Dialog {
        // Reader must exist before the talk names him as a member.
        val reader = server.state.user("reader") ?: server.state.addUser("reader", "secret3")
        // Tester is passed first, as the talk's maker, which c11 checks in the members' list.
        val talk = server.state.mail.talk(tester, listOf(friend, reader), name)
        // Friend's message gives the talk a row that talkSettings waits for.
        server.state.mail.send(talk, friend, "Всем привет!", 0)
        return talk
    }

    /** The talk's dialog, then its settings as TalkControlFragment.setupAndShow opens them from there. */
    private fun talkSettings(talk: MailApi.Dialog): TalkControlActivity {
        val thread = open("https://${server.host()}/mail/message_list/?Contact=${talk.id}", MailDialogActivity::class.java)
        // The dialog's contact is loaded once its message shows, and setupAndShow needs that
        // contact.
        waitFor("the talk's message") { texts(thread).contains("Всем привет!") }
        TalkControlFragment.setupAndShow(thread.getContact()!!, false)
        // setupAndShow starts TalkControlActivity from the dialog, so that screen is built from
        // the intent it started.
        val settings = Robolectric.buildActivity(TalkControlActivity::class.java, started(thread)).setup().get()
        // The settings are ready once the clear item is shown.
        waitFor("the settings") { texts(settings).contains("Очистить беседу") }
        return settings
    }

    @Test
    fun c13_theAttachesLinkListsTheFilesSentInTheDialog() {
        signIn()
        // The attachment is added to a message friend sends, so the file belongs to this dialog.
        server.state.mail.attach(server.state.mail.send(dialog, friend, "Вот план", 0), ObjectConst.TYPE.FILE, "plan.pdf")
        // The files list opens by URL with the dialog's id, the way the attaches link leads there.
        val files = open("https://${server.host()}/mail/attaches_list/?T=5&Contact=${dialog.id}", WrapActivity::class.java)
        waitFor("the file") { texts(files).contains("plan.pdf") }
    }

    @Test
    fun c19_textSharedFromAnotherAppIsSentToTheChosenDialog() {
        signIn()
        val shared = "Смотри, что нашёл: https://example.org/shashlyk"
        val contacts = Robolectric.buildActivity(ContactsActivity::class.java,
            Intent(app, ContactsActivity::class.java).putExtra("send", "text").putExtra("text", shared)).setup().get()
        waitFor("the dialogs") { texts(contacts).any { it.startsWith("friend") } }
        // The row's full text is taken from the screen, since only its start is known.
        clickText(contacts, texts(contacts).first { it.startsWith("friend") })

        val thread = Robolectric.buildActivity(MailDialogActivity::class.java, started(contacts)).setup().get()
        // The shared text is put in the editor, not sent, until the user sends it.
        assertEquals(shared, thread.textarea!!.getEditText()!!.text.toString())
        thread.textarea!!.requireView().findViewById<View>(R.id.send).performClick()
        waitFor("the shared text in the dialog") { dialog.messages.last().text == shared }
    }

    @Test
    fun c19_textSharedWhileTheDialogsAreOpenGoesToTheChosenDialog() {
        signIn()
        val shared = "Глянь рецепт: https://example.org/plov"
        // The controller is kept so a second intent can reach the same running screen.
        val screen = Robolectric.buildActivity(ContactsActivity::class.java, Intent(app, ContactsActivity::class.java)).setup()
        waitFor("the dialogs") { texts(screen.get()).any { it.startsWith("friend") } }
        // newIntent delivers the share to the screen that is already open, through its onNewIntent
        // path.
        screen.newIntent(Intent(app, ContactsActivity::class.java).putExtra("send", "text").putExtra("text", shared))
        val contacts = screen.get()
        waitFor("the dialogs to send to") { texts(contacts).any { it.startsWith("friend") } }
        clickText(contacts, texts(contacts).first { it.startsWith("friend") })

        val thread = Robolectric.buildActivity(MailDialogActivity::class.java, started(contacts)).setup().get()
        assertEquals(shared, thread.textarea!!.getEditText()!!.text.toString())
    }

    @Test
    fun c19_aPictureSharedFromAnotherAppIsUploadedAndSentToTheChosenDialog() {
        signIn()
        val picture = File(app.cacheDir, "закат.png").apply {
            // A real 8×8 PNG is written to disk so the upload has a decodable image file.
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val contacts = Robolectric.buildActivity(ContactsActivity::class.java,
            Intent(app, ContactsActivity::class.java).putExtra("send", "image").putExtra("image", Uri.fromFile(picture))).setup().get()
        waitFor("the dialogs") { texts(contacts).any { it.startsWith("friend") } }
        clickText(contacts, texts(contacts).first { it.startsWith("friend") })

        val thread = Robolectric.buildActivity(MailDialogActivity::class.java, started(contacts)).setup().get()
        val container = thread.textarea!!.requireView().findViewById<AttachmentsContainer>(R.id.attachmentEditView)
        // The elvis binds tighter than the comparison, so a missing attachment counts as 0 and
        // fails; the upload is done once the server id is positive and loading has stopped.
        waitFor("the picture uploaded") { container.attachments.singleOrNull()?.outerId ?: 0 > 0 && !container.isLoading }
        thread.textarea!!.requireView().findViewById<View>(R.id.send).performClick()
        // The sent message must carry exactly one attachment, under the file's own name.
        waitFor("the picture in the dialog") { dialog.messages.last().attaches.singleOrNull()?.name == "закат.png" }
    }

    @Test
    fun anEmptyMessageIsNotSent() {
        signIn()
        val thread = openDialog()
        // Counts earlier sends, so any send request from this test would raise the count.
        val sent = server.state.requests.count { it == "mail/sendMessage" }
        // Spaces only, which the app treats as empty.
        thread.textarea!!.getEditText()!!.setText("   ")
        thread.textarea!!.requireView().findViewById<View>(R.id.send).performClick()
        // Runs the posted toast before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.text_id_empty), ShadowToast.getTextOfLatestToast())
        // The count stays the same only if the app refused locally without calling the server.
        assertEquals(sent, server.state.requests.count { it == "mail/sendMessage" })
    }

    @Test
    fun refusalsShowTheirReason() {
        // an unknown nick in the new contact's form
        signIn()
        val contacts = open("https://${server.host()}/mail/contact_list/", ContactsActivity::class.java)
        // A nick the server does not know, so the callback never fires.
        val chosen = newContact(contacts, "nobody")
        waitFor("the form's error") {
            // The error is looked for inside the form's own dialog window, found again by its tag.
            StubApp.views<TextView>((contacts.supportFragmentManager.findFragmentByTag("new_contact") as NewContactFragment).dialog!!.window!!.decorView).any { it.isShown && it.text.toString() == "Пользователь не найден" }
        }
        assertTrue(chosen.isEmpty())

        // a talk's name left blank: the server refuses it and the screen tells why
        val talk = talk("Велосипеды")
        val settings = talkSettings(talk)
        // A single space leaves the name blank.
        settings.findViewById<EditText>(R.id.title_edit).setText(" ")
        settings.findViewById<View>(R.id.edit_button).performClick()
        // The toast shows the server's own refusal text, so the app passes the reason through.
        waitFor("the server's reason") { ShadowToast.getTextOfLatestToast() == "Введите название разговора" }
        // The refusal leaves the talk's name on the server unchanged.
        assertEquals("Велосипеды", talk.name)
    }

    @Test
    fun c14_aVoiceMessageRecordedWithTheMicrophoneGoesToTheDialog() {
        val dialog = dialogWith("vera")
        signIn()
        // Without the microphone permission the recorder would not start on touch.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val thread = openDialog(dialog)
        val textarea = thread.textarea!!
        val mic = textarea.requireView().findViewById<View>(R.id.voice_record)
        // The mic button shows when the editor is empty.
        assertTrue(mic.isShown)

        // A touch down on the button starts recording, which makes the audio file written to
        // below.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // the microphone fills the take that the recorder writes, for longer than the shortest take kept
        textarea.voice.getAudioFile()!!.writeBytes(ByteArray(2048) { it.toByte() })
        // Real time passes so the take is longer than the recorder's minimum; the event times
        // alone do not count.
        Thread.sleep(1100)
        // Lifting the finger ends the take and sends it.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, 10f, 10f, 0))

        // The server's size matches the 2048 bytes written, so the file was sent as it was.
        waitFor("the voice message on the server") { dialog.messages.last().voice?.size == 2048 }
        assertEquals(tester.id, dialog.messages.last().from)
        // The new message reaches the open dialog only through the delivered events.
        deliverEvents()
        waitFor("the voice message in the dialog") { texts(thread).contains("Голосовое сообщение") }
    }

    @Test
    fun c14_aVoiceMessageReceivedIsPlayedAndMarkedListened() {
        val dialog = dialogWith("vova")
        // Stored with empty text, so the message is voice only.
        val message = server.state.mail.store(dialog, server.state.user("vova")!!, "", 0)
        // The voice bytes repeat 0..255, filling 2048 bytes.
        message.voice = MailApi.Voice(message.id, ByteArray(2048) { (it % 256).toByte() })
        signIn()
        // the media service runs on the device's shadows, and knows the take's length
        player()
        // The duration is 1000 ms and the preparation delay 0; the URL must equal the one the app
        // plays from, or the shadow player has no media for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://${server.host()}/voice/${message.id}.mp3"), ShadowMediaPlayer.MediaInfo(1_000, 0))
        val thread = openDialog(dialog)
        waitFor("the voice message's bubble") { views<VoiceView>(thread.window.decorView).isNotEmpty() }
        val voice = views<VoiceView>(thread.window.decorView).single()
        // A received take that tester has not played shows the unlistened mark.
        assertTrue(voice.findViewById<View>(R.id.unlistened).isShown)

        voice.findViewById<View>(R.id.play).performClick()
        // AudioCenter is a singleton, so playback is checked on the shared instance.
        waitFor("the take playing") { AudioCenter.getInstance().isPlaying }
        // Playing reports the take as listened to the server, which records tester's id.
        waitFor("the take marked listened") { message.voice.listened.contains(tester.id) }
        // The mark clears on the screen after the server accepts it.
        waitFor("the unlistened mark gone") { !voice.findViewById<View>(R.id.unlistened).isShown }
    }

    @Test
    fun aTalkLeftFromItsSettingsCanNoLongerBeWrittenTo() {
        val talk = talk("Рыбалка")
        signIn()
        val settings = talkSettings(talk)
        val leave = settings.findViewById<View>(R.id.leave_talk)
        leave.performClick()
        // Leaving asks for confirmation inside the leave view; the yes button belongs to it.
        leave.findViewById<View>(R.id.yes_button).performClick()
        waitFor("tester out of the talk") { talk.left.contains(tester.id) }

        // After leaving, the settings screen starts the talk's dialog, built here from that
        // intent.
        val thread = Robolectric.buildActivity(MailDialogActivity::class.java, started(settings)).setup().get()
        waitFor("the reason instead of the form") { texts(thread).contains("Вы не участвуете в разговоре") }
        // The editor is hidden once tester is no longer a member of the talk.
        assertFalse(thread.textarea!!.getEditText()!!.isShown)
    }
}
