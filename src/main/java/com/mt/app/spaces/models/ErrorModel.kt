/*
 * Built from a server JSON object, either by the JSONObject constructor or by setAttributes, and
 * shown by display as a single TextView. The view shows the text, the colour when one is set, and
 * equal padding on every side.
 */
package com.mt.app.spaces.models

import android.content.Context
import android.graphics.Color
import android.os.Parcelable
import android.view.View
import android.widget.TextView
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONObject

/**
 * A widget that stands for an object the server can't show: its text in its colour.
 */
class ErrorModel() : BaseModel() {
    object Contract : BaseModel.Contract() {
        const val COLOR = "color"
        const val TEXT = "text"
    }

    @ModelField(json = Contract.COLOR)
    var color: String? = null

    @HTML
    @ModelField(json = Contract.TEXT)
    var text: String? = null

    constructor(json: JSONObject?) : this() {
        // A null object leaves both fields null.
        if (json != null) setAttributes(json)
    }

    override fun display(context: Context): View {
        return TextView(context).apply {
            // The text comes through getHtml because the field is marked @HTML.
            text = getHtml("text")
            // A colour the platform can't parse leaves the theme's text colour
            try {
                // Null or empty colours skip parsing; a value such as "#ff0000" sets red text.
                if (!color.isNullOrEmpty()) setTextColor(Color.parseColor(color))
            } catch (e: IllegalArgumentException) {
            }
            val padding = Toolkit.dpToPx(8)
            setPadding(padding, padding, padding, padding)
        }
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<ErrorModel>()
    }
}
