package com.mt.app.spaces

import android.widget.ImageView
import com.squareup.picasso.Callback
import java.lang.ref.WeakReference

/**
 * Follows an offline (cache only) picture load. When the picture is not in the cache it is loaded
 * from the network through the caching client, so the next offline load finds it.
 */
class CachedPictureCallback(private val url: String, view: ImageView) : Callback {
    private val mView = WeakReference(view)

    override fun onSuccess() {
        mView.clear()
    }

    override fun onError(e: Exception?) {
        val view = mView.get() ?: return
        val picasso = SpacesApp.mInstance?.picassoCached ?: return
        picasso.load(url).error(R.drawable.no_image).into(view)
    }
}
