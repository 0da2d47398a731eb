/*
 * Dialog for inviting friends to a chat room. It embeds a FriendsFragment as a picker and shows
 * each picked name as a removable chip above it. The room id comes from the "room_id" argument set
 * by setupAndShow. The friends map holds the selection: onUserListChange keeps it in step with the
 * picker's set, and removing a chip tells the picker through cancelUser. onCreateDialog builds the
 * view, onCreateView returns that same view, and onViewCreated then attaches the picker.
 */
package com.mt.app.spaces.activities.chat.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.ChatController
import com.mt.app.spaces.fragments.FriendsFragment
import com.mt.app.spaces.models.user.UserListItemModel
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.contacts.SelectedContactView

class InviteFragment : DialogFragment() {

    private var friendsList: FlexboxLayout? = null

    private var inviteButton: ButtonView? = null

    private var cancelButton: ButtonView? = null

    private var customView: View? = null

    /**
     * Maps each selected username to its chip; the keys are exactly what the invite button sends.
     */
    private val friends = hashMapOf<String, SelectedContactView>()

    private var friendsFragment: FriendsFragment? = null

    /**
     * Read from the arguments in onCreateDialog; getInt yields 0 when the key is absent.
     */
    private var roomId = 0

    private fun addSelectedUser(name: String) {
        val friend = SelectedContactView(SpacesApp.context(context), name).apply {
            setButtonPadding(Toolkit.dpToPx(10))
        }

        friendsList?.addView(friend)

        // Checked before the map insert, so the padding is applied only for the first chip;
        // deleteSelectedUser clears it when the last chip goes.
        if (friends.isEmpty()) {
            friendsList?.setPadding(Toolkit.dpToPx(6), 0, Toolkit.dpToPx(6), Toolkit.dpToPx(6))
        }

        friends[name] = friend

        friend.cancelButton.setOnClickListener {
            deleteSelectedUser(name)
        }
    }

    /**
     * Returns false and leaves the picker untouched when the name is not selected.
     */
    private fun deleteSelectedUser(name: String): Boolean {
        friends[name]?.let { friend ->
            friendsList?.removeView(friend)
            friends.remove(name)
            if (friends.isEmpty()) {
                friendsList?.setPadding(0, 0, 0, 0)
            }
            // Keeps the picker's own selection matching the chips when a chip is removed here.
            friendsFragment?.cancelUser(name)
            return true
        }
        return false
    }

    fun createView(inflater: LayoutInflater): View {
        // Inflated without a parent because AlertDialog.setView attaches it later.
        return inflater.inflate(R.layout.chat_invite_fragment, null, false).apply {
            friendsList = findViewById<FlexboxLayout>(R.id.users_list).apply {
                flexWrap = FlexWrap.WRAP
            }

            inviteButton = findViewById<ButtonView>(R.id.invite_button).apply {
                setTextColor(R.color.button_view)
                setOnClickListener {
                    // The dialog closes only when the controller's callback runs, not when the
                    // button is pressed.
                    ChatController.invite(roomId, friends.keys) {
                        dismiss()
                    }
                }
            }

            cancelButton = findViewById<ButtonView>(R.id.cancel_button).apply {
                setTextColor(R.color.grey_to_black)
                setOnClickListener {
                    dismiss()
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)
        if (arguments == null) {
            dismiss()
        }
        arguments?.let {
            roomId = it.getInt("room_id")
        }
        customView = createView(LayoutInflater.from(activity))
        return AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog).setView(customView).create()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns the view already placed in the AlertDialog, so onViewCreated runs for it and can
        // attach the picker.
        return customView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        inviteButton = null
        cancelButton = null
        friendsList = null
        friendsFragment = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Uses the child fragment manager, so the picker lives and is destroyed with this dialog.
        friendsFragment = FriendsFragment.start(
            childFragmentManager,
            R.id.friends_list_container,
            object : FriendsFragment.OnContactSelected {
                override fun onContactSelected(contact: UserListItemModel) {
                    // A single contact pick closes the picker by popping the child back stack,
                    // then drops the reference.
                    childFragmentManager.popBackStack()
                    friendsFragment = null
                }

                // Diffs the two sets. Example: selected {a, b} and the picker reports {b, c}; a is
                // deleted, c is added, and b is left as it is.
                override fun onUserListChange(usernames: Set<String>) {
                    friends.keys.subtract(usernames).forEach {
                        deleteSelectedUser(it)
                    }
                    usernames.subtract(friends.keys).forEach {
                        addSelectedUser(it)
                    }
                }
            }
        )
    }

    companion object {
        @JvmStatic
        fun setupAndShow(roomId: Int) {
            // Without a current activity there is no fragment manager to show on, so nothing is
            // shown.
            SpacesApp.instance.currentActivity?.let {
                InviteFragment().apply {
                    arguments = Bundle().also { bundle ->
                        bundle.putInt("room_id", roomId)
                    }
                }.show(it.supportFragmentManager, InviteFragment::class.java.name)
            }
        }
    }
}
