/*
 * Parses the links, target object and like/dislike state for an item's action bar from a JSON
 * object. After the base class parsing, setAttributes handles three optional sections, "links",
 * "object" and "widgets", each only when its key is present. Most fields keep their current value
 * when their key is absent. init resets only saveLink, to an empty string.
 */
package com.mt.app.spaces.models

import android.os.Parcelable
import android.util.Log

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

import org.json.JSONException
import org.json.JSONObject

class ActionBarModel : BaseModel() {

    @ModelField var saveLink: String? = null
        private set
    @ModelField var shareLink: String? = null
        private set
    @ModelField var editLink: String? = null
        private set
    @ModelField var bookmarkLink: String? = null
        private set
    @ModelField var objectUrl: String? = null
        private set
    @ModelField var type: Int = 0
        private set
    @ModelField var extType: Int = 0
        private set
    @ModelField override var outerId: Int = 0
    @ModelField var isLiked: Boolean = false
        private set
    @ModelField var isDisliked: Boolean = false
        private set
    /**
     * Unlike the other fields, this one has a public setter, and setAttributes only ever sets it
     * to true.
     */
    @ModelField var bookmarkAdded: Boolean = false

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    public override fun init() {
        super.init()

        // Only saveLink is reset here; the other links, ids and flags keep whatever values they
        // held.
        saveLink = ""
    }

    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        try {
            if (json.has(Contract.LINKS)) {
                val linkData = json.getJSONObject(Contract.LINKS)
                if (linkData.has(Contract.SAVE_LINK))
                    saveLink = linkData.getString(Contract.SAVE_LINK)
                if (linkData.has(Contract.SHARE_LINK))
                    shareLink = linkData.getString(Contract.SHARE_LINK)
                if (linkData.has(Contract.EDIT_LINK))
                    editLink = linkData.getString(Contract.EDIT_LINK)
                if (linkData.has(Contract.BOOKMARK_LINK))
                    bookmarkLink = linkData.getString(Contract.BOOKMARK_LINK)
                // A zero, negative or non-numeric "bookmark_added" leaves bookmarkAdded unchanged
                // rather than clearing it.
                if (linkData.has(Contract.BOOKMARK_ADDED) && linkData.optInt(Contract.BOOKMARK_ADDED, 0) > 0)
                    bookmarkAdded = true
            }

            if (json.has(Contract.OBJECT)) {
                val objectData = json.getJSONObject(Contract.OBJECT)
                // getInt throws when "id" or "type" is missing. The catch then skips extType,
                // objectUrl and the whole widgets section.
                outerId = objectData.getInt(Contract.ID)
                type = objectData.getInt(Contract.TYPE)
                // Falls back to type when "extType" is absent. For example, {"id":7,"type":3}
                // gives outerId 7, type 3 and extType 3.
                this.extType = objectData.optInt(Contract.EXT_TYPE, type)
                // The isNull check keeps a JSON null from being stored, since optString would turn
                // it into the text "null".
                if (objectData.has(Contract.OBJECT_URL) && !objectData.isNull(Contract.OBJECT_URL))
                    objectUrl = objectData.optString(Contract.OBJECT_URL)
            }

            if (json.has(Contract.WIDGETS)) {
                val widgetsData = json.getJSONObject(Contract.WIDGETS)
                // Both flags are recomputed whenever "widgets" is present. A missing "like" or
                // "dislike" entry, or a voted value of 0, clears them.
                isLiked = widgetsData.has(Contract.LIKE) && widgetsData.getJSONObject(Contract.LIKE).optInt(Contract.VOTED, 0) > 0
                isDisliked = widgetsData.has(Contract.DISLIKE) && widgetsData.getJSONObject(Contract.DISLIKE).optInt(Contract.VOTED, 0) > 0
            }
        } catch (e: JSONException) {
            Log.e("ActionBarModel", "ACTION BAR MODEL ERROR $e", e)
        }

        return this
    }

    object Contract : BaseModel.Contract() {
        const val LINKS = "links"
        const val SAVE_LINK = "save_link"
        const val SHARE_LINK = "share_link"
        const val EDIT_LINK = "edit_link"
        const val BOOKMARK_LINK = "bookmark_link"
        const val BOOKMARK_ADDED = "bookmark_added"
        const val OBJECT = "object"
        const val ID = "id"
        const val TYPE = "type"
        const val EXT_TYPE = "extType"
        const val WIDGETS = "widgets"
        const val LIKE = "like"
        const val DISLIKE = "dislike"
        const val VOTED = "voted"
        const val OBJECT_URL = "url"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
