/*
 * Runs Robolectric scenarios for friend offers, contact sync, the feed's followed and blocked
 * authors, journal settings and records, and the offline cache. A test usually seeds server.state
 * directly with offers, friendships, phone books, topics or journal records, then signs in and
 * opens a screen by URL or builds an activity. It acts through views and the latest dialog and
 * polls with waitFor until the UI or server.state reflects the action. Assertions read
 * server.state to confirm the change reached the server, or count entries in server.state.requests
 * to tell whether a screen asked the server at all. Most tests create their own users with
 * distinct names through user, so seeded offers and friendships do not clash between tests.
 */
package com.mt.app.spaces

import android.Manifest
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.mt.app.spaces.StubApp.seen
import com.mt.app.spaces.StubApp.server
import com.mt.app.spaces.StubApp.signIn
import com.mt.app.spaces.StubApp.waitFor
import com.mt.app.spaces.StubApp.open
import com.mt.app.spaces.StubApp.texts
import com.mt.app.spaces.StubApp.views
import com.mt.app.spaces.activities.DiaryActivity
import com.mt.app.spaces.activities.FriendsActivity
import com.mt.app.spaces.activities.JournalActivity
import com.mt.app.spaces.activities.LentaActivity
import com.mt.app.spaces.activities.LentaSubscribesActivity
import com.mt.app.spaces.activities.MainPageActivity
import com.mt.app.spaces.activities.SyncActivity
import com.mt.app.spaces.activities.journal.fragments.JournalSettingsFragment
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.controllers.UsersController
import com.mt.app.spaces.models.TopPanelCountersModel
import com.mt.app.spaces.models.lenta.AddAuthorModel
import com.mt.app.spaces.models.sync_contacts.SyncContactModel
import com.mt.app.spaces.models.user.friend.AddFriendModel
import com.mt.app.spaces.models.user.friend.RandomRecommendationModel
import com.mt.app.spaces.views.base.RightRadioButton
import com.mt.app.spaces.views.diary.DiaryListItemView
import com.mt.app.spaces.views.journal.JournalView
import com.mt.app.spaces.views.lenta.subscription.UserLentaSubscriptionView
import androidx.appcompat.app.AlertDialog
import com.mt.app.spaces.views.user.UserListItemView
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
import org.robolectric.shadows.ShadowToast
import stubserver.JournalApi

// Friends' requests, contact sync, the feed's authors and settings, the journal's settings and the offline cache.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubHost::class])
class FriendsFeedTest {
    /**
     * Used to resolve strings and, in the offline test, to reach the ConnectivityManager.
     */
    private val app: SpacesApp get() = ApplicationProvider.getApplicationContext()
    /**
     * Looked up on each access rather than stored. It throws NullPointerException if the server
     * has no tester account.
     */
    private val tester get() = server.state.user("tester")!!

    /** a user of the test's own, with no friends and no offers */
    private fun user(name: String) = server.state.user(name) ?: server.state.addUser(name, "secret9")

    @Test
    fun h2_pendingsShowTheOffersMadeToMeAndByMe() {
        signIn()
        // Seeds one offer made to tester and one made by tester, so the pendings page has to list
        // both directions.
        server.state.friends.addOffer(user("h2asks"), tester, "")
        server.state.friends.addOffer(tester, user("h2asked"), "")
        val friends = open("https://${server.host()}/friends/index/", FriendsActivity::class.java)

        // Routes the pendings URL within the open friends screen the way a tapped link would.
        MainActivity.redirectOnClick(friends, "https://${server.host()}/friends/pendings/", 0, false)
        waitFor("both offers") { texts(friends).containsAll(listOf("\uFFFC\u00A0h2asks", "\uFFFC\u00A0h2asked")) }
        // Passes the two button labels that go with an incoming offer and an outgoing one.
        seen(friends.window.decorView, "Принять", "Отменить заявку")
    }

    @Test
    fun h4_aLongPressedFriendIsUnfriendedAndLeavesTheList() {
        signIn()
        server.state.friends.befriend(tester, user("h4pal"))
        val friends = open("https://${server.host()}/friends/index/", FriendsActivity::class.java)
        waitFor("the friend's row") { texts(friends).contains("\uFFFC\u00A0h4pal") }

        // The long press opens a list dialog, and its item 0 is clicked with no view, as the
        // unfriend action.
        views<UserListItemView>(friends.window.decorView).first { texts(it).contains("\uFFFC\u00A0h4pal") }.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // Waits for the row to leave first, so the server check below runs after the removal has
        // been answered.
        waitFor("the row gone") { !texts(friends).contains("\uFFFC\u00A0h4pal") }
        assertFalse(server.state.friends.areFriends(tester, user("h4pal")))
    }

    @Test
    fun h5_hiddenRecommendationsAreHiddenOnTheServer() {
        signIn()
        val home = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()
        // a recommendation as the server gives it; hideRecs has no caller in the app, so it is called as one would
        val view = RandomRecommendationModel().setAttributes(JSONObject().put("name", "Маша").put("url", "").put("socialNetworkName", "ВКонтакте"))
            .display(home)!!

        // The callback is the only thing here that sets GONE, so polling visibility waits until
        // hideRecs has called it.
        UsersController.hideRecs { view.visibility = View.GONE }
        waitFor("the recommendations hidden") { view.visibility == View.GONE }
        // recommendationsHidden holds user ids, so the tester's id shows that the request was made
        // for the signed-in account.
        assertTrue(server.state.friends.recommendationsHidden.contains(tester.id))
    }

    @Test
    fun h6_grantedContactsFindAFriendWhoseOfferIsAccepted() {
        signIn()
        // Only the first phone-book number belongs to a user, so exactly one contact should be
        // found and the other name must stay hidden.
        user("h6pal").phone = "+79005550001"
        // what the device's sync hands the site: its phone book
        server.state.sync.phoneBook(tester, mapOf("+79005550001" to "Коля с работы", "+79005550002" to "Никто"))
        // Only created, not resumed. It needs only to receive the permission result and start the
        // next activity.
        val site = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("url", "https://${server.host()}/")).create().get()

        // the permission dialog's answer
        site.onRequestPermissionsResult(Const.PERMISSION_CASE.SHOW_CONTACTS, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // nextStartedActivity is the intent that the granted permission made the site start, and
        // SyncActivity is built from it to follow that navigation.
        val sync = Robolectric.buildActivity(SyncActivity::class.java, shadowOf(site).nextStartedActivity).setup().get()
        waitFor("the begin row") { texts(sync).contains(app.getString(R.string.synchronize)) }
        views(sync.window.decorView, R.id.btnSync).first().performClick()
        waitFor("the contact found") { texts(sync).containsAll(listOf("Коля с работы", app.getString(R.string.sync_status_all_wait))) }
        assertFalse(texts(sync).contains("Никто"))
        // Besides the server call, the sync turns on automatic contact syncing for the app's
        // account in the system. This is polled because it is set asynchronously.
        waitFor("the sync asked of the system") { ContentResolver.getSyncAutomatically(AppAccountManager.instance.account, ContactsContract.AUTHORITY) }

        // allViews is used so that any clickable view holding the contact's name is found,
        // whatever its type.
        StubApp.allViews(sync.window.decorView).first { it.isClickable && texts(it).contains("Коля с работы") }.performClick()
        waitFor("the offer's menu") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0) // accept
        waitFor("the answer shown") { texts(sync).contains(app.getString(R.string.sync_status_friend_wait)) }
        // ACCEPTED recorded for the tester and h6pal pair shows that the menu's first item
        // answered the found user's offer.
        assertEquals(SyncContactModel.STATUS.ACCEPTED, server.state.sync.answer(tester, user("h6pal")))
    }

    @Test
    fun i2_anAuthorsFeedShowsOnlyThatAuthor() {
        signIn()
        val other = user("i2author")
        server.state.friends.befriend(tester, other)
        server.state.diary.add(other, "Чужая запись", "Её не должно быть в ленте друга.")
        val friend = server.state.user("friend")!!
        // The friend's feed is asked for with the author_type value as given. A topic by another
        // of tester's friends is seeded first, so it would show if the filter failed.
        val lenta = open("https://${server.host()}/lenta/read/?author_id=${friend.id}&author_type=11", LentaActivity::class.java)

        waitFor("the author's topic") { texts(lenta).any { it.contains("Выходные на даче") } }
        assertFalse(texts(lenta).any { it.contains("Чужая запись") })
    }

    @Test
    fun i3_anAuthorDeletedFromTheFeedAndAddedAgain() {
        signIn()
        val friend = server.state.user("friend")!!
        val subscribes = open("https://${server.host()}/lenta/subscribes/", LentaSubscribesActivity::class.java)
        waitFor("the friend's row") { texts(subscribes).contains("friend") }

        val row = views<UserLentaSubscriptionView>(subscribes.window.decorView).first { texts(it).contains("friend") }
        // The delete control shows a confirmation inside the same row, and that row's yes_button
        // sends the deletion.
        row.findViewById<View>(R.id.delete_from_lenta).performClick()
        row.findViewById<View>(R.id.yes_button).performClick()
        // authors takes the whole state and the viewing user, and it is polled until the friend's
        // id drops out.
        waitFor("the author deleted") { !server.state.lenta.authors(server.state, tester).contains(friend.id) }

        // the add button of the author's page, as the server gives it
        val add = AddAuthorModel().setAttributes(JSONObject().put("author_id", friend.id).put("author_type", 1)
            .put("add_link", JSONObject().put("url", "").put("label", JSONObject().put("text", "Добавить в ленту")))).display(subscribes)!!
        (add as ViewGroup).getChildAt(0).performClick()
        waitFor("the author added") { server.state.lenta.authors(server.state, tester).contains(friend.id) }
    }

    @Test
    fun i4_anAuthorsSettingKeepsTheirTopicsOutOfTheFeed() {
        signIn()
        val friend = server.state.user("friend")!!
        val subscribes = open("https://${server.host()}/lenta/subscribes/", LentaSubscribesActivity::class.java)
        waitFor("the friend's row") { texts(subscribes).contains("friend") }

        views<UserLentaSubscriptionView>(subscribes.window.decorView).first { texts(it).contains("friend") }
            .findViewById<View>(R.id.settings).performClick()
        waitFor("the settings form") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.selects) != null }
        val form = ShadowDialog.getLatestDialog()!!
        // The option with checkId 0 is chosen, and that same id is what the server must store for
        // the pair.
        views<RightRadioButton>(form.window!!.decorView).first { it.checkId == 0 }.performClick() // «Не показывать»
        form.findViewById<View>(R.id.change).performClick()
        // shown is keyed as "testerId:friendId", so the wait ends once that pair's stored value is
        // 0.
        waitFor("the setting saved") { server.state.lenta.shown["${tester.id}:${friend.id}"] == 0 }

        // Counts feed requests before opening, so the wait below ends only once this screen has
        // asked for items. waitForCalls then lets the reply render before the absence check;
        // otherwise the check could pass on a list that is still loading.
        val asked = server.state.requests.count { it == "lenta/getItems" }
        val lenta = open("https://${server.host()}/lenta/read/", LentaActivity::class.java)
        waitFor("the feed") { server.state.requests.count { it == "lenta/getItems" } > asked }
        StubApp.waitForCalls()
        assertFalse(texts(lenta).any { it.contains("Выходные на даче") })
        // Clears the setting so later tests see the friend's topics in the feed again. It is
        // skipped if an assertion above fails.
        server.state.lenta.shown.remove("${tester.id}:${friend.id}")
    }

    @Test
    fun i4_aBlockedAuthorIsUnblockedFromTheBlockedList() {
        signIn()
        val blocked = user("i4blocked")
        // Seeds the block directly, creating the tester's concurrent set on first use.
        server.state.lenta.blocked.getOrPut(tester.id) { java.util.concurrent.ConcurrentHashMap.newKeySet() }.add(blocked.id)
        // With list=1 the screen shows the blocked authors, as the wait on the blocked name below
        // relies on.
        val subscribes = open("https://${server.host()}/lenta/subscribes/?list=1", LentaSubscribesActivity::class.java)
        waitFor("the blocked author's row") { texts(subscribes).contains("i4blocked") }

        views<UserLentaSubscriptionView>(subscribes.window.decorView).first { texts(it).contains("i4blocked") }
            .findViewById<View>(R.id.settings_inside).performClick()
        // The !! expects the set to still exist: unblocking must empty it, not remove the entry.
        waitFor("the author unblocked") { server.state.lenta.blocked[tester.id]!!.isEmpty() }
    }

    @Test
    fun j2_journalSettingsTurnOnProModeAndStopTheCounter() {
        val me = user("j2user")
        // Signs in as the user just made, with the password that user gives every new account.
        signIn("j2user", "secret9")
        val journal = open("https://${server.host()}/journal/index/", JournalActivity::class.java)

        JournalSettingsFragment.setupAndShow() // no caller in the app: called as a settings link would
        waitFor("the settings form") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.top_panel_notify) != null }
        val form = ShadowDialog.getLatestDialog()!!
        // pro_mode is saved on its own click, before change is pressed, as the wait on journal_pro
        // shows.
        form.findViewById<View>(R.id.pro_mode).performClick()
        waitFor("pro mode on") { me.settings.optInt("journal_pro") == 1 }
        views<RightRadioButton>(form.window!!.decorView).first { it.checkId == 0 }.performClick() // «Не считать»
        form.findViewById<View>(R.id.change).performClick()
        // The default of 1 makes an absent key count as not yet saved.
        waitFor("the setting saved") { me.settings.optInt("journal_notify", 1) == 0 }

        // A record added after the setting must leave the journal counter at 0, and a missing
        // counter entry also counts as 0.
        JournalApi.add(server.state, me, JSONObject().put("message", "Новая запись"))
        assertEquals(0, me.counters[TopPanelCountersModel.TYPE.JOURNAL] ?: 0)
    }

    @Test
    fun j3_aShutObjectsRecordsGoThenAllRecordsAreDeleted() {
        val me = user("j3user")
        signIn("j3user", "secret9")
        // Two records point at different objects, a picture and a diary topic, so unsubscribing
        // from one leaves the other.
        JournalApi.add(server.state, me, JSONObject().put("message", "Комментарий к фото").put("link", "https://${server.host()}/pictures/1/"))
        JournalApi.add(server.state, me, JSONObject().put("message", "Ответ в дневнике").put("link", "https://${server.host()}/diary/topic/?Id=1"))
        val journal = open("https://${server.host()}/journal/index/", JournalActivity::class.java)
        waitFor("the records") { texts(journal).any { it.contains("Комментарий к фото") } }

        views<JournalView>(journal.window.decorView).first { texts(it).any { it.contains("Комментарий к фото") } }.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0) // unsubscribe
        waitFor("the shut object's record gone") { !texts(journal).any { it.contains("Комментарий к фото") } }
        // After unsubscribing, a new record on the same picture must not be stored. Only the diary
        // record is left, so the size is 1.
        JournalApi.add(server.state, me, JSONObject().put("message", "Ещё комментарий").put("link", "https://${server.host()}/pictures/1/"))
        assertEquals(1, server.state.journals[me.id]!!.size)

        // Any remaining row opens the same menu, and its second item clears the whole journal.
        views<JournalView>(journal.window.decorView).first().performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1) // delete all
        waitFor("the journal emptied") { texts(journal).contains(app.getString(R.string.journal_empty)) }
        // Checks the server side too, since the empty-journal text alone shows only the screen.
        assertTrue(server.state.journals[me.id]!!.isEmpty())
    }

    @Test
    fun i5_aTopicRemovedFromMyFeedLeavesIt() {
        val me = user("i5user")
        val pal = user("i5pal")
        // Seeding comes before signIn here because the test creates this user itself.
        server.state.friends.befriend(me, pal)
        server.state.diary.add(pal, "Запись для ленты", "Её уберут из ленты.")
        signIn("i5user", "secret9")
        val lenta = open("https://${server.host()}/lenta/read/", LentaActivity::class.java)
        waitFor("the topic") { texts(lenta).any { it.contains("Запись для ленты") } }

        // The long press's first menu item removes the topic from this user's feed only.
        views<DiaryListItemView>(lenta.window.decorView).first().performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        waitFor("the topic gone") { !texts(lenta).any { it.contains("Запись для ленты") } }
        // removed is keyed by user id and must hold exactly the one removed topic.
        assertEquals(1, server.state.lenta.removed[me.id]!!.size)
    }

    @Test
    fun p11_journalRecordsAreCachedAndABlogOpenedAgainOfflineShowsItsCachedTopics() {
        val me = user("p11user")
        server.state.diary.add(me, "Запись из кэша", "Видна и без сети.")
        signIn("p11user", "secret9")
        val diary = open("https://${server.host()}/diary/index/?user_name=p11user", DiaryActivity::class.java)
        waitFor("the topic") { texts(diary).any { it.contains("Запись из кэша") } }
        waitFor("the topic cached") { // Room is read off the main thread
            var cached = 0
            // join blocks until the query thread ends, so cached is read only after that thread
            // has written it.
            Thread { cached = SpacesApp.base().diaryDao().getUserTopics("p11user", 0, 0, 10).size }.apply { start(); join() }
            cached > 0
        }

        JournalApi.add(server.state, me, JSONObject().put("message", "Запись журнала в кэш"))
        open("https://${server.host()}/journal/index/", JournalActivity::class.java)
        waitFor("the journal record cached") {
            var cached = 0
            // Queries the journal table for the id of the first record the server holds for this
            // user.
            Thread { SpacesApp.base().openHelper.readableDatabase.query("select count(*) from journal where id = ?", arrayOf<Any>(server.state.journals[me.id]!![0].getInt("id")))
                .use { it.moveToFirst(); cached = it.getInt(0) } }.apply { start(); join() }
            cached > 0
        }

        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The current network is kept so the finally block can restore it, and setting null makes
        // the app see no connection.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        try {
            // Compares the diary/getTopics count before and after, so an unchanged count shows the
            // topics came from the cache and not from the server.
            val asked = server.state.requests.count { it == "diary/getTopics" }
            // Rebuilt from the first activity's intent, so it asks for the same blog.
            val again = Robolectric.buildActivity(DiaryActivity::class.java, diary.intent).setup().get()
            waitFor("the cached topic") { texts(again).any { it.contains("Запись из кэша") } }
            assertEquals(asked, server.state.requests.count { it == "diary/getTopics" })
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(network)
        }
    }

    @Test
    fun anOfferToAFriendShowsTheServersRefusal() {
        signIn()
        val home = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()
        // friend is already tester's friend, so the server refuses the offer and its message
        // reaches a toast.
        val widget = AddFriendModel().setAttributes(JSONObject()
            .put("user_name", "friend").put("add_link", JSONObject().put("url", "").put("label", JSONObject().put("text", "Добавить в друзья"))))
        widget.display(home).findViewById<View>(R.id.add_link).performClick()
        waitFor("the offer dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.send_button) != null }

        // Sent with an empty message field.
        ShadowDialog.getLatestDialog()!!.findViewById<View>(R.id.send_button).performClick()
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Вы уже друзья" }
    }

    @Test
    fun aRequestRejectedByItsLinkLeavesThePendings() {
        signIn()
        // addOffer returns the offer, and its id is needed for the reject link below.
        val offer = server.state.friends.addOffer(user("h4asks"), tester, "")
        val friends = open("https://${server.host()}/friends/index/", FriendsActivity::class.java)
        MainActivity.redirectOnClick(friends, "https://${server.host()}/friends/pendings/", 0, false)
        waitFor("the request") { texts(friends).contains("\uFFFC\u00A0h4asks") }

        // The reject URL carries the offer's pending_id and is routed within the friends screen as
        // a tapped link.
        MainActivity.redirectOnClick(friends, "https://${server.host()}/friends/reject/?pending_id=${offer.id}", 0, false)
        waitFor("the request gone") { !texts(friends).contains("\uFFFC\u00A0h4asks") }
        assertEquals(null, server.state.friends.offer(user("h4asks"), tester))
    }

    @Test
    fun aRequestAcceptedInThePendingsMakesFriendsAndOffersDeletion() {
        signIn()
        server.state.friends.addOffer(user("h2accepted"), tester, "")
        val friends = open("https://${server.host()}/friends/index/", FriendsActivity::class.java)
        MainActivity.redirectOnClick(friends, "https://${server.host()}/friends/pendings/", 0, false)
        waitFor("the request") { texts(friends).contains("\uFFFC\u00A0h2accepted") }

        views<UserListItemView>(friends.window.decorView).first { texts(it).contains("\uFFFC\u00A0h2accepted") }
            .let { row -> StubApp.allViews(row).first { it.id == R.id.add_link && it.isShown } }.performClick()
        waitFor("the friendship") { server.state.friends.areFriends(tester, user("h2accepted")) }
        // After accepting, the row's action should turn into the delete-from-friends button.
        waitFor("the delete button") { texts(friends).contains("Удалить из друзей") }
    }

    @Test
    fun aSyncThatFindsNobodyOffersToSyncAgain() {
        user("syncnobody").phone = "+79005550003"
        signIn("syncnobody", "secret9")
        // The phone book's only number belongs to no user, so the sync finds nobody.
        server.state.sync.phoneBook(user("syncnobody"), mapOf("+79005550099" to "Незнакомец"))
        // Built with no intent, unlike the sync opened from the permission result above.
        val sync = Robolectric.buildActivity(SyncActivity::class.java).setup().get()
        waitFor("the begin row") { texts(sync).contains(app.getString(R.string.synchronize)) }

        views(sync.window.decorView, R.id.btnSync).first().performClick()
        waitFor("the retry row") { texts(sync).contains(app.getString(R.string.retry_sync_begin_message)) }
        // The request count shows the sync did reach the server even though nothing was found.
        assertTrue(server.state.requests.contains("sync/syncContacts"))
    }

    @Test
    fun aSyncFilterHidesTheContactsOfItsStatus() {
        user("syncfilter").phone = "+79005550004"
        user("syncfound").phone = "+79005550005"
        signIn("syncfilter", "secret9")
        server.state.sync.phoneBook(user("syncfilter"), mapOf("+79005550005" to "Сосед"))
        val sync = Robolectric.buildActivity(SyncActivity::class.java).setup().get()
        waitFor("the begin row") { texts(sync).contains(app.getString(R.string.synchronize)) }
        views(sync.window.decorView, R.id.btnSync).first().performClick()
        waitFor("the contact found") { texts(sync).contains("Сосед") }

        sync.findViewById<View>(R.id.options).performClick()
        waitFor("the filters") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.filters) != null }
        val filters = ShadowDialog.getLatestDialog()!!
        // Picks the filter for the same status text the found contact showed in the sync test
        // above, so applying it should hide that contact.
        StubApp.allViews(filters.findViewById(R.id.filters)).last { it.isClickable && texts(it).contains(app.getString(R.string.sync_status_all_wait)) }
            .performClick()
        filters.findViewById<View>(R.id.yes_button).performClick()
        waitFor("the contact hidden") { !texts(sync).contains("Сосед") }
        // The indicator shows that a filter is active while the list is narrowed.
        assertTrue(sync.findViewById<View>(R.id.filter_indicator).isShown)
    }

    @Test
    fun aJournalSettingTheServerRefusesKeepsTheForm() {
        val me = user("j2refused")
        me.settings.put("journal_notify", 2) // a choice the form no longer offers
        signIn("j2refused", "secret9")
        open("https://${server.host()}/journal/index/", JournalActivity::class.java)
        JournalSettingsFragment.setupAndShow()
        waitFor("the settings form") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.top_panel_notify) != null }

        val form = ShadowDialog.getLatestDialog()!!
        // Saving with the stored choice makes the server refuse it. The form must stay open, and
        // the stored 2 must stay unchanged.
        form.findViewById<View>(R.id.change).performClick()
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Выберите, что считать в верхней панели" }
        assertTrue(form.isShowing)
        assertEquals(2, me.settings.getInt("journal_notify"))
    }
}
