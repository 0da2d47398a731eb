package com.mt.app.spaces.models.files.pick

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import org.json.JSONObject

/**
 * An entry of a file picker: a file or a folder of the device or of the site, with its type,
 * name and address.
 */
abstract class BaseFilePickModel : BaseModel {
    open class Contract : BaseModel.Contract() {
        companion object {
            const val TYPE = "type"
            const val NAME = "name"
            const val URL = "url"
        }
    }

    @ModelField(json = Contract.TYPE)
    var type: Int = 0

    @ModelField(json = Contract.NAME)
    var name: String? = null

    /**
     * Where the entry is: a device address (file path or content uri) or a page of the site.
     */
    @ModelField(json = Contract.URL)
    var url: String? = null

    constructor() : super()

    constructor(attributes: JSONObject) : super(attributes)

    override fun init() {
        super.init()
        type = 0
        name = null
        url = null
    }

    override fun clone(): Any {
        return super.clone()
    }
}
