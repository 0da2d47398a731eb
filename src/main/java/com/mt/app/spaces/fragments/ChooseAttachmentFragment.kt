/*
 * Bottom-sheet dialog for choosing attachments of one kind (picture, video, file or music) from a
 * nested MediaPickerFragment, from another source handed off to the receiver, or by loading a URL.
 * It reads its arguments in onCreateDialog, and onViewCreated then binds views, wires listeners
 * and calls selectAttachmentType, which swaps a fresh MediaPickerFragment into contentContainer
 * through loadMediaPickerForType. The picker's adapter reports selection changes back through the
 * MultiCheckListener callbacks, which switch between the select button and the bottom source
 * panel; pressing select hands the picker's items to the AttachmentReceiver and dismisses. URL
 * loading calls FilesController.fileByLink and takes its resulting model through an Observation
 * event, while Observation ids 89 and 90 update the avatar state used by the thumbnail button. The
 * sheet height is recomputed on show, on start and on every orientation change.
 */
package com.mt.app.spaces.fragments

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.URLUtil
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.FilePickAdapter
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.AnketaController
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.models.TextInputModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.TextInputView
import com.mt.app.spaces.views.containers.SpacTabLayout
import java.lang.ref.WeakReference

/**
 * The fragment implements every listener it registers with `this`: the adapter's selection and
 * camera-tile callbacks, the picker's error callback, the URL input's TextWatcher and the
 * Observation listener.
 */
class ChooseAttachmentFragment : BottomSheetDialogFragment(), FilePickAdapter.MultiCheckListener, FilePickAdapter.CameraTileClickListener, MediaPickerFragment.ErrorListener, TextWatcher, Observation.OnActionListener {

    /**
     * Taken from the "limit" argument, which falls back to -1 when the key is absent; it is passed
     * on to each picker, and onSelectionChanged hides the item count when it is 1.
     */
    private var limit: Int = 0
    /**
     * Uploader type from the "type" argument; any value above 0 fixes the initial tile and keeps
     * bottomPanel hidden for the sheet's lifetime, because hideSelectButton only restores the
     * panel when this is 0.
     */
    private var oneType: Int = 0
    /**
     * Label for the select button; null falls back to the "attach" string in both
     * onSelectionChanged and hideSelectButton.
     */
    private var chooseTitle: String? = null
    /**
     * Together with changeThumbnail, decides whether the avatar buttons appear at all; orientation
     * then decides which of each pair is shown.
     */
    private var deleteAvatar = false
    private var changeThumbnail = false
    /**
     * These three values are passed to AvatarThumbnailFragment; onAction replaces them when events
     * 90 and 89 arrive.
     */
    private var avatarImageUrl: String = ""
    private var avatarPreviewUrl: String = ""
    private var avatarArea: String = ""

    private var nestedScrollView: NestedScrollView? = null
    private var contentContainer: FrameLayout? = null
    private var emptyText: TextView? = null
    private var bottomPanel: LinearLayout? = null
    private var actionsContainer: LinearLayout? = null
    private var selectButton: ButtonView? = null
    private var fileSourceContainer: LinearLayout? = null
    private var btnMyFiles: ButtonView? = null
    private var btnFileSystem: ButtonView? = null
    private var btnLoadByLink: ButtonView? = null
    /**
     * Landscape counterpart of deleteAvatarButton: exactly one of the two is visible when
     * deleteAvatar is set, chosen by orientation.
     */
    private var btnDeleteAvatar: ButtonView? = null
    /**
     * Portrait delete-avatar button shown under the picker; its click handler matches that of
     * btnDeleteAvatar.
     */
    private var deleteAvatarButton: ButtonView? = null
    private var linkLoadInput: TextInputView? = null
    private var linkLoadButton: ButtonView? = null
    private var linkLoadContainer: ConstraintLayout? = null
    /**
     * Portrait thumbnail button; btnChangeThumbnail below is its landscape twin, with the same
     * click handler.
     */
    private var changeThumbnailButton: ButtonView? = null
    private var btnChangeThumbnail: ButtonView? = null
    /**
     * URLs whose load request returned through the first fileByLink callback; the load button
     * ignores them. Entries are never removed, so each URL can be requested once per fragment
     * instance.
     */
    private val loadedLinks: MutableList<String> = mutableListOf()

    private var attachGallery: LinearLayout? = null
    private var attachVideo: LinearLayout? = null
    private var attachFile: LinearLayout? = null
    private var attachAudio: LinearLayout? = null

    private var iconGallery: ImageView? = null
    private var iconVideo: ImageView? = null
    private var iconFile: ImageView? = null
    private var iconAudio: ImageView? = null

    private var textGallery: TextView? = null
    private var textVideo: TextView? = null
    private var textFile: TextView? = null
    private var textAudio: TextView? = null

    /**
     * Selected tile code: the tiles set 1006, 1008, 1007 and 1009, which fileTypeToUploaderType
     * maps to PICTURE, VIDEO, FILE and MUSIC. The default 1006 is the picture tile.
     */
    private var currentAttachmentType = 1006
    private var attachmentReceiver: AttachmentReceiver? = null
    private var tabsLayout: SpacTabLayout? = null

    private var comId: Long = 0
    private var talkId: Long = 0
    private var address: String = ""
    /**
     * Holds a TYPE value; starts at MY_FILES and is switched to COMM only when the sheet opens in
     * a community or address context.
     */
    private var currentTab: Int = 1
    /**
     * Items already chosen before the sheet opened; each picker receives only those whose upload
     * type matches its own.
     */
    private var startedChecked: ArrayList<BaseModel> = ArrayList()
    /**
     * Passed unchanged to FilesController.fileByLink.
     */
    private var objectType = 0

    /**
     * Специальный тип загрузки файла.
     * Передается в FilesController.fileByLink для правильной обработки загрузки по ссылке.
     */
    private var specialLoadFileType = 0

    /**
     * Arguments are read here because onCreateDialog runs before onCreateView, so setupViews and
     * selectAttachmentType see the final field values.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val bottomSheetDialog = dialog as BottomSheetDialog

        // The bottom sheet view exists only once the dialog is shown, so the first height
        // calculation waits for the show event.
        bottomSheetDialog.setOnShowListener {
            updateBottomSheetHeight(bottomSheetDialog)
        }

        if (arguments != null) {
            limit = requireArguments().getInt("limit", -1)
            comId = requireArguments().getLong("comm", 0)
            talkId = requireArguments().getLong("talk_id")
            address = requireArguments().getString("address", "")
            oneType = requireArguments().getInt("type")
            chooseTitle = requireArguments().getString("choose_button_title", null)
            deleteAvatar = requireArguments().getBoolean("delete_avatar", false)
            changeThumbnail = requireArguments().getBoolean("change_thumbnail", false)
            avatarImageUrl = requireArguments().getString("avatar_image_url", "")
            avatarPreviewUrl = requireArguments().getString("avatar_preview_url", "")
            avatarArea = requireArguments().getString("avatar_area", "")
            objectType = requireArguments().getInt("object_type", 0)
            specialLoadFileType = requireArguments().getInt("special_file_type", 0)

            if (requireArguments().containsKey("checked")) {
                // The !! throws if the key is present but holds no parcelable list.
                startedChecked = requireArguments().getParcelableArrayList<BaseModel>("checked")!!
                if (startedChecked.isNotEmpty()) {
                    // Only the first preselected item picks the starting tile; a non-AttachModel
                    // gives a null upload type, which maps to the picture tile 1006.
                    val element = startedChecked[0]
                    currentAttachmentType = uploaderTypeToFileType((element as? AttachModel)?.uploadType)
                }
            }

            // Runs after the preselection step, so an explicit type always overrides the type of
            // the checked items.
            if (oneType > 0) {
                currentAttachmentType = uploaderTypeToFileType(oneType)
            }
        }
        // Subscribes to the two avatar events handled in onAction; the file-by-link event is
        // subscribed separately, only after a link request.
        Observation.instance.addListener(this, 89)
        Observation.instance.addListener(this, 90)
        return bottomSheetDialog
    }

    /**
     * Обновляет высоту нижней панели в зависимости от ориентации и размеров экрана.
     */
    private fun updateBottomSheetHeight(dialog: Dialog? = null) {
        // Falls back to the fragment's own dialog when none is passed, and silently does nothing
        // if there is no BottomSheetDialog or no sheet view yet.
        val dialog = dialog as? BottomSheetDialog ?: (this.dialog as? BottomSheetDialog) ?: return
        val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) ?: return
        val behavior = BottomSheetBehavior.from(bottomSheet)
        activity?.let { activity ->
            val currentOrientation = resources.configuration.orientation
            val isPortrait = currentOrientation == Configuration.ORIENTATION_PORTRAIT
            // The decor height is 0 before layout and can still carry the old orientation just
            // after a rotation; both cases fall back to real display metrics. Example: in portrait
            // a 2000×1080 decor (width larger than height) is treated as stale.
            var screenHeight = activity.window.decorView.height
            if (screenHeight == 0 ||
                isPortrait && activity.window.decorView.width > screenHeight ||
                !isPortrait && activity.window.decorView.width < screenHeight) {
                val windowManager = context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                val realMetrics  = DisplayMetrics()
                // getRealMetrics fills realMetrics; without a WindowManager the resource display
                // metrics are copied instead.
                windowManager?.defaultDisplay?.getRealMetrics(realMetrics ) ?: run {
                    realMetrics .setTo(resources.displayMetrics)
                }
                screenHeight = realMetrics .heightPixels
            }
            // Portrait uses 65% and landscape 80% of the height: a 2000 px portrait screen gives
            // 1300 px, and a 1080 px landscape screen gives 864 px.
            val maxHeight = (screenHeight * (if (isPortrait) 0.65 else 0.8)).toInt()
            bottomSheet.layoutParams.height = maxHeight
            bottomSheet.requestLayout()
            // Peek height equals the sheet height, so the collapsed state set next shows the whole
            // sheet at maxHeight rather than a partial peek.
            behavior.peekHeight = maxHeight
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            // Replaces the default bottom-sheet background with a transparent color.
            bottomSheet.setBackgroundResource(R.color.transparent)
        }
    }

    /**
     * Обрабатывает изменение ориентации экрана — пересчитывает высоту нижней панели и видимость кнопок.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Deferred with post so the work runs after the configuration change has been dispatched;
        // if the decor size is still stale, updateBottomSheetHeight falls back to display metrics
        // anyway.
        this.view?.post {
            updateBottomSheetHeight(dialog)
            val isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
            val uploadType = fileTypeToUploaderType(currentAttachmentType)
            // Portrait shows the inline avatar buttons and URL input; landscape hides them and
            // shows the compact buttons in the source row instead. Link loading is offered only
            // when the current type is neither FILE nor MUSIC.
            deleteAvatarButton?.visibility = if (deleteAvatar && !isLandscape) View.VISIBLE else View.GONE
            changeThumbnailButton?.visibility = if (changeThumbnail && !isLandscape) View.VISIBLE else View.GONE
            linkLoadContainer?.visibility = if (!isLandscape && uploadType != ObjectConst.TYPE.FILE && uploadType != ObjectConst.TYPE.MUSIC) View.VISIBLE else View.GONE
            btnLoadByLink?.visibility = if (isLandscape && uploadType != ObjectConst.TYPE.FILE && uploadType != ObjectConst.TYPE.MUSIC) View.VISIBLE else View.GONE
            btnDeleteAvatar?.visibility = if (deleteAvatar && isLandscape) View.VISIBLE else View.GONE
            btnChangeThumbnail?.visibility = if (changeThumbnail && isLandscape) View.VISIBLE else View.GONE
        }
    }

    override fun onStart() {
        super.onStart()
        val view = view ?: return
        // Posted so the height is recomputed after the view has been attached and laid out.
        view.post { updateBottomSheetHeight(dialog) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.choose_attachment_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews(view)
        setupListeners()
        // force=true makes the picker load even though the type already equals
        // currentAttachmentType.
        selectAttachmentType(currentAttachmentType, true)
    }

    /**
     * Возвращает ID владельца в зависимости от контекста (сообщество или диалог).
     */
    private fun ownerId(): Long {
        // Priority is community, then talk, then the logged-in user; with none of these the result
        // is 0, and the link button then does nothing.
        return when {
            comId > 0 -> comId
            talkId > 0 -> talkId
            else -> SpacesApp.instance.user?.userId?.toLong() ?: 0L
        }
    }

    /**
     * Возвращает тип владельца (сообщество, диалог или пользователь).
     */
    private fun ownerType(): Int {
        // Follows the same priority as ownerId, so the type and the id always describe the same
        // owner.
        return when {
            comId > 0 -> ObjectConst.TYPE.COMM
            talkId > 0 -> 79
            else -> ObjectConst.TYPE.USER
        }
    }

    private fun showChangeThumbnailFragment() {
        // Does nothing once the parent manager has saved its state, so no fragment is shown after
        // that point.
        if (parentFragmentManager.isStateSaved) return
        AvatarThumbnailFragment.setupAndShow(parentFragmentManager, avatarImageUrl, avatarPreviewUrl, avatarArea)
    }

    private fun setupViews(view: View) {
        nestedScrollView = view.findViewById(R.id.nested_scroll_view)
        contentContainer = view.findViewById(R.id.content_container)
        emptyText = view.findViewById(R.id.empty_text)
        bottomPanel = view.findViewById(R.id.bottom_panel)
        actionsContainer = view.findViewById(R.id.actions_container)
        selectButton = view.findViewById<ButtonView>(R.id.select_button).apply {
            setTextColorUno(R.color.colorWhite)
        }
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        deleteAvatarButton = view.findViewById<ButtonView>(R.id.delete_avatar).apply {
            setTextColor(R.color.button_view_gray)
            visibility = if (deleteAvatar && !isLandscape) View.VISIBLE else View.GONE
            setOnClickListener {
                // Announces the removal through Observation with the current owner and closes the
                // sheet at once, without waiting for any response.
                Observation.instance.post(Observation.REMOVE_AVATAR, ownerType(), ownerId())
                dismiss()
            }
        }
        changeThumbnailButton = view.findViewById<ButtonView>(R.id.change_thumbnail).apply {
            setTextColor(R.color.button_view_gray)
            visibility = if (changeThumbnail && !isLandscape) View.VISIBLE else View.GONE
            setOnClickListener { showChangeThumbnailFragment() }
        }
        linkLoadContainer = view.findViewById(R.id.link_load_container)
        linkLoadContainer?.apply {
            if (isLandscape) {
                visibility = View.GONE
            } else if (currentAttachmentType == 5 || currentAttachmentType == 6) {
                visibility = View.GONE
            }
        }
        linkLoadInput = view.findViewById<TextInputView>(R.id.link_load).apply {
            // Starts empty, with the enter-URL hint and the load-by-link label.
            setModel(TextInputModel.create("", SpacesApp.s(R.string.enter_url), SpacesApp.s(R.string.load_by_link), 0))
            setFormHeight(40)
            // The fragment is the watcher; onTextChanged enables linkLoadButton only for valid
            // URLs.
            addTextChangedListener(this@ChooseAttachmentFragment)
        }
        linkLoadButton = view.findViewById<ButtonView>(R.id.link_load_button).apply {
            setTextColorUno(R.color.colorWhite)
            // Stays disabled until onTextChanged sees a valid URL.
            isEnabled = false
            setOnClickListener {
                val url = linkLoadInput?.text ?: ""
                // The button stays enabled after a request, so repeated taps on an already loaded
                // URL are filtered here.
                if (loadedLinks.contains(url) || !URLUtil.isValidUrl(url)) return@setOnClickListener
                val id = ownerId()
                // Without a positive owner id no request is made and no loading state is shown.
                if (id > 0) {
                    FilesController.fileByLink(
                        url,
                        objectType,
                        ownerType(),
                        id,
                        specialLoadFileType,
                        {
                            // The first callback records the URL and subscribes to
                            // FILE_BY_LINK_ANSWER, whose handler in onAction delivers the model.
                            // The subscription is dropped after 10 seconds, so an answer arriving
                            // later is not handled.
                            loadedLinks.add(url)
                            Observation.instance.addListener(this@ChooseAttachmentFragment, Observation.FILE_BY_LINK_ANSWER)
                            linkLoadInput?.postDelayed({
                                Observation.instance.removeListener(this@ChooseAttachmentFragment, Observation.FILE_BY_LINK_ANSWER)
                            }, 10_000)
                            // Both callbacks route stopLoading through runUI before touching the
                            // button.
                            SpacesApp.runUI { stopLoading() }
                        },
                        {
                            SpacesApp.runUI { stopLoading() }
                        }
                    )
                    // The loading state starts right after the request is issued and is cleared by
                    // either callback.
                    loading(R.color.alwaysWhite)
                }
            }
        }
        // In single-type mode the row of type tiles is hidden from the start.
        if (oneType > 0) {
            bottomPanel?.visibility = View.GONE
        }
        tabsLayout = view.findViewById(R.id.tabs_layout)
        // Tabs appear only with a community id or an address; otherwise currentTab stays MY_FILES
        // and the tab strip is hidden.
        if (comId > 0 || address.isNotBlank()) {
            currentTab = TYPE.COMM
            tabsLayout!!.let {
                for (i in TAB_TYPES) {
                    // Every TAB_TYPES entry has a TYPE_TO_NAME entry, so the !! holds for the
                    // shown lists.
                    val tab = it.tabs.newTab().setText(SpacesApp.s(TYPE_TO_NAME.get(i)!!))
                    tab.view.background = SpacesApp.d(R.drawable.primal_tab_state)
                    it.tabs.addTab(tab)
                    if (i == TYPE.COMM) {
                        // The selection listener is attached after this loop, so selecting COMM
                        // here loads nothing; the first load comes from selectAttachmentType in
                        // onViewCreated.
                        tab.select()
                    }
                }
                it.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        // Tabs were added in TAB_TYPES order, so the tab position indexes that
                        // list directly.
                        currentTab = TAB_TYPES.get(tab!!.position)
                        fileSourceContainer?.visibility = View.VISIBLE
                        when (TAB_TYPES.get(tab.position)) {
                            // The community tab passes comId and address with no talk, while the
                            // my-files tab passes only talkId.
                            TYPE.COMM -> loadMediaPickerForType(currentAttachmentType, comId, address, 0)
                            TYPE.MY_FILES -> loadMediaPickerForType(currentAttachmentType, 0, "", talkId)
                            else -> {}
                        }
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {}

                    override fun onTabReselected(tab: TabLayout.Tab?) {}

                })
            }

            tabsLayout?.visibility = View.VISIBLE
        } else {
            tabsLayout?.visibility = View.GONE
        }
        // Looked up after the tab listener is created; the listener reads this field only when a
        // tab is selected, by which time it is set.
        fileSourceContainer = view.findViewById<LinearLayout?>(R.id.file_source_container)
        btnMyFiles = view.findViewById<ButtonView>(R.id.btn_my_files).apply {
            background = SpacDrawableUtils.getCorneredRectStroke(R.color.button_view_gray, 10, 2)
            setTextColor(R.color.button_view_gray)
        }
        btnFileSystem = view.findViewById<ButtonView>(R.id.btn_file_system).apply {
            background = SpacDrawableUtils.getCorneredRectStroke(R.color.button_view_gray, 10, 2)
            setTextColor(R.color.button_view_gray)
        }
        btnLoadByLink = view.findViewById<ButtonView>(R.id.btn_load_by_link).apply {
            background = SpacDrawableUtils.getCorneredRectStroke(R.color.button_view_gray, 10, 2)
            setTextColor(R.color.button_view_gray)
            // Only landscape sets this here; selectAttachmentType, called from onViewCreated, then
            // applies the full visibility rule.
            if (isLandscape) visibility = View.VISIBLE
            setOnClickListener {
                // Toggles the inline URL input, which the landscape layout otherwise keeps hidden.
                if (linkLoadContainer?.visibility == View.VISIBLE) {
                    linkLoadContainer?.visibility = View.GONE
                } else {
                    linkLoadContainer?.visibility = View.VISIBLE
                }
            }
        }
        btnDeleteAvatar = view.findViewById<ButtonView>(R.id.btn_delete_avatar).apply {
            background = SpacDrawableUtils.getCorneredRectStroke(R.color.button_view_gray, 10, 2)
            setTextColor(R.color.button_view_gray)
            visibility = if (deleteAvatar && isLandscape) View.VISIBLE else View.GONE
            setOnClickListener {
                Observation.instance.post(Observation.REMOVE_AVATAR, ownerType(), ownerId())
                dismiss()
            }
        }
        btnChangeThumbnail = view.findViewById<ButtonView>(R.id.btn_change_thumbnail).apply {
            background = SpacDrawableUtils.getCorneredRectStroke(R.color.button_view_gray, 10, 2)
            setTextColor(R.color.button_view_gray)
            visibility = if (changeThumbnail && isLandscape) View.VISIBLE else View.GONE
            setOnClickListener { showChangeThumbnailFragment() }
        }
        attachGallery = view.findViewById(R.id.attach_gallery)
        attachVideo = view.findViewById(R.id.attach_video)
        attachFile = view.findViewById(R.id.attach_file)
        attachAudio = view.findViewById(R.id.attach_audio)
        iconGallery = view.findViewById(R.id.icon_gallery)
        iconVideo = view.findViewById(R.id.icon_video)
        iconFile = view.findViewById(R.id.icon_file)
        iconAudio = view.findViewById(R.id.icon_audio)
        textGallery = view.findViewById(R.id.text_gallery)
        textVideo = view.findViewById(R.id.text_video)
        textFile = view.findViewById(R.id.text_file)
        textAudio = view.findViewById(R.id.text_audio)
    }

    private fun setupListeners() {
        btnMyFiles?.setOnClickListener {
            contentContainer?.let {
                // Hands the current tile code, the content container and the current tab to the
                // receiver, then closes the sheet.
                attachmentReceiver?.onAttachmentTypeChanged(currentAttachmentType, it, currentTab)
                dismiss()
            }
        }
        btnFileSystem?.setOnClickListener {
            contentContainer?.let {
                // Translates the tile code before handing it off: picture 1006 sends 1000, video
                // 1008 sends 1004, audio 1009 sends 1005, and the file tile 1007 falls through to
                // 1002.
                val type = when (currentAttachmentType) {
                    1006 -> 1000
                    1008 -> 1004
                    1009 -> 1005
                    else -> 1002
                }
                attachmentReceiver?.onAttachmentTypeChanged(type, it, currentTab)
                dismiss()
            }
        }
        // force defaults to true, so tapping the tile that is already active also reloads the
        // picker.
        attachGallery?.setOnClickListener { selectAttachmentType(1006) }
        attachVideo?.setOnClickListener { selectAttachmentType(1008) }
        attachFile?.setOnClickListener { selectAttachmentType(1007) }
        attachAudio?.setOnClickListener { selectAttachmentType(1009) }
        selectButton?.setOnClickListener {
            // Acts only when the container currently holds a MediaPickerFragment; if getMultiple
            // returns null, nothing is delivered and the sheet stays open.
            contentContainer?.let { container ->
                childFragmentManager.findFragmentById(container.id)?.let { fragment ->
                    if (fragment is MediaPickerFragment) {
                        fragment.getMultiple()?.let { items ->
                            attachmentReceiver?.onResult(currentAttachmentType, items)
                            dismiss()
                        }
                    }
                }
            }
        }
    }

    /**
     * Выбирает тип вложения и загружает соответствующий MediaPickerFragment.
     */
    private fun selectAttachmentType(type: Int, force: Boolean = true) {
        // Returns early only when force is false and the type is unchanged.
        if (currentAttachmentType == type && !force) return
        fileSourceContainer?.visibility = View.VISIBLE
        currentAttachmentType = type
        updateTabsUI()
        // The active tab decides between the community context (comId and address) and the talk
        // context.
        if (currentTab == TYPE.COMM) {
            loadMediaPickerForType(type, comId, address, 0)
        } else {
            loadMediaPickerForType(type, 0, "", talkId)
        }
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val uploadType = fileTypeToUploaderType(currentAttachmentType)
        // Applies the same visibility rules as onConfigurationChanged: the inline URL input
        // appears only in portrait and the compact button only in landscape, both only for types
        // other than FILE and MUSIC.
        linkLoadContainer?.visibility = if (isLandscape || uploadType == ObjectConst.TYPE.FILE || uploadType == ObjectConst.TYPE.MUSIC) View.GONE else View.VISIBLE
        btnLoadByLink?.visibility = if (!isLandscape || uploadType == ObjectConst.TYPE.FILE || uploadType == ObjectConst.TYPE.MUSIC) View.GONE else View.VISIBLE
    }

    /**
     * Вызывается при «клике» на плитку камеры в списке — передаёт получателю тип съёмки (фото/видео).
     */
    override fun onCameraTileClick() {
        // The picture tile sends 1001 and every other type sends 1003, then the sheet closes.
        contentContainer?.let { container ->
            if (currentAttachmentType == 1006) {
                attachmentReceiver?.onAttachmentTypeChanged(1001, container, currentTab)
            } else {
                attachmentReceiver?.onAttachmentTypeChanged(1003, container, currentTab)
            }
            dismiss()
        }
    }

    /**
     * The comId, address and talkId parameters shadow the fields of the same names, so the caller
     * decides which context the picker gets.
     */
    private fun loadMediaPickerForType(type: Int, comId: Long, address: String, talkId: Long) {
        val container = contentContainer ?: return
        // replace and findFragmentById need a real container id; one is generated if the layout
        // gave none.
        if (container.id == View.NO_ID) {
            container.id = View.generateViewId()
        }
        hideEmptyText()
        // The my-files button is relabelled for the type; unknown codes use the all-files label.
        val title = when (type) {
            1006 -> SpacesApp.s(R.string.all_photo)
            1008 -> SpacesApp.s(R.string.all_videos)
            1007 -> SpacesApp.s(R.string.all_files)
            1009 -> SpacesApp.s(R.string.all_tracks)
            else -> SpacesApp.s(R.string.all_files)
        }
        btnMyFiles?.setText(title)

        // Matches fileTypeToUploaderType for the four tile codes, but unknown codes map to FILE
        // here and to PICTURE there.
        val uploaderType = when (type) {
            1006 -> ObjectConst.TYPE.PICTURE
            1008 -> ObjectConst.TYPE.VIDEO
            1009 -> ObjectConst.TYPE.MUSIC
            else -> ObjectConst.TYPE.FILE
        }
        val args = Bundle().apply {
            putInt("id", 0)
            putInt("type", uploaderType)
            putInt("list_type", 2)
            putInt("color", R.color.colorWhite)
            putBoolean("ret", true)
            putInt("limit", limit)
            putBoolean("chooser_mode", true)
            putLong("comm", comId)
            putString("address", address)
            putLong("talk_id", talkId)
            // Example: with two preselected pictures and one video, a video picker (1008) receives
            // only the video.
            val filteredChecked = ArrayList<BaseModel>()
            for (item in startedChecked) {
                if (item is AttachModel && item.uploadType == uploaderType) {
                    filteredChecked.add(item)
                }
            }
            putParcelableArrayList("checked", filteredChecked)
        }
        val mediaFragment = MediaPickerFragment().apply {
            setArguments(args)
            setParentMultiCheck(WeakReference(this@ChooseAttachmentFragment))
            setErrorListener(this@ChooseAttachmentFragment)
        }
        // commitNow adds the picker synchronously, so findFragmentById on this container finds it
        // immediately, for instance from the select button.
        childFragmentManager.beginTransaction().replace(container.id, mediaFragment).commitNow()
        // Runs 100 ms later and only if the picker is still added. If the field is absent or not a
        // FilePickAdapter, no selection callbacks arrive and the select button never appears.
        container.postDelayed({
            if (mediaFragment.isAdded) {
                // Адаптер доступен только через закрытое поле MediaPickerFragment
                try {
                    val field = MediaPickerFragment::class.java.getDeclaredField("mAdapter")
                    field.isAccessible = true
                    (field.get(mediaFragment) as? FilePickAdapter)?.setMultiCheckListener(this@ChooseAttachmentFragment)
                    (field.get(mediaFragment) as? FilePickAdapter)?.setCameraTileClickListener(this@ChooseAttachmentFragment)
                } catch (e: Exception) {
                    Log.e(TAG, "Ошибка установки MultiCheckListener", e)
                }
            }
        }, 100)
        // Scroll handling is attached after 500 ms so the picker has had time to build its list;
        // each call schedules both delayed tasks again.
        container.postDelayed({
            setupScrollInteraction()
        }, 500)
    }

    /**
     * Настраивает взаимодействие скролла между NestedScrollView и внутренним списком/сеткой.
     */
    private fun setupScrollInteraction() {
        // Only an AbsListView found inside the container is handled; with any other view, or none,
        // nothing is attached.
        val container = contentContainer ?: return
        val parentScroll = nestedScrollView ?: return
        val scrollableView = findScrollableView(container)
        when (scrollableView) {
            is AbsListView -> {
                val listView = scrollableView
                var initialY = 0f
                // The picker present at setup time; the paging code below reads its state on each
                // scroll.
                val mediaFragment = childFragmentManager.findFragmentById(container.id)
                // AbsListView keeps a single scroll listener, so this one replaces any listener
                // the picker had set, and paging is driven from here.
                listView.setOnScrollListener(object : AbsListView.OnScrollListener {
                    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                        when (scrollState) {
                            // When scrolling stops, the parent is allowed to intercept again;
                            // during a touch scroll it is blocked only if the list can move in
                            // some direction.
                            AbsListView.OnScrollListener.SCROLL_STATE_IDLE -> parentScroll.requestDisallowInterceptTouchEvent(false)
                            AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL -> {
                                if (view.canScrollVertically(-1) || view.canScrollVertically(1)) {
                                    parentScroll.requestDisallowInterceptTouchEvent(true)
                                }
                            }
                        }
                    }

                    override fun onScroll(
                        view: AbsListView,
                        firstVisibleItem: Int,
                        visibleItemCount: Int,
                        totalItemCount: Int
                    ) {
                        mediaFragment?.let { fragment ->
                            // Подгрузка следующей страницы через закрытые члены AbsListFragment
                            try {
                                // Walks up the class chain to the first class named
                                // AbsListFragment; if there is none, no paging happens.
                                val fragmentClass = generateSequence<Class<*>>(fragment.javaClass) { it.superclass }
                                    .find { it.simpleName == "AbsListFragment" }
                                if (fragmentClass != null) {
                                    val mResumeField = fragmentClass.getDeclaredField("mResumed")
                                    val mIsLoadingField = fragmentClass.getDeclaredField("mIsLoading")
                                    val mNoMoreDataField = fragmentClass.getDeclaredField("mNoMoreData")
                                    mResumeField.isAccessible = true
                                    mIsLoadingField.isAccessible = true
                                    mNoMoreDataField.isAccessible = true
                                    val isResumed = mResumeField.getBoolean(fragment)
                                    val isLoading = mIsLoadingField.getBoolean(fragment)
                                    val noMoreData = mNoMoreDataField.getBoolean(fragment)
                                    // Loads only when the fragment is resumed, not already loading
                                    // and not out of data.
                                    if (isResumed && !isLoading && !noMoreData) {
                                        val adapter = view.adapter
                                        // Example: 60 adapter items with 12 child views gives a
                                        // threshold of 48; first visible 40 plus 12 visible is 52,
                                        // which is above 48, so the next page loads. An empty list
                                        // also triggers a load.
                                        val lastVisible = firstVisibleItem + visibleItemCount
                                        val threshold = adapter.count - view.childCount
                                        if (lastVisible > threshold || view.childCount == 0) {
                                            val loadDataMethod = fragmentClass.getDeclaredMethod("loadData")
                                            loadDataMethod.isAccessible = true
                                            loadDataMethod.invoke(fragment)
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "Ошибка пагинации", e)
                            }
                        }
                    }
                })
                // The listener returns false, so the list still handles every touch itself; it
                // only adjusts whether the parent may intercept.
                listView.setOnTouchListener { v, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            initialY = event.y
                            // On touch down the parent is blocked when the list can scroll either
                            // way.
                            if (v.canScrollVertically(-1) || v.canScrollVertically(1)) {
                                parentScroll.requestDisallowInterceptTouchEvent(true)
                            }
                        }
                        MotionEvent.ACTION_MOVE -> {
                            // A positive delta is a downward drag: starting at y=300 and moving to
                            // 330 gives 30, which is over 20, so at the list's top the parent may
                            // take the gesture.
                            val deltaY = event.y - initialY
                            if (!v.canScrollVertically(-1) && deltaY > 20) {
                                parentScroll.requestDisallowInterceptTouchEvent(false)
                            }
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            // Lifting or cancelling always gives interception back to the parent.
                            parentScroll.requestDisallowInterceptTouchEvent(false)
                        }
                    }
                    false
                }
            }
        }
    }

    /**
     * Depth-first search returning the first ListView or GridView in child order, or null if there
     * is none.
     */
    private fun findScrollableView(viewGroup: ViewGroup): View? {
        for (i in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(i)
            if (child is ListView || child is GridView) {
                return child
            }
            if (child is ViewGroup) {
                val result = findScrollableView(child)
                if (result != null) return result
            }
        }
        return null
    }

    /**
     * Greys out all four tiles, then highlights the active one; an unknown code leaves every tile
     * grey. Returns early when the fragment is not attached to a context.
     */
    private fun updateTabsUI() {
        if (context == null) return
        val activeColor = SpacesApp.c(R.color.colorBlack)
        val inactiveColor = SpacesApp.c(R.color.inactive)
        iconGallery?.setColorFilter(inactiveColor)
        iconVideo?.setColorFilter(inactiveColor)
        iconFile?.setColorFilter(inactiveColor)
        iconAudio?.setColorFilter(inactiveColor)
        textGallery?.setTextColor(inactiveColor)
        textVideo?.setTextColor(inactiveColor)
        textFile?.setTextColor(inactiveColor)
        textAudio?.setTextColor(inactiveColor)

        when (currentAttachmentType) {
            1006 -> with(listOf(iconGallery to textGallery)) {
                forEach { (icon, text) ->
                    icon?.setColorFilter(activeColor)
                    text?.setTextColor(activeColor)
                }
            }
            1008 -> with(listOf(iconVideo to textVideo)) {
                forEach { (icon, text) ->
                    icon?.setColorFilter(activeColor)
                    text?.setTextColor(activeColor)
                }
            }
            1007 -> with(listOf(iconFile to textFile)) {
                forEach { (icon, text) ->
                    icon?.setColorFilter(activeColor)
                    text?.setTextColor(activeColor)
                }
            }
            1009 -> with(listOf(iconAudio to textAudio)) {
                forEach { (icon, text) ->
                    icon?.setColorFilter(activeColor)
                    text?.setTextColor(activeColor)
                }
            }
        }
    }

    /**
     * Called from loadMediaPickerForType before each picker is shown.
     */
    fun hideEmptyText() {
        emptyText?.visibility = View.GONE
    }

    /**
     * setupAndShow calls this before showing the sheet; onDestroyView clears the reference again.
     */
    fun setAttachmentReceiver(receiver: AttachmentReceiver) {
        this.attachmentReceiver = receiver
    }

    /**
     * Called through the adapter's MultiCheckListener; the select button takes the place of the
     * bottom panel while selection is active.
     */
    override fun onEnabled(adapter: FilePickAdapter) {
        showSelectButton()
    }

    override fun onDisabled(adapter: FilePickAdapter) {
        hideSelectButton()
    }

    /**
     * The label is reset on every change; the count appears only for a non-empty selection when
     * limit is not 1, so a limit of 1 always shows 0.
     */
    override fun onSelectionChanged(adapter: FilePickAdapter, set: Set<BaseModel>) {
        set?.let {
            val buttonText = chooseTitle ?: SpacesApp.s(R.string.attach)
            selectButton?.text = buttonText
            selectButton?.setContentDescription(buttonText)
            if (it.isNotEmpty() && limit != 1) {
                selectButton?.setCount(it.size, null, true)
            } else {
                selectButton?.setCount(0)
            }
        }
    }

    private fun showSelectButton() {
        bottomPanel?.visibility = View.GONE
        selectButton?.visibility = View.VISIBLE
    }

    private fun hideSelectButton() {
        // The source panel comes back only when the sheet is not in single-type mode.
        if (oneType == 0) {
            bottomPanel?.visibility = View.VISIBLE
        }
        val buttonText = chooseTitle ?: SpacesApp.s(R.string.attach)
        selectButton?.text = buttonText
        selectButton?.visibility = View.GONE
    }

    /**
     * Преобразует тип файла в тип uploader для API загрузки.
     */
    private fun fileTypeToUploaderType(fileType: Int): Int {
        return when (fileType) {
            1006 -> ObjectConst.TYPE.PICTURE
            1008 -> ObjectConst.TYPE.VIDEO
            1009 -> ObjectConst.TYPE.MUSIC
            1007 -> ObjectConst.TYPE.FILE
            else -> ObjectConst.TYPE.PICTURE
        }
    }

    /**
     * Reverses the mapping above for the four known types; null or anything else gives 1006, the
     * picture tile.
     */
    private fun uploaderTypeToFileType(uploaderType: Int?): Int {
        return when (uploaderType) {
            ObjectConst.TYPE.PICTURE -> 1006
            ObjectConst.TYPE.VIDEO -> 1008
            ObjectConst.TYPE.MUSIC -> 1009
            ObjectConst.TYPE.FILE -> 1007
            else -> 1006
        }
    }

    /**
     * A picker error hides the row of source buttons; selecting a tile or tab shows it again.
     */
    override fun onError(e: Exception) {
        fileSourceContainer?.visibility = View.GONE
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Reads the input's own text rather than s, and revalidates on every keystroke, updating
        // both the button and the error border.
        val url = linkLoadInput?.text ?: ""
        if (URLUtil.isValidUrl(url)) {
            linkLoadButton?.isEnabled = true
            linkLoadInput?.setErrorBorder(false)
        } else {
            linkLoadButton?.isEnabled = false
            linkLoadInput?.setErrorBorder(true)
        }
    }

    override fun afterTextChanged(s: Editable) {}

    /**
     * Implemented by the code that opens the sheet: onAttachmentTypeChanged receives a type code,
     * the content container and the TYPE tab, and onResult receives the tile code and the chosen
     * items.
     */
    interface AttachmentReceiver {
        fun onAttachmentTypeChanged(type: Int, contentContainer: FrameLayout, currentTab: Int)
        fun onResult(type: Int, list: ArrayList<BaseModel>)
    }

    /**
     * Drops view references and the receiver so none are kept after the view is gone; a later
     * callback then finds nulls and does nothing.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        nestedScrollView = null
        contentContainer = null
        emptyText = null
        bottomPanel = null
        actionsContainer = null
        selectButton = null
        fileSourceContainer = null
        btnMyFiles = null
        btnFileSystem = null
        btnLoadByLink = null
        btnDeleteAvatar = null
        attachGallery = null
        attachVideo = null
        attachFile = null
        attachAudio = null
        iconGallery = null
        iconVideo = null
        iconFile = null
        iconAudio = null
        textGallery = null
        textVideo = null
        textFile = null
        textAudio = null
        attachmentReceiver = null
        tabsLayout = null
        deleteAvatarButton = null
        linkLoadContainer = null
        linkLoadInput = null
        linkLoadButton = null
    }

    companion object {

        const val TAG = "ChooseAttachmentFragment"
        /**
         * The list order fixes the tab positions used in onTabSelected.
         */
        val TAB_TYPES: List<Int> = listOf(TYPE.COMM, TYPE.MY_FILES,)
        val TYPE_TO_NAME: Map<Int, Int> = hashMapOf(TYPE.COMM to R.string.community, TYPE.MY_FILES to R.string.my_files)

        @JvmStatic
        fun setupAndShow(startingArgs: Bundle, receiver: AttachmentReceiver) {
            SpacesApp.instance.currentActivity?.let { activity ->
                val fragment = ChooseAttachmentFragment().apply {
                    arguments = startingArgs
                    setAttachmentReceiver(receiver)
                }
                fragment.show(activity.supportFragmentManager, ChooseAttachmentFragment::class.java.name)
            }
        }
    }

    /**
     * Tab identifiers, which equal the tab positions because of the TAB_TYPES order.
     */
    object TYPE {
        const val COMM = 0
        const val MY_FILES = 1
    }

    // === Observation ===

    override fun onAction(id: Int, vararg args: Any?) {
        when (id) {
            Observation.FILE_BY_LINK_ANSWER -> {
                // The casts assume the payload order of a model followed by an optional error
                // string, and throw if it differs.
                val model = args[0] as AttachModel
                val error = args[1] as String?
                Observation.instance.removeListener(this, Observation.FILE_BY_LINK_ANSWER)
                // With no error the single model is delivered under the current tile code;
                // otherwise the input is marked, the error is shown in a snackbar, the keyboard is
                // hidden and the sheet closes.
                if (error.isNullOrBlank()) {
                    attachmentReceiver?.onResult(currentAttachmentType, arrayListOf<BaseModel>(model))
                    dismiss()
                } else {
                    SpacesApp.runUI {
                        linkLoadInput?.setErrorBorder(true)
                        SpacesApp.instance.currentActivity?.showSnackBar(error, BaseTransientBottomBar.LENGTH_SHORT)
                        Toolkit.hideKeyboard(linkLoadInput)
                        dismiss()
                    }
                }
            }
            90 -> {
                // Event 90 carries an EditPhotoInfo: its chooseArea becomes the image URL, avatar
                // becomes the preview URL, and the stored area is cleared.
                val info = args[0] as AnketaController.EditPhotoInfo
                avatarImageUrl = info.chooseArea
                avatarPreviewUrl = info.avatar
                avatarArea = ""
            }
            89 -> {
                // Event 89 carries the area string as its first argument; it is stored and the
                // sheet closes.
                avatarArea = args[0] as String
                dismiss()
            }
        }
    }
}
