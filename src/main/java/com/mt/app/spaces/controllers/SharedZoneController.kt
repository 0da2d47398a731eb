/*
 * Sends a shared-zone add check for one file and, on success, hands the caller a
 * CheckFileForAddModel built from the answer plus the file type, file id and folder id that were
 * sent. On a failure that carries an error body, the error text is shown as a toast and the caller
 * is not called back. With no body, nothing is shown. The model takes its fields from the answer
 * through setAttributes, reads the nested file widget itself, and can be passed in a Parcel
 * through CREATOR.
 */
package com.mt.app.spaces.controllers

import android.os.Parcelable
import android.widget.Toast
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONObject

object SharedZoneController {

    /**
     * Asks whether a file of mine may go into the shared zone (shared_zone/checkFileForAdd). On
     * success the caller gets what the add screen shows: the file and the folder it starts in.
     */
    @JvmStatic
    fun checkFileForAdd(fileType: Int, fileId: Int, dirId: Int, onSuccess: (CheckFileForAddModel) -> Unit) {
        val params = ApiParams()
        params.put("File_type", fileType)
        params.put("File_id", fileId)
        params.put("Dir", dirId)
        params.put("CK", SpacesApp.instance.ck)
        ApiQuery.post(ApiQuery.getAction("api/shared_zone"), "checkFileForAdd", params)
            .onSuccess { _, response ->
                onSuccess(CheckFileForAddModel().apply {
                    // The three request values are set after the answer is read, so the values
                    // sent always win over anything parsed under those fields.
                    setAttributes(response)
                    this.fileType = fileType
                    this.fileId = fileId
                    this.dirId = dirId
                })
            }
            .onFailure { _, response ->
                if (response != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
            }
            .execute()
    }

    /**
     * Holds what the add screen needs: the request's file and folder, the answer's title and the
     * file's widget model.
     */
    class CheckFileForAddModel : BaseModel() {
        object Contract : BaseModel.Contract() {
            const val FILE_WIDGET = "file_widget"
            const val TITLE = "title"
        }

        @ModelField
        var fileType: Int = 0

        @ModelField
        var fileId: Int = 0

        @ModelField
        var dirId: Int = 0

        @ModelField(json = Contract.TITLE)
        var title: String = ""

        // The file as the list shows it; null when the answer has none.
        @ModelField
        var fileWidget: BaseModel? = null

        override fun setAttributes(json: JSONObject): CheckFileForAddModel {
            super.setAttributes(json)
            // The nested widget is turned into a model by BaseModel.instanceByJSON. An answer
            // without the object leaves fileWidget null.
            json.optJSONObject(Contract.FILE_WIDGET)?.let { fileWidget = BaseModel.instanceByJSON(it) }
            return this
        }

        companion object {
            /**
             * Lets the model be written to and rebuilt from a Parcel, for example in a Bundle.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<CheckFileForAddModel>()
        }
    }
}
