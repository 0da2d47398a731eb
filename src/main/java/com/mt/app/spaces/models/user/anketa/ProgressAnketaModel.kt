/*
 * Carries a single integer profile progress value, stores it in a stream after the base model's
 * data and presents it through ProgressAnketaView. display creates that view and hands it this
 * model.
 */
package com.mt.app.spaces.models.user.anketa

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.user.anketa.ProgressAnketaView
import org.json.JSONObject

class ProgressAnketaModel : BaseModel() {

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Defaults to 0 and is reset to 0 by init; its JSON key is progress from Contract.
     */
    @ModelField(json = Contract.PROGRESS)
    var progress = 0


    override fun init() {
        super.init()
        progress = 0
    }

    /**
     * The single int follows the base data; unpack reads it from the same place, so the two must
     * change together.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): ProgressAnketaModel {
        super.pack(stream, constructor)
        stream.writeInt32(progress)
        return this
    }

    /**
     * Adds nothing beyond the base attribute handling and only narrows the return type.
     */
    override fun setAttributes(json: JSONObject): ProgressAnketaModel {
        super.setAttributes(json)
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): ProgressAnketaModel {
        super.unpack(stream, readConstructor, exception)
        progress = stream.readInt32(exception)
        return this
    }

    /**
     * Builds a new view on every call and passes this model to it; no view is kept here.
     */
    override fun display(context: Context): View {
        val view = ProgressAnketaView(context)
        view.setModel(this)
        return view
    }

    object Contract : BaseModel.Contract() {
        const val PROGRESS = "progress"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<ProgressAnketaModel>()
    }

}
