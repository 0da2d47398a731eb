/*
 * Describes one biography form field read from JSON. It carries the field's value, label,
 * placeholder, error strings, type code, parent id, length limit, hidden flag and access settings.
 * display turns the model into a BiographyObjectSelector view bound to it. CREATOR lets the model
 * be carried in a Parcel.
 */
package com.mt.app.spaces.models.user.anketa.biography

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.models.acl.ACLSettingsModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.user.anketa.biography.BiographyObjectSelector

class BiographyObjectSelectorModel : BaseModel() {

    object Contract : BaseModel.Contract() {
        const val VALUE = "value"
        const val LABEL = "label"
        const val PLACEHOLDER = "placeholder"
        const val NAME = "name"
        const val ERROR_TEXT = "error_text"
        const val ERROR = "error"
        const val TITLE = "title"
        const val TYPE = "type"
        const val PARENT_ID = "parent_id"
        const val MAX_LENGTH = "maxlength"
        const val IS_HIDDEN = "is_hidden"
        const val ACCESS_SETTINGS = "access_settings"
    }

    /**
     * Named integer type codes. Nothing in this class compares type against them.
     */
    object BIOGRAPHY_TYPE {
        const val SCHOOLS = 1
        const val UNIVERSITIES = 2
        const val SERVICE = 3
        const val CAREER = 4

        const val SITES = 6
        const val FACULTIES = 7
        const val CHAIRS = 8
    }

    @ModelField(json = Contract.VALUE)
    var value: String = ""

    @ModelField(json = Contract.LABEL)
    var label: String = ""

    @ModelField(json = Contract.PLACEHOLDER)
    var placeholder: String = ""

    @ModelField(json = Contract.NAME)
    var name: String = ""

    @ModelField(json = Contract.ERROR_TEXT)
    var errorText: String = ""

    /**
     * Kept as a String here, unlike the Boolean error in YearsSelectorModel.
     */
    @ModelField(json = Contract.ERROR)
    var error: String = ""

    @ModelField(json = Contract.TITLE)
    var title: String = ""

    @ModelField(json = Contract.TYPE)
    var type: Int = 0

    @ModelField(json = Contract.PARENT_ID)
    var parentId: Long = 0

    @ModelField(json = Contract.MAX_LENGTH)
    var maxLength: Int = 0

    @ModelField(json = Contract.IS_HIDDEN)
    var isHidden: Boolean = false

    /**
     * Stays null unless it is set from the JSON or by a caller.
     */
    @ModelField(json = Contract.ACCESS_SETTINGS)
    var accessSettings: ACLSettingsModel? = null

    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Builds a fresh BiographyObjectSelector on every call and passes this model to it through
     * setModel before returning it.
     */
    override fun display(context: Context): View {
        val view = BiographyObjectSelector(context)
        view.setModel(this)
        return view
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = parcelableCreator()
    }
}
