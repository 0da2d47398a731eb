/*
 * Models a channel category that is shown as a directory-style list entry. The JSON keys id, name
 * and icon map onto fields through ModelField annotations. pack and unpack move the name and icon
 * through a serialized stream after the base class data, and display builds a DirListItemView
 * bound to this model. The icon value picks a bundled asset image, and no item count is ever
 * shown.
 */
package com.mt.app.spaces.models.blogs.channels

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.view.View.OnClickListener

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.dir.DirModelForView
import com.mt.app.spaces.views.files.dir.DirListItemView

import java.io.IOException

class ChannelCategoryModel : BaseModel(), DirModelForView {


    @ModelField(json = "id")
    override var outerId: Int = 0

    @ModelField(json = "name")
    var mName: String?=null

    @ModelField(json = "icon")
    var icon: String?=null

    override var onClickListener: OnClickListener? = null

    override fun init() {
        super.init()
        mName = ""
        icon = ""
    }

    /**
     * Writes the name, then the icon, after the base data; unpack reads them back in exactly this
     * order.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): ChannelCategoryModel {
        super.pack(stream, constructor)
        stream.writeString(mName)
        stream.writeString(icon)
        return this
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Reads back the two strings in the order pack wrote them and passes the exception flag to
     * each read.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): ChannelCategoryModel {
        super.unpack(stream, readConstructor, exception)
        mName = stream.readString(exception)
        icon = stream.readString(exception)
        return this
    }

    object Contract : BaseModel.Contract() {
        const val ID = "id"
        const val NAME = "name"
        const val ICON = "icon"
    }

    override fun display(context: Context): View {
        val v = DirListItemView(context)
        v.setModel(this)
        return v
    }

    // Icons are bundled in the app assets with a "_2x.png" suffix
    @Throws(IOException::class)
    override fun getIconDrawable(): Drawable? {
        // A null or empty icon returns null without opening any asset. Otherwise an icon "news"
        // opens "news_2x.png", and use closes that stream once the drawable has been decoded. A
        // missing asset makes open throw the declared IOException.
        if (!TextUtils.isEmpty(icon)) {
            SpacesApp.getInstance().assets.open("${icon}_2x.png").use { `is` ->
                return Drawable.createFromStream(`is`, null)
            }
        }
        return null
    }

    override val name: String
        get() {
            // A null name becomes an empty string, so the non-null property still has a value.
            return mName ?: ""
        }

    /**
     * Categories show no count, so needCount is false and count is fixed at 0.
     */
    override val needCount: Boolean
        get() = false

    override val count: Int
        get() = 0

    /**
     * JvmField exposes CREATOR as a static field, which is where Android looks up a Parcelable
     * creator.
     */
    companion object {
        @kotlin.jvm.JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
