package com.mt.app.spaces.models.mail

import android.os.Parcelable
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.PreviewPictureModel

/**
 * The settings of a group talk (mail/getTalkMembers with Info): its title and avatar, whether the
 * user created it (and may edit them), notifications, the attachments count, the members shown
 * and the "all members" line.
 */
class TalkInfoModel : BaseModel() {
    object Contract : BaseModel.Contract() {
        const val TITLE = "title"
        const val AVATAR = "avatar"
        const val IS_CREATOR = "creator"
        const val NOTIFY = "notify"
        const val ROOT_DIR = "root_dir"
        const val ATTACHES_CNT = "attaches_cnt"
        const val MEMBERS = "members"
        const val ALL_MEMBERS_TEXT = "allMembersText"
        const val NO_AVATAR = "no_avatar"
    }

    @ModelField(json = Contract.TITLE)
    var title: String? = null

    @ModelField(json = Contract.AVATAR)
    var avatar: PreviewPictureModel? = null

    @ModelField(json = Contract.IS_CREATOR)
    var isCreator: Boolean = false

    @ModelField(json = Contract.NOTIFY)
    var isNotify: Boolean = false

    /**
     * The folder a new avatar is uploaded to.
     */
    @ModelField(json = Contract.ROOT_DIR)
    var rootDir: Int = 0

    @ModelField(json = Contract.ATTACHES_CNT)
    var attachesCnt: Int = 0

    @ModelField(json = Contract.MEMBERS)
    var members: MutableList<TalkMemberModel>? = ArrayList()

    @ModelField(json = Contract.ALL_MEMBERS_TEXT)
    var allMembersText: String? = null

    @ModelField(json = Contract.NO_AVATAR)
    private var mNoAvatar: Boolean = false

    /**
     * True while the talk has only the standard picture, which can't be deleted.
     */
    fun noAvatar(): Boolean {
        return mNoAvatar || avatar == null
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<TalkInfoModel>()
    }
}
