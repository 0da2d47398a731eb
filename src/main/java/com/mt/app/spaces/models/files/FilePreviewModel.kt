package com.mt.app.spaces.models.files

import android.content.Context
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONObject

/**
 * The preview of a file page ("preview"): the picture shown for the file, and whether the owner
 * hid it. With a slider on the page it also holds the slider's list parameters and its place in
 * that list.
 */
class FilePreviewModel : BaseModel {
    object Contract : BaseModel.Contract() {
        const val SHOW_LINK = "showLink"
        const val DOWNLOAD_LINK = "downloadLink"
        const val EXT_TYPE = "extType"
        const val PREVIEW_TOKEN = "preview_token"
        const val HIDDEN = "hidden"
        const val INDEX = "index"
    }

    @ModelField(json = Contract.SHOW_LINK)
    var showLink: String? = null

    @ModelField(json = Contract.DOWNLOAD_LINK)
    var downloadLink: String? = null

    @ModelField(json = Contract.EXT_TYPE)
    var extType: Int = 0

    @ModelField(json = Contract.PREVIEW_TOKEN)
    var previewToken: String? = null

    @ModelField(json = Contract.HIDDEN)
    var hidden: Boolean = false

    @ModelField(json = Contract.INDEX)
    var index: Int = 0

    var apiParams: ApiParams? = null
        private set

    constructor() : super()

    constructor(attributes: JSONObject) : super(attributes)

    override fun init() {
        super.init()
        showLink = null
        downloadLink = null
        extType = 0
        previewToken = null
        hidden = false
        index = 0
        apiParams = null
    }

    fun setApiParams(apiParams: ApiParams?) {
        this.apiParams = apiParams
    }

    override fun display(context: Context): View? {
        val link = showLink ?: return null
        val view = ImageView(context)
        view.adjustViewBounds = true
        view.scaleType = ImageView.ScaleType.FIT_CENTER
        SpacesApp.loadPictureInView(link, view)
        return view
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<FilePreviewModel>()
    }
}
