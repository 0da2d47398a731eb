/*
 * Describes a text field filled from JSON through @ModelField keys and shown as a TextInputView
 * that is handed this model. value is a view over rawValue: reads go through the HTML lookup, and
 * writes store the text as is. pack and unpack move the same six fields in one fixed order. create
 * builds a model in code with a length limit.
 */
package com.mt.app.spaces.models

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.base.TextInputView

class TextInputModel : BaseModel() {
  @ModelField(json = "name")
  var name = ""
  var value: String
    get() = getHtml(::rawValue.name).toString()
    set(mText) {
      rawValue = mText
    }
  @ModelField(json = "value")
  var rawValue = ""
  @ModelField(json = "error")
  var error = ""
  @ModelField(json = "placeholder")
  var placeholder = ""
  @ModelField(json = "label")
  var label = ""
  @ModelField(json = "maxlength")
  var maxLength = 0

  @Throws(CloneNotSupportedException::class)
  override fun clone(): Any {
    return super.clone()
  }

  override fun display(context: Context): View {
    val view = TextInputView(context)
    // The view receives the model itself rather than copies of its fields.
    view.setModel(this)
    return view
  }

  public override fun init() {
    super.init()

    name = ""
    rawValue = ""
    error = ""
    placeholder = ""
    label = ""
    maxLength = 0
  }

  override fun pack(stream: AbstractSerializedData, constructor: Int): TextInputModel {
    super.pack(stream, constructor)

    stream.writeString(name)
    // rawValue is written, not value, so the text comes back from unpack without passing through
    // the HTML lookup.
    stream.writeString(rawValue)
    stream.writeString(error)
    stream.writeString(placeholder)
    stream.writeString(label)
    stream.writeInt32(maxLength)

    return this
  }

  override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): TextInputModel {
    super.unpack(stream, readConstructor, exception)


    name = stream.readString(exception)
    rawValue = stream.readString(exception)
    error = stream.readString(exception)
    placeholder = stream.readString(exception)
    label = stream.readString(exception)
    maxLength = stream.readInt32(exception)

    return this
  }

  object Contract : BaseModel.Contract() {
    const val NAME = "name"
    const val VALUE = "value"
    const val ERROR = "error"
    const val PLACEHOLDER = "placeholder"
    const val LABEL = "label"
    const val MAX_LENGTH = "maxlength"
  }

  companion object {
    /**
     * A model for a field that the app builds itself rather than reads from the server. A
     * maxLength of 0 leaves the text unlimited.
     */
    @JvmStatic
    fun create(value: String, placeholder: String, label: String, maxLength: Int): TextInputModel =
      TextInputModel().apply {
        this.value = value
        this.placeholder = placeholder
        this.label = label
        // Any limit of 0 or below becomes Int.MAX_VALUE, so create("", "", "Name", -5) gives
        // maxLength 2147483647, whereas init leaves 0.
        this.maxLength = if (maxLength > 0) maxLength else Int.MAX_VALUE
      }

    @JvmField
    val CREATOR: Parcelable.Creator<out PJModel?> = PJModel.parcelableCreator<TextInputModel>()
  }
}
