package com.mt.app.spaces.utils

import android.app.Service
import android.os.Binder
import com.mt.app.spaces.interfaces.IAudioService
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.services.AudioService

/**
 * Reaches the audio playback service that PlaylistModel binds.
 */
object AudioServiceGetter {
    /**
     * The bound service, or null while none is bound.
     */
    @JvmStatic
    fun get(): IAudioService? {
        return PlaylistModel.serviceRef.get()
    }

    @JvmStatic
    fun getServiceClass(): Class<out Service> {
        return AudioService::class.java
    }

    /**
     * Handed to bound clients; service is the playback service itself.
     */
    class AudioBinder(val service: IAudioService) : Binder()
}
