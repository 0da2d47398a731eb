package com.mt.app.spaces.models.search

import android.os.Parcelable
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

/**
 * A cluster of a files search answer (api/files search, "clusters").
 */
class SearchClusterModel : BaseModel() {
    /** the folder's name */
    @ModelField(json = "name")
    var name: String = ""

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<SearchClusterModel>()
    }
}
