/*
 * Models one biography section: its type and section numbers, a list of entries of mixed kinds,
 * two label texts and an optional add link. JSON items are turned into Item or Site objects one by
 * one through BiographyItemModel.fromJSON. In the binary form the list is written as a count
 * followed by each packed entry, and it is read back through the companion unpack, which picks the
 * subclass from each entry's leading type int. An optional link is preceded by a presence bool.
 */
package com.mt.app.spaces.models.user.anketa.biography

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.user.anketa.biography.BiographyListView

import org.json.JSONException
import org.json.JSONObject

class BiographyListModel: BaseModel() {

    @ModelField(json = Contract.TYPE)
    var type: Int = 0

    @ModelField(json = Contract.SECTION)
    var section: Int = 0

    @ModelField(json = Contract.ITEMS)
    var items: ArrayList<BiographyItemModel> = ArrayList()

    @ModelField(json = Contract.SHOW_ALL_TEXT)
    var showAllText: String = ""

    @ModelField(json = Contract.SHOW_LAST_TEXT)
    var showLastText: String = ""

    @ModelField(json = Contract.ADD_LINK)
    var addLink: LinkModel? = null


    override fun init() {
        super.init()

        type = 0
        section = 0
        items = ArrayList()
        showAllText = ""
        showLastText = ""
        addLink = null
    }

    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)

        try {
            // Items are replaced only when the key holds a non-null value; otherwise the list from
            // the base mapping or any earlier call stays.
            if (json.has(Contract.ITEMS) && !json.isNull(Contract.ITEMS)) {
                this.items = ArrayList()
                val list = json.getJSONArray(Contract.ITEMS)

                for (i in 0 until list.length()) {
                    this.items.add(BiographyItemModel.fromJSON(list.getJSONObject(i)))
                }
            }
        } catch (e: JSONException) {
            // Malformed items are skipped, the items read so far are kept
        }
        return this
    }

    /**
     * Write order is type, section, item count, items, the two texts, then the link presence flag
     * with the link data when present; unpack relies on this order.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): BiographyListModel {
        super.pack(stream, constructor)

        stream.writeInt32(type)
        stream.writeInt32(section)

        stream.writeInt32(items.size)
        for(item in items)
            item.pack(stream)

        stream.writeString(showAllText)
        stream.writeString(showLastText)

        if(addLink == null){
            stream.writeBool(false)
        }else{
            stream.writeBool(true)
            addLink!!.pack(stream)
        }

        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): BiographyListModel {
        super.unpack(stream, readConstructor, exception)

        type = stream.readInt32(exception)
        section = stream.readInt32(exception)

        // Entries are appended to the current list, so a count of 0 leaves it as it was.
        val itemsCount = stream.readInt32(exception)
        for (i in 0 until itemsCount) {
            // Each entry is dispatched on its own type int, and an unknown type throws
            // IOException, which stops the rest of the list from being read.
            items.add(BiographyItemModel.unpack(stream, exception))
        }

        showAllText = stream.readString(exception)
        showLastText = stream.readString(exception)


        // The link is read only when its presence flag is true; otherwise addLink keeps its
        // current value.
        if (stream.readBool(exception))
            addLink = LinkModel().unpack(stream, true, exception)

        return this
    }

    override fun display(context: Context): View {
        return BiographyListView(context).also { it.setModel(this) }
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    object Contract: BaseModel.Contract(){
        const val TYPE = "type"
        const val SECTION = "section"
        const val ITEMS = "items"
        const val SHOW_ALL_TEXT = "show_all_text"
        const val SHOW_LAST_TEXT = "show_last_text"
        const val ADD_LINK = "add_link"
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<BiographyListModel>()
    }
}
