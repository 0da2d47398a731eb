/*
 * Holds a blog author entry with a link and an HTML name, and shows it through AuthorBlogView.
 * setAttributes fills the name from a nested "text" object. pack and unpack write and read the
 * superclass data first, then url, then name, and the two must keep that order. equals and
 * hashCode both look only at the name, so two blogs with different links but the same name count
 * as equal.
 */
package com.mt.app.spaces.models.author

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.author.AuthorBlogView
import org.json.JSONException
import org.json.JSONObject

class AuthorBlogModel(): AuthorModel() {
    @ModelField(json = Contract.URL)
    private lateinit var url: String

    @BaseModel.HTML
    @ModelField(json = Contract.NAME)
    private lateinit var mName: String

    override fun init() {
        super.init()
        url = ""
        mName = ""
    }

    object Contract: BaseModel.Contract() {
        const val URL = "url"
        const val NAME = "text"
    }

    override fun pack(s: AbstractSerializedData, constructor: Int): AuthorBlogModel {
        super.pack(s, constructor)
        s.writeString(url)
        s.writeString(mName)
        return this
    }

    override fun clone(): Any {
        return super.clone()
    }

    override fun setAttributes(json: JSONObject): AuthorBlogModel {
        super.setAttributes(json)
        try {
            if (json.has(Contract.NAME)) {
                // optJSONObject gives null when "text" is not an object, and the elvis then keeps
                // the current name. A missing "name" inside the object throws, the catch below
                // takes it, and the name stays as it was.
                val text = json.optJSONObject(Contract.NAME)
                mName = text?.getString("name") ?: mName
            }
        } catch (err: JSONException) {
            val message = "AUTHOR BLOG MODEL $err"
        }
        return this
    }

    override fun unpack(s: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): AuthorBlogModel {
        super.unpack(s, readConstructor, exception)
        url = s.readString(exception)
        mName = s.readString(exception)
        return this
    }

    override fun display(context: Context): View {
        val view = AuthorBlogView(context)
        view.setModel(this)
        return view
    }

    override fun equals(other: Any?): Boolean {
        if (other !is AuthorBlogModel) {
            return false
        }
        return mName == other.mName
    }

    override fun hashCode(): Int {
        return mName.hashCode()
    }

    fun getName(): CharSequence {
        // Passes the field's own name string, "mName", to getHtml, so renaming the field changes
        // the key that is looked up.
        return getHtml(::mName.name)
    }

    fun getURL(): String {
        return url
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
