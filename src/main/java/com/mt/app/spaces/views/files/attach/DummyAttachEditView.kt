package com.mt.app.spaces.views.files.attach

import android.content.Context
import android.widget.RelativeLayout

/**
 * Placeholder tile that holds a place in AttachmentsContainer while an attachment is being
 * prepared: an empty preview under a spinning progress.
 */
class DummyAttachEditView(context: Context) : AttachEditView(context) {

    override fun generateEditPreview(view: RelativeLayout) {
        mOverlay.visibility = VISIBLE
        mProgressBar.isIndeterminate = true
        mProgressBar.visibility = VISIBLE
    }
}
