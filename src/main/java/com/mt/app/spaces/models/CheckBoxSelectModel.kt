/*
 * Carries the data for a group of checkbox items and renders it as a CheckBoxGroupView through
 * display. Its properties are tagged with Contract keys, and Contract extends BaseModel.Contract,
 * so the inherited keys are reachable too.
 */
package com.mt.app.spaces.models

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.base.CheckBoxGroupView

class CheckBoxSelectModel : BaseModel() {

    @ModelField(json = Contract.LABEL)
    @HTML
    var label: LabelModel? = null

    @ModelField(json = Contract.NAME)
    var name = ""

    @ModelField(json = Contract.ITEMS)
    var items = ArrayList<CheckBoxModel>()

    /**
     * This property is filled from the default_value key, not from a key named after the property,
     * and it starts at -1 before any value is set.
     */
    @ModelField(json = Contract.CURRENT_VALUE)
    var currentValue = -1L

    @ModelField(json = Contract.ERROR)
    var error = ""

    internal object Contract : BaseModel.Contract() {
        const val LABEL: String = "label"
        const val NAME: String = "name"
        const val ITEMS: String = "items"
        const val CURRENT_VALUE = "default_value"
        const val ERROR = "error"
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()

    }

    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Builds a new CheckBoxGroupView on every call and hands it this model.
     */
    override fun display(context: Context): View {
        val view = CheckBoxGroupView(context)
        view.setModel(this)
        return view
    }

}
