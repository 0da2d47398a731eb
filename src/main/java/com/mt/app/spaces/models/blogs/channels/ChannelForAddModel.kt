/*
 * Models a channel offered for adding, with its category name, icon, karma cost and adult flag.
 * The model is rendered as a directory-style list entry. Fields come from JSON through ModelField
 * annotations, and setAttributes then recomputes the adult flag from its integer form. pack and
 * unpack carry the fields through a serialized stream in one fixed order. The displayed name joins
 * the category and channel names, and no item count is shown.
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

import org.json.JSONException
import org.json.JSONObject

class ChannelForAddModel : BaseModel(), DirModelForView {


    @ModelField(json = "id")
    override var outerId: Int = 0

    @ModelField(json = "name")
    var mName: String?=null

    @ModelField(json = "category_name")
    var categoryName: String?=null

    @ModelField(json = "icon")
    var icon: String?=null

    @ModelField(json = "karmaCost")
    var karmaCost: Int = 0

    @ModelField(json = "adult")
    var adult: Boolean = false

    override var onClickListener: OnClickListener? = null

    /**
     * Resets the name, category name, cost and adult flag to empty or zero defaults after the base
     * initialisation.
     */
    override fun init() {
        super.init()
        mName = ""
        categoryName = ""
        adult = false
        karmaCost = 0
    }

    /**
     * Stream layout after the base data is name, category name, icon, karma cost as a 32-bit int,
     * then the adult flag. unpack mirrors this order, so a new field has to be added to both
     * methods in the same position.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): ChannelForAddModel {
        super.pack(stream, constructor)
        stream.writeString(mName)
        stream.writeString(categoryName)
        stream.writeString(icon)
        stream.writeInt32(karmaCost)
        stream.writeBool(adult)
        return this
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Runs the base mapping first, then overrides adult from the raw JSON. A missing key or 0
     * gives false, and 1 or any other positive integer gives true. optInt falls back to 0 when the
     * value can't be read as a number, so such values also give false.
     */
    override fun setAttributes(jsonObject: JSONObject): ChannelForAddModel {
        super.setAttributes(jsonObject)
        try {
            // The adult flag arrives as an integer
            adult = jsonObject.has(Contract.ADULT) &&  jsonObject.optInt(Contract.ADULT, 0) > 0
        } catch (e: JSONException) {
            val  message = "TAG MODEL $e"
        }

        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): ChannelForAddModel {
        super.unpack(stream, readConstructor, exception)
        mName = stream.readString(exception)
        categoryName = stream.readString(exception)
        icon = stream.readString(exception)
        karmaCost = stream.readInt32(exception)
        adult = stream.readBool(exception)
        return this
    }

    object Contract : BaseModel.Contract() {
        const val ID = "id"
        const val NAME = "name"
        const val ICON = "icon"
        const val CATEGORY_NAME = "category_name"
        const val KARMA_COST = "karmaCost"
        const val ADULT = "adult"
    }

    override fun display(context: Context): View {
        val v = DirListItemView(context)
        v.setModel(this)
        return v
    }

    // Icons are bundled in the app assets with a "_2x.png" suffix
    @Throws(IOException::class)
    override fun getIconDrawable(): Drawable? {
        // Returns null for an empty icon. Otherwise the icon name plus "_2x.png" is opened from
        // the assets, and the decoded drawable is returned from inside use, which closes the
        // stream.
        if (!TextUtils.isEmpty(icon)) {
            return SpacesApp.getInstance().assets.open("${icon}_2x.png").use { `is` ->
                Drawable.createFromStream(`is`, null)
            }
        }
        return null
    }

    override val name: String
        get() {
            // For example, category "Music" and name "Rock" give "Music: Rock". An empty category
            // gives just "Rock", and a null name adds nothing.
            return (if (!TextUtils.isEmpty(categoryName)) "$categoryName: " else "") + (mName ?: "")
        }

    /**
     * Channels here show no count, so needCount is false and count is 0.
     */
    override val needCount: Boolean
        get() = false

    override val count: Int
        get() = 0

    companion object {
        @kotlin.jvm.JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
