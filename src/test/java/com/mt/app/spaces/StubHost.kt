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

/**
 * The tests' setting that points the app at the server stand-in (stubs/server): when the app's start
 * (SpacesApp.onCreate) reaches Application.onCreate, before its first request, the host and the domain
 * list's address become those of StubServer.running(). Used as @Config(shadows = [StubHost::class]).
 */
@Implements(Application::class)
class StubHost : ShadowApplication() {
    @RealObject
    private lateinit var application: Application

    @Implementation
    protected fun onCreate() {
        val app = application as? SpacesApp ?: return
        // Robolectric makes a new app for each test in the same class loader; the app's start sets Picasso's
        // singleton, which a phone's process sets once
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        SpacesApp::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, app)
        val host = StubServer.running().host()
        Const.setHostForce(host)
        Const.DOMAIN_SITE = "https://$host/"
        StubServer.POLL_WAIT = 500
        // bindService hands the screens the push service's binder, as the system does; the system also holds the
        // service itself (its binder holds it only weakly); the last test's app is gone, and with it its channel
        // and its calls in flight and its screens' listeners (whose answers and events would reach this app)
        previous?.destroy()
        (ApiQuery::class.java.getDeclaredField("client").apply { isAccessible = true }.get(null) as OkHttpClient?)?.dispatcher?.cancelAll()
        Observation.instance.clear()
        previous = Robolectric.buildService(GCMService::class.java).create()
        setComponentNameAndServiceForBindService(ComponentName(app, GCMService::class.java), previous!!.get().onBind(Intent()))
    }

    companion object {
        private var previous: ServiceController<GCMService>? = null
    }
}
