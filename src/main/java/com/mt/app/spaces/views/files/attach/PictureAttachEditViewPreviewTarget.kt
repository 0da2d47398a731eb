/*
 * A Picasso Target that, when a bitmap arrives, stores its width-to-height ratio in the picture
 * model and shows the bitmap in the edit view's preview image; the prepare and failure callbacks
 * do nothing.
 */
package com.mt.app.spaces.views.files.attach

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.mt.app.spaces.models.files.attach.AttachModel
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class PictureAttachEditViewPreviewTarget(private val model: AttachModel.PictureAttachModel,
                                         private val view: PictureAttachEditView) : Target {
    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

    }

    override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {

    }

    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
        // set ratio, if new
        if (model.ratio == 1.0 && bitmap.height>0)
            // A ratio of 1.0 counts as unset. For example, an 800×400 bitmap gives 2.0, and the
            // height check keeps a zero height out of the division.
            model.ratio = bitmap.width.toDouble()/bitmap.height

        view.mPreviewImage!!.setImageBitmap(bitmap)

    }
}
