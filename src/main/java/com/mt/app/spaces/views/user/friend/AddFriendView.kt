/*
 * Shows up to three friend actions (add, revoke a pending request, delete a friend) for one user,
 * filled in from an AddFriendModel. Both constructors inflate the layout and style the three
 * buttons, then setModel decides from the model's flags which buttons are visible and what their
 * labels, icons and clicks do. Clicks go to FriendsController or open AddFriendFragment, and
 * revoke and delete first ask for confirmation. The confirmation uses the container and layout
 * params stored by specialChoiceContainer, which setModel reads when it runs, so that call must
 * come before setModel.
 */
package com.mt.app.spaces.views.user.friend

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.friends.fragments.AddFriendFragment
import com.mt.app.spaces.controllers.FriendsController
import com.mt.app.spaces.models.user.friend.AddFriendModel
import com.mt.app.spaces.views.base.ButtonView
import java.lang.ref.WeakReference

class AddFriendView: ConstraintLayout {

    /**
     * Inflates with attachToRoot true so the layout's children become children of this view and
     * findViewById can reach them. The XML constructor below repeats the same steps.
     */
    constructor(context: Context): super(context) {
        LayoutInflater.from(context).inflate(R.layout.add_friend_view, this, true)

        addButton = findViewById<ButtonView>(R.id.add_link).apply {
            setTextColor(R.color.button_view)
            setBackground(R.drawable.button_view_state_transparent)
        }

        revokeButton = findViewById<ButtonView>(R.id.revoke_link).apply {
            setTextColor(R.color.button_view_gray)
            setBackground(R.drawable.button_view_state_transparent)
        }

        deleteButton = findViewById<ButtonView>(R.id.delete_link).apply {
            setTextColor(R.color.green_to_black)
            setBackground(R.drawable.button_view_state_transparent)
        }
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.add_friend_view, this, true)

        addButton = findViewById<ButtonView>(R.id.add_link).apply {
            setTextColor(R.color.button_view)
            setBackground(R.drawable.button_view_state_transparent)
        }

        revokeButton = findViewById<ButtonView>(R.id.revoke_link).apply {
            setTextColor(R.color.button_view_gray)
            setBackground(R.drawable.button_view_state_transparent)
        }

        deleteButton = findViewById<ButtonView>(R.id.delete_link).apply {
            setTextColor(R.color.green_to_black)
            setBackground(R.drawable.button_view_state_transparent)
        }
    }

    private val addButton: ButtonView
    private val revokeButton: ButtonView
    private val deleteButton: ButtonView

    fun setModel(model: AddFriendModel) {
        // Add is hidden when a request is pending or the users are already friends. Otherwise
        // addLink must be non-null, or the !! throws.
        if (model.alreadyFriends || model.pendingExists) {
            addButton.visibility = View.GONE
        } else {
            val addLabel = model.addLink!!.label
            addLabel?.let {
                addButton.setText(it.text)
                addButton.setIcon(it.standardIcon)
            }

            // A disabled link shows its reason and gets no click listener in this call.
            if (model.addLink!!.isDisabled) {
                addButton.disabledWithReason(model.addLink!!.disableReason)
            } else {
                addButton.setOnClickListener {
                    // When inPendings is set, clicking adds through the controller right away.
                    // Otherwise the fragment is shown for this friend name.
                    if (model.inPendings) FriendsController.add(model.friendName)
                    else AddFriendFragment.setupAndShow(model.friendName)
                }
            }

            addButton.visibility = View.VISIBLE
        }

        // Revoke is shown only while a request is pending, and revokeLink must then be non-null.
        if (!model.pendingExists) {
            revokeButton.visibility = View.GONE
        } else {
            val addLabel = model.revokeLink!!.label
            addLabel?.let {
                revokeButton.setText(it.text)
                revokeButton.setIcon(it.standardIcon)
            }

            // The container is read with get() at this point. It is null if specialChoiceContainer
            // was not called or the group was collected.
            revokeButton.setOnClickListenerWithChoice(
                SpacesApp.s(R.string.friends_revoke_sure), {
                    FriendsController.revoke(model.friendName)
                }, null, specialChoiceContainer.get(), specialChoiceParams
            )

            revokeButton.visibility = View.VISIBLE
        }

        // With alreadyFriends true and pendingExists false, add and revoke are hidden and only
        // delete is visible.
        if (!model.alreadyFriends) {
            deleteButton.visibility = View.GONE
        } else {
            val addLabel = model.deleteLink!!.label
            addLabel?.let {
                deleteButton.setText(it.text)
                deleteButton.setIcon(it.standardIcon)
            }

            // The confirmation text is formatted with the friend's name.
            deleteButton.setOnClickListenerWithChoice(
                SpacesApp.s(R.string.friends_delete_sure, model.friendName), {
                    FriendsController.delete(model.friendName)
                }, null, specialChoiceContainer.get(), specialChoiceParams
            )

            deleteButton.visibility = View.VISIBLE
        }
    }

    /**
     * Held weakly so this view does not keep the container alive.
     */
    private var specialChoiceContainer: WeakReference<ViewGroup?> = WeakReference(null)
    private var specialChoiceParams: ViewGroup.LayoutParams? = null

    /**
     * Only listeners attached by later setModel calls pick these values up.
     */
    fun specialChoiceContainer(viewGroup: ViewGroup, params: ViewGroup.LayoutParams) {
        specialChoiceContainer = WeakReference(viewGroup)
        specialChoiceParams = params
    }

}
