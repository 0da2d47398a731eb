package com.mt.app.spaces.controllers

import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery

object IndexController {

    /**
     * Asks the server whether an outside link may be followed. The answer gives the address to
     * open, the address to show, whether to open it outside the app, and whether the link is
     * denied (for now, or for good).
     */
    @JvmStatic
    fun redirect(
        url: String,
        onResult: (redirectUrl: String, urlForShow: String, openExternally: Boolean, tempDeny: Boolean, denied: Boolean) -> Unit
    ) {
        val params = ApiParams()
        params.put("url", url)
        ApiQuery.post(ApiQuery.getAction("api/index"), "redirect", params)
            .onSuccess { _, response ->
                onResult(
                    response.optString("redirect_url", url),
                    response.optString("url_for_show", url),
                    response.optInt("external", 0) > 0,
                    response.optInt("temp_deny", 0) > 0,
                    response.optInt("denied", 0) > 0
                )
            }
            .execute()
    }
}
