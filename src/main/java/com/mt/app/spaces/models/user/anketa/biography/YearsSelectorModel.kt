/*
 * Describes a year-picking biography field read from JSON: labels, error state, type code, hidden
 * flag and three lists of years. Each list holds YearModel entries that pair a year value with a
 * selected flag. display builds a YearSelectorView bound to the model. The CREATOR objects let
 * both classes go through Parcels.
 */
package com.mt.app.spaces.models.user.anketa.biography

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.user.anketa.YearSelectorView

class YearsSelectorModel : BaseModel() {

    object Contract : BaseModel.Contract() {
        const val NAME = "name"
        const val LABEL = "label"
        const val ERROR_TEXT = "error_text"
        const val ERROR = "error"
        const val TYPE = "type"
        const val IS_HIDDEN = "is_hidden"

        const val YEARS_FROM = "year_from_select"
        const val YEARS_TO = "year_to_select"
        const val YEARS = "year_select"
    }

    @ModelField(json = Contract.NAME)
    var name: String = ""

    @ModelField(json = Contract.LABEL)
    var label: String = ""

    @ModelField(json = Contract.ERROR_TEXT)
    var errorText: String = ""

    /**
     * A Boolean flag here, while errorText carries the message.
     */
    @ModelField(json = Contract.ERROR)
    var error: Boolean = false

    @ModelField(json = Contract.TYPE)
    var type: Int = 0

    @ModelField(json = Contract.IS_HIDDEN)
    var isHidden: Boolean = false

    /**
     * Three separate lists, one per JSON key, each starting empty.
     */
    @ModelField(json = Contract.YEARS_FROM)
    var yearsFrom: ArrayList<YearModel> = ArrayList()

    @ModelField(json = Contract.YEARS_TO)
    var yearsTo: ArrayList<YearModel> = ArrayList()

    @ModelField(json = Contract.YEARS)
    var years: ArrayList<YearModel> = ArrayList()

    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Creates a new YearSelectorView on every call and passes it this model.
     */
    override fun display(context: Context): View {
        val view = YearSelectorView(context)
        view.setModel(this)
        return view
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = parcelableCreator()
    }

    /**
     * One entry in a year list: the year as an Int and whether it is marked selected.
     */
    class YearModel : BaseModel() {

        object Contract : BaseModel.Contract() {
            const val VALUE = "value"
            const val SELECTED = "selected"
        }

        @ModelField(json = Contract.VALUE)
        var value: Int = 0

        @ModelField(json = Contract.SELECTED)
        var selected: Boolean = false

        override fun clone(): Any {
            return super.clone()
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<out PJModel> = parcelableCreator()
        }
    }
}
