package com.mt.app.spaces.models.files.attach

import android.os.Parcelable
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONObject

/**
 * An attachment of a message that is no file of the site but an object given by its type and id;
 * messages keep them beside their file attachments and store them with them.
 */
class ExternalAttachModel : BaseModel {
    object Contract : BaseModel.Contract() {
        const val ID = "nid"
        const val TYPE = "type"
    }

    @ModelField(json = Contract.ID)
    override var outerId: Int = 0

    @ModelField(json = Contract.TYPE)
    var type: Int = 0

    constructor() : super()

    constructor(attributes: JSONObject) : super(attributes)

    override fun init() {
        super.init()
        outerId = -1
        type = 0
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): ExternalAttachModel {
        super.pack(stream, constructor)
        stream.writeInt32(outerId)
        stream.writeInt32(type)
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): ExternalAttachModel {
        super.unpack(stream, readConstructor, exception)
        outerId = stream.readInt32(exception)
        type = stream.readInt32(exception)
        return this
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<ExternalAttachModel>()
    }
}
