/*
 * Shows one chat room's messages, or the message journal, as a list that starts from the bottom,
 * and keeps the host ChatActivity's location bar, options menu and text-entry fragment matched to
 * what is on screen. onCreate reads the room settings from the arguments or the saved bundle,
 * subscribes to Observation events, and builds a MessagesAdapter and a ChatController that both
 * work on that same adapter. The controller loads pages into the adapter, and the adapter's
 * callbacks then scroll the list and push the controller's cwe into the text-entry fragment. Event
 * handlers change the adapter inside runUI blocks. Each row is a ConstraintLayout whose child 0 is
 * a ChatMessageView, followed by an optional avatar and triangle from addAvatarInContainer.
 */
package com.mt.app.spaces.activities.chat.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.SpacesApp.Companion.c
import com.mt.app.spaces.SpacesApp.Companion.d
import com.mt.app.spaces.SpacesApp.Companion.runUI
import com.mt.app.spaces.SpacesApp.Companion.s
import com.mt.app.spaces.activities.ChatActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit.dp
import com.mt.app.spaces.classes.Toolkit.dpToPx
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.ChatController
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.interfaces.ListCompiler
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.chat.ChatMessageModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.LocationView
import com.mt.app.spaces.views.chat.ChatMessageView
import com.mt.app.spaces.views.decorators.SpacesItemDecoration
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection
import java.lang.ref.WeakReference

class ChatFragment : RecyclerFragment(), Observation.OnActionListener {

    /**
     * Both are assigned in onCreate. createAdapter dereferences adapter with !!, so it must not
     * run before onCreate.
     */
    var adapter: MessagesAdapter? = null
    var controller: ChatController? = null

    /**
     * Room 0 stands for the journal: the journal branch of onResume sets currentRoomId and placeId
     * to 0, and the journal menu action opens room 0.
     */
    private var roomId = 0
    /**
     * Only read once, when onCreate copies it into the first LoadParam.
     */
    private var scp = 0
    private var roomName = ""
    private var journal = false //если журнал сообщений
    private var zags = false
    private var viktorina = false

    /**
     * Also reached from MessagesAdapter.loadMoreClicked, so loading more goes through the
     * controller's no-argument loadData.
     */
    override fun loadData() {
        controller?.loadData()
    }

    /**
     * Throws a NullPointerException if called before onCreate has created the adapter.
     */
    override fun createAdapter(): MessagesAdapter
        = adapter!!

    override fun getEmptyText(): String
        = s(if(journal) R.string.chat_journal_empty_text else R.string.chat_empty_text)

    /**
     * Registers this fragment as the activity's current chat through a WeakReference, so the
     * activity does not keep it alive. It clears the cwe in the text-entry fragment; newDataLoaded
     * later fills it from the controller.
     */
    override fun onResume() {
        super.onResume()

        // This local shadows the activity property, so the smart cast below works on a stable
        // value.
        var activity = activity
        if(activity is ChatActivity){
            val chat = activity
            chat.currentChatFragment = WeakReference(this)

            val fragment = chat.textareaFragmentRef.get()
            if(fragment != null) fragment.setCwe("")

            if(journal) {
                // Journal mode has no text entry and no options menu, and the location shows only
                // the index and journal sections.
                chat.updateLocation(chat.sectionsForLocation(arrayListOf(ChatActivity.SECTION.INDEX, ChatActivity.SECTION.JOURNAL)))

                chat.textarea?.visibility = View.GONE

                val fragment = chat.textareaFragmentRef.get()
                if(fragment != null) fragment.placeId = 0

                chat.hideOptions()
                chat.currentJournal = true
                chat.currentRoomId = 0
            } else {
                chat.textarea?.visibility = View.VISIBLE

                val fragment = chat.textareaFragmentRef.get()
                if(fragment != null) fragment.placeId = roomId

                // The lambda builds a new action list each time it runs, so the users count comes
                // from controller.usersCnt at that moment. The leaders entry appears only when
                // viktorina is set, and the zags entry only when zags is set.
                chat.showOptions {
                    val list = ArrayList<ItemAction>()
                    list.add(ItemAction()
                        .setName(s(R.string.journal_of_messages))
                        .setIcon(R.drawable.ic_journal)
                        .setTextColor(R.color.blue_to_black)
                        .setRun {
                            // Each action looks up the activity again when it is clicked, because
                            // the fragment may have been detached since the menu was built. If it
                            // is no longer a ChatActivity, the click does nothing.
                            val activity = activity
                            if (activity is ChatActivity) {
                                // Room 0 with the journal flag set opens the journal rather than a
                                // room.
                                activity.openRoom(0, "", true, false, false)
                            }
                        })
                    list.add(ItemAction()
                        .setName(s(if(viktorina) R.string.people_in_viktorina else R.string.people_in_chat))
                        .setIcon(if(viktorina) R.drawable.ic_people_in_viktorina else R.drawable.ic_users)
                        .setTextColor(R.color.blue_to_black)
                        .setCount(controller?.usersCnt ?: 0)
                        .setRun {
                            val activity = activity
                            if (activity is ChatActivity) {
                                // The leaders action below makes the same call, with true added as
                                // a third argument.
                                activity.openPeople(roomId, roomName)
                            }
                        })
                    if(viktorina)
                        list.add(ItemAction()
                        .setName(s(R.string.list_of_leaders))
                        .setIcon(R.drawable.ic_leads)
                        .setTextColor(R.color.blue_to_black)
                        .setRun {
                            val activity = activity
                            if (activity is ChatActivity) {
                                activity.openPeople(roomId, roomName, true)
                            }
                        })

                    if(zags) list.add(
                        ItemAction()
                        .setName(s(R.string.zags_journal))
                        .setIcon(R.drawable.ic_users)
                        .setTextColor(R.color.blue_to_black)
                        .setRun {
                            val activity = activity
                            if (activity is ChatActivity) {
                                activity.openZags()
                            }
                        })

                    list.add(ItemAction()
                        .setName(s(R.string.invite_friend_in_chat))
                        .setIcon(R.drawable.ic_plus)
                        .setTextColor(R.color.blue_to_black)
                        .setRun { InviteFragment.setupAndShow(roomId) })
                    SpacDrawableUtils.showActions(chat, list)
                }

                // The location is the index section followed by one ROOM item labelled with
                // roomName.
                val location = chat.sectionsForLocation(arrayListOf(ChatActivity.SECTION.INDEX))
                location.add(LocationView.LocationItem(ChatActivity.SECTION.ROOM, roomName, null))
                chat.updateLocation(location)

                chat.currentJournal = false
                chat.currentRoomId = roomId
            }
        }

        // Rooms pull to refresh from the bottom and the journal from the top.
        if(!journal) mSwipeRefreshLayout.get()?.direction = SwipyRefreshLayoutDirection.BOTTOM
        else mSwipeRefreshLayout.get()?.direction = SwipyRefreshLayoutDirection.TOP
    }

    /**
     * The data layout depends on the action. PLAY_MUSIC: data[0] is a MusicTrackModel. ADD:
     * data[0] is a ChatMessageModel. BAN: data[0] is a peer name String. DELETE: data[0] is a
     * message id and data[1] a room id. HIDE: data[0] is a message id. A value of another type
     * throws a ClassCastException.
     */
    override fun onAction(action: Int, vararg data: Any?) {
        when(action){
            Observation.ACTION_PLAY_MUSIC -> {
                // Every chat fragment hears this event. Only a resumed fragment whose activity is
                // the current one acts on it, or the last one when there is no current activity,
                // so a single fragment toggles the track.
                if(!isResumed || activity == null) return
                if(activity != SpacesApp.instance.currentActivity && !(SpacesApp.instance.currentActivity == null && activity == SpacesApp.instance.lastActivity)) return
                val model = data[0] as MusicTrackModel
                // The playlist is replaced before toggle so the player works from this chat's
                // message list.
                AudioCenter.instance.playerPlaylist = controller!!.playlistFromMessageList
                AudioCenter.instance.toggle(model)
            }
            Observation.ADD_CHAT_MESSAGE -> {
                val model = data[0] as ChatMessageModel
                // The journal ignores new messages, and so does a room that is not the message's
                // room.
                if(journal || model.roomId != roomId) return
                runUI {
                    controller?.addItem(model)
                }
            }
            Observation.ACTION_USER_BAN -> {
                val peerId = data[0] as String
                // Matching is by name with no room or journal check. Every loaded message whose
                // name equals peerId is flagged and redrawn.
                runUI {
                    adapter?.applyToItems { i: Int, baseModel: SortedModel ->
                        if (baseModel is ChatMessageModel) {
                            if (peerId == baseModel.name) {
                                baseModel.inMyBlacklist = true
                                adapter?.notifyItemChanged(baseModel)
                            }
                        }
                    }
                }
            }
            Observation.DELETE_CHAT_MESSAGE -> {
                val messageId = data[0] as Int
                // This local shadows the field, which is why the room test below uses this.roomId.
                val roomId = data[1] as Int
                if(journal || roomId != this.roomId) return

                runUI {
                    // Null items never match. Only items whose outerId equals messageId are
                    // removed.
                    adapter?.removeItems { baseModel ->
                        baseModel != null && baseModel.outerId == messageId
                    }
                }
            }
            Observation.HIDE_CHAT_MESSAGE -> {
                val messageId = data[0] as Int
                // Unlike delete, hiding has no room or journal check: any loaded item with that
                // outerId is marked hidden.
                runUI {
                    adapter?.applyToItems { i: Int, baseModel: SortedModel ->
                        if (baseModel is ChatMessageModel) {
                            if (messageId == baseModel.outerId) {
                                baseModel.hidden = true
                                adapter?.notifyItemChanged(baseModel)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onClear() {
        controller?.reload()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFromBottom(true)
        var args = arguments
        // A saved state takes precedence. onSaveInstanceState stored the original arguments under
        // extra_bundle, so a recreated fragment gets the same settings. If no bundle is found, the
        // defaults stay: room 0, not journal.
        if(savedInstanceState != null) {
            args = savedInstanceState.getBundle("extra_bundle")
        }

        if(args != null) {
            roomId = args.getInt("room_id", 0)
            roomName = args.getString("name", "")
            journal = args.getBoolean("journal", false)
            viktorina = args.getBoolean("viktorina", false)
            zags = args.getBoolean("zags", false)
        }

        // These five registrations cover all the actions that onAction handles.
        Observation.instance.addListener(this, Observation.ADD_CHAT_MESSAGE)
        Observation.instance.addListener(this, Observation.DELETE_CHAT_MESSAGE)
        Observation.instance.addListener(this, Observation.ACTION_PLAY_MUSIC)
        Observation.instance.addListener(this, Observation.ACTION_USER_BAN)
        Observation.instance.addListener(this, Observation.HIDE_CHAT_MESSAGE)

        // 30 is both the adapter's mLimit and the first argument of the first LoadParam. onItemAdd
        // reports no more data when the adapter holds fewer than mLimit items, so changing only
        // one of them changes when that happens.
        val adapter = MessagesAdapter(30)
        this.adapter = adapter
        val param = ChatController.LoadParam(30,0)
        param.scp = scp
        val initParam = ChatController.InitParam(roomId, journal)
        // Loading starts in onCreate, before any view exists, which is why newDataLoaded checks
        // listLayoutManager for null.
        controller = ChatController(adapter, initParam)
        controller?.loadData(param)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the original arguments, not the current field values.
        outState.putBundle("extra_bundle", arguments)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The controller's views are torn down before the controller itself.
        controller?.destroyViews()
        controller?.destroy()
    }

    /**
     * Resets the first-load state and firstShow so the next newDataLoaded positions the list
     * again. Prepared default params go through onRefresh and then loadData, and the list scrolls
     * to the end right away without waiting for the data.
     */
    override fun refreshData() {
        adapter?.resetFirstLoad()
        val params = controller!!.createDefaultLoadParams()
        params.prepared = true
        adapter?.firstShow = true

        controller?.onRefresh()
        controller?.loadData(params)
        scrollToEnd()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The guard stops a second 5 px decoration from stacking if onViewCreated runs again with
        // the same RecyclerView.
        recyclerListView?.also { rv ->
            if(rv.itemDecorationCount == 0)
                rv.addItemDecoration(SpacesItemDecoration(dpToPx(5), 1))
        }
    }

    /**
     * An inner class, so it can reach the fragment's controller, layout manager, swipe layout and
     * activity.
     */
    inner class MessagesAdapter(private val mLimit: Int): BaseRecyclerAdapter<ViewHolder, ChatMessageModel>(
        ChatMessageModel::class.java, true){

        /**
         * Stays true until a load with dbLoad false has positioned the list.
         */
        var firstShow = true

        override fun loadMoreClicked() {
            super.loadMoreClicked()
            this@ChatFragment.loadData()
        }

        /**
         * Pages backwards from controller.reverseOffset. With reverseOffset 45 and limit 30:
         * offset = max(15, 0) = 15, limit = min(30, 45) = 30, and reverseOffset becomes 15. The
         * next call gives offset 0 and limit min(30, 15) = 15, so only the 15 unloaded rows are
         * requested. The offset must be computed before limit shrinks.
         */
        override fun loadMoreToBeginClicked() {
            super.loadMoreToBeginClicked()
            controller?.let {
                val param = it.createDefaultLoadParams()
                param.reverse = true
                param.offset = Math.max(it.reverseOffset - param.limit, 0)
                param.limit = Math.min(param.limit, it.reverseOffset)

                it.reverseOffset = param.offset
                it.loadData(param)
            }
        }

        /**
         * Stops the refresh spinner. On first show it scrolls to the controller's scpPosition if
         * that is positive, otherwise to the last item. After a load with dbLoad true, firstShow
         * stays true, so the following load positions the list again.
         */
        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)
            mSwipeRefreshLayout.get()?.also {
                if(it.isRefreshing) it.isRefreshing = false
            }

            if(firstShow && listLayoutManager != null) {
                if ((controller?.scpPosition ?: 0) > 0) {
                    listLayoutManager?.scrollToPosition(getAdapterPosition(controller!!.scpPosition))
                } else listLayoutManager?.scrollToPosition(listLayoutManager?.itemCount!! - 1)

                changePositionProcessing(listView)
                if(!dbLoad) firstShow = false
            }

            //обновляеь набираемое сообщение для текущего помещения (комнаты/чата)
            val activity = activity
            if (activity is ChatActivity) {
                val fragment = activity.textareaFragmentRef.get()
                // Overwrites the empty cwe that onResume set with the controller's value for this
                // room.
                if (fragment != null) fragment.setCwe(controller!!.cwe)
            }
        }

        /**
         * Binds a reused container. Child 0 is always the ChatMessageView. Any avatar and triangle
         * from an earlier bind sit at indexes 1 and 2. Removing index 1 twice removes both,
         * because the triangle moves down to index 1 after the first removal. New ones are then
         * added and the bubble is anchored to them.
         */
        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            // A detached fragment has no context, and the row is left unbound.
            val context = context ?: return
            val messageModel = get(position)
            holder.message = messageModel
            val container = holder.view!!

            if (container.childCount > 1) {
                container.removeViewAt(1)
                container.removeViewAt(1)
            }

            val triangleId = addAvatarInContainer(context, container, messageModel)
            val view = container.getChildAt(0) as ChatMessageView
            // Opens the target room only when a room id is given.
            view.chatTransfer = { roomId: Int?, roomName: String ->
                val activity = activity
                if (activity is ChatActivity && roomId != null) {
                    activity.openRoom(roomId, roomName, false, false, false)
                }
            }
            view.setModel(messageModel)
            // Only system messages make the bubble view clickable.
            view.isClickable = messageModel.system
            val params: ConstraintLayout.LayoutParams
            // Width 0 makes the bubble fill the space between its constraints. A received bubble
            // spans from the triangle (or the left edge) to the right edge. A sent bubble spans
            // from the left edge to the triangle (or the right edge).
            if (messageModel.isReceived) {
                params = ConstraintLayout.LayoutParams(0, WRAP_CONTENT)
                // Without an avatar there is no triangle, so the bubble starts at the left edge.
                if (triangleId != 0) params.leftToRight = triangleId else params.leftToLeft = LayoutParams.PARENT_ID
                params.rightToRight = LayoutParams.PARENT_ID
                params.topToTop = LayoutParams.PARENT_ID
                // The minimum height follows the avatar so the bubble is never shorter than it.
                // Without an avatar there is no minimum height.
                view.minimumHeight = messageModel.avatarModel?.let { dp(it.height) } ?: 0
            } else {
                params = ConstraintLayout.LayoutParams(0, WRAP_CONTENT)
                // Mirrors the received case: without an avatar the bubble ends at the right edge.
                if (triangleId != 0) params.rightToLeft = triangleId else params.rightToRight = LayoutParams.PARENT_ID
                params.leftToLeft = LayoutParams.PARENT_ID
                params.topToTop = LayoutParams.PARENT_ID
                view.minimumHeight = messageModel.avatarModel?.let { dp(it.height) } ?: 0
            }
            view.layoutParams = params


            // attachments must be non-null. Every picture and video attachment gets the
            // controller's matching list compiler.
            for(attach in messageModel.attachments!!){
                if(attach.type == ObjectConst.TYPE.PICTURE){
                    (attach as AttachModel.PictureAttachModel?)!!.listCompiler = controller!!.pictureListCompiler
                } else if(attach.type == ObjectConst.TYPE.VIDEO){
                    (attach as AttachModel.VideoAttachModel?)!!.listCompiler = controller!!.videoListCompiler
                }
            }
        }

        /**
         * Builds the layout that onImpBindViewHolder expects: a full-width container with the
         * ChatMessageView as its only child at index 0.
         */
        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = ChatMessageView(requireContext())

            val container = ConstraintLayout(SpacesApp.context(context))
            container.layoutParams = ConstraintLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            container.addView(view)
            return ViewHolder(container)
        }

        /**
         * Fewer than mLimit items marks the end of the data: with 12 items and mLimit 30,
         * setNoMoreData(true). The list follows a new message to the end only when onLastElement
         * reports that it is already at the last element.
         */
        override fun onItemAdd() {
            super.onItemAdd()
            if(mItems.size() < mLimit) setNoMoreData(true)
            if(onLastElement(listView)) listLayoutManager?.scrollToPosition(listLayoutManager?.itemCount!! - 1)
        }
    }

    /**
     * view is set only when itemView is a ConstraintLayout. Otherwise it stays null, and the
     * holder.view!! in onImpBindViewHolder would throw.
     */
    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener{

        var view: ConstraintLayout? = null
        var message: ChatMessageModel? = null

        init {
            if(itemView is ConstraintLayout) {
                view = itemView
                itemView.isFocusable = false
                itemView.isFocusableInTouchMode = false
                itemView.setBackgroundResource(R.drawable.list_item_bg)
                itemView.setOnClickListener(this)
            }
        }

        /**
         * Does nothing itself; the listener set in init makes the row clickable.
         */
        override fun onClick(v: View) {}
    }

    companion object {

        /**
         * Returns 0 when the message has no avatarModel, and adds nothing. Otherwise it adds the
         * avatar and then the triangle, in that order, which is what the double removeViewAt(1) in
         * onImpBindViewHolder relies on. It returns the triangle's generated id so the caller can
         * anchor the bubble to it.
         */
        fun addAvatarInContainer(
            context: Context,
            container: ViewGroup,
            messageModel: ChatMessageModel
        ): Int {
            val avatarModel = messageModel.avatarModel
            var triangleId = 0
            if (avatarModel != null) {
                val avatarId = View.generateViewId()
                val avatarParams = ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                avatarParams.topMargin = dpToPx(2)
                avatarParams.topToTop = LayoutParams.PARENT_ID
                // Received avatars sit at the left edge, sent ones at the right.
                if (messageModel.isReceived) avatarParams.leftToLeft = LayoutParams.PARENT_ID else avatarParams.rightToRight =
                    LayoutParams.PARENT_ID
                val avatarImageView = avatarModel.display(context)
                if (avatarImageView is CorneredImageView) avatarImageView.colorBackground =
                    c(R.color.avatar_background)
                avatarImageView.id = avatarId
                // Avatars of system or znayko messages, or with dstType 1, get a no-op listener.
                // Any other avatar disables itself on click, and the openAnswer callback enables
                // it again, so repeat taps wait for that callback.
                if (messageModel.system || messageModel.znayko || messageModel.dstType == 1) {
                    avatarImageView.setOnClickListener { v: View? -> }
                } else {
                    avatarImageView.setOnClickListener { v: View ->
                        v.isEnabled = false
                        val activity = context
                        if (activity is ChatActivity) {
                            activity.openAnswer(
                                messageModel.roomId,
                                messageModel
                            ) { v.isEnabled = true }
                        }
                    }
                }
                avatarImageView.contentDescription = s(R.string.avatar_of, messageModel.name)

                triangleId = View.generateViewId()
                val triangle = AppCompatImageView(context)
                triangle.id = triangleId
                // Received triangles are turned 180 degrees.
                if (messageModel.isReceived) triangle.rotation = 180f
                triangle.setImageDrawable(d(R.drawable.message_triangle))
                // Tint is chosen in this order: system, then for received messages znayko, then
                // dstType 2 (warn colour if privateMessage, else reply colour), else the plain
                // message colour. Sent messages use the own-message colour. SRC_ATOP tints only
                // the drawable's visible pixels.
                if (messageModel.system) triangle.setColorFilter(
                    c(R.color.chat_system_background),
                    PorterDuff.Mode.SRC_ATOP
                ) else if (messageModel.isReceived) {
                    if (messageModel.znayko) triangle.setColorFilter(
                        c(R.color.chat_znayko_background),
                        PorterDuff.Mode.SRC_ATOP
                    ) else if (messageModel.dstType == 2)
                        if(messageModel.privateMessage)  triangle.setColorFilter(
                            c(R.color.warn_background),
                            PorterDuff.Mode.SRC_ATOP
                        )
                        else  triangle.setColorFilter(
                            c(R.color.chat_received_reply_background),
                            PorterDuff.Mode.SRC_ATOP
                        )
                    else triangle.setColorFilter(
                        c(R.color.message_background),
                        PorterDuff.Mode.SRC_ATOP
                    )
                } else triangle.setColorFilter(
                    c(R.color.message_my_background),
                    PorterDuff.Mode.SRC_ATOP
                )


                val triangleParams = ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                // Offset from the top by half the avatar height minus dpToPx(7): an avatar of
                // height 40 gives dp(20f) - dpToPx(7).
                triangleParams.topMargin = dp(avatarModel.height / 2f) - dpToPx(7)
                triangleParams.topToTop = LayoutParams.PARENT_ID
                if (messageModel.isReceived) {
                    triangleParams.leftToRight = avatarId
                    triangleParams.leftMargin = dpToPx(2)
                } else {
                    triangleParams.rightToLeft = avatarId
                    triangleParams.rightMargin = dpToPx(2)
                }
                triangle.layoutParams = triangleParams
                // The avatar goes in first so that it is child 1 and the triangle child 2.
                container.addView(avatarImageView, avatarParams)
                container.addView(triangle)
            }
            return triangleId
        }
    }
}
