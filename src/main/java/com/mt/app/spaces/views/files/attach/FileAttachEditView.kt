/*
 * A full-width row variant of the attachment tile that previews a file through FileView. Its init
 * block replaces the base square size and pins the progress bar and overlay to the left.
 * generateEditPreview, reached through the base setModel, adds a FileView to the wrapper and
 * stretches the wrapper between the progress bar and the delete button. setPreview passes the
 * model to that FileView once the view exists.
 */
package com.mt.app.spaces.views.files.attach

import android.content.Context
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.mt.app.spaces.R
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.files.FileView

class FileAttachEditView(context: Context) : AttachEditView(context) {

    private var mPreview: FileView? = null

    init {
        // Runs after the base init, so it replaces the square EDIT_SIDE params.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        mProgressBar.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .also { it.addRule(ALIGN_PARENT_LEFT) }

        mOverlay.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .also { it.addRule(ALIGN_PARENT_LEFT) }


    }

    override fun generateEditPreview(view: RelativeLayout) {
        mPreview = FileView(context).also {
            it.setBackground(R.drawable.button_view_state_white)
            view.addView(it)
        }
        setPreview()

        // The wrapper sits right of the progress bar and left of the delete button.
        view.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
            it.addRule(LEFT_OF, mDeleteButton.id)
            it.addRule(RIGHT_OF, mProgressBar.id)
        }

    }

    override fun setPreview() {
        // Does nothing before generateEditPreview has created the FileView. After that, mModel
        // must be a FileAttachModel for the cast to succeed.
        mPreview ?: return

        (mModel as AttachModel.FileAttachModel).also { model ->
            mPreview?.setModel(model)
        }
    }
}
