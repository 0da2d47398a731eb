/*
 * Runs a dialog for writing a new diary topic or editing an existing one, switching from a short
 * form (body, access, attach, send) to a full form with header, format panel, access views, poll,
 * delayed post, channel, tags and adult or community checkboxes. Attachments from the uploader,
 * from the format panel and from outside links typed into a body all go into one
 * AttachmentsContainer, which is moved from the short area to the full area when the full form
 * opens. Links are fetched through FilesController and answered on Observation's
 * FILE_BY_LINK_ANSWER event, with a placeholder and a timeout. The full form's state is gathered
 * by fullTopicParams each time create, edit or preview sends it through DiaryController. The
 * public fields must be set before the dialog is created, as the companion's setupAndShow does,
 * because createView reads them once.
 */
package com.mt.app.spaces.activities.diary.fragments

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.URLUtil
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResultListener

import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.SpacesApp.Companion.c
import com.mt.app.spaces.SpacesApp.Companion.d
import com.mt.app.spaces.SpacesApp.Companion.dim
import com.mt.app.spaces.SpacesApp.Companion.runUI
import com.mt.app.spaces.SpacesApp.Companion.s
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit.deleteViewFromParent
import com.mt.app.spaces.classes.Toolkit.dpToPx
import com.mt.app.spaces.classes.Toolkit.hideKeyboard
import com.mt.app.spaces.classes.Toolkit.isOurAnotherLink
import com.mt.app.spaces.classes.Toolkit.isOurLink
import com.mt.app.spaces.classes.Toolkit.peopleDate
import com.mt.app.spaces.classes.Toolkit.peopleTime
import com.mt.app.spaces.classes.Toolkit.processText
import com.mt.app.spaces.classes.Uploader
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.DiaryController
import com.mt.app.spaces.controllers.DiaryController.TopicCreateParams
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.fragments.AccessFragment
import com.mt.app.spaces.fragments.RulesFragment
import com.mt.app.spaces.models.blogs.channels.ChannelForAddModel
import com.mt.app.spaces.models.diary.BaseDiaryTopicModel
import com.mt.app.spaces.models.diary.DiaryTopicForEditModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.polls.PollModel
import com.mt.app.spaces.models.tags.TagModel
import com.mt.app.spaces.result_contracts.UploadFileResultContract
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.AccessView
import com.mt.app.spaces.views.AutoCompleteViewWithClearFocus
import com.mt.app.spaces.views.EditTextWithClearFocus
import com.mt.app.spaces.views.FormatPanelView
import com.mt.app.spaces.views.PopupMenu
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.containers.AttachmentsContainer
import com.mt.app.spaces.views.polls.PollCreateView

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Calendar

/**
 * Serves as its own listener for the attach menu, attachment list changes, upload results,
 * observation events, body text changes, IME actions and the date and time pickers, so every
 * callback writes straight into the fields below.
 */
class CreateDiaryTopicFragment : DialogFragment(), PopupMenu.OnMenuItemClickListener,
    AttachmentsContainer.OnListChangeListener, AttachModel.UploadListener, Observation.OnActionListener,
    TextWatcher, TextView.OnEditorActionListener, TimePickerDialog.OnTimeSetListener,
    DatePickerDialog.OnDateSetListener {

    /**
     * Set by setupAndShow before the dialog is shown; createView reads it to pick community layout
     * and comment access options, and both send paths pass it on.
     */
    var ownerParams: TopicCreateParams.OwnerParams? = null
    /**
     * Subscribed channels listed under the channel search as clickable names; read once in
     * createView.
     */
    var channels: ArrayList<ChannelForAddModel>? = null
    /**
     * One inner list per row of tag checkboxes built in createView; each checkbox takes its tag's
     * outerId as view id.
     */
    var tags: ArrayList<ArrayList<TagModel>>? = null
    var objectType: Int? = null
    /**
     * When non-null the dialog opens in edit mode, pre-filled from this model, and the save button
     * calls DiaryController.edit instead of create.
     */
    var topicModel: DiaryTopicForEditModel? = null
    /**
     * Set by chooseChannel so that its own setText on the search field does not start a channel
     * search; the search watcher clears it on the next change.
     */
    private var noSearch = false
    /**
     * Attachments handed in for a new topic; added to the container at the end of createView only
     * when topicModel is null.
     */
    private var tileAttaches = ArrayList<AttachModel>()
    private var otherAttaches = ArrayList<AttachModel>()
    /**
     * Called from onDestroy, whatever way the dialog closed.
     */
    var onViewCreatedAction: (() -> Unit)? = null
    /**
     * True while the preview is shown; the preview button then switches back to the full form
     * instead of asking for a new preview.
     */
    var previewMode = false
    /**
     * Stays 0 while no poll exists; set by the poll editor's onCreate or from an edited topic's
     * poll, and sent in fullTopicParams.
     */
    private var pollId = 0
    /**
     * Set while a preview request is in flight so repeated clicks are ignored; onPreviewFailed
     * clears it.
     */
    var previewModeTransfer = false

    /**
     * Access chosen with the short access button; the short send reads it with the same suffix,
     * and opening the full form copies it into fullAccessView.
     */
    private var accessSettingsModel = BaseDiaryTopicModel.DiaryAccessModel().apply {
        editable = true
    }

    /**
     * URLs already sent for loading, in the order sent; the newest one is the one dropped when a
     * placeholder is removed and the one tied to an attachment that answers a link.
     */
    private val loadedLinks = ArrayList<String>()
    /**
     * Keyed by "<type> <outerId>" of an attachment loaded from a link, so that deleting the
     * attachment can forget its link and let the same URL load again.
     */
    private val attachmentToLink = mutableMapOf<String, String>()

    /**
     * One container shared by both forms; createView and the full form button move this same view
     * between the short and full attachment areas.
     */
    private var attachmentsContainer: AttachmentsContainer? = null
    private var currentChannel: ChannelForAddModel? = null
    /**
     * Set by deleteChannel and cleared by chooseChannel; sent with fullTopicParams so an edit can
     * drop the channel the topic had.
     */
    private var needDeleteChannel = false
    /**
     * Set when a "URL load" result arrives; the next link answer then inserts the attachment's tag
     * into the full body and clears it.
     */
    private var waitActiveAttachUpload = false

    var fullContainer: LinearLayout? = null
        private set
    private var shortContainer: LinearLayout? = null
    private var tagsContainer: LinearLayout? = null
    private var channelsContainer: LinearLayout? = null
    private var buttonsContainer: LinearLayout? = null

    private var myTagsContainer: LinearLayout? = null
    private var shortAttachButton: ButtonView? = null
    private var channelsError: TextView? = null
    private var fullBodyView: EditTextWithClearFocus? = null
    private var diaryHeaderView: EditTextWithClearFocus? = null
    private var bodyView: EditTextWithClearFocus? = null
    private var fullFormButton: ButtonView? = null
    private var shortAccessButton: ButtonView? = null
    private var shortSendButton: TextView? = null
    private var mAttachPopup: PopupMenu? = null
    private var fullAccessView: AccessView? = null
    private var fullCommentAccessView: AccessView? = null
    private var subscrsContainer: FlexboxLayout? = null
    private var chooseChannelFromList: TextView? = null
    private var tagsView: EditTextWithClearFocus? = null
    private var photoAttachButton: ButtonView? = null
    private var videoAttachButton: ButtonView? = null
    private var musicAttachButton: ButtonView? = null
    private var fileAttachButton: ButtonView? = null
    private var saveButton: ButtonView? = null
    private var deleteButton: ButtonView? = null
    internal var previewContainer: LinearLayout? = null
    private var previewButton: ButtonView? = null
    private var channelSearchForm: AutoCompleteViewWithClearFocus? = null
    private var channelSearchButton: AppCompatImageView? = null
    internal var searchChannelsContainer: LinearLayout? = null
    private var pollAttachButton: ButtonView? = null
    private var createdPollView: ButtonView? = null
    private var pollCreateView: PollCreateView? = null
    private var delayedPostContainer: LinearLayout? = null
    private var delayedPostDatePicker: ButtonView? = null
    private var delayedPostTimePicker: ButtonView? = null
    private var delayedPostButton: ButtonView? = null
    private var adultOnlyView: AppCompatCheckBox? = null
    private var fromCommContainer: LinearLayout? = null
    private var fromCommView: AppCompatCheckBox? = null
    private var shortAttachmentsContainer: LinearLayout? = null
    private var fullAttachmentsContainer: LinearLayout? = null
    private var karmaWarningContainer: LinearLayout? = null
    private var karmaWarningMyKarmaText: TextView? = null
    private var karmaWarningText: TextView? = null
    private var karmaInfo: AppCompatImageView? = null
    /**
     * Delayed post date and time; month is zero-based as in Calendar.MONTH. createView sets them
     * to now, edit mode overwrites them from the topic, and the pickers update them.
     */
    private var year = 0
    private var month = 0
    private var day = 0
    private var hour = 0
    private var minute = 0
    private var formatPanel: FormatPanelView? = null

    // Stops waiting for the attachment loaded from a link
    private val observationOffRunnable = Runnable {
        Observation.getInstance().removeListener(this@CreateDiaryTopicFragment, Observation.FILE_BY_LINK_ANSWER)
    }

    /**
     * The "active_attach" extra picks the format panel's uploader, whose attachments also get a
     * tag put into the full body; otherwise this fragment's uploader parses the result. A missing
     * format panel or uploader gives an empty list. attachmentUri is cleared on success and before
     * an exception is rethrown, so a failed parse does not leave it set.
     */
    val fileUpload: ActivityResultLauncher<Intent> = registerForActivityResult(UploadFileResultContract()) {
        if (it != null) {
            try {
                val isActive = it.getBooleanExtra("active_attach", false)
                val attaches: List<AttachModel> = if (isActive) {
                    formatPanel?.uploader?.parseAttachment(it.getIntExtra("code", 0), it, this) ?: ArrayList()
                } else {
                    uploader.parseAttachment(it.getIntExtra("code", 0), it, this)
                }
                if (attaches.isNotEmpty()) {
                    for (attach in attaches) {
                        addAttachment(attach)
                        // An outerId of -1 gets no tag in the body; the attachment is still added
                        // to the container.
                        if (attach.outerId != -1 && isActive) {
                            insertText(attachTag(attach))
                        }
                    }
                }
            } catch (e: Throwable) {
                uploader.attachmentUri = null
                throw e
            }
        }
        uploader.attachmentUri = null
    }

    /**
     * The view changes run on the UI thread, but the link mapping is written at once on the
     * caller's thread. Only onAction passes notFromServer as true, tying the attachment to the
     * newest loaded link, e.g. a picture with outerId 12 is stored under "<picture type> 12".
     */
    private fun addAttachment(attach: AttachModel, notFromServer: Boolean = false) {
        runUI {
            attachmentsContainer?.addAttachment(attach)
            shortAttachmentsContainer?.visibility = View.VISIBLE
            fullAttachmentsContainer?.visibility = View.VISIBLE
        }
        if (notFromServer && loadedLinks.isNotEmpty()) {
            attachmentToLink[attach.type.toString() + " " + attach.outerId] = loadedLinks.last()
        }
    }

    /**
     * Builds the body tag for an attachment, e.g. a picture with outerId 55 gives "[pic=55]";
     * external videos use their video id and other types give an empty string. onAttachDelete uses
     * the same tag to strip it from the body.
     */
    private fun attachTag(attachment: AttachModel): String {
        return when (attachment.type) {
            ObjectConst.TYPE.MUSIC -> "[music=" + attachment.outerId + "]"
            ObjectConst.TYPE.FILE -> "[file=" + attachment.outerId + "]"
            ObjectConst.TYPE.PICTURE -> "[pic=" + attachment.outerId + "]"
            ObjectConst.TYPE.VIDEO -> "[video=" + attachment.outerId + "]"
            ObjectConst.TYPE.EXTERNAL_VIDEO -> "[youtube=" + (attachment as AttachModel.ExternalVideoAttachModel).externalVideo?.videoId + "]"
            else -> {
                ""
            }
        }
    }

    /**
     * Marks the channel box with the error colours, shows the message and hides both the search
     * results and the karma warning.
     */
    fun channelError(error: String) {
        runUI {
            channelsContainer?.background = SpacDrawableUtils.getAroundBackground(R.color.error_text2, R.color.error_background2)
            channelsError?.text = error
            channelsError?.visibility = View.VISIBLE
            searchChannelsContainer?.visibility = View.GONE
            karmaWarningContainer?.visibility = View.GONE
        }
    }

    /**
     * choosen is true only when restoring the channel of an edited topic, which skips the karma
     * cost warning; picks from the list or search pass false and show the cost and the user's
     * karma.
     */
    internal fun chooseChannel(channel: ChannelForAddModel, choosen: Boolean = false) {
        channelsContainer?.background = d(R.drawable.button_view_state)
        channelsError?.visibility = View.GONE
        // Must be set before setText below, or the search watcher would run a search for the
        // chosen channel's own name.
        noSearch = true
        channelSearchForm?.setText(channel.mName)

        if (!choosen) {
            karmaWarningText?.text = HtmlCompat.fromHtml(s(R.string.add_to_channel_karma_cost, channel.karmaCost), HtmlCompat.FROM_HTML_MODE_LEGACY)
            if (karmaWarningMyKarmaText != null) {
                karmaWarningMyKarmaText!!.text = HtmlCompat.fromHtml(s(R.string.your_karma_is, SpacesApp.getInstance().user?.karma), HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
            karmaWarningContainer?.visibility = View.VISIBLE
        } else {
            karmaWarningContainer?.visibility = View.GONE
        }

        // An adult channel forces the adult checkbox on and disables it.
        if (channel.adult) {
            adultOnlyView?.isChecked = true
            adultOnlyView?.isEnabled = false
        }

        // The search button turns into a remove button that calls deleteChannel.
        channelSearchButton?.setImageDrawable(d(R.drawable.ic_remove))
        if (channelSearchButton != null) {
            channelSearchButton!!.setOnClickListener { deleteChannel() }
        }

        currentChannel = channel
        needDeleteChannel = false
    }

    /**
     * Empties the search field, turns the button back into an inert search icon, and marks the
     * channel for removal so fullTopicParams sends that flag.
     */
    private fun deleteChannel() {
        // The empty text makes the search watcher hide the results list.
        channelSearchForm?.setText("")
        channelSearchButton?.setImageDrawable(d(R.drawable.ic_search))
        channelSearchButton?.setOnClickListener { }
        karmaWarningContainer?.visibility = View.GONE
        channelsError?.visibility = View.GONE
        currentChannel = null
        needDeleteChannel = true
    }

    private val defaultDirId: Int
        get() = -2

    /**
     * Rebuilt on every read, so it always reflects the current views. Tags are collected by
     * walking myTagsContainer two levels down: each row is a group of checkboxes and every checked
     * box contributes its view id, which createView set to the tag's outerId.
     */
    private val fullTopicParams: TopicCreateParams
        get() {
            val access = ApiParams()
            fullAccessView?.fillParams(access)
            fullCommentAccessView?.fillParams(access)
            val tags = ArrayList<Int>()
            val myTags = myTagsContainer
            if (myTags != null) {
                for (j in 0 until myTags.childCount) {
                    val group = myTags.getChildAt(j) as? ViewGroup
                    if (group != null) {
                        for (i in 0 until group.childCount) {
                            val checkBox = group.getChildAt(i) as? AppCompatCheckBox
                            if (checkBox != null && checkBox.isChecked) {
                                tags.add(checkBox.id)
                            }
                        }
                    }
                }
            }
            // The first PostponeParams argument is true when the delayed post container is missing
            // or hidden; the date and time fields are passed either way. A missing channel gives
            // id 0.
            return TopicCreateParams(diaryHeaderView?.text.toString(), fullBodyView?.text.toString(), attachmentsContainer?.attachments
                    ?: ArrayList(),
                    access, pollId, ownerParams,
                    TopicCreateParams.PostponeParams(!(delayedPostContainer != null && delayedPostContainer!!.visibility == View.VISIBLE), year, month, day, hour, minute),
                    adultOnlyView?.isChecked ?: false, fromCommView?.isChecked ?: false, needDeleteChannel, tagsView?.text.toString(), tags, currentChannel?.outerId ?: 0)
        }

    private var mUploader: Uploader? = null

    /**
     * Created on first use with the activity and the attachment cap; onCreateDialog reads it early
     * so it exists before results come back. requireActivity throws if the fragment is not
     * attached.
     */
    private val uploader: Uploader
        get() {
            if (mUploader == null) {
                mUploader = Uploader(requireActivity(), this, MAX_ATTACHMENTS)
            }
            return mUploader!!
        }

    /**
     * Replaces the current selection of the full body with text and selects the inserted text, or
     * puts the caret after it when nothing was selected. Example: body "abcd" with selection 1..3
     * and text "[pic=5]" gives "a[pic=5]d" with 1..8 selected. setText also fires this fragment's
     * text watcher with the whole body as the changed range.
     */
    private fun insertText(text: String) {
        if (fullBodyView != null) {
            val start = fullBodyView!!.selectionStart
            val end = fullBodyView!!.selectionEnd
            val sourceNote = StringBuilder(fullBodyView!!.text.toString())
            sourceNote.replace(start, end, text)
            fullBodyView!!.setText(sourceNote)
            if (start != end) {
                fullBodyView!!.setSelection(start, text.length + start)
            } else {
                fullBodyView!!.setSelection(start + text.length)
            }
        }
    }

    /**
     * Handles the IME search key on the channel field by dropping focus and hiding the keyboard;
     * searching itself happens in the field's text watcher.
     */
    private fun searchButtonAction(query: String) {
        channelSearchForm?.clearFocus()
        hideKeyboard(channelSearchForm)
    }

    // Links outside of the site are loaded as attachments
    private fun urlAttachProcess(possibleURL: String) {
        // A URL already loading or loaded is skipped, so a repeat paste does not load it twice.
        if (loadedLinks.contains(possibleURL)) {
            return
        }
        if (URLUtil.isValidUrl(possibleURL)) {
            val uri = Uri.parse(possibleURL)
            // Links the app counts as its own are left as text; only other valid URLs are fetched.
            if (!isOurLink(uri) && !isOurAnotherLink(uri)) {
                // In the callback the link is recorded, this fragment starts listening for the
                // answer, a placeholder is shown, and the listener is dropped after ten seconds if
                // no answer arrives.
                FilesController.fileByLink(possibleURL, 9, 11) {
                    loadedLinks.add(possibleURL)
                    Observation.getInstance().addListener(this, Observation.FILE_BY_LINK_ANSWER)
                    attachmentsContainer?.addDummy()
                    bodyView?.postDelayed(observationOffRunnable, 10 * 1000L)
                }
            }
        }
    }

    override fun afterTextChanged(s: Editable) {}
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    /**
     * Builds the dialog around createView's layout. It cannot be cancelled by back or outside
     * touch, so it closes through the create, edit or delete callbacks that call dismiss.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)
        // Colour picked in another dialog is handed to the format panel; the type defaults to 1
        // when absent.
        parentFragmentManager.setFragmentResultListener("chooseColor", this) { _: String, result: Bundle ->
            val color = result.getString("color")
            if (color != null) {
                formatPanel?.setColor(color, result.getInt("type", 1))
            }
        }
        uploader
        val topicBuilder = AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog).setTitle(s(R.string.new_diary_topic))
        val mainView = createView(LayoutInflater.from(activity))
        val topicDialog = topicBuilder.setView(mainView).create()
        topicDialog.setCancelable(false)
        topicDialog.setCanceledOnTouchOutside(false)
        // A "URL load" result marks the next link answer for a body tag and then loads the URL
        // like a pasted link.
        setFragmentResultListener("URL load") { _: String, bundle: Bundle ->
            val url = bundle.getString("url", "")
            waitActiveAttachUpload = true
            runUI { urlAttachProcess(url) }
        }
        return topicDialog
    }

    /**
     * Builds a new popup on each read and needs shortAttachButton already set; createView reads it
     * once into mAttachPopup after setting that button.
     */
    private val attachPopup: PopupMenu?
        get() {
            val wrapper = ContextThemeWrapper(activity, R.style.PopupMenuWhite_Spaces)
            val popupMenu = PopupMenu(wrapper, shortAttachButton!!)
            popupMenu.menuInflater.inflate(R.menu.attach, popupMenu.menu)
            popupMenu.setOnMenuItemClickListener(this)
            return popupMenu
        }

    /**
     * Inflates the layout, wires every control, then either fills the form from topicModel or adds
     * the attachments handed in for a new topic. Because the fields set by setupAndShow are read
     * here, they must be in place before the dialog is created.
     */
    fun createView(inflater: LayoutInflater): View {
        val v: View = inflater.inflate(R.layout.create_diary_topic_fragment, null, false)
        shortContainer = v.findViewById(R.id.short_container)
        val shortAccessButton = v.findViewById<ButtonView>(R.id.short_access)
        // The short access button is bound to accessSettingsModel with the "_0_9" suffix; the
        // short send reads the model with the same suffix.
        AccessFragment.transformToAccessButton(shortAccessButton, 0, "_0_9", accessSettingsModel, true, true)
        this.shortAccessButton = shortAccessButton
        val shortAttachButton = v.findViewById<ButtonView>(R.id.short_attach)
        // mAttachPopup is assigned further down, after shortAttachButton exists.
        shortAttachButton.setOnClickListener { mAttachPopup?.show() }
        this.shortAttachButton = shortAttachButton
        val attachmentsContainer = AttachmentsContainer(context)
        attachmentsContainer.setOnListChangeListener(this)
        attachmentsContainer.max = MAX_ATTACHMENTS
        // When the container drops a placeholder the newest recorded link is forgotten, so pasting
        // that URL again starts a new load.
        attachmentsContainer.onDummyRemove = {
            if (loadedLinks.isNotEmpty()) {
                loadedLinks.removeLast()
            }
        }
        this.attachmentsContainer = attachmentsContainer
        val shortAttachContainer = v.findViewById<LinearLayout>(R.id.short_attaches_container)
        // The container starts in the short form; the full form button and edit mode move it to
        // the full area.
        shortAttachContainer.addView(this.attachmentsContainer)
        shortAttachmentsContainer = shortAttachContainer
        mAttachPopup = attachPopup
        buttonsContainer = v.findViewById(R.id.create_diary_full_buttons_container)
        val fullFormButton = v.findViewById<ButtonView>(R.id.full_button)
        // Switching to the full form carries over the container, the body text and the short
        // access choice.
        fullFormButton.setOnClickListener {
            shortContainer?.visibility = View.GONE
            fullContainer?.visibility = View.VISIBLE
            buttonsContainer?.visibility = View.VISIBLE
            this.attachmentsContainer?.let {
                deleteViewFromParent(it)
                fullAttachmentsContainer?.addView(it)
            }
            if (fullBodyView != null) {
                // This setText fires the text watcher on the whole body; URLs already in
                // loadedLinks are skipped there.
                fullBodyView!!.setText(bodyView?.text.toString())
            }
            if (fullAccessView != null) {
                fullAccessView!!.fill(s(R.string.who_see_record), listOf(0, 1, 2, 3, 4, 5),
                        accessSettingsModel.outerId, accessSettingsModel.password!!, accessSettingsModel.usersList!!)
            }
        }
        this.fullFormButton = fullFormButton
        val shortSendButton = v.findViewById<TextView>(R.id.short_send)
        // The short form posts with an empty header and only body, attachments, access and owner;
        // the error callback does nothing, so the dialog stays open on failure.
        shortSendButton.setOnClickListener { v1: View? ->
            val access = ApiParams()
            accessSettingsModel.fillParams(access, "_0_9")
            access.put("M_0_12", 0)
            DiaryController.create(TopicCreateParams("", bodyView?.text.toString(),
                    this.attachmentsContainer?.attachments ?: ArrayList(),
                    access, ownerParams = ownerParams), { onCreated(shortSendButton) }, { })
        }
        this.shortSendButton = shortSendButton
        val symbolCounter = v.findViewById<TextView>(R.id.diary_body_symbol_counter)
        val editText = v.findViewById<EditTextWithClearFocus>(R.id.diary_body)
        // Both editors are capped at 40000 symbols and hold their counters by weak reference; both
        // share this fragment's TextWatcher, so links pasted in either one are loaded.
        editText.maxSymbols = 40000
        editText.symbolCounter = WeakReference<TextView?>(symbolCounter)
        editText.addTextChangedListener(this)
        bodyView = editText
        fullContainer = v.findViewById(R.id.full_container)
        diaryHeaderView = v.findViewById(R.id.diary_header)
        val fullSymbolCounter = v.findViewById<TextView>(R.id.full_diary_body_symbol_counter)
        val fullEditText = v.findViewById<EditTextWithClearFocus>(R.id.full_diary_body)
        fullEditText.maxSymbols = 40000
        fullEditText.symbolCounter = WeakReference<TextView?>(fullSymbolCounter)
        fullEditText.addTextChangedListener(this)
        fullBodyView = fullEditText
        formatPanel = v.findViewById(R.id.body_format_panel)
        // The format panel edits the full body and may add attachments with the same cap and
        // directory id; its picks come back through fileUpload with "active_attach" set.
        formatPanel!!.setEditText(fullBodyView)
        formatPanel!!.allowAddAttaches(this, MAX_ATTACHMENTS, defaultDirId)
        photoAttachButton = v.findViewById(R.id.photo_attach)
        // Each attach button goes through onAttachClick, which recomputes how many files may still
        // be added.
        photoAttachButton!!.setOnClickListener { onAttachClick(R.id.picture) }
        videoAttachButton = v.findViewById(R.id.video_attach)
        videoAttachButton!!.setOnClickListener { onAttachClick(R.id.video) }
        musicAttachButton = v.findViewById(R.id.music_attach)
        musicAttachButton!!.setOnClickListener { onAttachClick(R.id.audio) }
        fileAttachButton = v.findViewById(R.id.file_attach)
        fileAttachButton!!.setOnClickListener { onAttachClick(R.id.file) }
        // Summary button shown once a poll exists; clicking it reopens the poll editor and hides
        // the summary.
        val createdPoll = v.findViewById<ButtonView>(R.id.created_poll)
        createdPoll.setTextColor(R.color.grey_to_black)
        createdPoll.showArrowDown()
        createdPoll.setOnClickListener {
            pollCreateView?.visibility = View.VISIBLE
            createdPoll.setTextColorUno(R.color.colorBlack)
            createdPollView?.visibility = View.GONE
        }
        createdPollView = createdPoll
        val pollCreate = v.findViewById<PollCreateView>(R.id.poll_create)
        // On cancel the summary returns if a poll already exists (pollId above 0); otherwise the
        // attach button goes back to grey.
        pollCreate.onCancel = {
            runUI {
                pollCreateView?.visibility = View.GONE
                if (pollId > 0) {
                    createdPollView?.visibility = View.VISIBLE
                } else {
                    pollAttachButton?.setTextColorUno(R.color.grey_icon)
                }
            }
        }
        // A created poll stores its id for fullTopicParams, hides the editor and the attach
        // button, and shows the summary with the returned text.
        pollCreate.onCreate = { poll: Int, att: String, model: PollModel? ->
            runUI {
                pollId = poll
                pollCreateView?.visibility = View.GONE
                pollAttachButton?.visibility = View.GONE
                createdPollView?.text = HtmlCompat.fromHtml(s(R.string.poll_is, att), HtmlCompat.FROM_HTML_MODE_LEGACY)
                createdPollView?.visibility = View.VISIBLE
            }
        }
        pollCreateView = pollCreate
        val pollAttach = v.findViewById<ButtonView>(R.id.poll_attach)
        // Toggles the poll editor and colours the button black while it is open.
        pollAttach.setOnClickListener {
            if (pollCreateView?.visibility == View.VISIBLE) {
                pollCreateView?.visibility = View.GONE
                pollAttach.setTextColorUno(R.color.grey_icon)
            } else {
                pollCreateView?.visibility = View.VISIBLE
                pollAttach.setTextColorUno(R.color.colorBlack)
            }
        }
        pollAttachButton = pollAttach
        delayedPostContainer = v.findViewById(R.id.delayed_post_container)
        val datePicker = v.findViewById<ButtonView>(R.id.delayed_date_picker)
        datePicker.setTextColorUno(R.color.link)
        datePicker.showArrowDown()
        // The delayed post date and time default to the current moment, shown in readable form on
        // the picker buttons.
        var calendar = Calendar.getInstance()
        year = calendar[Calendar.YEAR]
        month = calendar[Calendar.MONTH]
        day = calendar[Calendar.DATE]
        datePicker.text = peopleDate(year, month, day)
        datePicker.setOnClickListener {
            val activity = activity
            if (activity != null) {
                // The picker gets this fragment as listener, so a chosen date arrives in
                // onDateSet.
                DatePickerFragment(this@CreateDiaryTopicFragment).show(activity.supportFragmentManager, "datePicker")
            }
        }
        delayedPostDatePicker = datePicker
        val timePicker = v.findViewById<ButtonView>(R.id.delayed_time_picker)
        timePicker.setTextColorUno(R.color.link)
        timePicker.showArrowDown()
        calendar = Calendar.getInstance()
        hour = calendar[Calendar.HOUR_OF_DAY]
        minute = calendar[Calendar.MINUTE]
        timePicker.text = peopleTime(hour, minute)
        timePicker.setOnClickListener {
            val activity = activity
            if (activity != null) {
                TimePickerFragment(this@CreateDiaryTopicFragment).show(activity.supportFragmentManager, "timePicker")
            }
        }
        delayedPostTimePicker = timePicker
        val delayedPost = v.findViewById<ButtonView>(R.id.delayed_post)
        // The container's visibility is what fullTopicParams reads to decide whether the post is
        // delayed.
        delayedPost.setOnClickListener {
            if (delayedPostContainer?.visibility == View.VISIBLE) {
                delayedPostContainer?.visibility = View.GONE
                delayedPost.setTextColorUno(R.color.grey_icon)
            } else {
                delayedPostContainer?.visibility = View.VISIBLE
                delayedPost.setTextColorUno(R.color.colorBlack)
            }
        }
        delayedPostButton = delayedPost
        fullAttachmentsContainer = v.findViewById(R.id.full_attaches_container)
        val fullAccessView = v.findViewById<AccessView>(R.id.full_access)
        // The suffix is "_<topic id>_<topic type>", which for a new topic is "_0_" followed by the
        // DIARY_TOPIC constant.
        fullAccessView.postfix = "_" + (topicModel?.outerId ?: 0) + "_" + (if (topicModel != null) topicModel!!.type else ObjectConst.TYPE.DIARY_TOPIC)
        fullAccessView.fragmentManager = WeakReference(childFragmentManager)
        fullAccessView.fill(s(R.string.who_see_record), listOf(0, 1, 2, 3, 4, 5))
        this.fullAccessView = fullAccessView
        val fullCommentAccessView = v.findViewById<AccessView>(R.id.full_comment_access)
        fullCommentAccessView.fragmentManager = WeakReference(childFragmentManager)
        // Community and birthday topics have their own comment access options
        if (ownerParams?.isComm == true || (topicModel != null && topicModel!!.type == ObjectConst.TYPE.DIARY_COMM_TOPIC)) {
            // The comment access suffix and option list depend on whether the owner is a community
            // or the edited topic is a community topic.
            fullCommentAccessView.postfix = "_" + (if (topicModel != null) topicModel!!.outerId else 0) + "_48"
            fullCommentAccessView.fill(s(R.string.who_can_comment), listOf(0, 6, 7, 8))
        } else {
            fullCommentAccessView.postfix = "_" + (if (topicModel != null) topicModel!!.outerId else 0) + "_12"
            fullCommentAccessView.fill(s(R.string.who_can_comment), listOf(0, 1, 2, 3))
        }
        this.fullCommentAccessView = fullCommentAccessView
        val adultOnly = v.findViewById<AppCompatCheckBox>(R.id.adult_only)
        val adultOnlyText = s(R.string.adult_only) + " " + s(R.string.adult_only_number)
        val spannableAdultOnlyText: Spannable = SpannableString(adultOnlyText)
        // Only the second string is coloured: the span starts after the first string and its space
        // and covers the second string's length, e.g. with lengths 10 and 3 it covers indices 11
        // to 14.
        spannableAdultOnlyText.setSpan(ForegroundColorSpan(c(R.color.red_delete)), s(R.string.adult_only).length + 1, s(R.string.adult_only).length + 1 + s(R.string.adult_only_number).length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        adultOnly.text = spannableAdultOnlyText
        adultOnly.setPadding(dpToPx(6), dpToPx(8), 0, dpToPx(8))
        adultOnly.gravity = Gravity.CENTER_VERTICAL
        adultOnly.setTextSize(TypedValue.COMPLEX_UNIT_PX, dim(R.dimen.main_text_size).toFloat())
        adultOnly.setTextColor(ContextCompat.getColorStateList(SpacesApp.getInstance(), R.color.reason_radio))
        adultOnly.setButtonDrawable(R.drawable.checkbox_standard)
        adultOnlyView = adultOnly
        fromCommContainer = v.findViewById(R.id.from_comm_container)
        val fromComm = v.findViewById<AppCompatCheckBox>(R.id.from_comm)
        fromComm.setPadding(dpToPx(6), dpToPx(8), 0, dpToPx(8))
        fromComm.gravity = Gravity.CENTER_VERTICAL
        fromComm.setTextSize(TypedValue.COMPLEX_UNIT_PX, dim(R.dimen.main_text_size).toFloat())
        fromComm.setTextColor(ContextCompat.getColorStateList(SpacesApp.getInstance(), R.color.reason_radio))
        fromComm.setButtonDrawable(R.drawable.checkbox_standard)
        fromCommView = fromComm
        karmaWarningContainer = v.findViewById(R.id.karma_warning_container)
        karmaWarningText = v.findViewById(R.id.karma_warning_text)
        karmaWarningMyKarmaText = v.findViewById(R.id.karma_warning_my_karma_text)
        val karmaInfo = v.findViewById<AppCompatImageView>(R.id.karma_info)
        // The icon is read from the app's assets; use closes the stream after decoding.
        karmaInfo.setImageDrawable(SpacesApp.getInstance().assets.open("question_circle.png").use { Drawable.createFromStream(it, null) })
        karmaInfo.setOnClickListener { v1: View? -> RulesFragment.setupAndShow(null, null, RulesFragment.TYPE.KARMA) }
        this.karmaInfo = karmaInfo
        channelsContainer = v.findViewById(R.id.channels_container)
        channelsError = v.findViewById(R.id.channels_error)
        val chooseChannelFromList = v.findViewById<TextView>(R.id.choose_channel_from_list)
        chooseChannelFromList.setOnClickListener {
            // A channel picked from the full list goes through chooseChannel with the karma
            // warning shown.
            ChannelsFragment.setupAndShow { channel: ChannelForAddModel -> chooseChannel(channel) }
        }
        this.chooseChannelFromList = chooseChannelFromList
        val searchFormContainer = v.findViewById<LinearLayout>(R.id.search_form_container)
        @SuppressLint("InflateParams") val searchFormView = layoutInflater.inflate(R.layout.search_form, null, false)
        val searchForm = searchFormView.findViewById<AutoCompleteViewWithClearFocus>(R.id.search)
        searchForm.background = SpacDrawableUtils.getAroundBackground(R.color.sidebar_bg_search_stroke_light, R.color.colorWhite)
        searchForm.setTextColor(c(R.color.colorBlack))
        searchForm.hint = s(R.string.enter_channel_name)
        // A non-empty query searches channels unless noSearch is set; an empty query, or the one
        // change after chooseChannel, clears noSearch and hides the results.
        searchForm.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!TextUtils.isEmpty(s) && !noSearch) {
                    DiaryController.searchChannels(s.toString(), false) { models: ArrayList<ChannelForAddModel>? -> onChannelsFound(models) }
                } else {
                    noSearch = false
                    searchChannelsContainer?.visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        // The IME search key is handled by onEditorAction.
        searchForm.setOnEditorActionListener(this)
        channelSearchForm = searchForm
        channelSearchButton = searchFormView.findViewById(R.id.search_button)
        searchFormContainer.addView(searchFormView)
        searchChannelsContainer = v.findViewById(R.id.search_channels_container)
        val subscrList = v.findViewById<FlexboxLayout>(R.id.subscr_list)
        subscrList.flexWrap = FlexWrap.WRAP
        // Subscribed channels are listed with a comma after every name but the last, e.g. three
        // channels show "A, ", "B, " and "C".
        if (channels != null && channels!!.isNotEmpty()) {
            var i = 0
            for (model in channels!!) {
                val channel = TextView(subscrList.context)
                channel.setTextColor(c(R.color.link))
                channel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dim(R.dimen.main_text_size).toFloat())
                channel.text = if (i < channels!!.size - 1) model.name + ", " else model.name
                channel.setOnClickListener { chooseChannel(model) }
                subscrList.addView(channel)
                i++
            }
            subscrList.visibility = View.VISIBLE
        } else {
            subscrList.visibility = View.GONE
        }
        subscrsContainer = subscrList
        tagsContainer = v.findViewById(R.id.tags_container)
        tagsView = v.findViewById(R.id.tags_separated)
        val myTags = v.findViewById<LinearLayout>(R.id.my_tags_container)
        // Each inner list becomes a wrapping row of checkboxes; a box's id is its tag's outerId
        // and its checked state comes from the model, which is what fullTopicParams reads back.
        if (tags != null && tags!!.isNotEmpty()) {
            for (models in tags!!) {
                val wrap = FlexboxLayout(myTags.context)
                wrap.flexWrap = FlexWrap.WRAP
                wrap.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                var k = 0
                for (model in models) {
                    val tag = AppCompatCheckBox(myTags.context)
                    tag.setTextColor(ContextCompat.getColorStateList(SpacesApp.getInstance(), R.color.reason_radio))
                    tag.setTextSize(TypedValue.COMPLEX_UNIT_PX, dim(R.dimen.main_text_size).toFloat())
                    tag.setButtonDrawable(R.drawable.checkbox_standard)
                    tag.setPadding(dpToPx(6), dpToPx(8), 0, dpToPx(8))
                    tag.gravity = Gravity.CENTER_VERTICAL
                    tag.text = processText(if (k < models.size - 1) model.name + " " else model.name)
                    tag.id = model.outerId
                    tag.isChecked = model.checked
                    wrap.addView(tag)
                    k++
                }
                myTags.addView(wrap)
            }
            myTags.visibility = View.VISIBLE
        } else {
            myTags.visibility = View.GONE
        }
        myTagsContainer = myTags
        val saveButton = v.findViewById<ButtonView>(R.id.create_button)
        saveButton.background = SpacDrawableUtils.getBackgroundListWithInsets(R.color.textarea_border, R.color.colorWhite, R.color.btn_mail_links_pressed, 0, 0, 1, 0)
        saveButton.setTextColor(R.color.button_view)
        // Edit mode sends the full params to DiaryController.edit, otherwise to create; in both
        // cases the params are read at click time and errors are ignored.
        saveButton.setOnClickListener {
            if (topicModel != null) {
                DiaryController.edit(topicModel!!.outerId, fullTopicParams, { onEdited() }, { })
            } else {
                DiaryController.create(fullTopicParams, { onCreated(saveButton) }, { })
            }
        }
        this.saveButton = saveButton
        previewContainer = v.findViewById(R.id.preview_container)
        val previewButton = v.findViewById<ButtonView>(R.id.preview_button)
        previewButton.background = SpacDrawableUtils.getBackgroundListWithInsets(R.color.textarea_border, R.color.colorWhite, R.color.btn_mail_links_pressed, 0, 0, 0, 0)
        previewButton.setTextColor(R.color.button_view_gray)
        // A preview needs body text or at least one attachment; clicks are ignored while a request
        // is in flight, and a second click while previewing switches back to the form.
        previewButton.setOnClickListener {
            if (TextUtils.isEmpty(fullBodyView?.text.toString())
                    && (this.attachmentsContainer?.attachments ?: ArrayList()).isEmpty()) {
                SpacesApp.getInstance().showToast(R.string.diary_fill_body_please, Toast.LENGTH_SHORT)
                return@setOnClickListener

            }
            if (previewModeTransfer) {
                return@setOnClickListener
            }
            if (previewMode) {
                previewButton.setIcon(R.drawable.ic_eye)
                previewButton.text = s(R.string.text_preview)
                previewContainer?.visibility = View.GONE
                fullContainer?.visibility = View.VISIBLE
                previewMode = false
            } else {
                previewModeTransfer = true
                // The in-flight flag is set first; PreviewLambda gets the button and this
                // fragment, and onPreviewFailed clears the flag on failure.
                DiaryController.topicPreview(topicModel?.outerId ?: 0, fullTopicParams, PreviewLambda(previewButton, this), { onPreviewFailed() })
            }
        }
        this.previewButton = previewButton
        val deleteButton = v.findViewById<ButtonView>(R.id.delete_button)
        deleteButton.setTextColor(R.color.red_to_black)
        this.deleteButton = deleteButton
        // Community topics skip the short form, hide the record access view and tag area, and show
        // the from-community checkbox.
        if (ownerParams?.isComm == true || topicModel?.type == ObjectConst.TYPE.DIARY_COMM_TOPIC) {
            shortContainer?.visibility = View.GONE
            fullContainer?.visibility = View.VISIBLE
            buttonsContainer?.visibility = View.VISIBLE
            fullAccessView.visibility = View.GONE
            fromCommContainer?.visibility = View.VISIBLE
            tagsContainer?.visibility = View.GONE
        }
        // Edit mode opens the full form directly and fills every control from topicModel; it runs
        // after the community block, so both may apply.
        if (topicModel != null) {
            saveButton.setIcon(R.drawable.ic_ok)
            saveButton.text = s(R.string.save)
            shortContainer?.visibility = View.GONE
            fullContainer?.visibility = View.VISIBLE
            buttonsContainer?.visibility = View.VISIBLE
            this.attachmentsContainer?.let {
                deleteViewFromParent(it)
                fullAttachmentsContainer?.addView(it)
            }
            diaryHeaderView?.setText(topicModel!!.getHeader())
            fullBodyView?.setText(topicModel!!.getSubject())
            val accessSettings = topicModel!!.accessSettings
            if (accessSettings != null) {
                fullAccessView.fill(s(R.string.who_see_record), listOf(0, 1, 2, 3, 4, 5),
                        accessSettings.outerId, accessSettings.password
                        ?: "", accessSettings.usersList ?: ArrayList())
            }
            val commentAccessSettings = topicModel!!.commentAccessSettings
            if (commentAccessSettings != null) {
                if (ownerParams?.isComm == true || topicModel?.type == ObjectConst.TYPE.DIARY_COMM_TOPIC) {
                    fullCommentAccessView.fill(s(R.string.who_can_comment), listOf(0, 6, 7, 8),
                            commentAccessSettings.outerId, commentAccessSettings.password
                            ?: "", commentAccessSettings.usersList ?: ArrayList())
                } else {
                    fullCommentAccessView.fill(s(R.string.who_can_comment), listOf(0, 1, 2, 3),
                            commentAccessSettings.outerId, commentAccessSettings.password
                            ?: "", commentAccessSettings.usersList ?: ArrayList())
                }
            }
            adultOnlyView?.isChecked = topicModel!!.adult
            fromCommView?.isChecked = topicModel!!.fromComm
            if (topicModel!!.channel != null) {
                // The channel is restored with choosen set, which skips the karma warning.
                chooseChannel(topicModel!!.channel!!, true)
            }
            val poll = topicModel!!.poll
            // An existing poll fills the editor and shows only its summary; otherwise the poll
            // editor is bound to this topic's id and type.
            if (poll != null) {
                pollCreateView?.fillWithPoll(poll)
                pollCreateView?.visibility = View.GONE
                pollAttachButton?.visibility = View.GONE
                createdPollView?.text = HtmlCompat.fromHtml(s(R.string.poll_is, poll.description), HtmlCompat.FROM_HTML_MODE_LEGACY)
                createdPollView?.visibility = View.VISIBLE
                pollId = poll.outerId
            } else {
                pollCreateView?.setObject(topicModel!!.outerId, topicModel!!.type)
            }
            for (tileAttach in topicModel!!.tileAttaches!!) {
                addAttachment(tileAttach)
            }
            for (otherAttach in topicModel!!.otherAttaches!!) {
                addAttachment(otherAttach)
            }
            // Only a postponed topic gets its stored date and time back; for other topics the
            // delayed post button is hidden.
            if (topicModel!!.postponed) {
                year = topicModel!!.ctimeYear
                month = topicModel!!.ctimeMonth
                day = topicModel!!.ctimeDay
                hour = topicModel!!.ctimeHour
                minute = topicModel!!.ctimeMinute
                delayedPostDatePicker?.text = peopleDate(year, month, day)
                delayedPostTimePicker?.text = peopleTime(hour, minute)
                delayedPostContainer?.visibility = View.VISIBLE
            } else {
                delayedPostButton?.visibility = View.GONE
            }
            deleteButton.visibility = View.VISIBLE
            // Deletion asks for confirmation first and closes the dialog once DiaryController
            // reports it done.
            deleteButton.setOnClickListenerWithChoice(s(R.string.diary_topic_delete_sure), View.OnClickListener { DiaryController.delete(topicModel!!.outerId) { onDeleted() } })
        } else {
            // A new topic binds the poll editor to id 0 and the given object type, or DIARY_TOPIC
            // when none was given.
            pollCreateView?.setObject(0, objectType ?: ObjectConst.TYPE.DIARY_TOPIC)
            for (tileAttach in tileAttaches) {
                addAttachment(tileAttach)
            }
            for (otherAttach in otherAttaches) {
                addAttachment(otherAttach)
            }
        }
        return v
    }

    /**
     * Sets the uploader's limit to the slots left, e.g. with 7 attachments the limit is 20 - 7 =
     * 13, then opens the chosen picker.
     */
    private fun onAttachClick(menuId: Int) {
        val count = attachmentsContainer?.attachments?.size ?: 0
        val limit = MAX_ATTACHMENTS - count
        uploader.setLimit(limit)
        uploader.onMenuItemClick(menuId, defaultDirId)
    }

    /**
     * Hides the keyboard through the clicked view before closing.
     */
    private fun onCreated(view: View) {
        hideKeyboard(view)
        dismiss()
    }

    private fun onEdited() {
        dismiss()
    }

    /**
     * Clears the in-flight flag so the preview button works again.
     */
    private fun onPreviewFailed() {
        previewModeTransfer = false
    }

    private fun onDeleted() {
        dismiss()
    }

    /**
     * Replaces the search results with one clickable name per channel; a null or empty result
     * hides the list.
     */
    private fun onChannelsFound(channels: ArrayList<ChannelForAddModel>?) {
        val container = searchChannelsContainer ?: return
        container.removeAllViews()
        if (channels != null && channels.isNotEmpty()) {
            for (model in channels) {
                val channel = TextView(container.context)
                channel.setTextColor(c(R.color.link))
                channel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dim(R.dimen.main_text_size).toFloat())
                channel.text = model.name
                channel.setOnClickListener { chooseChannel(model) }
                container.addView(channel)
            }
            container.visibility = View.VISIBLE
        } else {
            container.visibility = View.GONE
        }
    }

    /**
     * The first value is the loaded attachment or null. The placeholder is removed either way, a
     * non-null model is tied to the newest link and maybe tagged in the body, and the listener and
     * its timeout are both dropped so one answer is handled once.
     */
    override fun onAction(action: Int, vararg values: Any?) {
        if (action == Observation.FILE_BY_LINK_ANSWER) {
            val model = values[0] as AttachModel?
            runUI {
                attachmentsContainer?.removeDummy()
                if (model != null) {
                    addAttachment(model, true)
                    if (waitActiveAttachUpload) {
                        waitActiveAttachUpload = false
                        insertText(attachTag(model))
                    }
                }
                Observation.getInstance().removeListener(this, Observation.FILE_BY_LINK_ANSWER)
                bodyView?.removeCallbacks(observationOffRunnable)
            }
        }
    }

    /**
     * Forgets the link behind a deleted attachment so the same URL can load again, and removes
     * every copy of its tag from the full body.
     */
    override fun onAttachDelete(attachment: AttachModel) {
        val link = attachmentToLink[attachment.type.toString() + " " + attachment.outerId]
        if (link != null) {
            loadedLinks.remove(link)
            attachmentToLink.remove(attachment.type.toString() + " " + attachment.outerId)
        }
        fullBodyView?.let { it.setText(it.text.toString().replace(attachTag(attachment), "")) }
    }

    /**
     * Attach buttons stay visible only while the container can take more files, and both
     * attachment areas are shown only when the count is above 0.
     */
    override fun onCountChange(count: Int) {
        runUI {
            shortAttachButton?.visibility = if (attachmentsContainer != null && attachmentsContainer!!.canAttach()) View.VISIBLE else View.GONE
            fileAttachButton?.visibility = if (attachmentsContainer != null && attachmentsContainer!!.canAttach()) View.VISIBLE else View.GONE
            musicAttachButton?.visibility = if (attachmentsContainer != null && attachmentsContainer!!.canAttach()) View.VISIBLE else View.GONE
            photoAttachButton?.visibility = if (attachmentsContainer != null && attachmentsContainer!!.canAttach()) View.VISIBLE else View.GONE
            videoAttachButton?.visibility = if (attachmentsContainer != null && attachmentsContainer!!.canAttach()) View.VISIBLE else View.GONE
            fullAttachmentsContainer?.visibility = if (count > 0) View.VISIBLE else View.GONE
            shortAttachmentsContainer?.visibility = if (count > 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * month arrives zero-based from the picker, matching the format used by peopleDate and the
     * fields.
     */
    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        this.year = year
        this.month = month
        this.day = day
        delayedPostDatePicker?.text = peopleDate(year, month, day)
    }

    /**
     * Runs the caller's callback when the fragment is destroyed, after any of the closing paths.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (onViewCreatedAction != null) {
            onViewCreatedAction!!.invoke()
        }
    }

    /**
     * Only the IME search action is consumed; other actions return false and keep their default
     * handling.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchButtonAction(v?.text.toString())
            return true
        }
        return false
    }

    override fun onFailed(attach: AttachModel?, exception: Exception) {
        uploader.alertError(activity, exception)
    }

    /**
     * Refreshes the slot limit as onAttachClick does; items the uploader does not handle fall back
     * to onOptionsItemSelected.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val count = attachmentsContainer?.attachments?.size ?: 0
        val limit = MAX_ATTACHMENTS - count
        uploader.setLimit(limit)
        return uploader.onMenuItemClick(item, defaultDirId) || super.onOptionsItemSelected(item)
    }

    override fun onProgress(attach: AttachModel?, progress: Int, total: Int) {}

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Permission results matter only once the uploader exists, since only it asked for them.
        if (mUploader != null) {
            mUploader!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Only the inserted range is checked, e.g. a 20-character paste at position 5 passes
     * subSequence(5, 25); a link typed one character at a time is never checked whole.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        urlAttachProcess(s.subSequence(start, start + count).toString())
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        hour = hourOfDay
        this.minute = minute
        delayedPostTimePicker?.text = peopleTime(hourOfDay, minute)
    }

    /**
     * The attachment's edit view gets the uploader before it is added; an active attachment with a
     * real outerId also gets its tag inserted at the body's cursor.
     */
    override fun onUploaded(attachment: AttachModel, activeAttach: Boolean) {
        runUI {
            attachment.editView.setUploader(uploader)
            addAttachment(attachment)
            if (attachment.outerId != -1 && activeAttach) {
                insertText(attachTag(attachment))
            }
        }
    }

    /**
     * Date picker for the delayed post; the chosen date goes to the listener passed in.
     */
    class DatePickerFragment(val listener: DatePickerDialog.OnDateSetListener? = null) : DialogFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Recreated by the system (a rotation, a restored process), the dialog has lost its
            // listener, held in fields: it closes, and the user opens it again.
            if (savedInstanceState != null) {
                showsDialog = false
                dismiss()
            }
        }

        /**
         * Allows dates from now up to one year ahead, starting on today.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val c = Calendar.getInstance()
            val year = c[Calendar.YEAR]
            val month = c[Calendar.MONTH]
            val day = c[Calendar.DAY_OF_MONTH]
            val dpd = DatePickerDialog(requireContext(), listener, year, month, day)
            dpd.datePicker.minDate = c.timeInMillis
            c.add(Calendar.YEAR, 1)
            dpd.datePicker.maxDate = c.timeInMillis
            return dpd
        }
    }

    /**
     * Time picker for the delayed post; the chosen time goes to the listener passed in.
     */
    class TimePickerFragment(val listener: TimePickerDialog.OnTimeSetListener? = null) : DialogFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Recreated by the system (a rotation, a restored process), the dialog has lost its
            // listener, held in fields: it closes, and the user opens it again.
            if (savedInstanceState != null) {
                showsDialog = false
                dismiss()
            }
        }

        /**
         * Opens at the current time, in 24-hour form when the device uses it; no range is set.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val c = Calendar.getInstance()
            val hour = c[Calendar.HOUR_OF_DAY]
            val minute = c[Calendar.MINUTE]
            return TimePickerDialog(activity, listener, hour, minute, DateFormat.is24HourFormat(activity))
        }
    }

    companion object {
        /**
         * Cap on attachments, shared by the uploader, the container and the format panel.
         */
        const val MAX_ATTACHMENTS = 20

        @JvmStatic
        fun setupAndShow(objectType: Int, ownerParams: TopicCreateParams.OwnerParams? = null, channels: ArrayList<ChannelForAddModel>, tags: ArrayList<ArrayList<TagModel>>, tileAttaches: ArrayList<AttachModel>, otherAttaches: ArrayList<AttachModel>, onViewCreatedAction: (() -> Unit)? = null) {
            SpacesApp.getInstance().currentActivity?.run {
                val fragment = CreateDiaryTopicFragment()
                fragment.channels = channels
                fragment.tags = tags
                fragment.objectType = objectType
                fragment.ownerParams = ownerParams
                fragment.tileAttaches = tileAttaches
                fragment.otherAttaches = otherAttaches
                fragment.onViewCreatedAction = onViewCreatedAction
                fragment.show(supportFragmentManager, CreateDiaryTopicFragment::class.java.name)
            }
        }

        @JvmStatic
        fun setupAndShow(topicId: Int, ownerParams: TopicCreateParams.OwnerParams? = null) {
            DiaryController.getTopicForEdit(topicId) { model: DiaryTopicForEditModel? -> showForEdit(model, ownerParams) }
        }

        /**
         * Shows the dialog only when a current activity exists at the time the topic loads.
         */
        private fun showForEdit(model: DiaryTopicForEditModel?, ownerParams: TopicCreateParams.OwnerParams?) {
            val fragment = CreateDiaryTopicFragment()
            fragment.topicModel = model
            fragment.ownerParams = ownerParams
            val currentActivity = SpacesApp.getInstance().currentActivity
            if (currentActivity != null) {
                fragment.show(currentActivity.supportFragmentManager, CreateDiaryTopicFragment::class.java.name)
            }
        }
    }
}
