/*
 * Holds an inline app entry parsed from JSON, with a link, name, logo and close link, and renders
 * it through AppInlineView. Each property is tagged with @ModelField naming its key in Contract,
 * and the companion exposes a Parcelable creator built for this type.
 */
package com.mt.app.spaces.models.app

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.app.AppInlineView

import org.json.JSONObject

class AppInlineModel : BaseModel() {

    @ModelField(json = Contract.URL)
    var url: String = ""

    @ModelField(json = Contract.NAME)
    var name: String = ""

    @ModelField(json = Contract.LOGO)
    var logo: String = ""

    @ModelField(json = Contract.CLOSE_URL)
    var closeUrl: String = ""

    override fun clone(): Any = super.clone()

    /**
     * Creates the view and passes this model in, so the view reads its fields from the model.
     */
    override fun display(context: Context): View = AppInlineView(context).apply { setModel(this@AppInlineModel) }

    override fun setAttributes(json: JSONObject): BaseModel = super.setAttributes(json)

    object Contract : BaseModel.Contract() {
        const val URL       = "appLink"
        const val NAME      = "appName"
        const val LOGO      = "appLogo"
        const val CLOSE_URL = "closeLink"
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.Companion.parcelableCreator<AppInlineModel>()
    }

}
