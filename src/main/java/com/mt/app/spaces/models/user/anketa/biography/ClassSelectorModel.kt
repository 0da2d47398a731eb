/*
 * Holds the class-letter part of a biography form, read from JSON, and renders it as a
 * BiographyTextInputView bound to the model.
 */
package com.mt.app.spaces.models.user.anketa.biography

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.user.anketa.biography.BiographyTextInputView

class ClassSelectorModel : BaseModel() {

    object Contract : BaseModel.Contract() {
        const val IS_HIDDEN = "is_hidden"
        const val NAME = "name"
        const val CLASS_LETTER = "class_letter"
        /**
         * The error key is "class_letter_error", not the plain "error" key used by the other
         * biography models.
         */
        const val ERROR = "class_letter_error"
    }

    @ModelField(json = Contract.IS_HIDDEN)
    var isHidden: Boolean = false

    @ModelField(json = Contract.NAME)
    var name: String = ""

    @ModelField(json = Contract.CLASS_LETTER)
    var letter: String = ""

    @ModelField(json = Contract.ERROR)
    var error: String = ""

    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Uses the generic text input view rather than a dedicated selector, and creates a new view on
     * each call.
     */
    override fun display(context: Context): View {
        val view = BiographyTextInputView(context)
        view.setModel(this)
        return view
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = parcelableCreator()
    }

}
