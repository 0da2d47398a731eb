package com.mt.app.spaces.models.index

import android.os.Parcelable
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

/**
 * A tile of the main page: its title, the name of its icon among the assets, and its link.
 */
class MainPageTileModel : BaseModel() {
    object Contract : BaseModel.Contract() {
        const val TITLE = "title"
        const val ICON = "icon"
        const val URL = "url"
    }

    @ModelField(json = Contract.TITLE)
    var title: String = ""

    @ModelField(json = Contract.ICON)
    var icon: String = ""

    @ModelField(json = Contract.URL)
    var url: String? = null

    override fun init() {
        super.init()
        title = ""
        icon = ""
        url = null
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<MainPageTileModel>()
    }
}
