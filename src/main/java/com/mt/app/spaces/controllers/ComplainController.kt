/*
 * Sends complaints about users, files and comments to the api/complaints endpoint, and loads the
 * list of complaint reasons. The controller instance drives a recycler adapter through
 * RecyclerController, with InitParam naming the object and LoadParam carrying limit and offset.
 * The companion functions work on their own: each builds an ApiParams, posts one named method and
 * reports back through callbacks, and where a failure handler exists it shows the server's code
 * string as a short toast. A reason list from getReasons can be handed to showReasons, which opens
 * ComplainFragment.
 */
package com.mt.app.spaces.controllers

import android.os.Parcel
import android.os.Parcelable
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.fragments.ComplainFragment
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.files.attach.AttachModel

class ComplainController(adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out BaseModel>, ip: InitParam) : RecyclerController<ComplainController.InitParam, ComplainController.LoadParam>(adapter) {

    /**
     * The init parameters reach the base class once, during construction.
     */
    init {
        init(ip)
    }

    /**
     * The first load starts at offset 0, with the value DEFAULT_LIMIT holds at that moment (10
     * unless it has been reassigned).
     */
    override fun createDefaultLoadParams() = LoadParam(DEFAULT_LIMIT, 0)

    class InitParam(
            var objectType: Int,
            var objectId: Int
    ) : RecyclerController.InitParam() {
        // For type 3 and id 42 this gives "Ot=3;Oid=42".
        override fun toString() = "Ot=$objectType;Oid=$objectId";
    }

    class LoadParam(
            limit: Int,
            offset: Int
    ) : RecyclerController.LoadParam(limit, offset)

    /**
     * Label is nullable so that a null written into a parcel reads back as null.
     */
    class Reason(val id: Int, val label: String?) : Parcelable {
        /**
         * Fields must be read in the order writeToParcel writes them: id first, then label.
         */
        private constructor(`in`: Parcel) : this(`in`.readInt(), `in`.readString())

        override fun describeContents() = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(id)
            out.writeString(label)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Reason> = object : Parcelable.Creator<Reason> {
                override fun createFromParcel(`in`: Parcel) = Reason(`in`)

                // Returns an array of the requested size with every slot null.
                override fun newArray(size: Int) = arrayOfNulls<Reason>(size)
            }
        }
    }

    companion object {
        /**
         * This is a var, so changing it affects every LoadParam created afterwards.
         */
        var DEFAULT_LIMIT = 10;

        /**
         * Only ObjectConst.TYPE.USER passes the check below.
         */
        fun complain(type: Int, id: Int, reason: Int, descr: String, onSuccess: () -> Unit, onFail: (() -> Unit)? = null) {
            // Unsupported object types are silently ignored
            if (type !in arrayOf(ObjectConst.TYPE.USER))
                return

            val params = ApiParams()

            params.put("Ot", type)
            params.put("Oid", id)
            params.put("R", reason)
            params.put("c", descr)
            // The CK value is sent with user complaints and spam complaints, but fileComplain does
            // not add it.
            params.put("CK", SpacesApp.instance.ck)

            ApiQuery.post(ApiQuery.getAction("api/complaints"), "complain", params)
                    .onSuccess { _, _ -> onSuccess() }
                    .onFailure { _, response ->
                        onFail?.invoke()
                        // onFail runs before the toast, and the toast appears only when a response
                        // body came back.
                        if (response != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
                    }
                    .execute()
        }

        /**
         * This function does not filter types, unlike complain, and its keys are
         * Type/Id/Reason/descrR rather than Ot/Oid/R/c.
         */
        fun fileComplain(type: Int, id: Int, reason: Int, descr: String, listParams: ApiParams?, onSuccess: () -> Unit, onFail: (() -> Unit)? = null) {
            // A given listParams is used as is, not copied, so the four complaint keys are added
            // to the caller's object.
            val params: ApiParams = if (listParams == null)
                ApiParams()
            else
                listParams

            params.put("Type", type)
            params.put("Id", id)
            params.put("Reason", reason)
            params.put("descrR", descr)

            ApiQuery.post(ApiQuery.getAction("api/complaints"), "fileComplain", params)
                    .onSuccess { _, _ -> onSuccess() }
                    .onFailure { _, response ->
                        onFail?.invoke()
                        if (response != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
                    }
                    .execute()
        }

        /**
         * There is no failure handler, so onSuccess is called only after a successful request.
         */
        @JvmStatic
        fun getReasons(type: Int, onSuccess: ((ArrayList<Reason>) -> Unit)) {
            val params = ApiParams()
            params.put("Ot", type)

            ApiQuery.post(ApiQuery.getAction("api/complaints"), "getReasonList", params)
                    .onSuccess { _, response ->
                        val reasons = ArrayList<Reason>()
                        // If the "reasons" array is missing, onSuccess still runs, with an empty
                        // list.
                        val list = response.optJSONArray("reasons")
                        if (list != null) {
                            for (i in 0 until list.length()) {
                                val item = list.getJSONObject(i)
                                // optInt and optString fall back to 0 and "" when an item lacks id
                                // or label.
                                reasons.add(Reason(item.optInt("id"), item.optString("label")))
                            }
                        }
                        // the callers show the form with the reasons, which only the UI thread may do
                        SpacesApp.runUI { onSuccess(reasons) }
                    }
                    .execute()
        }

        /**
         * Opens the complaint form for a file page with the reasons already loaded. The file page
         * passes its hide processor; the form itself only reports the complaint, so the page is
         * left as it is.
         */
        @JvmStatic
        fun showReasons(reasons: ArrayList<Reason>, type: Int, id: Int, hideProcessor: AttachModel.HideProcessor?) {
            // ComplainFragment receives null in place of the hide processor.
            ComplainFragment.setupAndShow(type, id, reasons, null)
        }

        /**
         * The success callback is empty and there is no failure handler, so the caller gets no
         * result either way.
         */
        @JvmStatic
        fun spamComplain(type: Int, id: Int){
            // Unsupported object types are silently ignored
            if (type !in arrayOf(ObjectConst.TYPE.DIARY_COMMENT_REAL, ObjectConst.TYPE.FORUM_COMMENT, ObjectConst.TYPE.FILE_COMMENT, ObjectConst.TYPE.MUSIC_COMMENT, ObjectConst.TYPE.PIC_COMMENT, ObjectConst.TYPE.VIDEO_COMMENT))
                return

            // Uses the same Ot/Oid/CK keys as complain, but has no reason or description.
            val params = ApiParams().apply {
                put("Ot", type)
                put("Oid", id)
                put("CK", SpacesApp.instance.ck)
            }

            ApiQuery.post(ApiQuery.getAction("api/complaints"), "spamComplain", params)
                    .onSuccess { _, _ -> }
                    .execute()
        }
    }
}
