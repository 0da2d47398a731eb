/*
 * Models a directory entry with an HTML name and a link, filled from JSON, serialized to a stream
 * and shown with AuthorDirView. The stream layout is the superclass data, then name, then url, and
 * unpack has to read in that same order. Equality compares only the name.
 */
package com.mt.app.spaces.models.author

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.author.AuthorDirView
import org.json.JSONException
import org.json.JSONObject

class AuthorDirModel(): AuthorModel() {
    @BaseModel.HTML
    @ModelField(json = Contract.NAME)
    private lateinit var mName: String

    @ModelField(json = Contract.URL)
    private lateinit var url: String

    object Contract: BaseModel.Contract() {
        const val TEXT = "text"
        const val NAME = "name"
        const val URL  = "url"
    }

    override fun init() {
        super.init()
        mName = ""
        url = ""
    }

    override fun pack(s: AbstractSerializedData, constructor: Int): AuthorDirModel {
        super.pack(s, constructor)
        s.writeString(mName)
        s.writeString(url)
        return this
    }

    override fun clone(): Any {
        return super.clone()
    }

    override fun setAttributes(json: JSONObject): AuthorDirModel {
        super.setAttributes(json)
        try {
            if (json.has(Contract.TEXT)) {
                // getJSONObject throws when "text" is not an object, and getString throws when it
                // has no "name". Either way the catch leaves mName as it was, and the method still
                // returns this.
                val text = json.getJSONObject(Contract.TEXT)
                mName = text.getString(Contract.NAME)
            }
        } catch (err: JSONException) {
            val message = "AUTHOR SHARED DIR MODEL $err"
        }
        return this
    }

    override fun unpack(s: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): AuthorDirModel {
        super.unpack(s, readConstructor, exception)
        // Both reads pass true here rather than the caller's exception argument.
        mName = s.readString(true)
        url = s.readString(true)
        return this
    }

    override fun display(context: Context): View {
        val view = AuthorDirView(context)
        view.setModel(this)
        return view
    }

    override fun equals(other: Any?): Boolean {
        if (other !is AuthorDirModel) {
            return false
        }
        return mName == other.mName
    }

    fun getName(): CharSequence {
        return getHtml(::mName.name)
    }

    fun getURL(): String {
        return url
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is the form Android's Parcelable
         * lookup needs.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
