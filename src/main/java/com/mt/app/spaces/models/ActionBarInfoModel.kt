/*
 * Holds the view, share and vote counters for an item's action bar, filled from the "info" object
 * of a JSON response. setAttributes lets the base class parse first and then copies each counter
 * whose sub-object is present. init puts every field back to zero, empty or false. The setters are
 * private, so only code inside this class changes the counters.
 */
package com.mt.app.spaces.models

import android.os.Parcelable
import android.util.Log

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

import org.json.JSONException
import org.json.JSONObject

class ActionBarInfoModel : BaseModel() {

    @ModelField var viewCnt: Int = 0
        private set
    @ModelField var shareCnt: Int = 0
        private set
    @ModelField var shareUsersUrl: String = ""
        private set
    @ModelField var voteUpCnt: Int = 0
        private set
    @ModelField var voteDownCnt: Int = 0
        private set
    /**
     * True when the last parsed "info" had no "votedown" entry; read through hideDislike().
     */
    @ModelField private var mHideDislike: Boolean = false

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    fun hideDislike(): Boolean {
        return mHideDislike
    }

    public override fun init() {
        super.init()

        viewCnt = 0
        shareCnt = 0
        shareUsersUrl = ""
        voteUpCnt = 0
        voteDownCnt = 0
        mHideDislike = false
    }

    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        try {
            // getJSONObject throws if "info" is missing or is not an object, so the catch below
            // runs and every counter keeps its previous value.
            val infoData = json.getJSONObject(Contract.INFO)
            if (infoData.has(Contract.VIEW))
                viewCnt = infoData.getJSONObject(Contract.VIEW).getInt(Contract.COUNT)
            if (infoData.has(Contract.SHARE)) {
                shareCnt = infoData.getJSONObject(Contract.SHARE).getInt(Contract.COUNT)
                // optString gives an empty string when "link" is absent, while getInt above throws
                // on a missing "cnt".
                shareUsersUrl = infoData.getJSONObject(Contract.SHARE).optString(Contract.LINK)
            }
            if (infoData.has(Contract.VOTE_UP))
                voteUpCnt = infoData.getJSONObject(Contract.VOTE_UP).getInt(Contract.COUNT)
            // Example: {"info":{"view":{"cnt":5}}} sets viewCnt to 5 and mHideDislike to true, and
            // leaves the share and vote counts as they were.
            if (infoData.has(Contract.VOTE_DOWN)) {
                voteDownCnt = infoData.getJSONObject(Contract.VOTE_DOWN).getInt(Contract.COUNT)
                mHideDislike = false
            } else {
                mHideDislike = true
            }
        } catch (e: JSONException) {
            Log.e("ActionBarInfoModel", "ACTION BAR MODEL ERROR $e", e)
        }

        return this
    }

    object Contract : BaseModel.Contract() {
        const val INFO = "info"
        const val VIEW = "view"
        const val SHARE = "share"
        const val VOTE_UP = "voteup"
        const val VOTE_DOWN = "votedown"
        const val COUNT = "cnt"
        const val LINK = "link"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
