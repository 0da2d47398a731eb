/*
 * Describes a link with an address, display text, an optional label and a disabled flag, and moves
 * it between JSON, a binary stream and an on-screen button. setAttributes fills the fields from
 * JSON after the base class has run. pack and unpack write and read the same fields in one fixed
 * order. display turns the model into a ButtonView whose click passes the address to
 * MainActivity.redirectOnClick. Equality and hashing look only at the raw text, so two links with
 * the same text but different addresses compare equal.
 */
package com.mt.app.spaces.models

import android.content.Context
import android.os.Parcelable
import android.view.View

import androidx.core.util.ObjectsCompat

import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.base.ButtonView

import org.json.JSONException
import org.json.JSONObject

open class LinkModel: BaseModel
{
    // Keys used by the ModelField annotations; note that setAttributes reads the address under the
    // upper-case key "URL", not under URL.
    object Contract: BaseModel.Contract()
    {
        const val URL = "url"
        const val LABEL = "label"
        const val TEXT = "text"
        const val IS_DISABLED = "is_disabled"
        const val DISABLE_REASON = "disable_reason"
    }


    // Holds the text as received; getText returns the form produced by getHtml instead.
    @ModelField(json = Contract.TEXT)
    private var rawText: String? = null

    @ModelField(json = Contract.URL)
    var uRL: String? = null

    /** The link's address, "" when there is none. */
    val url: String
        get() = uRL ?: ""

    @ModelField(json = Contract.LABEL)
    var label: LabelModel? = null

    @ModelField(json = Contract.IS_DISABLED)
    var isDisabled: Boolean = false

    @ModelField(json = Contract.DISABLE_REASON)
    var disableReason: String = ""


    constructor(): super()
    {}


    // Resets the strings to "" rather than null, so url and getRawText start out empty after init.
    public override fun init()
    {
        super.init()
        this.uRL = ""
        this.rawText = ""
        this.label = null
        this.isDisabled = false
        this.disableReason = ""
    }

    override fun setAttributes(json: JSONObject): BaseModel
    {
        super.setAttributes(json)

        try
        {
            // "name" is checked before "text": for {"URL":"/a","name":"Home","text":"X"} rawText
            // becomes "Home". Without "URL", neither branch runs and both fields keep their
            // current values.
            if (json.has("URL") && json.has("name"))
            {
                this.uRL = json.getString("URL")
                this.rawText = json.getString("name")
            }
            else if (json.has("URL") && json.has(Contract.TEXT))
            {
                this.uRL = json.getString("URL")
                this.rawText = json.getString(Contract.TEXT)
            }
            if (json.has(Contract.IS_DISABLED))
            {
                // optInt gives 0 when the value can't be read as a number. Only values above 0 set
                // the flag, so 0 or a negative leaves isDisabled as it was, for example false
                // after init.
                val isDisabledInt = json.optInt(Contract.IS_DISABLED, 0)

                if (isDisabledInt > 0)
                    this.isDisabled = true
            }
        }
        catch (e: JSONException)
        {
            // Malformed attributes are ignored
        }

        return this
    }

    // The write order here must match unpack exactly: base fields, uRL, rawText, the label flag
    // and label, isDisabled, then disableReason.
    override fun pack(stream: AbstractSerializedData, constructor: Int): LinkModel
    {
        super.pack(stream, constructor)
        stream.writeString(this.uRL)
        stream.writeString(this.rawText)

        // The boolean tells unpack whether label data follows, since a null label can't be written
        // directly.
        if (this.label != null)
        {
            stream.writeBool(true)
            this.label!!.pack(stream)
        }
        else
            stream.writeBool(false)

        stream.writeBool(this.isDisabled)
        stream.writeString(this.disableReason)
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): LinkModel
    {
        super.unpack(stream, readConstructor, exception)
        this.uRL = stream.readString(exception)
        this.rawText = stream.readString(exception)

        val isLabel = stream.readBool(exception)

        if (isLabel)
            // When the flag is false, this line is skipped and label keeps its current value.
            this.label = LabelModel().unpack(stream, true, exception)

        this.isDisabled = stream.readBool(exception)
        this.disableReason = stream.readString(exception)

        return this
    }

    fun setText(mText: String?)
    {
        this.rawText = mText
    }

    // Passes the field name to getHtml and turns the result into a String, so the text shown by
    // display comes from that call and not from rawText directly.
    fun getText(): String
    {
        // Looks up the field by name
        return this.getHtml("rawText").toString()
    }

    // Returns the unprocessed value, which is null if setText(null) was called.
    fun getRawText(): String?
    {
        return this.rawText
    }

    override fun display(context: Context): View
    {
        // A label takes priority over the link's own text: its icon and text are shown, and
        // getText is not called.
        val view: ButtonView = if (this.label != null)
            ButtonView(
                context,
                this.label!!.standardIcon,
                this.label!!.text,
                true
            )
        else
            ButtonView(context, null, this.getText(), true)

        // The listener reads uRL at click time, so changes made after display are still used.
        view.setOnClickListener { v -> MainActivity.redirectOnClick(v, uRL!!) }

        return view
    }

    public override fun clone(): Any
    {
        return super.clone()
    }

    // Only rawText is compared, and hashCode uses the same field, so links that are equal also
    // hash alike.
    override fun equals(other: Any?): Boolean
    {
        if (other !is LinkModel)
            return false

        return ObjectsCompat.equals(other.rawText, this.rawText)
    }

    override fun hashCode(): Int
    {
        return ObjectsCompat.hashCode(this.rawText)
    }

    companion object
    {
        // Parcelable needs a static CREATOR field; JvmField exposes this one as a Java static.
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
