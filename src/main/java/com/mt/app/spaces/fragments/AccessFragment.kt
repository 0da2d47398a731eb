/*
 * Lets the user pick an access type, password and user list for a diary topic in an alert dialog,
 * then reports the choice through a callback. setupAndShow sets the public fields and the callback
 * directly on a new instance before showing it. onCreateDialog builds an AccessView from those
 * fields. On Save, onClick either reports the choice locally or sends the view's params through
 * DiaryController.editAccess and waits for the icon it returns. transformToAccessButton wires a
 * button to open this dialog and writes the result back into the settings model and the button
 * icon.
 */
package com.mt.app.spaces.fragments

import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Access
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.controllers.DiaryController
import com.mt.app.spaces.models.diary.BaseDiaryTopicModel
import com.mt.app.spaces.views.AccessView
import com.mt.app.spaces.views.base.ButtonView
import java.io.IOException
import java.lang.ref.WeakReference

class AccessFragment : DialogFragment(), DialogInterface.OnClickListener {
    /**
     * Must be assigned before onCreateDialog reads password and usersList from it, as setupAndShow
     * does; otherwise the lateinit access throws.
     */
    lateinit var accessModel: BaseDiaryTopicModel.DiaryAccessModel
    private lateinit var accessView: AccessView
    /**
     * When true, Save builds the icon path locally and skips the editAccess request.
     */
    var withoutServer = false
    var accessTypes: List<Int> = ArrayList()
    /**
     * This is only the initial selection; the callback reports accessView.currentAccessType, which
     * the user may have changed.
     */
    var currentAccessType: Int = 0
    var topicId: Int = 0
    var postfix: String = ""
    /**
     * Held only in this field, not in arguments, so a dialog the system recreates closes (onCreate).
     */
    private var onSuccess: ((
            type: Int,
            icon: String,
            password: String,
            selectedGroups: ArrayList<String>
    )
    -> Unit)? = null

    /**
     * Handles both buttons, because onCreateDialog registers this fragment as the listener for
     * Save and Cancel.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_NEGATIVE) dialog.dismiss()
        else if (which == DialogInterface.BUTTON_POSITIVE) {
            if (withoutServer) {
                // If TYPE_TO_ICON maps the chosen type to "x", the callback gets "access/x.png"; a
                // type with no entry skips the callback, but the dialog still closes below.
                Access.TYPE_TO_ICON[accessView.currentAccessType]?.let {
                    onSuccess?.invoke(accessView.currentAccessType,
                            "access/$it.png",
                            accessView.password,
                            accessView.usersList
                    )
                }
                dialog.dismiss()
                return
            }
            // On the server path, AccessView writes its fields into apiParams and editAccess runs
            // for topicId.
            val apiParams = ApiParams()
            accessView.fillParams(apiParams)
            DiaryController.editAccess(
                    topicId,
                    apiParams
            ) { icon ->
                onSuccess?.invoke(accessView.currentAccessType,
                        icon,
                        accessView.password,
                        accessView.usersList
                )
                // Dismissed only inside the result callback, so the dialog stays open until
                // editAccess reports an icon.
                dialog.dismiss()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (a rotation, a restored process), the dialog has lost its
        // access model and callback, held in fields: it closes, and the user opens it again.
        if (savedInstanceState != null) {
            // Clearing showsDialog before dismissing keeps onCreateDialog from running against the
            // unset accessModel.
            showsDialog = false
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        // The result of super is discarded; the AlertDialog built below is the one that is shown.
        super.onCreateDialog(savedInstanceState)
        // accessView is created here, so onClick depends on onCreateDialog having already run.
        accessView = AccessView(requireActivity())
        accessView.fill(
                accessTypes = accessTypes,
                currentAccessType = currentAccessType,
                password = accessModel.password ?: "",
                usersList = accessModel.usersList ?: arrayListOf()
        )
        // A weak reference to the child fragment manager lets the view open its own fragments
        // without holding the manager strongly.
        accessView.fragmentManager = WeakReference(childFragmentManager)
        accessView.setPadding(
                Toolkit.dpToPx(4),
                Toolkit.dpToPx(8),
                Toolkit.dpToPx(4),
                0
        )
        accessView.postfix = postfix
        return AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
                .setView(accessView)
                .setPositiveButton(R.string.save, this)
                .setNegativeButton(R.string.cancel, this).create()
    }

    companion object {
        @JvmStatic
        fun setupAndShow(
                topicId: Int,
                postfix: String,
                accessModel: BaseDiaryTopicModel.DiaryAccessModel,
                accessTypes: List<Int>,
                currentAccessType: Int = 0,
                withoutServer: Boolean = false,
                onSuccess: (
                        type: Int,
                        icon: String,
                        password: String,
                        selectedGroups: ArrayList<String>
                ) -> Unit
        ) {
            val fragment = AccessFragment()
            fragment.accessTypes = accessTypes
            fragment.currentAccessType = currentAccessType
            fragment.topicId = topicId
            fragment.postfix = postfix
            fragment.accessModel = accessModel
            fragment.withoutServer = withoutServer
            fragment.onSuccess = onSuccess
            // With no current activity, the fragment is built but never shown, and onSuccess never
            // runs.
            if (SpacesApp.getInstance().currentActivity != null) {
                fragment.show(SpacesApp.getInstance().currentActivity!!.supportFragmentManager,
                        AccessFragment::class.java.name)
            }
        }

        /**
         * Sets the button's description and icon from settings. If settings are editable and this
         * is not a preview, a tap opens the dialog with six access types and settings.outerId
         * preselected.
         */
        fun transformToAccessButton(
                button: ButtonView,
                id: Int,
                postfix: String,
                settings: BaseDiaryTopicModel.DiaryAccessModel,
                coloredIcon: Boolean = false,
                withoutServer: Boolean = false,
                isPreview: Boolean = false
        ) {
            button.contentDescription = SpacesApp.formatString(R.string.adjust_access,
                    settings.title)
            try {
                // With coloredIcon, the icon comes from TYPE_TO_ICON via outerId, and a type with
                // no entry leaves the icon unchanged; otherwise getIconDrawable is used.
                if (coloredIcon) Access.TYPE_TO_ICON[settings.outerId]?.let {
                    button.setIcon(SpacesApp.loadIcon("access/$it.png"))
                } else button.setIcon(settings.getIconDrawable())
            } catch (ioException: IOException) {
                ioException.printStackTrace()
            }
            // Read-only or preview buttons keep their icon but get no click listener.
            if (!settings.editable || isPreview) return
            button.setOnClickListener {
                setupAndShow(id, postfix, settings,
                        listOf(Access.TYPE.NA, Access.TYPE.OWNER_ONLY, Access.TYPE.FRIENDS_ONLY, Access.TYPE.FRIENDS_OF_FRIENDS, Access.TYPE.BY_PASSWORD, Access.TYPE.BY_ACCESS_LIST),
                        settings.outerId,
                        withoutServer
                ) { type, icon, password, selectedGroups ->
                    settings.outerId = type
                    // Writing the result back into settings means the next tap preselects the new
                    // type and shows the new password and users.
                    settings.icon = icon
                    settings.password = password
                    settings.usersList = selectedGroups
                    // The icon is refreshed the same way as at setup, now using the updated
                    // outerId.
                    try {
                        if (coloredIcon) Access.TYPE_TO_ICON[settings.outerId]?.let {
                            button.setIcon(SpacesApp.loadIcon("access/$it.png"))
                        } else button.setIcon(settings.getIconDrawable())
                    } catch (ioException: IOException) {
                        ioException.printStackTrace()
                    }
                }
            }
        }

        /**
         * Sets only the icon and description and adds no listener, so this view never opens the
         * dialog.
         */
        fun transformToShortAccessButton(
                view: AppCompatImageView,
                settings: BaseDiaryTopicModel.DiaryAccessModel) {
            view.contentDescription = SpacesApp.formatString(R.string.adjust_access,
                    settings.title)
            try {
                view.setImageDrawable(settings.getIconDrawable())
            } catch (ioException: IOException) {
                ioException.printStackTrace()
            }
        }
    }
}
