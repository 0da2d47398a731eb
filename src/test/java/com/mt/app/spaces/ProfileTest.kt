package com.mt.app.spaces

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.mt.app.spaces.StubApp.seen
import com.mt.app.spaces.StubApp.server
import com.mt.app.spaces.StubApp.signIn
import com.mt.app.spaces.StubApp.texts
import com.mt.app.spaces.StubApp.waitFor
import com.mt.app.spaces.StubApp.views
import com.mt.app.spaces.activities.AnketaActivity
import com.mt.app.spaces.views.base.TextInputView
import com.mt.app.spaces.views.index.MainPageTitleView
import android.app.Dialog
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowDialog
import com.mt.app.spaces.views.user.anketa.biography.BiographyItemView
import android.widget.TextView
import com.mt.app.spaces.fragments.RemarkFragment
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.activities.RemarksActivity
import com.mt.app.spaces.StubApp.open
import com.mt.app.spaces.activities.DiaryActivity
import com.mt.app.spaces.models.services.GhostSwitcherModel
import com.mt.app.spaces.views.user.ShortModeView
import stubserver.FilesApi
import stubserver.DiaryApi
import android.view.ViewGroup
import com.mt.app.spaces.activities.MainPageActivity
import com.mt.app.spaces.models.user.AllegedCityModel
import org.json.JSONArray
import com.mt.app.spaces.activities.anketa.fragments.StatusEditFragment
import com.mt.app.spaces.StubApp.waitForCalls
import com.mt.app.spaces.views.CitySelectorView
import android.content.DialogInterface
import com.mt.app.spaces.views.base.RightRadioButton
import android.graphics.Bitmap
import android.graphics.Color
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.fragments.AvatarThumbnailFragment
import com.mt.app.spaces.views.AvatarThumbnailCropView
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import org.robolectric.Shadows.shadowOf
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.DropDownView
import com.mt.app.spaces.views.base.SwitcherRadioGroupView
import org.junit.After
import android.os.Looper
import java.util.concurrent.CountDownLatch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Profiles (anketa) and remarks, against the server stand-in. The screens here have no
// starter in the app: each starts at its own public start, as its caller would.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubHost::class])
class ProfileTest {
    /**
     * Read on each access from the Robolectric application context.
     */
    private val app: SpacesApp get() = ApplicationProvider.getApplicationContext()

    /** a screen's reload still in flight would answer into the next test's app */
    @After
    fun settle() = waitForCalls()

    /**
     * Builds the profile screen for the given user name and runs it through setup() (create,
     * start, resume, visible), as its caller would with the "name" extra.
     */
    private fun anketa(name: String): AnketaActivity =
        Robolectric.buildActivity(AnketaActivity::class.java, Intent(app, AnketaActivity::class.java).putExtra("name", name)).setup().get()

    @Test
    fun l1_anketaShowsTheUsersHeaderAndSections() {
        signIn()
        server.state.anketa.of(server.state.user("friend")!!).realName = "Пётр"
        val anketa = anketa("friend")

        waitFor("the sections") { texts(anketa).contains("Основное") }
        seen(anketa.window.decorView, "Основное")
        assertTrue(texts(anketa).contains("Пётр"))
        assertTrue(texts(anketa).contains("01.01.2024")) // the common block: registered
    }

    @Test
    fun l2_editingTheMainSectionSavesItAndShowsIt() {
        signIn()
        val anketa = anketa("tester")
        val form = editForm(anketa)
        // The main section's form carries save, cancel and choose-avatar buttons.
        seen(form.window!!.decorView, app.getString(R.string.save), app.getString(R.string.cancel), app.getString(R.string.choose_avatar))
        field(form, "real_name").setText("Иван")
        field(form, "real_surname").setText("Петров")
        form.findViewById<View>(R.id.save_button).performClick()

        waitFor("the section with the new name") { texts(anketa).contains("Иван") && texts(anketa).contains("Петров") }
        assertEquals("Иван", server.state.anketa.of(server.state.user("tester")!!).realName)
        // A successful save also closes the form.
        assertFalse(form.isShowing)
    }

    @Test
    fun anEditFormWithTheNameLeftEmptyShowsTheFieldsError() {
        signIn()
        val profile = server.state.anketa.of(server.state.user("tester")!!)
        val name = profile.realName
        val form = editForm(anketa("tester"))
        field(form, "real_name").setText("")
        // With the name cleared, the save must fail.
        form.findViewById<View>(R.id.save_button).performClick()

        waitFor("the field's error") { texts(form.window!!.decorView).contains("Укажите имя") }
        assertTrue(form.isShowing)
        assertEquals(name, profile.realName)
    }

    @Test
    fun l2_theDatingSectionsSwitcherAndDropDownChoicesAreSaved() {
        signIn()
        val anketa = anketa("tester")
        val form = editForm(anketa, "Знакомства")
        // single() requires exactly one switcher in the dating form. The tap goes to its button
        // whose text contains "Парня".
        views<ButtonView>(views<SwitcherRadioGroupView>(form.window!!.decorView).single()).first { texts(it).contains("Парня") }.performClick()
        val dropDown = views<DropDownView>(form.window!!.decorView).single()
        // The drop-down opens its choices as RightRadioButtons inside itself.
        dropDown.findViewById<View>(R.id.current).performClick()
        views<RightRadioButton>(dropDown).first { texts(it).contains("Отношения") }.performClick()
        form.findViewById<View>(R.id.save_button).performClick()

        waitFor("the dating section with the choices") { texts(anketa).contains("Парня") && texts(anketa).contains("Отношения") }
        val profile = server.state.anketa.of(server.state.user("tester")!!)
        assertEquals(2, profile.lookingFor)
        assertEquals(3, profile.purpose)

        // the form again, with only the drop-down changed: the switcher's saved choice stays
        views<MainPageTitleView>(anketa.window.decorView).first { texts(it).contains("Знакомства") }.findViewById<View>(R.id.all_link).performClick()
        // getLatestDialog may still return the first form until the new one is shown, so the new
        // dialog is told apart by identity and by having form fields.
        waitFor("the form again") { ShadowDialog.getLatestDialog().let { it !== form && it?.findViewById<View>(R.id.form_fields) != null } }
        val again = ShadowDialog.getLatestDialog()
        val purposes = views<DropDownView>(again.window!!.decorView).single()
        purposes.findViewById<View>(R.id.current).performClick()
        views<RightRadioButton>(purposes).first { texts(it).contains("Дружба") }.performClick()
        again.findViewById<View>(R.id.save_button).performClick()
        // Only the drop-down changed, to "Дружба", which is stored as 1. lookingFor must still be
        // 2, so the second save sent the switcher's kept choice.
        waitFor("the new purpose") { profile.purpose == 1 }
        assertEquals(2, profile.lookingFor)
    }

    @Test
    fun aDatingFormWithoutWhomOneLooksForShowsTheSwitchersError() {
        signIn()
        val form = editForm(anketa("tester"), "Знакомства")
        // Nothing is chosen on the switcher before saving.
        form.findViewById<View>(R.id.save_button).performClick()

        waitFor("the switcher's error") { texts(form.window!!.decorView).contains("Укажите, кого ищете") }
        assertTrue(form.isShowing)
        // The rejected save leaves lookingFor at 0.
        assertEquals(0, server.state.anketa.of(server.state.user("tester")!!).lookingFor)
    }

    @Test
    fun l3_theProfilePhotoIsDeletedFromTheMainSectionsForm() {
        signIn()
        val profile = server.state.anketa.of(server.state.user("tester")!!)
        profile.photo = 1 // one of tester's uploads
        val form = editForm(anketa("tester"))
        form.findViewById<View>(R.id.choose_avatar).performClick()
        // The avatar chooser is an AlertDialog list. The item is found by its adapter text, and
        // first() fails if no item matches.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        shadowOf(list).performItemClick((0 until list.adapter.count).first { list.adapter.getItem(it) == app.getString(R.string.delete_avatar) })

        // A photo id of 0 means the profile has no photo.
        waitFor("the photo deleted") { profile.photo == 0 }
    }

    @Test
    fun l3_aPictureFromTheDeviceIsUploadedAndBecomesTheProfilePhoto() {
        signIn()
        val profile = server.state.anketa.of(server.state.user("tester")!!)
        // Puts a 100×100 PNG where FilesTest keeps the device's pictures, for the picker to
        // return.
        FilesTest.devicePicture("IMG_0200.png").writeBytes(png())
        val anketa = anketa("tester")
        val form = editForm(anketa)
        // The image-read permission is granted before the chooser is tapped.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES)
        form.findViewById<View>(R.id.choose_avatar).performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        shadowOf(list).performItemClick((0 until list.adapter.count).first { list.adapter.getItem(it) == app.getString(R.string.choose_from_device) })
        FilesTest.pickDevicePicture(anketa)

        // The profile's photo id must now point at an upload of tester's named IMG_0200.png.
        waitFor("the photo changed") { FilesApi.files(server.state.user("tester")!!).any { it.id == profile.photo && it.name == "IMG_0200.png" } }
    }

    @Test
    fun l3_aPhotoTakenWithTheCameraInTheFormBecomesTheProfilePhoto() {
        signIn()
        val profile = server.state.anketa.of(server.state.user("tester")!!)
        val anketa = anketa("tester")
        val form = editForm(anketa)
        // Both the camera and the image-read permissions are granted before the chooser is tapped.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_MEDIA_IMAGES)
        form.findViewById<View>(R.id.choose_avatar).performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        shadowOf(list).performItemClick((0 until list.adapter.count).first { list.adapter.getItem(it) == app.getString(R.string.take_photo) })

        // the camera writes the photo where the app asked, and answers without data
        var camera: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // Each call to nextStartedActivityForResult takes one started intent. Intents other than
        // the image-capture one are passed over, and the capture one is kept for the reply.
        waitFor("the camera") { shadowOf(anketa).nextStartedActivityForResult?.let { if (it.intent.action == android.provider.MediaStore.ACTION_IMAGE_CAPTURE) camera = it }; camera != null }
        // The newest file in the app's external Pictures directory is taken as the one the camera
        // was told to fill. listFiles()!! and maxBy fail if the directory is missing or empty.
        val photo = app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)!!.listFiles()!!.maxBy { it.lastModified() }
        photo.writeBytes(png())
        // The reply carries no data intent, so the app has to read the photo from the file it
        // named.
        shadowOf(anketa).receiveResult(camera!!.intent, android.app.Activity.RESULT_OK, null)
        // The new profile photo must be an upload with the same name as the file the camera
        // filled.
        waitFor("the photo changed") { FilesApi.files(server.state.user("tester")!!).any { it.id == profile.photo && it.name == photo.name } }
    }

    @Test
    fun l4_theThumbnailsAreaOfThePhotoIsSaved() {
        signIn()
        val profile = server.state.anketa.of(server.state.user("tester")!!)
        // The photo is uploaded through the real upload address first, so the crop view can load
        // it from /f/<id>/.
        profile.photo = upload("avatar.png", png())
        val anketa = anketa("tester")
        val url = "https://${server.host()}/f/${profile.photo}/avatar.png"
        AvatarThumbnailFragment.setupAndShow(anketa.supportFragmentManager, url, url, "")
        // The crop view only reports an area once it has its picture, so a non-null area means the
        // photo has loaded.
        waitFor("the crop view with the photo") {
            ShadowDialog.getLatestDialog()?.findViewById<AvatarThumbnailCropView>(R.id.crop_view)?.getAreaValue() != null
        }
        val dialog = ShadowDialog.getLatestDialog()
        val area = dialog.findViewById<AvatarThumbnailCropView>(R.id.crop_view).getAreaValue()
        dialog.findViewById<View>(R.id.save_button).performClick()

        waitFor("the area saved") { profile.area.isNotEmpty() }
        assertEquals(area, profile.area)
        waitFor("the dialog closed") { !dialog.isShowing }
    }

    @Test
    fun l5_aBiographyItemIsHiddenFromAllButFriendsThroughItsAccessButton() {
        signIn()
        // addBio returns the stored item, whose access field is checked after the dialog.
        val bio = server.state.anketa.of(server.state.user("tester")!!).addBio("Школа № 5")
        val anketa = anketa("tester")
        waitFor("the biography item") { texts(anketa).contains("Школа № 5") }
        views<BiographyItemView>(anketa.window.decorView).first { texts(it).contains("Школа № 5") }.findViewById<View>(R.id.access).performClick()
        // The access dialog is recognised by its another_access view.
        waitFor("the access dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.another_access) != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        views<RightRadioButton>(dialog.window!!.decorView).first { texts(it).contains("Друзья") }.performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Choosing "Друзья" is stored as access 2.
        waitFor("the access saved") { bio.access == 2 }
        waitFor("the dialog closed") { !dialog.isShowing }
        if (server.state.user("stranger") == null) server.state.addUser("stranger", "secret7")
        signIn("stranger", "secret7")
        // A fresh profile screen, seen by the stranger, must list the sections but not the hidden
        // item.
        assertFalse(texts(anketa("tester").also { waitFor("the sections") { texts(it).contains("Основное") } }).contains("Школа № 5"))
    }

    @Test
    fun l5_theCityIsHiddenFromAllButFriendsThroughItsAccessSheet() {
        signIn()
        // City 1, visible to all (access 0), with the name filled so the form's save is not
        // refused.
        server.state.anketa.of(server.state.user("tester")!!).apply { realName = "Иван"; city = 1; cityAccess = 0 }
        val form = editForm(anketa("tester"))
        views<CitySelectorView>(form.window!!.decorView).single().findViewById<View>(R.id.current_access).performClick()
        waitFor("the access sheet") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.items_container) != null }
        val sheet = ShadowDialog.getLatestDialog()
        // The match is on a TextView whose whole text is "Друзья", not on any text that contains
        // it.
        views<RightRadioButton>(sheet.window!!.decorView).first { views<TextView>(it).any { t -> t.text.toString() == "Друзья" } }.performClick()
        waitFor("the sheet closed") { !sheet.isShowing }
        // The city's access is stored only with the form's save.
        form.findViewById<View>(R.id.save_button).performClick()

        waitFor("the access saved") { server.state.anketa.of(server.state.user("tester")!!).cityAccess == 2 }
        waitFor("the form closed") { !form.isShowing }
    }

    @Test
    fun l6_aCityPickedFromTheSearchIsSavedWithTheMainSection() {
        signIn()
        server.state.anketa.of(server.state.user("tester")!!).realName = "Иван" // the form's required field
        val anketa = anketa("tester")
        val form = editForm(anketa)
        val selector = views<CitySelectorView>(form.window!!.decorView).single()
        // A prefix typed into the focused city field. Matches come back as RightRadioButtons
        // inside the selector.
        selector.findViewById<EditText>(R.id.city).apply { requestFocus(); setText("Мур") }
        waitFor("the city found") { texts(selector).contains("Мурманск") }
        views<RightRadioButton>(selector).first { texts(it).contains("Мурманск") }.performClick()
        form.findViewById<View>(R.id.save_button).performClick()

        waitFor("the section with the city") { texts(anketa).contains("Мурманск") }
        assertEquals(4, server.state.anketa.of(server.state.user("tester")!!).city)
    }

    @Test
    fun l6_aSchoolPickedFromTheSearchIsAddedToTheBiography() {
        signIn()
        val anketa = anketa("tester")
        // Searches the biography's school form for "57". The helper returns only once "Школа № 57"
        // is listed.
        val form = schoolFound(anketa, "57")
        views<RightRadioButton>(form.window!!.decorView).first { texts(it).contains("Школа № 57") }.performClick()
        form.findViewById<View>(R.id.save_button).performClick()

        waitFor("the school in the biography") { texts(anketa).contains("Школа № 57") }
        assertTrue(server.state.anketa.of(server.state.user("tester")!!).biography.any { it.title == "Школа № 57" })
    }

    @Test
    fun aSchoolTypedInFullIsFoundWithNoOfferToCreateIt() {
        signIn()
        val form = schoolFound(anketa("tester"), "Школа № 57")
        // The full name matches an existing school, so no choice that starts with "Создать" is
        // offered.
        assertTrue(texts(form.window!!.decorView).none { it.startsWith("Создать") })
    }

    /** the biography's school form, searched for the query until Школа № 57 is listed */
    private fun schoolFound(anketa: AnketaActivity, query: String): Dialog {
        // The page can hold several add buttons, so the first one on screen is taken.
        waitFor("the biography's add button") { views(anketa.window.decorView, R.id.add).any { it.isShown } }
        views(anketa.window.decorView, R.id.add).first { it.isShown }.performClick()
        // The school's form is recognised by its object_input field.
        waitFor("the school's form") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.object_input) != null }
        val form = ShadowDialog.getLatestDialog()
        form.findViewById<EditText>(R.id.object_input).apply { requestFocus(); setText(query) }
        waitFor("the school found") { views<RightRadioButton>(form.window!!.decorView).any { texts(it).contains("Школа № 57") } }
        return form
    }

    @Test
    fun aCitySearchWithNoMatchListsNothing() {
        signIn()
        val selector = views<CitySelectorView>(editForm(anketa("tester")).window!!.decorView).single()
        selector.findViewById<EditText>(R.id.city).apply { requestFocus(); setText("Атлантида") }
        // Lets the search call finish before checking, since an empty list would also be seen
        // before any answer came.
        waitForCalls()
        assertTrue(views<RightRadioButton>(selector.findViewById(R.id.cities_container)).isEmpty())
    }

    @Test
    fun l8_theStatusLineWrittenInItsEditorShowsInTheHeader() {
        signIn()
        val profile = server.state.anketa.of(server.state.user("tester")!!)
        profile.status = "Было"
        val anketa = anketa("tester")
        waitFor("the header") { texts(anketa).contains("Было") }
        // Opened directly with the current status as the editor's starting text.
        StatusEditFragment.setupAndShow(profile.status)
        waitFor("the status editor") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.text_edit) != null }
        val editor = ShadowDialog.getLatestDialog()
        editor.findViewById<EditText>(R.id.text_edit).setText("На море до пятницы")
        editor.findViewById<View>(R.id.save_button).performClick()

        waitFor("the editor closed") { !editor.isShowing }
        assertEquals("На море до пятницы", profile.status)
        val again = anketa("tester")
        waitFor("the new status in the header") { texts(again).contains("На море до пятницы") }
    }

    @Test
    fun l8_aStatusSavedWhileTheAppIsAwayLeavesItsEditorClosed() {
        signIn()
        val profile = server.state.anketa.of(server.state.user("tester")!!)
        // The controller is kept so that the test can pause, stop and resume the screen.
        val screen = Robolectric.buildActivity(AnketaActivity::class.java, Intent(app, AnketaActivity::class.java).putExtra("name", "tester")).setup()
        waitFor("the header") { texts(screen.get()).contains(profile.status) }
        StatusEditFragment.setupAndShow(profile.status)
        waitFor("the status editor") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.text_edit) != null }
        val editor = ShadowDialog.getLatestDialog()
        editor.findViewById<EditText>(R.id.text_edit).setText("В отпуске")
        val away = CountDownLatch(1)
        StubApp.answering("anketa", "statusEdit", { call, own -> away.await(); own.handle(call) }) {
            editor.findViewById<View>(R.id.save_button).performClick()
            screen.pause().stop() // the user leaves before the answer comes
            away.countDown()
            waitFor("the status saved") { profile.status == "В отпуске" }
            waitForCalls()
        }
        // The screen comes back and the main looper runs what the answer left queued.
        screen.start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // Neither the dialog nor a fragment under the editor's tag may survive the return.
        assertFalse(editor.isShowing)
        assertEquals(null, screen.get().supportFragmentManager.findFragmentByTag(StatusEditFragment::class.java.name))
    }

    @Test
    fun l9_theSuggestedCityIsTakenAsTheProfilesCity() {
        signIn()
        val profile = server.state.anketa.of(server.state.user("tester")!!)
        // The banner offers Новосибирск, city 3.
        val banner = allegedCity()
        banner.findViewById<View>(R.id.choose_city).performClick()

        waitFor("the banner closed") { banner.visibility == View.GONE }
        assertEquals(3, profile.city)
        assertTrue(profile.allegedCityClosed)
    }

    @Test
    fun theSuggestedCityIsDismissedByItsCloseButton() {
        signIn()
        // The profile starts with no city and the banner not yet closed.
        val profile = server.state.anketa.of(server.state.user("tester")!!).apply { city = 0; allegedCityClosed = false }
        val banner = allegedCity()
        banner.findViewById<View>(R.id.remove).performClick()

        waitFor("the banner closed") { banner.visibility == View.GONE }
        assertTrue(profile.allegedCityClosed)
        // Dismissing the banner marks it closed but leaves the city unset.
        assertEquals(0, profile.city)
    }

    /** the suggested-city banner as the site gives it (Новосибирск, where the user seems to be), shown on the home screen */
    private fun allegedCity(): View {
        // The banner needs a host screen to be drawn into.
        val home = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()
        // A place selector with city value 3 and one offer of id 3, and country value 1.
        val selector = JSONObject().put("label", "Город")
            .put("city", JSONObject().put("name", "city").put("value", 3).put("caption", "Новосибирск")
                .put("offers", JSONArray().put(JSONObject().put("id", 3).put("caption", "Новосибирск"))))
            .put("country", JSONObject().put("name", "country").put("value", 1).put("caption", "Россия"))
        // display() returns the banner's view; the !! fails if it returns none. The view is then
        // added to the content root so that it can be tapped.
        val banner = AllegedCityModel().setAttributes(JSONObject().put("fields_widgets", JSONObject().put("place_selector", selector))).display(home)!!
        home.findViewById<ViewGroup>(android.R.id.content).addView(banner)
        return banner
    }

    @Test
    fun l10_theBlogsListIsSwitchedToShortModeAndGhostModeIsSwitchedOn() {
        // a user of its own, since the modes stay with the account
        val reader = server.state.user("reader") ?: server.state.addUser("reader", "secret5")
        // The view modes are kept per account, so this test uses a separate "reader" account.
        signIn("reader", "secret5")
        val profile = server.state.anketa.of(reader)
        val diary = open("https://${server.host()}/diary/index/", DiaryActivity::class.java)
        waitFor("the mode switch") { views<ShortModeView>(diary.window.decorView).any { it.isShown } }
        val modes = views<ShortModeView>(diary.window.decorView).first { it.isShown }
        modes.findViewById<View>(R.id.current_mode).performClick()
        views<RightRadioButton>(modes).first { texts(it).contains(app.getString(R.string.short_view_mode)) }.performClick()
        waitFor("short mode on the server") { profile.shortModes.contains(DiaryApi.DIARY_TOPIC) }

        // ghost mode, from its service's switch as the site gives it
        profile.ghostOrdered = true
        val ghost = ghostSwitch(diary)
        ghost.findViewById<View>(R.id.switch_ghost).performClick()
        waitFor("ghost mode on") { profile.ghost }
        // Once ghost mode is on, the switch shows the online_loc text.
        waitFor("the switch redrawn") { texts(ghost).contains(app.getString(R.string.online_loc)) }
    }

    @Test
    fun ghostModeWithoutTheServiceStaysOff() {
        signIn()
        // Neither the service nor ghost mode is on.
        val profile = server.state.anketa.of(server.state.user("tester")!!).apply { ghostOrdered = false; ghost = false }
        val ghost = ghostSwitch(Robolectric.buildActivity(MainPageActivity::class.java).setup().get())
        ghost.findViewById<View>(R.id.switch_ghost).performClick()
        waitForCalls()
        // Without the service the tap leaves ghost mode off, and the switch keeps showing
        // offline_loc.
        assertFalse(profile.ghost)
        assertTrue(texts(ghost).contains(app.getString(R.string.offline_loc)))
    }

    private fun ghostSwitch(activity: android.app.Activity): View {
        val ghost = GhostSwitcherModel().setAttributes(JSONObject().put("activated", 0).put("expirationText", "До 01.02.2027")
            .put("paymentLink", "https://${server.host()}/services/ghost/")).display(activity)!!
        activity.findViewById<ViewGroup>(android.R.id.content).addView(ghost)
        return ghost
    }

    @Test
    fun m1_aUsersRemarksListShowsTheActiveOnesAndOneServicesByItsSubTab() {
        signIn()
        // The offender account is made when missing, and friend acts as moderator.
        val (offender, moder) = offender("offender1") to server.state.user("friend")!!
        // Judging by the checks below, service 1 with 24 hours shows as "Чат: 1 дн." and service 2
        // with 168 hours shows as "Форум: 7 дн.".
        server.state.remarks.add(offender, moder, 1, 0, "Флуд", "", 24)
        server.state.remarks.add(offender, moder, 2, 0, "Оскорбления", "", 168)
        val remarks = Robolectric.buildActivity(RemarksActivity::class.java,
            Intent(app, RemarksActivity::class.java).putExtra("name", "offender1")).setup().get()

        waitFor("the remarks") { texts(remarks).any { it.contains("Форум: 7 дн.") } }
        assertTrue(texts(remarks).any { it.contains("Чат: 1 дн.") })
        val subTabs = views<TabLayout>(remarks.window.decorView).first { tabs -> texts(tabs).contains("Форум") }
        // The sub-tabs carry custom views, so the tab is found by the text of its custom view. The
        // chat tab is then selected.
        subTabs.getTabAt((0 until subTabs.tabCount).first { subTabs.getTabAt(it)!!.customView?.let { v -> texts(v).contains("Чат") } == true })!!.select()
        // After the switch only the chat remark is listed.
        waitFor("the chat's remarks alone") { texts(remarks).any { it.contains("Чат: 1 дн.") } && texts(remarks).none { it.contains("Форум: 7 дн.") } }
    }

    @Test
    fun m2_aCommunitysBanListShowsWhoIsBannedThereAndByWhom() {
        signIn()
        val moder = server.state.user("friend")!!
        // Both remarks are for community-level bans: one in community 7, one in community 8.
        server.state.remarks.add(offender("offender2"), moder, 1, 7, "Спам", "", 24)
        server.state.remarks.add(offender("offender3"), moder, 1, 8, "Спам", "", 24) // another community's
        // The ban list is opened for community 7, with the service and address extras its caller
        // would pass.
        val banlist = Robolectric.buildActivity(RemarksActivity::class.java, Intent(app, RemarksActivity::class.java)
            .putExtra("banlist", true).putExtra("comm", 7L).putExtra("service", 1).putExtra("address", "kinoklub")).setup().get()

        // 24 hours shows as "1 дн.", with both the banned user and the moderator named.
        waitFor("the ban list") { texts(banlist).any { it.contains("offender2 забанен модератором friend на 1 дн.") } }
        assertTrue(texts(banlist).none { it.contains("offender3") })
    }

    @Test
    fun m3_theModeratorSeesHisRemarkChangesItsTermAndTakesItBack() {
        val moder = server.state.user("moder") ?: server.state.addUser("moder", "secret8")
        signIn("moder", "secret8")
        // A remark given by the signed-in moderator, for 24 hours, which the sheet shows as "1
        // дн.".
        val remark = server.state.remarks.add(offender("offender4"), moder, 2, 0, "Оскорбления", "Третий раз", 24)
        val home = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()
        RemarkFragment.setupAndShow("offender4", remark.id.toLong())
        waitFor("the remark's sheet") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.remark_status) != null }
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(texts(sheet.window!!.decorView).containsAll(listOf("Оскорбления", "Третий раз", "1 дн.")))

        // The term links sit in change_time_container. The tap goes to the nearest view around the
        // "7 дн." text that has a click listener.
        views(sheet.window!!.decorView, R.id.change_time_container).single().let { links ->
            views<TextView>(links).first { it.text.toString() == "7 дн." }.let { clickable(it) }.performClick()
        }
        waitFor("the new term") { remark.hours == 168 && texts(sheet.window!!.decorView).contains("7 дн.") }
        sheet.findViewById<View>(R.id.remove_remark).performClick()
        waitFor("the remark taken back") { server.state.remarks.get(remark.id) == null }
        waitFor("the sheet closed") { !sheet.isShowing }
    }

    @Test
    fun aRemarkThatIsGoneOpensNoSheet() {
        if (server.state.user("moder") == null) server.state.addUser("moder", "secret8")
        signIn("moder", "secret8")
        val home = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()
        val before = ShadowDialog.getLatestDialog()
        RemarkFragment.setupAndShow("offender4", 999)
        waitForCalls()
        // Either no dialog was shown after the call, or the latest one is not a remark sheet.
        assertTrue(ShadowDialog.getLatestDialog() === before || ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.remark_status) == null)
        assertFalse(RemarkFragment.alreadyTryShow) // another try can be made
    }

    /** the view that takes a tap on a text: the text or the row around it */
    private fun clickable(view: View): View = if (view.hasOnClickListeners() || view.parent !is View) view else clickable(view.parent as View)

    /**
     * Gives the existing user of that name, or adds one with a fixed password.
     */
    private fun offender(name: String) = server.state.user(name) ?: server.state.addUser(name, "secret9")

    /** a small picture */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        // A 100×100 solid blue bitmap encoded as PNG. PNG is lossless, so the quality value has no
        // effect.
        Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** posts a file of the signed-in user to the upload address, as the app's uploader does; gives its id */
    private fun upload(name: String, bytes: ByteArray): Int {
        // ApiQuery's static "client" field is read through reflection, so the upload goes through
        // the same OkHttp client the app uses.
        val client = ApiQuery::class.java.getDeclaredField("client").apply { isAccessible = true }.get(null) as OkHttpClient
        // A multipart form with the file under the myFile part, typed as image/png.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("myFile", name, bytes.toRequestBody("image/png".toMediaType())).build()
        val user = server.state.user("tester")!!.id
        // The call is synchronous. The user's id and the type go in the query string, and the id
        // is read from the JSON answer.
        val answer = client.newCall(Request.Builder().url("https://${server.host()}/upload/?Type=7&user=$user").post(body).build()).execute()
        return JSONObject(answer.body!!.string()).getInt("id")
    }

    /** taps the edit button of the anketa's main section; gives its form */
    private fun editForm(anketa: AnketaActivity, section: String = "Основное"): Dialog {
        // Waits for a section header containing the section's title, then taps its all_link, which
        // opens that section's form. Main is the default section.
        waitFor("the sections") { views<MainPageTitleView>(anketa.window.decorView).any { texts(it).contains(section) } }
        views<MainPageTitleView>(anketa.window.decorView).first { texts(it).contains(section) }.findViewById<View>(R.id.all_link).performClick()
        // The form is recognised by its form_fields container.
        waitFor("the edit form") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.form_fields) != null }
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Finds the text input whose name matches the form field's name, and gives its inner EditText.
     */
    private fun field(form: Dialog, name: String): EditText =
        views<TextInputView>(form.window!!.decorView).first { it.name == name }.findViewById(R.id.text_input)
}
