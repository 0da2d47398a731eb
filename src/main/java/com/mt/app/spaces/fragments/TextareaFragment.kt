/*
 * Abstract base for a message form: a length-limited text field with a formatting panel, an emoji
 * popup sized to match the soft keyboard, attachments, a reply or edit target, a reply-to-user
 * tag, a private toggle and voice recording. Attachments can be picked, uploaded, shared into the
 * activity, or fetched from links pasted into the text. Subclasses supply the limits, the type and
 * sendMessage. The send button gathers the trimmed text and finished attachments for sendMessage,
 * and onSentMessage resets the form afterwards. Views are built in onCreateView, the popup and
 * intent extras are set up in onActivityCreated once those views exist, view fields are dropped in
 * onDestroyView, and listeners and the uploader are dropped in onDestroy. The keyboard and popup
 * flags are shared by the layout listener, showPopup and hidePopup, which hand the bottom of the
 * screen between the keyboard and the emoji popup.
 */
package com.mt.app.spaces.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Parcelable
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.adapters.EmojiPagerAdapter
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.Uploader
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.interfaces.OnBackListener
import com.mt.app.spaces.models.BaseMessageModel
import com.mt.app.spaces.models.comments.CommentModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.files.pick.FilePickModel
import com.mt.app.spaces.models.mail.MessageModel
import com.mt.app.spaces.models.mail.VoiceModel
import com.mt.app.spaces.result_contracts.UploadFileResultContract
import com.mt.app.spaces.views.EditTextWithClearFocus
import com.mt.app.spaces.views.EmojiView
import com.mt.app.spaces.views.FormatPanelView
import com.mt.app.spaces.views.PopupMenu
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.containers.AttachmentsContainer
import com.mt.app.spaces.views.mail.MessageView

import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap

/**
 * One instance serves as the listener for its own text field, buttons, popup menu, attachment
 * list, uploads, focus, back presses and Observation events, so every callback below reads and
 * writes the same fields.
 */
abstract class TextareaFragment : Fragment(),
                                  TextView.OnEditorActionListener,
                                  View.OnClickListener,
                                  TextWatcher,
                                  View.OnKeyListener,
                                  PopupMenu.OnMenuItemClickListener,
                                  AttachmentsContainer.OnListChangeListener,
                                  AttachModel.UploadListener,
                                  View.OnFocusChangeListener,
                                  OnBackListener,
                                  Observation.OnActionListener
{
    // Null from onDestroyView until the next onCreateView, which is why almost every use goes
    // through ?. or an early return.
    private var mTextarea: EditTextWithClearFocus? = null
    // Created once in onCreate; because the instance is retained, it and its typing timestamp
    // outlive view rebuilds.
    private var mHandler: CHandler? = null
    private var mAttachPopup: PopupMenu? = null
    private var mReplyContainer: RelativeLayout? = null
    private var mCommentReplyContainer: LinearLayout? = null
    private var mReplyAuthorContainer: LinearLayout? = null
    private var mReplyPrefixView: TextView? = null
    private var mReplyMessage: MessageView? = null
    private var mRemoveReplyButton: ImageView? = null
    private var mBtnEmoji: ButtonView? = null
    var attachButton: ButtonView? = null
        private set
    private var attachmentsContainer: AttachmentsContainer? = null
    // Zero means no user tag; onClick passes null for both the id and the name unless this is
    // above zero.
    private var replyUserId = 0
    // Kept after removeReplyUser, but it is only sent while replyUserId is above zero.
    private var repliedUserName = ""
    // Compared with the first argument of SET_REPLY_USER, so only the form whose placeId matches
    // takes the user.
    var placeId = 0
    private var mUploader: Uploader? = null
    private var mRoot: View? = null
    private var mCwe: TextView? = null
    private var mSend: TextView? = null
    // -1 means a new message. setMessage stores the id of a comment being edited, and once it
    // differs from -1, hiding the keyboard or popup can end the edit through onSentMessage.
    private var msgId = -1
    // True while editing an existing comment; setReply ignores calls and canReply returns false
    // until onSentMessage clears it.
    private var replyBlock = false
    // Links already handed to FilesController.fileByLink, in order; the last entry is the one
    // whose file is expected next. onTextChanged skips links in this list, and send drops text
    // equal to the last one.
    private val loadedLinks: MutableList<String> = ArrayList()
    // Maps "uploadType outerId" of an attachment that came from a link to that link, so deleting
    // the attachment forgets the link too.
    private val attachmentToLink: MutableMap<String, String> =
        LinkedHashMap()
    private var mPopupWindow: PopupWindow? = null
    // Registered on mParentLayout by checkKeyboardHeight and removed in onDestroy; only one is
    // kept at a time.
    private var mGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    // Set when the emoji popup replaced the keyboard; hidePopup then reopens the keyboard instead
    // of posting KEYBOARD_HIDE.
    private var needKeyboardAfterPopup = false
    // Set when the emoji button was pressed while the keyboard was up; the layout listener opens
    // the popup once it sees the keyboard close.
    private var needShowPopup = false
    // Driven only by the layout listener's height jumps, not by calls that show or hide the
    // keyboard.
    private var isKeyBoardVisible = false
    // Marks a swap between popup and keyboard, so the next show skips posting KEYBOARD_SHOW; the
    // area at the bottom never became free. The flag is cleared at that next show.
    private var betweenPopupAndKeyboard = false
    // Set when an attach menu item opens a picker, so the keyboard closing for that picker does
    // not end an edit; the layout listener clears it on every pass.
    private var mGetAttach = false
    private var mParentLayout: View? = null
    // Mirrors the text field's focus; the layout listener counts a keyboard as opened for this
    // form only while it is true.
    private var haveCurrentFocus = false
    // Makes the next delayed focus in setFieldFocused also open the keyboard; it is consumed
    // there.
    private var needKeyboardAfterFocus = false
    // Last usable keyboard height in pixels, also used as the popup height and as the bottom
    // margin; changeKeyboardHeight ignores values of 100 or less.
    private var mKeyboardHeight = 0
    // Set by setDontFocus; it has to be set before onCreateView to stop the field taking focus
    // there.
    private var notFocused = false
    private var mReplyModel: BaseMessageModel? = null
    private var mRootLayout: RelativeLayout? = null
    private var mMessageContainer: LinearLayout? = null
    // Folder id handed to the uploader's menu handling; -1 unless a subclass overrides it.
    protected open val defaultDirId = -1
    private var mReplyUserContainer: LinearLayout? = null
    private var replyUserName: TextView? = null
    private var removeReplyUser: ButtonView? = null
    private var mFormatPanel: FormatPanelView? = null
    protected open val hideFormat = false
    protected open val havePrivate = false
    private var privateBtn: ButtonView? = null
    // Read from the "private" argument in onCreate and applied at the end of onCreateView by
    // toggling once from off.
    private var privateOnCreate = false
    // Passed to sendMessage and flipped only by privateToggle.
    private var privateNow = false
    // When true, showPopup leaves the form's bottom margin alone.
    protected open val onTop = false

    // Both the container's limit and the base for the uploader's remaining-slot count in
    // onMenuItemClick.
    protected abstract val attachmentsMax: Int
    protected abstract val type: Int
    // Installed as a LengthFilter, so typed, pasted and restored text are all cut to this many
    // characters.
    protected abstract val maxTextLength: Int
    protected open val sendText: String = SpacesApp.s(R.string.send)

    // Called only from the send branch of onClick, after the empty and loading checks. replyUserId
    // and replyUserName are non-null only together, when a user tag is set; msgId is -1 for a new
    // message.
    protected abstract fun sendMessage(
        message: String,
        attachments: List<AttachModel>?,
        replyModel: BaseMessageModel?,
        msgId: Int,
        replyUserId: Int?,
        replyUserName: String?,
        privateNow: Boolean = false
    )

    // The returned layout must contain textarea, format_panel, btnFormat, btnDeleteReplyUser,
    // btnAttach and the reply views, since onCreateView dereferences several of them without null
    // checks.
    protected open fun createMainView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_textarea, container, false)
    }

    // Wires every view to this fragment, restores text and attachments from the saved state, and
    // finally applies the focus and private settings from the fields set beforehand.
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = createMainView(inflater, container, savedInstanceState)
        val textarea = view.findViewById<EditTextWithClearFocus>(R.id.textarea)
        textarea.setOnEditorActionListener(this)
        textarea.filters = arrayOf(
            InputFilter.LengthFilter(maxTextLength)
        )
        textarea.addTextChangedListener(this)
        textarea.setOnKeyListener(this)
        // The text watcher is already attached, so restored text also goes through onTextChanged,
        // including its link check.
        if (savedInstanceState != null) textarea.setText(
            savedInstanceState.getCharSequence(TEXT)
        )
        textarea.setHint(hintText)
        textarea.onFocusChangeListener = this
        mTextarea = textarea

        val fPanel = view.findViewById<FormatPanelView>(R.id.format_panel)
        fPanel.setEditText(mTextarea)
        mFormatPanel = fPanel

        val fButton = view.findViewById<ButtonView>(R.id.btnFormat)
        fButton.setTextColor(R.color.grey_to_black2)
        // Toggles the formatting panel and keeps the button's colour in step: grey while the panel
        // is hidden, blue while it is shown.
        fButton.setOnClickListener {
            mFormatPanel?.run {
                if (visibility == View.VISIBLE) {
                    visibility = View.GONE
                    fButton.setTextColor(R.color.grey_to_black2)
                } else {
                    visibility = View.VISIBLE
                    fButton.setTextColor(R.color.blue_to_black)
                }
            }
        }
        if (hideFormat) fButton.visibility = View.GONE

        mReplyContainer = view.findViewById(R.id.reply_container)
        mCommentReplyContainer = view.findViewById(R.id.comment_reply_container)
        mReplyAuthorContainer = view.findViewById(R.id.reply_author_widget)
        mReplyPrefixView = view.findViewById(R.id.comment_reply_prefix)
        // Built in code rather than found in the layout, then added to message_container below;
        // setReply fills it for a non-comment reply.
        val messageView = MessageView(requireContext())
        messageView.thisIsTextareaReply()
        mReplyMessage = messageView

        mReplyUserContainer = view.findViewById(R.id.reply_user_container)
        replyUserName = view.findViewById(R.id.reply_user_name)
        val removeButton = view.findViewById<ButtonView>(R.id.btnDeleteReplyUser)
        removeButton.makeThinner()
        removeButton.setOnClickListener { removeReplyUser() }
        removeReplyUser = removeButton

        mMessageContainer = view.findViewById<LinearLayout>(R.id.message_container)
        mMessageContainer?.addView(mReplyMessage)

        mRemoveReplyButton = view.findViewById(R.id.reply_remove_button)
        mRemoveReplyButton?.setOnClickListener(this)

        mBtnEmoji = view.findViewById(R.id.btnEmoji)
        mBtnEmoji?.setTextColor(R.color.grey_to_black2)

        privateBtn = view.findViewById(R.id.private_answer)
        privateBtn?.run {
            setTextColor(R.color.grey_to_black2)
            if (havePrivate) visibility = View.VISIBLE
            setOnClickListener { privateToggle() } //будем переключать state
        }

        attachButton = view.findViewById(R.id.btnAttach)
        attachButton?.run {
            setTextColor(R.color.grey_to_black2)
            setOnClickListener(this@TextareaFragment)
        }

        attachmentsContainer = view.findViewById(R.id.attachmentEditView)
        attachmentsContainer?.run {
            setOnListChangeListener(this@TextareaFragment)
            savedInstanceState?.run {
                // The saved list is written in onSaveInstanceState under the same key; a saved
                // null would make the !! throw here.
                if (containsKey(ATTACHMENTS)) setParcelableAttachments(
                    getParcelableArrayList(ATTACHMENTS)!!
                )
            }
            max = this@TextareaFragment.attachmentsMax
            // The placeholder shown while a link is loaded belongs to the last loaded link, so
            // removing a placeholder also drops that link and lets it be requested again.
            onDummyRemove = {
                if (loadedLinks.isNotEmpty()) loadedLinks.removeLast()
            }
        }
        // The count argument is ignored; this sets the attach button's initial visibility from
        // canAttach.
        onCountChange(0)

        mRootLayout = view.findViewById(R.id.textarea_root)
        // An optional "drawable_res" argument replaces the form's background; 0 or no arguments
        // keep the layout's own.
        val drawableRes = arguments?.getInt("drawable_res") ?: 0
        if (drawableRes != 0) mRootLayout?.background = SpacesApp.d(drawableRes)

        // Anchored on the attach button, which therefore has to exist in the layout; the menu's
        // item clicks go to onMenuItemClick.
        val menu =
            PopupMenu(ContextThemeWrapper(activity, R.style.PopupMenuWhite_Spaces), attachButton!!)
        menu.menuInflater.inflate(R.menu.attach, menu.menu)
        menu.setOnMenuItemClickListener(this)
        mAttachPopup = menu

        mRoot = view.findViewById(R.id.ft_root)
        // LinkMovementMethod makes the clickable span added in setCwe respond to taps.
        mCwe = view.findViewById<TextView>(R.id.cwe)?.also {
            it.movementMethod = LinkMovementMethod.getInstance()
        }
        // The send view is optional here, but onEditorAction dereferences it with !!.
        mSend = view.findViewById<TextView?>(R.id.send)?.also {
            it.setOnClickListener(this@TextareaFragment)
            it.text = sendText
        }
        if (!notFocused) setFieldFocused(true)
        if (privateOnCreate) privateToggle()
        return view
    }

    protected open val hintText: String
        get() = SpacesApp.s(R.string.enter_new_message)

    open val isHideKeyboard = true

    open fun allowEmptyText() = false

    // Always returns false, so the keyboard's own handling continues; an IME send action behaves
    // like a tap on the send view.
    override fun onEditorAction(
        v: TextView?,
        actionId: Int,
        event: KeyEvent?
    ) = false.apply {
        if (actionId == EditorInfo.IME_ACTION_SEND) onClick(mSend!!)
    }

    // One handler for send, attach, remove-reply and emoji, told apart by view id.
    override fun onClick(v: View) {
        when (v.id) {
            R.id.send -> {
                // A locked voice take is sent by the send button.
                if (voice.isRecordingLocked()) {
                    finishVoiceRecording()
                    return
                }
                mTextarea?.run {
                    // Trimming removes every character up to and including a space, so control
                    // characters go too; "  hi\n" becomes "hi".
                    var message = text.toString().trim { it <= ' ' }
                    val lastLink = if (loadedLinks.isEmpty()) "" else loadedLinks.last()
                    // text that is only the link being loaded as an attachment is not sent
                    if (!TextUtils.isEmpty(lastLink) && lastLink == message) message = ""
                    if (!allowEmptyText() && TextUtils.isEmpty(message)) {
                        val container = attachmentsContainer
                        if (container == null || container.attachments.isEmpty()) {
                            SpacesApp.instance.showToast(R.string.text_id_empty, Toast.LENGTH_SHORT)
                            return
                        }
                    }
                    // Sending stops with a toast while any attachment is still loading or has
                    // failed. Otherwise the list, possibly empty, is passed on, and the container
                    // is not cleared until onSentMessage.
                    val attaches: List<AttachModel>? = attachmentsContainer?.run {
                        if (isLoading) {
                            SpacesApp.instance.showToast(R.string.wait_is_loading, Toast.LENGTH_SHORT)
                            return
                        }
                        if (isLoadError) {
                            SpacesApp.instance.showToast(R.string.attach_load_error, Toast.LENGTH_SHORT)
                            return
                        }
                        if (attachments.size > 0) attachButton?.visibility = View.VISIBLE
                        attachments
                    }
                    sendMessage(
                        message,
                        attaches,
                        mReplyModel,
                        msgId,
                        if (replyUserId > 0) replyUserId else null,
                        if (replyUserId > 0) repliedUserName else null,
                        privateNow
                    )
                }
            }
            R.id.btnAttach -> mAttachPopup?.show()
            R.id.reply_remove_button -> deleteReply()
            // Three cases: an open popup closes; an open keyboard is hidden and needShowPopup lets
            // the layout listener open the popup once the keyboard is gone; otherwise the popup
            // opens at once.
            R.id.btnEmoji -> {
                mTextarea ?: return
                mPopupWindow?.run {
                    if (isShowing) {
                        hidePopup()
                        return
                    }
                }
                if (isKeyBoardVisible) {
                    Toolkit.hideKeyboard(mTextarea!!)
                    needShowPopup = true
                    return
                }
                showPopup()
            }
        }
    }

    // Resets the form to a blank new message: text, attachments, reply, send label, edit id, edit
    // lock and link bookkeeping. It does not touch the user tag or the private state. Subclasses
    // may override it and it is also reached from keyboard-hide and voice paths.
    open fun onSentMessage() {
        mTextarea?.setText("")
        //сообщение отправили, текст удалили, но если были и вложения то мы очистим и их
        attachmentsContainer?.run {
            clear()
        }
        deleteReply()
        if (isHideKeyboard) {
            // Skipped when a subclass sets isHideKeyboard to false, leaving keyboard and popup as
            // they are.
            mTextarea?.run { Toolkit.hideKeyboard(mTextarea!!) }
            hidePopup()
        }
        mCommentReplyContainer?.visibility = View.GONE
        mSend?.text = sendText
        msgId = -1
        replyBlock = false
        loadedLinks.clear()
        attachmentToLink.clear()
    }

    // Lazily created with requireActivity, so the first access must happen while attached;
    // onCreate touches it for that reason, and onDestroy sets it back to null.
    private val uploader: Uploader
        get() {
            mUploader ?: run {
                mUploader = Uploader(
                    requireActivity(),
                    this,
                    attachmentsMax
                )
            }
            return mUploader
                ?: throw AssertionError("Set to null by another thread")
        }

    // Forwarded only if the uploader already exists; the permission request was made by it.
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        mUploader?.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )
    }

    // Parses the picker's result into attachments and refocuses the field with the keyboard. The
    // finally block clears attachmentUri even when the result is cancelled or parsing throws.
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        try {
            if (resultCode == Activity.RESULT_OK) {
                // Set before setFieldFocused so its delayed focus also opens the keyboard.
                needKeyboardAfterFocus = true
                setFieldFocused(true)
                val attachments = uploader.parseAttachment(
                    requestCode,
                    data,
                    this
                )
                if (attachments.isNotEmpty()) for (att in attachments) addAttachment(att)
            }
        } finally {
            uploader.attachmentUri = null
        }
    }

    // Limits the picker to the free slots, for example 10 allowed with 3 attached leaves 7, and
    // marks the coming keyboard close as caused by the picker. Unhandled items fall back to
    // super.onOptionsItemSelected.
    override fun onMenuItemClick(item: MenuItem): Boolean {
        uploader.run {
            setLimit(
                this@TextareaFragment.attachmentsMax - (attachmentsContainer?.attachments?.size
                    ?: 0)
            )
            mGetAttach = true
            return onMenuItemClick(item, defaultDirId) || super.onOptionsItemSelected(item)
        }
    }

    // The container update is posted to the UI thread while the link mapping is written at once.
    // Only FILE_BY_LINK_ANSWER passes fromLink, pairing the new attachment with the last loaded
    // link.
    private fun addAttachment(
        attachment: AttachModel,
        fromLink: Boolean = false
    ) {
        SpacesApp.runUI { attachmentsContainer?.addAttachment(attachment) }
        // Key format "uploadType outerId", for example "2 15"; onAttachDelete rebuilds the same
        // string.
        if (fromLink && loadedLinks.isNotEmpty()) attachmentToLink[attachment.uploadType
            .toString() + " " + attachment.outerId] = loadedLinks.last()
    }

    // Deleting an attachment that came from a link also removes that link from loadedLinks, so
    // typing or pasting it again loads it anew.
    override fun onAttachDelete(attachment: AttachModel) {
        val key = attachment.uploadType.toString() + " " + attachment.outerId
        attachmentToLink[key]?.let {
            loadedLinks.remove(it)
            attachmentToLink.remove(key)
        }
    }

    override fun afterTextChanged(s: Editable) {}
    override fun beforeTextChanged(
        s: CharSequence,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(
        s: CharSequence,
        start: Int,
        before: Int,
        count: Int
    ) {
        mHandler?.sendEmptyMessage(TEXT_CHANGED)
        val link = s.subSequence(start, start + count).toString()
        if (loadedLinks.contains(link)) return
        if (URLUtil.isValidUrl(link)) {
            val uri = Uri.parse(link)
            // Links the app's own checks recognise stay plain text and are not turned into
            // attachments.
            if (Toolkit.isOurLink(uri) || Toolkit.isOurAnotherLink(uri)) return
            // links to other sites are loaded as attachments
            FilesController.fileByLink(link, type, ObjectConst.TYPE.USER) {
                // This block is the callback given to fileByLink. It records the link, listens for
                // the answer, shows a placeholder and schedules observationOffRunnable to give up
                // after 10 seconds.
                loadedLinks.add(link)
                Observation.instance.addListener(this, Observation.FILE_BY_LINK_ANSWER)
                attachmentsContainer?.addDummy()
                mTextarea?.postDelayed(observationOffRunnable, 10000L)
            }
        }
    }

    // Clears every pending keyboard or popup plan first, so the popup closes without reopening the
    // keyboard. Returns true only when it actually closed the popup, letting the activity handle
    // the back press otherwise.
    override fun onBackPressed(): Boolean {
        needShowPopup = false
        needKeyboardAfterFocus = false
        needKeyboardAfterPopup = false
        return mPopupWindow?.takeIf { it.isShowing }?.run {
            hidePopup(true)
            true
        } ?: false
    }

    // Upload answers can arrive after the fragment left its activity, so the check runs on the UI
    // thread before touching the uploader or the views.
    override fun onUploaded(attachment: AttachModel, activeAttach: Boolean) {
        SpacesApp.runUI {
            if (isDetached || !isAdded) return@runUI
            attachment.editView.setUploader(uploader)
            addAttachment(attachment)
        }
    }

    override fun onProgress(
        attachment: AttachModel?,
        progress: Int,
        total: Int
    ) {
    }

    override fun onFailed(attachment: AttachModel?, e: Exception) {
        uploader.alertError(activity, e)
    }

    // Ignores the count and asks the container instead, so the attach button disappears once no
    // more attachments fit.
    override fun onCountChange(count: Int) {
        SpacesApp.runUI {
            attachButton?.visibility =
                if (attachmentsContainer?.canAttach() == true) View.VISIBLE else View.GONE
        }
    }

    // The retained instance keeps its fields across configuration changes. This also restores a
    // pending capture URI, subscribes to reply-user events, listens for colour picks and creates
    // the uploader while the activity is at hand.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setRetainInstance(true)
        if (mHandler == null) mHandler = CHandler(this)
        savedInstanceState?.run {
            getString(ATTACHMENT_URI)?.apply {
                // onSaveInstanceState writes "" when there is no URI, so an empty string means
                // nothing to restore.
                if (!isEmpty()) uploader.attachmentUri = Uri.parse(this)
            }
        }
        arguments?.run { privateOnCreate = getBoolean("private") }
        Observation.instance.addListener(this, Observation.SET_REPLY_USER)
        // A "chooseColor" result carries a colour string and an optional type, TEXT by default,
        // which the formatting panel applies to the text.
        parentFragmentManager.setFragmentResultListener(
            "chooseColor",
            this
        ) { _, result ->
            result.getString("color")?.run {
                mFormatPanel?.setColor(
                    this,
                    result.getInt("type", FormatPanelView.COLOR_TYPE.TEXT)
                )
            }
        }
        uploader
    }

    // Without text it hides the notice and shows the form; with text it hides the whole form and
    // shows only the notice. Both mCwe and mRoot have to exist, or nothing changes.
    fun setCwe(s: CharSequence?) {
        mCwe?: return
        mRoot?: return
        if (TextUtils.isEmpty(s)) {
            mCwe?.visibility = View.GONE
            mRoot?.visibility = View.VISIBLE
            return
        }
        mRoot?.visibility = View.GONE

        var ss: CharSequence = Toolkit.processText(s.toString(), true)
        val index: Int = TextUtils.indexOf(ss, BL_STRING)
        // The check is > 0, not >= 0, so the phrase gets its link only when it is not at the very
        // start of the processed text.
        if (index > 0) {
            val span = SpannableStringBuilder()
            span.append(ss)
            val cs = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    BlackListFragment.start(SpacesApp.context(activity))
                }
            }
            span.setSpan(cs, index, index + BL_STRING.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ss = span
        }
        mCwe?.text = ss
        mCwe?.visibility = View.VISIBLE
    }

    fun setCwe(s: CharSequence?, style: Int) {
        setCwe(s)
        setCweStyle(style)
    }

    // Only WARNING and ERROR restyle the notice; any other value keeps its current colours.
    private fun setCweStyle(style: Int) {
        mCwe?.run {
            when(style) {
                CWE_STYLE.WARNING -> {
                    setTextColor(SpacesApp.c(R.color.colorBlack))
                    setBackgroundColor(SpacesApp.c(R.color.warn_background))
                }
                CWE_STYLE.ERROR -> {
                    setTextColor(SpacesApp.c(R.color.comment_form_cwe_text))
                    setBackgroundColor(SpacesApp.c(R.color.comment_form_cwe_back))
                }
            }
        }
    }

    // Undoes what onActivityCreated set up (back listener, layout listener, popup) and drops the
    // uploader, so a later access would create a new one.
    override fun onDestroy() {
        super.onDestroy()
        (activity as AppActivity?)?.removeBackListener(this)
        if (mGlobalLayoutListener != null) {
            mParentLayout?.run {
                viewTreeObserver?.removeOnGlobalLayoutListener(mGlobalLayoutListener)
                mParentLayout = null
            }
        }
        mGlobalLayoutListener = null
        mPopupWindow = null
        mUploader = null
    }

    // Drops every view reference, since the retained instance outlives its views; the voice timer
    // and popup are not among them.
    override fun onDestroyView() {
        super.onDestroyView()
        mTextarea = null
        mReplyContainer = null
        mCommentReplyContainer = null
        mReplyAuthorContainer = null
        mReplyPrefixView = null
        mReplyMessage = null
        mRemoveReplyButton = null
        mBtnEmoji = null
        attachButton = null
        attachmentsContainer = null
        mRootLayout = null
        mAttachPopup = null
        mRoot = null
        mCwe = null
        mSend = null
        mMessageContainer = null
        mReplyUserContainer = null
        replyUserName = null
        removeReplyUser = null
        mFormatPanel = null
        privateBtn = null
    }

    // Events are ignored unless resumed. For FILE_BY_LINK_ANSWER, a null model just removes the
    // placeholder, and both outcomes unsubscribe and cancel the timeout. SET_REPLY_USER expects
    // placeId, user id and user name as its three arguments.
    override fun onAction(id: Int, vararg args: Any?) {
        if (!isResumed) return
        when (id) {
            Observation.FILE_BY_LINK_ANSWER -> {
                val model: AttachModel? = args[0] as AttachModel?
                attachmentsContainer?.removeDummy()
                model?.run { addAttachment(this, true) }
                Observation.instance.removeListener(this, Observation.FILE_BY_LINK_ANSWER)
                mTextarea?.removeCallbacks(observationOffRunnable)
            }
            Observation.SET_REPLY_USER -> if ((args[0] as Int) == placeId) setReplyUser(args[1] as Int, args[2] as String)
        }
    }

    // Stops pending typing signals, closes the popup, cancels every plan to reopen the keyboard
    // and drops focus, so focus-driven orientation locking ends too.
    override fun onPause() {
        super.onPause()
        mHandler?.removeMessages(TEXT_CHANGED)
        hidePopup()
        if (isKeyBoardVisible) {
            needKeyboardAfterFocus = false
            needKeyboardAfterPopup = false
            Toolkit.hideKeyboard(mTextarea)
        }
        mTextarea?.clearFocus()
    }

    // Locks the screen orientation while the field has focus and restores the previous request
    // when focus leaves, so a rotation cannot rebuild the screen mid-typing.
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        mTextarea?.run {
            if (v.id == id) haveCurrentFocus = hasFocus
            if (v.id == id) {
                val activity = getActivity()
                if (hasFocus) {
                    if (activity != null) {
                        oldOrientation = activity.requestedOrientation
                        activity.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_LOCKED
                    }
                } else {
                    if (activity != null) activity.requestedOrientation = oldOrientation
                }
            }
        }
    }

    // -1000 marks that no earlier height has been measured; jumps are judged only once a real
    // value is stored.
    private var mPreviousHeightDifference = -1000

    // On every layout pass the keyboard height is estimated as root height minus visible frame
    // bottom minus navigation bar height. For example, 2000 - 1100 - 100 = 800. Compared with the
    // previous estimate, a rise of more than 300 px counts as the keyboard opening and a drop of
    // more than 300 px as it closing.
    private fun checkKeyboardHeight(parentLayout: View?) {
        mGlobalLayoutListener?.let { parentLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
        mGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val r = Rect()
            parentLayout!!.getWindowVisibleDisplayFrame(r)
            var heightDifference = parentLayout.rootView.height - (r.bottom)
            heightDifference -= Toolkit.getNavigationBarSize(parentLayout.context).y
            if (mPreviousHeightDifference > -1000) {
                if (heightDifference - mPreviousHeightDifference > 300) {
                    // An opening counts only while this field has focus and the popup is closed;
                    // then the measured height is kept for the popup.
                    if (haveCurrentFocus && !mPopupWindow!!.isShowing) {
                        isKeyBoardVisible = true
                        changeKeyboardHeight(heightDifference)
                        if (!betweenPopupAndKeyboard) Observation.instance
                            .post(Observation.KEYBOARD_SHOW, this@TextareaFragment) else betweenPopupAndKeyboard = false
                    }
                } else if (heightDifference - mPreviousHeightDifference < -300) {
                    isKeyBoardVisible = false
                    // The keyboard closed because the emoji button asked for the popup, so the
                    // popup opens in its place, the keyboard is planned to come back after it, and
                    // the usual KEYBOARD_HIDE and edit-ending steps are skipped.
                    if (needShowPopup && !mPopupWindow!!.isShowing) {
                        needShowPopup = false
                        needKeyboardAfterPopup = true
                        betweenPopupAndKeyboard = true
                        showPopup()
                        mPreviousHeightDifference = heightDifference
                        mGetAttach = false
                        return@OnGlobalLayoutListener
                    }
                    Observation.instance.post(Observation.KEYBOARD_HIDE, this@TextareaFragment)
                    // During an edit, closing the keyboard ends the edit and clears the form,
                    // unless a picker from the attach menu caused the close.
                    if (msgId != -1 && !mGetAttach) SpacesApp.runUI { onSentMessage() }
                }
            }
            mPreviousHeightDifference = heightDifference
            mGetAttach = false
        }
        parentLayout?.run {
            viewTreeObserver?.addOnGlobalLayoutListener(mGlobalLayoutListener)
        }
    }

    // Estimates of 100 px or less are treated as no keyboard and keep the previous height.
    private fun changeKeyboardHeight(height: Int) {
        if (height > 100) mKeyboardHeight = height
    }

    // Opens the emoji popup at the bottom of the root layout with the last keyboard height.
    // KEYBOARD_SHOW is posted only if no keyboard is open and this is not a swap from the
    // keyboard.
    private fun showPopup() {
        mTextarea?.requestFocus()
        mPopupWindow?.height = mKeyboardHeight
        // The bottom margin lifts the form by the popup height, so the popup sits under the form
        // instead of over it.
        if (!onTop) showMargin()
        try {
            mPopupWindow?.showAtLocation(mRootLayout, Gravity.BOTTOM, 0, 0)
            if (!isKeyBoardVisible) {
                if (!betweenPopupAndKeyboard) //not post if popup replace keyboard
                    Observation.instance.post(Observation.KEYBOARD_SHOW, this) else betweenPopupAndKeyboard = false
            }
        } catch (e: Throwable) {
            hideMargin()
            Log.e(TAG, "smiles popup ${e.message}", e)
        }
    }

    private fun hideMargin() {
        val lP: ViewGroup.MarginLayoutParams? = mRootLayout?.layoutParams as? ViewGroup.MarginLayoutParams
        lP?.run {
            bottomMargin = 0
        }
        mRootLayout?.requestLayout()
    }

    private fun showMargin() {
        val lP: ViewGroup.MarginLayoutParams? = mRootLayout?.layoutParams as? ViewGroup.MarginLayoutParams
        lP?.run {
            bottomMargin = mKeyboardHeight
        }
        mRootLayout?.requestLayout()
    }

    // Returns true only when the popup was showing and got dismissed. If a keyboard was planned
    // after the popup it is reopened as a swap; otherwise, with no keyboard open, KEYBOARD_HIDE is
    // posted and a back press during an edit ends the edit.
    private fun hidePopup(fromBack: Boolean = false): Boolean = mPopupWindow?.run {
        if (isShowing) {
            if (needKeyboardAfterPopup) {
                needKeyboardAfterPopup = false
                betweenPopupAndKeyboard = true
                mTextarea?.run { Toolkit.showKeyboard(this) }
            } else if (!isKeyBoardVisible) {
                Observation.instance.post(Observation.KEYBOARD_HIDE, this@TextareaFragment)
                if (msgId != -1 && fromBack) SpacesApp.runUI { onSentMessage() }
            }
            mPopupWindow?.dismiss()
            true
        } else false
    } ?: false

    // Any key event on the field closes the popup, and that event counts as handled only when a
    // popup was actually open.
    override fun onKey(v: View, keyCode: Int, event: KeyEvent) = hidePopup()

    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The "key" argument names the intent extra to import: "text", "image" or "images"; any
        // other value imports nothing.
        val key = arguments?.run { requireArguments().getString("key") } ?: ""
        arguments?.run { setCwe(requireArguments().getCharSequence("cwe_mess")) }
        mParentLayout = requireActivity().findViewById(R.id.container)
        val view = requireActivity().layoutInflater.inflate(R.layout.emoticons_popup, null)
        val parentView = view as ViewGroup
        val emojiView = EmojiView(
            activity as Context,
            object : EmojiPagerAdapter.KeyClickListener {
                // Emoji are inserted at the start of the current selection, not in place of it.
                override fun keyClickedIndex(str: CharSequence?) {
                    mTextarea?.run {
                        text?.insert(selectionStart, str)
                    }
                }
            })
        parentView.addView(emojiView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Before any keyboard has been measured, the popup uses this default height, and it also
        // seeds the previous estimate so the first layout pass already compares against it.
        val defaultHeight = resources.getDimension(
            R.dimen.keyboard_height
        ).toInt()
        changeKeyboardHeight(defaultHeight)
        checkKeyboardHeight(mParentLayout)
        mPreviousHeightDifference = defaultHeight
        // The popup is not focusable, so the text field keeps focus and the cursor while emoji are
        // picked.
        mPopupWindow = PopupWindow(
            view,
            ViewGroup.LayoutParams.MATCH_PARENT,
            mKeyboardHeight,
            false
        )
        // The popup's back key sends a delete key-down to the field, so it erases the same way the
        // keyboard's backspace does.
        parentView.findViewById<View>(R.id.back).setOnClickListener {
            mTextarea?.apply {
                dispatchKeyEvent(
                    KeyEvent(
                        0L,
                        0L,
                        KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_DEL,
                        0,
                        0,
                        0,
                        0,
                        6
                    )
                )
            }
        }
        mPopupWindow?.setOnDismissListener { hideMargin() }
        mTextarea?.run {
            // A tap on the field with the popup open plans the keyboard to follow and closes the
            // popup, so hidePopup brings the keyboard back. It also sets needShowPopup, so the
            // popup opens again the next time the keyboard closes.
            setOnClickListener {
                if (isKeyBoardVisible) {
                    hidePopup()
                } else mPopupWindow?.run {
                    if (isShowing) {
                        needKeyboardAfterPopup = true
                        needShowPopup = true
                        hidePopup()
                    }
                }
            }
        }
        mBtnEmoji?.setOnClickListener(this)
        // Only the presence of the "attach_btn_hide" key matters, not its value; INVISIBLE keeps
        // the button's space in the row.
        if (arguments != null && requireArguments().containsKey("attach_btn_hide")) attachButton?.visibility = View.INVISIBLE
        val attachments: MutableList<AttachModel> = ArrayList()
        val fp: MutableList<FilePickModel> = ArrayList()
        if (!TextUtils.isEmpty(key)) {
            val i = Intent()
            when (key) {
                "text" -> setText(requireActivity().intent.getStringExtra(key))
                "image" -> {
                    // get the Uri Extra
                    val imageUri = requireActivity().intent.getParcelableExtra<Parcelable>(key)
                    // A shared single image becomes a one-item pick list wrapped in an Intent, so
                    // the uploader parses it like a picture chosen in its own picker.
                    FilePickModel().run {
                        url = imageUri.toString()
                        fp.add(this)
                    }
                    i.putExtra("list", fp as Serializable)
                    attachments.addAll(uploader.parseAttachment(Uploader.ACTION_GET_PICTURE, i, this))
                }
                "images" -> {
                    // A shared image list is handled the same way, one FilePickModel per Uri; a
                    // missing extra makes the !! throw.
                    val imageUris: ArrayList<Uri?> =
                        requireActivity().intent.getParcelableArrayListExtra(key)!!
                    for (u: Uri? in imageUris) {
                        val f = FilePickModel()
                        f.url = u.toString()
                        fp.add(f)
                    }
                    i.putExtra("list", fp as Serializable)
                    attachments.addAll(uploader.parseAttachment(Uploader.ACTION_GET_PICTURE, i, this))
                }
            }
        }
        if (attachments.isNotEmpty()) for (attach: AttachModel in attachments) addAttachment(attach)
        (activity as AppActivity?)?.addBackListener(this)
    }

    // Voice messages: the recorder that a microphone button is set up with
    // (voice.setupVoiceRecording), and the form's states while a take is recorded, locked and
    // uploaded. While recording, the text field gives way to the running time of the take.
    val voice = TextareaFragmentVoice(this)
    // Created on first use by showRecordingUI and kept hidden between takes.
    private var voiceTimer: TextView? = null

    // Nothing more to do with the answer: recording starts on the next touch once the microphone
    // is allowed, and a refusal leaves the form as it was.
    val requestVoiceRecord: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    // The timer goes into the text field's parent right after it, with the same layout parameters,
    // so it takes the field's place while the field, attach and emoji buttons are hidden.
    fun showRecordingUI() {
        val textarea = mTextarea ?: return
        val timer = voiceTimer ?: TextView(requireContext()).also {
            val parent = textarea.parent as ViewGroup
            parent.addView(it, parent.indexOfChild(textarea) + 1, textarea.layoutParams)
            voiceTimer = it
        }
        timer.text = voice.textForTimer()
        timer.setOnClickListener(null)
        timer.visibility = View.VISIBLE
        textarea.visibility = View.GONE
        attachButton?.visibility = View.GONE
        mBtnEmoji?.visibility = View.GONE
    }

    // The finger is off the button: the send button sends the take, a tap on the time drops it.
    fun showLockedRecordingUI() {
        voiceTimer?.setOnClickListener { voice.cancelRecording() }
        mSend?.visibility = View.VISIBLE
    }

    fun updateTimerText() {
        voiceTimer?.text = voice.textForTimer()
    }

    // Recording counts as typing for the other side, at the same pace as typed text.
    fun sendTextChangedWithVoice() {
        mHandler?.sendEmptyMessage(TEXT_CHANGED)
    }

    // Where the form starts on screen; a locked take parks the floating button above it.
    fun getAreaLocation(): IntArray {
        val location = IntArray(2)
        (mRootLayout ?: mRoot)?.getLocationOnScreen(location)
        return location
    }

    // sent: the take went on to be uploaded, so the send button waits for the upload.
    fun resetRecordingUI(sent: Boolean) {
        // Ends the locked state, brings back the field and emoji button and lets canAttach decide
        // the attach button. After a sent take, send stays disabled until addVoiceMessage or
        // onLoadVoiceFail enables it.
        voice.setRecordingLocked(false)
        voiceTimer?.visibility = View.GONE
        mTextarea?.visibility = View.VISIBLE
        mBtnEmoji?.visibility = View.VISIBLE
        onCountChange(attachmentsContainer?.size() ?: 0)
        mSend?.isEnabled = !sent
    }

    // Stops the take for sending; without a recorded file the form is simply reset with send
    // enabled.
    private fun finishVoiceRecording() {
        voice.stopRecording(true)
        voice.getAudioFile()?.let {
            voice.handleRecordedAudio(it)
            resetRecordingUI(true)
        } ?: resetRecordingUI(false)
    }

    fun beforeLoadVoice() {
        mSend?.isEnabled = false
    }

    // The uploaded take is the message: the form is left blank for the next one.
    fun addVoiceMessage(model: VoiceModel) {
        mSend?.isEnabled = true
        onSentMessage()
    }

    fun onLoadVoiceFail() {
        mSend?.isEnabled = true
        SpacesApp.instance.showToast(R.string.attach_load_error, Toast.LENGTH_SHORT)
    }

    // Goes through the text watcher like typed text, so a link set here is also checked for
    // loading.
    fun setText(text: CharSequence?) {
        mTextarea?.run { setText(text) }
    }

    // Also cancels a pending popup, so closing the keyboard here does not open the emoji panel.
    fun hideKeyboard() {
        needShowPopup = false
        mTextarea?.run { Toolkit.hideKeyboard(this) }
    }

    // Keeps a clone of the model and ignores calls during an edit or when cloning yields null. A
    // comment reply shows the author widget; any other model is cast to MessageModel and shown in
    // the message view.
    fun setReply(replyModel: BaseMessageModel) {
        if (replyBlock) return
        mReplyModel = replyModel.cloneOrNull() as BaseMessageModel?
        if (mReplyModel == null) return
        if (replyModel is CommentModel) {
            mCommentReplyContainer?.visibility = View.VISIBLE
            mReplyPrefixView?.setText(R.string.reply_comment)
            mReplyAuthorContainer?.run { removeAllViews() }
            mReplyAuthorContainer?.run { addView(replyModel.author!!.display(requireContext())) }
        } else {
            // Two-pass layout: first the remove button is pinned right and the message kept to its
            // left, so the message is measured in the remaining width; after that layout, the
            // posted block puts the button just right of the message.
            mRemoveReplyButton?.run {
                val lP: RelativeLayout.LayoutParams = layoutParams as RelativeLayout.LayoutParams
                lP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                lP.removeRule(RelativeLayout.RIGHT_OF)
                layoutParams = lP
            }
            mMessageContainer?.run {
                val lP: RelativeLayout.LayoutParams = layoutParams as RelativeLayout.LayoutParams
                lP.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                lP.addRule(RelativeLayout.LEFT_OF, R.id.reply_remove_button)
                layoutParams = lP
            }
            mReplyMessage?.run {
                setModel(mReplyModel as MessageModel)
                post {
                    mRemoveReplyButton?.run {
                        val lP: RelativeLayout.LayoutParams = layoutParams as RelativeLayout.LayoutParams
                        lP.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        lP.addRule(RelativeLayout.RIGHT_OF, R.id.message_container)
                        layoutParams = lP
                    }
                    mMessageContainer?.run {
                        val lP: RelativeLayout.LayoutParams = layoutParams as RelativeLayout.LayoutParams
                        lP.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                        lP.removeRule(RelativeLayout.LEFT_OF)
                        layoutParams = lP
                    }
                }
            }
            mReplyContainer?.visibility = View.VISIBLE
        }
    }

    fun canReply(): Boolean {
        return !replyBlock
    }

    // Hides whichever container matches the current reply type; with no reply the non-comment
    // container is hidden.
    fun deleteReply() {
        if (mReplyModel is CommentModel) mCommentReplyContainer?.visibility = View.GONE
        else mReplyContainer?.visibility = View.GONE
        mReplyModel = null
    }

    fun setDontFocus(value: Boolean) {
        notFocused = value
    }

    // Focus is requested 600 ms later and only if the field is not already focused; a planned
    // keyboard is shown then. Unfocusing happens only while no keyboard is counted as open.
    fun setFieldFocused(value: Boolean) {
        mTextarea ?: return
        if (value) {
            if (!mTextarea!!.isFocused) {
                mTextarea!!.postDelayed({
                    mTextarea?.let {
                        try {
                            it.requestFocus()
                            if (needKeyboardAfterFocus) {
                                needKeyboardAfterFocus = false
                                Toolkit.showKeyboard(mTextarea!!)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }, 600L)
            }
        } else if (mTextarea!!.isFocused and !isKeyBoardVisible) mTextarea!!.clearFocus()
    }

    // Loads the comment's raw text from "api/comments" with method "getRawText". On success it
    // clears the form, then switches it to edit mode: edit label, "change" button, edit lock, the
    // comment's attachments, the text converted from HTML, the comment id as msgId, and focus with
    // the keyboard.
    fun setMessage(model: BaseMessageModel) {
        val params = ApiParams()
        params.put("Id", model.outerId)
        params.put("Type", model.getType())
        ApiQuery.post(ApiQuery.getAction("api/comments"), "getRawText", params)
            .onSuccess { _, response ->
                val text = response.getString("text")
                SpacesApp.runUI {
                    // Runs first because it clears msgId and replyBlock, which are set again just
                    // below.
                    onSentMessage()
                    mCommentReplyContainer?.visibility = View.VISIBLE
                    mReplyAuthorContainer?.removeAllViews()
                    mReplyPrefixView?.setText(R.string.edit_comment)
                    mSend?.setText(R.string.change)
                    replyBlock = true
                    for (a: AttachModel? in model.getAttachments()!!) a?.run { addAttachment(this) }
                    mTextarea?.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY))
                    msgId = model.outerId
                    needKeyboardAfterFocus = true
                    setFieldFocused(true)
                }
            }
            .execute()
    }

    fun getEditText(): EditText? {
        return mTextarea
    }

    // Only hides the tag and zeroes the id; the stored name stays but is no longer sent.
    private fun removeReplyUser() {
        replyUserId = 0
        mReplyUserContainer?.visibility = View.GONE
    }

    private fun setReplyUser(
        userId: Int,
        userName: String
    ) {
        replyUserId = userId
        repliedUserName = userName
        mReplyUserContainer?.visibility = View.VISIBLE
        replyUserName?.text = SpacesApp.s(R.string.for_user, userName)
    }

    // Orientation request saved when the field gains focus and restored when it loses it.
    private var oldOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    fun hideAttachButton() {
        attachButton?.visibility = View.INVISIBLE
    }

    // Flips privateNow and switches the field background and the button's colour and icon to match
    // the new state.
    fun privateToggle() {
        privateNow = if (privateNow) {
            mTextarea?.background = SpacesApp.d(R.drawable.input_bg)
            privateBtn?.setTextColor(R.color.grey_to_black2)
            privateBtn?.setIcon(R.drawable.ic_chat_lock_open)
            false
        } else {
            mTextarea?.background = SpacesApp.d(R.drawable.private_input_bg)
            privateBtn?.setTextColor(R.color.black_to_black)
            privateBtn?.setIcon(R.drawable.ic_lock)
            true
        }
    }

    // Saves the text as a plain string, so formatting spans are not restored, along with the
    // attachments and any pending capture URI, using "" when there is none.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList(
            ATTACHMENTS,
            attachmentsContainer?.parcelableAttachments
        )
        outState.putCharSequence(TEXT, mTextarea?.text?.toString())
        outState.putString(
            ATTACHMENT_URI,
            if (uploader.attachmentUri == null) "" else uploader
                .attachmentUri
                .toString()
        )
    }

    // Values accepted by the two-argument setCwe.
    object CWE_STYLE {
        const val WARNING = 1
        const val ERROR = 2
    }

    // Holds the fragment weakly so queued messages do not keep it alive, and posts ACTION_TYPING
    // at most once per 5 s. Changes at 0 s, 2 s and 6 s post at 0 s and 6 s only.
    private class CHandler(textareaFragment: TextareaFragment) : Handler() {
        //only for TEXT_CHANGED
        private val mTarget: WeakReference<TextareaFragment> =
            WeakReference(textareaFragment)
        private var mLastTyping: Long = 0
        override fun handleMessage(msg: Message) {
            // The fragment is not otherwise used; the check only stops posting once it has been
            // collected.
            mTarget.get() ?: return
            when (msg.what) {
                TEXT_CHANGED -> {
                    val now: Long = Date().time
                    if (now - TYPING_DELAY > mLastTyping) {
                        Observation.instance.post(Observation.ACTION_TYPING)
                        mLastTyping = now
                    }
                }
            }
        }

        companion object {
            private const val TYPING_DELAY: Long = (5 * 1000).toLong() //not seconds - milliseconds
        }
    }

    // Timeout for a link request: if no answer came within 10 s, listening stops.
    private val observationOffRunnable: Runnable = Runnable {
        Observation.instance.removeListener(this, Observation.FILE_BY_LINK_ANSWER)
        // removing the placeholder also forgets its link (onDummyRemove)
        attachmentsContainer?.removeDummy()
    }

    // Same flow as onActivityResult, but the parse action comes from the result's "code" extra, 0
    // when absent.
    val fileUpload: ActivityResultLauncher<Intent> =
        registerForActivityResult(UploadFileResultContract()) { intent ->
            try {
                if (intent != null) {
                    needKeyboardAfterFocus = true
                    setFieldFocused(true)
                    val attachments = uploader.parseAttachment(
                        intent.getIntExtra("code", 0),
                        intent,
                        this
                    )
                    if (attachments.isNotEmpty()) for (att in attachments) addAttachment(att)
                }
            } finally {
                uploader.attachmentUri = null
            }
        }

    companion object {
        private const val TEXT = "text"
        private const val ATTACHMENTS = "attachments"
        /**
         * When this phrase appears in the notice text, setCwe turns it into a link that opens
         * BlackListFragment.
         */
        private const val BL_STRING = "чёрный список"
        private const val ATTACHMENT_URI = "attachmentUri"
        /**
         * The only message type CHandler acts on; onPause removes any still queued.
         */
        private const val TEXT_CHANGED = 0
        const val TAG = "TextareaFragment"
    }
}
