/*
 * Shows a dialog that takes an invite message and sends a friend request to the user name passed
 * in its arguments. `setupAndShow` puts the name under the "user" key and shows the dialog on the
 * current activity. `onCreateDialog` reads that name before building the view, so the send
 * button's click handler can pass it, together with the message text, to `FriendsController.add`
 * before dismissing. View references are dropped in `onDestroyView`.
 */
package com.mt.app.spaces.activities.friends.fragments

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.controllers.FriendsController
import com.mt.app.spaces.views.base.ButtonView

class AddFriendFragment: DialogFragment() {

    private var inviteMessage: EditText? = null
    private var sendButton: ButtonView? = null
    private var userName: String = ""

    fun createView(): View {
        val view = layoutInflater.inflate(R.layout.add_friend_fragment, null, false)
        inviteMessage = view.findViewById(R.id.invite_message)
        sendButton = view.findViewById<ButtonView>(R.id.send_button).apply {
            setTextColor(R.color.button_view_gray)
            setOnClickListener {
                // If `inviteMessage` is null, Kotlin's nullable `toString()` turns it into the
                // text "null".
                FriendsController.add(userName, inviteMessage?.text.toString())
                dismiss()
            }
        }
        return view
    }


    //<editor-fold desc="NP">
    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)
        if(arguments == null) dismiss()

        // A missing "user" key yields an empty name.
        userName = requireArguments().getString("user", "")
        return AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog).setView(createView()).create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the references keeps the fragment from holding views that belong to a destroyed
        // layout.
        inviteMessage = null
        sendButton = null
    }

    companion object {

        @JvmStatic
        fun setupAndShow(userName: String) {
            // Nothing is shown when there is no current activity; the class name serves as the
            // fragment tag.
            SpacesApp.instance.currentActivity?.let {
                AddFriendFragment().apply {
                    arguments = bundleOf("user" to userName)
                }.show(it.supportFragmentManager, AddFriendFragment::class.java.name)
            }
        }

    }
    //</editor-fold>

}
