/*
 * Shows a comment's options as a dialog: a column of action rows built from the comment's item
 * actions, and under it a grid of reactions that starts collapsed to five with an expand button.
 * setupAndShow passes the comment and reactions as arguments and the click callback as a field.
 * onCreateDialog reads the arguments, then createView builds the rows and calls fillReactions,
 * which rebuilds the grid each time the user expands or collapses it. Picking an action or a
 * reaction closes the dialog.
 */
package com.mt.app.spaces.fragments

import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.mt.app.spaces.models.comments.CommentModel
import com.mt.app.spaces.utils.SpacDrawableUtils

class CommentFragment : DialogFragment() {
    /**
     * Set in createView and cleared in onDestroyView; fillReactions hides it while the full
     * reaction list is shown.
     */
    private var actionsContainer: LinearLayout? = null
    private var reactionsContainer: GridLayout? = null

    private var model: CommentModel? = null
    /**
     * Read from the "reactions" argument; null or an empty list hides the reaction grid.
     */
    private var availableReactions: ArrayList<EmojiModel>? = null
    /**
     * Kept only in memory, not in arguments, so a fragment the system recreates has none and
     * action rows fall back to each action's own run.
     */
    private var actionClick: ((ItemAction) -> Unit)? = null

    companion object {

        @JvmStatic
        fun setupAndShow(
            model: CommentModel,
            reactions: ArrayList<EmojiModel>,
            actionClick: ((ItemAction) -> Unit)?
        ) {
            // Nothing is shown when no activity is current.
            SpacesApp.instance.currentActivity?.let {
                CommentFragment().apply {
                    val args = Bundle().apply {
                        putParcelable("comment", model)
                        putParcelableArrayList("reactions", reactions)
                    }
                    arguments = args
                    this.actionClick = actionClick
                    show(
                        it.supportFragmentManager,
                        CommentFragment::class.java.name
                    )
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        // The base dialog is built and discarded; the returned one comes from the AlertDialog
        // builder below.
        super.onCreateDialog(savedInstanceState)

        // Building goes on after dismiss(); with model still null, createView adds no action rows.
        if (arguments == null) {
            dismiss()
        } else {
            this.model = arguments?.getParcelable("comment") as CommentModel?
            this.availableReactions =
                requireArguments().getParcelableArrayList<EmojiModel>("reactions")
        }

        if (this.model == null) {
            dismiss()
        }
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = layoutInflater

        val view = createView(inflater)
        return builder.setView(view)
            .create().apply {
                // A transparent window background leaves only the inflated layout's own
                // backgrounds visible.
                window?.setBackgroundDrawable(ColorDrawable(SpacesApp.c(R.color.transparent)))
            }
    }

    fun createView(inflater: LayoutInflater): View {
        val view = inflater.inflate(R.layout.message_fragment, null, false)

        val container = view.findViewById<LinearLayout>(R.id.actions_container)
        model?.getItemActions()?.forEach { action ->
            val item: View = layoutInflater.inflate(R.layout.alert_dialog_item, container, false)
            item.findViewById<LinearLayout>(R.id.all).apply {
                background = SpacesApp.d(R.drawable.button_view_state)
            }
            item.setOnClickListener {
                // A caller's callback takes precedence over the action's own run; either way the
                // dialog closes after the click.
                if (actionClick != null) {
                    actionClick?.invoke(action)
                } else action.run?.run()
                dismiss()
            }
            val text = item.findViewById<TextView>(R.id.text)
            text.text = action.name
            // action.textColor is a color state list resource, used both for the label and, below,
            // for the icon tint.
            text.setTextColor(
                ContextCompat.getColorStateList(
                    SpacesApp.instance,
                    action.textColor
                )
            )
            text.background = SpacesApp.d(R.drawable.button_view_state)
            // Icons are optional: only a positive resource id is loaded.
            if (action.icon > 0) {
                // mutate() keeps the bounds and tint set here from changing other users of the
                // same drawable resource.
                val icon = SpacesApp.d(action.icon)
                    ?.mutate()
                // setCompoundDrawables draws with the drawable's own bounds, so they are fixed
                // here at 20 dp square.
                icon?.setBounds(0, 0, Toolkit.dpToPx(20), Toolkit.dpToPx(20))
                text.setCompoundDrawables(icon, null, null, null)
            }
            TextViewCompat.setCompoundDrawableTintList(
                text,
                AppCompatResources.getColorStateList(SpacesApp.instance, action.textColor)
            )
            val count = action.count
            val cnt = item.findViewById<TextView>(R.id.counter)
            // A count of 0 still shows "0"; only a null count hides the counter.
            if (count != null) {
                cnt.text = count.toString()
                cnt.visibility = View.VISIBLE
            } else {
                cnt.visibility = View.GONE
            }
            container.addView(item)
        }
        actionsContainer = container
        reactionsContainer = view.findViewById(R.id.reactions_container)
        // The grid starts collapsed, with the action rows visible.
        fillReactions(false)

        return view
    }

    /**
     * Rebuilds the grid: with all false the action rows show with at most five reactions and an
     * expand button; with all true the rows hide and every reaction shows, with a collapse button
     * after the fifth. For 8 reactions that is 5 images and the expand button, or 5 images, the
     * collapse button and 3 more. Five or fewer reactions add no button, as i never reaches 5.
     */
    private fun fillReactions(all: Boolean) {
        if (all) {
            actionsContainer?.visibility = View.GONE
        } else actionsContainer?.visibility = View.VISIBLE
        // Clearing first keeps repeated expand and collapse calls from stacking duplicate views.
        reactionsContainer?.removeAllViews()
        if (this.availableReactions != null) {
            availableReactions?.let {
                if (it.isEmpty()) {
                    reactionsContainer?.visibility = View.GONE
                    return
                }
                var i = 0
                while (i < it.size) {
                    val model = it[i]
                    // After five reactions: a collapse button in the full list, an expand button otherwise
                    if (i == 5) {
                        // In the full list the loop carries on after the collapse button, so the
                        // sixth reaction and the rest follow it.
                        if(all) {
                            val more = AppCompatImageView(
                                SpacesApp.context(
                                    context
                                )
                            )
                            // The button takes the sixth reaction's width and height, so it
                            // matches the size of the reaction cells.
                            more.layoutParams = FrameLayout.LayoutParams(
                                (Toolkit.dpToPx(model.width)
                                        * .8).toInt() + Toolkit
                                    .dpToPx(8) * 2,
                                (Toolkit
                                    .dpToPx(model.height) * .8).toInt()
                                        + Toolkit.dpToPx(8) * 2
                            )
                            more.setPadding(
                                Toolkit.dpToPx(8),
                                Toolkit.dpToPx(8),
                                Toolkit.dpToPx(8),
                                Toolkit.dpToPx(8)
                            )
                            more.setImageDrawable(
                                SpacesApp.d(R.drawable.ic_arrow_up)
                            )
                            ImageViewCompat.setImageTintList(
                                more,
                                ColorStateList.valueOf(
                                    SpacesApp.c(R.color.inactive)
                                )
                            )
                            more.background = SpacDrawableUtils.getCircleBackground(R.color.reactions_more_background)
                            more.setOnClickListener {
                                fillReactions(false)
                            }
                            reactionsContainer?.addView(more)
                    }
                        else {
                        val more = AppCompatImageView(
                            SpacesApp.context(
                                context
                            )
                        )
                        more.layoutParams = FrameLayout.LayoutParams(
                            (Toolkit.dpToPx(model.width)
                                    * .8).toInt() + Toolkit
                                .dpToPx(8) * 2,
                            (Toolkit
                                .dpToPx(model.height) * .8).toInt()
                                    + Toolkit.dpToPx(8) * 2
                        )
                        more.setPadding(
                            Toolkit.dpToPx(8),
                            Toolkit.dpToPx(8),
                            Toolkit.dpToPx(8),
                            Toolkit.dpToPx(8)
                        )
                        more.setImageDrawable(
                            SpacesApp.d(R.drawable.ic_arrow_down)
                        )
                        ImageViewCompat.setImageTintList(
                            more,
                            ColorStateList.valueOf(
                                SpacesApp.c(R.color.inactive)
                            )
                        )
                        more.background = SpacDrawableUtils.getCircleBackground(R.color.reactions_more_background)
                        more.setOnClickListener {
                            fillReactions(true)
                        }
                        reactionsContainer?.addView(more)
                        // Collapsed, the loop stops here, leaving the sixth and later reactions
                        // unshown.
                        break
                        }
                    }
                    val image = AppCompatImageView(SpacesApp.context(context))
                    // Each cell is 80% of the reaction's size, truncated, plus 8 dp of padding on
                    // each side: if dpToPx(32) is 64 and dpToPx(8) is 16, a 32 dp wide reaction
                    // gives 51 + 32 = 83 px.
                    image.layoutParams = FrameLayout.LayoutParams(
                        (Toolkit.dpToPx(model.width) * .8).toInt() +
                                Toolkit.dpToPx(8) * 2,
                        (Toolkit.dpToPx(model.height) * .8).toInt() +
                                Toolkit.dpToPx(8) * 2
                    )
                    image.setPadding(
                        Toolkit.dpToPx(8),
                        Toolkit.dpToPx(8),
                        Toolkit.dpToPx(8),
                        Toolkit.dpToPx(8)
                    )
                    // The image path is the reaction's src2x appended to the icon base URL from
                    // InfoModel.
                    SpacesApp.loadPictureInView(
                        InfoModel.getInstance().iconUrl +
                                model.src2x, image
                    )
                    image.setOnClickListener {
                        // The local model is the reaction and this.model is the comment: the call
                        // sends the comment's type and id with the reaction's id.
                        UserObjectController.makeReaction(
                            this.model!!.getType(),
                            this.model!!.outerId.toLong(),
                            model.outerId.toLong())
                        dismiss()
                    }
                    reactionsContainer?.addView(image)
                    ++i
                }
                reactionsContainer?.visibility = View.VISIBLE
            } ?: run { reactionsContainer?.visibility = View.GONE }
        } else reactionsContainer?.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the view references lets the destroyed views be freed; later fillReactions
        // calls then change no views through the safe calls.
        actionsContainer = null
        reactionsContainer = null
    }
}
