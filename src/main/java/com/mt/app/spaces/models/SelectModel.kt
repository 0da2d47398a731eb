/*
 * Describes a drop-down choice whose fields are filled from JSON keys through the @ModelField
 * annotations, and turns itself into a DropDownView on display. The selected entry is found by
 * matching currentValue against the values of items, and init puts every field back to its empty
 * default.
 */
package com.mt.app.spaces.models

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.base.DropDownView

class SelectModel : BaseModel() {
  @ModelField(json = "param_name")
  var name = ""
  @HTML
  @ModelField(json = "label")
  var label = ""
  @ModelField(json = "cur_value")
  var currentValue = 0
  @ModelField(json = "error")
  var error = ""
  @ModelField(json = "empty_value")
  var emptyValue = ""
  @ModelField(json = "items")
  var items = ArrayList<CheckBoxModel>()

  @Throws(CloneNotSupportedException::class)
  override fun clone(): Any {
    return super.clone()
  }

  override fun display(context: Context): View {
    val view = DropDownView(context)
    view.name = name

    // indexOfFirst gives -1 when no item has this value, for example currentValue 0 with items
    // valued 1 and 2, and that -1 is passed to fill unchanged.
    val currentValueIndex = items.indexOfFirst { it.value == currentValue }

    view.fill("$label:", items, currentValueIndex)
    view.twoRows()
    return view
  }

  public override fun init() {
    super.init()

    label = ""
    name = ""
    items = ArrayList()
    currentValue = 0
    error = ""
    emptyValue = ""
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<out PJModel?> = PJModel.parcelableCreator<SelectModel>()
  }

  object Contract : BaseModel.Contract() {
    const val NAME = "param_name"
    const val LABEL = "label"
    const val CURRENT_VALUE = "cur_value"
    const val ERROR = "error"
    const val EMPTY_VALUE = "empty_value"
    const val ITEMS = "items"
  }
}
