package com.mt.app.spaces.models.mail

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.models.user.OnlineStatusModel
import com.mt.app.spaces.views.mail.TalkMemberView

/**
 * A member of a group talk (mail/getTalkMembers): name, avatar, online state, its grant in the
 * talk, and whether the user may remove it. contactId is the talk it is shown in.
 */
class TalkMemberModel : BaseModel() {
    object Contract : BaseModel.Contract() {
        const val NAME = "name"
        const val AVATAR = "avatar"
        const val URL = "url"
        const val ONLINE_STATUS = "online_status"
        const val GRANT = "grant"
        const val LAST_VISIT = "last_visit"
        const val MAIL_INVITE_INFO = "mail_invite_info"
        const val INACTIVE = "inactive"
        const val INACTIVE_TEXT = "inactive_text"
        const val CAN_DELETE = "can_delete"
        const val DELETE_ID = "delete_id"
    }

    @HTML
    @ModelField(json = Contract.NAME)
    private var mName: String? = null

    @ModelField(json = Contract.AVATAR)
    var avatar: PreviewPictureModel? = null

    @ModelField(json = Contract.URL)
    var url: String? = null

    @ModelField(json = Contract.ONLINE_STATUS)
    var onlineStatus: OnlineStatusModel? = null

    @ModelField(json = Contract.GRANT)
    var grant: String? = null

    @ModelField(json = Contract.LAST_VISIT)
    var lastVisit: String? = null

    @ModelField(json = Contract.MAIL_INVITE_INFO)
    var mailInviteInfo: String? = null

    @ModelField(json = Contract.INACTIVE)
    var isInactive: Boolean = false

    @ModelField(json = Contract.INACTIVE_TEXT)
    private var mInactiveText: String? = null

    @ModelField(json = Contract.CAN_DELETE)
    private var mCanDelete: Boolean = false

    /**
     * The id the server takes to remove the member; the member's own id when it sends none.
     */
    @ModelField(json = Contract.DELETE_ID)
    private var mDeleteId: Int = 0

    var contactId: Int = 0

    val deleteId: Int
        get() = if (mDeleteId != 0) mDeleteId else outerId

    fun canDelete(): Boolean {
        return mCanDelete
    }

    /**
     * The line for a member who left the talk or was removed.
     */
    fun inactiveText(): String {
        return mInactiveText ?: ""
    }

    override fun display(context: Context): View {
        return TalkMemberView(context).also { it.setModel(this) }
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<TalkMemberModel>()
    }
}
