/*
 * Describes one checkbox option, possibly with nested sub_inputs of the same type, with fields
 * tagged by Contract keys and carried as a Parcelable through CREATOR. The shown text and icon
 * both come from the attached LabelModel first. getTitle falls back to the HTML-marked mTitle, and
 * getIcon falls back to null.
 */
package com.mt.app.spaces.models

import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.text.TextUtils

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

import java.io.IOException

import org.json.JSONObject

@Suppress("UNCHECKED_CAST", "unused", "MemberVisibilityCanBePrivate")
class CheckBoxModel : BaseModel {

    object Contract : BaseModel.Contract() {
        const val LABEL = "label"
        const val TITLE = "title"
        const val NAME = "name"
        const val IS_CHECKED = "is_checked"
        const val VALUE = "value"
        const val SUB_INPUTS = "sub_inputs"
    }

    @ModelField(json = Contract.NAME)
    var name: String? = null // Название чекбокса

    @BaseModel.HTML
    @ModelField(json = Contract.TITLE)
    var mTitle: CharSequence? = null // текст надписи

    @ModelField(json = Contract.VALUE) // Значение
    var value: Int = 0

    @ModelField(json = Contract.IS_CHECKED)
    var isChecked: Boolean = false // Выбрали/не выбрали

    @BaseModel.HTML
    @ModelField(json = Contract.LABEL)
    var mLabel: LabelModel? = null

    @ModelField(json = Contract.SUB_INPUTS)
    var subInputs: ArrayList<CheckBoxModel>? = null

    constructor() : super()

    constructor(attributes: JSONObject) : super(attributes)

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Resets to empty values. mTitle becomes an empty string rather than null, and subInputs
     * becomes an empty list rather than null.
     */
    override fun init() {
        super.init()
        mLabel = null
        mTitle = ""
        subInputs = ArrayList()
        name = ""
    }

    /**
     * Builds the asset name from the label icon plus a suffix, so icon "check" opens
     * "check_2x.png". A missing label, an empty icon or an unreadable asset all give null instead
     * of throwing.
     */
    fun getIcon(): Drawable? {
        val label = mLabel
        if (label != null && !TextUtils.isEmpty(label.icon)) {
            try {
                return SpacesApp.getInstance().assets.open(label.icon + "_2x.png").use { ims ->
                    Drawable.createFromStream(ims, null)
                }
            } catch (e: IOException) {
                return null
            }
        }
        return null
    }

    /**
     * Label text wins whenever it is non-null, even if it is empty. Only a missing label or null
     * text falls back to mTitle, which is looked up by its field name, so renaming mTitle breaks
     * this lookup.
     */
    fun getTitle(): String {
        val label = mLabel
        if (label != null) {
            val text = label.text
            if (text != null) {
                return text
            }
        }
        return getHtml("mTitle").toString()
    }

    companion object {

        /**
         * The fields are assigned after the no-argument constructor has run, so these values
         * replace the ones it left.
         */
        fun newCheckBox(title: CharSequence, value: Int, isChecked: Boolean = false): CheckBoxModel {
            return CheckBoxModel().apply {
                mTitle = title
                this.value = value
                this.isChecked = isChecked
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<CheckBoxModel>()
    }
}
