/*
 * Holds a path of LinkModel entries and stores it in a stream as a count followed by each link.
 * init sets path to an empty list. pack writes the size and then every link in order. unpack reads
 * the count and adds that many links to path, so the two methods must stay in step.
 */
package com.mt.app.spaces.models

import android.os.Parcelable

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

class LocationModel: BaseModel
{
    object Contract: BaseModel.Contract()
    {
        const val PATH = "path"
    }

    @ModelField(json = Contract.PATH)
    var path: ArrayList<LinkModel>? = null


    constructor(): super()
    {}


    public override fun init()
    {
        super.init()
        this.path = ArrayList()
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): LocationModel
    {
        super.pack(stream, constructor)
        // The count has to come first because unpack uses it as its loop bound; each link is then
        // written with constructor 0.
        stream.writeInt32(this.path!!.size)
        this.path!!.forEach { it.pack(stream, 0) }

        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): LocationModel
    {
        super.unpack(stream, readConstructor, exception)
        val length = stream.readInt32(exception)

        for (i in 0 until length)
            // Each link is read with readConstructor true and appended to the current list in
            // stream order.
            this.path!!.add(LinkModel().unpack(stream, true, exception))

        return this
    }

    public override fun clone(): Any
    {
        return super.clone()
    }

    companion object
    {
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
