/*
 * Shows a single message from a MessageBoxModel in an inflated layout with clickable links.
 * setModel replaces the text, the text colour and the background colour each time it is called.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.MessageBoxModel
import com.mt.app.spaces.views.base.UpdateDrawableTextView

class MessageBoxView : LinearLayout {
    private val mText: UpdateDrawableTextView

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.message_box_view, this, true)
        mText = findViewById(R.id.text)
        // Lets the user tap the links in the text set by setModel.
        mText.movementMethod = LinkMovementMethod.getInstance()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.message_box_view, this, true)
        mText = findViewById(R.id.text)
        mText.movementMethod = LinkMovementMethod.getInstance()
    }

    fun setModel(model: MessageBoxModel) {
        // customText is used as is. Without it, the model's text must be non-null and goes through
        // Toolkit.prepareTextForView with this view.
        if(model.customText != null) {
            mText.text = model.customText
        } else {
            mText.text = Toolkit.prepareTextForView(model.text!!, mText)
        }
        mText.setTextColor(SpacesApp.c(model.getTextColor()))
        // Replaces any background from the layout with a flat colour taken from the model.
        background = ColorDrawable(SpacesApp.c(model.getBackColor()))
    }
}
