/*
 * Draws a main-page section header: a title with an optional link button at the right. Both
 * constructors inflate the same layout and style the background and button the same way. The
 * attribute constructor also reads titleText and runs the URL setup with no URL, so the title
 * starts centered and the button hidden. Each setup overload either moves the title left and shows
 * the button, or centers the title and hides the button. Each call changes layout rules and the
 * listener on the same view, so the last setup called decides how the header looks.
 */
package com.mt.app.spaces.views.index

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.base.ButtonView

class MainPageTitleView : RelativeLayout {
    private val mTitleView: TextView
    private val mAllLinkView: ButtonView
    private val mAll: RelativeLayout

    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.main_page_title_view, this, true)
        mAll = findViewById(R.id.all)
        mAll.background = SpacDrawableUtils.getColorBackground(R.color.header,
                R.color.header_pressed)
        mTitleView = findViewById(R.id.title)

        val allLinkView = findViewById<ButtonView>(R.id.all_link)
        allLinkView.background = SpacDrawableUtils.getColorBackground(
                R.color.header, R.color.header_pressed
        )
        // The same styling steps are repeated in the other constructor, so a styling change must
        // be made in both.
        allLinkView.setTextColor(R.color.button_view, true)
        allLinkView.allCaps(true)
        allLinkView.makeBold()
        allLinkView.makeThin()
        mAllLinkView = allLinkView
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.main_page_title_view, this, true)

        mAll = findViewById(R.id.all)
        mAll.background = SpacDrawableUtils.getColorBackground(R.color.header,
                R.color.header_pressed)
        mTitleView = findViewById(R.id.title)
        val allLinkView = findViewById<ButtonView>(R.id.all_link)
        allLinkView.background = SpacDrawableUtils.getColorBackground(
                R.color.header, R.color.header_pressed)
        allLinkView.setTextColor(R.color.button_view, true)
        allLinkView.allCaps(true)
        allLinkView.makeBold()
        allLinkView.makeThin()
        mAllLinkView = allLinkView
        var text = ""
        // Without attributes, or without titleText, the title starts as an empty string.
        if (attrs != null) {
            val ta = getContext()
                    .obtainStyledAttributes(attrs, R.styleable.MainPageTitleView)
            text = ta.getString(R.styleable.MainPageTitleView_titleText) ?: ""
            ta.recycle()
        }
        // The cast selects the overload that takes a String URL. With no URL, that setup centers
        // the title and hides the button.
        setup(text, null as String?)
    }

    /**
     * Lets a caller end the 10-second block set in the action listener before it runs out.
     */
    fun enableButton() {
        mAllLinkView.isEnabled = true
    }

    fun setup(title: String, icon: Drawable?,
              allURLAction: () -> Unit) {
        mTitleView.text = title

        // The button is always shown in this form, so the title is always pinned left and
        // vertically centered.
        var titleParams = mTitleView.layoutParams as LayoutParams
        titleParams.removeRule(CENTER_IN_PARENT)
        titleParams.addRule(ALIGN_PARENT_LEFT)
        titleParams.addRule(CENTER_VERTICAL)
        mTitleView.layoutParams = titleParams

        // With an icon, the button shows only that icon and gets the gray text color. Without one,
        // it shows its arrow and keeps its current text.
        if (icon != null) {
            mAllLinkView.text = ""
            mAllLinkView.setIcon(icon)
            mAllLinkView.setTextColor(R.color.button_view_gray)
        } else {
            mAllLinkView.showArrow()
        }

        mAllLinkView.visibility = VISIBLE
        mAllLinkView.setOnClickListener {
            // Block repeated taps for 10 seconds
            mAllLinkView.isEnabled = false
            // The re-enable is posted on the button. After a tap at 0 s, the button comes back at
            // 10 s unless enableButton runs first.
            mAllLinkView.postDelayed({ mAllLinkView.isEnabled = true }, 10000)
            allURLAction.invoke()
        }
    }

    fun setup(title: String, allURL: String?) {
        mTitleView.text = title
        // TextUtils.isEmpty is true for both null and "", so either one hides the button.
        if (!TextUtils.isEmpty(allURL)) {
            var titleParams = mTitleView.layoutParams as LayoutParams
            titleParams.removeRule(CENTER_IN_PARENT)
            titleParams.addRule(ALIGN_PARENT_LEFT)
            titleParams.addRule(CENTER_VERTICAL)
            mTitleView.layoutParams = titleParams

            mAllLinkView.showArrow()
            mAllLinkView.visibility = VISIBLE
            mAllLinkView.setOnClickListener {
                view -> MainActivity.redirectOnClick(view, allURL!!)
            }
        } else {
            var titleParams = mTitleView.layoutParams as LayoutParams
            // Removing the left and vertical rules undoes an earlier call with a URL, so a reused
            // header centers its title again.
            titleParams.addRule(CENTER_IN_PARENT)
            titleParams.removeRule(CENTER_VERTICAL)
            titleParams.removeRule(ALIGN_PARENT_LEFT)
            mTitleView.layoutParams = titleParams
            mAllLinkView.visibility = GONE
        }
    }

    /**
     * Like setup(title, allURL), with the link button reading moreTitle followed by the count
     * (either may be missing). rightSpace keeps the row's right end clear for a button that the
     * block shows there.
     */
    @JvmOverloads
    fun setup(title: String, allURL: String?, count: String?, moreTitle: String? = null, rightSpace: Boolean = false) {
        // The base setup runs first. The text set below then replaces the button's text, and the
        // padding below is applied even when the button was hidden.
        setup(title, allURL)
        // Example: moreTitle "All" and count "12" give "All 12", and count "12" alone gives "12".
        // When both are empty, the button keeps its earlier text.
        val linkText = listOf(moreTitle, count).filter { !TextUtils.isEmpty(it) }.joinToString(" ")
        if (linkText.isNotEmpty()) {
            mAllLinkView.text = linkText
        }
        // Passing false resets the right padding to 0, which clears a gap left by an earlier call.
        // Passing true reserves 40 dp, converted to pixels.
        mAll.setPadding(0, 0, if (rightSpace) Toolkit.dpToPx(40) else 0, 0)
    }

    fun setup(title: String, allURLAction: () -> Unit) {
        // The null icon makes the button show its arrow.
        setup(title, null, allURLAction)
    }
}
