/*
 * Represents a user author: an id, a profile link, an optional online status, a grant, an HTML
 * name, blocked and frozen flags, and a community name that sits outside the JSON mapping. It can
 * be filled from JSON, built from a ContactModel or restored from a stream, and AuthorUserView
 * shows it. pack and unpack share one fixed field order, and a presence flag guards the online
 * status. outerId is an alias for mId.
 */
package com.mt.app.spaces.models.author

import android.content.Context
import android.os.Parcelable
import android.text.Html
import android.text.TextUtils
import android.view.View
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.user.OnlineStatusModel
import com.mt.app.spaces.views.author.AuthorUserView
import org.json.JSONException
import org.json.JSONObject

class AuthorUserModel(): AuthorModel() {
    @ModelField(json = Contract.ID)
    var mId: Int = 0

    @ModelField(json = Contract.SITE_LINK)
    lateinit var siteUrl: String

    @ModelField(json = Contract.ONLINE_STATUS)
    var mOnlineStatus: OnlineStatusModel? = null

    @ModelField(json = Contract.GRANT)
    lateinit var grant: String

    @BaseModel.HTML
    @ModelField(json = Contract.NAME)
    private lateinit var mName: String

    @ModelField(json = Contract.BLOCKED)
    var isBlocked: Boolean = false

    @ModelField(json = Contract.FROZEN)
    var isFrozen: Boolean = false

    /**
     * Has no ModelField, so only init, setCommName and unpack set it.
     */
    private lateinit var mCommName: String

    override fun init() {
        super.init()
        mId        = -1
        siteUrl    = ""
        mOnlineStatus = null
        grant      = ""
        mName      = ""
        mCommName  = ""
    }

    constructor(contact: ContactModel): this() {
        this.mId   = contact.userId
        this.mName = contact.name ?: ""
        // The site link is derived from the contact's name through InfoModel, not copied from the
        // contact.
        this.siteUrl  = InfoModel.getInstance().getMySiteUrl(contact.name)
        this.mOnlineStatus  = contact.onlineStatus
        this.isBlocked = contact.isBlocked
        this.isFrozen  = contact.isFrozen
    }

    object Contract: BaseModel.Contract() {
        const val ID           = "id"
        const val SITE_LINK    = "siteLink"
        const val ONLINE_STATUS = "onlineStatus"
        const val GRANT        = "grant"
        const val NAME         = "name"
        const val BLOCKED      = "is_blocked"
        const val FROZEN       = "is_frozen"
    }

    override fun pack(s: AbstractSerializedData, constructor: Int): AuthorUserModel {
        super.pack(s, constructor)

        s.writeInt32(mId)

        s.writeString(siteUrl)

        // A boolean marks whether a status follows, so unpack knows whether to read an
        // OnlineStatusModel block.
        if (mOnlineStatus == null) {
            s.writeBool(false)
        } else {
            s.writeBool(true)
            mOnlineStatus!!.pack(s)
        }

        s.writeString(grant)
        s.writeString(mName)

        s.writeBool(isBlocked)
        s.writeBool(isFrozen)

        s.writeString(mCommName)

        return this
    }

    override fun clone(): Any {
        return super.clone()
    }

    override fun setAttributes(json: JSONObject): AuthorUserModel {
        super.setAttributes(json)

        try {
            // The status is parsed only when it is present and not JSON null, so an explicit null
            // leaves any earlier status in place.
            if (json.has("onlineStatus") && !json.isNull("onlineStatus")) {
                val model = OnlineStatusModel()

                val status = json.getJSONObject(Contract.ONLINE_STATUS)
                model.setAttributes(status)

                mOnlineStatus = model
            }
            if (json.has("siteLink")) {
                val siteLink   = json.getJSONObject(Contract.SITE_LINK)
                // getString throws when "user_name" is missing, which ends the whole block, and
                // siteUrl and the flags keep their old values. A missing "mysite_link" gives an
                // empty string instead.
                mName          = siteLink.getString("user_name")
                siteUrl        = siteLink.optString("mysite_link")

                // The flags are only ever raised here. An is_blocked of 1 sets true, while 0 or an
                // absent key leaves the existing value, so JSON never clears a true flag.
                if (siteLink.has("is_blocked") && siteLink.optInt("is_blocked", 0) > 0) {
                    isBlocked = true
                }

                if (siteLink.has("is_frozen") && siteLink.optInt("is_frozen", 0) > 0) {
                    isFrozen = true
                }
            }
        } catch (err: JSONException) {
            val message = "AUTHOR USER MODEL $err"
        }
        return this
    }

    override fun unpack(s: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): AuthorUserModel {
        super.unpack(s, readConstructor, exception)
        mId = s.readInt32(true)
        siteUrl = s.readString(true)

        // When the flag reads false, mOnlineStatus is left untouched and keeps whatever value it
        // had before unpack.
        if (s.readBool(exception)) {
            mOnlineStatus = OnlineStatusModel().unpack(s, true, exception)
        }

        grant = s.readString(true)
        mName = s.readString(true)
        isBlocked = s.readBool(true)
        isFrozen = s.readBool(true)

        mCommName = s.readString(true)
        return this
    }

    override fun display(context: Context): View {
        val view = AuthorUserView(context)
        view.setModel(this)
        return view
    }

    override fun equals(other: Any?): Boolean {
        if (other !is AuthorUserModel) {
            return false
        }

        // Equality needs id, name and community name all to match, so two objects with the same id
        // but different community names differ.
        return mId == other.mId && mName == other.mName && mCommName == other.mCommName
    }

    override var outerId: Int
        get() = mId
        set(value) {
            mId = value
        }

    fun setName(value: String) {
        mName = value
    }

    fun getName(): String {
        return getHtml(::mName.name).toString()
    }

    // The name and community name in property form, as the views read and set them
    var name: String?
        @JvmName("nameProp") get() = getName()
        /**
         * JvmName renames the accessors, because these properties would otherwise compile to
         * getName, setName and getCommName and clash with the functions here. A null assignment is
         * stored as an empty string.
         */
        @JvmName("namePropSet") set(value) = setName(value ?: "")

    val commName: String
        @JvmName("commNameProp") get() = getCommName()

    fun setCommName(value: String?) {
        mCommName = when {
            // Null or empty input gives an empty string. Otherwise Html.fromHtml strips markup and
            // decodes entities, so "<b>A &amp; B</b>" is stored as "A & B".
            TextUtils.isEmpty(value) -> ""
            else -> Html.fromHtml(value).toString()
        }
    }

    fun getCommName(): String {
        return mCommName
    }

    fun setSiteLink(value: String) {
        siteUrl = value
    }

    fun getIcon(): String {
        // Empty when there is no status or the status has no current icon.
        return mOnlineStatus?.currentIcon ?: ""
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
