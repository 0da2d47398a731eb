/*
 * Drives the app's mail dialog, file page, picture and video galleries, music player and the
 * message form's attach flows. Each test builds its data through FilesApi and server.state, opens
 * a screen, then polls with waitFor and checks both the views and what the server recorded:
 * requests, files, complaints and comments. newSender, sentFile and thread share the mutable
 * sender and file fields, so newSender has to run before anything that reads sender. Screens the
 * app starts are caught from the shadow's next started intent and built by hand; picker flows
 * build the picker from its intent, tap its rows and replay its result into the host with
 * receiveResult. DeviceFiles answers media store and documents queries from a static map that
 * deviceFile fills.
 */
package com.mt.app.spaces

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import com.mt.app.spaces.classes.Uploader
import com.mt.app.spaces.fragments.TextareaFragment
import com.mt.app.spaces.models.files.pick.FilePickModel
import java.io.File
import java.io.RandomAccessFile
import android.Manifest
import android.app.Dialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import android.os.Looper
import java.time.Duration
import android.os.Environment
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.ListView
import com.mt.app.spaces.views.files.attach.AttachEditView
import org.robolectric.util.ReflectionHelpers
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.controllers.LocalImagesController
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.files.FilePageModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import android.widget.TextView
import com.mt.app.spaces.fragments.AdultFragment
import com.mt.app.spaces.fragments.CollectionsFragment
import com.mt.app.spaces.views.files.MusicView
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatActivity
import com.mt.app.spaces.fragments.ComplainFragment
import android.webkit.WebView
import com.mt.app.spaces.activities.YoutubeVideoActivity
import com.mt.app.spaces.activities.WrapActivity
import android.widget.VideoView
import com.mt.app.spaces.activities.video_player.fragments.VideoGalleryFragment
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import com.mt.app.spaces.classes.media.AudioCenter
import org.robolectric.shadows.ShadowVideoView
import androidx.viewpager2.widget.ViewPager2
import com.mt.app.spaces.activities.PictureViewerActivity
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.activities.picture_viewer.fragments.PictureGalleryFragment
import androidx.test.core.app.ApplicationProvider
import com.mt.app.spaces.StubApp.open
import com.mt.app.spaces.StubApp.page
import com.mt.app.spaces.StubApp.player
import com.mt.app.spaces.StubApp.prompt
import com.mt.app.spaces.StubApp.seen
import com.mt.app.spaces.StubApp.server
import com.mt.app.spaces.StubApp.signIn
import com.mt.app.spaces.StubApp.texts
import com.mt.app.spaces.StubApp.views
import com.mt.app.spaces.StubApp.waitFor
import com.mt.app.spaces.StubApp.waitForCalls
import com.mt.app.spaces.activities.FileActivity
import com.mt.app.spaces.activities.MainPageActivity
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.fragments.CommentsFragment
import com.mt.app.spaces.views.files.FileView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.FilesApi
import stubserver.State

// Files, pictures, video and music against the server stand-in: a file's page, galleries and players,
// downloads, complaints, saving, deleting and hiding files, attaching and the
// adult content gate.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubHost::class])
class FilesTest {
    private val app: SpacesApp get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use looks tester up in the server's state again.
     */
    private val tester get() = server.state.user("tester")
    /** who sends tester files: a user of each test's own, so that each dialog holds one file */
    private lateinit var sender: State.User

    /** the screen that an activity started last */
    private inline fun <reified T : Activity> started(from: Activity): T {
        // The loop pops one started intent per poll and drops any of another class, so earlier
        // starts from the same activity are skipped until one for T appears.
        var intent: Intent? = null
        waitFor("${T::class.simpleName} started") {
            shadowOf(from.application).nextStartedActivity?.let { if (it.component?.className == T::class.java.name) intent = it }
            intent != null
        }
        // setup runs the activity through its lifecycle up to resume, with the caught intent as
        // its own.
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** the file that the sender sent */
    private var file = 0

    /** the dialog with a new user, who has sent tester a message with a file of the user's */
    private fun sentFile(type: Int, name: String): MailDialogActivity {
        // newSender runs as the argument, before add, and sets the sender field that the next line
        // and thread read.
        file = FilesApi.add(newSender(), type, name)
        // The message is sent by sender into the dialog of tester and sender, and the file is
        // linked to that message.
        FilesApi.attach(server.state.mail.send(server.state.mail.dialog(tester, sender), sender, "Держи файл", 0), file)
        return thread()
    }

    private fun newSender(): State.User {
        // Each path that makes a sender signs tester in first.
        signIn()
        // Suffixed with the count of users so far, so each call gets a new name: with three users
        // the new one is sender3.
        sender = server.state.addUser("sender" + server.state.users.size, "secret")
        return sender
    }

    /**
     * The dialog is looked up by the same pair as in sentFile, so sender must already be set.
     */
    private fun thread() = open("https://${server.host()}/mail/message_list/?Contact=${server.state.mail.dialog(tester, sender).id}", MailDialogActivity::class.java)

    @Test
    fun k1_aFileSentInMailOpensItsPageWithItsComments() {
        val thread = sentFile(ObjectConst.TYPE.FILE, "notes.txt")
        // The comment is on the server before the page is opened, so it has to arrive with the
        // page's load.
        server.state.comments.add(sender, ObjectConst.TYPE.FILE_COMMENT, file, null, "Прочитай до пятницы")
        waitFor("the file in the dialog") { fileRows(thread).isNotEmpty() }
        // Tapping the row must start FileActivity, which started catches and builds.
        fileRows(thread).last().performClick()
        val page = started<FileActivity>(thread)
        assertTrue(texts(page).contains("notes.txt"))
        // requests holds the API method names the server was asked for; this one shows the page
        // came through the file page call.
        assertTrue(server.state.requests.contains("files/getFilePage"))
        waitFor("the file's comment") { texts(page).contains("Прочитай до пятницы") }
        // the action bar's buttons say what they do
        seen(page.window.decorView, app.getString(R.string.save), app.getString(R.string.vote_up))

        // The page's first TextareaFragment is its comment form.
        val form = page.supportFragmentManager.fragments.filterIsInstance<TextareaFragment>().first()
        form.getEditText()!!.setText("Прочитал")
        form.requireView().findViewById<View>(R.id.send).performClick()
        // Polls the server's comments, so it passes only once the send has reached the server.
        waitFor("my comment on the server") { server.state.comments.of(ObjectConst.TYPE.FILE_COMMENT, file, 0).any { it.text == "Прочитал" } }
    }

    @Test
    fun k1_aFileThatIsGoneOpensNoPageAndSaysSo() {
        val thread = sentFile(ObjectConst.TYPE.FILE, "old.txt")
        waitFor("the file in the dialog") { fileRows(thread).isNotEmpty() }
        // Removed only after its row shows, so the dialog still offers the row while the server no
        // longer has the file.
        FilesApi.remove(file)
        fileRows(thread).last().performClick()

        waitFor("the answer") { ShadowToast.getTextOfLatestToast() == "Файл не найден" }
        waitForCalls()
        // Checks only the next started intent: it must be absent or of another activity.
        assertTrue(shadowOf(thread.application).nextStartedActivity?.component?.className != FileActivity::class.java.name)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decode as on a phone: a page in their place decodes to none
    fun k2_aPictureSentInMailOpensInTheGallery() {
        val thread = sentFile(ObjectConst.TYPE.PICTURE, "sea.jpg")
        waitFor("the picture in the dialog") { tiles(thread).isNotEmpty() }
        // the picture the site serves, decoded: Picasso's own drawable (a failed load shows the error picture), which
        // it hands over in batches a moment after decoding
        waitFor("the picture shown") {
            // Each poll moves the main looper's clock 250 ms on, so Picasso's delayed hand-over of
            // decoded drawables gets to run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            tiles(thread).last().drawable?.javaClass?.simpleName == "PicassoDrawable"
        }
        tiles(thread).last().performClick()

        waitFor("the gallery") { thread.supportFragmentManager.fragments.any { it is PictureGalleryFragment } }
        val gallery = thread.supportFragmentManager.fragments.first { it is PictureGalleryFragment } as PictureGalleryFragment
        // The gallery's current picture must be the one tapped, matched by its server id.
        assertEquals(file, gallery.currentPicture.outerId)
        assertTrue(gallery.requireView().isShown)
    }

    @Test
    fun k2_theViewerOfAListLoadsItsNextPicturesAsTheyAreSwipedTo() {
        val thread = sentFile(ObjectConst.TYPE.PICTURE, "one.jpg")
        // Two more pictures of the sender, added after the first. The assertion below expects
        // their ids to follow it: more0.jpg as file + 1 and more1.jpg as file + 2.
        repeat(2) { FilesApi.add(sender, ObjectConst.TYPE.PICTURE, "more$it.jpg") }
        waitFor("the picture in the dialog") { tiles(thread).isNotEmpty() }
        tiles(thread).last().performClick()
        waitFor("the gallery") { thread.supportFragmentManager.fragments.any { it is PictureGalleryFragment } }
        val picture = (thread.supportFragmentManager.fragments.first { it is PictureGalleryFragment } as PictureGalleryFragment).currentPicture
        // the sender's pictures from this one: the viewer has the first and pages through the list for the rest
        val asked = server.state.requests.size
        // The viewer gets a list holding one picture, the numbers 0 and 3, and the User parameter
        // for asking the site for the sender's other pictures.
        PictureViewerActivity.start(thread, arrayListOf(picture), picture, null, ObjectConst.TYPE.PICTURE, 0, 3, ApiParams().put("User", sender.id))

        val viewer = started<PictureViewerActivity>(thread)
        val gallery = viewer.supportFragmentManager.findFragmentByTag("picture") as PictureGalleryFragment
        // The gallery's list reaches 3 only once the viewer has fetched the two other pictures.
        waitFor("the rest of the list") { gallery.mList.size == 3 }
        // Moving the pager to index 2 does what a swipe to the third picture would.
        viewer.findViewById<ViewPager2>(R.id.pager).currentItem = 2
        assertEquals(file + 2, gallery.currentPicture.outerId)
        assertTrue(server.state.requests.drop(asked).contains("files/getFiles"))
    }

    @Test
    fun k3_aVideoSentInMailPlaysInTheVideoGallery() {
        val thread = sentFile(ObjectConst.TYPE.VIDEO, "walk.mp4")
        waitFor("the video in the dialog") { tiles(thread).isNotEmpty() }
        tiles(thread).last().performClick()

        // Requires the fragment to be visible, not only added.
        waitFor("the video gallery") { thread.supportFragmentManager.fragments.any { it is VideoGalleryFragment && it.isVisible } }
        // The first VideoView on screen; the URL it got is the site's file URL, built from the id
        // and the name.
        val player = views<VideoView>(thread.window.decorView).first { it.isShown }
        assertEquals("https://${server.host()}/f/$file/walk.mp4", shadowOf(player).videoURIString)
        // ShadowVideoView records the state the app put the player in; START means playback was
        // started.
        waitFor("the video playing") { shadowOf(player).currentVideoState == ShadowVideoView.START }
    }

    @Test
    fun k3_aYoutubeVideoSentInMailPlaysInItsOwnPlayerPage() {
        val link = "https://www.youtube.com/embed/dQw4w9WgXcQ"
        // newSender runs among dialog's arguments, before send's sender argument is read, so
        // sender is already the new user. The attachment is a link of the external video type, not
        // a file of FilesApi.
        server.state.mail.attach(server.state.mail.send(server.state.mail.dialog(tester, newSender()), sender, "Смотри", 0), ObjectConst.TYPE.EXTERNAL_VIDEO, link)
        val again = thread()
        waitFor("the video in the dialog") { tiles(again).isNotEmpty() }
        tiles(again).last().performClick()

        val player = started<YoutubeVideoActivity>(again)
        // The page must hold exactly one WebView, and it must have loaded the link unchanged.
        assertEquals(link, shadowOf(views<WebView>(player.window.decorView).single()).lastLoadedUrl)
    }

    @Test
    fun k4_thePictureViewersMenuDownloadsThePictureWithItsNotification() {
        val thread = pictureOpened("beach.jpg")
        // The menu item is clicked on the dialog's activity, with the gallery open in it.
        shadowOf(thread).clickMenuItem(R.id.download)

        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The request the app queued last; the shadow keeps the URL and the notification setting
        // it was given.
        val request = shadowOf(downloads.getRequest(downloads.requestCount - 1L))
        // The URL is built from the file id with a .png ending, whatever the picture's name.
        assertEquals("https://${server.host()}/i/files/$file.png", request.uri.toString())
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        assertEquals(app.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun k5_thePictureViewersMenuReportsThePictureWithTheChosenReason() {
        val thread = pictureOpened("rude.jpg")
        shadowOf(thread).clickMenuItem(R.id.complaint)

        val form = complaintForm(thread)
        seen(form.window!!.decorView, app.getString(R.string.complain), app.getString(R.string.cancel))
        // The radio button with view id 2; the complaint below must carry reason 2, so this
        // button's id stands as the reason.
        form.findViewById<RadioButton>(2).performClick()
        form.findViewById<EditText>(R.id.descr).setText("Грубая надпись")
        form.findViewById<View>(R.id.yes_button).performClick()
        waitFor("the complaint accepted") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.complaint_accepted) }
        val complaint = FilesApi.complaints.last()
        // Four fields compared as one list, so a failure shows them all together.
        assertEquals(listOf(tester.id, ObjectConst.TYPE.PICTURE, file, 2), listOf(complaint.from, complaint.objectType, complaint.objectId, complaint.reason))
        assertEquals("Грубая надпись", complaint.text)
        waitFor("the form closed") { !form.isShowing }
    }

    @Test
    fun k5_aComplaintWithoutAReasonIsRefusedAndTheFormStays() {
        val thread = pictureOpened("odd.jpg")
        // Counted before the form opens and compared after the refused send, to show that nothing
        // reached the server.
        val complaints = FilesApi.complaints.size
        shadowOf(thread).clickMenuItem(R.id.complaint)

        val form = complaintForm(thread)
        form.findViewById<View>(R.id.yes_button).performClick()
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Укажите причину жалобы" }
        assertEquals(complaints, FilesApi.complaints.size)
        assertTrue(form.isShowing)
    }

    @Test
    fun k6_aFileSavedFromItsPageGoesToTheChosenCollection() {
        val page = filePage(ObjectConst.TYPE.FILE, "recipe.txt")
        page.findViewById<View>(R.id.add).performClick()
        // view is null until the sheet is created, and ?.let with == true counts that as not yet.
        waitFor("the collections") { page.supportFragmentManager.fragments.any { it is CollectionsFragment && it.view?.let { v -> texts(v).contains("Документы") } == true } }
        val sheet = page.supportFragmentManager.fragments.first { it is CollectionsFragment }.requireView()
        // The collection's name is a TextView; clickable walks up to the row that takes the tap.
        views<TextView>(sheet).first { it.text.toString() == "Документы" }.let { clickable(it) }.performClick()

        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.after_save_in_collection, "Документы") }
        // single fails if tester has no copy of the file or more than one; source links the copy
        // to the original.
        val copy = FilesApi.files(tester).single { it.source == file }
        assertEquals("recipe.txt", copy.name)
    }

    @Test
    fun k7_aTrackAddedToMyMusicIsDeletedByTheUndoLink() {
        val page = filePage(ObjectConst.TYPE.MUSIC, "song.mp3")
        val add = page.findViewById<View>(R.id.add)
        add.performClick()
        waitFor("the undo link") { page.findViewById<View>(R.id.cancel_add).isShown }
        // The copy is looked up as soon as the link shows; single fails if the add made none.
        val copy = FilesApi.files(tester).single { it.source == file }
        // The add button stays disabled while the undo link shows, and is enabled again after the
        // undo.
        assertFalse(add.isEnabled)

        page.findViewById<View>(R.id.cancel_add_button).performClick()
        waitFor("the undo done") { !page.findViewById<View>(R.id.cancel_add).isShown }
        // Only the copy's id is checked: it must be gone from tester's files.
        assertTrue(FilesApi.files(tester).none { it.id == copy.id })
        assertTrue(add.isEnabled)
    }

    @Test
    fun k8_myPicturesActionsHideItAndThenShowItAgain() {
        // a picture that tester sent in mail, its page as the dialog loads it
        file = FilesApi.add(tester, ObjectConst.TYPE.PICTURE, "party.jpg")
        // Here tester sends the message; newSender only makes the other side of the dialog and
        // signs in.
        FilesApi.attach(server.state.mail.send(server.state.mail.dialog(tester, newSender()), tester, "Фото", 0), file)
        val thread = thread()
        val told = java.util.concurrent.CopyOnWriteArrayList<String>() // added to on OkHttp's thread
        // Records which callback the chosen action ran, in order.
        val processor = object : AttachModel.HideProcessor {
            override fun hide(model: BaseModel) { told.add("hide") }
            override fun reveal(model: BaseModel) { told.add("reveal") }
        }

        // the page's item actions, shown as the app shows actions
        fun act(name: String) {
            // The page is fetched anew for each action, so the second call offers the actions of
            // the picture as it is after hiding.
            var page: FilePageModel? = null
            FilesController.getFilePage(ObjectConst.TYPE.PICTURE, "https://${server.host()}/files/view/$file/", { page = it }, null)
            waitFor("the page") { page != null }
            // showActions opens the actions dialog that chooseAction then reads.
            SpacDrawableUtils.showActions(thread, page!!.getItemActions(processor))
            chooseAction(name)
        }
        act(app.getString(R.string.hide))
        // Compared with the whole list, so an extra or repeated callback fails the test.
        waitFor("the picture hidden") { told == listOf("hide") }
        // The server's own flag is checked as well as the callback.
        assertTrue(FilesApi.files(tester).single { it.id == file }.hidden)
        act(app.getString(R.string.open))
        waitFor("the picture shown") { told == listOf("hide", "reveal") }
        assertFalse(FilesApi.files(tester).single { it.id == file }.hidden)
    }

    @Test
    fun k9_aPhotoTakenWithTheCameraIsUploadedAndShownAttachedInTheMessageForm() {
        newSender()
        val thread = thread()
        // Granted before the attach menu, so the app can go to the camera without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        val textarea = thread.textarea!!
        attachMenu(textarea, R.id.picture, R.string.take_photo)

        // the camera writes the photo where the app asked, and answers without data
        var camera: ShadowActivity.IntentForResult? = null
        // Pops started-for-result intents until one asks for an image capture; any others are
        // dropped.
        waitFor("the camera") { shadowOf(thread).nextStartedActivityForResult?.let { if (it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE) camera = it }; camera != null }
        // The newest file in the app's pictures folder is taken as the one made for the camera;
        // maxBy fails if the folder is empty.
        val photo = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.maxBy { it.lastModified() }
        // 2048 bytes give the upload a body; the byte values wrap past 127.
        photo.writeBytes(ByteArray(2048) { it.toByte() })
        // No data comes back, so the app must find the photo at the path it chose itself.
        shadowOf(thread).receiveResult(camera!!.intent, Activity.RESULT_OK, null)

        waitFor("the photo attached") { FilesApi.files(tester).any { it.name == photo.name } }
        waitFor("its preview in the form") { views<AttachEditView>(textarea.requireView()).isNotEmpty() }
    }

    @Test
    fun k9_aPictureFromTheDeviceIsUploadedAndShownAttachedInTheMessageForm() {
        val textarea = pictureFromDevice("IMG_0001.jpg", ByteArray(2048) { it.toByte() })
        waitFor("the picture attached") { FilesApi.files(tester).any { it.name == "IMG_0001.jpg" } }
        waitFor("its preview in the form") { views<AttachEditView>(textarea.requireView()).isNotEmpty() }
    }

    @Test
    fun k9_aFileOfTheDeviceFromTheDocumentPickerIsUploadedAndShownAttachedInTheMessageForm() {
        newSender()
        // A local file that hides the field: a PDF in Downloads, served under the documents URI
        // that deviceFile registers.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "plan.pdf")
        val document = deviceFile(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/plan.pdf"), file)
        val thread = thread()
        val textarea = thread.textarea!!
        attachMenu(textarea, R.id.file, R.string.choose_from_device)

        // the system's document picker answers with the document chosen
        var picker: ShadowActivity.IntentForResult? = null
        waitFor("the document picker") { shadowOf(thread).nextStartedActivityForResult?.let { if (it.intent.action == Intent.ACTION_OPEN_DOCUMENT) picker = it }; picker != null }
        // The picker's answer carries only the document's URI, which the app reads through
        // DeviceFiles.
        shadowOf(thread).receiveResult(picker!!.intent, Activity.RESULT_OK, Intent().setData(document))

        waitFor("the file attached") { FilesApi.files(tester).any { it.name == "plan.pdf" } }
        // Matched on the stem, so the row may show the name with or without its ending.
        waitFor("it in the form") { texts(textarea.requireView().findViewById(R.id.attachmentEditView)).any { it.contains("plan") } }
        seen(thread.window.decorView, "plan.pdf", app.getString(R.string.format), app.getString(R.string.emoji), app.getString(R.string.attach))
    }

    @Test
    fun k9_aPictureOverTheSizeLimitIsRefusedWithItsReason() {
        // null bytes make the picture one byte over Uploader.MAX_FILE_SIZE.
        pictureFromDevice("IMG_0002.jpg", null)
        // No dialog yet, or one that is not showing, both count as not yet.
        waitFor("the reason") { ShadowDialog.getLatestDialog()?.let { it.isShowing && texts(it.window!!.decorView).contains("Размер файла больше 200 МБ") } == true }
        // No file of that name reached tester's files, so the refusal came before any upload.
        assertFalse(FilesApi.files(tester).any { it.name == "IMG_0002.jpg" })
    }

    @Test
    fun k10_aFileOfMineFromAFolderIsAttachedToTheMessageWithoutUpload() {
        newSender()
        file = FilesApi.add(tester, ObjectConst.TYPE.FILE, "report.txt")
        // Moved into tester's first file folder, so the picker has to open the folder to reach it.
        FilesApi.move(file, FilesApi.folders(tester, ObjectConst.TYPE.FILE).first())
        val thread = thread()
        val textarea = thread.textarea!!
        // Requests from here on are checked for an upload.
        val asked = server.state.requests.size
        attachMenu(textarea, R.id.file, R.string.files_spaces)

        // the picker of my files: the folder, then the file in it, which the picker hands back
        var picker: ShadowActivity.IntentForResult? = null
        waitFor("the picker") { shadowOf(thread).nextStartedActivityForResult?.let { if (it.intent.component?.className == WrapActivity::class.java.name) picker = it }; picker != null }
        val top = Robolectric.buildActivity(WrapActivity::class.java, picker!!.intent).setup().get()
        waitFor("my folders") { texts(top).contains("Документы") }
        pick(top, "Документы")
        waitFor("the folder's files") { texts(top).any { it.contains("report") } }
        pick(top, "report")
        // Picking the file finishes the picker with its result set.
        assertTrue(top.isFinishing)
        // The picker's result code and intent are handed to the dialog, as on the picker's return.
        shadowOf(thread).receiveResult(picker!!.intent, shadowOf(top).resultCode, shadowOf(top).resultIntent)

        waitFor("the file attached") { texts(textarea.requireView().findViewById(R.id.attachmentEditView)).any { it.contains("report") } }
        // No getUploadInfo call since the attach menu: the file already on the site is attached as
        // it is.
        assertFalse(server.state.requests.drop(asked).contains("files/getUploadInfo"))
    }

    @Test
    fun k11_aLinkPastedInTheMessageFormIsFetchedAndAttached() {
        // a reader of his own: the live channel of an earlier test's screens still listens on tester's
        val me = server.state.addUser("linker" + server.state.users.size, "secret")
        // Signed in as the new user, so the dialog below is opened from that user's side.
        signIn(me.name, "secret")
        // The dialog's pair is in the other order from thread's, with the new user first.
        val thread = open("https://${server.host()}/mail/message_list/?Contact=${server.state.mail.dialog(me, tester).id}", MailDialogActivity::class.java)
        val textarea = thread.textarea!!
        // the link pasted after the text
        textarea.getEditText()!!.setText("Меню тут: ")
        // The link comes in as a separate append after the text, as a paste would.
        textarea.getEditText()!!.append("https://example.org/files/menu.pdf")

        waitFor("the file attached") { texts(textarea.requireView().findViewById(R.id.attachmentEditView)).any { it.contains("menu") } }
        // The fetched file is saved among the new user's files, not tester's.
        assertTrue(FilesApi.files(me).any { it.name == "menu.pdf" })
    }

    @Test
    fun k12_aTrackSentInMailPlaysWithThePlayerBar() {
        val thread = tracksSent("song.mp3")
        waitFor("the track in the dialog") { fileRows(thread).isNotEmpty() }
        (fileRows(thread).last() as MusicView).playButton.performClick()

        waitFor("the track playing") { AudioCenter.getInstance().isPlaying }
        // back on the home screen: its bar's player button opens the playlist, with the track that plays
        thread.finish()
        // A new home screen, built after the dialog is finished, must show the player bar while
        // the track plays on.
        val home = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()
        val playerButton = home.findViewById<View>(R.id.player_button)
        assertTrue(playerButton.isShown)
        playerButton.performClick()
        // Playlist rows show the title with a dash, and the title is the name without .mp3.
        waitFor("the playlist") { texts(home).contains(app.getString(R.string.title_with_dash, "song")) }
        assertTrue(AudioCenter.getInstance().isPlaying)
    }

    @Test
    fun k12_whenATrackEndsTheDialogsNextOnePlaysAndAfterTheLastThePlayerStops() {
        val thread = tracksSent("one.mp3", "two.mp3")
        waitFor("the tracks in the dialog") { texts(thread).containsAll(listOf("one", "two")) }
        // Each row is found by the name it shows, then taken as a MusicView for its play button.
        val (one, two) = listOf("one", "two").map { name -> fileRows(thread).first { texts(it).contains(name) } as MusicView }
        one.playButton.performClick()
        waitFor("the first track playing") { AudioCenter.getInstance().isPlaying }

        // 181 seconds move the clock past the 180-second length that tracksSent registered, so the
        // first track ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181))
        waitFor("the next track playing") { AudioCenter.getInstance().isPlaying && AudioCenter.getInstance().currentTrack?.title == "two" }
        // The second row's button now describes stop, as its track plays.
        assertEquals(app.getString(R.string.audio_player_stop), two.playButton.contentDescription)
        // Another 181 seconds end the second track; no third follows, so the player stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181))
        assertFalse(AudioCenter.getInstance().isPlaying)
        assertEquals(app.getString(R.string.audio_player_play), two.playButton.contentDescription)
    }

    @Test
    fun k12_aPagesPlaylistOfAUsersMusicLoadsItsNextTracksFromTheSite() {
        // a user's three tracks; the page hands the player the first, and how to ask the site for the rest
        val owner = newSender()
        // Ids of the owner's three tracks, in the order added.
        val tracks = listOf("first.mp3", "second.mp3", "third.mp3").map { FilesApi.add(owner, ObjectConst.TYPE.MUSIC, it) }
        val page = page("music/?name=${owner.name}")
        player()
        val first = "https://${server.host()}/f/${tracks[0]}/first.mp3"
        // A length of 180 seconds for the first track's URL, so the media shadow can prepare and
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), ShadowMediaPlayer.MediaInfo(180_000, 0))
        // The page's playlist message: uniqId 77, the first track only, and options carrying the
        // prefix, offset and params (getFiles and the owner's id) for the player to ask the site
        // for more.
        prompt(page, "playlist", JSONObject().put("uniqId", 77).put("type", "api")
            .put("playlist", JSONArray().put(JSONObject().put("nid", tracks[0]).put("title", "first").put("url", first)))
            .put("options", JSONObject().put("prefix", "files").put("offset", 0)
                .put("params", JSONObject().put("method", "getFiles").put("User", owner.id))).toString())
        // Plays track 0 of the playlist sent under the same uniqId 77.
        prompt(page, "play", """{"uniqId":77,"track":0}""")

        val playerButton = page.findViewById<View>(R.id.player_button)
        waitFor("the player bar") { playerButton.isShown && AudioCenter.getInstance().isPlaying }
        playerButton.performClick()
        // All three titles show only once the player has asked the site for the two tracks the
        // page did not give.
        waitFor("the next tracks in the playlist") {
            texts(page).containsAll(listOf("first", "second", "third").map { app.getString(R.string.title_with_dash, it) })
        }
        assertTrue(server.state.requests.contains("files/getFiles"))
    }

    @Test
    fun s3_aFileForAdultsOpensOnceTheAgeIsConfirmed() {
        val thread = sentFile(ObjectConst.TYPE.FILE, "story.txt")
        // Marked for adults after sending and before the tap, so opening the file meets the age
        // question.
        FilesApi.adultOnly(file)
        waitFor("the file in the dialog") { fileRows(thread).isNotEmpty() }
        fileRows(thread).last().performClick()

        waitFor("the age question") { thread.supportFragmentManager.fragments.any { it is AdultFragment && it.dialog?.isShowing == true } }
        val gate = (thread.supportFragmentManager.fragments.first { it is AdultFragment } as AdultFragment).dialog as AlertDialog
        // The positive button confirms the age; the server then records tester among the adults.
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val page = started<FileActivity>(thread)
        assertTrue(texts(page).contains("story.txt"))
        assertTrue(FilesApi.adults.contains(tester.id))
    }

    /** the dialog with tracks sent, a message each, whose lengths (three minutes) the device's media shadows know */
    private fun tracksSent(vararg names: String): MailDialogActivity {
        player()
        newSender()
        for (name in names) {
            // file ends up as the id of the last track.
            file = FilesApi.add(sender, ObjectConst.TYPE.MUSIC, name)
            // Each track goes in its own message to the dialog.
            FilesApi.attach(server.state.mail.send(server.state.mail.dialog(tester, sender), sender, "Послушай", 0), file)
            // 180 seconds registered for each track's URL, which the end-of-track test steps past.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://${server.host()}/f/$file/$name"), ShadowMediaPlayer.MediaInfo(180_000, 0))
        }
        return thread()
    }

    /** the attach menu's item in the message form's popup, then the action of its dialog */
    private fun attachMenu(textarea: TextareaFragment, item: Int, action: Int) {
        textarea.requireView().findViewById<View>(R.id.btnAttach).performClick()
        // The root views of all open windows, read from WindowManagerGlobal's private list; the
        // last ListView among them is taken as the popup's.
        val popup = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").flatMap { views<ListView>(it) }.last()
        // Taps the position whose MenuItem has the wanted id; first fails if none has.
        shadowOf(popup).performItemClick((0 until popup.adapter.count).first { (popup.adapter.getItem(it) as MenuItem).itemId == item })
        // The item opens a dialog of actions, and the one with the given text is chosen.
        chooseAction(app.getString(action))
    }

    /**
     * A picture of the device's camera folder (its name and bytes, or null for one over the size limit), picked in the message
     * form from the device's folders; the form it goes to.
     */
    private fun pictureFromDevice(name: String, bytes: ByteArray?): TextareaFragment {
        newSender()
        val picture = devicePicture(name)
        // setLength grows the file to one byte over the limit without writing content; otherwise
        // the given bytes are the picture.
        if (bytes == null) RandomAccessFile(picture, "rw").use { it.setLength(Uploader.MAX_FILE_SIZE + 1) } else picture.writeBytes(bytes)
        val thread = thread()
        // Read access to images is granted before the attach menu opens the device's folders.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val textarea = thread.textarea!!
        attachMenu(textarea, R.id.picture, R.string.choose_from_device)
        pickDevicePicture(thread)
        return textarea
    }

    /** picks an action of the actions dialog by its name */
    private fun chooseAction(name: String) {
        // The latest dialog must be an AlertDialog with a list, or the cast fails.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Each position's row is built with getView and no reused view; the first with a TextView
        // of exactly that text is tapped.
        shadowOf(list).performItemClick((0 until list.adapter.count).first { views<TextView>(list.adapter.getView(it, null, list)).any { v -> v.text.toString() == name } })
    }

    /** the page of a file that a new user sent tester in mail, opened from the message */
    private fun filePage(type: Int, name: String): FileActivity {
        val thread = sentFile(type, name)
        waitFor("the file in the dialog") { fileRows(thread).isNotEmpty() }
        fileRows(thread).last().performClick()
        // started takes FileActivity from the return type.
        return started(thread)
    }

    /**
     * Rows of either view type, in the order views gives them.
     */
    private fun fileRows(activity: Activity) = views<View>(activity.window.decorView).filter { it is FileView || it is MusicView }

    /** the view that takes a tap on a text: the text or the row around it */
    private fun clickable(view: View): View = if (view.hasOnClickListeners() || view.parent !is View) view else clickable(view.parent as View)

    /** the dialog with a picture sent, the picture open in the gallery */
    private fun pictureOpened(name: String): MailDialogActivity {
        val thread = sentFile(ObjectConst.TYPE.PICTURE, name)
        waitFor("the picture in the dialog") { tiles(thread).isNotEmpty() }
        tiles(thread).last().performClick()
        waitFor("the gallery") { thread.supportFragmentManager.fragments.any { it is PictureGalleryFragment } }
        return thread
    }

    /** the complaint form once it shows its reasons */
    private fun complaintForm(activity: AppCompatActivity): Dialog {
        waitFor("the complaint form") { activity.supportFragmentManager.fragments.any { it is ComplainFragment && it.dialog?.isShowing == true } }
        return (activity.supportFragmentManager.fragments.first { it is ComplainFragment } as ComplainFragment).dialog!!
    }

    /** the picture tiles of a screen */
    private fun tiles(activity: Activity) = views<ImageView>(activity.window.decorView).filter { it.hasOnClickListeners() && it.minimumHeight > 0 }

    companion object {
        /** a file of the device, as its provider (the media store's, the documents') answers for it */
        fun deviceFile(uri: Uri, file: File): Uri {
            // Each call writes 1024 bytes, replacing whatever the file held.
            file.parentFile!!.mkdirs()
            file.writeBytes(ByteArray(1024) { it.toByte() })
            // rows is static, so the provider set up below, and any other instance, sees this
            // entry.
            DeviceFiles.rows[uri] = file
            // Registers a DeviceFiles for the URI's authority, so the app's resolver reaches it.
            Robolectric.setupContentProvider(DeviceFiles::class.java, uri.authority)
            return uri
        }

        /** a picture of the device's camera folder, in its media store */
        fun devicePicture(name: String): File {
            // Under the public DCIM folder, in Camera, the folder name that the picker shows.
            val picture = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/$name")
            // The row id is the map's size plus one: with two entries already there, the picture
            // gets id 3 under the images URI.
            deviceFile(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, DeviceFiles.rows.size + 1L), picture)
            // the app keeps the device's lists while it runs: an earlier test's are of another device
            LocalImagesController.getInstance().flushImages()
            return picture
        }

        /** the device's picker that a screen started: the camera folder, then the picture's tile in it, which the picker hands back */
        fun pickDevicePicture(host: Activity) {
            var picker: ShadowActivity.IntentForResult? = null
            // Waits for the app to start WrapActivity for a result, dropping other starts.
            waitFor("the picker") { shadowOf(host).nextStartedActivityForResult?.let { if (it.intent.component?.className == WrapActivity::class.java.name) picker = it }; picker != null }
            val top = Robolectric.buildActivity(WrapActivity::class.java, picker!!.intent).setup().get()
            // The folder list shows Camera once the provider's rows are read.
            waitFor("the device's folders") { texts(top).contains("Camera") }
            pick(top, "Camera")
            // Looked up afresh on each call, since opening the folder changes which list is shown.
            fun list() = views<AbsListView>(top.window.decorView).last { it.isShown }
            // The child index of the first visible row whose adapter item is a FilePickModel; any
            // other rows are passed over.
            fun tile() = (0 until list().childCount).firstOrNull { list().adapter.getItem(list().firstVisiblePosition + it) is FilePickModel }
            waitFor("the folder's pictures") { tile() != null }
            val list = list()
            val tile = tile()!!
            // Child indexes count from the first visible row, so the adapter position adds
            // firstVisiblePosition.
            list.performItemClick(list.getChildAt(tile), list.firstVisiblePosition + tile, list.adapter.getItemId(list.firstVisiblePosition + tile))
            assertTrue(top.isFinishing)
            shadowOf(host).receiveResult(picker!!.intent, shadowOf(top).resultCode, shadowOf(top).resultIntent)
        }

        /** taps the row of a picker's list that shows a text */
        private fun pick(picker: Activity, text: String) {
            val list = views<AbsListView>(picker.window.decorView).last { it.isShown }
            // The first visible row holding a text that contains the wanted one; first fails if
            // none does.
            val row = (0 until list.childCount).first { texts(list.getChildAt(it)).any { t -> t.contains(text) } }
            list.performItemClick(list.getChildAt(row), list.firstVisiblePosition + row, list.adapter.getItemId(list.firstVisiblePosition + row))
        }
    }

    /** the device's files as their providers (the media store, the documents) answer for them: a row a file */
    class DeviceFiles : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
            // Columns as the caller asked, filled by column for each matching row.
            val cursor = MatrixCursor(projection)
            // A row matches its exact URI or any URI under it, so the images URI lists every
            // picture. When args are given, only the first is compared, as a bucket id; selection
            // itself is not read.
            rows.filter { (row, file) -> (row == uri || row.toString().startsWith("$uri/")) && (args == null || args[0] == bucket(file).toString()) }
                .forEach { (row, file) -> cursor.addRow(projection!!.map { column(it, row, file) }) }
            return cursor
        }

        /**
         * Files in the same folder share a bucket: the hash of the parent path.
         */
        private fun bucket(file: File) = file.parentFile!!.path.hashCode()

        /**
         * Only the five columns below get values; any other column asked for is null.
         */
        private fun column(name: String, row: Uri, file: File): Any? = when (name) {
            MediaStore.MediaColumns._ID -> ContentUris.parseId(row)
            MediaStore.MediaColumns.DISPLAY_NAME -> file.name
            MediaStore.MediaColumns.BUCKET_ID -> bucket(file)
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME -> file.parentFile!!.name
            MediaStore.MediaColumns.DATA -> file.path
            else -> null
        }

        /**
         * Opens the registered file read-only whatever mode is asked; getValue throws for a URI
         * not in rows.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(rows.getValue(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri): String? = null
        /**
         * Writes are not kept: insert gives null, and delete and update change no rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * Filled by deviceFile and shared by every provider instance; devicePicture derives
             * new ids from its size.
             */
            val rows = HashMap<Uri, File>()
        }
    }
}
