package com.mt.app.spaces.classes

import android.net.ConnectivityManager
import android.net.Network
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiQuery

/**
 * Watches the networks. When one becomes available, pooled connections of the old network are
 * dropped, and the country (used to choose the ads SDK) is asked again, since it follows the IP.
 */
class SpacNetworkCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        ApiQuery.onConnectionAvailable()
        SpacesApp.mInstance?.updateIP()
    }
}
