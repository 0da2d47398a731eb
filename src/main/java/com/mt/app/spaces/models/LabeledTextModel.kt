/*
 * Pairs a label with a value that the JSON "value" key may give as a single link object, an array
 * of links or plain text. setAttributes places it into textModel, textModels or rawText in that
 * order of checks. pack writes label, rawText, a flag followed by textModel when it is present,
 * then a count and each link. unpack reads these back in the same order, so both methods must
 * change together.
 */
package com.mt.app.spaces.models

import android.os.Parcelable
import android.util.Log
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import java.util.ArrayList
import org.json.JSONException
import org.json.JSONObject

/**
 * Динамичные метки
 */
class LabeledTextModel : BaseModel() {
    @ModelField(json = "label")
    var label = ""

    var rawText = ""

    var textModel: LinkModel? = null

    var textModels: ArrayList<LinkModel> = ArrayList()

    /**
     * Установить текст лейбла
     * @param mText String
     */
    fun setText(mText: String) {
        this.rawText = mText
    }

    /**
     * Получить текст лейбла
     * @return String
     */
    fun getText() = getHtml("rawText").toString()

    /**
     * Клонирование объекта
     * @return LabeledTextModel
     * @throws CloneNotSupportedException
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    override fun init() {
        super.init()
        label = ""
        rawText = ""
        textModel = null
        textModels = ArrayList()
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): LabeledTextModel {
        super.pack(stream, constructor)

        stream.writeString(label)
        stream.writeString(rawText)

        // The flag lets unpack tell whether a packed LinkModel follows before it reads one.
        if (textModel == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            // Nested links are written with their own pack and read back with unpack(stream, true,
            // exception).
            textModel!!.pack(stream)
        }

        // The count comes before the items. With two links, the value 2 is written and then two
        // packed links.
        stream.writeInt32(textModels.size)

        for (model in textModels) {
            model.pack(stream)
        }

        return this
    }

    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)

        try {
            // An object value sets textModel, an array appends to textModels, and anything else is
            // read as a string. For example, {"value":"abc"} sets rawText to "abc".
            if (json.has(Contract.VALUE)) {
                val obj = json.optJSONObject(Contract.VALUE)
                if (obj != null) {
                    val linkModel = LinkModel()
                    linkModel.setAttributes(obj)
                    textModel = linkModel
                } else {
                    val arr = json.optJSONArray(Contract.VALUE)
                    if (arr != null) {
                        val len = arr.length()
                        // Elements are collected in a temporary list. If any element is not an
                        // object, getJSONObject throws before anything is added, and textModels
                        // stays unchanged.
                        val parsed = ArrayList<LinkModel>()
                        for (i in 0 until len) {
                            val linkModel = LinkModel()
                            linkModel.setAttributes(arr.getJSONObject(i))
                            parsed.add(linkModel)
                        }
                        // Entries are appended, not replaced, so calling setAttributes again adds
                        // to the links already held.
                        textModels.addAll(parsed)
                    } else {
                        rawText = json.getString(Contract.VALUE)
                    }
                }
            }
        } catch (e: JSONException) {
            // A JSONException is only logged. The model keeps whatever the earlier branches set.
            Log.e("LabeledTextModel", "LINK MODEL ERROR " + e.toString(), e)
        }

        return this
    }

    override fun unpack(
        stream: AbstractSerializedData,
        readConstructor: Boolean,
        exception: Boolean
    ): LabeledTextModel {
        super.unpack(stream, readConstructor, exception)

        label = stream.readString(exception)
        rawText = stream.readString(exception)

        // Reads the presence flag written by pack. When it is false, textModel keeps its current
        // value.
        if (stream.readBool(exception)) {
            textModel = LinkModel().unpack(stream, true, exception)
        }

        val len = stream.readInt32(exception)
        // Appends each unpacked link, so entries already in textModels are kept ahead of the new
        // ones.
        for (i in 0 until len) {
            textModels.add(LinkModel().unpack(stream, true, exception))
        }

        return this
    }

    object Contract : BaseModel.Contract() {
        const val LABEL = "label"
        const val VALUE = "value"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> =
            PJModel.parcelableCreator<LabeledTextModel>()
    }
}
