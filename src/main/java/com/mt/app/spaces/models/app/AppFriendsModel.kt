package com.mt.app.spaces.models.app

import android.os.Parcelable
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

/**
 * Friends who use an app: some of their avatars, how many others there are, and the link to the
 * full list.
 */
class AppFriendsModel : BaseModel() {
    object Contract : BaseModel.Contract() {
        const val AVATARS = "avatars"
        const val ANOTHER_CNT = "another_cnt"
        const val URL = "url"
    }

    @ModelField(json = Contract.AVATARS)
    var avatars: ArrayList<BaseModel>? = null

    @ModelField(json = Contract.ANOTHER_CNT)
    var anotherCnt: Int? = null

    @ModelField(json = Contract.URL)
    var url: String? = null

    override fun init() {
        super.init()
        avatars = ArrayList()
        anotherCnt = 0
        url = null
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<AppFriendsModel>()
    }
}
