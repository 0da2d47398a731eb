/*
 * Holds why a record is blocked, filled from JSON under the Contract keys, and moves it through an
 * AbstractSerializedData stream with pack and unpack. pack writes the base data first. Then it
 * writes a presence flag, the class name and the moderator's own pack, and then comment, reason
 * and unblockUrl. unpack reads the same items in the same order, so the two methods must change
 * together.
 */
package com.mt.app.spaces.models

import android.os.Parcelable
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.author.AuthorModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

/**
 * Why a record is blocked: the moderator who blocked it, the comment and reason, and the link
 * that asks to unblock it.
 */
class BlockInfoModel : BaseModel() {
    object Contract : BaseModel.Contract() {
        const val MODER = "moder"
        const val COMMENT = "comment"
        const val REASON = "reason"
        const val UNBLOCK_URL = "unblockUrl"
    }

    @ModelField(json = Contract.MODER)
    var moder: AuthorModel? = null

    @ModelField(json = Contract.COMMENT)
    var comment: String? = null

    @ModelField(json = Contract.REASON)
    var reason: String? = null

    @ModelField(json = Contract.UNBLOCK_URL)
    var unblockUrl: String? = null

    /**
     * Clears all four fields on top of the base reset.
     */
    override fun init() {
        super.init()
        moder = null
        comment = null
        reason = null
        unblockUrl = null
    }

    /**
     * The moderator goes as a presence flag, then its class name and its own pack.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): BlockInfoModel {
        super.pack(stream, constructor)
        val moder = this.moder
        // The flag tells unpack whether a class name and a moderator follow, so a null moder costs
        // one boolean.
        stream.writeBool(moder != null)
        if (moder != null) {
            // The concrete class name is written because AuthorModel is abstract; unpack needs it
            // to pick the class to read.
            stream.writeString(moder.javaClass.name)
            moder.pack(stream)
        }
        stream.writeString(comment)
        stream.writeString(reason)
        stream.writeString(unblockUrl)
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): BlockInfoModel {
        super.unpack(stream, readConstructor, exception)
        // Cleared first so that a false flag leaves no moderator from an earlier read.
        moder = null
        if (stream.readBool(exception)) {
            val className = stream.readString(exception)
            @Suppress("UNCHECKED_CAST")
            val clazz = Class.forName(className) as Class<out BaseModel>
            // The as? cast leaves moder null when the read model is not an AuthorModel.
            moder = factUnpack(stream, clazz, exception) as? AuthorModel
        }
        comment = stream.readString(exception)
        reason = stream.readString(exception)
        unblockUrl = stream.readString(exception)
        return this
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<BlockInfoModel>()
    }
}
