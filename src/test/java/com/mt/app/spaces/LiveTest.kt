/*
 * Drives the app end to end against the test server and checks how live changes reach it: through
 * the long-poll channel while screens are open, and through push messages handed straight to the
 * FCM, GCM and JobDispatcher services. The helpers build on each other: asPal makes the other user
 * act over HTTP, the server records the events it would push to tester, fcm hands one of them to
 * the app, and shown reads back what the posted notification displays. Tests that rely on queued
 * work call startWorkManager first, after signIn and waitForCalls. InactiveAppStandby makes the
 * device report the app as inactive for the one test that installs it.
 */
package com.mt.app.spaces

import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.service.notification.StatusBarNotification
import android.widget.TextView
import androidx.core.app.RemoteInput
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.messaging.RemoteMessage
import com.mt.app.spaces.StubApp.open
import com.mt.app.spaces.StubApp.server
import com.mt.app.spaces.StubApp.signIn
import com.mt.app.spaces.StubApp.texts
import com.mt.app.spaces.StubApp.views
import com.mt.app.spaces.StubApp.waitFor
import com.mt.app.spaces.StubApp.waitForCalls
import com.mt.app.spaces.activities.ChatActivity
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.MainPageActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.api.ApiConst
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.notification.GCM.commands.MailMessageEditCommand
import com.mt.app.spaces.services.FCMJobService
import com.mt.app.spaces.services.GCMIntentService
import com.mt.app.spaces.services.GCMService
import com.mt.app.spaces.services.NotificationMailService
import com.mt.app.spaces.services.SpacFCMService
import com.mt.app.spaces.views.chat.ChatRoomView
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubserver.MailApi

// Live updates: the stand-in's long-poll channel (/lp/) hands the app the events of what changed in its state,
// and push messages handed in as FCM or the older hosts would.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubHost::class])
class LiveTest {
    /**
     * Read on each access, so it always returns the current test's application.
     */
    private val app: SpacesApp get() = ApplicationProvider.getApplicationContext()
    /**
     * Looked up on every access, so each test sees the user record in the current server state.
     */
    private val tester get() = server.state.user("tester")
    /** the other side: a user of these tests' own, so that the seeded dialog of tester and friend stays as it was */
    private val pal get() = server.state.user("pal") ?: server.state.addUser("pal", "secret3")

    /** What the other side does on the site: an API call in a session of its own. */
    private fun asPal(section: String, method: String, vararg fields: Pair<String, Any>): JSONObject {
        // The form starts with pal's CK attribute, so every call asPal makes carries it before the
        // caller's fields.
        val form = FormBody.Builder().add("CK", pal.attributes().getString("CK"))
        for ((name, value) in fields) form.add(name, value.toString())
        // The sid cookie comes from a fresh server-side sign-in of pal on every call, so pal's
        // requests never share tester's session.
        val request = Request.Builder().url("https://${server.host()}/api/$section/$method/")
            .header("Cookie", "sid=" + server.state.signIn(pal)).post(form.build()).build()
        // The response body is parsed as a JSON object; a null body fails at the !! and a non-JSON
        // body fails in the JSONObject constructor.
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    /**
     * WorkManager's start, which a phone's process runs from the manifest's InitializationProvider (Robolectric
     * starts no provider on its own); the last test's WorkManager went with its app.
     */
    private fun startWorkManager() {
        // Both static WorkManagerImpl instances are cleared, so the provider below initializes
        // WorkManager again for this test's application.
        for (name in listOf("sDelegatedInstance", "sDefaultInstance"))
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        // AppInitializer keeps its own singleton; clearing it too lets the startup provider run
        // its initializers again rather than reuse the previous test's.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // The authority string must match the one the provider is declared under in the manifest
        // for the provider to be set up.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.mt.app.spaces.androidx-startup")
    }

    /** Hands a push message to the app as FCM does: its data, {"text": event}, to SpacFCMService. */
    private fun fcm(event: JSONObject) {
        // A new service instance for each push, created through its lifecycle so that onCreate has
        // run before the message arrives.
        val service = Robolectric.buildService(SpacFCMService::class.java).create().get()
        // The whole event goes in as one string under the data key "text", which is the only key
        // the message carries.
        service.onMessageReceived(RemoteMessage.Builder("spaces@fcm.googleapis.com").addData("text", event.toString()).build())
    }

    /**
     * Re-queried on every access, so waitFor conditions poll the live list of posted
     * notifications.
     */
    private val notifications get() = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.toList()

    /**
     * Flattens a notification into what a user would read: the title first, then each message
     * text, or the single text line when there are none.
     */
    private fun shown(notification: StatusBarNotification): List<String> {
        val extras = notification.notification.extras
        // For a messaging-style notification, each entry of EXTRA_MESSAGES is a Bundle whose
        // "text" is one message line.
        val messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES)?.map { (it as Bundle).getCharSequence("text").toString() }
        // c15 gives an example: the title "pal" followed by the one message line, so the result
        // there is ["pal", "Ты где пропал?"].
        return listOf(extras.getCharSequence(Notification.EXTRA_TITLE).toString()) + (messages ?: listOf(extras.getCharSequence(Notification.EXTRA_TEXT).toString()))
    }

    /** pal writes to tester, and the push of it reaches the app: the mail notification of the dialog */
    private fun notifiedOf(text: String): MailApi.Dialog {
        // The steps run in order: sign in, let the start-up calls finish, then start WorkManager
        // before any push arrives.
        signIn()
        waitForCalls()
        startWorkManager()
        val dialog = server.state.mail.dialog(tester, pal)
        asPal("mail", "sendMessage", "Contact" to dialog.id, "texT" to text)
        // The server keeps the events it would send to tester; the last event of the
        // message-receive act is the one for pal's message just sent.
        fcm(server.state.sent(tester).last { it.getInt("act") == ApiConst.API_ACT.MAIL_MESSAGE_RECEIVE })
        // Notifications are keyed by the dialog id; the wait also requires the new text, so a
        // notification left from earlier does not count.
        waitFor("the notification") { notifications.any { it.id == dialog.id && shown(it).contains(text) } }
        return dialog
    }

    /**
     * Starts NotificationMailService the way a notification action would, with the action code and
     * the dialog's id as contact_id.
     */
    private fun notificationMailService(action: Int, dialog: MailApi.Dialog, reply: String? = null) {
        // contact_id goes in as a Long, taken from the dialog's Int id.
        val intent = Intent(app, NotificationMailService::class.java).putExtra("action", action).putExtra("contact_id", dialog.id.toLong())
        if (reply != null)
            // When reply is given, it is attached as the RemoteInput result under the key "reply",
            // as a notification's reply field would deliver it.
            RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("reply").build()), intent, Bundle().apply { putCharSequence("reply", reply) })
        // Flags 0 and start id 1 are passed to startCommand.
        Robolectric.buildService(NotificationMailService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun c18_aMessageTheOtherSideSendsAppearsInTheOpenDialog() {
        signIn()
        waitForCalls()
        val dialog = server.state.mail.dialog(tester, pal)
        // Opens the dialog through its site URL, which the open helper turns into
        // MailDialogActivity.
        val thread = open("https://${server.host()}/mail/message_list/?Contact=${dialog.id}", MailDialogActivity::class.java)
        // Waiting for the last seeded message makes sure the thread has loaded before pal writes.
        waitFor("the dialog") { texts(thread).contains(dialog.messages.last().text) }

        asPal("mail", "sendMessage", "Contact" to dialog.id, "texT" to "Ты уже выехал?")
        // Nothing in this test delivers the message to the app, so it can only arrive over the
        // long-poll channel while the dialog is open.
        waitFor("pal's message in the open dialog") { texts(thread).contains("Ты уже выехал?") }
    }

    @Test
    fun d12_othersChatMessagesComeAndGoInTheOpenRoom() {
        signIn()
        waitForCalls()
        val chat = open("https://${server.host()}/chat/index/", ChatActivity::class.java)
        // The rooms are found by their title view, and the wait lasts until the room list has
        // loaded.
        waitFor("the rooms") { views<ChatRoomView>(chat.window.decorView).any { it.findViewById<TextView>(R.id.title).text == "Общий" } }
        views<ChatRoomView>(chat.window.decorView).first { it.findViewById<TextView>(R.id.title).text == "Общий" }.performClick()
        waitFor("the room") { texts(chat.window.decorView).any { it.contains("Всем привет! Кто сегодня в чате?") } }

        // The nid of the sent message is taken from the API response so that the same message can
        // be hidden below.
        val id = asPal("chat", "sendMessage", "Rid" to 1, "msg" to "Кто на шашлыки?").getJSONObject("message").getInt("nid")
        waitFor("pal's message in the room") { texts(chat.window.decorView).any { it.contains("Кто на шашлыки?") } }
        // Hiding the message must make its text disappear from the open room, checked with none
        // below.
        asPal("chat", "hideMessage", "Msg_id" to id)
        waitFor("the hidden message gone") { texts(chat.window.decorView).none { it.contains("Кто на шашлыки?") } }
    }

    @Test
    fun j4_aNewJournalRecordIsFetchedAndKept() {
        signIn()
        waitForCalls()
        Robolectric.buildActivity(MainPageActivity::class.java).setup()
        // The record is added directly to the server state; nothing in the test asks the app to
        // fetch it.
        stubserver.JournalApi.add(server.state, tester, JSONObject().put("event_id", 3).put("color_type", 1)
            .put("message", "pal ответил на вашу запись «Выходные»").put("text", "Я тоже хочу!"))
        // The first record in tester's journal list is the one just added; its id is what the
        // local database must come to hold.
        val id = server.state.journals.getValue(tester.id).first().getInt("id")

        waitFor("the record kept") {
            // Exactly one row with that id must exist in the local journal table.
            SpacesApp.base().openHelper.readableDatabase.query("SELECT id FROM journal WHERE id = ?", arrayOf<Any>(id)).use { it.count == 1 }
        }
    }

    @Test
    fun p7_settingsChangedOnTheSiteReachTheOpenApp() {
        signIn()
        waitForCalls()
        val home = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()
        // The cache is seeded first so that its removal below can be seen.
        app.sharedPreferences.edit().putString("stickers_cache", "[]").apply()
        val avatar = "https://${server.host()}/i/avatar/new.png"
        // The bottom action bar must be absent before the change, so finding it later shows the
        // change took effect.
        assertNull(home.supportFragmentManager.findFragmentById(R.id.spaces_action_bar_bottom))
        try {
            // Each setting is keyed by a number string; per the wait message they carry the name,
            // the avatar and the panel position, and the avatar comes as a two-element array.
            server.state.changeSettings(tester, JSONObject().put("4", "Тестер").put("5", JSONArray().put(7).put(avatar)).put("6", "bottom"))
            server.state.stickersChanged()

            waitFor("the new name, avatar and panel") {
                app.user?.name == "Тестер" && app.user?.avatar == avatar && app.user?.panelLocation == "bottom"
            }
            waitFor("the action bar at the bottom") { home.supportFragmentManager.findFragmentById(R.id.spaces_action_bar_bottom) != null }
            // Besides the in-memory user, the account manager's stored user JSON must show the new
            // name.
            waitFor("the user asked again") { JSONObject(AppAccountManager.getInstance().getAccountUserJson()!!).optString("name") == "Тестер" }
            waitFor("the stickers cache dropped") { !app.sharedPreferences.contains("stickers_cache") }
        } finally {
            // Runs even when a wait fails, removing the keys added above so the shared tester user
            // keeps its settings.
            for (key in listOf("4", "5", "6")) tester.settings.remove(key)
        }
    }

    @Test
    fun c15_aPushedNewMessageShowsTheMailNotification() {
        val dialog = notifiedOf("Ты где пропал?")
        // single fails when there is not exactly one notification for the dialog.
        assertEquals(listOf("pal", "Ты где пропал?"), shown(notifications.single { it.id == dialog.id }))
    }

    @Test
    fun c16_theNotificationsReplyReachesTheDialogAndMarkReadClearsIt() {
        val dialog = notifiedOf("Заедешь за мной?")

        // The reply goes through the notification's service, with no activity open.
        notificationMailService(NotificationMailService.ACTION_REPLY, dialog, "Да, в девять")
        waitFor("the reply in the dialog") { dialog.messages.last().text == "Да, в девять" }
        // The reply must be recorded as tester's message.
        assertEquals(tester.id, dialog.messages.last().from)
        // After the reply the same notification stays posted and now also shows the reply text.
        assertTrue(shown(notifications.single { it.id == dialog.id }).contains("Да, в девять"))

        // Mark-as-read must clear the server's unread count for tester and remove the
        // notification.
        notificationMailService(NotificationMailService.ACTION_MARK_AS_READ, dialog)
        waitFor("the dialog read") { dialog.newCount(tester) == 0 }
        assertTrue(notifications.none { it.id == dialog.id })
    }

    @Test
    fun c17_theNotificationFollowsEditsReactionsErasingAndReading() {
        val dialog = notifiedOf("Встречаемся в 8")
        val message = dialog.messages.last()

        server.state.mail.edit(message, "Встречаемся в 9")
        // The edit event is built by hand, with the message's nid and the dialog's nid under
        // contact, and run directly through the edit command without any push.
        MailMessageEditCommand().execute(JSONObject().put("data", JSONObject().put("nid", message.id).put("contact", JSONObject().put("nid", dialog.id))))
        waitFor("the edited text") { shown(notifications.single { it.id == dialog.id }).contains("Встречаемся в 9") }

        // pal reacts to one of tester's messages, then takes it back
        val mine = server.state.mail.send(dialog, tester, "Не опоздай", 0)
        // Both pushes name pal as the user acting on tester's message, in the dialog given by
        // parentId.
        val reaction = server.state.event(61, "objectType", ObjectConst.TYPE.MAIL_MSG, "objectId", mine.id, "parentId", dialog.id, "userId", pal.id)
        fcm(reaction)
        waitFor("the reaction") { shown(notifications.single { it.id == dialog.id }).contains(app.getString(R.string.male_reaction_message)) }
        // The second push undoes the first, so the reaction line must leave the notification.
        fcm(server.state.event(62, "objectType", ObjectConst.TYPE.MAIL_MSG, "objectId", mine.id, "parentId", dialog.id, "userId", pal.id))
        waitFor("the reaction gone") { !shown(notifications.single { it.id == dialog.id }).contains(app.getString(R.string.male_reaction_message)) }

        server.state.mail.erase(dialog, message)
        // After the erase, the server's push for it is delivered, and the notification for the
        // dialog must go.
        fcm(server.state.sent(tester).last { it.getInt("act") == ApiConst.API_ACT.MAIL_MESSAGE_ERASE })
        waitFor("the notification of the erased message gone") { notifications.none { it.id == dialog.id } }

        // a new message, then read on another device
        asPal("mail", "sendMessage", "Contact" to dialog.id, "texT" to "Ау?")
        // A fresh message from pal must bring the notification back.
        fcm(server.state.sent(tester).last { it.getInt("act") == ApiConst.API_ACT.MAIL_MESSAGE_RECEIVE })
        waitFor("the new notification") { notifications.any { it.id == dialog.id && shown(it).contains("Ау?") } }
        // Tester reads the dialog on the server side and the app only learns of it from the read
        // push.
        server.state.mail.read(dialog, tester)
        fcm(server.state.sent(tester).last { it.getInt("act") == ApiConst.API_ACT.MAIL_CONTACT_READ })
        waitFor("the notification of the read dialog gone") { notifications.none { it.id == dialog.id } }
    }

    @Test
    fun i6_aPopularInTheFeedPushShowsTheTopicsBigTextNotification() {
        signIn()
        waitForCalls()
        startWorkManager()

        // The event carries only its act.
        fcm(server.state.event(ApiConst.API_ACT.LENTA_POPULAR_DONE))
        waitFor("the notification") { notifications.any { it.id == Const.NOTIFICATION_ID.LENTA_UPDATE } }
        val extras = notifications.single { it.id == Const.NOTIFICATION_ID.LENTA_UPDATE }.notification.extras
        assertEquals("Популярное в вашей ленте", extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The title and big text come from what the app gets for this event; the test expects the
        // title and the topic's text joined by a newline.
        assertEquals("Выходные на даче\nНаконец-то выбрались за город: шашлыки, речка и никакого интернета.",
            extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    }

    @Test
    @Config(shadows = [StubHost::class, InactiveAppStandby::class])
    fun q1_aPushWhileTheAppIsInactiveShowsAtOnceAndIsCountedOnTheNextStart() {
        signIn()
        waitForCalls()
        val dialog = server.state.mail.dialog(tester, pal)
        asPal("mail", "sendMessage", "Contact" to dialog.id, "texT" to "Спишь?")
        // The server's request count before the push, to show later that handling the push made no
        // request.
        val asked = server.state.requests.size

        fcm(server.state.sent(tester).last { it.getInt("act") == ApiConst.API_ACT.MAIL_MESSAGE_RECEIVE })
        // With the app inactive, the notification is looked up by its tag, the id of the new
        // message, and must already be there with no waiting.
        val notification = notifications.single { it.tag == dialog.messages.last().id.toString() }
        assertEquals(listOf("pal", "Спишь?"), shown(notification))
        assertEquals(asked, server.state.requests.size) // nothing asked: the push carried what it shows

        Robolectric.buildActivity(MainPageActivity::class.java).setup()
        // On the next start, the app must report to the server how many notifications it showed
        // while inactive, here one.
        waitFor("the offline count reported") { server.state.reports.contains("notifications shown Type1=1") }
    }

    @Test
    fun q2_theOlderGcmAndJobDispatcherPathsShowTheNotificationToo() {
        signIn()
        waitForCalls()
        val dialog = server.state.mail.dialog(tester, pal)

        asPal("mail", "sendMessage", "Contact" to dialog.id, "texT" to "Через GCM")
        // The legacy GCM intent carries the same event string under the extra "text".
        val gcm = Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("text", server.state.sent(tester).last { it.getInt("act") == ApiConst.API_ACT.MAIL_MESSAGE_RECEIVE }.toString())
        Robolectric.buildService(GCMIntentService::class.java, gcm).create().startCommand(0, 1)
        var started: Intent? = null
        // GCMIntentService hands work on through startService; Robolectric records that intent
        // rather than running the service, so the test takes it from the shadow application.
        waitFor("GCMService started") { started = shadowOf(app).nextStartedService; started != null }
        // The recorded intent then runs GCMService by hand.
        Robolectric.buildService(GCMService::class.java, started).create().startCommand(0, 1)
        waitFor("the GCM notification") { notifications.any { it.id == dialog.id && shown(it).contains("Через GCM") } }

        asPal("mail", "sendMessage", "Contact" to dialog.id, "texT" to "Через JobDispatcher")
        // The JobDispatcher path gets the same "text" extra on its own action.
        val job = Intent("com.firebase.jobdispatcher.ACTION_EXECUTE").putExtra("text", server.state.sent(tester).last { it.getInt("act") == ApiConst.API_ACT.MAIL_MESSAGE_RECEIVE }.toString())
        Robolectric.buildService(FCMJobService::class.java, job).create().startCommand(0, 1)
        waitFor("the job's notification") { notifications.any { it.id == dialog.id && shown(it).contains("Через JobDispatcher") } }
    }

    @Test
    fun p10_onResumeTheOpenDialogAsksWhetherTheOtherSideIsOnline() {
        signIn()
        waitForCalls()
        // Pal's last-seen time of zero makes pal count as offline when the dialog first asks.
        pal.lastSeen = 0
        val dialog = server.state.mail.dialog(tester, pal)
        val controller = Robolectric.buildActivity(MailDialogActivity::class.java,
            Intent(app, MailDialogActivity::class.java).putExtra("data", ContactModel().apply { setAttributes(JSONObject().put("nid", dialog.id).put("user_id", pal.id).put("name", "pal")) })).setup()
        // Two things must hold: the online label is absent and the app has already asked
        // users/isOnline at least once.
        waitFor("pal offline") { !texts(controller.get()).contains(app.getString(R.string.online_loc)) && server.state.requests.contains("users/isOnline") }

        controller.pause()
        // Six seconds leaves one second of margin over the five-second stop.
        Thread.sleep(6000) // the presence checks stop 5 s after the app became inactive
        // The test relies on pal's own API call to make pal count as online by the time the dialog
        // asks again.
        asPal("mail", "getContacts")
        // Counted just before resume, so any later isOnline request must come from resuming.
        val asked = server.state.requests.count { it == "users/isOnline" }
        controller.resume()
        waitFor("pal online") { texts(controller.get()).contains(app.getString(R.string.online_loc)) }
        assertTrue(server.state.requests.count { it == "users/isOnline" } > asked)
    }

    @Test
    fun rules_anUnknownActAndAnotherSessionsLogoutAreSkippedAndTheChannelGoesOn() {
        signIn()
        waitForCalls()
        val dialog = server.state.mail.dialog(tester, pal)
        val thread = open("https://${server.host()}/mail/message_list/?Contact=${dialog.id}", MailDialogActivity::class.java)
        waitFor("the dialog") { texts(thread).contains(dialog.messages.last().text) }

        // An event with act 99 is pushed to tester; the test expects the channel to go on after
        // it.
        server.state.push(tester, server.state.event(99, "data", JSONObject().put("nid", dialog.id)))
        // tester signs out on another device: only that session ends
        val other = server.state.signIn(tester)
        // Logs out only the second session, whose sid is other, with its own cookie.
        OkHttpClient().newCall(Request.Builder().url("https://${server.host()}/api/session/logout/")
            .header("Cookie", "sid=$other").post(FormBody.Builder().build()).build()).execute().close()
        asPal("mail", "sendMessage", "Contact" to dialog.id, "texT" to "Ты тут?")

        waitFor("the next message") { texts(thread).contains("Ты тут?") }
        // The server must have sent tester a LOGOUT event naming the other sid.
        assertTrue(server.state.sent(tester).any { it.getInt("act") == ApiConst.API_ACT.LOGOUT && it.getJSONObject("data").getString("sid") == other })
        // The app must stay signed in, since the logout named a different session.
        assertTrue(AppAccountManager.getInstance().isAuth)
    }

    @Test
    fun rules_pushesOfTheUsersOwnDoingsLeaveTheNotificationAsItIs() {
        val dialog = notifiedOf("Как дела?")
        val before = shown(notifications.single { it.id == dialog.id })

        // tester's own reaction, and pal reading tester's messages
        val mine = server.state.mail.send(dialog, tester, "Хорошо", 0)
        // The reaction event names tester as the acting user, the case the test expects to leave
        // the notification unchanged.
        fcm(server.state.event(61, "objectType", ObjectConst.TYPE.MAIL_MSG, "objectId", mine.id, "parentId", dialog.id, "userId", tester.id))
        server.state.mail.send(dialog, tester, "Отлично!", 0)
        // Pal reads the dialog, so the read push below concerns tester's messages being read, not
        // tester reading.
        server.state.mail.read(dialog, pal)
        fcm(server.state.sent(tester).last { it.getInt("act") == ApiConst.API_ACT.MAIL_CONTACT_READ })
        waitFor("the pushes handled") {
            // The pushes are taken as handled once no work is enqueued or running.
            WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).get().isEmpty()
        }
        waitForCalls()

        // The notification must show exactly the same title and lines as before the pushes.
        assertEquals(before, shown(notifications.single { it.id == dialog.id }))
    }
}

/** The device's app standby when the app has long gone unused: the app is inactive (ShadowUsageStatsManager lacks it). */
@Implements(UsageStatsManager::class)
class InactiveAppStandby {
    /**
     * Returns true for any package name, so UsageStatsManager reports the app as inactive in the
     * test that installs this shadow.
     */
    @Implementation
    fun isAppInactive(packageName: String): Boolean = true
}
