/*
 * Holds a quest summary made of a progress number, a completed count and a list of item models.
 * Each field is tagged through ModelField with a key string from the nested Contract. display
 * builds a NewbieQuestView and hands it this model, and the nested NewbieQuestItemModel does the
 * same with a NewbieQuestItemView for a single entry. Both classes expose a CREATOR built by
 * PJModel.parcelableCreator so that Android can rebuild them from a Parcel.
 */
package com.mt.app.spaces.models.newbie

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.newbie.NewbieQuestItemView
import com.mt.app.spaces.views.newbie.NewbieQuestView
import java.util.ArrayList

class NewbieQuestModel : BaseModel() {

    @field:ModelField(json = Contract.PROGRESS)
    var progress: Int = 0

    @field:ModelField(json = Contract.COMPLETED_CNT)
    var completedCnt: Int = 0

    @field:ModelField(json = Contract.LIST)
    var list: ArrayList<NewbieQuestItemModel> = ArrayList()

    override fun display(context: Context): View {
        val view = NewbieQuestView(context)
        view.setModel(this)
        return view
    }

    override fun clone(): Any = super.clone()

    object Contract : BaseModel.Contract() {
        const val PROGRESS = "progress"
        const val COMPLETED_CNT = "completed_cnt"
        const val LIST = "list"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }

    class NewbieQuestItemModel : BaseModel() {
        @field:ModelField(json = Contract.ID)
        override var outerId: Int = -1

        @field:ModelField(json = Contract.TITLE)
        var title: String = ""

        @field:ModelField(json = Contract.URL)
        var url: String = ""

        @field:ModelField(json = Contract.COMPLETED)
        var completed: Boolean = false

        override fun display(context: Context): View {
            val view = NewbieQuestItemView(context)
            view.setModel(this)
            return view
        }

        override fun clone(): Any = super.clone()

        object Contract : BaseModel.Contract() {
            const val ID: String = "id"
            const val TITLE: String = "title"
            const val URL: String = "url"
            const val COMPLETED: String = "completed"
        }

        companion object {
            /**
             * The nested class needs its own static CREATOR, because Android reads the field from
             * the exact class being unparcelled.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
        }
    }
}
