/*
 * A contact-search row for a user, with name, real name, error text and a checkbox-style add
 * button. setModel binds a SearchUserModel together with whether selection is allowed and the
 * current selection state. onSelect and onSelectCancel keep the checkbox icon and the select flag
 * in step, and isSelected reports that flag. An error on the model tints the row and hides the add
 * button regardless of canSelect.
 */
package com.mt.app.spaces.views.contacts

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.text.HtmlCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.search_contacts.SearchUserModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.search_contacts.SearchContactView

class SearchUserView(context: Context) : SearchContactView(context) {

    companion object {
        private val AVATAR_ANGLES_RADIUS = Toolkit.dp(8f)
    }

    private var mAvatar: CorneredImageView
    var mName: TextView
    private var mRealName: TextView
    private var mAddButton: AppCompatImageView
    private var mError: TextView
    var mAll: RelativeLayout
    /**
     * Changed only through onSelect and onSelectCancel, so it always matches the add button's
     * icon.
     */
    private var select: Boolean = false

    init {
        LayoutInflater.from(context).inflate(R.layout.search_user_view, this, true)
        mAvatar = findViewById<CorneredImageView>(R.id.avatar).apply {
            radius = AVATAR_ANGLES_RADIUS
            colorBackground = SpacesApp.c(R.color.avatar_background)
        }
        mName = findViewById(R.id.name)
        mRealName = findViewById(R.id.real_name)
        mAddButton = findViewById(R.id.add_contact)
        mError = findViewById(R.id.error)
        mAll = findViewById(R.id.all)
    }

    fun getAvatarView(): ImageView {
        return mAvatar
    }

    /**
     * Overrides View.isSelected so callers get the checkbox state, not the framework's own
     * selected state.
     */
    override fun isSelected(): Boolean {
        return select
    }

    fun onSelect() {
        mAddButton.setImageDrawable(SpacesApp.d(R.drawable.ic_checkbox_checked))
        select = true
    }

    fun onSelectCancel() {
        mAddButton.setImageDrawable(SpacesApp.d(R.drawable.ic_checkbox_plus))
        select = false
    }

    fun setModel(model: SearchUserModel, canSelect: Boolean, select: Boolean) {
        mName.text = model.name
        if (model.isBlocked || model.isFrozen) {
            mName.setTextColor(SpacesApp.c(R.color.inactive))
        } else {
            mName.setTextColor(SpacesApp.c(R.color.colorBlack))
        }
        // Name and surname are joined with a space and parsed as legacy-mode HTML, so tags or
        // entities in them are rendered rather than shown as text.
        mRealName.text = HtmlCompat.fromHtml(model.realName + " " + model.realSurname, HtmlCompat.FROM_HTML_MODE_LEGACY)
        if (canSelect) {
            mAddButton.visibility = View.VISIBLE
        } else {
            mAddButton.visibility = View.GONE
        }
        // This check must come after the canSelect branch: an error overrides it by hiding the add
        // button, and it replaces the row's normal background with the error color.
        if (model.error != null) {
            mAll.background = ColorDrawable(SpacesApp.c(R.color.error_background))
            mError.text = model.error
            mError.visibility = View.VISIBLE
            mAddButton.visibility = View.GONE
        } else {
            mAll.background = SpacesApp.d(R.drawable.button_view_state)
            mError.visibility = View.GONE
        }
        // The select parameter shadows the field; onSelect and onSelectCancel update the field and
        // the icon together.
        if (select) {
            onSelect()
        } else {
            onSelectCancel()
        }
        mAvatar.contentDescription = SpacesApp.s(R.string.avatar_of, model.name)
    }
}
