/*
 * Holds counters and links summarising a user's remarks, blacklist bans and spam complaints, each
 * mapped from a JSON key via ModelField and the nested Contract. getRemarksStr joins a localized
 * prefix chosen by isOwner with the count text, so both fields must be filled before it is called.
 */
package com.mt.app.spaces.models.remark

import android.os.Parcelable

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

class UserRemarksInfoModel : BaseModel() {
    @ModelField(json = Contract.BL_BANS_CNT)
    var blBansCnt = 0

    @ModelField(json = Contract.EXTENDED)
    var extended = false

    @ModelField(json = Contract.IS_OWNER)
    var isOwner = false

    /**
     * remarksCnt and remarksCntStr read different keys: this one the integer count, the other the
     * ready-made text used by getRemarksStr.
     */
    @ModelField(json = Contract.REMARK_CNT)
    var remarksCnt = 0

    @ModelField(json = Contract.SPAM_COMPLAINTS_CNT)
    var spamComplaintsCnt = 0

    @ModelField(json = Contract.REMARKS_LINK)
    var remarksURL = ""

    @ModelField(json = Contract.ALL_LINK)
    var allURL = ""

    @ModelField(json = Contract.REMARK_CNT_STR)
    var remarksCntStr = ""

    object Contract : BaseModel.Contract() {
        const val BL_BANS_CNT = "bl_bans_cnt"
        const val EXTENDED = "remarks_extended"
        const val IS_OWNER = "is_owner"
        const val REMARK_CNT = "remarks_cnt_int"
        const val SPAM_COMPLAINTS_CNT = "spam_compls_cnt"
        const val REMARKS_LINK = "remarks_link"
        const val ALL_LINK = "all_link"
        const val REMARK_CNT_STR = "remarks_cnt"
    }

    /**
     * Picks R.string.you_have when isOwner is true, otherwise R.string.user_have, then appends a
     * space and remarksCntStr; with isOwner false and remarksCntStr "3 remarks", the result is the
     * user_have text, a space, then "3 remarks".
     */
    fun getRemarksStr(): String {
        return (if (isOwner) SpacesApp.s(
            R.string.you_have) else SpacesApp.s(R.string.user_have)) + " " +
                remarksCntStr
    }

    override fun clone(): Any {
        return super.clone()
    }


    companion object {
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }

}
