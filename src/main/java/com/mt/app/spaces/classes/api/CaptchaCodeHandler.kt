package com.mt.app.spaces.classes.api

import android.text.TextUtils
import android.widget.Toast
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

// Repeats the query with the entered captcha code, or warns when the code is empty.
internal class CaptchaCodeHandler(private val query: ApiQuery) : (String) -> Unit {
    override fun invoke(code: String) {
        // The whole step runs on a background thread.
        SpacesApp.runBackground {
            if (!TextUtils.isEmpty(code)) {
                // Removes any earlier code before adding the new one.
                query.params?.remove("captcha_code")
                query.params?.put("captcha_code", code)
                query.params?.put("cfms", 1)
                query.params?.put("CK", SpacesApp.instance.ck)
                // Resends this same query with the added parameters.
                query.execute()
            } else SpacesApp.instance.showToast(SpacesApp.s(R.string.global_captcha_empty), Toast.LENGTH_SHORT)
        }
    }
}
