/*
 * Holds an optional city selector that is read from a nested JSON path. setAttributes first runs
 * the base parsing, then looks for fields_widgets.place_selector and, if it exists, parses it into
 * a new CitySelectorModel. display() passes the model to an AllegedCityView.
 */
package com.mt.app.spaces.models.user

import android.content.Context
import android.util.Log
import android.view.View
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.services.CitySelectorModel
import com.mt.app.spaces.views.user.AllegedCityView
import org.json.JSONException
import org.json.JSONObject

class AllegedCityModel : BaseModel() {
    /**
     * Stays null unless the nested place_selector object is found, so any reader must handle null.
     */
    @ModelField
    var selector: CitySelectorModel? = null

    object Contract : BaseModel.Contract() {
        const val FIELDS_WIDGETS = "fields_widgets"
        const val PLACE_SELECTOR = "place_selector"
    }

    override fun clone(): Any {
        return super.clone()
    }

    override fun setAttributes(json: JSONObject): BaseModel {
        // Runs the base field mapping first; the lookup below is done by hand because the selector
        // sits two levels down.
        super.setAttributes(json)
        try {
            if (json.has(Contract.FIELDS_WIDGETS)) {
                val fieldsWidgets = json.getJSONObject(Contract.FIELDS_WIDGETS)
                if (fieldsWidgets.has(Contract.PLACE_SELECTOR)) {
                    val placeSelector = fieldsWidgets.getJSONObject(Contract.PLACE_SELECTOR)
                    val model = CitySelectorModel()
                    // selector is assigned only after this call returns, so if parsing throws,
                    // selector keeps its previous value.
                    model.setAttributes(placeSelector)
                    selector = model
                }
            }
        } catch (e: JSONException) {
            // getJSONObject throws if either key holds something other than an object; the error
            // is only logged, and the model is still returned with whatever the base parsing set.
            Log.e("ERROR", "ALLEGED CITY MODEL $e")
        }
        return this
    }

    override fun display(context: Context): View {
        val view = AllegedCityView(context)
        view.setModel(this)
        return view
    }

    companion object {
        @JvmField
        val CREATOR = parcelableCreator<PJModel>()
    }
}
