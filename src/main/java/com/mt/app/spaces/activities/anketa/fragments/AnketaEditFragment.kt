/*
 * Shows a dialog for editing one profile section: it builds the form from parcelled widget models,
 * lets the user replace or remove the avatar, and sends the filled form on save. setupAndShow
 * fetches the models through AnketaController, stores them in the arguments bundle and shows the
 * fragment. onCreateDialog reads them back, and createView turns each model into a view inside
 * formFieldsContainer, recording where text and switcher fields land in widgetNameToIndex. On
 * save, fillParams walks that container to collect values, and on failure errors go to the views
 * found at the recorded positions. Avatar changes arrive through Uploader callbacks and the
 * REMOVE_AVATAR observation, and each of them updates avatarEditView on the UI thread.
 */
package com.mt.app.spaces.activities.anketa.fragments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.core.widget.NestedScrollView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.Uploader
import com.mt.app.spaces.controllers.AnketaController
import com.mt.app.spaces.fragments.SpacDialogFragment
import com.mt.app.spaces.models.RadioGroupModel
import com.mt.app.spaces.models.TextInputModel
import com.mt.app.spaces.models.acl.ACLSettingsModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.user.anketa.AnketaDatingEditModel
import com.mt.app.spaces.models.user.anketa.biography.BiographyListModel
import com.mt.app.spaces.result_contracts.UploadFileResultContract
import com.mt.app.spaces.views.CitySelectorView
import com.mt.app.spaces.views.acl.ACLSettingsView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.DatePicker
import com.mt.app.spaces.views.base.DropDownView
import com.mt.app.spaces.views.base.SwitcherRadioGroupView
import com.mt.app.spaces.views.base.TextInputView
import com.mt.app.spaces.views.user.anketa.AvatarEditView
import com.mt.app.spaces.views.user.anketa.biography.BiographyObjectSelector

/**
 * Acts as the upload listener for its own Uploader and as an Observation listener, so avatar
 * uploads and avatar removal both end in this fragment.
 */
class AnketaEditFragment : SpacDialogFragment(), AttachModel.UploadListener, Observation.OnActionListener {
    /**
     * View references taken in createView and cleared in onDestroyView. Later callbacks reach them
     * through safe calls, so a result that arrives after the view is gone does nothing.
     */
    private var formFieldsContainer: LinearLayout? = null
    private var saveButton: ButtonView? = null
    private var cancelButton: ButtonView? = null
    private var avatarEditView: AvatarEditView? = null
    private var scrollView: NestedScrollView? = null

    /**
     * Section id from the arguments. It is sent with every save request, and it is compared with
     * SECTION.MAIN to decide whether the uploader is created when the dialog opens.
     */
    private var type = 0
    /**
     * All models below come from the arguments bundle. createView indexes widgetsAccesses with
     * every index of widgets, so the two lists are paired by position and must be the same length.
     */
    private var biographyWidgets: ArrayList<BaseModel>? = null
    private var itemsList: BiographyListModel? = null
    private var widgets: ArrayList<BaseModel>? = null
    private var widgetsAccesses: ArrayList<ACLSettingsModel>? = null
    private var avatarWidget: PreviewPictureModel? = null
    private var datingEdit: AnketaDatingEditModel? = null
    /**
     * Maps a field name to the child position of its view in formFieldsContainer. The save error
     * handler uses that position in formFieldsContainer and applies an error only when the view
     * found there has the same name.
     */
    var widgetNameToIndex: MutableMap<String?, Int?> = mutableMapOf()

    /**
     * Created lazily by getUploader. onRequestPermissionsResult uses it only if it already exists.
     */
    private var mUploader: Uploader? = null

    /**
     * Collects form values into params by walking the container's direct children, and recurses
     * into FrameLayout wrappers so fields paired with an ACL overlay are reached too. Single-value
     * fields add name to text. City, date, biography and ACL views add all of their own pairs.
     * When two views write the same key, the later child wins. Because the FrameLayout branch is
     * tested last, a view matched by an earlier type is never recursed into.
     */
    private fun fillParams(container: ViewGroup, params: MutableMap<String?, String?>) {
        for (i in 0..<container.childCount) {
            val childView = container.getChildAt(i)
            if (childView is TextInputView) {
                params[childView.name] = childView.text
            } else if (childView is DropDownView) {
                params[childView.name] = childView.text
            } else if (childView is SwitcherRadioGroupView) {
                params[childView.name] = childView.text
            } else if (childView is CitySelectorView) {
                for ((key, value) in childView.getParams()) {
                    params[key] = value
                }
            } else if (childView is DatePicker) {
                for ((key, value) in childView.params) {
                    params[key] = value
                }
            } else if (childView is BiographyObjectSelector) {
                params.putAll(childView.getParams())
            } else if (childView is ACLSettingsView) {
                for ((key, value) in childView.getParams()) {
                    params[key] = value
                }
            } else if (childView is FrameLayout) {
                fillParams(childView, params)
            }
        }
    }

    /**
     * Fixed value passed as the directory argument of Uploader.onMenuItemClick when the avatar is
     * tapped.
     */
    private val defaultDirId: Int
        get() = -2

    /**
     * Creates the uploader on first use and reuses it afterwards. requireActivity means the first
     * call must happen while the fragment is attached to an activity.
     */
    private fun getUploader(): Uploader {
        if (mUploader == null) {
            mUploader = Uploader(
                requireActivity(),
                this,
                1,
                false
            )
        }
        return mUploader ?: throw AssertionError("Set to null by another thread")
    }

    /**
     * The dialog content is the view built by createView, so the arguments must be read before it
     * is built; otherwise the form would have no models.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)

        if (arguments != null) {
            type = requireArguments().getInt("type", 0)

            biographyWidgets = requireArguments().getParcelableArrayList("biography_widgets")
            itemsList = requireArguments().getParcelable("list")
            widgets = requireArguments().getParcelableArrayList("widgets")
            widgetsAccesses = requireArguments().getParcelableArrayList("widgets_accesses")
            avatarWidget = requireArguments().getParcelable("avatar_widget")
            datingEdit = requireArguments().getParcelable("dating_edit")
        }

        // For the main section the uploader is created as soon as the dialog opens. Other sections
        // create it on first use through getUploader.
        if (this.type == SECTION.MAIN) {
            getUploader()
        }

        // Registers the listener so onAction receives avatar-removal events.
        Observation.instance.addListener(this, Observation.REMOVE_AVATAR)

        val builder = AlertDialog.Builder(
            requireActivity(),
            R.style.Theme_Spaces_Dialog
        )

        val view = createView(
            LayoutInflater.from(
                requireActivity()
            )
        )

        return builder.setView(view).create()
    }

    /**
     * Builds the form in a fixed order: avatar editor, biography widgets, the items list, then the
     * widgets with their ACL controls. Each view is appended at the end, which keeps the positions
     * stored in widgetNameToIndex valid.
     */
    fun createView(inflater: LayoutInflater): View {
        val view = inflater.inflate(R.layout.anketa_edit_fragment, null, false)

        this.scrollView = view.findViewById(R.id.anketa_edit_scroll)
        this.avatarEditView = view.findViewById(R.id.avatar_edit)
        // The avatar editor is visible only when an avatar model was passed. Tapping it opens the
        // uploader's picture menu with a limit of one file. The flags combined with or enable
        // local files, camera capture, spaces files and avatar removal.
        if (this.avatarWidget != null) {
            if (this.avatarEditView != null) {
                this.avatarEditView!!.setAvatar(this.avatarWidget!!)
            }
            if (this.avatarEditView != null) {
                this.avatarEditView!!.setOnClick{
                    this.getUploader().setLimit(1)
                    this.getUploader().onMenuItemClick(R.id.picture, this.defaultDirId, Uploader.LOCAL or Uploader.CAPTURE or Uploader.SPACES or Uploader.REMOVE_AVATAR);
                }
            }

            if (this.avatarEditView != null) {
                this.avatarEditView!!.visibility = View.VISIBLE
            }
        } else {
            if (this.avatarEditView != null) {
                this.avatarEditView!!.visibility = View.GONE
            }
        }


        this.formFieldsContainer = view.findViewById(R.id.form_fields)

        // Biography widgets get 12dp side margins. They are not recorded in widgetNameToIndex, so
        // save errors are never routed to them.
        if (this.biographyWidgets != null) {
            for (i in biographyWidgets!!.indices) {
                val v = biographyWidgets!![i].display(
                    requireContext()
                )
                if (v != null && formFieldsContainer != null) {
                    val params = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    params.setMargins(Toolkit.dpToPx(12), 0, Toolkit.dpToPx(12), 0)
                    formFieldsContainer!!.addView(v, params)
                }
            }
        }

        if (this.itemsList != null && this.formFieldsContainer != null) {
            val itemsListView = this.itemsList!!.display(
                requireContext()
            )
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(Toolkit.dpToPx(12), 0, Toolkit.dpToPx(12), 0)
            this.formFieldsContainer!!.addView(itemsListView, params)
        }

        // Two layouts are used. A widget with an ACL model whose model is not a TextInputModel is
        // wrapped in a FrameLayout with the ACL view overlaid. Every other widget is added
        // directly, and for a text input the ACL view becomes its end widget.
        if (this.widgets != null) {
            for (i in widgets!!.indices) {
                if (widgetsAccesses!![i] != null && widgets!![i] !is TextInputModel) {
                    val modelContainer =
                        FrameLayout(requireContext())
                    val containerParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    containerParams.setMargins(0, 0, 0, Toolkit.dpToPx(8))
                    modelContainer.layoutParams = containerParams

                    val widget = widgets!![i]
                    val widgetView = widget.display(requireContext())
                    // A text input puts the ACL overlay at bottom-end. Any other widget puts it at
                    // top-end.
                    val leftWidget = widgetView is TextInputView
                    var withMargin = false
                    if (widgetView != null) {
                        if (widgetView is TextInputView) {
                            // The stored index is the container's child count before the wrapper
                            // is added below, which is exactly the position the wrapper will take.
                            // For example, with two biography views and the items list already
                            // present, the name maps to 3 and the wrapper becomes child 3.
                            this.widgetNameToIndex[widgetView.name] = formFieldsContainer?.childCount
                        } else if (widgetView is SwitcherRadioGroupView) {
                            this.widgetNameToIndex[widgetView.name] = formFieldsContainer?.childCount
                        }
                        // For these field types the ACL overlay gets a 12dp end margin and the row
                        // gets no side margins. Other widget types get 12dp side margins on the
                        // whole row instead.
                        if (widgetView is DropDownView || widgetView is SwitcherRadioGroupView || widgetView is TextInputView) {
                            withMargin = true
                        } else if (widgetView is CitySelectorView) {
                            withMargin = true
                            widgetView.onFieldFocus = {
                            }
                        }

                        val params = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        params.setMargins(0, Toolkit.dpToPx(12), 0, Toolkit.dpToPx(4))
                        modelContainer.addView(widgetView, params)
                    }

                    val acl = widgetsAccesses!![i]
                    // Setting fragmentMode before display lets the ACL model render its view for
                    // use inside this dialog.
                    acl.fragmentMode = true
                    val aclView = acl.display(
                        requireContext()
                    )
                    val aclParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    aclParams.gravity = if (leftWidget) Gravity.BOTTOM or Gravity.END else Gravity.END or Gravity.TOP
                    if (withMargin) {
                        aclParams.setMargins(0, 0, Toolkit.dpToPx(12), 0)
                    }
                    aclView.setLayoutParams(aclParams)
                    modelContainer.addView(aclView)

                    if (formFieldsContainer != null) {
                        val params = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        if (!withMargin) {
                            params.setMargins(Toolkit.dpToPx(12), 0, Toolkit.dpToPx(12), 0)
                        }
                        formFieldsContainer!!.addView(modelContainer, params)
                    }
                } else {

                    val widget = widgets!![i]
                    val view = widget.display(requireContext())

                    if (view != null && widgetsAccesses!![i] != null && view is TextInputView) {
                        val aclModel = widgetsAccesses!![i]
                        aclModel.fragmentMode = true
                        view.setEndWidget(aclModel.display(requireContext()))
                    }

                    if (formFieldsContainer != null && view != null) {
                        val params = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        var margin = 0
                        // Here too, only views that are not dropdown, city, switcher or text input
                        // get 12dp side margins.
                        if (view !is DropDownView && view !is CitySelectorView && view !is SwitcherRadioGroupView && view !is TextInputView) {
                            margin =
                                Toolkit.dpToPx(12)
                        }
                        if (view is CitySelectorView) {
                            view.onFieldFocus = {
                            }
                        }
                        if (view is TextInputView) {
                            // The position is recorded before addView, so it equals the index the
                            // view will have in the container.
                            this.widgetNameToIndex[view.name] = formFieldsContainer!!.childCount
                        } else if (view is SwitcherRadioGroupView) {
                            this.widgetNameToIndex[view.name] = formFieldsContainer!!.childCount
                        }
                        // The last widget gets a 20dp bottom margin instead of 4dp, which leaves
                        // space above the buttons.
                        if (i == widgets!!.size - 1) {
                            params.setMargins(margin, Toolkit.dpToPx(12), margin, Toolkit.dpToPx(20))
                        } else {
                            params.setMargins(margin, Toolkit.dpToPx(12), margin, Toolkit.dpToPx(4))
                        }
                        formFieldsContainer!!.addView(view, params)
                    }
                }
            }
        }

        this.saveButton = view.findViewById(R.id.save_button)
        saveButton!!.setTextColor(R.color.button_view)
        // The save request carries the section type and every value fillParams collects. On
        // success the dialog posts UPDATE_ANKETA_SECTIONS with the user's name, or an empty string
        // when there is no user, and then dismisses itself. On failure the callback receives the
        // widget models with their error texts.
        saveButton!!.setOnClickListener{
            AnketaController.edit(
                type,
                AnketaController.EditParams().apply {
                    formFieldsContainer?.let { fillParams(it, params) }
                },
                {
                    Observation.instance.post(Observation.UPDATE_ANKETA_SECTIONS, SpacesApp.instance.user?.name ?: "")
                    dismiss()
                },
                { _, widgets, _ ->
                    for (widget in widgets ?: return@edit) {
                        if (widget is TextInputModel && !TextUtils.isEmpty(widget.error)) {
                            // Only fields whose position was recorded in createView can show an
                            // error. Others are skipped.
                            val i = this.widgetNameToIndex[widget.name] ?: continue

                            SpacesApp.runUI {
                                // The container is read again on the UI thread because
                                // onDestroyView may have cleared it in the meantime.
                                val container = formFieldsContainer ?: return@runUI
                                val fieldRow = container.getChildAt(i) ?: return@runUI

                                // A wrapped row holds the field at child 0, because the widget
                                // view was added before the ACL view. The name check makes sure an
                                // error never lands on a different field that happens to sit at
                                // that position.
                                if (fieldRow is FrameLayout) {
                                    val m = fieldRow.getChildAt(0)
                                    if (m != null && m is TextInputView && m.name == widget.name) {
                                        m.setModel(widget)
                                    }
                                } else if (fieldRow is TextInputView && fieldRow.name == widget.name) {
                                    fieldRow.setModel(widget)
                                }

                            }
                        } else if (widget is RadioGroupModel && !TextUtils.isEmpty(widget.error)) {
                            val i = this.widgetNameToIndex[widget.name] ?: continue
                            SpacesApp.runUI {
                                val container = formFieldsContainer ?: return@runUI
                                val fieldRow = container.getChildAt(i) ?: return@runUI

                                // mode 3 is the switcher representation of a radio group
                                if (fieldRow is FrameLayout) {
                                    val m = fieldRow.getChildAt(0)
                                    // Only radio groups in switcher mode are updated. Other modes
                                    // have no matching view here.
                                    if (m != null && widget.mode == RadioGroupModel.MODE.SWITCHER && m is SwitcherRadioGroupView) {
                                        if (m.name == widget.name) {
                                            m.setModel(widget)
                                        }
                                    }
                                } else if (widget.mode == RadioGroupModel.MODE.SWITCHER && fieldRow is SwitcherRadioGroupView) {
                                    if (fieldRow.name == widget.name) {
                                        fieldRow.setModel(widget)
                                    }
                                }

                            }
                        }
                    }
                })
        }

        // Cancel dismisses the dialog without sending anything.
        this.cancelButton = view.findViewById(R.id.cancel_button)
        cancelButton!!.setTextColor(R.color.button_view_gray)
        cancelButton!!.setOnClickListener{ dismiss() }
        return view
    }

    /**
     * The photo is deleted only when this fragment's activity is the current activity, or the last
     * one when no activity is current. The avatar returned by the delete call is then shown on the
     * UI thread.
     */
    override fun onAction(id: Int, vararg args: Any?) {
        if (id == Observation.REMOVE_AVATAR) {
            val ctx = activity ?: return

            if (ctx === SpacesApp.instance.currentActivity ||
                (SpacesApp.instance.currentActivity == null && ctx === SpacesApp.instance.lastActivity)) {
                AnketaController.photoDelete {
                    SpacesApp.runUI {
                        avatarEditView?.setUploadedAvatar(it.avatar)
                    }
                }
            }
        }
    }

    /**
     * Dropping the view references lets the destroyed views be freed even though the fragment
     * itself may live on.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        formFieldsContainer = null
        saveButton = null
        cancelButton = null
        avatarEditView = null
        scrollView = null
    }

    /**
     * Registered when the fragment is constructed, as AndroidX requires before the fragment is
     * created. The result's "code" extra is passed to parseAttachment as the request code. Only
     * the first parsed attachment is used, matching the one-file limit. If it is a picture, it is
     * saved as the profile photo and its thumbnail is shown.
     */
    val fileUpload: ActivityResultLauncher<Intent?> =
        registerForActivityResult<Intent?, Intent?>(UploadFileResultContract(), ActivityResultCallback { result: Intent? ->
            if (result != null) {
                try {
                    val attachments: List<Any?> = getUploader().parseAttachment(
                        result.getIntExtra("code", 0),
                        result,
                        this
                    )
                    if (!attachments.isEmpty()) {
                        val attachment = attachments[0]
                        if (attachment is AttachModel.PictureAttachModel) {
                            val picture = attachment.picture
                            picture?.let { pic ->
                                AnketaController.photoEdit(pic.outerId) {
                                    SpacesApp.runUI {
                                        avatarEditView?.setUploadedAvatar(
                                            pic.thumbLink ?: ""
                                        )
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Throwable) {
                    // The pending attachment URI is cleared on failure before the exception is
                    // rethrown, just as it is cleared after a normal or empty result.
                    getUploader().attachmentUri = null
                    throw e
                }
            }
            getUploader().attachmentUri = null
        })


    /**
     * Every uploaded picture becomes the profile photo through photoEdit with its outer id. The
     * thumbnail is then shown, or an empty link when it has none. activeAttach is not used.
     */
    override fun onUploaded(attachment: AttachModel, activeAttach: Boolean) {
        SpacesApp.runUI {
            if (attachment is AttachModel.PictureAttachModel) {
                val picture = attachment.picture
                picture?.let { pic ->
                    AnketaController.photoEdit(pic.outerId) {
                        SpacesApp.runUI {
                            avatarEditView?.setUploadedAvatar(pic.thumbLink ?: "")
                        }
                    }
                }
            }
        }
    }

    /**
     * Upload progress is not shown in this dialog.
     */
    override fun onProgress(attachment: AttachModel?, progress: Int, total: Int) {
    }

    /**
     * Upload failures are shown by the uploader's error alert, using the fragment's current
     * activity.
     */
    override fun onFailed(attachment: AttachModel?, e: Exception) {
        this.getUploader().alertError(this.activity, e)
    }

    /**
     * The camera's photo comes back here (the Uploader starts the camera for this fragment) and is
     * uploaded; onUploaded then saves it as the profile photo.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            // Only a successful result is parsed. The finally block clears the pending attachment
            // URI on every outcome, including cancel and exceptions.
            if (resultCode == Activity.RESULT_OK) getUploader().parseAttachment(requestCode, data, this)
        } finally {
            getUploader().attachmentUri = null
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Permission results are forwarded only to an existing uploader. One is never created
        // here.
        mUploader?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        /**
         * Loads the edit models asynchronously, and when they arrive shows the dialog on the
         * current activity. Nothing is shown if no activity is current at that moment. Passing the
         * models through arguments lets onCreateDialog rebuild the form when the fragment is
         * recreated. The bundle keys must match the ones read in onCreateDialog.
         */
        fun setupAndShow(
            sectionType: Int,
            add: Boolean = false,
            dismissListener: DialogInterface.OnDismissListener? = null
        ) {
            AnketaController.getEditWidgets(sectionType, add) { biographyWidgets, itemsList, widgets, widgetsAccesses, avatarWidget, datingEdit ->
                val activity = SpacesApp.instance.currentActivity ?: return@getEditWidgets

                val fragment = AnketaEditFragment()
                val args = Bundle()
                args.putInt("type", sectionType)
                args.putParcelableArrayList("biography_widgets", biographyWidgets)
                args.putParcelable("list", itemsList)
                args.putParcelableArrayList("widgets", widgets)
                args.putParcelableArrayList("widgets_accesses", widgetsAccesses)
                args.putParcelable("avatar_widget", avatarWidget)
                args.putParcelable("dating_edit", datingEdit)
                fragment.arguments = args
                fragment.dismissListener = dismissListener
                fragment.show(activity.supportFragmentManager, AnketaEditFragment::class.java.name)
            }
        }
    }

    /**
     * Section id for which the uploader is created when the dialog opens.
     */
    object SECTION {
        const val MAIN: Int = 1
    }
}
