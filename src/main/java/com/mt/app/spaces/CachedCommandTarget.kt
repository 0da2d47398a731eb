package com.mt.app.spaces

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.util.Collections

/**
 * Wraps a Target for an offline (cache only) picture load. A cache miss loads the picture from the
 * network through the caching client into the same target. Picasso holds targets weakly, so
 * pending wrappers are kept here until their load ends.
 */
class CachedCommandTarget(private val target: Target, private val url: String) : Target {
    private var mFromNetwork = false

    init {
        sPending.add(this)
    }

    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        sPending.remove(this)
        target.onBitmapLoaded(bitmap, from)
    }

    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        val picasso = SpacesApp.mInstance?.picassoCached
        if (!mFromNetwork && picasso != null) {
            mFromNetwork = true
            picasso.load(url).error(R.drawable.no_image).into(this)
        } else {
            sPending.remove(this)
            target.onBitmapFailed(e, errorDrawable)
        }
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        target.onPrepareLoad(placeHolderDrawable)
    }

    companion object {
        private val sPending: MutableSet<CachedCommandTarget> = Collections.synchronizedSet(HashSet())
    }
}
