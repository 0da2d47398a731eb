/*
 * Renders an author line for either a community or a user. setModel chooses the branch by whether
 * a community name is present. A community is shown as a tinted asset icon next to its name, with
 * the user name in brackets after it. A user is shown with an inline tagged icon, the name and an
 * optional grant. Both branches build text through spannableAuthor and then place bold, clickable
 * and colour spans by offsets counted from the prefix length. noBold and clickAction change how
 * those spans behave, and mColor with mDefaultColors decides whether the frozen warning colour may
 * replace the text colour.
 */
package com.mt.app.spaces.views.author

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.author.AuthorUserModel

import java.io.IOException

class AuthorUserView : LinearLayout {

    private val mAuthorView: TextView
    private val mAuthorIcon: AppCompatImageView

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.user_inline_view, this, true)
        mAuthorView = findViewById(R.id.user)
        mAuthorIcon = findViewById(R.id.user_icon)
    }

    /**
     * Colour read from the authorTextColor attribute. It stays 0 for views built without
     * attributes, and only a 0 value lets the frozen warning colour apply.
     */
    private var mColor = 0

    /**
     * Text colours saved just before the warning colour is applied; it is non-null only while the
     * warning colour is showing.
     */
    private var mDefaultColors: ColorStateList? = null

    /**
     * Used when inflated from XML. It reads authorTextColor with colorBlack as the fallback and
     * applies it; the TypedArray is recycled once the value is read.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.user_inline_view, this, true)
        mAuthorView = findViewById(R.id.user)
        mAuthorIcon = findViewById(R.id.user_icon)
        attrs?.also {
            context.obtainStyledAttributes(it, R.styleable.AuthorUserView).apply {
                mColor = getColor(R.styleable.AuthorUserView_authorTextColor, SpacesApp.c(R.color.colorBlack))
                recycle()
            }
            mAuthorView.setTextColor(mColor)
        }
    }

    /**
     * When true, setModel adds no bold span; it must be set before setModel to have an effect.
     */
    var noBold = false

    /**
     * Runs instead of the site redirect when set. It is checked at tap time, so it may be assigned
     * after setModel.
     */
    var clickAction: (() -> Unit)? = null

    fun removeLeftPadding() {
        mAuthorIcon.setPadding(0, 0, 0, 0)
    }

    fun setColor(colorRes: Int) {
        mAuthorView.setTextColor(SpacesApp.c(colorRes))
    }

    fun setTextSize(dimenRes: Int) {
        // The dimension is applied in raw pixels, so the value is not scaled a second time.
        mAuthorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(dimenRes))
    }

    /**
     * Joins an optional prefix plus a space, the prepared name, and an optional space plus the
     * additional text. Callers place spans from the prefix length, so the prepared name must begin
     * right after the prefix.
     */
    private fun spannableAuthor(model: AuthorUserModel, name: StringBuilder): Spannable {
        return SpannableString(TextUtils.concat(if(!TextUtils.isEmpty(model.authorPrefix)) TextUtils.concat(model.authorPrefix, " ") else "",
                Toolkit.prepareTextForView(name.toString(), mAuthorView, emojiOnly = true, bigTextIfMini = true),
                if(!TextUtils.isEmpty(model.authorAdditional))
                    TextUtils.concat(" ", model.authorAdditional)
                else
                    ""
        ))
    }

    fun setModel(model: AuthorUserModel) {
        // ClickableSpans only get taps with a LinkMovementMethod. It is cleared when there is no
        // site url, so a setting from an earlier model does not remain.
        if (!TextUtils.isEmpty(model.siteUrl))
            mAuthorView.movementMethod = LinkMovementMethod.getInstance()
        else
            mAuthorView.movementMethod = null

        var from: Int
        val name = StringBuilder()

        if (!TextUtils.isEmpty(model.commName)) {
            name.append(model.commName)

            // offset of the community name behind the optional prefix
            from = if (!TextUtils.isEmpty(model.authorPrefix))
                model.authorPrefix!!.length + 1
            else
                0

            if (!TextUtils.isEmpty(model.name))
                // The bracketed user name is appended after the community name.
                name.append(" (").append(model.name).append(")")

            spannableAuthor(model, name).apply {
                if(!noBold)
                    setSpan(StyleSpan(Typeface.BOLD), from, from + model.commName!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                // The community name is tappable only when there is no user name and a site url is
                // set.
                if(TextUtils.isEmpty(model.name) && !TextUtils.isEmpty(model.siteUrl))
                    setSpan(object: ClickableSpan() {
                        override fun onClick(widget: View) {
                            if(clickAction != null)
                                clickAction?.invoke()
                            else if (!TextUtils.isEmpty(model.siteUrl))
                                MainActivity.redirectOnClick(widget, model.siteUrl!!, Intent.FLAG_ACTIVITY_NO_HISTORY)
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            ds.isUnderlineText = false
                        }
                    }, from, from + model.commName!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                if (!TextUtils.isEmpty(model.name))
                    // Colours the bracketed part. With commName "Cats", name "Ann" and no prefix,
                    // the builder holds "Cats (Ann)": bold covers 0 to 4 and this span covers 4 to
                    // 10.
                    setSpan(ForegroundColorSpan(SpacesApp.c(R.color.subname)), from + model.commName!!.length, from + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }.also {
                mAuthorView.text = it
            }

            try {
                // mutate gives this drawable its own state for the colour filter. The icon is made
                // visible here because the user branch hides it.
                SpacesApp.getInstance().assets.open("sidebar/community_2x.png").use { Drawable.createFromStream(it, null) }!!.mutate().apply {
                    colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.lenta_icon), PorterDuff.Mode.SRC_ATOP)
                }.also {
                    mAuthorIcon.setImageDrawable(it)
                    mAuthorIcon.visibility = View.VISIBLE
                }
            } catch (ex: IOException) {
                // the icon stays unset when the asset can't be read
            }
        } else {
            // In the user branch the asset icon is hidden, because the user's icon is placed
            // inline in the text.
            mAuthorIcon.visibility = View.GONE

            // offset of the name behind the optional prefix and the user icon
            from = if (!TextUtils.isEmpty(model.authorPrefix))
                // The extra 3 counts the prefix's space plus the tagged icon and the non-breaking
                // space, which assumes the icon takes one character after preparation. With prefix
                // "by" the name starts at 5; with no prefix it starts at 2.
                model.authorPrefix!!.length + 3
            else
                2

            name.append(Toolkit.taggedUserIcon(model.getIcon())).append("\u00A0")
            name.append(model.name)
            if (!TextUtils.isEmpty(model.grant))
                // The non-breaking space keeps the grant on the same line as the name.
                name.append("\u00A0").append(model.grant)

            spannableAuthor(model, name).apply {
                // Bold and click spans need a non-empty name; the grant after it stays unstyled.
                if (!noBold && !TextUtils.isEmpty(model.name))
                    setSpan(StyleSpan(Typeface.BOLD), from, from + model.name!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                if (!TextUtils.isEmpty(model.siteUrl) && !TextUtils.isEmpty(model.name))
                    setSpan(object: ClickableSpan() {
                        override fun onClick(widget: View) {
                            if(clickAction != null)
                                clickAction?.invoke()
                            else if (!TextUtils.isEmpty(model.siteUrl))
                                MainActivity.redirectOnClick(widget, model.siteUrl!!, Intent.FLAG_ACTIVITY_NO_HISTORY)
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            ds.isUnderlineText = false
                        }
                    }, from, from + model.name!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }.also {
                mAuthorView.text = it
            }
            // The strike-through flag is set or cleared explicitly, so a blocked state from an
            // earlier model does not carry over.
            if (model.isBlocked)
                mAuthorView.paintFlags = mAuthorView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            else
                mAuthorView.paintFlags = mAuthorView.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            // The original colours are saved only on the first frozen model, so repeated frozen
            // models do not save the warning colour. A later non-frozen model restores the saved
            // colours and clears them.
            if(mColor == 0 && model.isFrozen) {
                if (mDefaultColors == null)
                    mDefaultColors = mAuthorView.textColors
                mAuthorView.setTextColor(SpacesApp.c(R.color.warn_text))
            } else if (mDefaultColors != null) {
                mAuthorView.setTextColor(mDefaultColors)
                mDefaultColors = null
            }
        }
    }
}
