/*
 * A row in the recipient search for a contact group, built as a SearchContactView subclass. The
 * init block lays out a 32dp icon and a column with the name over the member count. setModel fills
 * all three from a SearchGroupModel. The views are made once and only their content changes, so
 * the row can be rebound to another group.
 */
package com.mt.app.spaces.views.contacts

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.search_contacts.SearchGroupModel
import com.mt.app.spaces.views.search_contacts.SearchContactView

/**
 * A contact group in the recipient search: its icon, name and member count.
 */
class SearchGroupView(context: Context) : SearchContactView(context) {
    private val mIconView: ImageView
    private val mNameView: TextView
    private val mMembersView: TextView

    init {
        // Orientation, gravity and padding are set here, after the parent class's init has run, so
        // any values it set are overwritten.
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val pad = Toolkit.dpToPx(10)
        setPadding(pad, pad, pad, pad)
        mIconView = ImageView(context)
        addView(mIconView, LayoutParams(Toolkit.dpToPx(32), Toolkit.dpToPx(32)).apply { rightMargin = pad })
        val texts = LinearLayout(context).apply { orientation = VERTICAL }
        mNameView = TextView(context).apply { setTextColor(SpacesApp.c(R.color.colorBlack)) }
        mMembersView = TextView(context).apply { setTextColor(SpacesApp.c(R.color.inactive)) }
        texts.addView(mNameView)
        texts.addView(mMembersView)
        addView(texts)
    }

    fun setModel(model: SearchGroupModel) {
        mIconView.setImageDrawable(model.icon)
        mNameView.text = model.name
        // The member text comes ready from the model; this view does no counting.
        mMembersView.text = model.membersString
    }
}
