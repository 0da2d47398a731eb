/*
 * Models a country by its display name and short code, with fields tagged by JSON keys. It is
 * serialized to an AbstractSerializedData stream as two strings after the base fields. Equality
 * compares both strings, and the flag image is looked up in the app assets from shortName.
 */
package com.mt.app.spaces.models

import android.graphics.drawable.Drawable
import android.os.Parcelable

import androidx.core.util.ObjectsCompat

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

import java.io.IOException

@Suppress("MemberVisibilityCanBePrivate", "UNCHECKED_CAST")
open class CountryModel : BaseModel() {

    object Contract : BaseModel.Contract() {
        const val NAME = "name"
        const val SHORT_NAME = "short_name"
    }

    @ModelField(json = Contract.NAME)
    var name: String = ""

    @ModelField(json = Contract.SHORT_NAME)
    var shortName: String? = null

    open override fun init() {
        super.init()
        name = ""
        shortName = ""
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Both name and shortName must match. Comparing through ObjectsCompat lets a null shortName
     * equal another null one.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is CountryModel) return false

        return ObjectsCompat.equals(other.name, name)
                && ObjectsCompat.equals(other.shortName, shortName)
    }

    /**
     * Must mirror pack: the base fields first, then name, then shortName.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): CountryModel {
        super.unpack(stream, readConstructor, exception)
        name = stream.readString(exception)
        shortName = stream.readString(exception)
        return this
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): CountryModel {
        super.pack(stream, constructor)
        stream.writeString(name)
        stream.writeString(shortName)
        return this
    }

    @Throws(IOException::class)
    fun getIconDrawable(): Drawable {
        // For shortName "ab" this opens "flags/abp_2x.png". A missing asset throws IOException,
        // and an asset that fails to decode throws from the !! instead of returning null.
        return SpacesApp.getInstance().assets.open("flags/" + shortName + "p" + "_2x.png").use { Drawable.createFromStream(it, null)!! }
    }

    // The same flag in property form, as the chat reads it
    val iconDrawable: Drawable
        /**
         * JvmName is needed because the property's default getter name would clash on the JVM with
         * getIconDrawable(). Each read opens and decodes the asset again.
         */
        @JvmName("iconDrawableProp") @Throws(IOException::class) get() = getIconDrawable()

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<CountryModel>()
    }
}
