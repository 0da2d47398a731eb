/*
 * Renders one row of a chat-room list. The constructor inflates the layout once and prepares the
 * static visuals: a pressed-state background, a tinted users icon and the ring image. setModel
 * then fills in the room name, user-count text and ring-icon visibility. setModel only overwrites
 * these three items, so calling it again on the same view fully replaces the previous room's data.
 */
package com.mt.app.spaces.views.chat

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.chat.ChatRoomModel
import com.mt.app.spaces.utils.SpacDrawableUtils

class ChatRoomView : LinearLayout {
    private val mTitleView: TextView
    private val mUsersView: TextView
    private val mAll: LinearLayout
    private val zagsIconView: AppCompatImageView

    fun setModel(model: ChatRoomModel) {
        // Uses the room name as the accessibility label of the whole row.
        mAll.contentDescription = model.name
        mTitleView.text = model.name

        mUsersView.text = model.userCntStr

        if (model.zags) {
            zagsIconView.visibility = VISIBLE
        } else {
            zagsIconView.visibility = GONE
        }
    }

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.chat_room_view, this, true)

        mAll = findViewById(R.id.all)
        mAll.background = SpacDrawableUtils.getColorBackground(R.color.transparent, R.color.btn_mail_links_pressed)

        mTitleView = findViewById(R.id.title)

        mUsersView = findViewById(R.id.users_cnt)
        // mutate() gives this view its own drawable state, so the colour filter below does not
        // tint other users of the same icon resource.
        val usersIcon = SpacesApp.d(R.drawable.ic_users).mutate()
        // setCompoundDrawables draws nothing without explicit bounds, so the icon is sized here to
        // 14dp square.
        usersIcon.setBounds(0, 0, Toolkit.dpToPx(14), Toolkit.dpToPx(14))
        usersIcon.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.inactive), PorterDuff.Mode.SRC_IN)
        mUsersView.setCompoundDrawables(usersIcon, null, null, null)

        zagsIconView = findViewById(R.id.zags_icon)
        // use closes the asset stream after decoding; createFromStream can return null, in which
        // case the !! below throws during construction.
        val d = SpacesApp.getInstance().assets.open("rings.gif").use { Drawable.createFromStream(it, null) }
        zagsIconView.setImageDrawable(d!!)
    }
}
