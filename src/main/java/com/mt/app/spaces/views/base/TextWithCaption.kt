/*
 * Fills a caption and a main text from XML attributes when it is constructed, and lets callers
 * replace either string later through setCaption and setText. It has only a constructor taking an
 * AttributeSet. With null attrs it falls back to empty strings and color 0.
 */
package com.mt.app.spaces.views.base

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

class TextWithCaption(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val textCaption: TextView
    private val captionedText: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.text_with_caption, this, true)
        textCaption = findViewById(R.id.text_caption)
        captionedText = findViewById(R.id.captioned_text)
        // These defaults hold only when attrs is null; color 0 is fully transparent as an ARGB
        // int.
        var colorMain = 0
        var colorBack = 0
        var textStr = ""
        var captionStr = ""
        if (attrs != null) {
            // styleable indices: 0 caption color, 1 caption, 2 text, 3 text color
            val array = getContext().obtainStyledAttributes(attrs, R.styleable.TextWithCaption)
            // Missing string attributes become empty strings, while missing color attributes fall
            // back to black.
            textStr = array.getString(R.styleable.TextWithCaption_mainText) ?: ""
            captionStr = array.getString(R.styleable.TextWithCaption_captionText) ?: ""
            colorMain = array.getColor(R.styleable.TextWithCaption_mainTextColor, SpacesApp.c(R.color.colorBlack))
            colorBack = array.getColor(R.styleable.TextWithCaption_captionColor, SpacesApp.c(R.color.colorBlack))
            // Recycling must come after the last read, since the TypedArray cannot be used
            // afterwards.
            array.recycle()
        }
        // colorBack colors the caption and colorMain colors the main text.
        setupColor(colorBack, colorMain)
        setText(textStr)
        setCaption(captionStr)
    }


    private fun setupColor(colorCaption: Int, colorText: Int) {
        textCaption.setTextColor(colorCaption)
        captionedText.setTextColor(colorText)
    }

    fun setCaption(caption: String) {
        textCaption.text = caption
    }

    fun setText(text: String) {
        captionedText.text = text
    }


}
