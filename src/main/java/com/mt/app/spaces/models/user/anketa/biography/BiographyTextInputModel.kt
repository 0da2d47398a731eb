/*
 * Holds the state of one biography text input and turns it into a BiographyTextInputView: a
 * heading, a field name, a length limit, the current text, an error message and two flags. It is
 * filled from JSON through setAttributes, written to and read back from an AbstractSerializedData
 * stream through pack and unpack, and rebuilt from a parcel through CREATOR. The two flags are
 * parsed from integers in setAttributes after the base class has run. pack and unpack must keep
 * the same field order.
 */
package com.mt.app.spaces.models.user.anketa.biography

import android.content.Context
import android.view.View
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.user.anketa.biography.BiographyTextInputView
import org.json.JSONException
import org.json.JSONObject

class BiographyTextInputModel: BaseModel() {

    @ModelField(BiographyTextInputModel.Contract.TITLE)
    var title: String = ""
    @ModelField(BiographyTextInputModel.Contract.NAME)
    var name: String = ""
    @ModelField(BiographyTextInputModel.Contract.MAX_LENGTH)
    var maxLength: Int = 0
    @ModelField(BiographyTextInputModel.Contract.VALUE)
    var value: String = ""
    @ModelField(BiographyTextInputModel.Contract.ERROR)
    var error: String = ""

    @ModelField(BiographyTextInputModel.Contract.EXTENDED)
    var extended: Boolean = false;

    @ModelField(BiographyTextInputModel.Contract.IS_HIDDEN)
    var isHidden: Boolean = false;

    /**
     * Resets every field to the same defaults as its declaration, after the base reset.
     */
    override fun init() {
        super.init();
        this.title = "";
        this.name = "";
        this.maxLength = 0;
        this.value = "";
        this.error = "";
        this.extended = false;
        this.isHidden = false;
    }

    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json);
        try {
            // The flags arrive as integers, and any value above zero means true: 1 gives true,
            // while 0, a negative number or a missing key (default 0) gives false. This overwrites
            // whatever the base call set.
            this.extended = json.optInt(Contract.EXTENDED, 0) > 0;
            this.isHidden = json.optInt(Contract.IS_HIDDEN, 0) > 0;
        } catch (e: JSONException) {
            // malformed flags are ignored
        }

        return this;
    }

    override fun clone(): Any {
        return super.clone()
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): BiographyTextInputModel {
        super.pack(stream, constructor)

        // The field order here must match unpack exactly, because the stream has no keys.
        // maxLength is written as a 32-bit int between the strings.
        stream.writeString(this.title);
        stream.writeString(this.name);
        stream.writeInt32(this.maxLength);
        stream.writeString(this.value);
        stream.writeString(this.error);
        stream.writeBool(this.extended)
        stream.writeBool(this.isHidden)
        return this;
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): BiographyTextInputModel {
        super.unpack(stream, readConstructor, exception)

        this.title = stream.readString( exception );
        this.name = stream.readString( exception );
        this.maxLength = stream.readInt32(exception);
        this.value = stream.readString( exception );
        this.error = stream.readString( exception )
        this.extended = stream.readBool(exception);
        this.isHidden = stream.readBool(exception)
        return this;
    }

    /**
     * The view receives this model through setModel right after it is constructed.
     */
    override fun display(context: Context): View {
        return BiographyTextInputView(context).apply {
            this.setModel(this@BiographyTextInputModel);
        }
    }

    object Contract : BaseModel.Contract() {
        const val TITLE = "title"
        const val NAME = "name"
        const val MAX_LENGTH = "maxlength"
        const val VALUE = "value"
        const val ERROR = "error"
        const val EXTENDED = "extended"
        const val IS_HIDDEN = "is_hidden"
    }

    @Suppress("unused")
    companion object {

        @JvmField
        val CREATOR = PJModel.parcelableCreator<BiographyTextInputModel>()
    }
}
