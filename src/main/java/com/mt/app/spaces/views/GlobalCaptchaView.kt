/*
 * Inflates the captcha layout into itself and loads the captcha image from the given URL. The
 * caller wires up enterButton and reads the typed answer from code. loadURL loads a new image into
 * the same view, and the text already typed is left as it is.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

class GlobalCaptchaView : RelativeLayout {
    private val captchaImage: AppCompatImageView
    private val captchaForm: EditText
    val enterButton: Button

    val code: String
        get() = captchaForm.text.toString()

    constructor(context: Context, captchaURL: String) : super(context) {
        // Attaching to this view makes the inflated children its own, so the findViewById calls
        // below find them.
        LayoutInflater.from(context).inflate(R.layout.global_captcha_view, this, true)

        captchaImage = findViewById(R.id.captcha)
        captchaForm = findViewById(R.id.enter_captcha)
        enterButton = findViewById(R.id.enter_button)

        SpacesApp.loadPictureInView(captchaURL, captchaImage)
    }

    fun loadURL(url: String) {
        SpacesApp.loadPictureInView(url, captchaImage)
    }
}
