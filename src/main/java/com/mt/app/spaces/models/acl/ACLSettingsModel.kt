/*
 * Holds an object's access-control settings: an id, a caption, an action string, an optional set
 * of selectable groups and an inline flag. Fields are filled from JSON through the ModelField keys
 * in each Contract, or from a binary stream. The outer model nests a VirtualGroupsModel, which
 * holds a list of ACLGroupModel entries, and pack and unpack walk that tree in the same field
 * order at each level. display builds an ACLSettingsView for the outer model and passes along
 * fragmentMode, which is neither serialized nor reset by init.
 */
package com.mt.app.spaces.models.acl

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.acl.ACLSettingsView
import org.json.JSONException
import org.json.JSONObject

class ACLSettingsModel : BaseModel() {

    @ModelField(json = Contract.OBJECT_ID)
    var objectId: String = ""

    @ModelField(json = Contract.CAPTION)
    var caption: String = ""

    @ModelField(json = Contract.ACTION)
    var action: String = ""

    @ModelField(json = Contract.VIRTUAL_GROUPS)
    var virtualGroups: VirtualGroupsModel? = null

    @ModelField(json = Contract.INLINE)
    var inline: Boolean = false

    /**
     * Has no ModelField annotation, so JSON does not set it, pack does not write it and init
     * leaves it as it is; only display reads it.
     */
    var fragmentMode: Boolean = false
        set(value) {
            field = value
        }


    /**
     * Resets every serialized field to its declared default so a reused instance carries no old
     * values.
     */
    override fun init() {
        super.init()
        objectId = ""
        caption = ""
        action = ""
        virtualGroups = null
        inline = false
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): ACLSettingsModel {
        super.pack(stream, constructor)

        stream.writeString(objectId)
        stream.writeString(caption)
        stream.writeString(action)

        // A presence flag comes first: a null group set writes only false, otherwise true followed
        // by the nested record. unpack at 79 reads this flag before deciding whether to parse
        // nested data.
        if (virtualGroups == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            virtualGroups!!.pack(stream)
        }

        // inline is written last and read last; reordering any write here without the matching
        // read in unpack shifts every later field.
        stream.writeBool(inline)

        return this
    }

    override fun unpack(
        stream: AbstractSerializedData,
        readConstructor: Boolean,
        exception: Boolean
    ): ACLSettingsModel {
        super.unpack(stream, readConstructor, exception)

        objectId = stream.readString(exception)
        caption = stream.readString(exception)
        action = stream.readString(exception)

        if (stream.readBool(exception)) {
            // When the flag is false, virtualGroups is not touched and keeps whatever value it
            // already had.
            virtualGroups =
                VirtualGroupsModel().unpack(stream, true, exception)
        }

        inline = stream.readBool(exception)

        return this
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * The view gets the current fragmentMode before the model is handed to it through setModel.
     */
    override fun display(context: Context): View {
        return ACLSettingsView(context).apply {
            fragmentMode = this@ACLSettingsModel.fragmentMode
            setModel(this@ACLSettingsModel)
        }
    }

    object Contract : BaseModel.Contract() {
        const val OBJECT_ID = "obj_id"
        const val VIRTUAL_GROUPS = "virtual_groups"
        const val INLINE = "inline"
        const val CAPTION = "caption"
        const val ACTION = "action"
    }

    companion object {

        /**
         * JvmField exposes CREATOR as a static field, which is where Android's Parcelable
         * machinery looks for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<ACLSettingsModel>()
    }

    class VirtualGroupsModel : BaseModel() {
        @ModelField(json = Contract.LIST)
        var virtualGroups: ArrayList<ACLGroupModel> = ArrayList()

        @ModelField(json = Contract.NAME)
        var name: String = ""

        @ModelField(json = Contract.PREV_NAME)
        var prevName: String = ""

        @ModelField(json = Contract.PREV_VALUE)
        var prevValue: String = ""

        override fun init() {
            super.init()
            virtualGroups = ArrayList()
            name = ""
            prevName = ""
            prevValue = ""
        }

        override fun pack(stream: AbstractSerializedData, constructor: Int): VirtualGroupsModel {
            super.pack(stream, constructor)

            // A count prefix precedes the groups. For example, two groups write 2, then two group
            // records, then name, prevName and prevValue.
            stream.writeInt32(virtualGroups.size)
            for (group in virtualGroups) {
                group.pack(stream)
            }
            stream.writeString(name)
            stream.writeString(prevName)
            stream.writeString(prevValue)

            return this
        }

        override fun unpack(
            stream: AbstractSerializedData,
            readConstructor: Boolean,
            exception: Boolean
        ): VirtualGroupsModel {
            super.unpack(stream, readConstructor, exception)

            // The range end is read from the stream once, so exactly that many group records are
            // consumed. A count of 0 or less reads none, and each parsed group is added to the
            // existing list.
            for (i in 0 until stream.readInt32(exception)) {
                virtualGroups.add(ACLGroupModel().unpack(stream, true, exception))
            }
            name = stream.readString(exception)
            prevName = stream.readString(exception)
            prevValue = stream.readString(exception)

            return this
        }
        @Throws(CloneNotSupportedException::class)
        public override fun clone(): Any {
            return super.clone()
        }

        object Contract : BaseModel.Contract() {
            const val LIST = "list"
            const val NAME = "name"
            const val PREV_NAME = "prev_name"
            const val PREV_VALUE = "prev_value"
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<VirtualGroupsModel>()
        }
    }

    class ACLGroupModel : BaseModel() {
        @ModelField(json = Contract.ICON)
        var icon: String = ""

        @ModelField(json = Contract.TYPE)
        var type: Int = 0

        @ModelField(json = Contract.VALUE)
        var value: Int = 0

        @ModelField(json = Contract.CAPTION)
        var caption: String = ""

        @ModelField(json = Contract.CHECKED)
        var checked: Boolean = false


        /**
         * The field order icon, type, value, caption, checked must stay identical to the reads in
         * unpack.
         */
        override fun pack(stream: AbstractSerializedData, constructor: Int): ACLGroupModel {
            super.pack(stream, constructor)

            stream.writeString(icon)
            stream.writeInt32(type)
            stream.writeInt32(value)
            stream.writeString(caption)
            stream.writeBool(checked)

            return this
        }

        override fun setAttributes(json: JSONObject): ACLGroupModel {
            super.setAttributes(json)
            try {
                // checked is set here after the superclass pass. A value of 1 gives true, while 0,
                // a missing key or a non-numeric value gives false, because optInt falls back to
                // 0.
                checked =
                    json.has(Contract.CHECKED) && json.optInt(Contract.CHECKED, 0) > 0
            } catch (e: JSONException) {
                val message = "ACL GROUP MODEL $e"
            }
            return this
        }

        override fun unpack(
            stream: AbstractSerializedData,
            readConstructor: Boolean,
            exception: Boolean
        ): ACLGroupModel {
            super.unpack(stream, readConstructor, exception)

            icon = stream.readString(exception)
            type = stream.readInt32(exception)
            value = stream.readInt32(exception)
            caption = stream.readString(exception)
            checked = stream.readBool(exception)

            return this
        }

        override fun init() {
            super.init()
            icon = ""
            type = 0
            value = 0
            caption = ""
            checked = false
        }

        @Throws(CloneNotSupportedException::class)
        public override fun clone(): Any {
            return super.clone()
        }

        /**
         * Builds the asset name from icon, so "lock" loads "lock_2x.png". The drawable is loaded
         * again on every read.
         */
        val iconDrawable: Drawable
            get() = SpacesApp.loadDrawable("${icon}_2x.png")

        object Contract : BaseModel.Contract() {
            const val ICON = "icon"
            const val TYPE = "type"
            const val VALUE = "value"
            // Group captions use the key text_caption, not the caption key of the outer model.
            const val CAPTION = "text_caption"
            const val CHECKED = "checked"
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<ACLGroupModel>()
        }
    }
}
