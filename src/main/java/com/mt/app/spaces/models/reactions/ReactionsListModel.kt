/*
 * Describes the reactions attached to one object, which is identified by objectType and objectId,
 * together with a total count, a canAdd flag and a list of ReactionModel entries. Each entry
 * carries an emoji, an emotion id, a count, avatar previews and a myChoice flag. Fields are tagged
 * with keys from the nested Contract objects through ModelField. Instances are filled either field
 * by field or by one of the two factories, each of which sets only part of the state and leaves
 * the rest at its defaults. display returns a ReactionsListView bound to this model.
 */
package com.mt.app.spaces.models.reactions

import android.content.Context
import android.os.Parcelable
import com.mt.app.spaces.models.EmojiModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.views.reactions.ReactionsListView
import java.util.ArrayList

class ReactionsListModel : BaseModel() {

    @field:ModelField(json = Contract.COUNT)
    var count: Int = 0

    @field:ModelField(json = Contract.REACTIONS)
    var reactions: ArrayList<ReactionModel> = ArrayList()

    @field:ModelField(json = Contract.OBJECT_ID)
    var objectId: Long = -1

    @field:ModelField(json = Contract.OBJECT_TYPE)
    var objectType: Int = 0

    @field:ModelField(json = Contract.CAN_ADD)
    var canAdd: Boolean = false

    /**
     * The return type narrows the base display result to ReactionsListView, so callers get the
     * concrete view without a cast.
     */
    override fun display(context: Context): ReactionsListView {
        return ReactionsListView(context).apply {
            // The qualified this is needed because inside apply a bare this refers to the view,
            // not to the model.
            setModel(this@ReactionsListModel)
        }
    }

    object Contract : BaseModel.Contract() {
        const val COUNT = "count"
        const val OBJECT_TYPE = "object_type"
        const val OBJECT_ID = "object_id"
        const val CAN_ADD = "can_add"
        const val MODE = "variant"
        const val REACTIONS = "reactions"
    }

    object MODE {
        const val TOPIC = "topic"
        const val MESSAGE = "message"
    }

    class ReactionModel : BaseModel() {
        @field:ModelField(json = Contract.NEW)
        var new: Boolean = false

        @field:ModelField(json = Contract.AVATARS)
        var avatars: ArrayList<PreviewPictureModel> = ArrayList()

        /**
         * This field is nullable, unlike the list fields, so any reader of emoji has to handle a
         * reaction that has none.
         */
        @field:ModelField(json = Contract.EMOJI)
        var emoji: EmojiModel? = null

        @field:ModelField(json = Contract.EMOTION)
        var emotion: Long = 0

        @field:ModelField(json = Contract.COUNT)
        var count: Int = 0

        @field:ModelField(json = Contract.MY_CHOICE)
        var myChoice: Boolean = false

        override fun clone(): Any = super.clone()

        object Contract : BaseModel.Contract() {
            const val NEW = "new"
            const val AVATARS = "avatars"
            const val EMOJI = "emoji"
            const val EMOTION = "emotion"
            const val COUNT = "count"
            const val MY_CHOICE = "my_choice"
        }

        companion object {
            @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
        }
    }

    override fun clone(): Any = super.clone()

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()

        // Sets only the target object, so count stays 0, reactions stays empty and canAdd stays
        // false; for example, fromObject(2, 15L) yields objectType 2 and objectId 15 with nothing
        // else filled.
        fun fromObject(objectType: Int, objectId: Long): ReactionsListModel {
            val model = ReactionsListModel()
            model.objectType = objectType
            model.objectId = objectId
            return model
        }

        // Stores the caller's list object itself, not a copy, so later changes to that list show
        // up in the model; objectId stays -1 and objectType stays 0.
        fun fromReactions(reactions: ArrayList<ReactionModel>): ReactionsListModel {
            val model = ReactionsListModel()
            model.reactions = reactions
            return model
        }
    }
}
