/*
 * Describes one section of a profile form: a type code, a title, an edit flag and a list of
 * widgets of any BaseModel subclass, rendered by AnketaSectionView. setAttributes() reads only the
 * edit flag from JSON, while pack() and unpack() move the whole section through a binary stream.
 * Widgets are mixed types, so each one is stored as its class name followed by its own data, and
 * unpack() rebuilds it by reflection. init() resets all four fields and creates a fresh widget
 * list.
 */
package com.mt.app.spaces.models.user.anketa

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.user.anketa.AnketaSectionView

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

class AnketaSectionModel : BaseModel() {

    object Contract: BaseModel.Contract() {
        const val NEED_EDIT = "needEdit"
        const val TYPE = "type"
        const val TITLE = "title"
        const val WIDGETS = "widgets"
    }

    @ModelField(json = Contract.NEED_EDIT) var needEdit = false
    @ModelField(json = Contract.TYPE) var type = 0
    @ModelField(json = Contract.TITLE) var title = ""
    @ModelField(json = Contract.WIDGETS) var widgets = ArrayList<BaseModel>()

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    override fun display(context: Context): View {
        val view: AnketaSectionView = AnketaSectionView(context)
        view.setModel(this)
        return view
    }

    override fun init() {
        super.init()
        type = 0
        title = ""
        needEdit = false
        widgets = ArrayList<BaseModel>()
    }

    /**
     * Write order is type, title, needEdit, then the widget count and entries, which differs from
     * the declaration order; unpack() must read in exactly this order.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): AnketaSectionModel {
        super.pack(stream, constructor)
        stream.writeInt32(type)
        stream.writeString(title)
        stream.writeBool(needEdit)
        stream.writeInt32(widgets.size)
        for (e in widgets) {
            // Each widget is written as its class name, then through pack(stream), so its entry
            // carries its own header. unpack() reads it back with readConstructor = true.
            stream.writeString(e.javaClass.name)
            e.pack(stream)
        }
        return this
    }

    /**
     * needEdit only becomes true, for a numeric value above zero; 0, a missing key or non-numeric
     * text leave it as it was.
     */
    override fun setAttributes(json: JSONObject): AnketaSectionModel {
        super.setAttributes(json)
        try {
            if (json.has(Contract.NEED_EDIT)) {
                if (json.optInt(Contract.NEED_EDIT, 0) > 0) {
                    needEdit = true
                }
            }
        } catch (ex: JSONException) {
            // malformed flag is ignored
        }
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): AnketaSectionModel {
        super.unpack(stream, readConstructor, exception)
        type = stream.readInt32(exception)
        title = stream.readString(exception)
        needEdit = stream.readBool(exception)
        // Entries are appended to the current widgets list, so items already in it stay in front
        // of the ones read here.
        val len = stream.readInt32(exception)
        for (i in 0 until len) {
            try {
                // each widget is stored with its class name first
                val model = Class.forName(stream.readString(exception)).asSubclass(BaseModel::class.java).getDeclaredConstructor().newInstance()
                widgets.add(model.unpack(stream, true, exception))
            } catch (ex: Exception) {
                // With exception false the loop stops at the first bad entry: for len 3 with a
                // failing second entry, widgets keeps only the first and the third is never read.
                if (exception) {
                    throw ex
                }
                break
            }
        }
        return this
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel?> = PJModel.parcelableCreator<AnketaSectionModel>()
    }
}
