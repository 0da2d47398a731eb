/*
 * Holds a radio-button group read from JSON and builds its view according to mode: a switcher, a
 * drop-down, or a plain radio group for any other mode value. The switcher and plain views take
 * the whole model, while the drop-down is filled directly from the items, the label and the
 * position of the current value. init resets every field to its default.
 */
package com.mt.app.spaces.models

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.base.DropDownView
import com.mt.app.spaces.views.base.RadioGroupView
import com.mt.app.spaces.views.base.SwitcherRadioGroupView

class RadioGroupModel: BaseModel() {
    override fun display(context: Context): View {
        return when (mode) {
            MODE.SWITCHER -> {
                val view = SwitcherRadioGroupView(context)
                view.name = name
                view.setModel(this)
                view
            }

            MODE.DROPDOWN -> {
                val view = DropDownView(context)
                view.name = name
                // Index of the first item whose value equals currentValue; stays -1 when none
                // match.
                var index = -1
                for ((i, obj) in items.withIndex()) {
                    if (obj.value == currentValue) {
                        index = i
                        break
                    }
                }

                // label must be set in drop-down mode; its text gets a colon, e.g. "Sort" becomes
                // "Sort:".
                view.fill(label!!.text + ":", items, index)
                view.twoRows()
                view
            }

            else -> {
                val view = RadioGroupView(context)
                view.setModel(this)
                view
            }
        }
    }

    object MODE {
        const val DEFAULT = 1
        const val TOGGLE = 2
        const val SWITCHER = 3
        const val DROPDOWN = 4
    }

    object Contract: BaseModel.Contract() {
        const val LABEL = "label"
        const val NAME = "name"
        const val ITEMS = "items"
        const val CURRENT_VALUE = "current_value"
        const val MODE = "mode"
        const val ERROR = "error"
    }

    @HTML
    @ModelField(json = Contract.LABEL)
    var label: LabelModel? = null

    @ModelField(json = Contract.NAME)
    var name = ""

    @ModelField(json = Contract.ITEMS)
    var items = ArrayList<CheckBoxModel>()

    @ModelField(json = Contract.CURRENT_VALUE)
    var currentValue = 0

    @ModelField(json = Contract.MODE)
    var mode = 0

    @ModelField(json = Contract.ERROR)
    var error = ""

    /**
     * Returns every field to its declared default after the base reset.
     */
    override fun init() {
        super.init()
        label = null
        name = ""
        items = ArrayList()
        currentValue = 0
        mode = 0
        error = ""
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
