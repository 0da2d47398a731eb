/*
 * Carries a day, month and year together with caption and error texts, with fields tagged by JSON
 * keys. It turns itself into a DatePicker view on request. display builds a new view on each call
 * and passes it this same instance.
 */
package com.mt.app.spaces.models

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.base.DatePicker

@Suppress("unused")
class DatePickerModel : BaseModel() {

    @ModelField(json = Contract.CURRENT_YEAR)
    var currentYear: Int = 0

    @ModelField(json = Contract.CURRENT_MONTH)
    var currentMonth: Int = 0

    @ModelField(json = Contract.CURRENT_DAY)
    var currentDay: Int = 0

    @ModelField(json = Contract.ERROR)
    var error: String = ""

    @ModelField(json = Contract.CAPTION)
    var caption: String = ""

    /**
     * Year, month and day all go back to 0 and both texts to empty, matching the declared
     * defaults.
     */
    override fun init() {
        super.init()
        currentYear = 0
        currentMonth = 0
        currentDay = 0
        error = ""
        caption = ""
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    object Contract : BaseModel.Contract() {
        const val CURRENT_YEAR = "current_year"
        const val CURRENT_MONTH = "current_month"
        const val CURRENT_DAY = "current_day"
        const val ERROR = "error"
        const val CAPTION = "caption"
    }

    /**
     * Each call creates a separate DatePicker for the given context, all bound to this one model.
     */
    override fun display(context: Context): View {
        val datePicker = DatePicker(context)
        datePicker.setModel(this)
        return datePicker
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<DatePickerModel>()
    }
}
