/*
 * Copies shared EXTRA_TEXT to the clipboard on the UI thread with a link-copied message. Whenever
 * an intent is present, even one without text, it reports a copy-URL action, and it always
 * finishes at once without showing a screen.
 */
package com.mt.app.spaces.activities

import android.content.Intent
import android.os.Bundle
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.CommonController

class CopyLinkActivity : AppActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent != null) {
            val str = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)
            if (str != null) SpacesApp.runUI {
                Toolkit.copyToClipboard(
                    str!!,
                    SpacesApp.s(R.string.link_copied)
                )
            }
            CommonController.onAction(CommonController.USER_ACTION.COPY_URL_TO_CLIPBOARD)
        }
        finish()
    }
}
