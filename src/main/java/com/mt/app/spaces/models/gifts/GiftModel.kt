/*
 * Describes one gift: its id, preview and full image sources, size, and a details link, each
 * filled from the JSON key in Contract. display turns the model into a clickable image view. The
 * view loads imgSrc and, when tapped, redirects to detailsURL through MainActivity. The CREATOR
 * makes the model Parcelable.
 */
package com.mt.app.spaces.models.gifts

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.CorneredImageView

class GiftModel : BaseModel() {
    /**
     * The id stays -1 until "gift_id" is filled in.
     */
    @ModelField(json = Contract.ID)
    override var outerId: Int = -1

    @ModelField(json = Contract.PREVIEW_SRC)
    var previewSrc = ""

    @ModelField(json = Contract.IMG_SRC)
    var imgSrc = ""

    @ModelField(json = Contract.WIDTH)
    var width = 0

    @ModelField(json = Contract.HEIGHT)
    var height = 0

    @ModelField(json = Contract.DETAILS_LINK)
    var detailsURL = ""

    public override fun clone() = super.clone()

    /**
     * The view is always 60 dp square, converted to pixels, whatever width and height hold, and it
     * shows imgSrc, not previewSrc.
     */
    override fun display(context: Context): View = CorneredImageView(context).apply {
        setWidth(Toolkit.dpToPx(60))
        setHeight(Toolkit.dpToPx(60))
        SpacesApp.loadPictureInView(imgSrc, this)
        setOnClickListener { MainActivity.redirectOnClick(it, detailsURL) }
    }

    object Contract : BaseModel.Contract() {
        const val ID = "gift_id"
        const val PREVIEW_SRC = "preview_src_2x"
        const val IMG_SRC = "img_src_2x"
        const val WIDTH = "width"
        const val HEIGHT = "height"
        const val DETAILS_LINK = "details_link"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
