/*
 * Reads and changes the access settings of one object, named by its Ot and Oid values, through the
 * api/acl endpoint. Both methods post in the same way and hand the caller a new ACLEditorModel
 * filled from the response's editor object. setACL also sends the new value V and the app's CK.
 * Neither method attaches an onFailure handler.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.acl.ACLEditorModel

object ACLController {
    fun getEditor(objectType: Int, objectId: Int, onSuccess: (ACLEditorModel) -> Unit) {
        val params = ApiParams()
        params.put("Ot", objectType)
        params.put("Oid", objectId)
        ApiQuery.post(ApiQuery.getAction("api/acl"), "getAccessEditor", params)
                .onSuccess { _, result ->
                    val accessEditorModel = ACLEditorModel()
                    // getJSONObject throws JSONException when editor is absent or not an object,
                    // so onSuccess is reached only with a filled model.
                    accessEditorModel.setAttributes(result.getJSONObject("editor"))
                    onSuccess(accessEditorModel)
                }
                .execute()
    }
    fun setACL(objectType: Int, objectId: Int, value: Int, onSuccess: (ACLEditorModel) -> Unit) {
        val params = ApiParams()
        params.put("Ot", objectType)
        params.put("Oid", objectId)
        params.put("V", value)
        params.put("CK", SpacesApp.getInstance().ck)
        ApiQuery.post(ApiQuery.getAction("api/acl"), "setACL", params)
                .onSuccess { _, result ->
                    val accessEditorModel = ACLEditorModel()
                    accessEditorModel.setAttributes(result.getJSONObject("editor"))
                    onSuccess(accessEditorModel)
                }
                .execute()
    }
}
