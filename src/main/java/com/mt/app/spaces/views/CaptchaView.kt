package com.mt.app.spaces.views

import android.content.Context
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

/**
 * Captcha picture with a field for its code, shown in the dialog that ApiQuery opens when the
 * server asks for a captcha.
 */
class CaptchaView(context: Context, captchaURL: String) : LinearLayout(context) {
    private val captchaImage: AppCompatImageView
    private val captchaForm: EditText

    val code: String
        get() = captchaForm.text.toString()

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.captcha_view, this, true)
        captchaImage = findViewById(R.id.captcha)
        captchaForm = findViewById(R.id.enter_captcha)
        SpacesApp.loadPictureInView(captchaURL, captchaImage)
    }
}
