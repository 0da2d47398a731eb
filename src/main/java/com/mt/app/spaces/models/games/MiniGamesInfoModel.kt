/*
 * Holds a token and a URL, each tied by a ModelField annotation to the JSON key named in Contract.
 * The companion CREATOR, built by PJModel.parcelableCreator, lets the model travel as an Android
 * Parcelable.
 */
package com.mt.app.spaces.models.games

import android.os.Parcelable

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

class MiniGamesInfoModel : BaseModel() {
    @ModelField(json = Contract.TOKEN)
    var token = ""

    @ModelField(json = Contract.URL)
    var url = ""

    public override fun clone() = super.clone()

    object Contract : BaseModel.Contract() {
        const val TOKEN = "token"
        const val URL = "url"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
