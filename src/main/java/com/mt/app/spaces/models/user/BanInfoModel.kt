/*
 * Models a user's ban summary: the registration date, online time and last visit as text, plus a
 * list of remark sections. The nesting goes BanInfoModel, then SectionModel, then RemarkModel, and
 * each maps its own keys through its own Contract object. Only the outer model defines display(),
 * which hands the model to a BanInfoView.
 */
package com.mt.app.spaces.models.user

import android.content.Context
import android.view.View
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.user.BanInfoView

class BanInfoModel : BaseModel() {
    @ModelField(json = Contract.REG_DATE)
    var regDate: String = ""

    @ModelField(json = Contract.ONLINE_TIME)
    var onlineTime: String = ""

    @ModelField(json = Contract.LAST_VISIT_TIME)
    var lastVisitTime: String = ""

    /**
     * Starts as an empty list rather than null.
     */
    @ModelField(json = Contract.REMARKS_LIST)
    var remarksSections = arrayListOf<SectionModel>()

    object Contract : BaseModel.Contract() {
        const val REG_DATE = "regdate"
        const val ONLINE_TIME = "online_time"
        const val LAST_VISIT_TIME = "last_visit_time"
        const val REMARKS_LIST = "sections_remarks_list"
    }

    override fun clone(): Any {
        return super.clone()
    }

    override fun display(context: Context): View {
        val view = BanInfoView(context)
        view.setModel(this)
        return view
    }

    /**
     * Holds one remark section: a count, a title, a link and its latest remarks.
     */
    class SectionModel : BaseModel() {
        @ModelField(json = Contract.COUNT)
        var count = 0

        @ModelField(json = Contract.TITLE)
        var title = ""

        @ModelField(json = Contract.URL)
        var url = ""

        @ModelField(json = Contract.LAST_REMARKS)
        var lastRemarks = arrayListOf<RemarkModel>()

        /**
         * This Contract shadows the outer one, so TITLE here means "text" and URL means "link",
         * not the outer keys.
         */
        object Contract : BaseModel.Contract() {
            const val COUNT = "cnt"
            const val TITLE = "text"
            const val URL = "link"
            const val LAST_REMARKS = "last_remarks"
        }

        override fun clone(): Any {
            return super.clone()
        }

        /**
         * Holds one remark, with its date, reason and ban time all kept as plain strings.
         */
        class RemarkModel : BaseModel() {
            @ModelField(json = Contract.DATE)
            var date = ""

            @ModelField(json = Contract.REASON)
            var reason = ""

            @ModelField(json = Contract.BAN_TIME)
            var banTime = ""

            object Contract : BaseModel.Contract() {
                const val DATE = "date"
                const val REASON = "reason"
                const val BAN_TIME = "ban_time"
            }

            override fun clone(): Any {
                return super.clone()
            }

            companion object {
                @JvmField
                val CREATOR = parcelableCreator<PJModel>()
            }
        }

        companion object {
            @JvmField
            val CREATOR = parcelableCreator<PJModel>()
        }
    }

    companion object {
        @JvmField
        val CREATOR = parcelableCreator<PJModel>()
    }
}
