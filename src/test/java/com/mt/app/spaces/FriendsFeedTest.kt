package com.mt.app.spaces

import android.Manifest
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.mt.app.spaces.StubApp.server
import com.mt.app.spaces.StubApp.signIn
import com.mt.app.spaces.StubApp.waitFor
import com.mt.app.spaces.StubApp.open
import com.mt.app.spaces.StubApp.texts
import com.mt.app.spaces.StubApp.views
import com.mt.app.spaces.activities.FriendsActivity
import com.mt.app.spaces.activities.LentaActivity
import com.mt.app.spaces.activities.MainPageActivity
import com.mt.app.spaces.activities.SyncActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.controllers.UsersController
import com.mt.app.spaces.models.user.friend.RandomRecommendationModel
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

// Friends' requests, contact sync, the feed's authors and settings, the journal's settings and the offline cache
// (jobs H2, H4-H6, I2-I5, J2, J3, P11).
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubHost::class])
class FriendsFeedTest {
    private val app: SpacesApp get() = ApplicationProvider.getApplicationContext()
    private val tester get() = server.state.user("tester")!!

    /** a user of the test's own, with no friends and no offers */
    private fun user(name: String) = server.state.user(name) ?: server.state.addUser(name, "secret9")

    @Test
    fun h2_pendingsShowTheOffersMadeToMeAndByMe() {
        signIn()
        server.state.friends.addOffer(user("h2asks"), tester, "")
        server.state.friends.addOffer(tester, user("h2asked"), "")
        val friends = open("https://${server.host()}/friends/index/", FriendsActivity::class.java)

        MainActivity.redirectOnClick(friends, "https://${server.host()}/friends/pendings/", 0, false)
        waitFor("both offers") { texts(friends).containsAll(listOf("\uFFFC\u00A0h2asks", "\uFFFC\u00A0h2asked")) }
        assertTrue(texts(friends).containsAll(listOf("Принять", "Отменить заявку")))
    }

    @Test
    fun h4_aLongPressedFriendIsUnfriendedAndLeavesTheList() {
        signIn()
        server.state.friends.befriend(tester, user("h4pal"))
        val friends = open("https://${server.host()}/friends/index/", FriendsActivity::class.java)
        waitFor("the friend's row") { texts(friends).contains("\uFFFC\u00A0h4pal") }

        views<UserListItemView>(friends.window.decorView).first { texts(it).contains("\uFFFC\u00A0h4pal") }.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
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

        UsersController.hideRecs { view.visibility = View.GONE }
        waitFor("the recommendations hidden") { view.visibility == View.GONE }
        assertTrue(server.state.friends.recommendationsHidden.contains(tester.id))
    }

    @Test
    fun h6_grantedContactsFindAFriendWhoseOfferIsAccepted() {
        signIn()
        user("h6pal").phone = "+79005550001"
        // what the device's sync hands the site: its phone book
        server.state.sync.phoneBook(tester, mapOf("+79005550001" to "Коля с работы", "+79005550002" to "Никто"))
        val site = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("url", "https://${server.host()}/")).create().get()

        // the permission dialog's answer
        site.onRequestPermissionsResult(3, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val sync = Robolectric.buildActivity(SyncActivity::class.java, shadowOf(site).nextStartedActivity).setup().get()
        waitFor("the begin row") { texts(sync).contains(app.getString(R.string.synchronize)) }
        views(sync.window.decorView, R.id.btnSync).first().performClick()
        waitFor("the contact found") { texts(sync).containsAll(listOf("Коля с работы", app.getString(R.string.sync_status_all_wait))) }
        assertFalse(texts(sync).contains("Никто"))
        waitFor("the sync asked of the system") { ContentResolver.getSyncAutomatically(AppAccountManager.instance.account, ContactsContract.AUTHORITY) }

        StubApp.allViews(sync.window.decorView).first { it.isClickable && texts(it).contains("Коля с работы") }.performClick()
        waitFor("the offer's menu") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0) // accept
        waitFor("the answer shown") { texts(sync).contains(app.getString(R.string.sync_status_friend_wait)) }
        assertEquals(2, server.state.sync.answer(tester, user("h6pal")))
    }

    @Test
    fun i2_anAuthorsFeedShowsOnlyThatAuthor() {
        signIn()
        val other = user("i2author")
        server.state.friends.befriend(tester, other)
        server.state.diary.add(other, "Чужая запись", "Её не должно быть в ленте друга.")
        val friend = server.state.user("friend")!!
        val lenta = open("https://${server.host()}/lenta/read/?author_id=${friend.id}&author_type=11", LentaActivity::class.java)

        waitFor("the author's topic") { texts(lenta).any { it.contains("Выходные на даче") } }
        assertFalse(texts(lenta).any { it.contains("Чужая запись") })
    }
}
