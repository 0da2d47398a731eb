/*
 * A contact-search row for an email address: init inflates the layout into this view and rounds
 * the avatar's corners, and setModel fills in the address and the avatar's accessibility label.
 */
package com.mt.app.spaces.views.contacts

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.search_contacts.SearchEmailModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.search_contacts.SearchContactView

class SearchEmailView(context: Context) : SearchContactView(context) {

    companion object {
        /**
         * An 8 dp corner radius, converted once and shared by all instances.
         */
        private val AVATAR_ANGLES_RADIUS = Toolkit.dp(8f)
    }

    private var mAvatar: CorneredImageView
    private var mTextAddr: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.search_email_view, this, true)
        mAvatar = findViewById<CorneredImageView>(R.id.avatar).apply {
            radius = AVATAR_ANGLES_RADIUS
            colorBackground = SpacesApp.c(R.color.avatar_background)
        }
        mTextAddr = findViewById(R.id.text_addr)
    }

    /**
     * Exposes the avatar as a plain ImageView; nothing in this class sets its image.
     */
    fun getAvatarView(): ImageView {
        return mAvatar
    }

    fun setModel(model: SearchEmailModel) {
        mTextAddr.text = model.textAddr
        mAvatar.contentDescription = SpacesApp.s(R.string.avatar_of, model.textAddr)
    }
}
