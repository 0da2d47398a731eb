package com.mt.app.spaces.activities.mail_dialog.utils

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.models.mail.ContactModel

/**
 * Fills the toolbar of a dialog or talk screen: the contact's avatar and name, and the subtitle
 * below them (online or last visit for a dialog, the talk line for a talk, and "typing…" while
 * the other side types). Typing comes as Observation event 10 (contact id, user name, talk id)
 * and ends after TYPING_TIMEOUT or at once when the handler gets message 1 (a new message came).
 */
class DialogToolbarUpdater(toolbar: Toolbar, private val contact: ContactModel) : Observation.OnActionListener {
    val titleView: TextView = toolbar.findViewById(R.id.title)
    val subtitleView: TextView = toolbar.findViewById(R.id.subtitle)
    val avatarView: ImageView? = toolbar.findViewById(R.id.avatar)

    var isTyping = false
        private set
    var typingName: String = ""
        private set

    var handler: Handler? = ToolbarHandler(this)
        private set

    private var mOnline = false
    private var mLastTime = 0
    private var mGender = 0

    init {
        titleView.text = HtmlCompat.fromHtml(contact.name ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
        val avatar = contact.avatar
        if (avatarView != null) {
            if (!TextUtils.isEmpty(avatar)) {
                avatarView.visibility = View.VISIBLE
                SpacesApp.loadPictureInView(avatar!!, avatarView)
            } else {
                avatarView.visibility = View.GONE
            }
        }
        if (contact.isTalk) updateTalkSubtitle() else updateSubtitle(contact.isOnline, contact.lastTime, contact.gender)
        Observation.instance.addListener(this, Observation.ACTION_IN_TYPING)
    }

    /**
     * "online", or the last visit with the ending for the gender (1 male, 2 female).
     */
    fun updateSubtitle(online: Boolean, lastTime: Int, gender: Int) {
        mOnline = online
        mLastTime = lastTime
        mGender = gender
        if (isTyping) return
        subtitleView.text = when {
            online -> SpacesApp.s(R.string.online_loc)
            lastTime > 0 -> SpacesApp.s(
                if (gender == 2) R.string.last_visit_female else R.string.last_visit_male,
                DateUtils.getRelativeTimeSpanString(lastTime * 1000L).toString()
            )
            else -> ""
        }
        subtitleView.visibility = if (TextUtils.isEmpty(subtitleView.text)) View.GONE else View.VISIBLE
    }

    /**
     * The talk line that ContactModel.loadSubtitle fetched (members count and so on).
     */
    fun updateTalkSubtitle() {
        if (isTyping) return
        val subtitle = contact.subtitle
        subtitleView.text = if (subtitle != null) HtmlCompat.fromHtml(subtitle, HtmlCompat.FROM_HTML_MODE_LEGACY) else ""
        subtitleView.visibility = if (TextUtils.isEmpty(subtitleView.text)) View.GONE else View.VISIBLE
    }

    /**
     * In a talk the name of who types is shown, in a dialog only "typing…".
     */
    fun updateSubtitleWriting(name: String) {
        subtitleView.text = if (contact.isTalk && name.isNotEmpty()) SpacesApp.s(R.string.user_typing, name) else SpacesApp.s(R.string.typing)
        subtitleView.visibility = View.VISIBLE
    }

    private fun stopTyping() {
        if (!isTyping) return
        isTyping = false
        typingName = ""
        if (contact.isTalk) updateTalkSubtitle() else updateSubtitle(mOnline, mLastTime, mGender)
    }

    override fun onAction(id: Int, vararg args: Any?) {
        if (id != Observation.ACTION_IN_TYPING || args.size < 3) return
        val contactId = args[0] as? Int ?: 0
        val name = args[1] as? String ?: ""
        val talkId = args[2] as? Int ?: 0
        val mine = if (contact.isTalk) talkId != 0 && talkId == contact.talkId else contactId == contact.outerId
        if (!mine) return
        SpacesApp.runUI {
            isTyping = true
            typingName = name
            updateSubtitleWriting(name)
            handler?.removeMessages(1)
            handler?.sendEmptyMessageDelayed(1, TYPING_TIMEOUT)
        }
    }

    fun onDestroy() {
        Observation.instance.removeListener(this)
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }

    @SuppressLint("HandlerLeak")
    private class ToolbarHandler(private val updater: DialogToolbarUpdater) : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 1) updater.stopTyping()
        }
    }

    companion object {
        private const val TYPING_TIMEOUT = 5000L
    }
}
