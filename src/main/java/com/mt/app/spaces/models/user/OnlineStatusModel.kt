/*
 * Holds a user's online flag and two icon strings, filled from JSON through the Contract keys of
 * ModelField and moved through a binary stream by pack and unpack. init resets all three fields to
 * their defaults. pack writes them after the base fields in the order flag, online icon, offline
 * icon, and unpack must read them back in that same order. equals compares all three fields.
 */
package com.mt.app.spaces.models.user

import android.os.Parcelable
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

/**
 * A user's online state and the icons that show it.
 */
class OnlineStatusModel : BaseModel() {
    object Contract : BaseModel.Contract() {
        const val IS_ONLINE = "is_online"
        const val ONLINE_ICON = "online_icon"
        const val OFFLINE_ICON = "offline_icon"
    }

    @ModelField(json = Contract.IS_ONLINE)
    var isOnline: Boolean = false

    @ModelField(json = Contract.ONLINE_ICON)
    var onlineIcon: String = ""

    @ModelField(json = Contract.OFFLINE_ICON)
    var offlineIcon: String = ""

    /**
     * The icon of the present state.
     */
    val currentIcon: String
        get() = if (isOnline) onlineIcon else offlineIcon

    override fun init() {
        super.init()
        isOnline = false
        onlineIcon = ""
        offlineIcon = ""
    }

    /**
     * The base fields are written first, so the stream holds them ahead of the flag and icons.
     * Changing the order of these writes without changing unpack the same way would shift every
     * later read.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): OnlineStatusModel {
        super.pack(stream, constructor)
        stream.writeBool(isOnline)
        stream.writeString(onlineIcon)
        stream.writeString(offlineIcon)
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): OnlineStatusModel {
        super.unpack(stream, readConstructor, exception)
        isOnline = stream.readBool(exception)
        onlineIcon = stream.readString(exception)
        offlineIcon = stream.readString(exception)
        return this
    }

    override fun equals(other: Any?): Boolean {
        return other is OnlineStatusModel && isOnline == other.isOnline &&
            onlineIcon == other.onlineIcon && offlineIcon == other.offlineIcon
    }

    /**
     * Equal models have the same currentIcon, so hashing only that value agrees with equals.
     * Models that differ only in the icon not currently shown share a hash.
     */
    override fun hashCode(): Int {
        return currentIcon.hashCode()
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<OnlineStatusModel>()
    }
}
