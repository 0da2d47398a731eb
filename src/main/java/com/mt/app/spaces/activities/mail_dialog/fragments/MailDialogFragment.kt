/*
 * Shows one mail conversation as a message list and keeps it in step with app-wide events.
 * onCreate reads the contact, list and scp from the arguments or saved state, builds a
 * MessagesAdapter and a MessagesController over it, and starts the first load. The controller
 * fills the adapter, and the adapter's newDataLoaded picks the first scroll position. Observation
 * events (new messages, bans, typing, music) come in through onAction and update the hosting
 * MailDialogActivity. The online listener runs from onResume to onPause, and tapping a row opens a
 * menu whose action may post an API request.
 */
package com.mt.app.spaces.activities.mail_dialog.fragments

import android.content.DialogInterface
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.SpacesApp.Companion.c
import com.mt.app.spaces.SpacesApp.Companion.d
import com.mt.app.spaces.SpacesApp.Companion.runUI
import com.mt.app.spaces.SpacesApp.Companion.s
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.OnlineStatusDetector
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.MessagesController
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.interfaces.ListCompiler
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.mail.MessageModel
import com.mt.app.spaces.notification.NotificationUtils
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.decorators.SpacesItemDecoration
import com.mt.app.spaces.views.mail.MessageView

class MailDialogFragment : RecyclerFragment(), Observation.OnActionListener, MessagesController.OnContactUpdatedListener {
    /**
     * The contact shown here. Nearly every method dereferences it with !!, so it must be set from
     * the arguments, the saved state or setData before onCreate reaches the adapter setup.
     */
    @Volatile
    private var data: ContactModel? = null
    /**
     * Passed to the controller's InitParam and to each message's getItemActions; it defaults to 0
     * when the bundle lacks it.
     */
    private var list = 0
    private var mAdapter: MessagesAdapter? = null
    private var mMessagesController: MessagesController? = null
    /**
     * Read from the bundle and handed only to the first LoadParam; the controller's scpPosition
     * later drives the first scroll.
     */
    private var scp = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before the adapter and controller exist, so the fragment is configured before any
        // rows arrive.
        setFromBottom(true)
        Observation.getInstance().addListener(this, Observation.ACTION_NEW_MESSAGE)
        Observation.getInstance().addListener(this, Observation.ACTION_NEW_SELF_MESSAGE)
        Observation.getInstance().addListener(this, Observation.ACTION_USER_BAN)
        Observation.getInstance().addListener(this, Observation.ACTION_USER_UNBAN)
        Observation.getInstance().addListener(this, Observation.ACTION_TYPING)
        Observation.getInstance().addListener(this, Observation.ACTION_PLAY_MUSIC)
        // The numeric action 66 is handled together with ACTION_PLAY_MUSIC in onAction.
        Observation.getInstance().addListener(this, 66)
        // Saved state wins over the arguments. onSaveInstanceState stores the original arguments,
        // so a restored fragment gets its starting data, list and scp back, not values later set
        // through setData or setList.
        var bundle = arguments
        if (savedInstanceState != null) {
            bundle = savedInstanceState.getBundle("extra_bundle")
        }
        if (bundle != null) {
            data = bundle.getParcelable("data")
            list = bundle.getInt("list", 0)
            scp = bundle.getInt("scp", 0)
        }
        // Page size 30, the same as commonLimit below and the limit onItemAdd checks.
        mAdapter = MessagesAdapter(30)
        mAdapter!!.setNewCnt(data!!.newCnt)
        val controller = MessagesController(
            mAdapter as MessagesAdapter,
            MessagesController.InitParam(data!!, list))
        // The first load asks for at least one page and all unread messages: newCnt 45 gives limit
        // 45, newCnt 10 gives 30. prepared is set only when there are unread messages.
        controller.loadData(MessagesController.LoadParam(
            Math.max(30, data!!.newCnt), 0).also {
            it.commonLimit = 30
            if (data!!.newCnt > 0) {
                it.prepared = true
            }
            it.scp = scp
        })
        controller.setOnContactUpdatedListener(this)
        mMessagesController = controller
    }

    /**
     * Redraws the toolbar subtitle when online statuses change, for one-to-one dialogs only; a
     * typing indicator takes priority over the online and last-seen text.
     */
    private val mOnlineListener = { array: SparseArray<OnlineStatusDetector.OnlineLT> ->
        val activity = activity as MailDialogActivity?
        if (activity != null) {
            if (!data!!.isTalk) {
                if (activity.toolbarUpdater!!.isTyping) {
                    activity.toolbarUpdater!!.updateSubtitleWriting(
                        activity.toolbarUpdater!!.typingName)
                } else {
                    activity.toolbarUpdater!!.updateSubtitle(
                        data!!.isOnline,
                        data!!.lastTime,
                        data!!.gender)
                }
            }
        }
    }

    private fun setOnlineIds() {
        OnlineStatusDetector.addContact(data!!)
    }

    /**
     * Clears the shared active flag. The listener is removed under the same isExternal condition
     * it was added under in onResume.
     */
    override fun onPause() {
        super.onPause()
        active = false
        if (!data!!.isExternal) {
            OnlineStatusDetector.removeListener(mOnlineListener)
        }
    }

    override fun onResume() {
        super.onResume()
        active = true
        if (!data!!.isExternal) {
            OnlineStatusDetector.addListener(mOnlineListener)
            setOnlineIds()
        }
        // Each time the dialog becomes visible, a notification is cancelled and the contact is
        // marked read.
        NotificationUtils.cancel(null, 1)
        MessagesController.onReadContact(0, data!!.outerId, true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle("extra_bundle", arguments)
    }

    /**
     * removeListener drops every Observation subscription made in onCreate. The controller's views
     * are released before the controller itself.
     */
    override fun onDestroy() {
        super.onDestroy()
        Observation.getInstance().removeListener(this)
        if (mMessagesController != null) {
            mMessagesController!!.destroyViews()
        }
        if (mMessagesController != null) {
            mMessagesController!!.destroy()
        }
    }

    override fun loadData() {
        if (mMessagesController != null) {
            mMessagesController!!.loadData()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The count check keeps a second decoration from stacking when the view is recreated over
        // the same RecyclerView.
        if (recyclerListView != null && recyclerListView!!.itemDecorationCount == 0) {
            recyclerListView!!.addItemDecoration(SpacesItemDecoration(
                Toolkit.dpToPx(5),
                1))
        }
    }

    /**
     * Observation callbacks. Message events are filtered by the contact's outerId, and hasId skips
     * messages the adapter already holds.
     */
    override fun onAction(id: Int, vararg args: Any?) {
        when (id) {
            Observation.ACTION_NEW_MESSAGE -> {
                val model = args[0] as MessageModel
                if (model.contact!!.outerId == data!!.outerId) {
                    if (!mAdapter!!.hasId(model.outerId)) {
                        // When the contact has sent nothing before (inCnt 0), the first incoming
                        // message reveals the attach button; the view change is posted with runUI.
                        if (data!!.inCnt == 0) {
                            runUI(Runnable {
                                val activity = activity as MailDialogActivity?
                                val attachButton =
                                    if (activity != null && activity.textarea != null) activity.textarea!!.attachButton else null
                                if (attachButton != null) {
                                    attachButton.visibility = View.VISIBLE
                                }
                            })
                        }
                        // The sound and the mark-read happen only while the fragment is resumed;
                        // otherwise the message stays unread.
                        if (isResumed) {
                            val activity = activity as MailDialogActivity?
                            if (activity?.toolbarUpdater != null && activity.toolbarUpdater!!.handler != null) {
                                activity.toolbarUpdater!!.handler!!.post {
                                    NotificationUtils.playNotification()
                                }
                            }
                            MessagesController.onReadContact(
                                0,
                                data!!.outerId,
                                true)
                        }
                        val activity = activity as MailDialogActivity?
                        if (activity?.toolbarUpdater != null && activity.toolbarUpdater!!.handler != null) {
                            // The toolbar handler gets message 1 whether or not the fragment is
                            // resumed.
                            activity.toolbarUpdater!!.handler!!.sendEmptyMessage(1)
                        }
                    }
                }
            }
            Observation.ACTION_NEW_SELF_MESSAGE -> {
                val model = args[0] as MessageModel
                if (model.contact!!.outerId == data!!.outerId) {
                    if (!mAdapter!!.hasId(model.outerId)) {
                        val activity = activity as MailDialogActivity?
                        if (activity?.toolbarUpdater != null && activity.toolbarUpdater!!.handler != null) {
                            activity.toolbarUpdater!!.handler!!.sendEmptyMessage(1)
                        }
                    }
                }
            }
            // Any ban event marks this contact with cweCode 1. The text depends on whether the
            // dialog is a talk.
            Observation.ACTION_USER_BAN -> {
                if (data!!.isTalk) {
                    data!!.cweMessage = s(R.string.this_user_was_banned_in_talk)
                } else {
                    data!!.cweMessage = s(R.string.this_user_was_banned)
                }
                data!!.cweCode = 1
                val activity = activity as MailDialogActivity?
                activity?.updateContact(data)
            }
            // The cwe fields are always cleared, but the activity is refreshed only when args[0]
            // equals the contact's name.
            Observation.ACTION_USER_UNBAN -> {
                data!!.cweCode = -1
                data!!.cweMessage = null
                if (data!!.name == args[0]) {
                    val activity = activity as MailDialogActivity?
                    activity?.updateContact(data)
                }
            }
            // While resumed, tells the server this user is typing in the contact's dialog;
            // contacts with outerId -1 are skipped and failures are ignored.
            Observation.ACTION_TYPING -> {
                if (isResumed) {
                    if (data!!.outerId != -1) {
                        val params = ApiParams()
                        params.put("CK", SpacesApp.getInstance().ck)
                        params.put("Contact", data!!.outerId)
                        ApiQuery.post(ApiQuery.getAction("api/mail"),
                            "typing",
                            params)
                            .onFailure { _, _ -> }
                            .execute()
                    }
                }
            }
            Observation.ACTION_PLAY_MUSIC, 66 -> {
                // Every open dialog gets these events (a track's or a voice message's play). Only the one in the current activity acts, or
                // in the last activity when none is current, so the track is not toggled twice.
                if (activity != null && (activity == SpacesApp.getInstance().currentActivity ||
                            SpacesApp.getInstance().currentActivity == null && activity == SpacesApp.getInstance().lastActivity)) {
                    val model = args[0] as MusicTrackModel
                    // The player's playlist is rebuilt from the controller's loaded messages
                    // before the tapped track is toggled.
                    AudioCenter.getInstance().setPlayerPlaylist(mMessagesController!!.playlistFromMessageList)
                    AudioCenter.getInstance().toggle(model)
                }
            }
        }
    }

    /**
     * Binds MessageModel rows; mLimit is the page size, used to detect the end of history.
     */
    inner class MessagesAdapter(private var mLimit: Int) :
        BaseRecyclerAdapter<ViewHolder, MessageModel>(
            MessageModel::class.java, true) {
        private var mNewCnt = 0
        private var firstShow = true

        override fun loadMoreClicked() {
            super.loadMoreClicked()
            loadData()
        }

        // Loads the page that precedes the earliest loaded message
        override fun loadMoreToBeginClicked() {
            super.loadMoreToBeginClicked()
            if (mMessagesController != null) {
                val loadParam = mMessagesController!!.createDefaultLoadParams()
                loadParam.reverse = true
                val reverseOffset = mMessagesController!!.reverseOffset
                // Steps backwards from reverseOffset. With reverseOffset 50 and limit 30, offset
                // becomes 20 and limit stays 30. With reverseOffset 10, offset is 0 and limit 10,
                // so nothing is fetched twice. The new offset is stored so the next click
                // continues from there.
                loadParam.offset = Math.max(reverseOffset - loadParam.limit, 0)
                loadParam.limit = Math.min(loadParam.limit, reverseOffset)
                mMessagesController!!.reverseOffset = loadParam.offset
                mMessagesController!!.loadData(loadParam)
            }
        }

        /**
         * Stops the pull-to-refresh spinner. Until a non-database load has arrived, it also
         * re-picks the initial scroll, so a network result can correct the position set by a
         * cached load.
         */
        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)
            val layout = mSwipeRefreshLayout.get()
            if (layout != null && layout.isRefreshing) {
                mSwipeRefreshLayout.get()?.setRefreshing(
                    false)
            }
            if (firstShow && listLayoutManager != null) {
                if (mMessagesController != null && mMessagesController!!.scpPosition > 0) {
                    listLayoutManager?.scrollToPosition(getAdapterPosition(
                        mMessagesController!!.scpPosition))
                } else {
                    // With no unread messages, it shows the last row. Otherwise it puts the first
                    // unread row at the top: 40 rows and 5 unread scroll to position 34. When
                    // every row is unread, it falls back to the last row.
                    if (mNewCnt == 0) {
                        listLayoutManager?.scrollToPosition(
                            listLayoutManager!!.itemCount - 1)
                    } else {
                        if (listLayoutManager!!.itemCount <= mNewCnt) {
                            listLayoutManager?.scrollToPosition(
                                listLayoutManager!!.itemCount - 1)
                        } else {
                            listLayoutManager?.scrollToPositionWithOffset(
                                listLayoutManager!!.itemCount - mNewCnt - 1,
                                0)
                        }
                    }
                }
                changePositionProcessing(listView)
                if (!dbLoad) firstShow = false
            }
        }

        /**
         * Each row is a horizontal LinearLayout holding a MessageView; binding may put an avatar
         * and a triangle in front of it.
         */
        override fun onImpCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
            val message = MessageView(requireContext())
            val wrapper = LinearLayout(context)
            wrapper.orientation = LinearLayout.HORIZONTAL
            wrapper.addView(message)
            return ViewHolder(wrapper)
        }

        /**
         * A wrapper has either one child (the MessageView) or three (avatar, triangle,
         * MessageView). A recycled holder is reset by removing index 0 twice, which puts the
         * MessageView back at index 0.
         */
        override fun onImpBindViewHolder(viewHolder: ViewHolder, position: Int) {
            val item = this[position]
            if (context == null) {
                return
            }
            viewHolder.message = item
            if (viewHolder.view!!.childCount > 1) {
                viewHolder.view!!.removeViewAt(0)
                viewHolder.view!!.removeViewAt(0)
            }
            val view = viewHolder.view!!.getChildAt(0) as MessageView
            view.setModel(item)
            view.setRootMargin(20)
            // Only system messages take clicks on the message view itself.
            view.isClickable = item.isSystem
            if (context is MailDialogActivity) {
                view.setTalkerClickListener((context as MailDialogActivity).textarea)
            }
            // Received messages with an avatar get the avatar at index 0 and the tinted, rotated
            // triangle at index 1, leaving the MessageView at index 2.
            if (item.avatarModel != null && item.isReceived) {
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
                params.topMargin = Toolkit.dpToPx(2)
                val avatarView = item.avatarModel!!.display(requireContext())
                val corneredAvatar =
                    if (avatarView is CorneredImageView) avatarView else null
                corneredAvatar?.setColorBackground(c(R.color.avatar_background))
                // The avatar opens the talker's page only when the talker has a non-empty name.
                avatarView.setOnClickListener { v ->
                    if (item.mTalker != null && !TextUtils.isEmpty(
                            item.mTalker!!.name)) {
                        MainActivity.redirectOnClick(v, item.mTalker!!.siteUrl!!)
                    }
                }
                avatarView.contentDescription = s(R.string.avatar_of, item.author!!.name!!)
                viewHolder.view!!.addView(avatarView, 0, params)

                val triangle = AppCompatImageView(requireContext())
                triangle.rotation = 180f
                triangle.setImageDrawable(d(R.drawable.message_triangle))
                triangle.setColorFilter(c(R.color.message_background), PorterDuff.Mode.SRC_ATOP)
                val triangleParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
                triangleParams.topMargin = Toolkit.dpToPx(8)
                triangleParams.leftMargin = Toolkit.dpToPx(2)
                triangle.layoutParams = triangleParams
                viewHolder.view!!.addView(triangle, 1)
            }
            // Each picture and video attachment is given the controller's matching list compiler.
            for (attach in item.attachments!!) {
                if (attach.type == ObjectConst.TYPE.PICTURE) {
                    (attach as AttachModel.PictureAttachModel).setListCompiler(
                        mMessagesController!!.pictureListCompiler)
                } else if (attach.type == ObjectConst.TYPE.VIDEO) {
                    (attach as AttachModel.VideoAttachModel).setListCompiler(
                        mMessagesController!!.videoListCompiler)
                }
            }
        }

        /**
         * A page shorter than mLimit marks the end of history: 12 items against 30 stops further
         * loads. The list follows new items only when it was already at the last row, so reading
         * older messages is not interrupted.
         */
        override fun onItemAdd() {
            super.onItemAdd()
            if (mItems.size() < mLimit) {
                setNoMoreData(true)
            }
            if (onLastElement(listView)) {
                listLayoutManager?.scrollToPosition(
                    listLayoutManager!!.itemCount - 1)
            }
        }

        fun setNewCnt(newCnt: Int) {
            mNewCnt = newCnt
        }
    }

    /**
     * A row's holder. view stays null when the item view is not a LinearLayout, and a click passes
     * the bound message to onListItemClick.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var view: LinearLayout? = null
        var message: MessageModel? = null
        override fun onClick(v: View) {
            onListItemClick(message)
        }

        init {
            if (itemView is LinearLayout) {
                view = itemView
                val layout = view
                layout!!.isFocusable = false
                layout.isFocusableInTouchMode = false
                layout.setBackgroundResource(R.drawable.list_item_bg)
                layout.setOnClickListener(this)
            }
        }
    }

    /**
     * Sends through the controller. The callback stores the returned cwe code and reason on the
     * contact, then asks the activity to redraw that state.
     */
    fun onSentMessage(newMessage: MessageModel) {
        if (mMessagesController != null) {
            mMessagesController!!.sendMessage(newMessage) { cwe: Byte, cweReason: String ->
                if (data != null) {
                    data!!.cweCode = cwe
                }
                if (data != null) {
                    data!!.cweMessage = cweReason
                }
                if (context is MailDialogActivity) {
                    (context as MailDialogActivity).updateCwe()
                }
            }
        }
    }

    /**
     * item must be non-null. The chosen action's run, if any, executes locally. When action.get is
     * non-empty, the message's id is added under nameForMultiCheck, the row is redrawn as sending,
     * and the request is posted to action.get with the params' method; with no method, no request
     * is sent.
     */
    fun onListItemClick(item: MessageModel?) {
        val actions = item!!.getItemActions(list, requireContext())
        AlertDialog.Builder(requireView().context, R.style.Theme_Spaces_Dialog)
            .setTitle(R.string.message)
            .setAdapter(BaseModel.getMenuAdapter(requireView().context, actions)) { _: DialogInterface?, which: Int ->
                val action = actions[which]
                val run = action.run
                if (run != null) {
                    run.run()
                }
                if (!action.get.isNullOrEmpty()) {
                    val params = action.post
                    params.put(item.nameForMultiCheck, item.outerId)
                    item.sending = true
                    mAdapter!!.updateItemAt(mAdapter!!.indexOf(item),
                        item)
                    val method = params["method"]?.value
                    if (method != null) {
                        // The answers come on the network's thread; the row is redrawn on the UI thread.
                        ApiQuery.post(action.get!!, method, params)
                            .onSuccess { _, _ ->
                                item.sending = false
                                runUI { mAdapter!!.updateItemAt(mAdapter!!.indexOf(item), item) }
                            }
                            .onFailure { _, _ ->
                                item.sending = false
                                runUI { mAdapter!!.updateItemAt(mAdapter!!.indexOf(item), item) }
                            }
                            .execute()
                    }
                }
            }
            .show()
    }

    fun getData(): ContactModel? {
        return data
    }

    /**
     * Replaces the contact used by all later callbacks; it is not written to the saved state.
     */
    fun setData(data: ContactModel?) {
        this.data = data
    }

    fun getList(): Int {
        return list
    }

    fun setList(list: Int) {
        this.list = list
    }

    /**
     * Returns the adapter built in onCreate, so it is only valid after onCreate has run.
     */
    override fun createAdapter(): MessagesAdapter {
        return mAdapter!!
    }

    /**
     * A full reload: resets the adapter's first load, tells the controller to refresh, loads a
     * prepared default page, then scrolls to the end.
     */
    override fun refreshData() {
        if (mMessagesController != null) {
            mAdapter?.resetFirstLoad()
            val loadParam = mMessagesController!!.createDefaultLoadParams()
            loadParam.prepared = true
            mMessagesController!!.onRefresh()
            mMessagesController!!.loadData(loadParam)
            scrollToEnd()
        }
    }

    /**
     * Pushes this fragment's data field, not the passed contact, to the activity.
     */
    override fun onContactUpdated(contact: ContactModel) {
        val activity = activity as MailDialogActivity?
        activity?.updateContact(data)
    }

    /**
     * Reloads the whole conversation through the controller.
     */
    override fun onClear() {
        if (mMessagesController != null) {
            mMessagesController!!.reload()
        }
    }

    companion object {
        /**
         * Shared by all instances: onResume sets it and onPause clears it, so the most recent call
         * wins.
         */
        var active = false
    }
}
