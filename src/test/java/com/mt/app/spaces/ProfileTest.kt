package com.mt.app.spaces

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.mt.app.spaces.StubApp.server
import com.mt.app.spaces.StubApp.signIn
import com.mt.app.spaces.StubApp.texts
import com.mt.app.spaces.StubApp.waitFor
import com.mt.app.spaces.activities.AnketaActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Profiles (anketa) and remarks, against the server stand-in (jobs L1-L6, L8-L10, M1-M3). The screens here have no
// starter in the app: each starts at its own public start, as its caller would.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubHost::class])
class ProfileTest {
    private val app: SpacesApp get() = ApplicationProvider.getApplicationContext()

    private fun anketa(name: String): AnketaActivity =
        Robolectric.buildActivity(AnketaActivity::class.java, Intent(app, AnketaActivity::class.java).putExtra("name", name)).setup().get()

    @Test
    fun l1_anketaShowsTheUsersHeaderAndSections() {
        signIn()
        server.state.anketa.of(server.state.user("friend")!!).realName = "Пётр"
        val anketa = anketa("friend")

        waitFor("the sections") { texts(anketa).contains("Основное") }
        assertTrue(texts(anketa).contains("Пётр"))
        assertTrue(texts(anketa).contains("01.01.2024")) // the common block: registered
    }
}
