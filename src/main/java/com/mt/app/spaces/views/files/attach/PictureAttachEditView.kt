/*
 * Fills the base tile's preview area with a center-cropped image and loads the picture's preview
 * URI into it through Picasso, resized and cropped to an EDIT_SIDE square. generateEditPreview
 * creates the image view and then calls setPreview.
 */
package com.mt.app.spaces.views.files.attach

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.mt.app.spaces.models.files.attach.AttachModel
import com.squareup.picasso.Picasso

/**
 * Edit tile of a picture: the picture being attached fills the tile.
 */
class PictureAttachEditView(context: Context) : AttachEditView(context) {
    var mPreviewImage: ImageView? = null
    // Picasso holds its targets weakly, so the tile keeps its own.
    private var mTarget: PictureAttachEditViewPreviewTarget? = null

    override fun generateEditPreview(view: RelativeLayout) {
        mPreviewImage = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            view.addView(this, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        setPreview()
    }

    override fun setPreview() {
        // setPreview does nothing until generateEditPreview has created the image view.
        mPreviewImage ?: return
        val model = mModel as? AttachModel.PictureAttachModel ?: return
        // Storing the new target in mTarget drops the tile's hold on any earlier one.
        val target = PictureAttachEditViewPreviewTarget(model, this)
        mTarget = target
        // A model without a preview URI leaves the image empty.
        model.previewUri?.let { Picasso.get().load(it).resize(EDIT_SIDE, EDIT_SIDE).centerCrop().into(target) }
    }
}
