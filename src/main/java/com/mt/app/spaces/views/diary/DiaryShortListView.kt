/*
 * Builds one row of a short diary list: the layout is inflated once, its child views are looked up
 * into fields, and `setModel` fills them from a `DiaryShortListModel`, hiding each part whose data
 * is empty. Calling `inDiary()` turns on the pin and access indicators. It has to come before
 * `setModel`, which only toggles those two views per model once the flag is set. `setModel` also
 * installs a row click handler that opens the model's url. `setOpenTopicAction` replaces that
 * handler, so it has to be called after `setModel`.
 */
package com.mt.app.spaces.views.diary

import android.content.Context
import android.text.TextUtils
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.fragments.AccessFragment
import com.mt.app.spaces.models.diary.DiaryShortListModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.author.AuthorUserView
import com.mt.app.spaces.views.base.RoundCountView
import com.mt.app.spaces.views.base.UpdateDrawableTextView
import com.mt.app.spaces.views.layouts.ShareLayout

class DiaryShortListView(context: Context) : LinearLayout(context) {

    // The layout has to be inflated before the child views below are looked up
    init {
        inflate(context, R.layout.diary_short_list_view, this)
    }

    private val mAuthorWidget = findViewById<LinearLayout>(R.id.author_widget)
    private val mTimeView = findViewById<TextView>(R.id.time)
    private val mPreviewView = findViewById<CorneredImageView>(R.id.preview_image)
    private val mTitleView = findViewById<UpdateDrawableTextView>(R.id.title)
    private val mBodyView = findViewById<UpdateDrawableTextView>(R.id.body)
    private val mCommentsView = findViewById<TextView>(R.id.comments)
    private val mChannelView = findViewById<TextView>(R.id.channel)
    private val shareContainer = findViewById<LinearLayout>(R.id.share_layout)
    private val allContainer = findViewById<LinearLayout>(R.id.all)
    private val adultView = findViewById<RoundCountView>(R.id.adult)
    private val isPinned = findViewById<AppCompatImageView>(R.id.is_pinned)

    private var accessView = findViewById<AppCompatImageView>(R.id.access)

    private var inDiary = false

    /**
     * `setCompoundDrawables` draws the icon with the bounds it already has, so the bounds are set
     * here to a 16dp square before it is attached.
     */
    init {
        val commentIcon = SpacesApp.d(R.drawable.ic_comments)
        commentIcon.mutate().setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
        mCommentsView.setCompoundDrawables(commentIcon, null, null, null)
    }

    /**
     * The flag can never be reset, so a view switched to diary mode stays in it across later
     * binds.
     */
    fun inDiary() {
        inDiary = true
        isPinned.visibility = VISIBLE
        accessView.visibility = VISIBLE
    }

    fun setModel(model: DiaryShortListModel) {
        // Clears the author view from the previous bind, also when author is null.
        mAuthorWidget.removeAllViews()
        if (model.author != null) {
            model.author!!.setCommName(model.commName)
            val view = AuthorUserView(context)
            view.noBold = true
            view.setModel(model.author!!)
            if (!TextUtils.isEmpty(model.commName)) {
                view.setColor(R.color.inactive)
            }
            mAuthorWidget.addView(view)
        }

        mTimeView.text = model.time
        if (!TextUtils.isEmpty(model.getHeader())) {
            mTitleView.text = Toolkit.prepareTextForView(model.getHeader(), mTitleView)
            mTitleView.visibility = VISIBLE
        } else {
            mTitleView.visibility = GONE
        }

        if (!TextUtils.isEmpty(model.getSubject())) {
            mBodyView.text = Toolkit.prepareTextForView(model.getSubject(), mBodyView)
            mBodyView.visibility = VISIBLE
        } else {
            mBodyView.visibility = GONE
        }
        if (model.isAdult) {
            adultView.visibility = VISIBLE
        } else {
            adultView.visibility = GONE
        }

        // Outside diary mode the pin icon keeps whatever visibility the layout gave it.
        if (inDiary) {
            if (model.isFixed) {
                isPinned.visibility = VISIBLE
            } else {
                isPinned.visibility = GONE
            }
        }

        // The access button is always restyled from the settings, but its visibility only changes
        // in diary mode.
        val access = model.accessSettings
        if (access != null) {
            AccessFragment.transformToShortAccessButton(accessView, access)
            if (inDiary) {
                accessView.visibility = VISIBLE
            }
        } else if (inDiary) {
            accessView.visibility = GONE
        }

        // Only the first main attach can give a preview, and `mainAttaches` must not be null here.
        // Pictures and videos are scaled to `Toolkit.dp(size) / 1.5`, external videos to
        // `Toolkit.dp(size) / 3`. For example, if `Toolkit.dp` returns 450, a picture preview is
        // 300 wide and an external video preview is 150.
        if (model.mainAttaches!!.size > 0) {
            if (model.mainAttaches!![0] is AttachModel.PictureAttachModel) {
                val picture = model.mainAttaches!![0] as AttachModel.PictureAttachModel
                mPreviewView.width = (Toolkit.dp(picture.width) / 1.5).toInt()
                mPreviewView.height = (Toolkit.dp(picture.height) / 1.5).toInt()
                SpacesApp.loadPictureInView(picture.tileLink, mPreviewView)
                mPreviewView.visibility = VISIBLE
            } else if (model.mainAttaches!![0] is AttachModel.VideoAttachModel) {
                val video = model.mainAttaches!![0] as AttachModel.VideoAttachModel
                mPreviewView.width = (Toolkit.dp(video.width) / 1.5).toInt()
                mPreviewView.height = (Toolkit.dp(video.height) / 1.5).toInt()
                SpacesApp.loadPictureInView(video.tileLink, mPreviewView)
                mPreviewView.visibility = VISIBLE
            } else if (model.mainAttaches!![0] is AttachModel.ExternalVideoAttachModel) {
                val eVideo = model.mainAttaches!![0] as AttachModel.ExternalVideoAttachModel
                mPreviewView.width = Toolkit.dp(eVideo.width) / 3
                mPreviewView.height = Toolkit.dp(eVideo.height) / 3
                SpacesApp.loadPictureInView(eVideo.tileLink, mPreviewView)
                mPreviewView.visibility = VISIBLE
            } else {
                mPreviewView.visibility = GONE
            }
        } else {
            mPreviewView.visibility = GONE
        }

        // The container is emptied first so that rebinding the row does not stack share layouts.
        // The new layout fills the width, with 4dp side margins.
        if (model.isShare) {
            shareContainer.removeAllViews()
            val share = ShareLayout(context, model.shareModel)
            val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            lp.setMargins(Toolkit.dpToPx(4), 0, Toolkit.dpToPx(4), 0)
            share.layoutParams = lp
            shareContainer.addView(share)
            shareContainer.visibility = VISIBLE
        } else {
            shareContainer.visibility = GONE
        }

        // The processed channel name is put into the `channel_is` string resource before it is
        // shown.
        if (!TextUtils.isEmpty(model.channelName)) {
            mChannelView.text = SpacesApp.s(R.string.channel_is, Toolkit.processText(model.channelName!!))
            mChannelView.visibility = VISIBLE
        } else {
            mChannelView.visibility = GONE
        }

        // A count of zero, or a negative one, hides the comment counter.
        if (model.comments > 0) {
            mCommentsView.text = model.comments.toString()
            mCommentsView.visibility = VISIBLE
        } else {
            mCommentsView.visibility = GONE
        }

        // The handler keeps this model, and `url` is read with `!!` only when the row is clicked,
        // so a null url fails at click time, not while binding.
        allContainer.setOnClickListener { v ->
            MainActivity.redirectOnClick(v, model.url!!)
        }
    }

    /**
     * Replaces the handler set in `setModel`, which puts its own back on every bind.
     */
    fun setOpenTopicAction(clickListener: OnClickListener) {
        allContainer.setOnClickListener(clickListener)
    }
}
