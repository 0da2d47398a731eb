/*
 * Carries a severity level and a text for a message box, maps the level to text and background
 * color resources, and builds a MessageBoxView bound to this model. Severity and text come from
 * the annotated fields or from the stream. customText is set only through the customText factory,
 * and pack never writes it, so it lives in memory only.
 */
package com.mt.app.spaces.models

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.R
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.MessageBoxView

import org.json.JSONObject

class MessageBoxModel: BaseModel
{
    object Contract: BaseModel.Contract()
    {
        const val SEVERITY = "severity"
        const val TEXT = "text"
    }

    // The levels run from 1 to 3. The field default of 0 matches none of them and falls to the
    // else branches.
    object SEVERITY
    {
        const val INFO = 1
        const val WARNING = 2
        const val ERROR = 3
    }


    @ModelField(json = Contract.SEVERITY)
    var severity = 0

    @ModelField(json = Contract.TEXT)
    var text: String? = null

    constructor(attributes: JSONObject): super(attributes)
    {}

    constructor(): super()
    {}

    companion object
    {
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()


        // Sets customText and severity but leaves text null.
        fun customText(text: CharSequence, severity: Int): MessageBoxModel
        {
            val messageBoxModel = MessageBoxModel()
            messageBoxModel.customText = text
            messageBoxModel.severity = severity

            return messageBoxModel
        }
    }

    var customText: CharSequence? = null

    // For example, severity 2 gives warn_text, while any value outside 1 to 3 gives colorBlack.
    fun getTextColor(): Int
    {
        return when (this.severity)
        {
            SEVERITY.INFO -> R.color.colorBlack
            SEVERITY.WARNING -> R.color.warn_text
            SEVERITY.ERROR -> R.color.error_text
            else -> R.color.colorBlack
        }
    }

    // The default severity of 0 gives a colorWhite background, unlike INFO, which uses
    // info_background.
    fun getBackColor(): Int
    {
        return when (this.severity)
        {
            SEVERITY.INFO -> R.color.info_background
            SEVERITY.WARNING -> R.color.warn_background
            SEVERITY.ERROR -> R.color.error_background
            else -> R.color.colorWhite
        }
    }

    public override fun clone(): Any
    {
        return super.clone()
    }

    // Severity is written before text, matching the read order in unpack.
    override fun pack(stream: AbstractSerializedData, constructor: Int): MessageBoxModel
    {
        super.pack(stream, constructor)
        stream.writeInt32(this.severity)
        stream.writeString(this.text)

        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): MessageBoxModel
    {
        super.unpack(stream, readConstructor, exception)
        this.severity = stream.readInt32(exception)
        this.text = stream.readString(exception)

        return this
    }

    // Each call builds a new view and binds it to this same model instance.
    override fun display(context: Context): View
    {
        val messageBoxView = MessageBoxView(context)
        messageBoxView.setModel(this)

        return messageBoxView
    }
}
