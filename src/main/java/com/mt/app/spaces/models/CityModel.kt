/*
 * Holds one city with its country, region and area ids and names, with fields tagged by JSON keys.
 * The same fields are also written to and read from an AbstractSerializedData stream in a fixed
 * binary order. pack and unpack each delegate to BaseModel first and then handle the nine fields
 * in the same sequence, so the two must stay mirror images. equals counts two cities as equal when
 * their name and outerId match. getIconDrawable loads a flag image from the app assets using
 * shortName.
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
class CityModel : BaseModel() {

    object Contract : BaseModel.Contract() {
        const val ID = "id"
        const val NAME = "name"
        const val COUNTRY_ID = "country_id"
        const val COUNTRY_NAME = "country_name"
        const val SHORT_NAME = "short_name"
        const val REGION_ID = "region_id"
        const val REGION_NAME = "region_name"
        const val AREA_ID = "area_id"
        const val AREA_NAME = "area_name"
    }

    @ModelField(json = Contract.ID)
    override var outerId: Int = 0

    @ModelField(json = Contract.NAME)
    var name: String = ""

    @ModelField(json = Contract.COUNTRY_ID)
    var countryId: Int = 0

    @ModelField(json = Contract.COUNTRY_NAME)
    var countryName: String = ""

    @ModelField(json = Contract.SHORT_NAME)
    var shortName: String = ""

    @ModelField(json = Contract.REGION_ID)
    var regionId: Int = 0

    @ModelField(json = Contract.REGION_NAME)
    var regionName: String = ""

    @ModelField(json = Contract.AREA_ID)
    var areaId: Int = 0

    @ModelField(json = Contract.AREA_NAME)
    var areaName: String = ""

    /**
     * Returns every field to the same zero or empty value its declaration gives.
     */
    override fun init() {
        super.init()
        outerId = 0
        name = ""
        countryId = 0
        countryName = ""
        shortName = ""
        regionId = 0
        regionName = ""
        areaId = 0
        areaName = ""
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Only name and outerId are compared. Two cities with the same id and name but different
     * country, region or area data compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is CityModel) return false

        return ObjectsCompat.equals(other.name, name) && other.outerId == outerId
    }

    /**
     * Reads in exactly the order pack writes: int, string, int, string, string, int, string, int,
     * string. Adding or moving a field on one side only shifts every later read. The exception
     * flag is passed unchanged to each read.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): CityModel {
        super.unpack(stream, readConstructor, exception)
        outerId = stream.readInt32(exception)
        name = stream.readString(exception)
        countryId = stream.readInt32(exception)
        countryName = stream.readString(exception)
        shortName = stream.readString(exception)
        regionId = stream.readInt32(exception)
        regionName = stream.readString(exception)
        areaId = stream.readInt32(exception)
        areaName = stream.readString(exception)
        return this
    }

    /**
     * The base fields come first, then this class's nine fields, in the order unpack expects.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): CityModel {
        super.pack(stream, constructor)
        stream.writeInt32(outerId)
        stream.writeString(name)
        stream.writeInt32(countryId)
        stream.writeString(countryName)
        stream.writeString(shortName)
        stream.writeInt32(regionId)
        stream.writeString(regionName)
        stream.writeInt32(areaId)
        stream.writeString(areaName)
        return this
    }

    @Throws(IOException::class)
    fun getIconDrawable(): Drawable? {
        // With shortName "ab" the path is "flags/abp_2x.png". A missing asset throws IOException
        // to the caller, and use closes the stream either way.
        return SpacesApp.getInstance().assets.open("flags/" + shortName + "p" + "_2x.png").use { Drawable.createFromStream(it, null) }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<CityModel>()
    }
}
