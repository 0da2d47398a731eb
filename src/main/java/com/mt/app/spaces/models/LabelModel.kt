/*
 * Models a label with an icon name, text and subtext. It is filled from JSON through @ModelField
 * keys and stored in binary through pack and unpack. pack writes icon, rawText and rawSubText
 * after the base fields, and unpack reads them back in that same order, so the two must change
 * together. count and caption are filled only from JSON and are not packed or reset by init. Text
 * and subtext are read through getHtml rather than raw.
 */
package com.mt.app.spaces.models

import android.graphics.drawable.Drawable
import android.os.Parcelable
import androidx.core.util.ObjectsCompat
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import java.io.IOException
import org.json.JSONObject

/**
 * Статичные метки
 */
class LabelModel : BaseModel() {
    @ModelField(json = "icon")
    var icon: String? = null
    @ModelField(json = "text")
    var rawText: String? = null
    @ModelField(json = "sub_text")
    var rawSubText: String? = null
    /**
     * The number a header row shows beside its text (the remarks list header); pack() leaves it
     * out, since headers are built only from the server's answer.
     */
    @ModelField(json = "count")
    var count: String? = null
    /** Caption that block widgets prefer to the text when the server sends one; not packed. */
    @ModelField(json = "caption")
    var caption: String? = null

    /**
     * Opens the asset named after icon on every access. For example, icon "star" loads
     * "star_2x.png". The use block closes the stream, and a missing asset gives null because the
     * IOException is caught.
     */
    val standardIcon: Drawable?
        get() {
            var d: Drawable? = null
            try {
                d = SpacesApp.instance.assets.open("${icon}_2x.png").use { ims ->
                    Drawable.createFromStream(ims, null)
                }
            } catch (ignored: IOException) {
            }

            return d
        }

    /**
     * Текст лейбла
     */
    var text: String
        get() = getHtml("rawText").toString()
        set(mText) {
            this.rawText = mText
        }

    /**
     * Доп. текст лейбла
     */
    var subText: String
        get() = getHtml("rawSubText").toString()
        set(mText) {
            this.rawSubText = mText
        }

    /**
     * Сравнение 2х объектов
     * @param other Any?
     * @return Boolean
     */
    override fun equals(other: Any?): Boolean {
        // Only rawText and rawSubText are compared. Two labels with the same text but different
        // icon, count or caption are equal.
        if (other !is LabelModel) {
            return false
        }

        return ObjectsCompat.equals(other.rawText, this.rawText) &&
            ObjectsCompat.equals(other.rawSubText, this.rawSubText)
    }

    /**
     * Клонирование объекта
     * @return LabelModel
     * @throws CloneNotSupportedException
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    override fun init() {
        super.init()
        icon = ""
        rawText = ""
        rawSubText = ""
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): LabelModel {
        super.pack(stream, constructor)

        // The write order must match the read order in unpack, or each field is read back into the
        // wrong property.
        stream.writeString(icon)
        stream.writeString(rawText)
        stream.writeString(rawSubText)

        return this
    }

    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        return this
    }

    override fun unpack(
        stream: AbstractSerializedData,
        readConstructor: Boolean,
        exception: Boolean
    ): LabelModel {
        super.unpack(stream, readConstructor, exception)

        // The exception flag is passed to every read, so a short stream is handled the same way
        // for each field.
        icon = stream.readString(exception)
        rawText = stream.readString(exception)
        rawSubText = stream.readString(exception)

        return this
    }

    object Contract : BaseModel.Contract() {
        const val ICON = "icon"
        const val TEXT = "text"
        const val SUB_TEXT = "sub_text"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> =
            PJModel.parcelableCreator<LabelModel>()
    }
}
