package com.mt.app.spaces.models

import android.os.Parcelable
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONException
import org.json.JSONObject

/**
 * How a server playlist loads its next tracks: the api section (prefix), the request's params
 * (a JSON object kept as text, with its "method") and the offset its first page starts at.
 */
class PlaylistOptionsModel : BaseModel() {
    object Contract : BaseModel.Contract() {
        const val PREFIX = "prefix"
        const val PARAMS = "params"
        const val OFFSET = "offset"
    }

    @ModelField(json = Contract.PREFIX)
    var prefix: String? = null

    @ModelField(json = Contract.PARAMS)
    var params: String? = null

    @ModelField(json = Contract.OFFSET)
    var offset: Int = 0

    /**
     * The params as an object; empty when there are none.
     */
    @Throws(JSONException::class)
    fun paramsObj(): JSONObject {
        return if (params.isNullOrEmpty()) JSONObject() else JSONObject(params!!)
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<PlaylistOptionsModel>()
    }
}
