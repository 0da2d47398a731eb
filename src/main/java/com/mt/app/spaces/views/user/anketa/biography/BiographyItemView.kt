/*
 * Renders one biography entry as a row. The row has a title with a small link-colored search icon,
 * an access button, a list of HTML-formatted property lines and an edit area. The constructor
 * inflates the layout and keeps references to its child views. setModel copies one item into those
 * views, and it can be called again on the same view because it clears the property list before
 * refilling it.
 */
package com.mt.app.spaces.views.user.anketa.biography

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.text.HtmlCompat

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.fragments.GroupAccessFragment
import com.mt.app.spaces.models.user.anketa.biography.BiographyItemModel
import com.mt.app.spaces.views.base.ButtonView

class BiographyItemView(context: Context): LinearLayout(context) {
    private val itemTitleView: TextView
    private val accessView: ButtonView
    private val propertiesContainer: LinearLayout
    private val editContainer: LinearLayout
    private val editView: ButtonView
    private val deleteView: ButtonView

    init {
        LayoutInflater.from(context).inflate(R.layout.biography_item_view, this, true)

        val view = findViewById<TextView>(R.id.item_title)
        // mutate() gives this view its own drawable state, so the color filter set below does not
        // tint the same icon elsewhere in the app.
        val icon = SpacesApp.d(R.drawable.ic_search).mutate()
        // setCompoundDrawables draws with the drawable's current bounds, so the icon is first
        // sized here to a 16 dp square.
        icon.setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
        icon.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.link), PorterDuff.Mode.SRC_IN)
        view.setCompoundDrawables(null, null, icon, null)
        view.compoundDrawablePadding = Toolkit.dpToPx(4)
        itemTitleView = view

        accessView = findViewById(R.id.access)
        propertiesContainer = findViewById(R.id.properties)
        editContainer = findViewById(R.id.edit_container)
        var button = findViewById<ButtonView>(R.id.edit)
        button.setTextColor(R.color.button_view_gray)
        editView = button

        button = findViewById<ButtonView>(R.id.delete)
        button.setTextColor(R.color.button_view_gray)
        deleteView = button
    }

    fun setModel(model: BiographyItemModel.Item) {
        itemTitleView.text = model.title
        // TextUtils.isEmpty is true for both null and "", so a title without a search URL is
        // clickable but does nothing.
        itemTitleView.setOnClickListener {
            if(!TextUtils.isEmpty(model.searchURL)) {
                MainActivity.redirectOnClick(it, model.searchURL)
            }
        }

        model.accessSettings?.let {
            GroupAccessFragment.transformToAccessButton(accessView, it)
        }

        // Clearing first keeps a second setModel call from appending a new set of property lines
        // after the old ones.
        propertiesContainer.removeAllViews()
        model.activityProperties.forEach {
            val text = TextView(context)
            // Each property string is parsed as HTML, so tags in it become styled text instead of
            // appearing literally.
            text.text = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY)
            // COMPLEX_UNIT_PX applies the value as raw pixels, with no further scaling.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
            propertiesContainer.addView(text)
        }

        if(model.editMode) {
            editContainer.visibility = View.VISIBLE
        } else {
            editContainer.visibility = View.GONE
        }
    }
}
