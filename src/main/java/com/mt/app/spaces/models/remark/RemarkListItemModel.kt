/*
 * Models one row of a remark list, binding its id, time, service, ban time and details link to
 * JSON keys, plus an optional nested CommInfoModel with its own address and link. Each of the two
 * classes carries its own Contract and Parcelable CREATOR, so they are mapped and parcelled
 * independently.
 */
package com.mt.app.spaces.models.remark

import android.os.Parcelable

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

class RemarkListItemModel : BaseModel() {
    @ModelField(json = Contract.ID)
    override var outerId: Int = -1

    @ModelField(json = Contract.TIME)
    var time = ""

    @ModelField(json = Contract.SERVICE)
    var service = ""

    @ModelField(json = Contract.BAN_TIME)
    var banTime = ""

    @ModelField(json = Contract.DETAILS_URL)
    var detailsUrl = ""

    @ModelField(json = Contract.COMM_INFO)
    var commInfoModel: CommInfoModel? = null

    object Contract : BaseModel.Contract() {
        const val ID = "id"
        const val TIME = "time"
        const val SERVICE = "service"
        const val BAN_TIME = "ban_time"
        const val DETAILS_URL = "details_link"
        const val COMM_INFO = "comm_info"
    }

    override fun clone(): Any {
        return super.clone()
    }


    /**
     * Its own Contract object shadows the outer one, so ADDRESS and URL resolve against
     * CommInfoModel.Contract.
     */
    class CommInfoModel : BaseModel() {
        @ModelField(json = Contract.ADDRESS)
        var address = ""

        @ModelField(json = Contract.URL)
        var url = ""

        object Contract : BaseModel.Contract() {
            const val ADDRESS = "address"
            /**
             * The url property is fed from the key "link", not "url".
             */
            const val URL = "link"
        }

        override fun clone(): Any {
            return super.clone()
        }


        companion object {
            @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
        }

    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }

}
