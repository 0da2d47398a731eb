/*
 * Wraps ReactionsUsersFragment in a dialog. setupAndShow puts the object id and type in the
 * arguments, and onCreateView reads them and builds a padded FrameLayout. onViewCreated then
 * places the child fragment in that layout with the same two values, and onStart widens the window
 * to full width.
 */
package com.mt.app.spaces.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit

class ReactionsUsersDialogFragment : DialogFragment() {
    /**
     * Both default to 0 when the arguments lack them, and are passed on unchanged to the child
     * fragment.
     */
    private var objectId : Long = 0
    private var objectType: Int = 0
    companion object {

        @JvmStatic
        fun setupAndShow(type: Int, id: Long) {
            SpacesApp.instance.currentActivity?.let {
                val bundle = Bundle()
                bundle.putLong("object_id", id)
                bundle.putInt("object_type", type)
                ReactionsUsersDialogFragment().apply {
                    arguments = bundle
                    show(
                        it.supportFragmentManager,
                        ReactionsUsersDialogFragment::class.java.name
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set here, before the dialog is created, to take effect.
        setStyle(STYLE_NO_TITLE, R.style.Theme_Spaces_Dialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returning null means no view, so onViewCreated is not called and no child fragment is
        // added.
        if(arguments == null) {
            dismiss()
            return null
        }
        objectId = requireArguments().getLong("object_id", 0)
        objectType = requireArguments().getInt("object_type", 0)
        return createView()
    }

    fun createView(): View {
        val view = FrameLayout(requireContext())
        // The child transaction targets this id, so the container needs it.
        view.id = R.id.widget
        view.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT)
        view.setPadding(Toolkit.dpToPx(4), Toolkit.dpToPx(4), Toolkit.dpToPx(4), Toolkit.dpToPx(4))
        view.background = SpacesApp.d(R.drawable.outer_dialog_background)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // replace swaps out any fragment already in the container, so at most one list is shown
        // there.
        childFragmentManager.beginTransaction().replace(
            R.id.widget,
            ReactionsUsersFragment().apply {
                arguments = Bundle().apply {
                    putLong("object_id", objectId)
                    putInt("object_type", objectType)
                }
            }).commit()
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart, once the dialog window exists, so the dialog spans the screen width and
        // fits its content height.
        dialog?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT)
    }
}
