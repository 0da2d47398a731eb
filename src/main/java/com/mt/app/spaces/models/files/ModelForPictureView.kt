package com.mt.app.spaces.models.files

import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.views.containers.AttachmentsWrapper

/**
 * What a picture tile and the picture viewer read of a picture: its addresses, its size in site
 * units, its flags, and the list it is paged in.
 */
interface ModelForPictureView {
    var outerId: Int

    val type: Int

    val URL: String?

    val thumbURL: String?

    val fileURL: String?

    var width: Int

    var height: Int

    var ratio: Double

    var hidden: Boolean

    var blurred: Boolean

    val isMy: Boolean

    /**
     * The wrapper that shows the picture in a list, so the viewer can scroll back to it.
     */
    var attachmentsWrapper: AttachmentsWrapper?

    fun getListParams(): ApiParams?

    fun setListParams(listParams: ApiParams)
}
