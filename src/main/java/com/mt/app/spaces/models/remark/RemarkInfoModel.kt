/*
 * Describes the full state of a single remark: its id, text, flags, the user, community and
 * moderator involved, several time strings, and links for acting on it. Each property is bound to
 * a JSON key through ModelField and the nested Contract, with nested objects typed as LinkModel or
 * AuthorUserModel, and the class is made parcelable through the CREATOR from PJModel.
 */
package com.mt.app.spaces.models.remark

import android.os.Parcelable

import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

import java.util.ArrayList

class RemarkInfoModel : BaseModel() {
    @ModelField(json = Contract.REMARK_ID)
    var remarkId: Long = -1

    @ModelField(json = Contract.COMMENT)
    var comment = ""

    @ModelField(json = Contract.DATA)
    var data = ""

    @ModelField(json = Contract.ACTIVE)
    var active = false

    @ModelField(json = Contract.ADULT)
    var adult = false

    /**
     * The LinkModel and AuthorUserModel fields start as null, so callers must null-check them
     * before use.
     */
    @ModelField(json = Contract.OBJECT_LINK)
    var objectLink: LinkModel? = null

    @ModelField(json = Contract.USER)
    var user: AuthorUserModel? = null

    @ModelField(json = Contract.COMMUNITY)
    var community: AuthorUserModel? = null

    @ModelField(json = Contract.MODERATOR)
    var moderator: AuthorUserModel? = null

    @ModelField(json = Contract.REMARK_TYPE)
    var remarkType = ""

    @ModelField(json = Contract.REMARK_CREATE_TIME)
    var remarkCreateTime = ""

    @ModelField(json = Contract.REMARK_TIME)
    var remarkTime = ""

    @ModelField(json = Contract.REASON)
    var reason = ""

    @ModelField(json = Contract.DELETE_LINK)
    var deleteLink: LinkModel? = null

    @ModelField(json = Contract.DEACTIVATE_LINK)
    var deactivateLink: LinkModel? = null

    @ModelField(json = Contract.DELETE_TIME_LEFT)
    var deleteTimeLeft = ""

    @ModelField(json = Contract.EDIT_TIME_LINKS)
    var editTimeLinks = ArrayList<LinkModel>()

    /**
     * Several keys are camelCase and some are shortened forms of the property names, so a key
     * cannot be inferred from its property name.
     */
    object Contract : BaseModel.Contract() {
        const val REMARK_ID = "remarkId"
        const val COMMENT = "comment"
        const val DATA = "data"
        const val ACTIVE = "active"
        const val ADULT = "adult"
        const val OBJECT_LINK = "objectLink"
        const val USER = "user"
        const val COMMUNITY = "comm"
        const val MODERATOR = "moder"
        const val REMARK_TYPE = "remarkType"
        const val REMARK_CREATE_TIME = "remarkCTime"
        const val REMARK_TIME = "remarkTime"
        const val REASON = "reason"
        const val DELETE_LINK = "deleteLink"
        const val DEACTIVATE_LINK = "deactivateLink"
        const val DELETE_TIME_LEFT = "deleteTimeLeft"
        const val EDIT_TIME_LINKS = "editTimeLinks"
    }

    override fun clone(): Any {
        return super.clone()
    }


    companion object {
        /**
         * Static CREATOR required for Parcelable, obtained from PJModel like the other remark
         * models.
         */
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }

}
