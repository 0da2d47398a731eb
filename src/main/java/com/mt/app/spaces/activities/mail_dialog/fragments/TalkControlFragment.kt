/*
 * Builds the settings screen for a group talk from a ContactModel and a TalkInfoModel passed in
 * the fragment arguments, and connects each control to a ContactsController, MessagesController,
 * TalkMembersController or ApiQuery call. onCreateView renders the title, avatar, attachment
 * count, notification switch, member rows and leave or archive buttons; updateView later redraws
 * the same views from a fresh infoModel after a swipe refresh. A new avatar reaches the server
 * through the Uploader: the chosen picture comes back via onActivityResult, fileUpload or
 * onUploaded, and its upload id is sent by editAvatar. Member rows report changes through the
 * StateListener callbacks, which show, hide or remove rows in mMembersLayout. Network callbacks
 * change views only inside SpacesApp.runUI.
 */
package com.mt.app.spaces.activities.mail_dialog.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.core.text.HtmlCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.TalkControlActivity
import com.mt.app.spaces.activities.TalkMembersActivity
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.activities.contacts.fragments.NewMessageFragment
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.Uploader
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.ContactsController
import com.mt.app.spaces.controllers.MessagesController
import com.mt.app.spaces.controllers.TalkMembersController
import com.mt.app.spaces.fragments.MailAttachesFragment
import com.mt.app.spaces.fragments.SpacFragment
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.mail.TalkInfoModel
import com.mt.app.spaces.models.mail.TalkMemberModel
import com.mt.app.spaces.result_contracts.UploadFileResultContract
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.EditTextWithClearFocus
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.SwitchView
import com.mt.app.spaces.views.mail.TalkMemberView
import org.json.JSONObject

/**
 * Implements UploadListener so avatar upload results arrive here, and TalkMemberView.StateListener
 * so every member row built below can report changes back to this fragment.
 */
class TalkControlFragment : SpacFragment(), AttachModel.UploadListener, TalkMemberView.StateListener {
    /**
     * Read from the "contact" argument in onCreate and must be set before onCreateView runs,
     * because nearly every handler dereferences it with !!.
     */
    var talkModel: ContactModel?=null
    /**
     * Read from the "info" argument, then replaced whole by each swipe refresh; members and
     * allMembersText are also overwritten after members are added.
     */
    var infoModel: TalkInfoModel?=null

    /**
     * Created lazily by the uploader getter and never cleared in onDestroyView, so it lives as
     * long as the retained fragment instance.
     */
    private var mUploader: Uploader? = null
    private var mScroller: ScrollView?=null
    private var mCreatorLayout: LinearLayout?=null
    private var mBottomLayout: LinearLayout?=null
    private var mDeleteAvatar: ButtonView?=null
    /**
     * Assigned only when the user is the talk creator; for anyone else it stays null.
     */
    var avatarView: CorneredImageView?=null
        private set

    private var mTitleEditView: EditTextWithClearFocus?=null
    private var mAttaches: ButtonView?=null

    /**
     * mAddTalker, mMembersLayout and mAllMembers can be read from outside but only set here, and
     * all three are nulled in onDestroyView.
     */
    var mAddTalker: ButtonView?=null
        private set
    var mMembersLayout: LinearLayout?=null
        private set
    var mAllMembers: ButtonView?=null
        private set

    private var mNotifySwitch: SwitchView?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this object, including talkModel, infoModel and mUploader, across configuration
        // changes while its views are rebuilt; this is why onDestroyView drops every view
        // reference.
        retainInstance = true
        // Reading the getter creates the Uploader now, so it already exists when
        // onRequestPermissionsResult reads mUploader directly instead of the getter.
        uploader

        // Without arguments both models stay null, and onCreateView would then throw on
        // infoModel!!.
        if (arguments != null) {
            talkModel = requireArguments().getParcelable("contact")
            infoModel = requireArguments().getParcelable("info")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_talk_control, container, false)

        mScroller = root.findViewById(R.id.scroll)
        mCreatorLayout = root.findViewById(R.id.creator_block)
        mBottomLayout = root.findViewById(R.id.bottom_block)

        // Only the creator gets the editable title and the avatar controls; for other users the
        // whole creator_block is hidden.
        if (infoModel!!.isCreator) {
            val titleEdit = root.findViewById<EditTextWithClearFocus>(R.id.title_edit)
            mTitleEditView = titleEdit
            if (titleEdit != null) {
                // The title is stored as HTML, so it is decoded before editing; a null title
                // throws here.
                titleEdit.setText(HtmlCompat.fromHtml(infoModel!!.title!!, HtmlCompat.FROM_HTML_MODE_LEGACY))
                titleEdit.imeOptions = EditorInfo.IME_ACTION_DONE
                // The edit icon sends whatever text is in the field; focus is cleared and the
                // keyboard hidden only after the controller reports back.
                root.findViewById<ImageView>(R.id.edit_button).setOnClickListener {
                    if (titleEdit.text != null) {
                        ContactsController.talkNameEdit(talkModel!!, titleEdit.text.toString()) {
                            SpacesApp.runUI {
                                titleEdit.clearFocus()
                                Toolkit.hideKeyboard(titleEdit)
                            }
                        }
                    }
                }
            }

            val deleteLabel = root.findViewById<ButtonView>(R.id.delete_avatar)
            // Starts hidden when the talk has no avatar; editAvatar makes it visible again after a
            // successful upload.
            if (infoModel!!.noAvatar()) deleteLabel.visibility = View.GONE
            deleteLabel.setTextColor(R.color.red_to_black)
            deleteLabel.background = SpacDrawableUtils.getListBackground(R.color.btn_mail_links_border, R.color.colorWhite)
            deleteLabel.setOnClickListener {
                // The callback returns the URL of the picture that replaces the deleted avatar; it
                // is stored in the model and loaded into avatarView, and infoModel.avatar must be
                // non-null at that point.
                ContactsController.talkAvatarDelete(talkModel!!) { avatarUrl ->
                    SpacesApp.runUI {
                        deleteLabel.visibility = View.GONE
                        infoModel!!.avatar!!.URL = avatarUrl
                        SpacesApp.loadPictureInView(avatarUrl, avatarView)
                    }
                }
            }
            mDeleteAvatar = deleteLabel

            val chooseAvatar = root.findViewById<ButtonView>(R.id.choose_avatar)
            chooseAvatar.setTextColor(R.color.blue_to_blue)
            // The limit of 1 allows only a single picture. The picker result comes back through
            // onActivityResult or fileUpload, which both pass the upload id to editAvatar.
            chooseAvatar.setOnClickListener {
                uploader?.let {
                    it.setLimit(1)
                    it.onMenuItemClick(R.id.picture, infoModel!!.rootDir)
                }
            }

            val avatarImageView = root.findViewById<CorneredImageView>(R.id.talk_avatar)
            avatarImageView.setColorBackground(SpacesApp.c(R.color.avatar_background))
            // Without an avatar model the image keeps only its colored background; with one, its
            // size comes from the model's width and height before the picture loads.
            if (infoModel!!.avatar != null) {
                val avatar = infoModel!!.avatar
                avatarImageView.width = Toolkit.dp(avatar!!.width)
                avatarImageView.height = Toolkit.dp(avatar.height)
                SpacesApp.loadPictureInView(avatar.URL!!, avatarImageView)
            }
            avatarView = avatarImageView
        } else {
            mCreatorLayout?.visibility = View.GONE
        }

        // The count comes from infoModel.attachesCnt; updateView refreshes it after a swipe
        // refresh.
        mAttaches = root.findViewById(R.id.attaches)
        mAttaches!!.setCount(infoModel!!.attachesCnt)
        mAttaches!!.showArrow()
        mAttaches!!.setTextColor(R.color.action_bar)
        // Opens WrapActivity, which is told by the "fragment" extra to host MailAttachesFragment,
        // with the picture type, the talk's outerId and the theme in "extra_bundle".
        mAttaches!!.setOnClickListener {
            if (activity != null) {
                val intentGroupCreate = Intent(SpacesApp.getInstance(), WrapActivity::class.java)
                intentGroupCreate.putExtra("fragment", MailAttachesFragment::class.java.name)
                val bundle = Bundle()
                bundle.putInt("type", ObjectConst.TYPE.PICTURE)
                bundle.putInt("contact_id", talkModel!!.outerId)
                bundle.putInt("style", R.style.Theme_Spaces)
                intentGroupCreate.putExtra("extra_bundle", bundle)
                requireActivity().startActivity(intentGroupCreate)
            }
        }

        mNotifySwitch = root.findViewById(R.id.notify_switch)
        // The switch is only ever turned on here, and its listener is attached afterwards, so the
        // initial setState cannot reach TalkMembersController.
        if (infoModel!!.isNotify) {
            mNotifySwitch!!.setState(true)
        }
        // Every toggle sends the talk id, the current infoModel and the new value.
        mNotifySwitch!!.setSwitchListener { value -> TalkMembersController.setTalkNotifications(talkModel!!.talkId, infoModel!!, value) }

        mMembersLayout = root.findViewById(R.id.members)
        // Each member gets the talk's outerId as contactId before its view is built, and this
        // fragment as listener, so the onMember* callbacks can find the row by currentModelId.
        for (m in infoModel!!.members!!) {
            m.contactId = talkModel!!.outerId
            val memberView = m.display(requireContext()) as TalkMemberView
            memberView.setStateListener(this)
            mMembersLayout!!.addView(memberView)
        }
        // The "all members" button is added only when the server supplied a label; otherwise
        // mAllMembers stays null.
        if (!TextUtils.isEmpty(infoModel!!.allMembersText)) {
            mAllMembers = ButtonView(SpacesApp.context(activity), null, infoModel!!.allMembersText!!, true)
            mAllMembers!!.showArrow()
            mAllMembers!!.setTextColor(R.color.button_view)
            mAllMembers!!.setOnClickListener {
                if (activity != null) {
                    val talkIntent = Intent(activity, TalkMembersActivity::class.java)
                    talkIntent.putExtra("contact", talkModel)
                    // CLEAR_TOP makes an existing TalkMembersActivity in the task come to the
                    // front instead of a second copy being stacked.
                    talkIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    requireActivity().startActivity(talkIntent)
                }
            }
            mMembersLayout!!.addView(mAllMembers)
        } else {
            mAllMembers = null
        }

        mAddTalker = root.findViewById(R.id.add_talker)
        mAddTalker!!.setTextColor(R.color.button_view)
        // Opens NewMessageFragment in talk-choose, select mode in place of R.id.list; the picker
        // is removed from the back stack when a contact is chosen in either branch below.
        mAddTalker!!.setOnClickListener {
            val contactsListFragment = NewMessageFragment()

            val bundle = Bundle()
            bundle.putBoolean("talk_choose", true)
            bundle.putBoolean("select", true)

            contactsListFragment.arguments = bundle
            contactsListFragment.setOnContactSelected(object : NewMessageFragment.OnContactSelected {
                override fun onContactSelected(contact: ContactModel) {
                    // The API is called only when the chosen contact carries receivers; an empty
                    // selection just closes the picker.
                    if (contact.receivers!!.isNotEmpty()) {
                        // Sends the talk's outerId, Info=1 and one "reCeivers" entry per receiver;
                        // the response carries the full updated member list.
                        ApiQuery.post(ApiQuery.getAction("api/mail"), "addTalkMembers", ApiParams().apply {
                            put("Contact", talkModel!!.outerId)
                            put("Info", 1)
                            for (receiver in contact.receivers!!) {
                                put("reCeivers", receiver)
                            }
                        }).onSuccess { _, response: JSONObject ->
                            val members = response.getJSONArray("members")
                            val users = ArrayList<TalkMemberModel>()
                            for (i in 0 until members.length()) {
                                val user = members.getJSONObject(i)
                                val userModel = TalkMemberModel()
                                userModel.setAttributes(user)
                                users.add(userModel)
                            }
                            infoModel!!.members = users

                            // getString throws JSONException when the key is missing; an empty
                            // value keeps the previous label.
                            val allMembersText = response.getString("allMembersText")
                            if (!TextUtils.isEmpty(allMembersText)) {
                                infoModel!!.allMembersText = allMembersText
                            }

                            // The rebuild order is the add button, then one row per member, then
                            // the optional "all members" button, matching updateView.
                            SpacesApp.runUI {
                                mMembersLayout?.removeAllViews()
                                mMembersLayout?.addView(mAddTalker)

                                for (m in infoModel!!.members!!) {
                                    m.contactId = talkModel!!.outerId
                                    val memberView = m.display(root.context) as TalkMemberView
                                    memberView.setStateListener(this@TalkControlFragment)
                                    mMembersLayout?.addView(memberView)
                                }
                                if (!TextUtils.isEmpty(infoModel!!.allMembersText)) {
                                    mAllMembers = ButtonView(SpacesApp.context(activity), null, infoModel!!.allMembersText!!, true)
                                    mAllMembers!!.showArrow()
                                    mAllMembers!!.setTextColor(R.color.button_view)
                                    mAllMembers!!.setOnClickListener {
                                        if (activity != null) {
                                            val talkIntent = Intent(activity, TalkMembersActivity::class.java)
                                            talkIntent.putExtra("contact", talkModel)
                                            talkIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            requireActivity().startActivity(talkIntent)
                                        }
                                    }
                                    mMembersLayout?.addView(mAllMembers)
                                } else {
                                    mAllMembers = null
                                }
                                // Pops the picker fragment so this screen shows again, then turns
                                // swipe refresh back on after it was disabled when the picker
                                // opened.
                                if (activity != null) {
                                    requireActivity().supportFragmentManager.popBackStack()
                                }
                                enableRefresher()
                            }

                            // The member count changed, so the talk subtitle is reloaded and the
                            // hosting TalkControlActivity's toolbar redrawn.
                            talkModel!!.loadSubtitle {
                                SpacesApp.runUI {
                                    (activity as TalkControlActivity?)?.toolbarUpdater?.updateTalkSubtitle()
                                }
                            }
                        }.execute()
                    } else {
                        if (activity != null) {
                            requireActivity().supportFragmentManager.popBackStack()
                        }
                        enableRefresher()
                    }
                }

                // Username changes in the picker are not used here.
                override fun onUserListChange(usernames: Set<String>) {}
            })

            // addToBackStack lets both the back key and the popBackStack calls above return to
            // this screen.
            if (activity != null) {
                requireActivity().supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.list, contactsListFragment, FRAGMENT_MEMBERS)
                        .addToBackStack(null)
                        .commit()
            }
            // Swipe refresh stays off while the picker is shown, so a refresh cannot rebuild this
            // screen underneath it.
            disableRefresher()
        }

        val clearTalk = root.findViewById<ButtonView>(R.id.clear_talk)
        clearTalk.setTextColor(R.color.button_view_gray)
        // Clearing only shows a toast on completion; no view on this screen changes.
        clearTalk.setOnClickListener { MessagesController.clearTalk(talkModel!!.outerId, object : Command() {
            override fun execute() {
                SpacesApp.getInstance().showToast(R.string.talk_cleared, Toast.LENGTH_SHORT)
            }
        }) }

        val leaveTalk = root.findViewById<ButtonView>(R.id.leave_talk)
        leaveTalk.setTextColor(R.color.button_view_gray)
        // Leaving asks for confirmation first, passes false to leaveTalk, and then calls
        // backAction on a hosting TalkControlActivity.
        leaveTalk.setOnClickListenerWithChoice(SpacesApp.s(R.string.leave_talk_sure), {
            ContactsController.leaveTalk(talkModel!!, false, object : Command() {
                override fun execute() {
                    if (activity is TalkControlActivity) {
                        (activity as TalkControlActivity?)!!.backAction()
                    }
                }
            })
        })

        val leaveAndDeleteTalk = root.findViewById<ButtonView>(R.id.leave_and_delete)
        leaveAndDeleteTalk.setTextColor(R.color.red_to_black)
        // Passes true to leaveTalk, then sets RESULT_DELETE and finishes, so whoever launched the
        // screen can act on that result code.
        leaveAndDeleteTalk.setOnClickListenerWithChoice(SpacesApp.s(R.string.leave_talk_and_delete_sure), {
            ContactsController.leaveTalk(talkModel!!, true, object : Command() {
                override fun execute() {
                    if (activity != null) {
                        requireActivity().setResult(RESULT_DELETE)
                        requireActivity().finish()
                    }
                }
            })
        }, {
            // The third lambda scrolls to the bottom edge of bottom_block, or to 0 when that
            // layout is gone.
            SpacesApp.runUI { mScroller?.scrollTo(0, mBottomLayout?.bottom ?: 0) }
        })

        val toArchive = root.findViewById<ButtonView>(R.id.to_archive)
        val fromArchive = root.findViewById<ButtonView>(R.id.from_archive)
        // A list value of 3 shows only from_archive; any other value shows only to_archive, and
        // the two handlers pass the same pair of values in opposite order.
        if (talkModel!!.list == 3) {
            fromArchive.setTextColor(R.color.button_view_gray)
            fromArchive.setOnClickListener {
                ContactsController.onContactTypeChange(talkModel, 0, 3, true)
                // Only when hosted by TalkControlActivity does it open ContactsActivity with
                // CLEAR_TOP, passing talkModel as "data", and finish the current activity.
                if (activity is TalkControlActivity) {
                    val contactIntent = Intent(activity, ContactsActivity::class.java)
                    contactIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    contactIntent.putExtra("data", talkModel)
                    startActivity(contactIntent)
                    requireActivity().finish()
                }
            }
            fromArchive.visibility = View.VISIBLE
            toArchive.visibility = View.GONE
        } else {
            toArchive.setTextColor(R.color.button_view_gray)
            toArchive.setOnClickListener {
                ContactsController.onContactTypeChange(talkModel, 3, 0, true)
                if (activity is TalkControlActivity) {
                    val contactIntent = Intent(activity, ContactsActivity::class.java)
                    contactIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    contactIntent.putExtra("data", talkModel)
                    startActivity(contactIntent)
                    requireActivity().finish()
                }
            }
            fromArchive.visibility = View.GONE
            toArchive.visibility = View.VISIBLE
        }

        return root
    }

    /**
     * Because the fragment is retained, these references would otherwise hold views from a
     * destroyed hierarchy; later callbacks reach them only through ?. calls.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mScroller = null
        mCreatorLayout = null
        mBottomLayout = null
        mTitleEditView = null
        mDeleteAvatar = null
        avatarView = null
        mAttaches = null
        mNotifySwitch = null
        mAddTalker = null
        mMembersLayout = null
        mAllMembers = null
    }

    override fun onSwipeRefresh() {
        // The new model replaces infoModel on the callback's thread; the views are redrawn and the
        // spinner stopped on the UI thread.
        ContactsController.getTalkControl(talkModel!!) { model ->
            this.infoModel = model
            SpacesApp.runUI {
                updateView()
                mSwipeRefreshLayout.get()?.isRefreshing = false
            }
        }
    }

    override fun onUploaded(attachment: AttachModel, activeAttach: Boolean) {
        // The uploaded file's server id becomes the new avatar; activeAttach is not used.
        editAvatar(attachment.outerId)
    }

    /**
     * Upload progress is not shown on this screen.
     */
    override fun onProgress(attachment: AttachModel?, progress: Int, total: Int) {

    }

    override fun onFailed(attachment: AttachModel?, e: Exception) {
        // Failures are shown through the uploader's own alert, which needs the current activity.
        uploader?.alertError(activity, e)
    }

    /**
     * Uses ?. throughout, so calls after onDestroyView do nothing. If the first render was for a
     * non-creator, the creator views were never assigned, so only creator_block's visibility
     * changes.
     */
    private fun updateView() {
        if (infoModel!!.isCreator) {
            mTitleEditView?.setText(HtmlCompat.fromHtml(infoModel!!.title!!, HtmlCompat.FROM_HTML_MODE_LEGACY))
            // This only hides the delete button; only editAvatar makes it visible again.
            if (infoModel!!.noAvatar()) mDeleteAvatar?.visibility = View.GONE
            if (infoModel!!.avatar != null) {
                val avatar = infoModel!!.avatar
                avatarView?.width = Toolkit.dp(avatar!!.width)
                avatarView?.height = Toolkit.dp(avatar!!.height)
                SpacesApp.loadPictureInView(avatar!!.URL!!, avatarView)
            }
            mCreatorLayout?.visibility = View.VISIBLE
        } else {
            mCreatorLayout?.visibility = View.GONE
        }

        mAttaches?.setCount(infoModel!!.attachesCnt)
        mNotifySwitch?.setState(infoModel!!.isNotify)
        // Clearing also removes mAddTalker, so it is added back first to keep it above the member
        // rows.
        mMembersLayout?.removeAllViews()

        mMembersLayout?.addView(mAddTalker)
        for (m in infoModel!!.members!!) {
            m.contactId = talkModel!!.outerId
            val memberView = m.display(requireContext()) as TalkMemberView
            memberView.setStateListener(this)
            mMembersLayout?.addView(memberView)
        }
        if (!TextUtils.isEmpty(infoModel!!.allMembersText)) {
            mAllMembers = ButtonView(SpacesApp.context(activity), null, infoModel!!.allMembersText!!, true)
            mAllMembers!!.showArrow()
            mAllMembers!!.setTextColor(R.color.button_view)
            mAllMembers!!.setOnClickListener {
                if (activity != null) {
                    val talkIntent = Intent(activity, TalkMembersActivity::class.java)
                    talkIntent.putExtra("contact", talkModel)
                    talkIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    requireActivity().startActivity(talkIntent)
                }
            }
            mMembersLayout?.addView(mAllMembers)
        } else {
            mAllMembers = null
        }
    }

    override fun viewForScroll(): View? = mScroller

    private val uploader: Uploader?
        get() {
            // Built with the activity's context, a listener of this fragment and 1, on first read;
            // onCreate triggers that read.
            if (mUploader == null) mUploader = Uploader(SpacesApp.context(activity), this, 1)
            return mUploader
        }


    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            // Only RESULT_OK is parsed, and only the first attachment is used; a first attachment
            // whose outerId is -1 is skipped.
            if (resultCode == Activity.RESULT_OK) {
                val attachments = uploader?.parseAttachment(requestCode, data, this) ?: listOf()
                if (attachments.isNotEmpty() && attachments[0].outerId != -1) {
                    editAvatar(attachments[0].outerId)
                }
            }
        } finally {
            // Clears attachmentUri even if parsing throws, so the next pick does not reuse the old
            // URI.
            uploader?.attachmentUri = null
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Reads mUploader directly; onCreate has already created it through the getter.
        mUploader?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // Receives the picture chosen as the new talk avatar
    val fileUpload: ActivityResultLauncher<Intent> = registerForActivityResult(UploadFileResultContract()) { intent ->
        try {
            // The result contract returns the original request code in the "code" extra, which
            // defaults to 0 when absent.
            if (intent != null) {
                val attachments = uploader?.parseAttachment(intent.getIntExtra("code", 0), intent, this) ?: listOf()
                if (attachments.isNotEmpty() && attachments[0].outerId != -1) {
                    editAvatar(attachments[0].outerId)
                }
            }
        } finally {
            uploader?.attachmentUri = null
        }
    }

    /**
     * Sends the uploaded file id as the new avatar. On success the delete button is shown and the
     * new picture loaded. infoModel.avatar is updated when it exists.
     */
    private fun editAvatar(uploadId: Int) {
        ContactsController.talkAvatarEdit(talkModel!!, uploadId) { pictureUrl ->
            SpacesApp.runUI {
                mDeleteAvatar?.visibility = View.VISIBLE
                infoModel!!.avatar?.URL = pictureUrl
                SpacesApp.loadPictureInView(pictureUrl, avatarView)
            }
        }
    }

    override fun onMemberAdd(model: TalkMemberModel) {
        // Scans every child and skips anything that is not a TalkMemberView, so the add button and
        // the "all members" button are never matched; every row with a matching currentModelId is
        // shown.
        for (i in 0 until (mMembersLayout?.childCount ?: 0)) {
            val v = mMembersLayout?.getChildAt(i)
            if (v is TalkMemberView && v.currentModelId == model.outerId) {
                SpacesApp.runUI { v.visibility = View.VISIBLE }
            }
        }
    }

    override fun onMemberDelete(model: TalkMemberModel) {
        // Same scan as onMemberAdd, but matching rows are hidden with GONE rather than removed, so
        // onMemberAdd can show them again.
        for (i in 0 until (mMembersLayout?.childCount ?: 0)) {
            val v = mMembersLayout?.getChildAt(i)
            if (v is TalkMemberView && v.currentModelId == model.outerId) {
                SpacesApp.runUI { v.visibility = View.GONE }
            }
        }
    }

    override fun onMemberFullDelete(model: TalkMemberModel) {
        // A full delete changes the member count, so the subtitle is reloaded and the toolbar
        // updated, and the matching row is then removed from the layout.
        talkModel!!.loadSubtitle {
            SpacesApp.runUI {
                (activity as TalkControlActivity?)?.toolbarUpdater?.updateTalkSubtitle()
            }
        }
        for (i in 0 until (mMembersLayout?.childCount ?: 0)) {
            val v = mMembersLayout?.getChildAt(i)
            if (v is TalkMemberView && v.currentModelId == model.outerId) {
                SpacesApp.runUI { Toolkit.deleteViewFromParent(v) }
            }
        }
    }

    companion object {
        /**
         * Result code set on the activity after leave-and-delete finishes.
         */
        const val RESULT_DELETE = 10

        /**
         * Tag of the contact picker transaction opened by the add-talker button.
         */
        private const val FRAGMENT_MEMBERS = "members"

        @JvmStatic
        fun setupAndShow(contact: ContactModel, addTalker: Boolean) {
            ContactsController.getTalkControl(contact) { infoResponse: TalkInfoModel ->
                val activity = SpacesApp.getInstance().currentActivity
                if (activity is MailDialogActivity) {
                    (activity).talkControlContract.launch(Bundle().apply {
                        putParcelable("contact", contact)
                        putParcelable("info", infoResponse)
                        putBoolean("add_talker", addTalker)
                    })
                }
                if (activity is ContactsActivity) {
                    (activity).talkControlContract.launch(Bundle().apply {
                        putParcelable("contact", contact)
                        putParcelable("info", infoResponse)
                        putBoolean("add_talker", addTalker)
                    })
                }
            }
        }
    }
}
