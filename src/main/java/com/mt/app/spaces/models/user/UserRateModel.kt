/*
 * Holds a user's rating data: karma progress, current and next karma values, a rate level, a link
 * and an owner flag. setAttributes fills it from JSON, pack and unpack write and read it in a
 * fixed order, and display shows it through a UserRateView. UserPageModel embeds it as its rate
 * widget and takes rateLevel from it.
 */
package com.mt.app.spaces.models.user

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.user.UserRateView

import org.json.JSONException
import org.json.JSONObject

class UserRateModel : BaseModel() {
    object Contract : BaseModel.Contract() {
        const val KARMA_PROGRESS = "karma_progress"
        const val KARMA_CURRENT = "karma_current"
        const val KARMA_NEXT = "karma_next"
        const val RATE_LEVEL = "rate_level"
        const val RATE_LINK = "rate_link"
        const val OWNER = "owner"
    }

    @ModelField(json = Contract.KARMA_PROGRESS)
    var karmaProgress: Int = 0
    @ModelField(json = Contract.KARMA_CURRENT)
    var karmaCurrent: Int = 0
    @ModelField(json = Contract.KARMA_NEXT)
    var karmaNext: Int = 0
    @ModelField(json = Contract.RATE_LEVEL)
    var rateLevel: Int = 0
    @ModelField(json = Contract.RATE_LINK)
    var rateURL: String = ""
    @ModelField(json = Contract.OWNER)
    var owner: Boolean = false

    public override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        try {
            // owner only ever turns true here, for a value above 0 such as "owner": 1; a missing
            // key or "owner": 0 leaves it as it was.
            if (json.has(Contract.OWNER) && json.optInt(Contract.OWNER, 0) > 0) {
                owner = true
            }
        } catch (e: JSONException) {
            "USER RATE MODEL ERROR $e"
        }
        return this
    }

    /**
     * Resets to zeros, an empty link and owner false.
     */
    public override fun init() {
        super.init()
        karmaProgress = 0
        karmaCurrent = 0
        karmaNext = 0
        rateLevel = 0
        rateURL = ""
        owner = false
    }


    /**
     * Order is karmaProgress, karmaCurrent, karmaNext, rateLevel, rateURL, owner, and unpack must
     * read the same sequence.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): UserRateModel {
        super.pack(stream, constructor)
        stream.writeInt32(karmaProgress)
        stream.writeInt32(karmaCurrent)
        stream.writeInt32(karmaNext)
        stream.writeInt32(rateLevel)
        stream.writeString(rateURL)
        stream.writeBool(owner)
        return this
    }

    /**
     * Reads the six fields in pack's order, passing the caller's exception flag to each read.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): UserRateModel {
        super.unpack(stream, readConstructor, exception)
        this.karmaProgress = stream.readInt32(exception)
        this.karmaCurrent = stream.readInt32(exception)
        this.karmaNext = stream.readInt32(exception)
        this.rateLevel = stream.readInt32(exception)
        this.rateURL = stream.readString(exception)
        this.owner = stream.readBool(exception)
        return this
    }


    /**
     * Builds a new UserRateView bound to this model on each call.
     */
    override fun display(context: Context): View {
        val view = UserRateView(context)
        view.setModel(this)
        return view
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<UserRateModel>()
    }
}
