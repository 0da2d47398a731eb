/*
 * Holds a user's profile page read from a JSON object: flags, strings, tabs, gift and widget
 * sub-models, and a list of link sections. Fields tagged with @ModelField name the JSON key each
 * one is tied to. setAttributes lets the base class handle those fields, then builds linksSections
 * itself from the nested "links" array. The CREATOR objects let ProfileModel and its nested
 * TabModel travel through Android Parcels.
 */
package com.mt.app.spaces.models.user

import android.os.Parcelable
import android.util.Log
import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.bookmarks.BookmarkUserModel
import com.mt.app.spaces.models.gifts.GiftsListModel
import com.mt.app.spaces.models.remark.UserRemarksInfoModel
import org.json.JSONException
import org.json.JSONObject

class ProfileModel : BaseModel() {

    object Contract : BaseModel.Contract() {
        const val OWNER_ID = "ownerId"
        const val SHOW_PROFILE = "showProfile"
        const val FROZEN = "frozen"
        const val TABS = "tabs"
        const val GIFTS = "gifts"
        const val BUY_GIFTS = "buyGifts"
        const val REMARKS_LINKS_WIDGET = "remarksLinksWidget"

        const val USER_ACTIONS_BUTTONS = "userActionsButtons"
        const val BOTTOM_USER_ACTIONS_BUTTONS = "bottomUserActionsButtons"
        const val WELCOME = "welcome"
        const val IS_ADMIN = "isAdmin"
        const val ROTATED = "rotated"
        const val OWNER_WIDGET = "ownerWidget"
        const val BOOKMARK_WIDGET = "bookmarksWidget"
        const val ACTIVITY_ERROR = "activityError"
        const val BLACKLIST_URL = "blacklistUrl"

        const val LINKS = "links"

        const val OWNER_NAME = "ownerName"
    }

    @ModelField(json = Contract.OWNER_ID)
    var ownerId: Long = 0

    @ModelField(json = Contract.OWNER_NAME)
    var ownerName: String = ""

    @ModelField(json = Contract.ACTIVITY_ERROR)
    var activityError: String = ""

    @ModelField(json = Contract.BLACKLIST_URL)
    var blacklistUrl: String = ""

    @ModelField(json = Contract.SHOW_PROFILE)
    var showProfile: Boolean = false

    @ModelField(json = Contract.FROZEN)
    var frozen: Boolean = false

    @ModelField(json = Contract.TABS)
    var tabs: ArrayList<TabModel> = ArrayList()

    @ModelField(json = Contract.GIFTS)
    var gifts: GiftsListModel? = null

    @ModelField(json = Contract.BUY_GIFTS)
    var buyGifts: LinkModel? = null

    @ModelField(json = Contract.REMARKS_LINKS_WIDGET)
    var remarksWidget: UserRemarksInfoModel? = null

    @ModelField(json = Contract.IS_ADMIN)
    var isAdmin: Boolean = false

    @ModelField(json = Contract.ROTATED)
    var rotated: BaseModel? = null

    // Filled from the nested "links" arrays in setAttributes
    @ModelField
    var linksSections: ArrayList<ArrayList<LinkModel>> = ArrayList()

    @ModelField(json = Contract.OWNER_WIDGET)
    var ownerWidget: UserPageModel? = null

    @ModelField(json = Contract.BOOKMARK_WIDGET)
    var bookmarkWidget: BookmarkUserModel? = null

    /**
     * Calls the base setAttributes first, then reads "links" as an array of arrays of link
     * objects, one inner list per section. For {"links": [[{..},{..}],[{..}]]} this appends two
     * sections of sizes 2 and 1. Sections are added to whatever linksSections already holds, since
     * the list is not cleared first. Returns this so callers can chain.
     */
    override fun setAttributes(json: JSONObject): ProfileModel {
        super.setAttributes(json)

        try {
            // A missing "links" key or a non-array value throws JSONException here, and no
            // sections are parsed.
            val sections = json.getJSONArray(Contract.LINKS)
            for (i in 0 until sections.length()) {
                val section: ArrayList<LinkModel> = ArrayList()
                val links = sections.getJSONArray(i)
                for (j in 0 until links.length()) {
                    // A non-object element throws too: sections added before it are kept, but the
                    // section being built is dropped.
                    section.add(LinkModel().apply { setAttributes(links.getJSONObject(j)) })
                }
                linksSections.add(section)
            }
        } catch (e: JSONException) {
            // Errors are only logged, so the model is still returned with whatever the base call
            // and earlier sections filled in.
            Log.e("ERROR", "PROFILE MODEL ERROR $e")
        }

        return this
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = parcelableCreator()
    }

    /**
     * One profile tab: its label text and the value under the "URL" key.
     */
    class TabModel : BaseModel() {

        object Contract : BaseModel.Contract() {
            const val TEXT = "text"
            const val URL = "URL"

            const val DISABLED = "disabled"
            const val DISABLE_REASON = "disable_reason"
        }

        @ModelField(json = Contract.TEXT)
        var text: String = ""

        @ModelField(json = Contract.URL)
        var url: String = ""

        override fun clone(): Any {
            return super.clone()
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<out PJModel> = parcelableCreator()
        }
    }
}
