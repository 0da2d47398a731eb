/*
 * Pairs a title with an id. The id goes into outerId, which overrides BaseModel's property with a
 * default of -1 and maps to the "id" key. No display() is defined here.
 */
package com.mt.app.spaces.models.user

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

class BiographyObjectModel : BaseModel() {
    @ModelField(json = Contract.ID)
    override var outerId: Int = -1

    @ModelField(json = Contract.TITLE)
    var title = ""

    object Contract : BaseModel.Contract() {
        const val ID = "id"
        const val TITLE = "title"
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR = parcelableCreator<PJModel>()
    }
}
