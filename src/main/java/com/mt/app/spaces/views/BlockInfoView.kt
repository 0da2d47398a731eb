/*
 * Fills the block_info_view layout with why and by whom a record was blocked, from a
 * BlockInfoModel. When a moderator is present, a colored prefix is attached to the moderator's
 * author widget and that widget goes into the moderator block. Otherwise a generic administration
 * label is shown. The comment, reason and unblock rows are each hidden when their model field is
 * empty.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.models.BlockInfoModel
import com.mt.app.spaces.views.author.AuthorUserView

class BlockInfoView(context: Context) : LinearLayout(context) {
    private val mModerBlock: LinearLayout
    private val mModerView: TextView
    private val mCommentView: TextView
    private val mReasonView: TextView
    private val mUnblockView: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.block_info_view, this, true)
        mModerBlock = findViewById(R.id.moder_info_block)
        mModerView = findViewById(R.id.moder)
        mCommentView = findViewById(R.id.comment)
        mReasonView = findViewById(R.id.reason)
        mUnblockView = findViewById(R.id.unblock)
    }

    fun setModel(model: BlockInfoModel) {
        if (model.moder != null) {
            mModerBlock.removeAllViews()
            // Builds the text "record_blocked by_admin" and colors all of it with warn_text.
            val text = SpannableStringBuilder("")
                .append(SpacesApp.s(R.string.record_blocked))
                .append(" ")
                .append(SpacesApp.s(R.string.by_admin))
            // SPAN_EXCLUSIVE_INCLUSIVE means text later appended at the end also takes this color.
            text.setSpan(
                ForegroundColorSpan(SpacesApp.c(R.color.warn_text)),
                0,
                text.length,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE
            )

            // The colored text is set as the widget's prefix before display() is called, so the
            // widget it builds can use it.
            model.moder!!.setAuthorPrefix(text)
            val widget = model.moder!!.display(context)
            // Only an AuthorUserView has its color switched to the link color; other widget types
            // are added as they are.
            if (widget is AuthorUserView) widget.setColor(R.color.link)
            mModerBlock.addView(widget)
        } else {
            mModerView.text = SpacesApp.s(R.string.by_administration)
        }

        // Each row shows its localized label, a colon and the model text. A null or empty value
        // hides the row.
        if (!TextUtils.isEmpty(model.comment)) {
            mCommentView.text = "${SpacesApp.s(R.string.comment)}: ${model.comment}"
        } else {
            mCommentView.visibility = View.GONE
        }

        if (!TextUtils.isEmpty(model.reason)) {
            mReasonView.text = "${SpacesApp.s(R.string.reason)}: ${model.reason}"
        } else {
            mReasonView.visibility = View.GONE
        }

        if (!TextUtils.isEmpty(model.unblockUrl)) {
            // A tap passes the unblock URL to MainActivity.redirectOnClick, with null as the first
            // argument.
            mUnblockView.setOnClickListener {
                MainActivity.redirectOnClick(
                    null,
                    model.unblockUrl!!
                )
            }
        } else {
            mUnblockView.visibility = View.GONE
        }
    }
}
