/*
 * Stacks the event's processed message, with clickable links, above a grey line of sender and
 * date, and paints the whole row in the model's colour. setModel rebuilds both texts and rebinds
 * the click on every call, so a reused view shows only the latest model.
 */
package com.mt.app.spaces.views.journal

import android.content.Context
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.journal.JournalModel

/**
 * One journal event: the event text on a strip of the event's colour, who it comes from and the
 * comment's date. A tap opens the event's object unless it was deleted.
 */
class JournalView(context: Context) : LinearLayout(context) {
    private val mMessageView: TextView
    private val mFromView: TextView

    init {
        orientation = VERTICAL
        val pad = Toolkit.dpToPx(10)
        setPadding(pad, pad, pad, pad)
        mMessageView = TextView(context).apply {
            setTextColor(SpacesApp.c(R.color.colorBlack))
            movementMethod = LinkMovementMethod.getInstance()
        }
        mFromView = TextView(context).apply { setTextColor(SpacesApp.c(R.color.inactive)) }
        addView(mMessageView)
        addView(mFromView)
    }

    fun setModel(model: JournalModel) {
        mMessageView.text = Toolkit.processText(model.message ?: "")
        // The sender is the first non-null of comment author, user and community. Empty parts are
        // dropped before joining, so a row with only a date shows just the date, and one with both
        // shows "name, date".
        val from = listOf(model.commentUserName ?: model.userName ?: model.commName ?: "", model.commentDate ?: "")
            .filter { !TextUtils.isEmpty(it) }
            .joinToString(", ")
        mFromView.text = from
        mFromView.visibility = if (TextUtils.isEmpty(from)) GONE else VISIBLE
        setBackgroundColor(model.getColor())
        val url = model.URL
        setOnClickListener { view ->
            if (!model.isObjectDeleted && !TextUtils.isEmpty(url)) MainActivity.redirectOnClick(view, url!!)
        }
    }
}
