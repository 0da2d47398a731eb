/*
 * Renders one block from a BlockModel: an optional title row, an icon button for the first right
 * link, one content widget and an optional remove button. The constructor inflates the layout and
 * styles the buttons once. setModel binds the data and can run again on the same view, because it
 * sets every part's visibility both ways and empties the item container first. All clicks navigate
 * through MainActivity.redirectOnClick with a URL from the model.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.BlockModel
import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.index.MainPageTitleView

class BlockView: LinearLayout {
    val titleView: MainPageTitleView
    val itemContainer: LinearLayout
    val titleContainer: ConstraintLayout
    val removeButton: ButtonView
    val additionalButton: ButtonView

    /**
     * The inflated layout must supply the block_title, item_container, title_container, remove and
     * additional_link views, which every later setModel call reuses.
     */
    constructor(context: Context): super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.block_view, this, true)

        this.titleView = findViewById(R.id.block_title)
        this.itemContainer = findViewById(R.id.item_container)
        this.titleContainer = findViewById(R.id.title_container)

        val removeButton = findViewById<ButtonView>(R.id.remove)
        removeButton.makeThinner()
        removeButton.background = SpacDrawableUtils.getCircleBackground(R.color.lenta_remove_circle_background)
        removeButton.setTextColor(R.color.white_to_black)
        this.removeButton = removeButton

        val additionalLinkButton = findViewById<ButtonView>(R.id.additional_link)
        additionalLinkButton.makeThinner()
        additionalLinkButton.setTextColor(R.color.inactive)
        this.additionalButton = additionalLinkButton
    }

    fun setModel(model: BlockModel) {
        if (model.title.isNotBlank()) {
            // The count is passed as text only when positive: 0 gives null and 5 gives "5".
            this.titleView.setup(model.title, model.url, if (model.count > 0) model.count.toString() else null, model.moreTitle, model.rightLinks.isNotEmpty())
            this.titleView.visibility = View.VISIBLE
        } else {
            this.titleView.visibility = View.GONE
        }

        if (model.rightLinks.isNotEmpty()) {
            // Only the first right link is used, and it is taken as a LinkModel.
            val lm = model.rightLinks[0] as LinkModel
            this.additionalButton.setIcon(lm.label?.standardIcon)
            // A blank link URL makes the click do nothing.
            this.additionalButton.setOnClickListener { v ->
                if (lm.url.isNotBlank()) {
                    MainActivity.redirectOnClick(v, lm.url)
                }
            }
            this.additionalButton.visibility = View.VISIBLE
        } else {
            this.additionalButton.visibility = View.GONE
        }

        // Clearing first stops a rebound view from keeping the previous model's widget.
        this.itemContainer.removeAllViews()
        val widget = model.widget
        if (widget is LinkModel) {
            // Prefer the caption, fall back to the plain label text
            val text: String = if (widget.label?.caption.isNullOrBlank()) {
                widget.label?.text ?: ""
            } else {
                widget.label?.caption ?: ""
            }
            // With a null label, the icon is null and the text is empty.
            val button = ButtonView(SpacesApp.context(context), widget.label?.standardIcon, text, false)
            button.setTextColor(R.color.button_view)
            button.showArrow()
            // A non-empty sub-text switches to the big icon and adds the second line.
            if (!TextUtils.isEmpty(widget.label?.subText)) {
                button.bigIcon()
                button.setSubText(widget.label?.subText)
            }

            button.setOnClickListener {
                MainActivity.redirectOnClick(it, widget.url)
            }
            this.itemContainer.addView(button)
        } else if (model.widget != null) {
            // Any other widget builds its own view; a null widget leaves the container empty.
            this.itemContainer.addView(widget?.display(context))
        }

        val closeLink = model.closeLink
        if (closeLink != null) {
            this.removeButton.setOnClickListener {
                // The URL is read again at click time, and a null URL makes the click do nothing.
                model.closeLink?.url?.let { url ->
                    MainActivity.redirectOnClick(it, url)
                }
            }
            this.removeButton.visibility = View.VISIBLE
            // The 16 dp top margin is set only if the container's params are FrameLayout params.
            val layoutParams = itemContainer.layoutParams
            (layoutParams as? FrameLayout.LayoutParams)?.setMargins(0, Toolkit.dpToPx(16), 0, 0)
            this.itemContainer.layoutParams = layoutParams
        } else {
            this.removeButton.visibility = View.GONE
            val layoutParams = itemContainer.layoutParams
            (layoutParams as? FrameLayout.LayoutParams)?.setMargins(0, 0, 0, 0)
            this.itemContainer.layoutParams = layoutParams
        }
    }
}
