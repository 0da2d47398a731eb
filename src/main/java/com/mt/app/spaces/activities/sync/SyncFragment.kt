/*
 * Shows the contact-synchronization screen as a recycler list of synced contacts, info rows and a
 * begin row, filled by a SyncContactsController that loads into the inner adapter. On create and
 * on swipe refresh the controller reloads, and for a user with sync enabled and a confirmed phone
 * a background job cancels the contacts sync for the app account, turns automatic sync on and
 * requests a new one. The adapter collects the outer ids of the contact rows it binds, and
 * onDestroy passes them to SyncContactsController.updateSeen. Tapping a contact row, or a contact
 * id passed in arguments, opens a dialog with that contact's actions.
 */
package com.mt.app.spaces.activities.sync

import android.content.ContentResolver
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.SyncActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.controllers.SyncContactsController
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.sync_contacts.SyncContactModel
import com.mt.app.spaces.models.sync_contacts.SyncInfoModel
import com.mt.app.spaces.models.sync_contacts.SyncItem
import com.mt.app.spaces.notification.NotificationUtils
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.AvatarView
import com.mt.app.spaces.views.LocationView

class SyncFragment : RecyclerFragment() {

    companion object {
        /**
         * View type codes: getImplItemViewType returns them, and onImpCreateViewHolder and the
         * ViewHolder init pick a layout and views by them.
         */
        private const val TYPE_CONTACT = 0
        private const val TYPE_INFO = 1
        private const val TYPE_BEGIN = 2

        /**
         * Set true in onResume and false in onPause; it lives in the companion object, so every
         * instance of this fragment shares it.
         */
        var active = false
    }

    val skeletonLayoutResId = R.layout.skeleton_sync_activity

    private var mAdapter: SyncContactsAdapter? = null
    private var mContactsController: SyncContactsController? = null
    /**
     * Contact id from the "contact_id" argument; 0 means no dialog is pending, and onResume reads
     * it once.
     */
    private var contactToShow: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAdapter = SyncContactsAdapter()
        // The controller gets the adapter and starts loading at once, so mAdapter has to be built
        // first.
        mContactsController = SyncContactsController(mAdapter!!).apply { loadData() }
        if (SpacesApp.instance.user != null) {
            if (!SpacesApp.instance.user!!.isSynchronized || !SpacesApp.instance.user!!.isConfirmPhone) {
                // Если отключение синхронизации или нет подтверждения номера - ничего не делаем
            } else {
                // A missing arguments bundle still syncs; only no_sync=true skips the request.
                // contactToShow is read only on this branch, so a user without sync or a confirmed
                // phone never gets the dialog.
                if (arguments == null || !requireArguments().getBoolean("no_sync", false))
                    syncRequest()
                if (arguments != null)
                    // getLong gives 0 when the key is absent, which leaves contactToShow at
                    // "none".
                    contactToShow = requireArguments().getLong("contact_id")
            }
        }
    }

    override fun onSwipeRefresh() {
        // Clearing before loadData makes the list rebuild from scratch rather than merge with old
        // rows.
        mContactsController?.adapter?.clear(true)
        mContactsController?.loadData()
        if (SpacesApp.instance.user != null) {
            if (!SpacesApp.instance.user!!.isSynchronized || !SpacesApp.instance.user!!.isConfirmPhone) {
                // Если отключение синхронизации или нет подтверждения номера - ничего не делаем
            } else {
                syncRequest()
            }
        }
        // The spinner is turned off right away; newDataLoaded turns it off again once a load
        // completes.
        val swipe = mSwipeRefreshLayout.get()
        if (swipe != null && swipe.isRefreshing)
            swipe.isRefreshing = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // mAdapter is set in onCreate, so it is non-null here; the ids seen during this fragment's
        // life are handed over before the controller is destroyed.
        SyncContactsController.updateSeen(mAdapter!!.seenIds)
        mContactsController?.destroy()
    }

    private fun syncRequest() {
        SpacesApp.runBackground {
            val account = AppAccountManager.instance.account
            // Cancelling first means the requestSync below starts a new run for the account
            // instead of leaving an earlier one in place.
            ContentResolver.cancelSync(account, ContactsContract.AUTHORITY)
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true)
            val bundle = Bundle()
            bundle.putBoolean("notify", true)
            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, bundle)
        }
    }

    override fun onResume() {
        super.onResume()
        // Clears the "sync" notification with id 0 whenever the screen comes to the front.
        NotificationUtils.cancel("sync", 0)
        active = true
        // The dialog is shown at most once: contactToShow goes back to 0 even when getById finds
        // nothing, so later resumes do not retry.
        if (contactToShow > 0) {
            val contact = SyncContactsController.getById(contactToShow)
            if (contact != null)
                showDialogForContact(contact)
            contactToShow = 0
        }
        (activity as? SyncActivity)?.updateLocation(arrayListOf(LocationView.LocationItem(0, SpacesApp.s(R.string.sidebar_sync_contacts), null)))
    }

    override fun onPause() {
        super.onPause()
        active = false
    }

    /**
     * Returns the adapter from onCreate, so it relies on onCreate having run before the list asks
     * for it.
     */
    override fun createAdapter() = mAdapter!!

    private fun showDialogForContact(contact: SyncContactModel) {
        val actions = contact.getItemActions(SpacesApp.context(activity))
        if (actions.isNotEmpty()) {
            // The two-button form is chosen only for a non-blank friend message, exactly two
            // actions, myStatus 1 and friendStatus 2; action 0 becomes the positive button and
            // action 1 the negative. Any other case, e.g. three actions, falls to the list dialog.
            if (contact.friendMessage.isNotBlank()
                    && actions.size == 2
                    && contact.myStatus == 1
                    && contact.friendStatus == 2) {
                AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
                        .setMessage(contact.friendMessage)
                        .setPositiveButton(actions[0].name) { _, _ ->
                            actions[0].run!!.run()
                        }
                        .setNegativeButton(actions[1].name) { _, _ ->
                            actions[1].run!!.run()
                        }
                        .setTitle(SpacesApp.s(R.string.sync_title, contact.name))
                        .show()
            } else {
                val adapter: ArrayAdapter<*> = BaseModel.getMenuAdapter(SpacesApp.context(activity), actions)
                AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
                        .setAdapter(adapter) { _, which ->
                            if (which >= 0 && which < actions.size) {
                                actions[which].run?.run()
                            }
                        }.setTitle(contact.name).show()
            }
        }
    }

    inner class SyncContactsAdapter :
            BaseRecyclerAdapter<ViewHolder, SyncItem>(SyncItem::class.java, false) {

        /**
         * Outer ids of every contact row bound so far; a HashSet, so rebinding the same row while
         * scrolling adds it once.
         */
        val seenIds = HashSet<Long>()
        var noEmpty = false

        override fun noEmptyView() = noEmpty

        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return when (viewType) {
                TYPE_CONTACT -> ViewHolder(LayoutInflater.from(activity).inflate(R.layout.sync_contact_row, parent, false), TYPE_CONTACT)
                TYPE_INFO -> {
                    val row = LayoutInflater.from(activity).inflate(R.layout.sync_row_info, parent, false)
                    row.background = SpacDrawableUtils.getColorBackground(R.color.header, R.color.header_pressed)
                    return ViewHolder(row, TYPE_INFO)
                }
                else /*TYPE_BEGIN*/ -> ViewHolder(LayoutInflater.from(activity).inflate(R.layout.sync_row_begin, parent, false), viewType)
            }
        }

        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            when (holder.type) {
                TYPE_CONTACT -> {
                    // This cast holds because getImplItemViewType gives TYPE_CONTACT only for
                    // SyncContactModel items.
                    val contact = get(position) as SyncContactModel
                    holder.contact = contact
                    holder.name?.text = contact.name
                    holder.addr?.text = contact.innerAddress
                    holder.status?.text = contact.statusInfo
                    holder.status?.setTextColor(contact.statusColor)

                    SpacesApp.loadPictureInView(contact.avatar, holder.avatar!!, R.drawable.ic_empava)

                    // outerId is stored as a Long to match the set that updateSeen receives.
                    seenIds.add(contact.outerId.toLong())
                }

                TYPE_INFO -> {
                    val info = get(position) as SyncInfoModel
                    holder.text!!.text = info.text
                }

                TYPE_BEGIN -> {
                    // Begin row checks in order: unconfirmed phone first, then an already
                    // synchronized user (retry), else a first sync. user must be non-null here.
                    if (!SpacesApp.instance.user!!.isConfirmPhone) {
                        holder.text?.setText(R.string.need_phone_message)
                        holder.syncButton?.setText(R.string.confirm_phone)
                        holder.syncButton?.setOnClickListener {
                            MainActivity.redirectOnClick(it, InfoModel.instance.phoneUrl!!)
                        }
                    } else if (SpacesApp.instance.user!!.isSynchronized) {
                        holder.text?.setText(R.string.retry_sync_begin_message)
                        holder.syncButton?.setText(R.string.retry)
                        holder.syncButton?.setOnClickListener {
                            // The retry and first-sync buttons do the same thing, only their texts
                            // differ: mark the user synchronized, empty and reload the list, then
                            // request a sync.
                            SpacesApp.instance.user?.isSynchronized = true
                            mContactsController?.adapter?.clear(true)
                            mContactsController?.loadData()
                            syncRequest()
                        }
                    } else {
                        holder.text?.setText(R.string.sync_begin_message)
                        holder.syncButton?.setText(R.string.synchronize)
                        holder.syncButton?.setOnClickListener {
                            SpacesApp.instance.user?.isSynchronized = true
                            mContactsController?.adapter?.clear(true)
                            mContactsController?.loadData()
                            syncRequest()
                        }
                    }
                }
            }
        }

        /**
         * SyncContactModel maps to a contact row, SyncInfoModel to a begin row when isBeginInfo
         * and an info row otherwise; any other item also maps to an info row.
         */
        override fun getImplItemViewType(position: Int): Int {
            val item = get(position)
            return when (item) {
                is SyncContactModel -> TYPE_CONTACT
                is SyncInfoModel -> if (item.isBeginInfo) TYPE_BEGIN else TYPE_INFO
                else -> TYPE_INFO
            }
        }

        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)
            // Stops the pull-to-refresh spinner after each completed load, from the database or
            // otherwise.
            mSwipeRefreshLayout.get()?.isRefreshing = false
        }
    }

    /**
     * Looks up only the views its type needs; the rest stay null, which is why binding uses ?.
     * calls on them.
     */
    inner class ViewHolder(view: View, val type: Int) : RecyclerView.ViewHolder(view), View.OnClickListener {

        var contact: SyncContactModel? = null
        var syncButton: Button? = null
        var text: TextView? = null
        var avatar: AvatarView? = null
        var name: TextView? = null
        var addr: TextView? = null
        var status: TextView? = null

        init {
            when {
                type == TYPE_BEGIN -> {
                    syncButton = view.findViewById(R.id.btnSync)
                    text = view.findViewById(R.id.text)
                }
                type == TYPE_INFO -> {
                    text = view.findViewById(R.id.text)
                }
                type == TYPE_CONTACT -> {
                    avatar = view.findViewById(R.id.avatar)
                    name = view.findViewById(R.id.name)
                    addr = view.findViewById(R.id.addr)
                    status = view.findViewById(R.id.status_info)

                    // Contact rows take clicks through this holder while not taking focus.
                    view.isClickable = true
                    view.isFocusable = false
                    view.isFocusableInTouchMode = false
                    view.setOnClickListener(this)
                }
            }
        }

        override fun onClick(v: View) {
            // contact is set during binding, so a click on a row not yet bound does nothing; the
            // dialog is opened through runUI.
            contact?.let { contact ->
                SpacesApp.runUI { showDialogForContact(contact) }
            }
        }
    }
}
