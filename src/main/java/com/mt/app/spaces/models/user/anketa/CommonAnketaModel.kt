/*
 * Holds a user profile's summary statistics, such as rating, visits, views and forum activity, and
 * moves them between JSON, a binary stream and a Parcelable. Each field takes its JSON key from
 * the nested Contract through @ModelField. pack and unpack handle the base model's data first,
 * then the same fields in the same order, so any change to one must be made in the other.
 * setAttributes adds a numeric reading of the phone flag on top of the base attribute handling.
 */
package com.mt.app.spaces.models.user.anketa

import android.os.Parcelable
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONException
import org.json.JSONObject

class CommonAnketaModel : BaseModel() {

    /**
     * Delegates to the base clone; the result is typed as Any, so callers cast it back to
     * CommonAnketaModel.
     */
    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    @ModelField(json = Contract.RATE)
    var rate = 0

    @ModelField(json = Contract.RATE_INFO_URL)
    var rateInfoURL = ""

    @ModelField(json = Contract.RATE_POSITION)
    var ratePosition = 0

    @ModelField(json = Contract.RATE_POSITION_URL)
    var ratePositionURL = ""

    /**
     * Defaults to false; setAttributes can raise it to true from a positive number but never
     * lowers it.
     */
    @ModelField(json = Contract.PHONE_ACTIVATED)
    var phoneActivated = false

    @ModelField(json = Contract.ONLINE_TIME)
    var onlineTime = ""

    @ModelField(json = Contract.POST)
    var post = ""

    @ModelField(json = Contract.FORUM_COMMENTS_CNT)
    var forumCommentsCnt = 0

    @ModelField(json = Contract.FORUM_COMMENTS_URL)
    var forumCommentsURL = ""

    @ModelField(json = Contract.REG_DATE)
    var regDate = ""

    @ModelField(json = Contract.LAST_VISIT)
    var lastVisit = ""

    @ModelField(json = Contract.ALL_VIEWS)
    var allViews = ""

    @ModelField(json = Contract.NEW_VIEWS)
    var newViews = ""


    /**
     * Resets each of this class's fields to the same default as its initializer, after the base
     * reset; a new field needs a line here too.
     */
    override fun init() {
        super.init()
        rate = 0
        rateInfoURL = ""
        ratePosition = 0
        ratePositionURL = ""
        phoneActivated = false
        onlineTime = ""
        post = ""
        forumCommentsCnt = 0
        forumCommentsURL = ""
        regDate = ""
        lastVisit = ""
        allViews = ""
        newViews = ""
    }

    /**
     * Writes the base data, then all thirteen fields in a fixed order. unpack reads them back in
     * exactly this order, so swapping two writes would shift every later value, for example
     * reading a string where an int was written.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): CommonAnketaModel {
        super.pack(stream, constructor)
        stream.writeInt32(rate)
        stream.writeString(rateInfoURL)
        stream.writeInt32(ratePosition)
        stream.writeString(ratePositionURL)
        stream.writeBool(phoneActivated)
        stream.writeString(onlineTime)
        stream.writeString(post)
        stream.writeInt32(forumCommentsCnt)
        stream.writeString(forumCommentsURL)
        stream.writeString(regDate)
        stream.writeString(lastVisit)
        stream.writeString(allViews)
        stream.writeString(newViews)
        return this
    }

    override fun setAttributes(json: JSONObject): CommonAnketaModel {
        super.setAttributes(json)
        try {
            if (json.has(Contract.PHONE_ACTIVATED)) {
                // Example: phone_activated 1 gives true; 0, a negative value or a missing key
                // leaves the flag as it was, which after init is false.
                if (json.optInt(Contract.PHONE_ACTIVATED, 0) > 0) {
                    phoneActivated = true
                }
            }
        } catch (e: JSONException) {
            val message = "COMMON ANKETA MODEL $e"
        }
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): CommonAnketaModel {
        // Mirrors pack step for step: base data first, then the fields in the same order, with the
        // exception flag passed to every read.
        super.unpack(stream, readConstructor, exception)
        rate = stream.readInt32(exception)
        rateInfoURL = stream.readString(exception)
        ratePosition = stream.readInt32(exception)
        ratePositionURL = stream.readString(exception)
        phoneActivated = stream.readBool(exception)
        onlineTime = stream.readString(exception)
        post = stream.readString(exception)
        forumCommentsCnt = stream.readInt32(exception)
        forumCommentsURL = stream.readString(exception)
        regDate = stream.readString(exception)
        lastVisit = stream.readString(exception)
        allViews = stream.readString(exception)
        newViews = stream.readString(exception)
        return this
    }

    /**
     * Key strings for the JSON fields, extending the base model's keys; some differ from the
     * Kotlin names, e.g. rateInfoURL uses rate_info_link and regDate uses regdate.
     */
    object Contract : BaseModel.Contract() {
        const val RATE = "rate"
        const val RATE_INFO_URL = "rate_info_link"
        const val RATE_POSITION = "rate_position"
        const val RATE_POSITION_URL = "rate_position_link"
        const val PHONE_ACTIVATED = "phone_activated"
        const val ONLINE_TIME = "online_time"
        const val POST = "post"
        const val FORUM_COMMENTS_CNT = "forum_comments_cnt"
        const val FORUM_COMMENTS_URL = "forum_comments_link"
        const val REG_DATE = "regdate"
        const val LAST_VISIT = "last_visit"
        const val ALL_VIEWS = "all_views"
        const val NEW_VIEWS = "new_views"

    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable lookup needs.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<CommonAnketaModel>()
    }

}
