/*
 * A form field built from an inflated layout with a caption, an editable field, an error line and
 * a trailing slot. setModel fills these children from a TextInputModel and switches the field
 * between an error look and a plain look. The other setters adjust the field after that. setModel
 * resets the field's background, so calling it undoes any earlier setErrorBorder.
 */
package com.mt.app.spaces.views.base

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.TextInputModel
import com.mt.app.spaces.utils.SpacDrawableUtils

class TextInputView@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Set from the model in setModel; nothing in this view reads it.
     */
    var name: String = ""
    /**
     * Reads the live EditText content, so it includes the user's edits rather than the model's
     * value.
     */
    val text: String get() = textView.text.toString()

    private val allContainer: LinearLayout
    private val captionView: TextView
    private val textView: EditText
    private val errorView: TextView
    private val endContainer: LinearLayout

    init {
        // Passing true attaches the inflated children to this view, so the lookups below find them
        // by their ids in that layout.
        LayoutInflater.from(context).inflate(R.layout.text_input_view, this, true)

        allContainer = findViewById<LinearLayout>(R.id.all)
        captionView = findViewById<TextView>(R.id.text_caption)
        textView = findViewById<EditText>(R.id.text_input)
        errorView = findViewById<TextView>(R.id.error)
        endContainer = findViewById<LinearLayout>(R.id.end_container)
    }

    fun setEndWidget(widget: View) {
        // Clearing first means each call replaces the previous end widget.
        endContainer.removeAllViews()
        endContainer.addView(widget)
    }

    /**
     * Sets the height of the input field, in dp.
     */
    fun setFormHeight(heightDp: Int) {
        textView.layoutParams = textView.layoutParams.apply { height = Toolkit.dpToPx(heightDp) }
    }

    fun addTextChangedListener(watcher: TextWatcher) {
        textView.addTextChangedListener(watcher)
    }

    /**
     * Outlines the input field in the error colour, or drops the outline.
     */
    fun setErrorBorder(error: Boolean) {
        textView.background = if (error) SpacDrawableUtils.getAroundBackground(R.color.error_text2, R.color.colorWhite) else null
    }

    fun setModel(model: TextInputModel) {
        name = model.name
        // A label of "Name" shows as "Name:".
        captionView.text = model.label + ":"
        textView.setText(model.value)
        textView.hint = model.placeholder
        // This replaces any earlier filters, and it limits both typed and pasted text to maxLength
        // characters.
        textView.filters = arrayOf(InputFilter.LengthFilter(model.maxLength))

        // A null error and an empty error both count as no error.
        if (!TextUtils.isEmpty(model.error)) {
            errorView.text = model.error
            errorView.visibility = View.VISIBLE
            allContainer.background = SpacDrawableUtils.getAroundBackground(R.color.error_text2, R.color.error_background2)
            // The else branch resets this padding to zero, so a reused view doesn't keep it.
            allContainer.setPadding(0, Toolkit.dpToPx(8), 0, 0)
            textView.background = SpacDrawableUtils.getAroundBackground(R.color.error_text2, R.color.colorWhite)
        }else {
            errorView.visibility = View.GONE
            allContainer.background = ColorDrawable(SpacesApp.c(R.color.transparent))
            allContainer.setPadding(0, 0, 0, 0)
            textView.background = null
        }
    }
}
