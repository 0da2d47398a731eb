/*
 * Holds a shared-directory author, a link plus an HTML name parsed from JSON, serialized to a
 * stream and shown via AuthorSharedDirView. Unlike the blog and directory models, its stream
 * carries outerId between the superclass data and the two strings. So pack and unpack must agree
 * on the order outerId, url, name. Equality depends on the name only.
 */
package com.mt.app.spaces.models.author

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.author.AuthorSharedDirView
import org.json.JSONException
import org.json.JSONObject

class AuthorSharedDirModel(): AuthorModel() {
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

    override fun pack(s: AbstractSerializedData, constructor: Int): AuthorSharedDirModel {
        super.pack(s, constructor)
        // outerId comes from AuthorModel. Writing it here means any reader of this stream must
        // take an int32 before the url.
        s.writeInt32(outerId)
        s.writeString(url)
        s.writeString(mName)
        return this
    }

    override fun clone(): Any {
        return super.clone()
    }

    override fun setAttributes(json: JSONObject): AuthorSharedDirModel {
        super.setAttributes(json)
        try {
            if (json.has(Contract.NAME)) {
                val text = json.getJSONObject(Contract.NAME)

                // The "text" key holds an object whose "name" string becomes the display name. If
                // "text" is a plain string, getJSONObject throws and the name is kept.
                mName = text.getString("name")
            }
        } catch (err: JSONException) {
            val message = "AUTHOR SHARED DIR MODEL $err"
        }
        return this
    }

    override fun unpack(s: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): AuthorSharedDirModel {
        super.unpack(s, readConstructor, exception)

        // Reads back in exactly the pack order: id, url, name.
        outerId = s.readInt32(true)
        url = s.readString(true)
        mName = s.readString(true)
        return this
    }

    override fun display(context: Context): View {
        val view = AuthorSharedDirView(context)
        view.setModel(this)
        return view
    }

    override fun equals(other: Any?): Boolean {
        if (other !is AuthorSharedDirModel) {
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
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
