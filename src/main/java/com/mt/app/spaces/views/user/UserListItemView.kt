/*
 * A list row that shows one user. The views are found once in init and reused for each model.
 * setModel fills the avatar, the name widget, the online or last-visit line, the extra text and
 * the row of buttons. It also resets the end slot: it hides endContainer, shows endAction again
 * and removes any custom end view. Callers then pick one end mode: selection icons, the actions
 * menu, a custom view, an arrow or a place number. Since setModel undoes these, the mode must be
 * set after each setModel call.
 */
package com.mt.app.spaces.views.user

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.text.HtmlCompat

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.user.UserListItemModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView

class UserListItemView(context: Context?) : RelativeLayout(context) {
    private val allLayout: RelativeLayout
    private val avatarView: CorneredImageView
    private val lastTime: TextView
    private val authorWidget: LinearLayout
    private val additionalText: TextView
    private val lastVisit: TextView
    private val endContainer: LinearLayout
    private val endAction: ButtonView
    private val buttonsContainer: LinearLayout
    private val userInfo: RelativeLayout
    /**
     * Selection mode shows the end slot with an unchecked icon; selected() shows the checked one.
     */
    fun notSelected() {
        endContainer.visibility = VISIBLE
        endAction.setIcon(R.drawable.ic_checkbox_plus)
    }

    fun selected() {
        endContainer.visibility = VISIBLE
        endAction.setIcon(R.drawable.ic_checkbox_checked)
    }

    /**
     * Sends the background to the inner allLayout rather than to this root view.
     */
    override fun setBackground(drawable: Drawable) {
        allLayout.background = drawable
    }

    /**
     * setModel replaces this listener with its own, so this must be called after setModel to take
     * effect.
     */
    fun setClickAction(clickListener: View.OnClickListener) {
        userInfo.setOnClickListener(clickListener)
    }

    fun setModel(model: UserListItemModel) {
        // Reset, because showCustomEnd may have hidden endAction and added views for an earlier
        // model.
        endContainer.visibility = GONE
        endAction.visibility = VISIBLE
        removeCustomEnd()
        if (model.avatar != null) {
            avatarView.visibility = VISIBLE
            avatarView.width = Toolkit.dp(model.avatar!!.width)
            avatarView.height = Toolkit.dp(model.avatar!!.height)
            SpacesApp.loadPictureInView(model.avatar!!.url!!, avatarView)
        } else {
            // INVISIBLE, unlike GONE, keeps the avatar's space in the layout.
            avatarView.visibility = INVISIBLE
        }
        authorWidget.removeAllViews()
        authorWidget.addView(model.nameWidget.display(context))
        // isChat records that additionalText now holds the chat line. The branch below replaces
        // that text when model.additional is non-empty and noInfo is false.
        var isChat = false
        if (!TextUtils.isEmpty(model.chatRoom)) {
            isChat = true
            additionalText.text = HtmlCompat.fromHtml(SpacesApp.s(R.string.in_chat_with_name, model.chatRoom), HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
        if (model.isOnline) {
            lastTime.text = SpacesApp.s(R.string.online_loc)
            lastTime.visibility = VISIBLE
            lastVisit.visibility = GONE
        } else {
            lastTime.visibility = GONE
            if (!TextUtils.isEmpty(model.lastVisit)) {
                // Gender 0 uses was_online and any other value uses was_fem_online. For example,
                // gender 1 with lastVisit "5 min" shows the was_fem_online text, then a space,
                // then "5 min".
                lastVisit.text = (if (model.gender == 0) SpacesApp.s(R.string.was_online) else SpacesApp.s(R.string.was_fem_online)) + " " + model.lastVisit
                lastVisit.visibility = VISIBLE
            } else {
                lastVisit.visibility = GONE
            }
        }
        if (!model.noInfo && !TextUtils.isEmpty(model.additional)) {
            additionalText.text = model.additional.trim()
            additionalText.visibility = VISIBLE
        } else {
            // With no additional text, the view stays visible only if the chat line was set above.
            if (!isChat) {
                additionalText.visibility = GONE
            } else {
                additionalText.visibility = VISIBLE
            }
        }
        val chatRoomState = model.chatRoomState
        // If either the znayko or the lawless flag is set, an empty listener is used, so tapping
        // the user info does nothing. Otherwise a tap redirects to siteUrl, but only when it is
        // non-empty.
        if (chatRoomState != null && chatRoomState.znayko || model.chatRoomState != null && model.chatRoomState!!.lawless) {
            userInfo.setOnClickListener { }
        } else {
            userInfo.setOnClickListener { view -> if (!TextUtils.isEmpty(model.siteUrl)) MainActivity.redirectOnClick(view, model.siteUrl!!) }
        }
        // Old buttons are cleared only when new ones exist. An empty list just hides the
        // container.
        if (!model.alongButtons.isEmpty()) {
            buttonsContainer.removeAllViews()
            for (button in model.alongButtons) {
                val view = button.display(context)
                if (view is ButtonView) {
                    view.setTextColor(R.color.grey_to_black)
                    view.setBackground(R.drawable.button_view_state_transparent)
                }
                // Zero width with weight 1 splits the row equally. For example, three buttons each
                // take one third.
                val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.weight = 1f
                buttonsContainer.addView(view, params)
            }
            buttonsContainer.visibility = VISIBLE
        } else {
            buttonsContainer.visibility = GONE
        }
    }

    fun showActions(actions: ArrayList<ItemAction>) {
        endContainer.visibility = VISIBLE
        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // uses of ic_more.
        val drawable = SpacesApp.d(R.drawable.ic_more).mutate()
        drawable.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.standard_dark_blue), PorterDuff.Mode.SRC_IN)
        endAction.setIcon(drawable)
        endAction.setOnClickListener { SpacDrawableUtils.showActions(context, actions) }
    }

    /**
     * Shows the given view in the end slot instead of the end action, replacing a custom view
     * shown before.
     */
    fun showCustomEnd(view: View) {
        endContainer.visibility = VISIBLE
        endAction.visibility = GONE
        removeCustomEnd()
        endContainer.addView(view)
    }

    /**
     * Removes every view of the end slot but the end action.
     */
    private fun removeCustomEnd() {
        // The loop runs backwards so each removal does not shift the indices still to be visited.
        for (i in endContainer.childCount - 1 downTo 0) {
            if (endContainer.getChildAt(i) !== endAction) endContainer.removeViewAt(i)
        }
    }

    fun showArrow() {
        endContainer.visibility = VISIBLE
        endAction.setIcon(R.drawable.ic_arrow)
    }

    /**
     * The icon is cleared so only the number shows. For example, place 3 shows "3" in the inactive
     * colour with an 8dp right margin.
     */
    fun showPlace(place: Int) {
        endContainer.visibility = VISIBLE
        endAction.setIcon(null)
        endAction.setText(place.toString())
        endAction.setTextColorUno(R.color.inactive)
        val params = endAction.layoutParams as LinearLayout.LayoutParams
        val margin = Toolkit.dpToPx(8)
        params.setMargins(0, 0, margin, 0)
        endAction.layoutParams = params
    }

    init {
        // The layout is inflated into this view before the lookups below, because every field is
        // found among its children.
        LayoutInflater.from(context).inflate(R.layout.user_list_item_view, this, true)
        allLayout = findViewById(R.id.all)
        avatarView = findViewById(R.id.avatar)
        avatarView.setColorBackground(SpacesApp.c(R.color.avatar_background))
        lastTime = findViewById(R.id.last_time)
        authorWidget = findViewById(R.id.author_widget)
        additionalText = findViewById(R.id.additional)
        lastVisit = findViewById(R.id.last_visit)
        endContainer = findViewById(R.id.end_container)
        endAction = findViewById(R.id.end_action)
        buttonsContainer = findViewById(R.id.buttons_container)
        userInfo = findViewById(R.id.user_info)
    }
}
