/*
 * Models an access-control editor: the edited object's id and type, a list of virtual groups and
 * an optional current group, where each group carries an icon name, a type, a caption and a
 * selected flag. ModelField annotations bind each field to a JSON key from its Contract. pack and
 * unpack write and read the same fields in the same order on an AbstractSerializedData stream, so
 * the two must change together. The editor delegates to each group's pack, and on unpack it builds
 * new group instances from the stream. Both classes expose a Parcelable CREATOR built by PJModel.
 */
package com.mt.app.spaces.models.acl

import android.graphics.drawable.Drawable
import android.os.Parcelable
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONException
import org.json.JSONObject

class ACLEditorModel : BaseModel() {
    @ModelField(json = Contract.OBJECT_ID)
    var objectId: Int = 0

    @ModelField(json = Contract.OBJECT_TYPE)
    var objectType: Int = 0

    @ModelField(json = Contract.VIRTUAL_GROUPS)
    var virtualGroups: ArrayList<ACLGroupModel> = ArrayList()

    @ModelField(json = Contract.CURRENT_GROUP)
    var currentGroup: ACLGroupModel? = null

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Calls super.init() first, then sets this class's defaults: zero ids, an empty group list and
     * no current group.
     */
    override fun init() {
        super.init()

        objectId = 0
        objectType = 0
        virtualGroups = ArrayList()
        currentGroup = null
    }

    /**
     * Stream layout: objectId, objectType, group count, each group, then a presence flag and the
     * current group when present. Example: two groups and a null current group give int, int, 2,
     * group, group, false.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): ACLEditorModel {
        super.pack(stream, constructor)

        stream.writeInt32(objectId)
        stream.writeInt32(objectType)
        stream.writeInt32(virtualGroups.size)
        for (model in virtualGroups) model.pack(stream)
        // The boolean tells unpack whether a group follows, because null itself cannot be written.
        if (currentGroup == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            currentGroup!!.pack(stream)
        }

        return this
    }

    /**
     * The exception flag is passed to every read and to each nested group unpack.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): ACLEditorModel {
        super.unpack(stream, readConstructor, exception)

        objectId = stream.readInt32(exception)
        objectType = stream.readInt32(exception)
        val size = stream.readInt32(exception)
        // Each group is read with readConstructor true and appended to the list the field
        // currently holds.
        for (i in 0 until size) virtualGroups.add(ACLGroupModel().unpack(stream, true, exception))
        // When the flag is false, currentGroup keeps its current value.
        if (stream.readBool(exception)) currentGroup = ACLGroupModel().unpack(stream, true, exception)

        return this
    }

    class ACLGroupModel : BaseModel() {

        @ModelField(json = Contract.ICON)
        var icon: String = ""

        @ModelField(json = Contract.TYPE)
        var type: Int = 0

        @ModelField(json = Contract.CAPTION)
        var caption: String = ""

        @ModelField(json = Contract.IS_SELECTED)
        var isSelected: Boolean = false

        @Throws(CloneNotSupportedException::class)
        override fun clone(): Any {
            return super.clone()
        }

        override fun init() {
            super.init()

            icon = ""
            type = 0
            caption = ""
            isSelected = false
        }

        /**
         * Field order is icon, type, caption, isSelected, and unpack below reads them back in the
         * same order.
         */
        override fun pack(stream: AbstractSerializedData, constructor: Int): ACLGroupModel {
            super.pack(stream, constructor)

            stream.writeString(icon)
            stream.writeInt32(type)
            stream.writeString(caption)
            stream.writeBool(isSelected)

            return this
        }

        override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): ACLGroupModel {
            super.unpack(stream, readConstructor, exception)

            icon = stream.readString(exception)
            type = stream.readInt32(exception)
            caption = stream.readString(exception)
            isSelected = stream.readBool(exception)

            return this
        }

        /**
         * Recomputes isSelected after the base attributes are applied: it is true only when the
         * key exists and its integer value is above 0. For example, 1 gives true, while 0, a
         * missing key or a non-numeric value gives false.
         */
        override fun setAttributes(json: JSONObject): ACLGroupModel {
            super.setAttributes(json)

            try {
                isSelected = json.has(Contract.IS_SELECTED) && json.optInt(Contract.IS_SELECTED, 0) > 0
            } catch (e: JSONException) {
                val message = "ACL GROUP MODEL $e"
            }


            return this
        }

        /**
         * Appends "_2x.png" to the icon name, so an icon "x" loads "x_2x.png"; the result is
         * nullable.
         */
        val iconDrawable: Drawable?
            get() = SpacesApp.loadDrawable(icon + "_2x.png")

        object Contract : BaseModel.Contract() {
            const val ICON = "icon"
            const val TYPE = "type"
            const val CAPTION = "caption"
            const val IS_SELECTED = "is_selected"
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
        }
    }

    object Contract : BaseModel.Contract() {
        /**
         * The JSON keys read by the ModelField annotations on the editor's fields.
         */
        const val OBJECT_ID = "obj_id"
        const val OBJECT_TYPE = "obj_type"
        const val VIRTUAL_GROUPS = "virtual_groups"
        const val CURRENT_GROUP = "current_group"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
