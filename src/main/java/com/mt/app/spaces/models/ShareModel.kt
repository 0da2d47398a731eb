/*
 * Holds a shared object: its URL, title, type code and not-found, blocked and forbidden flags,
 * plus a nested model for the object's widget. setAttributes picks the nested model's class from
 * the widget JSON and objectType. pack and unpack carry the nested model through the stream by
 * writing its class name ahead of its own data. Both methods must keep the same field order for a
 * packed stream to read back.
 */
package com.mt.app.spaces.models

import android.os.Parcelable

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.diary.DiaryShareModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.forum.ForumShareModel
import com.mt.app.spaces.models.mail.MessageModel

import org.json.JSONException
import org.json.JSONObject

class ShareModel : BaseModel {
  @ModelField(json = "object_URL")
  var URL: String? = null
    private set
  @ModelField(json = "blocked")
  var blocked = false
  @ModelField(json = "forbidden")
  var forbidden = false
  @HTML
  @ModelField(json = "title")
  private var mObjectTitle: String? = null
  @ModelField(json = "not_found")
  var notFound = false
  var objectModel: BaseModel? = null
  @ModelField(json = "title_URL")
  private var titleURL: String? = null
  @ModelField(json = "object_type")
  var objectType = -1

  constructor() {}

  constructor(stream: AbstractSerializedData, exception: Boolean) : super(stream, exception) {}
  constructor(attributes: String) : super(attributes) {}
  constructor(attributes: JSONObject) : super(attributes) {}

  @Throws(CloneNotSupportedException::class)
  override fun clone(): ShareModel {
    return super.clone() as ShareModel
  }

  fun getTitle(): String {
    // The HTML value is looked up by the property's name, so a rename of mObjectTitle carries over
    // to this lookup.
    return getHtml(::mObjectTitle.name).toString()
  }

  fun getTitleURL(): String? {
    return titleURL
  }

  override fun init() {
    super.init()

    URL = ""
    titleURL = ""
    mObjectTitle = ""
    objectType = -1
    objectModel = null
  }

  override fun pack(stream: AbstractSerializedData, constructor: Int): ShareModel {
    super.pack(stream, constructor)

    stream.writeString(URL)
    stream.writeString(mObjectTitle)
    stream.writeInt32(objectType)
    stream.writeString(titleURL)
    stream.writeBool(notFound)
    stream.writeBool(blocked)
    stream.writeBool(forbidden)

    // A flag marks whether a nested model follows, and unpack reads it before the class name and
    // the model's data.
    if (objectModel != null) {
      stream.writeBool(true)
      // The full runtime class name lets unpack rebuild the same subclass by reflection.
      stream.writeString(objectModel!!::class.java.name)
      objectModel!!.pack(stream)
    } else {
      stream.writeBool(false)
    }

    return this
  }

  override fun setAttributes(json: JSONObject): ShareModel {
    super.setAttributes(json)

    // getJSONObject throws when "object_widget" is absent or not an object, which jumps to the
    // catch and also skips the flag checks below.
    try {
      val shareJson = json.getJSONObject("object_widget")

      // A widget carrying both "color" and "text" becomes an error widget, whatever objectType
      // says.
      if (shareJson.has("color") && shareJson.has("text")) {
        objectModel = ErrorModel(shareJson)
      } else {
        // The widget model depends on the shared object's type code
        when (objectType) {
          ObjectConst.TYPE.MAIL_MSG, ObjectConst.TYPE.MAIL_TALK_MSG -> {
            objectModel = MessageModel(shareJson)
          }
          // Only the first attachment found is kept. With none, objectModel keeps its earlier
          // value, as it does for any type code not listed in this when.
          ObjectConst.TYPE.FILE, ObjectConst.TYPE.MUSIC, ObjectConst.TYPE.PICTURE, ObjectConst.TYPE.VIDEO -> {
            val attachmentsVector = ArrayList<AttachModel>()
            Toolkit.getAttachmentsFromMail(shareJson, attachmentsVector)
            if (attachmentsVector.size > 0) {
              objectModel = attachmentsVector[0]
            }
          }
          ObjectConst.TYPE.FORUM_TOPIC -> {
            objectModel = ForumShareModel(shareJson)
          }
          ObjectConst.TYPE.DIARY_TOPIC, ObjectConst.TYPE.DIARY_COMM_TOPIC -> {
            objectModel = DiaryShareModel(shareJson)
          }
        }
      }

      // Each flag is only ever set to true here, when its value reads as an int above 0, for
      // example "blocked": 1. A 0, or a value optInt cannot read as a number, leaves the field as
      // it was.
      if (json.has("not_found") && json.optInt("not_found", 0) > 0)
        notFound = true
      if (json.has("blocked") && json.optInt("blocked", 0) > 0)
        blocked = true
      if (json.has("forbidden") && json.optInt("forbidden", 0) > 0)
        forbidden = true
    } catch (e: JSONException) {
      val message = "SHARE MODEL $e"
    }

    return this
  }

  override fun toString(): String {
    return super.toString() + ", share: $objectModel"
  }

  override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): ShareModel {
    super.unpack(stream, readConstructor, exception)

    URL = stream.readString(exception)
    mObjectTitle = stream.readString(exception)
    objectType = stream.readInt32(exception)
    titleURL = stream.readString(exception)
    notFound = stream.readBool(exception)
    blocked = stream.readBool(exception)
    forbidden = stream.readBool(exception)

    // The class named in the stream needs a no-argument constructor that newInstance can call. Any
    // failure in creating or reading the nested model is printed and not thrown on.
    if (stream.readBool(exception)) {
      try {
        objectModel = Class.forName(stream.readString(exception)).asSubclass(BaseModel::class.java).getDeclaredConstructor().newInstance()
        (objectModel as BaseModel).unpack(stream, true, exception)
      } catch (e: Exception) {
        e.printStackTrace()
      }

    }

    return this
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<out PJModel?> = PJModel.parcelableCreator<ShareModel>()
  }

  object Contract : BaseModel.Contract() {
    const val OBJECT_URL = "object_URL"
    const val TITLE_URL = "title_URL"
    const val OBJECT_TYPE = "object_type"
    const val BLOCKED = "blocked"
    const val FORBIDDEN = "forbidden"
    const val NOT_FOUND = "not_found"
    const val OBJECT_TITLE = "title"
  }
}
