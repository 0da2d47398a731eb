package com.mt.app.spaces.models.text

import android.os.Parcelable
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

/**
 * A sticker of a category: the name that is typed as ":name" and the path of its picture.
 */
class StickerModel : BaseModel() {
    object Contract : BaseModel.Contract() {
        const val NAME = "name"
        const val PATH = "path"
    }

    @ModelField(json = Contract.NAME)
    var name: String? = null

    @ModelField(json = Contract.PATH)
    var path: String = ""

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<StickerModel>()
    }
}
