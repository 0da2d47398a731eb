/*
 * Sends one section's short-mode switch with the session's CK and reports the outcome through
 * onResult: true on success, false on any failure. A failure that carries an error body shows its
 * text as a toast first.
 */
package com.mt.app.spaces.controllers

import android.widget.Toast
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery

object UserController {

    /**
     * Turns the short (compact) list mode of one section on or off (user/setShortMode).
     */
    @JvmStatic
    fun setShortMode(section: Int, short: Boolean, onResult: (success: Boolean) -> Unit) {
        val params = ApiParams()
        params.put("S", section)
        params.put("Short", if (short) 1 else 0)
        params.put("CK", SpacesApp.instance.ck)
        ApiQuery.post(ApiQuery.getAction("api/user"), "setShortMode", params)
            .onSuccess { _, _ -> onResult(true) }
            .onFailure { _, response ->
                if (response != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
                onResult(false)
            }
            .execute()
    }
}
