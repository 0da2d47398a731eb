/*
 * Shows a dialog for one mail message, with a row for each of the message's item actions and, when
 * hosted by MailDialogActivity, a grid of reactions. setupAndShow puts the model and list into the
 * fragment arguments, stores the click callback and shows the fragment. onCreateDialog reads the
 * arguments and wraps createView in an AlertDialog; createView builds the action rows and then
 * calls fillReactions. fillReactions rebuilds the reaction grid on every toggle between collapsed
 * and full mode, so both containers are kept in fields until onDestroyView clears them.
 */
package com.mt.app.spaces.activities.mail_dialog.fragments

import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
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
import androidx.core.view.setPadding
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.DialogFragment

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.UserObjectController
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.mail.MessageModel
import com.mt.app.spaces.utils.SpacDrawableUtils

import kotlin.jvm.JvmStatic

class MessageFragment: DialogFragment() {

    /**
     * Message read from the "message" argument; fillReactions uses its outerId as the reaction
     * target.
     */
    private var model: MessageModel? = null

    /**
     * Value of the "list" argument, 0 when absent, passed to getItemActions to pick which actions
     * are offered.
     */
    private var list = 0

    /**
     * Set only by setupAndShow and called with the tapped action just before the dialog dismisses
     * itself.
     */
    private var actionClick: ((ItemAction) -> Unit)? = null

    /**
     * Kept so fillReactions can hide the action rows in full reaction mode and show them again
     * when collapsed.
     */
    private var actionsContainer: LinearLayout? = null

    private var reactionsContainer: GridLayout? = null

    /**
     * The window background is set to the transparent color so only the inflated layout's own
     * background is visible.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)

        // A missing bundle or a missing message leads to dismiss(), but a dialog is still built
        // and returned; with a null model createView adds no action rows.
        if (arguments == null) {
            dismiss()
        } else {
            model = requireArguments().getParcelable("message")
            list = requireArguments().getInt("list", 0)
        }

        if (model == null) {
            dismiss()
        }

        val builder = AlertDialog.Builder(requireActivity())
        val inflater = layoutInflater
        val alert = builder
            .setView(createView(inflater))
            .create()
        val window = alert.window
        window?.setBackgroundDrawable(ColorDrawable(SpacesApp.c(R.color.transparent)))
        return alert
    }

    /**
     * Each action row takes its label, its text and icon color state list, an optional 20 dp icon
     * and an optional counter, and is added to actions_container in the order getItemActions
     * returns.
     */
    fun createView(inflater: LayoutInflater): View {
        val view = inflater.inflate(R.layout.message_fragment, null, false)
        val actionsContainer = view.findViewById<LinearLayout>(R.id.actions_container)

        model?.getItemActions(list, requireContext())?.forEach { action ->
            val itemView = layoutInflater.inflate(R.layout.alert_dialog_item, actionsContainer, false)
            val all = itemView.findViewById<LinearLayout>(R.id.all)
            all.background = SpacesApp.d(R.drawable.button_view_state)

            itemView.setOnClickListener {
                actionClick?.invoke(action)
                dismiss()
            }
            val text = itemView.findViewById<TextView>(R.id.text)
            text.text = action.name
            text.setTextColor(ContextCompat.getColorStateList(SpacesApp.getInstance(), action.textColor))
            text.background = SpacesApp.d(R.drawable.button_view_state)

            // Only positive resource ids get an icon; mutate() stops the tint set below from
            // changing other users of the same drawable.
            if (action.icon > 0) {
                val icon = SpacesApp.d(action.icon).mutate()
                icon.setBounds(0, 0, Toolkit.dpToPx(20), Toolkit.dpToPx(20))
                text.setCompoundDrawables(icon, null, null, null)
            }

            TextViewCompat.setCompoundDrawableTintList(text, AppCompatResources.getColorStateList(SpacesApp.getInstance(), action.textColor))

            val count = action.count
            val counterLabel = itemView.findViewById<TextView>(R.id.counter)
            // The counter is hidden only for a null count, so a count of 0 still shows "0".
            if (count != null) {
                counterLabel.text = count.toString()
                counterLabel.visibility = View.VISIBLE
            } else {
                counterLabel.visibility = View.GONE
            }

            actionsContainer.addView(itemView)
        }

        this.actionsContainer = actionsContainer
        this.reactionsContainer = view.findViewById(R.id.reactions_container)

        (activity as? MailDialogActivity)?.let {
            fillReactions(it, false)
        }

        return view
    }

    /**
     * With 8 reactions, collapsed mode adds reactions 0 to 4, then a down arrow at index 5, and
     * stops after 6 views. Full mode adds an up arrow at index 5 and then continues through
     * reactions 5 to 7, which gives 9 views. With 5 or fewer reactions no arrow appears.
     */
    private fun fillReactions(activity: MailDialogActivity, full: Boolean) {
        if (full) {
            actionsContainer?.visibility = View.GONE
        } else {
            actionsContainer?.visibility = View.VISIBLE
        }

        // Cleared first because each toggle calls this method again on the same container.
        reactionsContainer?.removeAllViews()
        // The grid is hidden when no reactions are available, when the message is marked as an
        // error, or when its contact is external.
        if (activity.availableReactions.isNotEmpty() && model?.isError != true && model?.contact?.isExternal != true) {
            for ((i, reaction) in activity.availableReactions.withIndex()) {
                // The sixth slot holds the expand/collapse toggle
                if (i == 5) {
                    if (full) {
                        AppCompatImageView(activity).apply {
                            // The arrow is sized from the reaction at index 5 plus 8 dp of padding
                            // on each side, so it matches the reaction images next to it.
                            layoutParams = FrameLayout.LayoutParams(
                                (reactionSize(reaction.width)) + (Toolkit.dpToPx(8)) * 2,
                                (reactionSize(reaction.height)) + (Toolkit.dpToPx(8)) * 2
                            )
                            setPadding(Toolkit.dpToPx(8))
                            setImageDrawable(SpacesApp.d(R.drawable.ic_arrow_up))
                            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(SpacesApp.c(R.color.inactive)))
                            background = SpacDrawableUtils.getCircleBackground(R.color.reactions_more_background)
                            setOnClickListener { fillReactions(activity, false) }
                            reactionsContainer?.addView(this)
                        }
                    } else {
                        AppCompatImageView(activity).apply {
                            layoutParams = FrameLayout.LayoutParams(
                                (reactionSize(reaction.width)) + (Toolkit.dpToPx(8)) * 2,
                                (reactionSize(reaction.height)) + (Toolkit.dpToPx(8)) * 2
                            )
                            setPadding(Toolkit.dpToPx(8))
                            setImageDrawable(SpacesApp.d(R.drawable.ic_arrow_down))
                            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(SpacesApp.c(R.color.inactive)))
                            background = SpacDrawableUtils.getCircleBackground(R.color.reactions_more_background)
                            setOnClickListener { fillReactions(activity, true) }
                            reactionsContainer?.addView(this)
                        }
                        break
                    }
                }

                AppCompatImageView(activity).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        (reactionSize(reaction.width)) + (Toolkit.dpToPx(8)) * 2,
                        (reactionSize(reaction.height)) + (Toolkit.dpToPx(8)) * 2
                    )
                    setPadding(Toolkit.dpToPx(8))
                    // The image URL is the InfoModel icon prefix followed by the reaction's src2x
                    // path.
                    SpacesApp.loadPictureInView(InfoModel.getInstance().iconUrl + reaction.src2x, this)
                    setOnClickListener {
                        // Sends the reaction type from the activity, the message outerId and the
                        // reaction outerId, then closes the dialog.
                        UserObjectController.makeReaction(activity.reactionsType, model!!.outerId.toLong(), reaction.outerId.toLong())
                        dismiss()
                    }
                    reactionsContainer?.addView(this)
                }
            }
            reactionsContainer?.visibility = View.VISIBLE
        } else {
            reactionsContainer?.visibility = View.GONE
        }
    }

    /**
     * Scales to 80% of the pixel size; if dpToPx(30) gives 60, the result is 48, and the caller
     * adds padding on top of that.
     */
    private fun reactionSize(size: Int): Int {
        return (Toolkit.dpToPx(size) * 0.8).toInt()
    }

    /**
     * Dropping the view references lets fillReactions' null-safe calls do nothing once the view is
     * gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        actionsContainer = null
        reactionsContainer = null
    }

    companion object {
        @JvmStatic
        fun setupAndShow(model: MessageModel, list: Int, actionClick: (ItemAction) -> Unit) {
            // Nothing is shown when the app has no current activity.
            val activity = SpacesApp.getInstance().getCurrentActivity() ?: return
            val fragment = MessageFragment()
            val args = Bundle()
            args.putParcelable("message", model)
            args.putInt("list", list)

            fragment.arguments = args
            // The callback lives only in this instance's field, not in the arguments bundle.
            fragment.actionClick = actionClick
            fragment.show(activity.supportFragmentManager, MessageFragment::class.java.name)
        }
    }
}
