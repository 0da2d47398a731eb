/*
 * Holds a user's profile page data. setAttributes fills it from a JSON object, pack and unpack
 * write it to and read it back from a binary stream, and display shows it through a UserPageView.
 * Scalar fields map to JSON keys through the Contract names. onlineStatus, avatar, nameWidget and
 * rateWidget are nested models, and alongButtons is a list of any BaseModel subclasses. pack and
 * unpack must visit fields in the same order because the stream carries no field names; only the
 * along buttons carry their class name, so that unpack can rebuild them.
 */
package com.mt.app.spaces.models.user

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.views.user.UserPageView

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

class UserPageModel : BaseModel() {
    /**
     * JSON key names. COMPL_WIDGET is bound to no field and is only checked for presence in
     * setAttributes.
     */
    object Contract : BaseModel.Contract() {
        const val ID = "id"
        const val IS_ONLINE = "is_online"
        const val AGE = "age"
        const val NAME = "name"
        const val LAST_TIME = "last_time"
        const val REAL_NAME = "real_name"
        const val REAL_SURNAME = "real_surname"
        const val CITY = "city"
        const val COUNTRY = "country"
        const val STATUS = "status"
        const val AVATAR = "photo_widget"
        const val INLINE_WIDGET = "light_widget"
        const val ONLINE_STATUS = "online_status"
        const val CITY_INFO_LINK = "city_info_link"
        const val PHOTO_ID = "photo_id"
        const val COMPL_WIDGET = "complWidget"
        const val RATE_WIDGET = "rate_widget"
        const val ALONG_BUTTONS = "along_buttons"
    }
    @ModelField(json = Contract.ID)
    override var outerId: Int = 0
    @ModelField(json = Contract.IS_ONLINE)
    var isOnline: Boolean = false
    @ModelField(json = Contract.AGE)
    var age: String? = null
    @ModelField(json = Contract.NAME)
    var name: String? = null
    @ModelField(json = Contract.LAST_TIME)
    var lastTime: String? = null
    @ModelField(json = Contract.REAL_NAME)
    var rawRealName: String = ""
    @ModelField(json = Contract.REAL_SURNAME)
    var rawRealSurname: String = ""
    @ModelField(json = Contract.CITY)
    var city: String? = null
    @ModelField(json = Contract.COUNTRY)
    var country: String? = null
    @ModelField(json = Contract.STATUS)
    var mStatus: String? = null
    @ModelField(json = Contract.AVATAR)
    var avatar: PreviewPictureModel? = null
    @ModelField(json = Contract.INLINE_WIDGET)
    var nameWidget: AuthorUserModel? = null
    @ModelField(json = Contract.ONLINE_STATUS)
    var onlineStatus: OnlineStatusModel? = null
    @ModelField(json = Contract.CITY_INFO_LINK)
    var cityInfoURL: String? = null
    @ModelField(json = Contract.RATE_WIDGET)
    var rateWidget: UserRateModel? = null
    /**
     * Has no JSON key of its own; setAttributes sets it from whether complWidget is present and
     * not null.
     */
    @ModelField
    var haveComplain: Boolean = false
    @ModelField(json = Contract.PHOTO_ID)
    var photoId: Int = 0
    /**
     * Elements can be any BaseModel subclass, and unpack rebuilds each one from the class name
     * written before it, so every element class needs a no-argument constructor.
     */
    @ModelField(json = Contract.ALONG_BUTTONS)
    var alongButtons: ArrayList<BaseModel> = ArrayList()

    val status get() = getHtml("mStatus")
    /**
     * Writes go straight to rawRealName while reads pass through getHtml, so init and unpack,
     * which assign realName, store the raw text.
     */
    var realName: String get() = getHtml("rawRealName").toString()
        set(mText) { this.rawRealName = mText }
    var realSurname: String get() = getHtml("rawRealSurname").toString()
        set(mText) { this.rawRealSurname = mText }

    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        try {
            // Runs after super.setAttributes and only acts when an avatar model is set by then.
            if (avatar != null) {
                avatar!!.cornered = true
            }
            // optJSONObject gives null when status is missing or not an object, and mStatus then
            // becomes the empty string; for {"status":{"text":"hi"}} it becomes hi.
            val statusJson = json.optJSONObject(Contract.STATUS)
            mStatus = statusJson?.optString("text") ?: ""
            // True only when the key exists and its value is not JSON null, so "complWidget": null
            // gives false.
            haveComplain = json.has(Contract.COMPL_WIDGET) && !json.isNull(Contract.COMPL_WIDGET)
        } catch (e: JSONException) {
            "USER PAGE MODEL ERROR $e"
        }
        return this
    }
    /**
     * Resets the page fields to empty strings, zero, false or null, and gives alongButtons a fresh
     * list.
     */
    public override fun init() {
        super.init()
        isOnline = false
        name = ""
        age = ""
        onlineStatus = null
        avatar = null
        lastTime = ""
        realName = ""
        realSurname = ""
        city = ""
        cityInfoURL = ""
        country = ""
        mStatus = ""
        nameWidget = null
        rateWidget = null
        photoId = 0
        haveComplain = false
        alongButtons = ArrayList()
    }


    /**
     * Layout is the base data, then isOnline, then the nine strings from name to mStatus, then
     * photoId. Next come onlineStatus, avatar, nameWidget and rateWidget, each as a presence flag
     * followed by the model only when the flag is true. Last come haveComplain, the button count
     * and each button as its class name plus its own packed data. unpack reads this exact order,
     * so any change must be made in both.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): UserPageModel {
        super.pack(stream, constructor)
        stream.writeBool(isOnline)
        stream.writeString(name)
        stream.writeString(age)
        stream.writeString(lastTime)
        stream.writeString(rawRealName)
        stream.writeString(rawRealSurname)
        stream.writeString(city)
        stream.writeString(cityInfoURL)
        stream.writeString(country)
        stream.writeString(mStatus)
        stream.writeInt32(photoId)
        if (onlineStatus == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            onlineStatus!!.pack(stream)
        }
        if (avatar == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            avatar!!.pack(stream)
        }
        if (nameWidget == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            nameWidget!!.pack(stream)
        }
        if (rateWidget == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            rateWidget!!.pack(stream)
        }
        stream.writeBool(haveComplain)
        stream.writeInt32(alongButtons.size)
        for (button in alongButtons) {
            // The full class name lets unpack choose the concrete subclass, since the list is
            // typed only as BaseModel.
            stream.writeString(button.javaClass.name)
            button.pack(stream, 0)
        }
        return this
    }

    /**
     * Reads the fields in the order pack wrote them.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): UserPageModel {
        super.unpack(stream, readConstructor, exception)
        this.isOnline = stream.readBool(true)
        this.name = stream.readString(true)
        this.age = stream.readString(true)
        this.lastTime = stream.readString(true)
        this.realName = stream.readString(true)
        this.realSurname = stream.readString(true)
        this.city = stream.readString(true)
        this.cityInfoURL = stream.readString(true)
        this.country = stream.readString(true)
        this.mStatus = stream.readString(true)
        this.photoId = stream.readInt32(true)
        // A false flag leaves the field untouched, so it keeps what it held before unpack, such as
        // null after init.
        if (stream.readBool(exception)) {
            onlineStatus = OnlineStatusModel().unpack(stream, true, exception)
        }
        if (stream.readBool(exception)) {
            avatar = PreviewPictureModel().unpack(stream, true, exception)
        }
        if (stream.readBool(exception)) {
            nameWidget = AuthorUserModel().unpack(stream, true, exception)
        }
        if (stream.readBool(exception)) {
            rateWidget = UserRateModel().unpack(stream, true, exception)
        }
        this.haveComplain = stream.readBool(true)
        // A count of zero or less skips the loop entirely.
        val alongButtonsCount = stream.readInt32(exception)
        for (i in 0 until alongButtonsCount) {
            // Each button is prefixed by its class name and instantiated reflectively
            try {
                val className = stream.readString(exception)
                // Loaded without running static initialisers. A class that is not a BaseModel
                // fails in asSubclass and is handled by the catch below.
                val clazz = Class.forName(className, false, BaseModel::class.java.classLoader).asSubclass(BaseModel::class.java)
                // Requires a no-argument constructor; a class without one throws, and the catch
                // below handles it.
                val constructor = clazz.getDeclaredConstructor()
                val instance = constructor.newInstance().unpack(stream, true, exception)
                // Appends to the current list, so items already present before unpack stay in
                // front.
                this.alongButtons.add(instance)
            } catch (e: Exception) {
                // With exception false, the first failing button ends the loop. For a count of 3
                // where the second fails, only the first is kept, and the stream stays wherever
                // the failing read stopped.
                if (exception) {
                    throw e
                }
                break
            }
        }
        return this
    }

    /**
     * Builds a new UserPageView bound to this model on each call.
     */
    override fun display(context: Context): View {
        val view = UserPageView(context)
        view.setModel(this)
        return view
    }

    override fun clone(): Any {
        return super.clone()
    }

    /**
     * 0 when there is no rate widget, otherwise the widget's own rateLevel.
     */
    val rateLevel: Int
        get() {
            return this.rateWidget?.rateLevel ?: 0
        }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<UserPageModel>()
    }
}
