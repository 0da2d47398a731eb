/*
 * Holds a section number and a short flag for a user setting, filled from the "section" and
 * "short" JSON keys, and displays itself through a ShortModeView. setAttributes runs the base
 * mapping first and then sets the short flag again from an integer reading of "short", so the
 * value derived here is the one that remains.
 */
package com.mt.app.spaces.models.user

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.user.ShortModeView
import org.json.JSONException
import org.json.JSONObject

class ShortModeModel: BaseModel() {

    @ModelField(json=Contract.SECTION)
    var section: Int = 0
    @ModelField(json=Contract.SHORT)
    var short: Boolean = false

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Builds a new view on each call and binds it to this model.
     */
    override fun display(context: Context): View? {

        val view = ShortModeView(context)
        view.setModel(this)

        return view
    }

    public override fun init() {
        super.init()
        short = false
        section = 0
    }

    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        try {
            // optInt falls back to 0 when the key is missing, so only a value of 1 or more gives
            // true; for example, 2 gives true, while 0 or an absent key gives false.
            short = json.optInt(Contract.SHORT, 0) > 0
        }catch (e: JSONException) {
            val message = "SHORT MODE MODEL ERROR $e"
        }

        return this
    }

    /**
     * Key names used by the ModelField annotations and by setAttributes.
     */
    object Contract : BaseModel.Contract() {
        const val SHORT = "short"
        const val SECTION = "section"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<ShortModeModel>()
    }
}
