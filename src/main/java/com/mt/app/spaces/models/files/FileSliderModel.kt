package com.mt.app.spaces.models.files

import android.os.Parcelable
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONObject

/**
 * The slider of a file page ("sliderW"): the list the file is shown in (the parameters that load
 * it), the file's place in it and the list's length. The viewers page through that list.
 */
class FileSliderModel : BaseModel {
    object Contract : BaseModel.Contract() {
        const val PARAMS = "params"
        const val INDEX = "index"
        const val COUNT = "count"
    }

    @ModelField(json = Contract.INDEX)
    var index: Int = 0

    @ModelField(json = Contract.COUNT)
    var count: Int = 0

    /** The list parameters as they came: an object of request parameters, packed with the other fields. */
    @ModelField(json = Contract.PARAMS)
    private var params: JSONObject? = null

    val apiParams: ApiParams?
        get() = params?.let { p -> ApiParams().also { for (key in p.keys()) it.put(key, p.get(key)) } }

    constructor() : super()

    constructor(attributes: JSONObject) : super(attributes)

    override fun init() {
        super.init()
        index = 0
        count = 0
        params = null
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<FileSliderModel>()
    }
}
