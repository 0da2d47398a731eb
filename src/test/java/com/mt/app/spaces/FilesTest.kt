package com.mt.app.spaces

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.mt.app.spaces.StubApp.open
import com.mt.app.spaces.StubApp.server
import com.mt.app.spaces.StubApp.signIn
import com.mt.app.spaces.StubApp.texts
import com.mt.app.spaces.StubApp.views
import com.mt.app.spaces.StubApp.waitFor
import com.mt.app.spaces.activities.FileActivity
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.fragments.CommentsFragment
import com.mt.app.spaces.views.files.FileView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.FilesApi
import stubserver.MailApi

// Files, pictures, video and music against the server stand-in: a file's page (K1), galleries and players (K2, K3,
// K12), downloads (K4), complaints (K5), saving, deleting and hiding files (K6-K8), attaching (K9-K11) and the
// adult content gate (S3).
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubHost::class])
class FilesTest {
    private val app: SpacesApp get() = ApplicationProvider.getApplicationContext()
    private val tester get() = server.state.user("tester")
    private val friend get() = server.state.user("friend")
    private val dialog: MailApi.Dialog get() = server.state.mail.dialog(tester, friend)

    /** the screen that an activity started last */
    private inline fun <reified T : Activity> started(from: Activity): T {
        var intent: Intent? = null
        waitFor("${T::class.simpleName} started") {
            shadowOf(from.application).nextStartedActivity?.let { if (it.component?.className == T::class.java.name) intent = it }
            intent != null
        }
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** the dialog with friend, where friend has sent a message with a file of friend's */
    private fun sentFile(type: Int, name: String): MailDialogActivity {
        signIn()
        val file = FilesApi.add(friend, type, name)
        FilesApi.attach(server.state.mail.send(dialog, friend, "Держи файл", 0), file)
        return open("https://${server.host()}/mail/message_list/?Contact=${dialog.id}", MailDialogActivity::class.java)
    }

    @Test
    fun k1_aFileSentInMailOpensItsPageWithItsComments() {
        val thread = sentFile(5, "notes.txt")
        waitFor("the file in the dialog") { views<FileView>(thread.window.decorView).isNotEmpty() }
        views<FileView>(thread.window.decorView).last().performClick()

        val page = started<FileActivity>(thread)
        assertTrue(texts(page).contains("notes.txt"))
        assertTrue(page.supportFragmentManager.fragments.any { it is CommentsFragment })
        assertTrue(server.state.requests.contains("files/getFilePage"))
    }
}
