/*
 * Holds a karma value and a url, filled from the JSON keys "url" and "karma" through the
 * ModelField annotations and carried in a binary stream after the base model's own data. pack
 * writes and unpack reads these two fields right after the superclass fields, url first and then
 * karma, so the two methods must change together.
 */
package com.mt.app.spaces.models.user

import android.os.Parcelable
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

class KarmaStatusModel : BaseModel() {

    @ModelField(json = Contract.URL)
    var url: String? = null

    @ModelField(json = Contract.KARMA)
    var karma: Double = 0.toDouble()

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Resets the fields to an empty url and zero karma after the base reset.
     */
    public override fun init() {
        super.init()
        url = ""
        karma = 0.0
    }

    /**
     * The write order here must match the read order in unpack, or karma would be read as a
     * string.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int):KarmaStatusModel {
        super.pack(stream, constructor)
        stream.writeString(url)
        stream.writeDouble(karma)
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): KarmaStatusModel {
        super.unpack(stream, readConstructor, exception)
        url = stream.readString(exception)
        karma = stream.readDouble(exception)
        return this
    }

    object Contract : BaseModel.Contract() {
        const val KARMA = "karma"
        const val URL = "url"
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<KarmaStatusModel>()
    }
}
