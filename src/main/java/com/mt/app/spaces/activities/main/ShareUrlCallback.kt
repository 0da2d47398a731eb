package com.mt.app.spaces.activities.main

import android.content.Context
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import java.lang.ref.WeakReference

/**
 * Receives the link that common/copyURL made for a site object (transfer Index/share) and puts it
 * on the clipboard with the "link copied" notice. The context is only held weakly, so a closed
 * screen does not stop the copy.
 */
class ShareUrlCallback(context: Context) : (String) -> Unit {
    private val mContext = WeakReference(context)

    override fun invoke(link: String) {
        if (link.isEmpty()) return
        SpacesApp.runUI {
            Toolkit.copyToClipboard(link, SpacesApp.s(R.string.link_copied))
        }
    }
}
