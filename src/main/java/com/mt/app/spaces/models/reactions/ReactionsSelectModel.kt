/*
 * Holds the reaction-picker state for one object: the object's type and id, plus a list of
 * emotions. Each emotion has a text value, a selected flag and an optional smile. Both classes
 * write themselves to an AbstractSerializedData stream in a fixed field order, and unpack must
 * read the fields back in exactly the order pack wrote them. The outer model writes the emotion
 * count before the nested emotion records, so unpack knows how many to read. Each class exposes a
 * Parcelable CREATOR built by PJModel.parcelableCreator.
 */
package com.mt.app.spaces.models.reactions

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.SmileModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import android.os.Parcelable

class ReactionsSelectModel : BaseModel() {


    object Contract : BaseModel.Contract() {
        const val OBJECT_TYPE = "object_type"
        const val OBJECT_ID = "object_id"
        const val EMOTIONS = "emotions"
    }

    @ModelField(json = Contract.OBJECT_TYPE)
    var objectType: Int = 0

    @ModelField(json = Contract.OBJECT_ID)
    var objectId: Int = 0

    @ModelField(json = Contract.EMOTIONS)
    var emotions = ArrayList<EmotionModel>()

    override fun init() {
        super.init()
        objectType = 0
        objectId = 0
        // A new empty list replaces the old one, so a later unpack starts appending from nothing.
        emotions = arrayListOf()
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): ReactionsSelectModel {
        super.pack(stream, constructor)

        stream.writeInt32(objectType)
        stream.writeInt32(objectId)
        // The count goes before the records: with two emotions the stream holds 2, then two packed
        // EmotionModel records.
        stream.writeInt32(emotions.size)
        emotions.forEach {
            it.pack(stream)
        }
        return this

    }


    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): ReactionsSelectModel {

        super.unpack(stream, readConstructor, exception)
        objectType = stream.readInt32(exception)
        objectId = stream.readInt32(exception)
        // The count is read once, when the range is built. Decoded emotions are appended to the
        // existing list rather than replacing it.
        for (i in 0 until stream.readInt32(exception)) {
            emotions.add(EmotionModel().unpack(stream, true, exception))
        }


        return this


    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<ReactionsSelectModel>()


    }

    class EmotionModel : BaseModel() {

        object Contract : BaseModel.Contract() {
            const val VALUE = "value"
            const val SELECTED = "selected"
            const val SMILE = "smile"
        }

        @ModelField(json = Contract.VALUE)
        var value = ""

        @ModelField(json = Contract.SELECTED)
        var selected = false

        @ModelField(json = Contract.SMILE)
        var smile : SmileModel? = null


        override fun init() {
            super.init()
            value = ""
            smile = null
            selected = false
        }

        override fun pack(stream: AbstractSerializedData, constructor: Int): EmotionModel {
            super.pack(stream, constructor)
            stream.writeString(value)
            stream.writeBool(selected)
            // A boolean presence marker is written before the smile, so unpack can tell an absent
            // smile from a present one.
            if (smile != null) {
                stream.writeBool(true)
                smile!!.pack(stream, 0)
            } else {
                stream.writeBool(false)

            }

            return this
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<EmotionModel>()
        }

        override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): EmotionModel {
            super.unpack(stream, readConstructor, exception)
            value = stream.readString(exception)
            selected = stream.readBool(exception)
            // When the marker is false, nothing more is read and smile keeps its current value,
            // which is null after init.
            if (stream.readBool(exception)) {
                smile = SmileModel().unpack(stream, true, exception) as SmileModel
            }
            return this
        }


        override fun clone(): Any {
            return super.clone()
        }
    }
}
