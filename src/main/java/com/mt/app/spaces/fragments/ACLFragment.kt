/*
 * Shows a bottom sheet that lists access groups as radio rows, marks the current one, and passes
 * the tapped group to a callback before closing. setupAndShow puts the list and the current group
 * into the arguments bundle and stores the callback on the new instance. onCreateView reads the
 * bundle back, and createView builds one row per group.
 */
package com.mt.app.spaces.fragments

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.acl.ACLSettingsModel
import com.mt.app.spaces.views.base.RightRadioButton
import java.io.IOException

class ACLFragment : BottomSheetDialogFragment() {
    /**
     * Filled from the "checkboxes" argument in onCreateView, and its order is the order in which
     * rows appear.
     */
    private var acls: ArrayList<ACLSettingsModel.ACLGroupModel> = arrayListOf()
    private var currentACL: ACLSettingsModel.ACLGroupModel? = null
    /**
     * Set only by setupAndShow and not kept in arguments; if it is null, a tap still dismisses the
     * sheet but reports nothing.
     */
    private var onChoose: ((o: ACLSettingsModel.ACLGroupModel) -> Unit)? = null
    private var itemsContainer: LinearLayout? = null

    /**
     * Inflates the layout without a parent and appends one RightRadioButton per entry in acls, so
     * acls and currentACL must be read first.
     */
    fun createView(inflater: LayoutInflater, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.drop_down_fragment, null, false)
        itemsContainer = view.findViewById(R.id.items_container)
        for (access in acls) {
            var drawable: Drawable? = null
            // If the icon fails with an IOException, drawable stays null and the row is still
            // added, just without an icon.
            try {
                drawable = access.iconDrawable
            } catch (e: IOException) {
                e.printStackTrace()
            }
            val dropDown = RightRadioButton(
                    requireContext(),
                    access.type,
                    drawable,
                    access.caption
            )
            // The lambda captures this iteration's group, so each row reports its own entry.
            dropDown.setOnClick {
                onChoose?.invoke(access)
                dismiss()
            }
            // Without a current ACL, the entry of type 0 is checked
            if (access.type == (currentACL?.type ?: 0)) dropDown.setChecked(true)
            // Full width and content height, so rows stack one under another in the container.
            dropDown.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            itemsContainer?.addView(dropDown)
        }
        return view
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // With no arguments there is no list to show, so the sheet is dismissed and no view is
        // returned.
        return if (arguments == null) {
            dismiss()
            null
        } else {
            // The !! makes a missing "checkboxes" list throw; "acl" may be absent, which leaves
            // currentACL null.
            acls = requireArguments().getParcelableArrayList("checkboxes")!!
            currentACL = requireArguments().getParcelable("acl")
            createView(inflater, savedInstanceState)
        }
    }

    companion object {
        @JvmStatic
        fun setupAndShow(
                acls: ArrayList<ACLSettingsModel.ACLGroupModel>,
                currentACL: ACLSettingsModel.ACLGroupModel,
                onChoose: (o: ACLSettingsModel.ACLGroupModel) -> Unit
        ) {
            // If no activity is current, nothing is shown and onChoose is never called.
            val activity = SpacesApp.getInstance().currentActivity
            if (activity != null) {
                val fragment = ACLFragment()
                val b = Bundle()
                b.putParcelableArrayList("checkboxes", acls)
                b.putParcelable("acl", currentACL)
                fragment.arguments = b
                fragment.onChoose = onChoose
                fragment.show(
                        activity.supportFragmentManager,
                        ACLFragment::class.java.name
                )
            }
        }
    }
}
