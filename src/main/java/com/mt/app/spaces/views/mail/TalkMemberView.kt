/*
 * Renders one talk member row. setModel fills in the avatar, a name line with the online icon and
 * grant, a status line, and either the last visit or online text. It also wires a delete button
 * that asks for confirmation first. Deletion goes through TalkMembersController.delete with two
 * commands that hold this view weakly. Each command calls setModel again only if the view still
 * shows the same member, so a row that has since been rebound to another member is left alone. The
 * state listener is also held weakly and is notified as soon as the delete call is issued.
 */
package com.mt.app.spaces.views.mail

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.text.HtmlCompat

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.controllers.TalkMembersController
import com.mt.app.spaces.models.mail.TalkMemberModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.UpdateDrawableTextView

import java.lang.ref.WeakReference

class TalkMemberView(context: Context) : RelativeLayout(context) {
    private val avatarView: CorneredImageView
    private val authorView: UpdateDrawableTextView
    private val lastVisitView: TextView
    private val lastVisitOnSiteView: TextView
    private val mDeleteUser: ButtonView
    private val inviteInfoView: TextView
    private val mDisabled: RelativeLayout
    /**
     * Stays -1 until the first setModel. The delete commands compare it with their model's outerId
     * to detect that the view was rebound.
     */
    var currentModelId = -1
        private set
    /**
     * Starts empty, so the get()?. call in setModel does nothing until setStateListener is called.
     * Because the reference is weak, this row does not keep the listener alive.
     */
    var mStateListenerRef = WeakReference<StateListener>(null)

    fun setModel(model: TalkMemberModel) {
        // Set before anything else so that commands still pending from an earlier binding see the
        // new id.
        currentModelId = model.outerId

        setOnClickListener { v ->
            if (!TextUtils.isEmpty(model.url)) {
                MainActivity.redirectOnClick(v, model.url!!)
            }
        }

        if (model.avatar != null) {
            // The avatar's size from the model is converted with Toolkit.dp before the picture is
            // loaded.
            avatarView.setWidth(Toolkit.dp(model.avatar!!.width))
            avatarView.setHeight(Toolkit.dp(model.avatar!!.height))
            SpacesApp.loadPictureInView(model.avatar!!.URL!!, avatarView)
        }
        val sb = StringBuilder()
        // Non-breaking spaces keep the icon, name and grant from being split across lines.
        // onlineStatus must be non-null or the !! throws.
        sb.append(Toolkit.taggedUserIcon(model.onlineStatus!!.currentIcon)).append("\u00a0")
        sb.append(model.getHtml("mName"))
        if (!TextUtils.isEmpty(model.grant)) {
            sb.append("\u00a0").append(model.grant)
        }
        authorView.setText(
            Toolkit.prepareTextForView(
                sb.toString(),
                authorView
            )
        )

        // Invite info takes priority over inactivity, which takes priority over the creator text.
        // Only the inactive case shows the mDisabled overlay.
        if (!TextUtils.isEmpty(model.mailInviteInfo)) {
            inviteInfoView.text = HtmlCompat.fromHtml(model.mailInviteInfo!!, HtmlCompat.FROM_HTML_MODE_LEGACY)
            inviteInfoView.setTextColor(SpacesApp.c(R.color.warn_text))
            mDisabled.visibility = GONE
        } else if (model.isInactive) {
            inviteInfoView.text = model.inactiveText()
            inviteInfoView.setTextColor(SpacesApp.c(R.color.warn_text))
            mDisabled.visibility = VISIBLE
        } else {
            inviteInfoView.setText(R.string.talk_creator)
            inviteInfoView.setTextColor(SpacesApp.c(R.color.sync_status_color_accept))
            mDisabled.visibility = GONE
        }
        // An empty or null lastVisit is treated as the member being online, so the online label
        // replaces the time.
        if (!TextUtils.isEmpty(model.lastVisit)) {
            lastVisitView.text = model.lastVisit
            lastVisitOnSiteView.visibility = GONE
            lastVisitView.visibility = VISIBLE
        } else {
            lastVisitOnSiteView.setText(R.string.online_loc)
            lastVisitOnSiteView.setTextColor(SpacesApp.c(R.color.user_online))
            lastVisitView.visibility = GONE
            lastVisitOnSiteView.visibility = VISIBLE
        }

        mDeleteUser.visibility = if (model.canDelete()) VISIBLE else GONE
        // Full-width layout params below R.id.avatar, handed to setOnClickListenerWithChoice
        // together with this view.
        val lp = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        lp.addRule(BELOW, R.id.avatar)
        mDeleteUser.setOnClickListenerWithChoice(HtmlCompat.fromHtml(SpacesApp.s(R.string.delete_from_talk_sure, model.getHtml("mName")), HtmlCompat.FROM_HTML_MODE_LEGACY), {
            TalkMembersController.delete(model.contactId, model.deleteId,
                    DeleteSuccessCommand(this@TalkMemberView, model),
                    DeleteFailureCommand(this@TalkMemberView, model))

            // The listener is notified immediately after the request is issued, not when it
            // succeeds.
            mStateListenerRef.get()?.onMemberDelete(model)
        }, null, this, lp)
        mDeleteUser.contentDescription = SpacesApp.s(R.string.delete_user_with_name, model.getHtml("mName"))
    }

    private class DeleteSuccessCommand(v: TalkMemberView, model: TalkMemberModel) : Command() {
        private val mViewReference: WeakReference<TalkMemberView> = WeakReference(v)
        private val mModel: TalkMemberModel = model

        /**
         * On success the same model is bound again, but only if the view still has that model's
         * outerId.
         */
        override fun onComplete(o: Any?) {
            val v = mViewReference.get()
            if (null != v) {
                if (v.currentModelId == mModel.outerId) {
                    v.setModel(mModel)
                }
            }
        }
    }

    private class DeleteFailureCommand(v: TalkMemberView, model: TalkMemberModel) : Command() {
        private val mViewReference: WeakReference<TalkMemberView> = WeakReference(v)
        private val mModel: TalkMemberModel = model

        /**
         * An empty description falls back to the error code formatted into unknown_error_code. For
         * example, code 500 is inserted into that string.
         */
        override fun onFail(code: Int, description: String?) {
            if (!TextUtils.isEmpty(description)) {
                Toolkit.showToast(description!!)
            } else {
                Toolkit.showToast(String.format(SpacesApp.s(R.string.unknown_error_code), code))
            }

            val v = mViewReference.get()
            if (null != v) {
                if (v.currentModelId == mModel.outerId) {
                    v.setModel(mModel)
                }
            }
        }
    }

    init {
        // attachToRoot is true, so the inflated children belong to this layout. The findViewById
        // lookups below depend on this and must come after it.
        LayoutInflater.from(context).inflate(R.layout.talk_member_view, this, true)
        this.avatarView = findViewById(R.id.avatar)
        avatarView.setColorBackground(SpacesApp.c(R.color.avatar_background))
        authorView = findViewById(R.id.user)
        inviteInfoView = findViewById(R.id.invite_info)
        lastVisitView = findViewById(R.id.last_time)
        lastVisitOnSiteView = findViewById(R.id.last_time_on_site)
        mDeleteUser = findViewById(R.id.delete_user)
        mDisabled = findViewById(R.id.disabled)
    }

    /**
     * Of these callbacks, only onMemberDelete is invoked by this view.
     */
    interface StateListener {
        fun onMemberAdd(model: TalkMemberModel)
        fun onMemberDelete(model: TalkMemberModel)
        fun onMemberFullDelete(model: TalkMemberModel)
    }

    /**
     * Replaces any previous listener; only one is held at a time.
     */
    fun setStateListener(listener: StateListener) {
        mStateListenerRef = WeakReference(listener)
    }


}
