/*
 * Holds one entry of a remark ban list: each property is bound through ModelField to the JSON key
 * named by a constant in the nested Contract, and -1 and empty strings are the values before any
 * field is set.
 */
package com.mt.app.spaces.models.remark

import android.os.Parcelable

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

class RemarkBanlistItemModel : BaseModel() {
    @ModelField(json = Contract.ID)
    override var outerId: Int = -1

    @ModelField(json = Contract.DATE)
    var date = ""

    @ModelField(json = Contract.USER_NAME)
    var userName = ""

    @ModelField(json = Contract.MODER_NAME)
    var moderName = ""

    @ModelField(json = Contract.DETAILS_URL)
    var detailsUrl = ""

    @ModelField(json = Contract.BAN_TIME)
    var banTime = ""

    object Contract : BaseModel.Contract() {
        const val ID = "id"
        /**
         * The JSON key differs from the property name date, so renaming either side must keep this
         * mapping.
         */
        const val DATE = "cool_date"
        const val USER_NAME = "user_name"
        const val MODER_NAME = "moder_name"
        const val DETAILS_URL = "remark_link"
        const val BAN_TIME = "ban_time"
    }

    override fun clone(): Any {
        return super.clone()
    }


    companion object {
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }

}
