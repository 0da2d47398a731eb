/*
 * Renders a subscribe control for one author as a single full-width button inside a LinearLayout,
 * picked from up to three server-supplied links by the subscribed flag. display chooses the button
 * once. When the add button is shown, its click subscribes through LentaSubscribesController, and
 * the callback flips subscribed and swaps the same layout's content to the settings button on the
 * UI thread. Enabled buttons get a green or grey text colour, and every shown button gets the
 * shared button background.
 */
package com.mt.app.spaces.models.lenta

import android.content.Context
import android.view.View
import android.widget.LinearLayout

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.controllers.LentaSubscribesController
import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.base.ButtonView

class AddAuthorModel : BaseModel() {

    @ModelField(Contract.ADD_LINK)
    var addLink: LinkModel? = null

    @ModelField(Contract.DELETE_LINK)
    var deleteLink: LinkModel? = null

    @ModelField(Contract.SETTINGS_LINK)
    var settingsLink: LinkModel? = null

    /**
     * Read from the "author_exists" key, so true means the author is already followed; it decides
     * which link display shows.
     */
    @ModelField(Contract.SUBSCRIBED)
    var subscribed: Boolean = false

    @ModelField(Contract.AUTHOR_ID)
    var authorId: Long = 0

    @ModelField(Contract.AUTHOR_TYPE)
    var authorType: Int = 0

    override fun clone(): Any {
        return super.clone()
    }

    override fun display(context: Context): View {
        val layout = LinearLayout(context)

        // When subscribed but neither a settings nor a delete link is present, the returned layout
        // stays empty.
        if (subscribed) {
            if (settingsLink != null) {
                showSettingsLink(context, layout)
            } else if (deleteLink != null) {
                val view = deleteLink!!.display(context)
                if (view is ButtonView && !deleteLink!!.isDisabled) {
                    view.setTextColor(R.color.green_to_black)

                }
                view.background = SpacesApp.d(R.drawable.button_view_state)

                layout.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
        } else {
            showAddLink(context, layout)
        }

        return layout
    }

    /**
     * Draws nothing and leaves the layout as it is when addLink is null.
     */
    fun showAddLink(context: Context, layout: LinearLayout) {
        if (addLink != null) {

            // Clears earlier content so the layout holds at most one button.
            layout.removeAllViews()

            val view = addLink!!.display(context)
            if (view is ButtonView && !addLink!!.isDisabled) {
                view.setTextColor(R.color.grey_to_black)
            }

            view.background = SpacesApp.d(R.drawable.button_view_state)
            // The callback sets subscribed before switching views, so a later display call on this
            // model takes the settings branch; the swap goes through runUI so the views are
            // touched on the UI thread whichever thread the callback runs on.
            view.setOnClickListener { LentaSubscribesController.add(authorType, authorId) { _ ->
                subscribed = true

                SpacesApp.runUI { showSettingsLink(context, layout) }
            }
            }

            layout.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Called both from display and after a successful add, on a layout that then holds the add
     * button; if settingsLink is null nothing changes, so the add button stays in place.
     */
    fun showSettingsLink(context: Context, layout: LinearLayout) {
        if (settingsLink != null) {
            // Removes the add button before the settings button goes in.
            layout.removeAllViews()

            val view = settingsLink!!.display(context)
            if (view is ButtonView && !settingsLink!!.isDisabled) {
                view.setTextColor(R.color.green_to_black)
            }
            view.background = SpacesApp.d(R.drawable.button_view_state)
            layout.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    object Contract : BaseModel.Contract() {
        const val ADD_LINK = "add_link"
        const val DELETE_LINK = "delete_link"
        const val SETTINGS_LINK = "settings_link"
        const val SUBSCRIBED = "author_exists"
        const val AUTHOR_ID = "author_id"
        const val AUTHOR_TYPE = "author_type"

    }

    companion object {
        @JvmField val CREATOR = PJModel.parcelableCreator<AddAuthorModel>()
    }

}
