/*
 * A full-width row variant of the attachment tile for music, built the same way as the file row.
 * The init block replaces the base square size and pins the progress bar and overlay to the left.
 * generateEditPreview adds a FileView, created with SpacesApp.context(context), to the wrapper and
 * places the wrapper between the progress bar and the delete button. setPreview then passes the
 * music model to it.
 */
package com.mt.app.spaces.views.files.attach

import android.content.Context
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.files.FileView

class MusicAttachEditView(context: Context) : AttachEditView(context) {
    private var mPreview: FileView? = null

    init {
        // Replaces the square params set by the base init, which runs first.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        mProgressBar.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .also { it.addRule(ALIGN_PARENT_LEFT) }

        mOverlay.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .also { it.addRule(ALIGN_PARENT_LEFT) }
    }

    override fun generateEditPreview(view: RelativeLayout) {

        mPreview = FileView(SpacesApp.context(context)).also {
            it.setBackground(R.drawable.button_view_state_white)
            view.addView(it)
        }
        setPreview()

        // Stretches the wrapper between the progress bar and the delete button.
        view.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
            it.addRule(LEFT_OF, mDeleteButton.id)
            it.addRule(RIGHT_OF, mProgressBar.id)

        }

    }

    override fun setPreview() {
        // Skipped until the FileView exists. The cast then requires mModel to be a
        // MusicAttachModel.
        mPreview ?: return

        (mModel as AttachModel.MusicAttachModel).also { model ->
            mPreview?.setModel(model)
        }
    }

}
