/*
 * Shows reactions on an object as chips in a wrapping flex row, optionally led by an "All" button.
 * setModel rebuilds every child from the model: each reaction with an emoji becomes a chip holding
 * the emoji image plus either stacked avatars or a count. Selection is single-choice across all
 * children, and a click either goes to customAction or toggles the user's reaction through
 * UserObjectController. styleForReaction, withAll and customAction are read only while setModel
 * builds or handles clicks, so they must be set before setModel for the chips to use them.
 */
package com.mt.app.spaces.views.reactions

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.UserObjectController
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.reactions.ReactionsListModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView

class ReactionsListView(context: Context) : FlexboxLayout(context) {
    /**
     * Set only by styleForReaction; when false, chips use a white rounded background and the
     * inactive text color.
     */
    private var customStyle: Boolean = false
    private var customTextColor: Int = 0
    private var customBackground: Drawable? = null
    private var customBackgroundForMyChoice: Drawable? = null

    /**
     * When true, setModel puts an "All" button ahead of the reaction chips.
     */
    var withAll: Boolean = false
    /**
     * Receives the clicked view and an id: 0L for "All", or reaction.emotion for a chip. When set,
     * it replaces the controller calls.
     */
    var customAction: ((View, Long) -> Unit)? = null

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.reactions_list_view, this, true)

        this.flexWrap = FlexWrap.WRAP
        // Adds 6dp of space between chips on one line and 4dp between wrapped lines; the dividers
        // are shown only between items, not at the edges.
        this.dividerDrawableVertical = SpacDrawableUtils.SpaceDrawable(Toolkit.dpToPx(6), 0)
        this.dividerDrawableHorizontal = SpacDrawableUtils.SpaceDrawable(0, Toolkit.dpToPx(4))
        this.showDividerVertical = FlexboxLayout.SHOW_DIVIDER_MIDDLE
        this.showDividerHorizontal = FlexboxLayout.SHOW_DIVIDER_MIDDLE

        customTextColor = Color.WHITE
    }

    fun styleForReaction(background: Drawable, backgroundForMyChoice: Drawable, textColor: Int) {
        customStyle = true
        customTextColor = textColor
        customBackground = background
        customBackgroundForMyChoice = backgroundForMyChoice
    }

    fun setModel(model: ReactionsListModel) {
        // Removes the previous "All" button and chips before rebuilding.
        removeAllViews()

        if (withAll) {
            val allView = ButtonView(context, null, SpacesApp.s(R.string.all), true)
            allView.allCaps(true)
            allView.makeBold()
            // newDrawable().mutate() gives each view its own drawable instance, so state changes
            // on one chip do not spread to others built from the same source. The background is
            // null when no custom style was set.
            allView.background = customBackground?.constantState?.newDrawable()?.mutate()
            // "All" starts selected, so clicking it does nothing until some chip has been
            // selected.
            allView.isSelected = true
            allView.setOnClickListener {
                if (!allView.isSelected) {
                    // Clears selection on every child, chips included, so only one child stays
                    // selected.
                    for (i in 0 until childCount) {
                        getChildAt(i)?.isSelected = false
                    }
                    it.isSelected = true
                    customAction?.invoke(it, 0L)
                }
            }

            val width = Toolkit.dpToPx(68)
            // 24dp of content plus 8dp padding above and below, the same height as each emoji
            // image.
            val height = Toolkit.dpToPx(24) + Toolkit.dpToPx(8) * 2
            addView(allView, FlexboxLayout.LayoutParams(width, height))
        }


        for (reaction in model.reactions) {
            val emoji = reaction.emoji
            // Reactions without an emoji are skipped and get no chip.
            if (emoji != null) {
                val chipView = LinearLayout(context)
                chipView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                chipView.orientation = LinearLayout.HORIZONTAL

                val imageView = AppCompatImageView(context)
                // The emoji's width plus 8dp padding on each side, each part converted separately;
                // for example, an emoji 20 wide becomes dpToPx(20) + 2 × dpToPx(8).
                val width = Toolkit.dpToPx(emoji.width) + Toolkit.dpToPx(8) * 2
                val height = Toolkit.dpToPx(24) + Toolkit.dpToPx(8) * 2
                imageView.layoutParams = FrameLayout.LayoutParams(width, height)
                imageView.setPadding(Toolkit.dpToPx(8), Toolkit.dpToPx(8), Toolkit.dpToPx(8), Toolkit.dpToPx(8))
                SpacesApp.loadPictureInView(InfoModel.getInstance().iconUrl + emoji.src2x, imageView)
                chipView.addView(imageView)
                // Avatars, when there are any, take the place of the numeric count.
                if (reaction.avatars.isNotEmpty()) {
                    addAvatarsView(chipView, reaction)
                } else {
                    addTextView(chipView, reaction)
                }


                // With a custom style, the user's own reaction gets the distinct background.
                if (customStyle) {
                    if (reaction.myChoice) {
                        chipView.background = customBackgroundForMyChoice?.constantState?.newDrawable()?.mutate()
                    } else {
                        chipView.background = customBackground?.constantState?.newDrawable()?.mutate()
                    }
                } else {
                    chipView.background = SpacDrawableUtils.getCorneredRect(R.color.colorWhite, 20)
                }

                chipView.setOnClickListener {
                    // Chips start unselected, so the first click on any chip runs; a second click
                    // on the same chip does nothing.
                    if (!it.isSelected) {
                        for (i in 0 until childCount) {
                            getChildAt(i)?.isSelected = false
                        }
                        it.isSelected = true
                        // customAction takes precedence. Otherwise, myChoice captured when the
                        // chip was built decides between deleting and making the reaction, keyed
                        // by emoji.outerId.
                        customAction?.let { action ->
                            action.invoke(it, reaction.emotion)
                        } ?: kotlin.run {
                            if (reaction.myChoice) {
                                UserObjectController.deleteReaction(model.objectType, model.objectId, emoji.outerId.toLong())
                            } else {
                                UserObjectController.makeReaction(model.objectType, model.objectId, emoji.outerId.toLong())
                            }
                        }
                    }
                }
                addView(chipView)

            }
        }
    }

    /**
     * Count label is bold and vertically centered, with a 10dp gap after it.
     */
    private fun addTextView(chipView: LinearLayout, reaction: ReactionsListModel.ReactionModel) {
        val textView = TextView(context)
        val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textParams.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
        textParams.setMargins(0, 0, Toolkit.dpToPx(10), 0)
        textView.layoutParams = textParams
        if (customStyle) {
            // customTextColor is passed through SpacesApp.c here, unlike the default branch, which
            // passes a resource id.
            textView.setTextColor(SpacesApp.c(customTextColor))
        } else {
            textView.setTextColor(SpacesApp.c(R.color.inactive))
        }
        textView.text = reaction.count.toString()
        textView.setTypeface(null, Typeface.BOLD)
        chipView.addView(textView)
    }

    /**
     * Avatars are stacked in a FrameLayout; each is shifted right by a running offset, and each
     * new one is inserted at index 0, so it is drawn beneath the earlier ones.
     */
    private fun addAvatarsView(chipView: LinearLayout, reaction: ReactionsListModel.ReactionModel) {
        var offset = 0
        val avatarsView = FrameLayout(context)
        val avatarsParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        avatarsParams.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
        avatarsParams.setMargins(0, 0, Toolkit.dpToPx(10), 0)
        avatarsView.layoutParams = avatarsParams
        for (avatar in reaction.avatars) {
            // This sets the flag on the avatar models themselves, before display builds their
            // views.
            avatar.cornered = true
            val view = avatar.display(context)
            if (view is CorneredImageView)
                view.setRadius(Toolkit.dp(avatar.width))
            if (view is CorneredImageView)
                view.setColorBackground(SpacesApp.c(R.color.avatar_background))

            val childParams = FrameLayout.LayoutParams(Toolkit.dp(avatar.width), Toolkit.dp(avatar.height))
            childParams.setMargins(offset, 0, 0, 0)
            childParams.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT

            avatarsView.addView(view, 0, childParams)

            // Each next avatar overlaps the previous one
            offset += Toolkit.dp(avatar.width * 0.65f)
        }
        chipView.addView(avatarsView)
    }
}
