/*
 * Wraps a list of BaseModel items under the items key, so one list can mix different model kinds.
 */
package com.mt.app.spaces.models

import android.os.Parcelable
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

class ListModel : BaseModel() {

    public override fun clone(): Any {
        return super.clone()
    }

    internal object Contract : BaseModel.Contract() {
        const val ITEMS: String = "items"
    }

    @ModelField(json = Contract.ITEMS)
    var items = ArrayList<BaseModel>()

    companion object {

        // A static creator field, which Android's Parcelable protocol looks up by name.
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()

    }

}
