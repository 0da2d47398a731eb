package com.mt.app.spaces.models.sync_contacts

import android.content.Context
import android.os.Parcelable
import android.widget.Toast
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.controllers.SyncContactsController
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel

/**
 * A phone contact that sync found on the site (api/sync syncContacts): who it is, and the state
 * of the friendship offer on both sides (1 waiting, 2 accepted, 3 declined), with the message the
 * friend sent along.
 */
class SyncContactModel : SyncItem() {
    object Contract {
        const val ID = "nid"
        const val NAME = "name"
        const val INNER_ADDRESS = "inner_address"
        const val AVATAR = "avatar"
        const val MY_STATUS = "my_status"
        const val FRIEND_STATUS = "friend_status"
        const val FRIEND_MESSAGE = "friend_message"
        const val FRIEND_NAME = "friend_name"
        const val FRIEND_ID = "friend_id"
        const val SEEN = "seen"
    }

    object STATUS {
        const val WAIT = 1
        const val ACCEPTED = 2
        const val DECLINED = 3
    }

    @ModelField(json = Contract.ID)
    override var outerId: Int = -1

    override var sortValue: Double = -Double.MAX_VALUE

    @ModelField(json = Contract.NAME)
    var name: String? = null

    /**
     * The contact as the phone book holds it (number or address).
     */
    @ModelField(json = Contract.INNER_ADDRESS)
    var innerAddress: String? = null

    @ModelField(json = Contract.AVATAR)
    var avatar: String? = null

    @ModelField(json = Contract.MY_STATUS)
    var myStatus: Int = 0

    @ModelField(json = Contract.FRIEND_STATUS)
    var friendStatus: Int = 0
        private set

    @ModelField(json = Contract.FRIEND_MESSAGE)
    var friendMessage: String = ""

    @ModelField(json = Contract.FRIEND_NAME)
    var friendName: String? = null

    @ModelField(json = Contract.FRIEND_ID)
    var friendId: Int = 0

    @ModelField(json = Contract.SEEN)
    override var isSeen: Boolean = false

    fun setFriendStatus(status: Int): SyncContactModel {
        friendStatus = status
        return this
    }

    /**
     * The contacts live in SyncContactsController's list while the app runs; the changed state is
     * already there, so nothing more is written.
     */
    fun save(): Boolean {
        return SyncContactsController.getById(outerId) === this
    }

    /**
     * The state of the offer as the list shows it.
     */
    val statusInfo: String
        get() = SpacesApp.s(
            when {
                myStatus == STATUS.DECLINED -> R.string.sync_status_i_decline
                friendStatus == STATUS.DECLINED -> R.string.sync_status_friend_decline
                myStatus == STATUS.ACCEPTED && friendStatus == STATUS.ACCEPTED -> R.string.sync_status_accepted
                myStatus == STATUS.ACCEPTED -> R.string.sync_status_friend_wait
                friendStatus == STATUS.ACCEPTED -> R.string.sync_status_i_wait
                else -> R.string.sync_status_all_wait
            }
        )

    val statusColor: Int
        get() = SpacesApp.c(
            if (myStatus == STATUS.ACCEPTED && friendStatus == STATUS.ACCEPTED) R.color.sync_status_color_accept
            else R.color.disabled_grey
        )

    /**
     * What the user can do with the offer: accept it, decline it, or both while it waits for the
     * user's answer (accept first).
     */
    fun getItemActions(context: Context?): List<ItemAction> {
        val actions = ArrayList<ItemAction>()
        if (myStatus != STATUS.ACCEPTED) {
            actions.add(ItemAction().setAct(1).setName(SpacesApp.s(R.string.accept)).setIcon(R.drawable.ic_ok).setRun(Runnable { changeStatus(STATUS.ACCEPTED) }))
        }
        if (myStatus != STATUS.DECLINED) {
            actions.add(ItemAction().setAct(2).setName(SpacesApp.s(R.string.decline)).setIcon(R.drawable.ic_close).setRun(Runnable { changeStatus(STATUS.DECLINED) }))
        }
        return actions
    }

    /**
     * Sends the user's answer (friends/changeSyncOfferStatus); the list shows it once the server
     * agrees.
     */
    private fun changeStatus(status: Int) {
        val params = ApiParams()
        params.put("Contact", outerId)
        params.put("Status", status)
        params.put("CK", SpacesApp.instance.ck)
        ApiQuery.post(ApiQuery.getAction("api/friends"), "changeSyncOfferStatus", params)
            .onSuccess { _, _ ->
                myStatus = status
                SyncContactsController.notifyDataSetChanged()
            }
            .onFailure { _, response ->
                if (response != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
            }
            .execute()
    }

    override fun attachToAdapter(adapter: BaseRecyclerAdapter<*, *>) {
        // Contact rows need nothing from the adapter
    }

    override fun areContentsTheSame(o: Any): Boolean {
        return o is SyncContactModel && o.outerId == outerId && o.name == name && o.avatar == avatar &&
                o.myStatus == myStatus && o.friendStatus == friendStatus && o.friendMessage == friendMessage
    }

    /**
     * New contacts come before seen ones; otherwise by name.
     */
    override fun compareTo(other: SortedModel): Int {
        return when (other) {
            is SyncContactModel -> if (isSeen != other.isSeen) {
                if (isSeen) 1 else -1
            } else (name ?: "").compareTo(other.name ?: "", true)
            is SyncInfoModel -> -other.compareTo(this)
            else -> 0
        }
    }

    override fun toString(): String {
        return "$name ${if (isSeen) 1 else 0}"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<SyncContactModel>()
    }
}
