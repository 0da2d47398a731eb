/*
 * Wraps one string value, tagged with the "string" key through ModelField and starting out empty,
 * and exposes the static CREATOR that Android needs to rebuild it from a Parcel.
 */
package com.mt.app.spaces.models.primitive

import android.os.Parcelable
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

class StringModel : BaseModel() {
    @field:ModelField(json = Contract.STRING)
    var value: String = ""

    override fun clone(): Any = super.clone()

    object Contract : BaseModel.Contract() {
        const val STRING = "string"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
