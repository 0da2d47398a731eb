/*
 * Shows a shared object as a card: a header with an icon and a bold title, and below it a
 * container holding either a status message or the object's own view. Both constructors store the
 * model, then call init(), which inflates the layout, finds the header views and picks one of two
 * containers by object type. They then call compose(), which fills those views, so compose() must
 * run after init(). The title's colour, the icon tint and whether the title is clickable depend on
 * whether the model has a title URL.
 */
package com.mt.app.spaces.views.layouts

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.ShareModel
import com.mt.app.spaces.views.files.MusicView

class ShareLayout : LinearLayout {
    /**
     * The share must be non-null in practice, because init() and compose() dereference it with !!.
     */
    constructor(context: Context, share: ShareModel?) : super(context) {
        mContext = context
        mShareModel = share
        init()
        compose()
    }

    constructor(context: Context, share: ShareModel?, attrs: AttributeSet?) : super(context, attrs) {
        mContext = context
        mShareModel = share
        init()
        compose()
    }

    private var mContext: Context?
    private var mIconView: AppCompatImageView? = null
    private var mTitleView: TextView? = null
    /**
     * Assigned in init() to one of two containers in the inflated layout; compose() reads it, so
     * it must run after init().
     */
    private lateinit var mShareContainer: LinearLayout
    private var mShareModel: ShareModel?
    private var mObjectView: View? = null

    private fun compose() {
        mTitleView!!.text = mShareModel!!.getTitle()
        mTitleView!!.setTypeface(null, Typeface.BOLD)
        // A non-empty title URL makes the title open that URL and tints the title and icon blue.
        // Otherwise there is no click listener and both are grey.
        if (!TextUtils.isEmpty(mShareModel!!.getTitleURL())) {
            mTitleView?.setOnClickListener { v -> MainActivity.redirectOnClick(v, mShareModel!!.getTitleURL()!!) }
            mIconView?.drawable?.let{ it.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.standard_dark_blue), PorterDuff.Mode.SRC_ATOP) }
            mTitleView?.setTextColor(SpacesApp.c(R.color.standard_dark_blue))
        } else {
            mIconView?.drawable?.let{ it.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.inactive), PorterDuff.Mode.SRC_ATOP) }
            mTitleView?.setTextColor(SpacesApp.c(R.color.inactive))
        }
        // Cleared first so that composing again replaces the content instead of stacking it.
        mShareContainer.removeAllViews()
        // The checks run in order: notFound wins over blocked or forbidden, which win over the
        // object view. If none applies and objectModel is null, the container stays empty.
        if (mShareModel!!.notFound) {
            mShareContainer.addView(
                TextView(context).apply {
                    text = SpacesApp.s(R.string.object_not_found)
                    setTextColor(SpacesApp.c(R.color.inactive))
                },
                LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                )
            )
        } else if (mShareModel!!.blocked || mShareModel!!.forbidden) {
            mShareContainer.addView(
                TextView(context).apply {
                    text = SpacesApp.s(R.string.object_not_available)
                    setTextColor(SpacesApp.c(R.color.inactive))
                },
                LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                )
            )
        } else if (mShareModel!!.objectModel != null) {
            mObjectView = mShareModel!!.objectModel!!.display(context)
            mObjectView?.let { view ->
                (view as? MusicView)?.setBackground(R.drawable.button_view_state_transparent)
                // addView rejects a child that still has a parent, so the view from display() is
                // detached from any previous parent first.
                Toolkit.deleteViewFromParent(mObjectView!!)
                mShareContainer.addView(
                    mObjectView,
                    LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                )
            }
        }
    }

    private fun init() {
        // With attachToRoot set to true, inflate returns this layout itself, so v and this find
        // the same children.
        val v = LayoutInflater.from(context).inflate(R.layout.share, this, true)
        mIconView = v.findViewById<AppCompatImageView>(R.id.icon).apply {
            // mutate() gives this icon its own drawable state, so the colour filters set in
            // compose() do not tint other users of the same drawable.
            setImageDrawable( SpacesApp.d(R.drawable.ic_shared).mutate() )
        }
        mTitleView = v.findViewById(R.id.share_title)
        // Message-like objects go to a separate container
        if (listOf(19, 80).contains(mShareModel!!.objectType)) {
            mShareContainer = v.findViewById(R.id.share_message_object_container)
            v.findViewById<View>(R.id.share_object_container).visibility = GONE
        } else {
            mShareContainer = v.findViewById(R.id.share_object_container)
            v.findViewById<View>(R.id.share_message_object_container).visibility = GONE
        }
    }

    /**
     * Two layouts are equal only when they hold the very same model instance, or when both hold
     * null. hashCode uses the model's hash, so equal layouts always hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other === this) return true
        return if (other is ShareLayout) {
            if (mShareModel != null) {
                (mShareModel === other.mShareModel)
            } else {
                (other.mShareModel == null)
            }
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return mShareModel?.hashCode() ?: 0
    }
}
