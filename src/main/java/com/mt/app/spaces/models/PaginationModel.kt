/*
 * Filled from the current_page and last_page keys. Both start at 1 and init puts them back to 1,
 * and the JSON fill skips absent or null keys, so a missing key leaves 1.
 */
package com.mt.app.spaces.models

import android.os.Parcelable
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

/**
 * The "pagination" object of a paged list answer: the page shown and the last page.
 */
class PaginationModel : BaseModel() {
    object Contract : BaseModel.Contract() {
        const val CURRENT_PAGE = "current_page"
        const val LAST_PAGE = "last_page"
    }

    @ModelField(json = Contract.CURRENT_PAGE)
    var currentPage: Int = 1

    @ModelField(json = Contract.LAST_PAGE)
    var lastPage: Int = 1

    /**
     * Same values as the declarations, so a reset model reads as page 1 of 1.
     */
    override fun init() {
        super.init()
        currentPage = 1
        lastPage = 1
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<PaginationModel>()
    }
}
