/*
 * Checks how ApiParams serializes what it is given. Booleans become 1 and 0, lists expand into
 * repeated keys with nulls and empty lists dropped, and files show as [FILE]. Every set starts
 * with Android=1. A plain Application keeps the app's own start from running.
 */
package com.mt.app.spaces.classes.api

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

// Every API call posts an ApiParams: these are the rules of what reaches the server.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiParamsTest {
    @Test
    fun valuesBecomeFormEntries() {
        val params = ApiParams()
            .put("notify", true)
            .put("hidden", false)
            .put("ids", listOf(3, null, 5))
            .put("ids_none", emptyList<Int>())

        assertEquals("Android=1;notify=1;hidden=0;ids=3;ids=5;", params.toString())
        assertFalse(params.hasFile())
        // Reading a repeated key gives its first entry.
        assertEquals("3", params["ids"]!!.value)

        params.put("file", File("a.jpg"))
        assertTrue(params.hasFile())
        assertEquals("Android=1;notify=1;hidden=0;ids=3;ids=5;file=[FILE];", params.toString())
    }

    @Test
    fun copyKeepsOneAndroidEntryAndRemoveDropsEveryEntryOfAKey() {
        // Copying params that already hold Android=1 must not add a second one.
        val params = ApiParams(ApiParams().put("ids", listOf(1, 2)).put("text", "hi"))
        assertEquals("Android=1;ids=1;ids=2;text=hi;", params.toString())

        params.remove("ids")
        assertNull(params["ids"])
        // After remove, both ids entries are gone and toJSON writes every value as a string.
        assertEquals("{\"Android\":\"1\",\"text\":\"hi\"}", params.toJSON())
    }
}
