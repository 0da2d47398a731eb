package com.mt.app.spaces.models.files.pick

import android.net.Uri
import android.os.Parcelable
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONObject

/**
 * A file of the device offered by the local picker: its address (url), name, extension, weight
 * and, for pictures and videos, the ratio of its sides.
 */
class FilePickModel : BaseFilePickModel {
    object Contract : BaseFilePickModel.Contract() {
        const val EXT = "ext"
        const val WEIGHT = "weight"
        const val RATIO = "ratio"
    }

    @ModelField(json = Contract.EXT)
    var ext: String? = null

    @ModelField(json = Contract.WEIGHT)
    var weight: String? = null

    @ModelField(json = Contract.RATIO)
    var ratio: Double = 0.0

    /**
     * The file's address as a Uri, the one that is uploaded and previewed.
     */
    var previewUri: Uri?
        get() = if (url.isNullOrEmpty()) null else Uri.parse(url)
        set(value) {
            url = value?.toString()
        }

    constructor() : super()

    constructor(attributes: JSONObject) : super(attributes)

    override fun init() {
        super.init()
        ext = null
        weight = null
        ratio = 1.0
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<FilePickModel>()
    }
}
