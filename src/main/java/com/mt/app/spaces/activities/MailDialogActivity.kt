/*
 * Shows one mail conversation with a contact or talk. It reads the contact, list number and send
 * key from the launching intent, sets up the toolbar, and on first creation adds a message-list
 * fragment and, for most contacts, a textarea fragment; both are found again later by tag. When
 * the textarea sends, its sendMessage forwards to this activity, which trims the text, applies an
 * optional talk subject, builds a MessageModel and passes it to both fragments. Observation events
 * for the same contact id close the dialog, pass a leave message or set a reply; listeners are
 * registered in onCreate and removed in onDestroy.
 */
package com.mt.app.spaces.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.mail_dialog.fragments.MailDialogFragment
import com.mt.app.spaces.activities.mail_dialog.utils.DialogToolbarUpdater
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.activities.main.commands.DownloadCommand
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.PermissionUtils
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.fragments.TextareaFragment
import com.mt.app.spaces.controllers.UserObjectController
import com.mt.app.spaces.models.BaseMessageModel
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.EmojiModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.mail.MessageModel
import com.mt.app.spaces.result_contracts.TalkControlResultContract
import com.mt.app.spaces.views.PopupMenu
import com.mt.app.spaces.views.mail.MessageView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

/**
 * Listens for Observation actions and popup menu clicks. Most members read data with !!, relying
 * on onCreate finishing the activity when the intent carries no contact.
 */
class MailDialogActivity
    : AppActivity(), Observation.OnActionListener, PopupMenu.OnMenuItemClickListener {
    private var mActionBarMenuButton: ImageButton? = null
    // Taken from the "send" intent extra and handed to the textarea fragment as its "key"
    // argument.
    private var mSendKey: String? = null
    // Container of the textarea fragment; updateCwe hides or shows it as a whole.
    private var mTextarea: FrameLayout? = null
    private var mTitleView: TextView? = null

    // The subject field and warning text are shown only for an uncreated talk, and are hidden
    // again after the first send.
    private var mSubjectView: EditText? = null
    private var mWarningText: TextView? = null

    var toolbarUpdater: DialogToolbarUpdater? = null

    // With the "standard_back" extra the default back behaviour runs. Otherwise ContactsActivity
    // is started with CLEAR_TOP, so an existing instance in the task comes forward with the
    // activities above it removed; the list number goes with it, and this activity finishes.
    private fun backAction() {
        if (intent.getBooleanExtra("standard_back", false))
            super.onBackPressed()
        else {
            val intentContacts = Intent(this, ContactsActivity::class.java)
            intentContacts.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intentContacts.putExtra("list", list)
            startActivity(intentContacts)
            finish()
        }
    }

    // Builds a menu from the contact's item actions. It returns null when there is no contact or
    // no action, and the caller then shows nothing.
    private fun createDialog(): AppCompatDialog? {
        val contact = data ?: return null

        val context = this
        val items: List<ItemAction> = contact.getItemActions(list, context)
        if (items.isEmpty()) return null

        val adapterMenu: ArrayAdapter<*> = BaseModel.getMenuAdapter(context, items)
        val dialog = AlertDialog.Builder(this, R.style.Theme_Spaces_Dialog)

        // A row first runs its local action. Only an action with a non-empty url goes to the
        // server: its post params get the contact id under nameForMultiCheck, and the "method"
        // param picks the API method.
        dialog.setAdapter(adapterMenu) { _, which ->
            if (data == null) return@setAdapter
            // Ignores an index outside the action list.
            if (which !in items.indices) return@setAdapter
            val item = items[which]
            item.run?.run()
            val url = item.get
            if (url == null || url.isEmpty()) return@setAdapter
            Toolkit.showProgressDialog(R.string.loading)

            val apiParams = item.post
            apiParams.put(data!!.nameForMultiCheck, data!!.outerId)

            val method = apiParams["method"]?.value
            if (method != null) {
                ApiQuery.post(url, method, apiParams)
                    .onSuccess { _, _ ->
                        item.onSuccess()
                        // Only removing actions go on to leave the dialog. They then broadcast
                        // REMOVE_CONTACT with the contact, and only receivers holding the named
                        // permission get the broadcast.
                        if (!item.isRemove) return@onSuccess
                        backAction()
                        val intentUpdateContacts = Intent()
                        intentUpdateContacts.putExtra("contact", data)
                        intentUpdateContacts.action =
                            SpacesApp.instance.packageName + ".REMOVE_CONTACT"
                        sendBroadcast(
                            intentUpdateContacts,
                            "com.mtgroup.app.spcs.permission.ACCESS_DATA"
                        )
                    }
                    .onFailure { _, _ -> }
                    .execute()
            }
        }

        // The name is parsed as HTML, so markup in it renders in the title. The title is skipped
        // when the name is null or empty.
        if (!TextUtils.isEmpty(data?.name)) dialog.setTitle(HtmlCompat.fromHtml(data!!.name!!, HtmlCompat.FROM_HTML_MODE_LEGACY))

        return dialog.create()
    }

    // Used by the textarea fragment to get the contact id for voice recording.
    fun getContact() = data
    private var data: ContactModel? = null


    // Replaces the contact. For a non-null one it also requests reactions for reactionsType, which
    // follows the new contact's isTalk.
    private fun setData(data: ContactModel?) {
        this.data = data
        // The reactions that MessageFragment offers on this dialog's messages.
        if (data != null) UserObjectController.availableReactions(reactionsType) { availableReactions = it }
    }

    private var draggableRecordButton: View? = null

    // The round mark that follows the finger while a voice message is recorded
    // (TextareaFragmentVoice); made over the content on first use, hidden until a take starts.
    fun getDraggableRecordButton(): View? {
        // Cached after first creation, so the view is added to the content only once.
        draggableRecordButton?.let { return it }
        val content = findViewById<FrameLayout?>(android.R.id.content) ?: return null
        // The mark is a 56 dp square.
        val size = Toolkit.dpToPx(56)
        return View(this).also {
            it.background = com.mt.app.spaces.utils.SpacDrawableUtils.getCircleBackground(R.color.voice_bar)
            it.visibility = View.INVISIBLE
            content.addView(it, FrameLayout.LayoutParams(size, size))
            draggableRecordButton = it
        }
    }

    // Empty until the server answers.
    var availableReactions: List<EmojiModel> = ArrayList()
        private set

    // Object type of this dialog's messages, as the textarea sends it.
    val reactionsType: Int
        get() = if (data?.isTalk == true) ObjectConst.TYPE.MAIL_TALK_MSG else ObjectConst.TYPE.MAIL_MSG

    val dialog: MailDialogFragment?
        get() = supportFragmentManager.findFragmentByTag(FRAGMENT_DIALOG) as MailDialogFragment?
    val textarea: MailDialogTextareaFragment?
        get() = supportFragmentManager.findFragmentByTag(FRAGMENT_TEXTAREA) as MailDialogTextareaFragment?
    var list: Int = 0
        private set

    // Finishes this dialog when the talk-control screen returns true. It is set up as a field
    // initializer because registerForActivityResult has to be called before the activity is
    // started.
    val talkControlContract: ActivityResultLauncher<Bundle> =
        registerForActivityResult(TalkControlResultContract()) { need_finish ->
            if (need_finish) finish()
        }

    // type is read from the "talk" argument, so it survives the fragment being recreated by the
    // fragment manager.
    class MailDialogTextareaFragment(talk: Boolean = false) : TextareaFragment(),
        MessageView.TalkerClickListener {
        /**
         * Same limit that the activity's sendMessage trims to.
         */
        override val maxTextLength = MAX_MESSAGE_LENGTH
        override val attachmentsMax = 10
        override val type: Int
            get() = if (arguments?.getBoolean("talk") == true) ObjectConst.TYPE.MAIL_TALK_MSG else ObjectConst.TYPE.MAIL_MSG
        override var isHideKeyboard = false


        // The microphone records a voice message for this dialog (TextareaFragmentVoice).
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            view.findViewById<View>(R.id.voice_record)?.let { mic ->
                (activity as? MailDialogActivity)?.getContact()?.let { voice.idForVoice = it.outerId.toLong() }
                mic.visibility = View.VISIBLE
                voice.setupVoiceRecording(mic)
            }
        }

        override fun onTalkerClick(talker: String) {
            getEditText()?.let {
                var text = it.text.toString()
                if (!text.contains("@$talker")) text = "@$talker, $text"
                it.setText(text)
            }
        }

        /**
         * Forwards only the text, attachments and reply, with the reply cast to MessageModel; the
         * count, talker id and name parameters are not passed on.
         */
        override fun sendMessage(
            message: String,
            attachmentModel: List<AttachModel>?,
            replyModel: BaseMessageModel?,
            countMessagesOfReplyModel: Int,
            idTalker: Int?,
            name: String?,
            countMessages: Boolean
        ) {
            if (activity is MailDialogActivity) (activity as MailDialogActivity).sendMessage(
                message,
                attachmentModel,
                replyModel as MessageModel?
            )
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate.
        noExtendedPlayer(true)
        super.onCreate(savedInstanceState)
        // When finishIfGuest returns true, nothing else is set up.
        if (finishIfGuest()) return
        setContentView(R.layout.activity_mail_dialog)
        mSendKey = intent.getStringExtra("send")
        mTextarea = findViewById<View>(R.id.textarea) as FrameLayout

        isTop = false

        // The contact must be set before the fragments and toolbar below are built, since they all
        // read data.
        setData(intent.getParcelableExtra("data"))
        list = intent.getIntExtra("list", 0)

        val contact = data

        // Without a contact in the intent the screen finishes at once.
        if (contact == null) {
            finish()
            return
        }

        contact.lastMessage?.setContact(contact)

        val actionBar = findViewById<Toolbar>(R.id.toolbar)

        val counterModel = SpacesApp.instance.topPanelCounterModel
        // The toolbar colour comes from the top panel counter model, given as a colour string.
        actionBar.background = ColorDrawable(Color.parseColor(counterModel.color))

        actionBar.setNavigationOnClickListener { backAction() }

        actionBar.navigationContentDescription = SpacesApp.s(R.string.back)

        val button = actionBar.findViewById<ImageButton>(R.id.menu_button)

        // The menu button is hidden for list 1, uncreated talks and new contacts. updateContact
        // can show it again, except for list 1 and uncreated talks.
        if (list == 1) {
            button.visibility = View.GONE
        } else if (contact.isUncreatedTalk) {
            button.visibility = View.GONE
        } else if (contact.isNew) {
            button.visibility = View.GONE
        }

        button.setOnClickListener {
            // Clicks do nothing while the contact is still new.
            if (!data!!.isNew) {
                val dialog = createDialog()
                dialog?.show()
            }
        }


        mActionBarMenuButton = button

        toolbarUpdater = DialogToolbarUpdater(actionBar, contact)
        mTitleView = toolbarUpdater!!.titleView

        // An uncreated talk gets no avatar handler. For others, talk, external and system contacts
        // ignore the click; any other contact opens MainActivity restoring the site url built from
        // the name.
        if (!contact.isUncreatedTalk) {
            toolbarUpdater?.avatarView?.run {
                contentDescription = data!!.name
                setOnClickListener {
                    if (data!!.isTalk || data!!.isExternal || data!!.isSystem) return@setOnClickListener
                    val info = Bundle().apply {
                        putString("url", InfoModel.instance.getMySiteUrl(data!!.name))
                        putInt("type", MainActivity.RESTORE_INTENT)
                    }
                    MainActivity.startMainActivity(this@MailDialogActivity, info)
                }
            }
        }

        // Only on first creation; after recreation the fragment manager restores both fragments,
        // and the dialog and textarea getters find them by tag.
        if (savedInstanceState == null) {
            val arguments = Bundle()
            arguments.putInt("list", list)
            arguments.putInt("scp", intent.getIntExtra("scp", 0))
            arguments.putParcelable("data", data)

            val refresh = findViewById<SwipyRefreshLayout>(R.id.messagesRefresh)

            val messagesFragment = MailDialogFragment()
            messagesFragment.arguments = arguments
            messagesFragment.setRefresher(refresh)

            supportFragmentManager
                .beginTransaction()
                .replace(R.id.list, messagesFragment, FRAGMENT_DIALOG)
                .commit()

            val apiParams = ApiParams()
            apiParams.put("List", list)
            apiParams.put("Contact", if (data != null) data!!.outerId else 0)

            updateLinkId("Mail", "message_list", apiParams)

            // System contacts and list 4 get no textarea, matching updateCwe hiding its container
            // for those cases.
            if (!data!!.isSystem && list != 4) {
                val textareaFragment = MailDialogTextareaFragment(data!!.isTalk)
                textareaFragment.setDontFocus(true)
                val textareaArguments = Bundle()
                textareaArguments.putString("key", mSendKey)
                textareaArguments.putBoolean("talk", data!!.isTalk)
                textareaArguments.putByte("cwe_code", data!!.cweCode)
                textareaArguments.putCharSequence("cwe_mess", data!!.cweMessage)
                textareaFragment.arguments = textareaArguments
                // The attach button is hidden for a personal contact whose inCnt is 0. The flag
                // goes into the same Bundle that is already set as the fragment's arguments.
                if (data!!.inCnt == 0 && !data!!.isTalk) textareaArguments.putBoolean(
                    "attach_btn_hide",
                    true
                )
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.textarea, textareaFragment, FRAGMENT_TEXTAREA)
                    .commit()
            }
        }

        mSubjectView = findViewById(R.id.subject)
        mWarningText = findViewById(R.id.warning_text)

        // An uncreated talk shows the warning and asks for a subject, which sendMessage turns into
        // the talk name.
        if (contact.isUncreatedTalk) {
            mWarningText?.run {
                text = SpacesApp.s(R.string.talk_create_end)
                visibility = View.VISIBLE
            }
            mSubjectView?.visibility = View.VISIBLE
        }

        mTitleView?.run { text = HtmlCompat.fromHtml(data!!.name!!, HtmlCompat.FROM_HTML_MODE_LEGACY) }

        // Personal contacts get an online and last-seen subtitle here; talks get theirs from
        // loadSubtitle in onResume.
        if (!contact.isTalk) {
            toolbarUpdater?.updateSubtitle(
                contact.isOnline,
                contact.lastTime,
                contact.gender
            )
        }

        updateCwe()

        // All four actions are removed together by removeListener in onDestroy.
        Observation.instance.addListener(this, Observation.ACTION_MAIL_CONTACT_TYPE_CHANGE)
        Observation.instance.addListener(this, Observation.ACTION_MAIL_CONTACT_SWAP)
        Observation.instance.addListener(this, Observation.ACTION_TALK_LEAVE)
        Observation.instance.addListener(this, Observation.ACTION_REPLY)
    }

    override fun onBackPressed() {
        // onBackListener gets the first chance; backAction runs only when it returns false.
        if (!onBackListener()) backAction()
    }

    public override fun onDestroy() {
        super.onDestroy()


        // Unregisters so Observation no longer calls into a destroyed activity.
        Observation.instance.removeListener(this)
        toolbarUpdater?.onDestroy()
        mTextarea = null
        mTitleView = null
        mActionBarMenuButton = null

        mSubjectView = null
        mWarningText = null
    }

    // Popup menu items go through the standard options-item handling.
    public override fun onMenuItemClick(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    /**
     * As MainActivity.downloadFile, under the given file name: from Android 12 the download runs
     * directly, earlier versions first ask for WRITE_EXTERNAL_STORAGE under request code 2.
     */
    fun downloadFile(fileUri: Uri?, name: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            DownloadCommand(this, fileUri!!, name).execute()
        } else {
            PermissionUtils.doWithPermissionCheck(
                this,
                Const.PERMISSION_CASE.DOWNLOAD_FILE,
                listOf<String?>("android.permission.WRITE_EXTERNAL_STORAGE"),
                DownloadCommand(this, fileUri!!, name)
            )
        }
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only for the download case, and only when the first permission was granted, does this
        // run the command kept for that case, if any.
        if (requestCode == Const.PERMISSION_CASE.DOWNLOAD_FILE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) getCommandAfterGranted(
            Const.PERMISSION_CASE.DOWNLOAD_FILE
        )?.execute()
    }

    override fun onResume() {
        super.onResume()

        //при открытии диалога подгружаем подзаголовок разговора и обновляем его в тулбаре
        data!!.loadSubtitle {
            // The toolbar update is posted through runUI rather than done directly in the
            // callback.
            SpacesApp.runUI {
                toolbarUpdater?.updateTalkSubtitle()
            }
        }
    }

    // Each event carries a contact id in args[0]; events for other contacts are ignored.
    override fun onAction(action: Int, vararg args: Any?) {
        when (action) {
            // When this contact's type changes or it is swapped, the dialog is left through
            // backAction.
            Observation.ACTION_MAIL_CONTACT_TYPE_CHANGE, Observation.ACTION_MAIL_CONTACT_SWAP ->
                if (args[0] as Int == data!!.outerId) SpacesApp.runUI { backAction() }

            // Leaving a talk stores the message from args[1] with code 6 on the contact and passes
            // the message to the textarea.
            Observation.ACTION_TALK_LEAVE -> {
                val id = args[0] as Int
                val cwe = args[1] as String
                if (id == data!!.outerId) SpacesApp.runUI {
                    data!!.cweMessage = cwe
                    data!!.cweCode = 6
                    textarea?.setCwe(cwe)
                }
            }

            // args[1] is the message being replied to; it is handed to the textarea.
            Observation.ACTION_REPLY -> {
                val id = args[0] as Int
                if (id == data!!.outerId) {
                    val replyModel = args[1] as MessageModel
                    SpacesApp.runUI { textarea?.setReply(replyModel) }
                }
            }
        }
    }

    fun sendMessage(
        message: String,
        attachments: List<AttachModel>?,
        replyModel: MessageModel?
    ) {
        // Longer text is cut to the first MAX_MESSAGE_LENGTH characters; for example, 20001
        // characters become the first 20000.
        val message = if (message.length > MAX_MESSAGE_LENGTH)
            message.substring(0, MAX_MESSAGE_LENGTH)
        else message

        val subject = mSubjectView?.text.toString()
        if (!TextUtils.isEmpty(subject)) {
            // The length is counted on the HTML-encoded subject, so "a&b" counts as 7. Over 50
            // shows a toast and returns before anything is sent, keeping both the subject and the
            // text.
            if (TextUtils.htmlEncode(subject).length > 50) {
                SpacesApp.instance.showToast(R.string.talk_subject_max_length_error, Toast.LENGTH_SHORT)
                return
            }
            // An accepted subject becomes the contact's name, and the field is cleared.
            data?.name = subject
            mSubjectView?.setText("")
        }

        val messageModel =
            MessageModel.newMessage(message, data, replyModel)

        // Attachments are set only when there is at least one.
        if (!attachments.isNullOrEmpty()) messageModel.attachments = attachments

        // The list fragment gets the new message and the textarea is told it was sent; either call
        // is skipped when that fragment is absent.
        dialog?.onSentMessage(messageModel)
        textarea?.onSentMessage()

        // After the first send, the uncreated-talk warning and subject field are hidden.
        if (mWarningText?.visibility == View.VISIBLE) {
            mWarningText?.visibility = View.GONE
            mSubjectView?.visibility = View.GONE
        }
    }

    // Null is ignored. The view updates are posted through runUI, and the menu button is shown
    // again except for list 1 and uncreated talks.
    fun updateContact(contact: ContactModel?) {
        if (contact == null) return

        setData(contact)

        SpacesApp.runUI {
            mTitleView?.run { text = HtmlCompat.fromHtml(contact.name ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY) }
            invalidateOptionsMenu()
            updateCwe()
            if (list != 1 && !contact.isUncreatedTalk) mActionBarMenuButton?.visibility =
                View.VISIBLE
        }
    }

    // Hides the textarea container for system contacts and lists 4 and 1. Otherwise it shows the
    // container, passes the cwe message to the textarea, and hides the keyboard when that message
    // is non-empty.
    fun updateCwe() {
        if (data!!.isSystem || list == 4 || list == 1) mTextarea?.visibility =
            View.GONE
        else {
            mTextarea?.visibility = View.VISIBLE
            textarea?.setCwe(data!!.cweMessage)

            if (!TextUtils.isEmpty(data!!.cweMessage)) Toolkit.hideKeyboard(mTextarea)
        }
    }

    companion object {
        /**
         * Tags by which the dialog and textarea getters find the fragments added in onCreate.
         */
        private const val FRAGMENT_DIALOG = "dialog"
        const val FRAGMENT_TEXTAREA = "textarea"
        /**
         * Shared by the textarea's maxTextLength and the trim in sendMessage.
         */
        const val MAX_MESSAGE_LENGTH = 20000
    }
}
