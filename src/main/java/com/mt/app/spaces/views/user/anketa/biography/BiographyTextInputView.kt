/*
 * Binds a caption and an editable text field to a biography text-input model, or binds only the
 * text field to a class-selector model.
 */
package com.mt.app.spaces.views.user.anketa.biography

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.mt.app.spaces.R
import com.mt.app.spaces.models.user.anketa.biography.BiographyTextInputModel
import com.mt.app.spaces.models.user.anketa.biography.ClassSelectorModel
import com.mt.app.spaces.views.EditTextWithClearFocus

class BiographyTextInputView(context: Context): LinearLayout(context) {
    private val captionView: TextView
    private val textView: EditTextWithClearFocus

    init {
        LayoutInflater.from(context).inflate(R.layout.biography_text_input_view, this, true)

        captionView = findViewById(R.id.caption)
        textView = findViewById(R.id.text_value)
    }

    fun setModel(model: BiographyTextInputModel) {
        captionView.text = model.title
        // The field receives the model's value as its initial text, and nothing here copies edits
        // back into the model.
        textView.setText(model.value)
    }

    /**
     * The class letter of a school entry, edited in the same field; the model has no caption.
     */
    fun setModel(model: ClassSelectorModel) {
        // The caption is not touched, so it keeps whatever text it held before this call.
        textView.setText(model.letter)
    }
}
