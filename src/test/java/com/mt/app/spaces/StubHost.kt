package com.mt.app.spaces

import android.app.Application
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.services.GCMService
import com.squareup.picasso.Picasso
import android.content.ComponentName
import android.content.Intent
import okhttp3.OkHttpClient
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowApplication
import stubserver.StubServer
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * The tests' setting that points the app at the server stand-in (stubs/server): when the app's start
 * (SpacesApp.onCreate) reaches Application.onCreate, before its first request, the host and the domain
 * list's address become those of StubServer.running(), and the site's own host names resolve to it. Used as
 * @Config(shadows = [StubHost::class]).
 */
@Implements(Application::class)
class StubHost : ShadowApplication() {
    @RealObject
    private lateinit var application: Application

    @Implementation
    protected fun onCreate() {
        val app = application as? SpacesApp ?: return
        SpacesApp::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, app)
        val host = StubServer.running().host()
        Const.setHostForce(host)
        Const.DOMAIN_SITE = "https://$host/"
        StubServer.POLL_WAIT = 500
        pointSiteHostsAtTheStandIn()
        // bindService hands the screens the push service's binder, as the system does; the system also holds the
        // service itself (its binder holds it only weakly); the last test's app is gone, and with it its channel
        // and its calls in flight and its screens' listeners (whose answers and events would reach this app)
        previous?.destroy()
        (ApiQuery::class.java.getDeclaredField("client").apply { isAccessible = true }.get(null) as OkHttpClient?)?.dispatcher?.cancelAll()
        Observation.instance.clear()
        previous = Robolectric.buildService(GCMService::class.java).create()
        setComponentNameAndServiceForBindService(ComponentName(app, GCMService::class.java), previous!!.get().onBind(Intent()))
        // Robolectric makes a new app for each test in the same class loader; the app's start sets Picasso's
        // singleton, which a phone's process sets once. Let go only here: the last test's screens' posted work,
        // which the service's destroy runs, may still load pictures with it
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    /**
     * The site's own hosts (the primary and its mirrors, Const.SPACES) resolve to the loopback address where the
     * stand-in answers at the site's port, through the test JVM's hosts file (-Djdk.net.hosts.file).
     */
    private fun pointSiteHostsAtTheStandIn() {
        val file = System.getProperty("jdk.net.hosts.file")?.let { File(it) } ?: return
        val address = StubServer.running().siteAddress() ?: return
        val names = (listOf(Const.SPACES.HOST, Const.SPACES.ANOTHER_HOST, Const.SPACES.ANOTHER_ANOTHER_HOST) + Const.SPACES.ANOTHER_HOSTS).distinct()
        val hosts = "127.0.0.1 localhost\n${address.hostAddress} ${names.joinToString(" ")}\n"
        if (file.exists() && file.readText() == hosts) return
        // replaced at once, so that a lookup meanwhile never reads half a file
        val next = File(file.parentFile, file.name + ".new").apply { writeText(hosts) }
        Files.move(next.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    companion object {
        private var previous: ServiceController<GCMService>? = null
    }
}
