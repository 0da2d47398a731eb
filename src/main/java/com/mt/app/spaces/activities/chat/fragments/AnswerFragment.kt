/*
 * Shows the answer screen for one chat message: the message itself, its author's profile, karma
 * and ban form, the author's other messages, blacklist add and remove buttons, and a reply box.
 * setupAndShow fetches a ChatAnswerModel through ChatController.answer and puts the fragment on
 * the back stack. onCreate reads the model from the arguments and subscribes to Observation
 * events, and onCreateView builds every view from that model. Later, events and button callbacks
 * change the blacklist UI, start music from the author's messages, or close the screen. A nested
 * textarea fragment sends the reply through the chat's controller and pops this screen once the
 * send succeeds.
 */
package com.mt.app.spaces.activities.chat.fragments

import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.ChatActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.BlackListController
import com.mt.app.spaces.controllers.ChatController
import com.mt.app.spaces.fragments.BanFragment
import com.mt.app.spaces.fragments.SpacFragment
import com.mt.app.spaces.interfaces.ListCompiler
import com.mt.app.spaces.models.BaseMessageModel
import com.mt.app.spaces.models.MessageBoxModel
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.chat.ChatAnswerModel
import com.mt.app.spaces.models.chat.ChatMessageModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.models.files.PictureModel
import com.mt.app.spaces.models.files.VideoModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.MessageBoxView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.chat.ChatMessageView
import com.mt.app.spaces.views.index.MainPageTitleView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import java.lang.ref.WeakReference

/**
 * Registered as an Observation listener from onCreate until onDestroy, so events can arrive while
 * no view exists. Handlers therefore null-check the view fields that onDestroyView clears.
 */
class AnswerFragment : SpacFragment(), Observation.OnActionListener {
    /**
     * Read from the "model" argument in onCreate. createView dereferences it with !!, so it must
     * be present before the view is built. The picture and video compilers and the textarea
     * fragment read it too, and the blacklist handlers change its messageBox.
     */
    private var model: ChatAnswerModel? = null

    private var mScroller: NestedScrollView? = null

    private var infoMessage: MessageBoxView? = null
    private var addToBLButton: ButtonView? = null
    private var deleteFromBLButton: ButtonView? = null
    private var formContainer: LinearLayout? = null
    private var customView: View? = null
    /**
     * Copied from the "private" argument and passed on unchanged to the textarea fragment's own
     * arguments.
     */
    private var privateOnCreate = false

    private var roomId = 0

    /**
     * One instance of each compiler is shared by every picture or video attachment in the list.
     * compile() reads model at call time, not when the compiler is attached.
     */
    private val pictureListCompiler = PictureListCompiler()
    private val videoListCompiler = VideoListCompiler()

    /**
     * Collects music attachments from model.messages, in message order and then attachment order.
     * A null message list gives an empty playlist. Every message must have non-null attachments,
     * or the !! throws.
     */
    private fun playlistFromMessageList(): PlaylistModel {
        val list = PlaylistModel.getEmpty()
        val messagesList = model?.messages ?: arrayListOf()
        for (message in messagesList) {
            for (attach in message.attachments!!) {
                // music attachment
                if (attach.type == ObjectConst.TYPE.MUSIC) {
                    val musicAttach = attach as AttachModel.MusicAttachModel
                    // Changes the shared track object in place. For example, two tracks on a
                    // message with outerId 42 both get attachId 42 before they are added.
                    musicAttach.audio!!.attachId = message.outerId
                    list.addTrack(musicAttach.audio!!)
                }
            }
        }
        return list
    }

    /**
     * Builds the whole screen from model. Sections whose data is null are left out. The user
     * section, which holds the messages list and the blacklist buttons, is built only when
     * model.user exists.
     */
    fun createView(inflater: LayoutInflater): View {
        // Inflated without a parent; the fragment manager attaches the returned view.
        val customView: View = inflater.inflate(R.layout.chat_answer_fragment, null, false)
        mScroller = customView.findViewById(R.id.answer_scroll)

        if (model!!.message != null) {
            val messageContainer: LinearLayout = customView.findViewById(R.id.message_container)

            val chatView = model!!.message!!.display(customView.context) as ChatMessageView
            chatView.hideInfo()
            messageContainer.addView(chatView)
        }

        formContainer = customView.findViewById(R.id.form_container)
        // A messageBox on the model, such as a blacklist notice, hides the reply form and shows
        // the box instead. The delete-from-blacklist callback clears messageBox, so a view rebuilt
        // later shows the form again.
        if (model != null && model!!.messageBox != null) {
            formContainer!!.visibility = View.GONE
        }

        infoMessage = customView.findViewById(R.id.info_message)
        if (model != null) {
            val box = model!!.messageBox
            if (box != null) {
                infoMessage!!.setModel(box)
                infoMessage!!.visibility = View.VISIBLE
            }
        }

        // The weak reference lets the textarea reach this fragment's model and back stack without
        // keeping it alive.
        val answerChatTextareaFragment = AnswerChatTextareaFragment(
            SpacesApp.s(R.string.enter_message),
            true,
            WeakReference(this)
        )
        answerChatTextareaFragment.setDontFocus(true)

        // Adds these keys to any arguments the textarea already has, so nothing set there is lost.
        val args = answerChatTextareaFragment.arguments ?: Bundle()
        args.putInt("drawable_res", R.drawable.button_view_state_white)
        args.putBoolean("private", privateOnCreate)
        answerChatTextareaFragment.arguments = args

        // Uses replace with a fixed tag, so building the view again swaps the old textarea for a
        // new one instead of adding a second.
        childFragmentManager.beginTransaction()
            .replace(R.id.answer_textarea, answerChatTextareaFragment, FRAGMENT_TEXTAREA)
            .commit()

        if (model!!.karma != null) {
            val textViewKarma = customView.findViewById<TextView>(R.id.karma)
            // Two decimals in the default locale; for example, 3.14159 shows as "3.14", or "3,14"
            // where the locale uses a comma.
            textViewKarma.text = String.format("%.2f", model!!.karma!!.karma)
            textViewKarma.setOnClickListener { view: View -> MainActivity.redirectOnClick(view, model!!.karma!!.url!!) }
        }

        if (model!!.user != null) {
            val userContainer: LinearLayout = customView.findViewById(R.id.user_container)
            val userView = model!!.user!!.display(customView.context)
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(0, 0, 0, Toolkit.dpToPx(8))
            userView.layoutParams = layoutParams
            userContainer.addView(userView)
            if (model != null && model!!.banForm != null) {
                val view = model!!.banForm!!.display(customView.context)
                val banFormParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                banFormParams.setMargins(0, 0, 0, Toolkit.dpToPx(8))
                view.layoutParams = banFormParams
                userContainer.addView(view)
            }

            val messagesTitle = customView.findViewById<MainPageTitleView>(R.id.user_messages_title)
            val messagesContainer: LinearLayout = customView.findViewById(R.id.messages_container)
            // With no messages from the author, both the title and the list are hidden rather than
            // shown empty.
            if (model!!.messages == null || model!!.messages!!.isEmpty()) {
                messagesTitle.visibility = View.GONE
                messagesContainer.visibility = View.GONE
            } else {
                messagesTitle.setup(SpacesApp.s(R.string.messages_from, model!!.user!!.name), null)
                // Clears the container first so the rows added below are the only ones in it.
                messagesContainer.removeAllViews()

                for (message in model!!.messages!!) {
                    val rowLayout = LinearLayout(customView.context)
                    val rowParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    rowParams.setMargins(Toolkit.dpToPx(8), Toolkit.dpToPx(8), Toolkit.dpToPx(8), 0)
                    rowLayout.layoutParams = rowParams

                    val messageView = message.display(customView.context) as ChatMessageView
                    messageView.hideInfo()
                    rowLayout.addView(messageView)

                    // Every picture or video attachment gets the matching shared compiler, which
                    // later rebuilds the full list from all of the author's messages.
                    for (attach in message.attachments!!) {
                        // 7: picture, 25: video
                        if (attach.type == ObjectConst.TYPE.PICTURE) {
                            (attach as AttachModel.PictureAttachModel).setListCompiler(pictureListCompiler)
                        } else if (attach.type == ObjectConst.TYPE.VIDEO) {
                            (attach as AttachModel.VideoAttachModel).setListCompiler(videoListCompiler)
                        }
                    }

                    messagesContainer.addView(rowLayout)
                }
            }

            val addToBlackListButton = customView.findViewById<ButtonView>(R.id.add_to_blacklist)
            addToBlackListButton.setTextColor(R.color.grey_to_black)
            // Opens BanFragment only when the host is an AppActivity; in any other activity the
            // click does nothing.
            addToBlackListButton.setOnClickListener { view: View? ->
                val activity: AppActivity? = activity as? AppActivity
                if (activity != null) {
                    BanFragment.setupAndShow(activity, model!!.message!!)
                }
            }
            // The starting state of both buttons comes from the model's flags. ACTION_USER_BAN and
            // the delete callback switch them afterwards.
            addToBlackListButton.visibility = if (model!!.addToBlacklist) View.VISIBLE else View.GONE
            addToBLButton = addToBlackListButton

            val deleteFromBlackListButton = customView.findViewById<ButtonView>(R.id.delete_from_blacklist)
            deleteFromBlackListButton.setTextColor(R.color.grey_to_black)
            // The delete callback may arrive after the view is gone, so each field is null-checked
            // inside runUI. Setting model.messageBox to null makes a rebuilt view show the reply
            // form instead of the blacklist notice.
            deleteFromBlackListButton.setOnClickListener { view: View? ->
                BlackListController.delete(model!!.message!!.name!!) {
                    SpacesApp.runUI {
                        if (addToBLButton != null) addToBLButton!!.visibility = View.VISIBLE
                        if (deleteFromBLButton != null) deleteFromBLButton!!.visibility = View.GONE
                        if (formContainer != null) formContainer!!.visibility = View.VISIBLE
                        if (infoMessage != null) infoMessage!!.visibility = View.GONE
                        model?.messageBox = null
                    }
                }
            }
            deleteFromBlackListButton.visibility = if (model!!.removeFromBlackList) View.VISIBLE else View.GONE
            deleteFromBLButton = deleteFromBlackListButton
        }

        return customView
    }

    /**
     * Gives the viewer every picture attachment across model.messages, in message order. Each
     * picture is tagged by setEqualValue with its message's outerId. With no model or no messages,
     * the list is empty.
     */
    inner class PictureListCompiler : ListCompiler<PictureModel> {
        override fun compile(): ArrayList<PictureModel> {
            val list = ArrayList<PictureModel>()

            if (model != null && model!!.messages != null && !model!!.messages!!.isEmpty()) {
                for (message in model!!.messages!!) {

                    for (attach in message.attachments!!) {
                        if (attach.uploadType == ObjectConst.TYPE.PICTURE) {
                            val attachModel = attach as AttachModel.PictureAttachModel
                            val pictureModel = attachModel.picture
                            pictureModel!!.setEqualValue(message.outerId)
                            list.add(pictureModel)
                        }
                    }
                }
            }

            return list
        }

        /**
         * Nothing happens when the viewer returns.
         */
        override fun viewerReturn(activity: AppCompatActivity, position: Int) {}
    }

    /**
     * Same walk as PictureListCompiler, but over video attachments; each video is tagged with its
     * message's outerId.
     */
    inner class VideoListCompiler : ListCompiler<VideoModel> {
        override fun compile(): ArrayList<VideoModel> {
            val list = ArrayList<VideoModel>()

            if (model != null && model!!.messages != null && !model!!.messages!!.isEmpty()) {
                for (message in model!!.messages!!) {

                    for (attach in message.attachments!!) {
                        if (attach.uploadType == ObjectConst.TYPE.VIDEO) {
                            val attachModel = attach as AttachModel.VideoAttachModel
                            val videoModel = attachModel.video
                            videoModel!!.setEqualValue(message.outerId)
                            list.add(videoModel)
                        }
                    }
                }
            }

            return list
        }

        override fun viewerReturn(activity: AppCompatActivity, position: Int) {}
    }

    /**
     * Arguments are read here and not in onCreateView, so model and privateOnCreate are ready
     * before any view is built. Listeners are added once per fragment instance and removed in
     * onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            model = requireArguments().getParcelable("model")
            privateOnCreate = requireArguments().getBoolean("private")
        }
        Observation.getInstance().addListener(this, Observation.ACTION_USER_BAN)
        Observation.getInstance().addListener(this, Observation.ACTION_PLAY_MUSIC)
        Observation.getInstance().addListener(this, Observation.ON_USER_BAN)
    }

    /**
     * Inflates with the activity's inflater; the inflater and parent passed in are not used.
     */
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutInflaterLocal = LayoutInflater.from(activity)
        return createView(layoutInflaterLocal).also {
            customView = it
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Observation.getInstance().removeListener(this)
    }

    /**
     * Clears every view reference so that event handlers and async callbacks running after this
     * point skip their UI updates.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        addToBLButton = null
        deleteFromBLButton = null
        formContainer = null
        infoMessage = null
        mScroller = null
        customView = null
    }

    /**
     * Swipe-to-refresh is turned back on once this screen is no longer in front.
     */
    override fun onPause() {
        super.onPause()
        enableRefresher()
    }

    /**
     * Hides ChatActivity's own textarea, because this screen has its own reply box, and turns off
     * swipe-to-refresh while the screen is in front.
     */
    override fun onResume() {
        super.onResume()
        if (activity is ChatActivity) {
            val chatActivity: ChatActivity = activity as ChatActivity
            val layout = chatActivity.textarea
            if (layout != null) {
                layout.visibility = View.GONE
            }
        }
        disableRefresher()
    }

    /**
     * Swipe-to-refresh is disabled while this screen is resumed, and this handler does nothing.
     */
    override fun onSwipeRefresh() {

    }

    /**
     * Returns null once the view has been destroyed.
     */
    override fun viewForScroll(): View? {
        return mScroller
    }

    /**
     * The default arguments allow construction with no arguments. A textarea created that way
     * holds an empty reference, so sendMessage does nothing and onSentMessage pops nothing.
     */
    class AnswerChatTextareaFragment(hint: String = "", havePriv: Boolean = false,
                                     private val fragmentRef: WeakReference<AnswerFragment> = WeakReference(null)) : ChatActivity.ChatTextareaFragment(hint, havePriv) {
        override val onTop
            get() = true

        /**
         * After a successful send, pops the back stack of the answer fragment's manager, which
         * closes the answer screen.
         */
        override fun onSentMessage() {
            super.onSentMessage()
            val fragment: AnswerFragment? = fragmentRef.get()
            fragment?.parentFragmentManager?.popBackStack()
        }

        /**
         * Sends only when the answer fragment, the ChatActivity, its current ChatFragment and that
         * fragment's controller all exist; if any is missing, nothing is sent. The reply is
         * addressed by the answered message's name, its userId (0 when missing) and its outerId.
         */
        override fun sendMessage(message: String, attachments: List<AttachModel>?, replyModel: BaseMessageModel?, msgId: Int, replyUserId: Int?, replyUserName: String?, havePriv: Boolean) {
            val fragment: AnswerFragment? = fragmentRef.get()
            if (fragment != null) {
                val chatActivity: ChatActivity? = activity as? ChatActivity
                if (chatActivity != null) {
                    val chatFragment: ChatFragment? = chatActivity.currentChatFragment?.get()
                    if (chatFragment != null) {
                        val controller: ChatController? = chatFragment.controller
                        if (controller != null) {
                            controller.sendMessage(message, fragment.model?.message?.name, fragment.model?.message?.userId
                                    ?: 0, fragment.model?.message?.outerId, havePriv, attachments) {
                                // The controller's callback may run off the main thread, so the
                                // post-send UI work is moved onto it.
                                SpacesApp.runUI { onSentMessage() }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the three event types registered in onCreate. The first entry of params holds the
     * event's value: a name, a track or a user id.
     */
    override fun onAction(eventType: Int, vararg params: Any?) {
        when (eventType) {
            // user added to the blacklist
            Observation.ACTION_USER_BAN -> {
                // The event carries a user name, which is compared with the answered message's
                // author name.
                val name: String = params[0] as String
                if (model?.message?.name == name) {
                    SpacesApp.runUI {
                        if (addToBLButton != null) addToBLButton!!.visibility = View.GONE
                        if (deleteFromBLButton != null) deleteFromBLButton!!.visibility = View.VISIBLE
                        // The notice is also stored on model, so a view rebuilt later starts with
                        // the form hidden and the notice shown.
                        if (model != null) {
                            val messageBox: MessageBoxModel = MessageBoxModel.customText(SpannableString.valueOf(SpacesApp.s(R.string.user_in_your_bl)), MessageBoxModel.SEVERITY.INFO)
                            infoMessage?.setModel(messageBox)
                            infoMessage?.visibility = View.VISIBLE
                            model?.messageBox = messageBox
                        }
                        if (formContainer != null) formContainer!!.visibility = View.GONE
                    }
                }
            }
            // play a track attached to one of the messages
            Observation.ACTION_PLAY_MUSIC -> if (isResumed && activity != null && (activity == SpacesApp.getInstance().getCurrentActivity() ||
                            SpacesApp.getInstance().getCurrentActivity() == null && activity == SpacesApp.getInstance().getLastActivity())) {
                // Reached only while this fragment is resumed and its activity is the app's
                // current one, or the last one when none is current.
                val trackModel: MusicTrackModel = params[0] as MusicTrackModel
                // Replaces the player's playlist with this author's tracks before toggling, so the
                // chosen track plays inside that list.
                AudioCenter.instance.playerPlaylist = playlistFromMessageList()
                AudioCenter.instance.toggle(trackModel)
            }
            // the answered user got blocked
            Observation.ON_USER_BAN -> {
                // Pops only when the blocked user is this answer's author. The pop is skipped when
                // the activity's state is already saved, because popping then would throw.
                val userId: Int = params[0] as Int
                if (model?.user?.outerId == userId) SpacesApp.runUI {
                    val activity: FragmentActivity? = activity
                    if (activity != null) {
                        val fm = activity.supportFragmentManager
                        if (!fm.isStateSaved) {
                            fm.popBackStack()
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Asynchronous: the fragment is created only in ChatController.answer's callback, and
         * onOpen runs after the transaction is committed. roomId is set on the instance directly
         * and is not part of the arguments.
         */
        fun setupAndShow(activity: ChatActivity, refresher: SwipyRefreshLayout, roomId: Int, model: ChatMessageModel,
                         privateOnCreate: Boolean = false, onOpen: (() -> Unit)? = null) {
            ChatController.answer(roomId, model) {
                val fragment = AnswerFragment()
                fragment.roomId = roomId
                fragment.setRefresher(refresher)

                val args = Bundle()
                args.putParcelable("model", it)
                args.putBoolean("private", privateOnCreate)
                fragment.arguments = args

                // The fragment replaces the content of R.id.widget under the tag "answer". Because
                // it is on the back stack, pressing back or calling popBackStack returns to the
                // chat.
                val fragmentTransaction: FragmentTransaction = activity.supportFragmentManager.beginTransaction().replace(R.id.widget, fragment, "answer")
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
                if (onOpen != null) onOpen()
            }

        }

        /**
         * The fixed tag under which the reply textarea is placed in the child fragment manager.
         */
        private const val FRAGMENT_TEXTAREA = "answer_textarea"
    }
}
