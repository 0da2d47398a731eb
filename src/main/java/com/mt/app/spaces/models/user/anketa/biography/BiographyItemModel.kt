/*
 * Models one biography entry as either a plain item or a site, built from JSON or from a binary
 * stream. The base class holds the fields both kinds share (search link, edit flag, optional
 * access settings, owner object id and type) and writes them before the subclass fields. Each
 * subclass's pack forwards its own TYPE constant as the constructor argument. The companion unpack
 * reads a leading int to pick the subclass and then calls the instance unpack with readConstructor
 * false. Pack and unpack must keep the same field order for the stream to round-trip, and display
 * picks a view for each subclass.
 */
package com.mt.app.spaces.models.user.anketa.biography

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.acl.ACLEditorModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.user.anketa.biography.BiographyItemView
import com.mt.app.spaces.views.user.anketa.biography.BiographySiteEditView
import com.mt.app.spaces.views.user.anketa.biography.BiographySiteView

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

/**
 * Base for Item and Site, carrying the shared fields; instances are normally created as one of the
 * two subclasses through fromJSON or the companion unpack.
 */
open class BiographyItemModel: BaseModel() {

    @ModelField(json = Contract.SEARCH_LINK)
    var searchURL: String = ""

    @ModelField(json = Contract.EDIT_MODE)
    var editMode: Boolean = false

    @ModelField(json = Contract.ACCESS_SETTINGS)
    var accessSettings: ACLEditorModel? = null

    @ModelField(json = Contract.USER_OBJECT_ID)
    var userObjectId: Int = 0

    @ModelField(json = Contract.USER_OBJECT_TYPE)
    var userObjectType: Int = 0



    /**
     * Resets the shared fields to their defaults; each subclass calls this through super before
     * resetting its own fields.
     */
    override fun init() {
        super.init()
        searchURL = ""
        editMode = false
        accessSettings = null

        userObjectId = 0
        userObjectType = 0
    }

    /**
     * After the base mapping, edit_mode is re-read as an int, and any value above 0 means true: 1
     * gives true, while 0 or a missing key gives false.
     */
    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        try {
            editMode = json.optInt("edit_mode", 0) > 0

        } catch (e: JSONException) {
            // A malformed value leaves the field unchanged
        }

        return this
    }

    /**
     * Write order is search URL, edit flag, a presence flag for access settings (followed by its
     * data only when present), then the two owner ints; unpack reads them back in exactly this
     * order.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): BiographyItemModel {
        super.pack(stream, constructor)

        stream.writeString(searchURL)
        stream.writeBool(editMode)

        // The presence bool tells the reader whether a nested access-settings record follows, so a
        // null field costs one bool on the stream.
        if(accessSettings == null){
            stream.writeBool(false)
        }else{
            stream.writeBool(true)
            accessSettings!!.pack(stream)
        }

        stream.writeInt32(userObjectId)
        stream.writeInt32(userObjectType)

        return this
    }

    /**
     * Mirrors pack field for field; reading in any other order would shift every later value.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): BiographyItemModel {
        super.unpack(stream, readConstructor, exception)

        searchURL = stream.readString(exception)
        editMode = stream.readBool(exception)

        // When the flag is false, accessSettings is left as it was.
        if (stream.readBool(exception)) {
            // Passes true for readConstructor, unlike the companion unpack below, which has
            // already consumed the type int before calling the instance unpack.
            accessSettings = ACLEditorModel().unpack(stream, true, exception)
        }

        userObjectId = stream.readInt32(exception)
        userObjectType = stream.readInt32(exception)

        return this
    }

    companion object {

        // Entries carrying a site URL are sites, everything else is a plain item
        fun fromJSON(json: JSONObject): BiographyItemModel {
            val res: BiographyItemModel

            // Only the presence of the key is tested, so an entry whose site_url is JSON null
            // still becomes a Site.
            res = if (json.has("site_url")) {
                Site()
            } else {
                Item()
            }

            res.setAttributes(json)

            return res
        }

        /**
         * Reads the type int first: 1 gives Item, 2 gives Site, and any other value, such as 3,
         * throws IOException whatever the exception flag says. The instance unpack then runs with
         * readConstructor false because the type is already consumed.
         */
        fun unpack(stream: AbstractSerializedData, exception: Boolean): BiographyItemModel {
            val constructor = stream.readInt32(exception)
            val model = when (constructor) {
                TYPE.ITEM -> Item()
                TYPE.SITE -> Site()


                else -> throw IOException("BAD ATTACHMENT TYPE $constructor")
            }

            model.unpack(stream, false, exception)
            return model
        }

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<BiographyItemModel>()
    }

    /**
     * Plain biography entry with a title and a list of activity property strings.
     */
    class Item: BiographyItemModel() {
        @ModelField(json = Contract.TITLE)
        var title: String = ""

        @ModelField(json = Contract.ACTIVITY_PROPERTIES)
        var activityProperties: ArrayList<String> = arrayListOf()

        override fun init() {
            super.init()
            title = ""
            activityProperties = arrayListOf()
        }

        /**
         * Ignores the constructor argument and always forwards TYPE.ITEM. After the base fields it
         * writes the title, the list size and each string, so ["a","b"] becomes 2, "a", "b".
         */
        override fun pack(stream: AbstractSerializedData, constructor: Int): BiographyItemModel {
            super.pack(stream, TYPE.ITEM)

            stream.writeString(title)

            stream.writeInt32(activityProperties.size)
            for(item in activityProperties)
                stream.writeString(item)

            return this
        }

        /**
         * Reads the count and appends that many strings to the existing list, which starts empty
         * on a fresh instance; a count of 0 or below adds nothing.
         */
        override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): BiographyItemModel {
            super.unpack(stream, readConstructor, exception)

            title = stream.readString(exception)

            val activityPropertiesCount = stream.readInt32(exception)

            for(i in 0 until activityPropertiesCount)
                activityProperties.add(stream.readString(exception))

            return this
        }

        override fun display(context: Context): View {
           return BiographyItemView(context).also { it.setModel(this) }
        }

        @Throws(CloneNotSupportedException::class)
        override fun clone(): Any {
            return super.clone()
        }

        object Contract: BaseModel.Contract(){
            const val TITLE = "title"
            const val ACTIVITY_PROPERTIES = "activity_properties"
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<Item>()
        }
    }

    /**
     * Entry for an external site, with its address, favicon, profile link, nick and redirect
     * links.
     */
    class Site: BiographyItemModel() {
        @ModelField(json = Contract.REDIRECT_SITE_URL)
        var redirectSiteURL: String = ""

        @ModelField(json = Contract.REDIRECT_PROFILE_URL)
        var redirectProfileURL: String = ""

        @ModelField(json = Contract.SITE_URL)
        var siteURL: String = ""

        @ModelField(json = Contract.FAVICON_URL)
        var faviconURL: String = ""

        @ModelField(json = Contract.PROFILE_URL)
        var profileURL: String = ""

        @ModelField(json = Contract.NICK)
        var nick: String = ""

        override fun init() {
            super.init()
            redirectSiteURL  = ""
            redirectProfileURL  = ""
            siteURL  = ""
            faviconURL  = ""
            profileURL  = ""
            nick  = ""
        }

        /**
         * Always forwards TYPE.SITE and then writes six strings in a fixed order that unpack reads
         * back in the same sequence.
         */
        override fun pack(stream: AbstractSerializedData, constructor: Int): BiographyItemModel {
            super.pack(stream, TYPE.SITE)

            stream.writeString(redirectSiteURL)
            stream.writeString(redirectProfileURL)
            stream.writeString(siteURL)
            stream.writeString(faviconURL)
            stream.writeString(profileURL)
            stream.writeString(nick)

            return this
        }

        override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): BiographyItemModel {
            super.unpack(stream, readConstructor, exception)

            redirectSiteURL = stream.readString(exception)
            redirectProfileURL = stream.readString(exception)
            siteURL  = stream.readString(exception)
            faviconURL = stream.readString(exception)
            profileURL = stream.readString(exception)
            nick = stream.readString(exception)

            return this
        }

        /**
         * An edit-mode entry gets the editing view; otherwise the read-only site view is used.
         */
        override fun display(context: Context): View {
            if(editMode)
                return BiographySiteEditView(context).also { it.setModel(this) }

            return BiographySiteView(context).also { it.setModel(this) }
        }

        @Throws(CloneNotSupportedException::class)
        override fun clone(): Any {
            return super.clone()
        }

        object Contract: BaseModel.Contract(){
            const val REDIRECT_SITE_URL= "redirect_site_url"
            const val REDIRECT_PROFILE_URL= "redirect_profile_url"
            const val SITE_URL= "site_url"
            const val FAVICON_URL= "favicon_url"
            const val PROFILE_URL= "profile_url"
            const val NICK= "nick"
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<Site>()
        }
    }

    /**
     * Type codes written into the stream and matched by the companion unpack; changing a value
     * makes previously packed data unreadable or read as the wrong subclass.
     */
    object TYPE{
        const val ITEM = 1
        const val SITE= 2
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * JSON keys for the shared fields; note that access settings come from the
     * access_settings_widget key.
     */
    object Contract: BaseModel.Contract(){
        const val SEARCH_LINK = "search_link"
        const val EDIT_MODE = "edit_mode"
        const val ACCESS_SETTINGS = "access_settings_widget"
        const val USER_OBJECT_ID = "user_object_id"
        const val USER_OBJECT_TYPE = "user_object_type"
    }
}
