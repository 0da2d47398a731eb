/*
 * Lets the user choose an access group for one object and saves it. setupAndShow copies the
 * current group, the selectable groups and the object id and type from an ACLEditorModel into
 * fields. onCreateDialog fills an ACLView from them, and the fragment itself handles both dialog
 * buttons. Save sends the view's current type through ACLController.setACL and hands the returned
 * model to onSuccess. transformToAccessButton wires a ButtonView to open this dialog and refresh
 * its icon from the result.
 */
package com.mt.app.spaces.fragments

import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.ACLController
import com.mt.app.spaces.models.acl.ACLEditorModel
import com.mt.app.spaces.views.ACLView
import com.mt.app.spaces.views.base.ButtonView

import java.io.IOException
import java.util.ArrayList

class GroupAccessFragment : DialogFragment(), DialogInterface.OnClickListener {
    var acls: List<ACLEditorModel.ACLGroupModel> = ArrayList()
    private var objectId: Int = 0
    private var objectType: Int = 0
    var currentGroup: ACLEditorModel.ACLGroupModel? = null
    private lateinit var aclView: ACLView
    private var onSuccess: ((ACLEditorModel) -> Unit)? = null

    companion object {
        /**
         * Fields are assigned directly on the new instance, not through arguments. Nothing is
         * shown when no activity is current.
         */
        @JvmStatic
        fun setupAndShow(editorModel: ACLEditorModel, onSuccess: ((ACLEditorModel) -> Unit)?) {
            val f = GroupAccessFragment().apply {
                currentGroup = editorModel.currentGroup
                acls = editorModel.virtualGroups
                objectId = editorModel.objectId
                objectType = editorModel.objectType

                this.onSuccess = onSuccess
            }

            SpacesApp.instance.apply {
                if (currentActivity != null)
                    f.show(currentActivity!!.supportFragmentManager, GroupAccessFragment::class.java.name)
            }
        }

        /**
         * The button's label and icon come from editorModel.currentGroup, which must be non-null.
         * An IOException while loading an icon is printed, and the button keeps its previous icon.
         * Each click opens the dialog; after a successful save it copies the returned current
         * group into editorModel and reloads the icon, so later clicks start from the saved group.
         */
        fun transformToAccessButton(button: ButtonView, editorModel: ACLEditorModel ) {
            button.apply {
                contentDescription = SpacesApp.s(R.string.adjust_access, editorModel.currentGroup!!.caption)
                try {
                    setIcon(editorModel.currentGroup!!.iconDrawable)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                setOnClickListener {
                    setupAndShow(editorModel) {
                        editorModel.currentGroup = it.currentGroup
                        try {
                            setIcon(editorModel.currentGroup!!.iconDrawable)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancel dismisses directly. For Save, onSuccess receives the model returned by setACL before
     * dismiss is called.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_NEGATIVE)
            dialog.dismiss()
        else if(which == DialogInterface.BUTTON_POSITIVE) {
            ACLController.setACL(objectType, objectId, aclView.currentType) {
                onSuccess?.invoke(it)

                dialog.dismiss()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)

        // With no current group there is nothing to preselect, so the fragment dismisses itself.
        // It still returns a bare dialog, since this method has to return one.
        if (currentGroup == null) {
            dismiss()
            return AppCompatDialog(requireActivity())
        }

        aclView = ACLView(requireActivity()).apply {
            fill(acls, currentGroup!!)
            setPadding(Toolkit.dpToPx(4), Toolkit.dpToPx(8), Toolkit.dpToPx(4), 0)
        }

        return AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
            .setView(aclView)
            .setPositiveButton(R.string.save, this)
            .setNegativeButton(R.string.cancel, this)
            .create()
    }
}
