/*
 * Holds the details of a blacklist entry: links, widgets, text fields, times and a list of
 * attachments. Plain fields are tagged with @ModelField keys from Contract, while setAttributes
 * runs the base parsing first and then fills the attachment list from the nested JSON object.
 */
package com.mt.app.spaces.models.blacklist

import android.os.Parcelable
import android.util.Log

import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.attach.AttachModel

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

class BlackListDetailsModel : BaseModel() {

    @ModelField(json = Contract.DELETE_LINK)
    var deleteLink: LinkModel? = null

    @ModelField(json = Contract.SHARE_WIDGET)
    var shareWidget: BaseModel? = null

    @ModelField(json = Contract.WIDGET)
    var widget: AuthorUserModel? = null

    @ModelField(json = Contract.SECTION)
    var section: String = ""

    @ModelField(json = Contract.COMMENT)
    var comment: String = ""

    @ModelField(json = Contract.USER_COMMENT)
    var userComment: String = ""

    @ModelField(json = Contract.TIME)
    var time: String = ""

    @ModelField(json = Contract.BAN_TIME)
    var banTime: String = ""

    /**
     * Passed as the target list to Toolkit.getAttachmentsFromMail in setAttributes, so the same
     * instance is kept.
     */
    @ModelField(json = Contract.ATTACHES_WIDGETS)
    var attachesWidgets = ArrayList<AttachModel>()

    override fun clone(): Any = super.clone()

    override fun setAttributes(json: JSONObject): BlackListDetailsModel {
        super.setAttributes(json)

        try {
            // Reads the attachments only when the key exists and is not JSON null; otherwise the
            // list keeps whatever it held.
            if (json.has(Contract.ATTACHES_WIDGETS) && !json.isNull(Contract.ATTACHES_WIDGETS)) Toolkit.getAttachmentsFromMail(json.getJSONObject(Contract.ATTACHES_WIDGETS), attachesWidgets)
        } catch (exc: JSONException) {
            // A malformed attachments object is logged and swallowed, so the fields set by the
            // base call stay and the model is still returned.
            Log.e("ERROR", "BLACK LIST DETAILS MODEL $exc")
        }

        return this
    }

    object Contract : BaseModel.Contract() {
        const val DELETE_LINK    = "deleteLink"
        const val SHARE_WIDGET   = "share_widget"
        const val WIDGET         = "widget"
        const val SECTION        = "section"
        const val COMMENT        = "comment"
        const val USER_COMMENT   = "user_comment"
        const val TIME           = "time"
        const val BAN_TIME       = "ban_time"
        const val ATTACHES_WIDGETS = "attaches_widgets"
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.Companion.parcelableCreator<BlackListDetailsModel>()
    }

}
