/*
 * Shows a dialog of action rows and emoji reactions for one object, hosted by the current
 * activity. The companion puts the reactions, object id and type into the arguments and sets the
 * actions and click handler directly as fields. onCreateDialog reads the arguments back, then
 * createView builds the action rows and calls fillReactions. fillReactions rebuilds the reaction
 * grid, collapsed or expanded, and re-runs itself from the toggle button. Tapping a row or a
 * reaction performs it and dismisses the dialog. The two container fields link createView and
 * fillReactions and are cleared when the view is destroyed.
 */
package com.mt.app.spaces.fragments

import android.graphics.drawable.ColorDrawable
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.DialogFragment

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.UserObjectController
import com.mt.app.spaces.models.EmojiModel
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.utils.SpacDrawableUtils

class ActionsFragment : DialogFragment() {

    companion object {
        @JvmStatic
        fun setupAndShow(objectType: Int,
                         objectId: Long,
                         actions: ArrayList<ItemAction>,
                         reactions: ArrayList<EmojiModel>,
                         actionClick: ((ItemAction) -> Unit)?) {
            val currentActivity = SpacesApp.instance.currentActivity
            if (currentActivity != null) {
                val fragment = ActionsFragment()
                val bundle = Bundle()
                bundle.putParcelableArrayList("reactions", reactions)
                bundle.putLong("object_id", objectId)
                bundle.putInt("object_type", objectType)
                fragment.arguments = bundle
                fragment.actionClick = actionClick
                fragment.actions = actions
                fragment.show(currentActivity.supportFragmentManager, ActionsFragment::class.java.name)
            }
        }
    }

    private var availableReactions: ArrayList<EmojiModel>? = null
    private var actions: ArrayList<ItemAction> = arrayListOf()
    private var actionsContainer: LinearLayout? = null
    private var reactionsContainer: GridLayout? = null
    private var actionClick: ((ItemAction) -> Unit)? = null
    private var objectId: Long = 0
    private var objectType: Int = 0

    /**
     * Rebuilds the reaction list and object identity from the arguments before building the view,
     * because createView and the reaction click handlers read these fields.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)
        if (arguments == null) {
            dismiss()
        }else {
            availableReactions = requireArguments().getParcelableArrayList("reactions")
            objectId = requireArguments().getLong("object_id")
            objectType = requireArguments().getInt("object_type")
        }
        // Dismisses only when there are no actions and the reactions list is absent; a present but
        // empty list still opens the dialog.
        if (actions.isEmpty() && availableReactions == null) dismiss()

        val builder = AlertDialog.Builder(requireActivity())
        val inflater: LayoutInflater = layoutInflater
        val dialog = builder.setView(createView(inflater)).create()
        // Makes the window background transparent, so only the inflated layout's own backgrounds
        // are drawn.
        dialog.window?.setBackgroundDrawable(ColorDrawable(SpacesApp.c(R.color.transparent)))
        return dialog
    }

    /**
     * Inflates one row per action into the actions container and hides the container when there
     * are none, then hands off to fillReactions in collapsed mode.
     */
    fun createView(inflater: LayoutInflater): View {
        val dialogView = inflater.inflate(R.layout.message_fragment, null, false)
        val actionsContainer = dialogView.findViewById<LinearLayout>(R.id.actions_container)
        if (actions.isNotEmpty()) {
            for (action: ItemAction in actions) {
                val view = layoutInflater.inflate(R.layout.alert_dialog_item, actionsContainer, false)
                view.findViewById<LinearLayout>(R.id.all).background = SpacesApp.d(R.drawable.button_view_state)
                // A supplied actionClick replaces the action's own run callback, and either way
                // the dialog is dismissed after the click.
                view.setOnClickListener {
                    val click = actionClick
                    if (click != null) {
                        click(action)
                    }else {
                        action.run?.run()
                    }
                    dismiss()
                }
                val text = view.findViewById<TextView>(R.id.text)
                text.text = action.name
                text.setTextColor(ContextCompat.getColorStateList(SpacesApp.instance, action.textColor))
                text.background = SpacesApp.d(R.drawable.button_view_state)
                if (action.icon > 0) {
                    // mutate() gives this row its own drawable state, so the tint applied below
                    // does not leak to other users of the same icon resource.
                    val drawable = SpacesApp.d(action.icon).mutate()
                    // setCompoundDrawables draws using the drawable's current bounds, so the 20dp
                    // square must be set explicitly.
                    drawable.setBounds(0,0, Toolkit.dpToPx(20), Toolkit.dpToPx(20))
                    text.setCompoundDrawables(drawable,null,null,null)
                }
                TextViewCompat.setCompoundDrawableTintList(text, AppCompatResources.getColorStateList(SpacesApp.instance, action.textColor))
                val count = action.count
                val counterView = view.findViewById<TextView>(R.id.counter)
                // The counter appears only when the action carries a count; otherwise it is
                // removed from layout entirely.
                if (count != null) {
                    counterView.text = count.toString()
                    counterView.visibility = View.VISIBLE
                }else {
                    counterView.visibility = View.GONE
                }
                actionsContainer.addView(view)
            }
            actionsContainer.visibility = View.VISIBLE
        }else {
            actionsContainer.visibility = View.GONE
        }
        // Kept so fillReactions can hide or restore the action rows when the reaction list is
        // expanded or collapsed.
        this.actionsContainer = actionsContainer

        reactionsContainer = dialogView.findViewById(R.id.reactions_container)
        fillReactions(false)

        return dialogView
    }

    /**
     * When more is true, the action rows are hidden and every reaction is shown, with an up-arrow
     * toggle placed after the fifth. When more is false, the first five reactions are shown
     * followed by a down-arrow toggle. For example, 8 reactions collapsed give 5 emoji and one
     * arrow, and expanded give 5 emoji, the arrow, then 3 emoji. With five or fewer reactions, no
     * toggle appears.
     */
    private fun fillReactions(more: Boolean) {
        if (more) {
            actionsContainer?.visibility = View.GONE
        }else {
            if (actions.isNotEmpty()) {
                actionsContainer?.visibility = View.VISIBLE
            }
        }
        // Clears the grid first, so toggling rebuilds it instead of appending duplicates.
        reactionsContainer?.removeAllViews()
        availableReactions?.let { reactions ->
            if (reactions.isNotEmpty()) {
                var count = 0
                for (reaction: EmojiModel in reactions) {
                    // At the sixth reaction, show a toggle that expands or collapses the full list
                    if (count++ == 5) {
                        if (more) {
                            val view = AppCompatImageView(SpacesApp.context(context))
                            // Each cell is 80% of the reaction's size plus 8dp of padding on each
                            // side; the toggle takes the size of the sixth reaction.
                            view.layoutParams = FrameLayout.LayoutParams(
                                (Toolkit.dpToPx(reaction.width) * 0.8).toInt() + Toolkit.dpToPx(8) * 2,
                                (Toolkit.dpToPx(reaction.height) * 0.8).toInt() + Toolkit.dpToPx(8) * 2)
                            view.setPadding(Toolkit.dpToPx(8), Toolkit.dpToPx(8), Toolkit.dpToPx(8), Toolkit.dpToPx(8))
                            view.setImageDrawable(SpacesApp.d(R.drawable.ic_arrow_up))
                            ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(SpacesApp.c(R.color.inactive)))
                            view.background = SpacDrawableUtils.getCircleBackground(R.color.reactions_more_background)
                            view.setOnClickListener {
                                fillReactions(false)
                            }
                            reactionsContainer?.addView(view)
                        }else {
                            val view = AppCompatImageView(SpacesApp.context(context))
                            view.layoutParams = FrameLayout.LayoutParams(
                                (Toolkit.dpToPx(reaction.width) * 0.8).toInt() + Toolkit.dpToPx(8) * 2,
                                (Toolkit.dpToPx(reaction.height) * 0.8).toInt() + Toolkit.dpToPx(8) * 2)
                            view.setPadding(Toolkit.dpToPx(8), Toolkit.dpToPx(8), Toolkit.dpToPx(8), Toolkit.dpToPx(8))
                            view.setImageDrawable(SpacesApp.d(R.drawable.ic_arrow_down))
                            ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(SpacesApp.c(R.color.inactive)))
                            view.background = SpacDrawableUtils.getCircleBackground(R.color.reactions_more_background)
                            view.setOnClickListener {
                                fillReactions(true)
                            }
                            reactionsContainer?.addView(view)
                            // Collapsed mode stops here, so reactions after the fifth are not
                            // added.
                            break
                        }
                    }
                    val view = AppCompatImageView(SpacesApp.context(context))
                    view.layoutParams = FrameLayout.LayoutParams(
                        (Toolkit.dpToPx(reaction.width) * 0.8).toInt() + Toolkit.dpToPx(8) * 2,
                        (Toolkit.dpToPx(reaction.height) * 0.8).toInt() + Toolkit.dpToPx(8) * 2)
                    view.setPadding(Toolkit.dpToPx(8), Toolkit.dpToPx(8), Toolkit.dpToPx(8), Toolkit.dpToPx(8))
                    view.setOnClickListener {
                        // Sends the reaction by its outer id for the object taken from the
                        // arguments, then closes the dialog.
                        UserObjectController.makeReaction(objectType, objectId, reaction.outerId.toLong())
                        dismiss()
                    }
                    // The picture URL is the server icon prefix followed by the reaction's 2x
                    // image path.
                    SpacesApp.loadPictureInView(InfoModel.instance.iconUrl + reaction.src2x, view)
                    reactionsContainer?.addView(view)
                }
                reactionsContainer?.visibility = View.VISIBLE
            }else {
                reactionsContainer?.visibility = View.GONE
            }
        } ?: run {
            reactionsContainer?.visibility = View.GONE
        }
    }

    /**
     * Drops the container references, so fillReactions calls made after this point have no effect.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        actionsContainer = null
        reactionsContainer = null
    }

}
