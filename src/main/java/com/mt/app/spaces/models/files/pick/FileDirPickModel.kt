package com.mt.app.spaces.models.files.pick

import android.os.Parcelable
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONObject

/**
 * A folder offered by a picker: its id (-1 for the way back up), name, a line under it, the count
 * of its files, its icon and the file whose preview stands for it.
 */
class FileDirPickModel : BaseFilePickModel {
    object Contract : BaseFilePickModel.Contract() {
        const val ID = "nid"
        const val COUNT = "count"
        const val SUB_TITLE = "subTitle"
        const val ICON_URL = "icon"
        const val COVER = "cover"
    }

    @ModelField(json = Contract.ID)
    override var outerId: Int = 0

    @ModelField(json = Contract.COUNT)
    var count: Int = 0

    @ModelField(json = Contract.SUB_TITLE)
    var subTitle: String? = null

    @ModelField(json = Contract.ICON_URL)
    var iconUrl: String? = null

    @ModelField(json = Contract.COVER)
    var cover: FilePickModel? = null

    constructor() : super()

    constructor(attributes: JSONObject) : super(attributes)

    override fun init() {
        super.init()
        outerId = -1
        count = 0
        subTitle = null
        iconUrl = null
        cover = null
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<FileDirPickModel>()
    }
}
