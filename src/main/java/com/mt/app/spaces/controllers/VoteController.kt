package com.mt.app.spaces.controllers

import android.widget.Toast
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command

/**
 * Votes on an object (api/voting). Each call takes the new state at once (onStart runs before the
 * request), puts the old state back if the server refuses (onFail) and then runs onFinish, which
 * also runs after a success.
 */
object VoteController {

    @JvmStatic
    @JvmOverloads
    fun like(objectType: Int, objectId: Int, onStart: Command, onFail: Command, onFinish: Command? = null) {
        vote("like", objectType, objectId, onStart, onFail, onFinish)
    }

    @JvmStatic
    @JvmOverloads
    fun dislike(objectType: Int, objectId: Int, onStart: Command, onFail: Command, onFinish: Command? = null) {
        vote("dislike", objectType, objectId, onStart, onFail, onFinish)
    }

    @JvmStatic
    @JvmOverloads
    fun delete(objectType: Int, objectId: Int, onStart: Command, onFail: Command, onFinish: Command? = null) {
        vote("delete", objectType, objectId, onStart, onFail, onFinish)
    }

    private fun vote(method: String, objectType: Int, objectId: Int, onStart: Command, onFail: Command, onFinish: Command?) {
        onStart.execute()
        val params = ApiParams()
        params.put("Ot", objectType)
        params.put("Oid", objectId)
        params.put("CK", SpacesApp.instance.ck)
        ApiQuery.post(ApiQuery.getAction("api/voting"), method, params)
            .onSuccess { _, _ ->
                SpacesApp.runUI { onFinish?.execute() }
            }
            .onFailure { _, response ->
                SpacesApp.runUI {
                    onFail.execute()
                    onFinish?.execute()
                }
                if (response != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
            }
            .execute()
    }
}
