/*
 * Hands an OkHttp call's outcome back to its ApiQuery: responses go to processResponse with the
 * final URL, while network failures go to specialCallback if set, otherwise to failHandler.
 */
package com.mt.app.spaces.classes.api

import org.json.JSONException
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ExecuteCallback(private val finalUrlStr: String, private val query: ApiQuery) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        if (query.specialCallback != null) {
            query.specialCallback?.onFailure(call, e)
        } else if (query.failHandler != null) {
            try {
                // The failure is passed as code 200 with no data, and any JSONException the
                // handler throws is swallowed.
                query.failHandler?.invoke(200, null)
            } catch (ignored: JSONException) {
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        query.processResponse(finalUrlStr, call, response)
    }
}
