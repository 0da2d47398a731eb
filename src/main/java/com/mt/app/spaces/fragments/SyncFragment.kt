/*
 * Shows the contact-sync screen: a recycler list of synced contacts and info rows, where tapping a
 * contact opens a dialog of its actions. onCreate builds the adapter before the controller that
 * fills it, and createAdapter returns that same instance, so it must not run before onCreate. When
 * the current user is synchronized and has a confirmed phone, onCreate requests a contacts sync
 * unless "no_sync" is set, and it remembers a "contact_id" to open on resume. The adapter collects
 * bound contact ids and reports them as seen on destroy.
 */
package com.mt.app.spaces.fragments

import android.content.ContentResolver
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.controllers.SyncContactsController
import com.mt.app.spaces.interfaces.FragmentForWrap
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.sync_contacts.SyncContactModel
import com.mt.app.spaces.models.sync_contacts.SyncInfoModel
import com.mt.app.spaces.models.sync_contacts.SyncItem
import com.mt.app.spaces.notification.NotificationUtils
import com.mt.app.spaces.views.AvatarView

class SyncFragment : RecyclerFragment(), FragmentForWrap {

    override fun getTitle(): CharSequence = SpacesApp.s(R.string.title_activity_sync)

    override fun getSubtitle(): CharSequence = ""

    override fun isTop(): Boolean = true

    override fun isNeedSideMenu(): Boolean = true

    /**
     * Contact id taken from the arguments, to be opened in a dialog on the next onResume; 0 means
     * none.
     */
    private var contactToShow = 0

    private var mAdapter: SyncContactsAdapter? = null

    private var mContactsController: SyncContactsController? = null

    override fun createAdapter(): SyncContactsAdapter {
        // mAdapter is assigned only in onCreate, so calling this earlier throws.
        return mAdapter!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAdapter = SyncContactsAdapter()
        // The controller gets the same adapter that createAdapter returns and starts loading at
        // once.
        mContactsController = SyncContactsController(mAdapter!!).also {
            it.loadData()
        }
        if (SpacesApp.instance.user != null && SpacesApp.instance.user!!.isSynchronized && SpacesApp.instance.user!!.isConfirmPhone) {
            // Sync runs by default; only an explicit true "no_sync" argument skips it.
            if (arguments == null || !requireArguments().getBoolean("no_sync", false)) {
                val account = AppAccountManager.instance.account
                val settingsBundle = Bundle()
                settingsBundle.putBoolean("notify", true)
                ContentResolver.requestSync(
                    account,
                    ContactsContract.AUTHORITY, settingsBundle
                )
            }
            if (arguments != null) {
                contactToShow = requireArguments().getInt("contact_id", 0)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on destroy, so every contact bound while the fragment lived counts as seen,
        // including rows that were only scrolled past.
        SyncContactsController.updateSeen(mAdapter!!.getSeenIds())
        mContactsController?.destroy()
    }

    override fun onPause() {
        super.onPause()
        active = false
    }

    override fun onResume() {
        super.onResume()
        if (activity is WrapActivity) {
            (activity as WrapActivity).onFragmentResume(this)
        }
        // Clears the "sync" notification with id 0 each time the screen comes to the foreground.
        NotificationUtils.cancel("sync", 0)
        active = true
        // Opened at most once: contactToShow is zeroed even when getById finds nothing, so a later
        // resume does not retry.
        if (contactToShow > 0) {
            SyncContactsController.getById(contactToShow)?.apply {
                showDialogForContact(this)
            }
            contactToShow = 0
        }
    }

    private fun showDialogForContact(item: SyncContactModel) {
        val context = SpacesApp.context(activity)
        val actions = item.getItemActions(context)
        if (!actions.isEmpty()) {
            // The two-button form needs a non-empty friend message, exactly two actions, myStatus
            // 1 and friendStatus 2. For example, message "hi" with statuses 1 and 2 gives a
            // message dialog with actions[0] as positive and actions[1] as negative; any miss
            // falls through to the list dialog.
            if (item.friendMessage != null && "" != item.friendMessage && actions.size == 2) {
                if (item.myStatus != null && item.myStatus == 1 && item.friendStatus != null && item.friendStatus == 2) {
                    AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
                        .setMessage(item.friendMessage)
                        .setPositiveButton(actions[0].name) { di, i -> actions[0].run!!.run() }
                        .setNegativeButton(actions[1].name) { di, i -> actions[1].run!!.run() }
                        .setTitle(SpacesApp.s(R.string.sync_title, item.name))
                        .show()
                    return
                }
            }
            // All other cases list every action; the index check ignores clicks outside the action
            // list.
            AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
                .setAdapter(BaseModel.getMenuAdapter(context, actions)) { _, i ->
                    if (i >= 0 && i < actions.size) {
                        actions[i].run?.run()
                    }
                }
                .setTitle(item.name)
                .show()
        }
    }

    /**
     * One holder class serves all three row types; type decides which views are looked up, so the
     * fields of the other types stay null.
     */
    inner class ViewHolder(v: View, val type: Int) :
        RecyclerView.ViewHolder(v), View.OnClickListener {

        var contact: SyncContactModel? = null

        var syncButton: Button? = null

        var text: TextView? = null

        var avatar: AvatarView? = null
        var name: TextView? = null
        var addr: TextView? = null
        var status: TextView? = null

        init {
            when (type) {
                TYPE_CONTACT -> {
                    avatar = v.findViewById(R.id.avatar)
                    name = v.findViewById(R.id.name)
                    addr = v.findViewById(R.id.addr)
                    status = v.findViewById(R.id.status_info)

                    // Only contact rows react to taps; with focus in touch mode off, the first tap
                    // goes straight to onClick.
                    v.isClickable = true
                    v.isFocusable = false
                    v.isFocusableInTouchMode = false
                    v.setOnClickListener(this)
                }
                TYPE_BEGIN -> {
                    syncButton = v.findViewById(R.id.btnSync)
                    text = v.findViewById(R.id.text)
                }
                TYPE_INFO -> {
                    text = v.findViewById(R.id.text)
                }
            }
        }

        override fun onClick(v: View) {
            // contact is set only when a contact row is bound; before that a tap does nothing.
            contact?.let { item ->
                SpacesApp.runUI {
                    showDialogForContact(item)
                }
            }
        }
    }


    inner class SyncContactsAdapter :
        BaseRecyclerAdapter<ViewHolder, SyncItem>(SyncItem::class.java, false) {

        /**
         * A set, so repeated binds of the same contact record its outerId once.
         */
        private val mSeenIds = HashSet<Int>()

        override fun getImplItemViewType(position: Int): Int {
            val item = get(position)
            // SyncInfoModel rows split into begin and plain info rows; any other item falls back
            // to the info layout.
            return when {
                item is SyncContactModel -> TYPE_CONTACT
                item is SyncInfoModel ->
                    if (item.isBeginInfo()) {
                        TYPE_BEGIN
                    } else {
                        TYPE_INFO
                    }
                else -> TYPE_INFO
            }
        }

        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = when (viewType) {
                // Any view type other than contact or info inflates the begin layout, which
                // matches TYPE_BEGIN.
                TYPE_CONTACT -> LayoutInflater.from(activity)
                    .inflate(R.layout.sync_contact_row, parent, false)
                TYPE_INFO -> LayoutInflater.from(activity)
                    .inflate(R.layout.sync_row_info, parent, false)
                else -> LayoutInflater.from(activity)
                    .inflate(R.layout.sync_row_begin, parent, false)
            }
            return ViewHolder(v, viewType)
        }

        fun getSeenIds(): Set<Int> = mSeenIds

        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            when (holder.type) {
                TYPE_CONTACT -> {
                    // The cast relies on getImplItemViewType having mapped this position to
                    // TYPE_CONTACT.
                    val item = get(position) as SyncContactModel
                    holder.contact = item
                    holder.name!!.text = item.name
                    holder.addr!!.text = item.innerAddress
                    holder.status!!.text = item.statusInfo
                    holder.status!!.setTextColor(item.statusColor)
                    displayImage(item.avatar, holder.avatar!!)

                    mSeenIds.add(item.outerId)
                }
                TYPE_INFO -> {
                    val item = get(position) as SyncInfoModel
                    holder.text!!.text = item.text
                }
                TYPE_BEGIN -> {
                    // Without a confirmed phone the button leads to phone confirmation instead of syncing
                    if (SpacesApp.instance.user == null || SpacesApp.instance.user!!.isConfirmPhone) {
                        // A null user also takes this sync branch.
                        holder.text?.setText(R.string.sync_begin_message)
                        holder.syncButton?.setText(R.string.synchronize)
                        holder.syncButton?.setOnClickListener {
                            // Marks the user synchronized, clears the list and reloads it, then
                            // requests a contacts sync with empty extras.
                            SpacesApp.instance.user?.isSynchronized = true
                            mContactsController?.adapter?.clear()
                            mContactsController?.loadData()
                            ContentResolver.requestSync(
                                AppAccountManager.instance.account,
                                ContactsContract.AUTHORITY,
                                Bundle()
                            )
                        }
                    } else {
                        holder.text?.setText(R.string.need_phone_message)
                        holder.syncButton?.setText(R.string.confirm_phone)
                        holder.syncButton?.setOnClickListener { v ->
                            MainActivity.redirectOnClick(v, InfoModel.instance.phoneUrl!!)
                        }
                    }
                }
            }
        }
    }

    companion object {
        private const val TYPE_CONTACT = 0
        private const val TYPE_INFO = 1
        private const val TYPE_BEGIN = 2

        /**
         * Shared by all instances: set true in onResume and false in onPause.
         */
        var active = false
    }
}
