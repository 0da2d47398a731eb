/*
 * Fills a vertical card from a DiaryShareModel. setModel builds a source line from the community
 * title, author and time, passes the header and subject through Toolkit.processText, and rebuilds
 * the attachment area. Each text goes through show, which hides a line whose text is null or
 * empty, so missing fields leave no blank gaps. Every setModel call replaces all texts and
 * attachments, so the view can be reused.
 */
package com.mt.app.spaces.views.diary

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.diary.DiaryShareModel
import com.mt.app.spaces.views.containers.AttachmentsWrapper

/**
 * A shared diary topic inside a post: where it comes from (community, author, time), its header,
 * its text and its main attachments.
 */
class DiaryShareView(context: Context) : LinearLayout(context) {
    private val mSourceView: TextView
    private val mHeaderView: TextView
    private val mSubjectView: TextView
    private val mAttachContainer: LinearLayout

    init {
        orientation = VERTICAL
        val pad = Toolkit.dpToPx(8)
        setPadding(pad, pad, pad, pad)
        mSourceView = TextView(context).apply { setTextColor(SpacesApp.c(R.color.inactive)) }
        mHeaderView = TextView(context).apply {
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(SpacesApp.c(R.color.colorBlack))
        }
        mSubjectView = TextView(context).apply {
            setTextColor(SpacesApp.c(R.color.colorBlack))
            // LinkMovementMethod lets links in the processed subject take taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
        mAttachContainer = LinearLayout(context).apply { orientation = VERTICAL }
        addView(mSourceView)
        addView(mHeaderView)
        addView(mSubjectView)
        addView(mAttachContainer)
    }

    fun setModel(model: DiaryShareModel) {
        // Empty parts are dropped before joining. Example: title "Cats", no author and time "5
        // min" give "Cats · 5 min". If all three are empty, the line is hidden.
        val source = listOf(model.getCommTitle(), model.author ?: "", model.time ?: "")
            .filter { !TextUtils.isEmpty(it) }
            .joinToString(" · ")
        show(mSourceView, source)
        show(mHeaderView, model.header?.let { Toolkit.processText(it) })
        show(mSubjectView, model.subject?.let { Toolkit.processText(it) })
        // The old wrapper is removed first, so a model without attachments leaves the area empty.
        mAttachContainer.removeAllViews()
        val attaches = model.mainAttaches
        if (!attaches.isNullOrEmpty()) {
            val wrapper = AttachmentsWrapper(context)
            // An empty preview list is passed, so only the main attachments are drawn.
            wrapper.setList(attaches, ArrayList())
            mAttachContainer.addView(wrapper, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    private fun show(view: TextView, text: CharSequence?) {
        view.text = text
        view.visibility = if (TextUtils.isEmpty(text)) GONE else VISIBLE
    }
}
