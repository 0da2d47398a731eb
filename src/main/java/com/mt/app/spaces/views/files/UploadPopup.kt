/*
 * Shows an upload popup. Both constructors inflate the same layout and bind spinnerText before
 * setup runs; they differ only in whether an AttachModel is kept. setup can place the attachment's
 * edit view as a preview, then starts the spinner text animation, and onError later stops it and
 * turns the text into a red error message.
 */
package com.mt.app.spaces.views.files

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AnimationTools
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.files.attach.AttachEditView

class UploadPopup : LinearLayout {
    val spinnerText: TextView

    val attach: AttachModel?

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.upload_popup, this, true)
        spinnerText = findViewById(R.id.spinner_text)

        attach = null

        setup()
    }

    constructor(context: Context, attach: AttachModel) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.upload_popup, this, true)
        spinnerText = findViewById(R.id.spinner_text)

        this.attach = attach

        setup()
    }

    /**
     * Must run after spinnerText and attach are assigned, which is why each constructor calls it
     * last; with a null attach only the animation starts.
     */
    fun setup() {
        if (attach != null) {
            val uploadedPhoto: LinearLayout = findViewById(R.id.uploaded_photo)

            val newView: AttachEditView = attach.editView

            newView.hideDelete()

            uploadedPhoto.addView(
                newView,
                LayoutParams(Toolkit.dpToPx(64), Toolkit.dpToPx(64))
            )
        }

        spinnerText.startAnimation(AnimationTools.blink())
    }

    fun onError(error: String) {
        spinnerText.clearAnimation()
        spinnerText.text = error
        spinnerText.setTextColor(SpacesApp.c(R.color.red_delete))
    }
}
