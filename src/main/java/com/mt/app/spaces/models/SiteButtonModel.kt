package com.mt.app.spaces.models

import android.os.Parcelable

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

import org.json.JSONArray

class SiteButtonModel : BaseModel() {
  @ModelField(json = "icon")
  var icon = ""
  @ModelField(json = "name")
  var name = ""
  @ModelField(json = "value")
  var value = ""
  /** Entries {"key", "value"} that the button hands on when pressed. */
  @ModelField(json = "data")
  var data = JSONArray()
  @ModelField(json = "disabled")
  var isDisabled = false

  /**
   * The value of the first data entry under the given key, or null when there is none.
   */
  fun getData(key: String): Any? {
    for (i in 0 until data.length()) {
      val entry = data.optJSONObject(i) ?: continue
      if (entry.optString("key") == key) return entry.opt("value")
    }
    return null
  }

  @Throws(CloneNotSupportedException::class)
  override fun clone(): Any {
    return super.clone()
  }

  public override fun init() {
    super.init()

    icon = ""
    name = ""
    value = ""
    data = JSONArray()
    isDisabled = false
  }

  /**
   * The fields are written as icon, name, value, data, disabled, and unpack reads them in that same order. A new
   * field needs the same position in both.
   */
  override fun pack(stream: AbstractSerializedData, constructor: Int): SiteButtonModel {
    super.pack(stream, constructor)

    stream.writeString(icon)
    stream.writeString(name)
    stream.writeString(value)
    stream.writeString(data.toString())
    stream.writeBool(isDisabled)

    return this
  }

  /**
   * Base fields are read first because super.pack writes them before this class's fields.
   */
  override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): SiteButtonModel {
    super.unpack(stream, readConstructor, exception)


    icon = stream.readString(exception)
    name = stream.readString(exception)
    value = stream.readString(exception)
    data = JSONArray(stream.readString(exception))
    isDisabled = stream.readBool(exception)

    return this
  }

  object Contract : BaseModel.Contract() {
    const val ICON = "icon"
    const val NAME = "name"
    const val VALUE = "value"
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<out PJModel?> = PJModel.parcelableCreator<SiteButtonModel>()
  }
}
