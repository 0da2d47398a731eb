/*
 * Holds the data for a mini-game entry in a chat message: texts, flags, a status and round label,
 * overall progress, an open button and a list of players, each with their own progress. Each
 * property is tied by @ModelField to a key string from the Contract object that sits closest to
 * it. ProgressModel and PlayerModel follow the same pattern, and all three classes expose a public
 * clone and a static CREATOR.
 */
package com.mt.app.spaces.models.chat

import android.os.Parcelable
import com.mt.app.spaces.models.LabelModel
import com.mt.app.spaces.models.SiteButtonModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

class ChatMessageMiniGameModel : BaseModel() {

    @ModelField(json = Contract.TITLE)
    var title: String = ""

    @ModelField(json = Contract.IMAGE)
    var image: String = ""

    @ModelField(json = Contract.DESCRIPTION)
    var description: String = ""

    /**
     * The key string is "statusText", not "status"; only the Contract constant links it to this
     * property.
     */
    @ModelField(json = Contract.STATUS)
    var status: LabelModel? = null

    @ModelField(json = Contract.PROGRESS)
    var progress: ProgressModel? = null

    @ModelField(json = Contract.ROUND_NUMBER)
    var roundNumber: LabelModel? = null

    /**
     * Starts as an empty list rather than null, so code that reads it can iterate without a null
     * check.
     */
    @ModelField(json = Contract.PLAYERS)
    var players: ArrayList<PlayerModel> = arrayListOf()

    @ModelField(json = Contract.NSFW)
    var nsfw: Boolean = false

    @ModelField(json = Contract.BLURRED)
    var blurred: Boolean = false

    @ModelField(json = Contract.OPEN_BUTTON)
    var openButton: SiteButtonModel? = null

    @ModelField(json = Contract.MAX_PLAYERS)
    var maxPlayers: Int = 0

    /**
     * Widens the protected Object.clone to public; the copy itself comes from BaseModel.clone.
     */
    public override fun clone(): Any = super.clone()


    /**
     * Used both for the game's overall progress and for each player's progress. Nothing here keeps
     * current within 0..total or total above zero, so a caller that computes current/total must
     * check for a total of 0.
     */
    class ProgressModel : BaseModel() {

        @ModelField(json = Contract.CURRENT)
        var current: Int = 0

        @ModelField(json = Contract.TOTAL)
        var total: Int = 0

        public override fun clone(): Any = super.clone()

        // Inside ProgressModel this nested Contract takes precedence over the outer one, so
        // Contract.CURRENT above resolves to "current" from this object.
        object Contract : BaseModel.Contract() {
            const val CURRENT = "current"
            const val TOTAL = "total"
        }

        companion object {

            @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
        }
    }

    class PlayerModel : BaseModel() {

        @ModelField(json = Contract.PLAYER_NUMBER)
        var playerNumber: Int = 0

        @ModelField(json = Contract.NAME)
        var name: String = ""

        @ModelField(json = Contract.METRIC)
        var metric: String = ""

        /**
         * ProgressModel here is the sibling nested class, and Contract.PROGRESS resolves to
         * PlayerModel.Contract, which holds its own "progress".
         */
        @ModelField(json = Contract.PROGRESS)
        var progress: ProgressModel? = null

        @ModelField(json = Contract.COLOR)
        var color: String = ""

        @ModelField(json = Contract.URL)
        var url: String = ""

        public override fun clone(): Any = super.clone()

        object Contract : BaseModel.Contract() {
            const val PLAYER_NUMBER = "playerNumber"
            const val METRIC = "metric"
            const val NAME = "name"
            const val PROGRESS = "progress"
            const val COLOR = "color"
            const val URL = "url"
        }


        companion object {

            @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
        }
    }



    object Contract : BaseModel.Contract() {
        const val TITLE = "title"
        const val IMAGE = "image"
        const val DESCRIPTION = "description"
        const val STATUS = "statusText"
        const val PROGRESS = "progress"
        const val ROUND_NUMBER = "roundNumber"
        const val PLAYERS = "players"
        const val NSFW = "nsfw"
        const val BLURRED = "blurred"
        const val OPEN_BUTTON = "openButton"
        const val MAX_PLAYERS = "maxPlayers"
    }


    companion object {

        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
