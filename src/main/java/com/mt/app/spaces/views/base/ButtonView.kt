/*
 * Builds a clickable button row, or a centred button, from one of two inflated layouts, and offers
 * methods to restyle its label, icons, counter and arrow. The centered flag must be set before
 * init() inflates, because it picks the layout and the child views that get looked up. Views
 * missing from the chosen layout stay null, so most methods check centered or use safe calls. The
 * inner container mAll holds the visible content. It is hidden while an inline ChoiceView
 * confirmation or a loading spinner is added as an extra child, and the enabled state is copied to
 * mAll and read back from it.
 */
package com.mt.app.spaces.views.base

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.widget.ImageViewCompat

import com.google.android.material.snackbar.Snackbar
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.SpacesApp.Companion.c
import com.mt.app.spaces.SpacesApp.Companion.d
import com.mt.app.spaces.SpacesApp.Companion.dim
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit.deleteViewFromParent
import com.mt.app.spaces.classes.Toolkit.dpToPx
import com.mt.app.spaces.classes.Toolkit.prepareTextForView
import com.mt.app.spaces.models.ButtonModel
import com.mt.app.spaces.utils.SpacDrawableUtils

/**
 * Each constructor sets centered (and, from XML only, rightIcon) before calling init(), then
 * setup() applies text and icon; calling init() first would inflate the wrong layout.
 */
class ButtonView : LinearLayout {
    private var mButtonName: TextView? = null
    private var mButtonIcon: AppCompatImageView? = null
    private var mRightButtonIcon: AppCompatImageView? = null
    private var mCenterAll: LinearLayout? = null
    private var mArrowViewCentered: AppCompatImageView? = null
    private var mArrowView: AppCompatImageView? = null
    private var mArrowContainer: LinearLayout? = null
    /**
     * Root of the inflated content. It is hidden while a question or spinner takes its place, and
     * it is the real target of background and enabled changes.
     */
    private var mAll: ViewGroup? = null
    private var mCounterView: TextView? = null
    private var mSubtext: TextView? = null
    private var mTextContainer: LinearLayout? = null
    /**
     * True while a ChoiceView confirmation is open, so repeated clicks can't add a second one;
     * only closeQuestion() clears it.
     */
    private var questionShowed = false

    var value = 0

    private var mQuestionView: ChoiceView? = null

    private var centered = false
    /**
     * Only the XML constructor can set this; when true, the main icon and the right icon are the
     * same view.
     */
    private var rightIcon = false

    constructor(context: Context, icon: Int, text: String) : super(context) {
        init()
        setup(d(icon), text)
    }

    constructor(context: Context, icon: Int, text: String, centered: Boolean) : super(
        context
    ) {
        this.centered = centered
        init()
        // Uses the Int overload of setup, whereas the first constructor passes d(icon) to the
        // Drawable overload; both end in setText and setIcon.
        setup(icon, text)
    }

    constructor(context: Context, icon: Drawable?, text: String) : super(context) {
        init()
        setup(icon, text)
    }

    constructor(context: Context, icon: Drawable?, text: String, centered: Boolean) : super(
        context
    ) {
        this.centered = centered
        init()
        setup(icon, text)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        var icon: Drawable? = null
        var text: String = ""
        var subText: String = ""
        var backgroundDrawable : Drawable? = null
        // Without attrs every value keeps its default: not centred, no icon, empty text and no
        // subtext.
        if (attrs != null) {
            val styledAttributes = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.ButtonView
            )
            // Indices into R.styleable.ButtonView
            centered = styledAttributes.getBoolean(R.styleable.ButtonView_buttonCentered, false)
            rightIcon = styledAttributes.getBoolean(R.styleable.ButtonView_buttonRightIcon, false)
            icon = styledAttributes.getDrawable(R.styleable.ButtonView_buttonIcon)
            text = styledAttributes.getString(R.styleable.ButtonView_buttonText) ?: ""
            subText = styledAttributes.getString(R.styleable.ButtonView_buttonSubText) ?: ""
            backgroundDrawable = styledAttributes.getDrawable(R.styleable.ButtonView_buttonBackground)
            styledAttributes.recycle()
        }

        init()
        // Background and subtext are applied only after init(), since they write to mAll and
        // mSubtext, which exist only once the layout is inflated.
        if (backgroundDrawable != null) setBackground(backgroundDrawable)
        setup(icon, text)
        if (subText.isNotEmpty()) setSubText(subText)
    }

    constructor(context: Context, model: ButtonModel) : super(context) {
        // centered and title are force-unwrapped, so a model missing either throws here.
        centered = model.centered!!
        init()
        setup(model.iconDrawable, model.title!!)

        // The four colour options run in this order, so a later non-null one overrides the label
        // colour set by an earlier one.
        model.textColor?.let {
            setTextColor(it)
        }
        model.textColorUno?.let {
            setTextColorUno(it)
        }
        model.onlyTextColor?.let {
            setOnlyTextColor(it)
        }
        model.onlyTextColorUno?.let {
            setOnlyTextColorUno(it)
        }
        // Only a non-null, non-empty url installs a click listener; otherwise the caller sets any
        // listener.
        if (model.url.isNullOrEmpty().not()) {
            setOnClickListener {
                MainActivity.redirectOnClick(it, model.url!!)
            }
        }
    }

    private fun init() {
        val inflater = LayoutInflater.from(context)

        // The centred layout branch looks up no counter, subtext, text container or arrow
        // container, so those fields remain null for centred buttons.
        if (centered) {
            inflater.inflate(R.layout.button_view_center, this, true)
            mArrowViewCentered = findViewById(R.id.arrow)
            mCenterAll = findViewById(R.id.center_all)
        } else {
            inflater.inflate(R.layout.button_view, this, true)
            mArrowContainer = findViewById(R.id.arrow)
            mArrowView = findViewById(R.id.arrow_image)
            mCounterView = findViewById(R.id.counter)
            mSubtext = findViewById(R.id.button_subtext)
            mTextContainer = findViewById(R.id.text_container)
        }
        mButtonName = findViewById(R.id.button_text)
        // With rightIcon, button_icon_right becomes the main icon, so mButtonIcon and
        // mRightButtonIcon below point to the same view.
        mButtonIcon = if (rightIcon) {
            findViewById(R.id.button_icon_right)
        } else {
            findViewById(R.id.button_icon)
        }
        // Forced visible here; setup() hides it again when the icon is null.
        mButtonIcon!!.visibility = View.VISIBLE
        mRightButtonIcon = findViewById(R.id.button_icon_right)
        mAll = findViewById(R.id.all)
    }

    private fun setup(icon: Int, text: String) {
        setText(text)
        setIcon(d(icon))
    }

    private fun setup(icon: Drawable?, text: String) {
        setText(text)
        setIcon(icon)
    }

    /**
     * Hides the label for empty or null text. In the centred layout the icon margins change with
     * it: with text the icon has 8dp only on its end, so it sits beside the label; without text it
     * gets 8dp on both sides. Vertical margins are 12dp either way.
     */
    private fun updateLabelAfterTextChange(text: CharSequence?) {
        if (!TextUtils.isEmpty(text)) {
            mButtonName!!.visibility = VISIBLE
            if (centered) {
                val params = LinearLayout.LayoutParams(
                    dim(R.dimen.button_view_icon_size).toInt(),
                    dim(R.dimen.button_view_icon_size).toInt()
                )
                params.setMargins(dpToPx(0), dpToPx(12), dpToPx(8), dpToPx(12))
                mButtonIcon!!.layoutParams = params
            }
        } else {
            mButtonName!!.visibility = GONE
            if (centered) {
                val params = LinearLayout.LayoutParams(
                    dim(R.dimen.button_view_icon_size).toInt(),
                    dim(R.dimen.button_view_icon_size).toInt()
                )
                params.setMargins(dpToPx(8), dpToPx(12), dpToPx(8), dpToPx(12))
                mButtonIcon!!.layoutParams = params
            }
        }
    }

    fun allCaps(allCaps: Boolean) {
        mButtonName?.isAllCaps = allCaps
    }

    /**
     * Changes the existing layout params in place, keeping their margins and rules, and reassigns
     * them so the view lays out again.
     */
    fun bigIcon() {
        mButtonIcon?.let {
            val layoutParams = it.layoutParams
            layoutParams.width = resources.getDimensionPixelSize(R.dimen.button_view_large_icon_size)
            layoutParams.height = resources.getDimensionPixelSize(R.dimen.button_view_large_icon_size)
            it.layoutParams = layoutParams
        }
    }

    /**
     * A null typeface gives the default family in bold, unlike makeBold(), which keeps the label's
     * current family.
     */
    fun boldText() {
        mButtonName!!.setTypeface(null, Typeface.BOLD)
    }

    /**
     * Does nothing unless a question is open. The ChoiceView goes to deleteViewFromParent whether
     * it was added to this view or to a special view group, and mAll is made visible in both
     * cases.
     */
    fun closeQuestion() {
        if (questionShowed && mQuestionView != null) {
            deleteViewFromParent(mQuestionView!!)
            mQuestionView = null
            mAll!!.visibility = View.VISIBLE
            questionShowed = false
        }
    }


    /**
     * Greys the label and icons, and replaces any click listener with one that shows the reason in
     * a short snackbar when the context is an AppActivity. The view stays enabled, so taps still
     * arrive.
     */
    fun disabledWithReason(reason: String) {
        setTextColor(R.color.disabled_grey)
        setOnClickListener {
            (context as? AppActivity)?.showSnackBar(
                reason,
                Snackbar.LENGTH_SHORT
            )
        }
    }

    /**
     * Gives parents that align by baseline the label's baseline plus one top margin: the text
     * container's in the normal layout, the label's own in the centred one. For example, a 20px
     * label baseline and a 12px top margin return 32.
     */
    override fun getBaseline(): Int {
        val textBaseline = mButtonName?.baseline ?: 0
        return if (centered.not()) {
            val topMargin = (mTextContainer?.layoutParams as? MarginLayoutParams)?.topMargin ?: 0
            textBaseline + topMargin
        } else {
            val topMargin = (mButtonName?.layoutParams as? MarginLayoutParams)?.topMargin ?: 0
            textBaseline + topMargin - dpToPx(
                0
            )
        }
    }

    /**
     * The JVM name keeps this property's setter from clashing with the setText(CharSequence?)
     * method, which would otherwise compile to the same signature.
     */
    @set:JvmName("setTextValue")
    var text: CharSequence?
        get() = mButtonName?.text
        set(value) = setText(value)

    /**
     * Reports mAll's state once it exists, since setEnabled() below copies the flag onto it. While
     * the super constructor runs, mAll is still null and the LinearLayout's own state is used.
     */
    override fun isEnabled(): Boolean {
        return mAll?.isEnabled ?: super.isEnabled()
    }

    fun makeBold() {
        mButtonName!!.setTypeface(mButtonName!!.typeface, Typeface.BOLD)
    }

    /**
     * Centred: the label gets 5dp above and 6dp below, the arrow is resized with 8dp on start, top
     * and bottom, and both icons become 12dp square with 12dp vertical margins. Otherwise vertical
     * margins become 6dp, and withoutMargin moves the 8dp gap from before the icon and text to
     * after the icon.
     */
    fun makeThin(withoutMargin: Boolean = false) {
        if (centered) {
            mButtonName?.let {
                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )

                layoutParams.setMargins(0, dpToPx(5), 0, dpToPx(6))
                it.layoutParams = layoutParams
            }

            val arrowSize = dim(R.dimen.btn_mail_arrow_size).toInt()
            mArrowViewCentered?.let {
                val params = LinearLayout.LayoutParams(arrowSize, arrowSize)
                params.setMargins(dpToPx(8), dpToPx(8), 0, dpToPx(8))
                it.layoutParams = params
            }
            val iconParams = LinearLayout.LayoutParams(dpToPx(12), dpToPx(12))
            iconParams.setMargins(dpToPx(0), dpToPx(12), 0, dpToPx(12))
            mRightButtonIcon?.layoutParams = iconParams
            // Both icons receive the same LayoutParams instance; with rightIcon they are one view
            // anyway.
            mButtonIcon?.layoutParams = iconParams
        } else {
            val gap = dpToPx(8)
            if (withoutMargin) constrainTextAndIcon(0, 0, gap, dpToPx(6))
            else constrainTextAndIcon(gap, gap, 0, dpToPx(6))
        }
    }

    /**
     * Lays out the non-centred button's ConstraintLayout: the icon at the start, and the text
     * container between button_icon and counter. constrainedWidth keeps long text inside those
     * bounds instead of overlapping the counter, and a bias of 0 keeps it start-aligned.
     */
    private fun constrainTextAndIcon(textStart: Int, iconStart: Int, iconEnd: Int, vertical: Int) {
        // Fresh params drop whatever the inflated layout defined, so every constraint the text
        // container needs is set here.
        mTextContainer?.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(textStart, vertical, 0, vertical)
            leftToRight = R.id.button_icon
            rightToLeft = R.id.counter
            topToTop = ConstraintSet.PARENT_ID
            bottomToBottom = ConstraintSet.PARENT_ID
            constrainedWidth = true
            horizontalBias = 0f
        }
        val iconSize = dim(R.dimen.button_view_icon_size).toInt()
        // The icon's params are rebuilt too, keeping it button_view_icon_size square and pinned to
        // the parent's start and vertical centre.
        mButtonIcon?.layoutParams = ConstraintLayout.LayoutParams(iconSize, iconSize).apply {
            setMargins(iconStart, vertical, iconEnd, vertical)
            leftToLeft = ConstraintSet.PARENT_ID
            topToTop = ConstraintSet.PARENT_ID
            bottomToBottom = ConstraintSet.PARENT_ID
        }
    }

    /**
     * Centred: clears the label and icon margins and centres mCenterAll, whose params are
     * RelativeLayout ones. Otherwise it matches makeThin() with 8dp start gaps and no vertical
     * margin.
     */
    fun makeThinner() {
        val iconSize = dim(R.dimen.button_view_icon_size).toInt()
        if (centered) {
            mButtonName?.let {
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                it.layoutParams = params
            }
            mButtonIcon?.let {
                val params = LinearLayout.LayoutParams(iconSize, iconSize)
                it.layoutParams = params
            }
            mCenterAll?.let {
                val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                it.layoutParams = params
            }
        } else {
            constrainTextAndIcon(dpToPx(8), dpToPx(8), 0, 0)
        }
    }

    fun multiline() {
        mButtonName?.setSingleLine(false)
    }

    fun onlyTextStyle() {
        if (centered) {
            mButtonName?.let {
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                params.setMargins(0, dpToPx(12), 0, dpToPx(10))
                it.layoutParams = params
            }
        }
    }

    fun setBackground(background: Int) {
        mAll!!.background = d(background)
    }

    override fun setBackground(background: Drawable) {
        mAll!!.background = background
    }

    fun setCount(count: Int) {
        if (!centered) {
            // Zero or negative counts hide the counter; centred buttons have no counter and ignore
            // the call.
            if (count > 0) {
                mCounterView!!.text = count.toString()
                mCounterView!!.visibility = View.VISIBLE
            } else mCounterView!!.visibility = View.GONE
        }
    }

    /**
     * Counter with the number of new items after it, "12 +3"; a null or non-positive newCount
     * shows the count alone. show false hides the counter.
     */
    fun setCount(count: Int, newCount: Int?, show: Boolean) {
        // Visibility comes from the one-argument version, so show false passes 0 and hides the
        // counter. Count 5 with newCount 0 stays "5", and count 0 stays hidden even with newCount
        // 7.
        setCount(if (show) count else 0)
        if (!centered && show && count > 0 && newCount != null && newCount > 0) {
            mCounterView!!.text = "$count +$newCount"
        }
    }

    private var mLoadingView: ProgressBar? = null

    /**
     * Replaces the button's content with a spinner in the given colour and blocks clicks until
     * stopLoading().
     */
    fun loading(color: Int) {
        // Repeated calls reuse the existing spinner instead of stacking another one.
        if (mLoadingView == null) {
            mLoadingView = ProgressBar(context).apply {
                isIndeterminate = true
                indeterminateTintList = ColorStateList.valueOf(c(color))
            }
            // The spinner is a direct child of this LinearLayout, so it takes mAll's place once
            // mAll is hidden.
            addView(mLoadingView, LayoutParams(dpToPx(24), dpToPx(24)))
        }
        mAll?.visibility = View.GONE
        // Goes through the setEnabled override, so mAll is disabled too and isEnabled reads false.
        isEnabled = false
    }

    fun stopLoading() {
        // Can be called without a prior loading(); it then only shows mAll and re-enables.
        mLoadingView?.let { removeView(it) }
        mLoadingView = null
        mAll?.visibility = View.VISIBLE
        isEnabled = true
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        mAll?.isEnabled = enabled
    }

    /**
     * Empty text leaves the previous label text in place but hides the label; other text goes
     * through prepareTextForView first.
     */
    fun setHtmlText(text: String?) {
        if (!TextUtils.isEmpty(text)) {
            val preparedText = prepareTextForView(text!!, mButtonName)
            mButtonName?.text = preparedText
        }
        updateLabelAfterTextChange(text)
    }

    fun setIcon(icon: Int) {
        setIcon(d(icon))
    }

    /**
     * A null icon hides the view rather than clearing its drawable.
     */
    fun setIcon(icon: Drawable?) {
        if (icon != null) {
            mButtonIcon!!.setImageDrawable(icon)
            mButtonIcon!!.visibility = View.VISIBLE
        } else mButtonIcon!!.visibility = View.GONE
    }

    fun setOnClickListenerWithChoice(question: CharSequence?, listener: OnClickListener) {
        setOnClickListenerWithChoice(question, listener, null, null, null)
    }

    fun setOnClickListenerWithChoice(
        question: CharSequence?,
        listener: OnClickListener,
        onOpen: Runnable?
    ) {
        setOnClickListenerWithChoice(question, listener, onOpen, null, null)
    }

    /**
     * The question is built anew on each click. With specialParams it goes into specialViewGroup,
     * which must then be non-null, and mAll stays visible. Otherwise mAll is hidden and the
     * question fills this view's width. onOpen runs after it is attached.
     */
    fun setOnClickListenerWithChoice(
        question: CharSequence?,
        listener: OnClickListener,
        onOpen: Runnable?,
        specialViewGroup: ViewGroup?,
        specialParams: ViewGroup.LayoutParams?
    ) {
        setOnClickListener { v ->
            if (questionShowed) {
                return@setOnClickListener
            }
            questionShowed = true

            mQuestionView = ChoiceView(context).apply {
                setQuestion(question)
                // Closes first, then passes the clicked view to listener.
                setYesAction {
                    closeQuestion()
                    listener.onClick(v)
                }
                setNoAction {
                    closeQuestion()
                }
            }

            if (specialParams != null) {
                specialViewGroup!!.addView(mQuestionView, specialParams)
            } else {
                mAll!!.visibility = View.GONE
                addView(mQuestionView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            onOpen?.run()
        }
    }

    /**
     * color is a colour resource id. clearTint removes only a colour filter, such as the one from
     * setTextColorUno, not a tint list. The counter exists only in the normal layout and gets the
     * same text colour plus a background from SpacDrawableUtils.getRectStroke.
     */
    fun setOnlyTextColor(color: Int, clearTint: Boolean = false) {
        if(clearTint) {
            mButtonIcon!!.colorFilter = null
        }
        mButtonName!!.setTextColor(AppCompatResources.getColorStateList(SpacesApp.instance, color))
        if (!centered) {
            mCounterView!!.setTextColor(AppCompatResources.getColorStateList(SpacesApp.instance, color))
            mCounterView!!.background = SpacDrawableUtils.getRectStroke(color)
        }
    }

    /**
     * Unlike setOnlyTextColor, this passes color through c() and leaves the counter background
     * untouched.
     */
    fun setOnlyTextColorUno(color: Int, clearTint: Boolean = false) {
        if(clearTint) {
            mButtonIcon!!.colorFilter = null
        }
        mButtonName!!.setTextColor(c(color))
        if (!centered) {
            mCounterView!!.setTextColor(c(color))
        }
    }

    fun setRightIcon(icon: Int) {
        setRightIcon(d(icon))
    }

    /**
     * The right icon's params are always reset to icon size with 13dp above and 12dp below, even
     * when hiding it, so margins from makeThin() are replaced.
     */
    fun setRightIcon(icon: Drawable?) {
        if (icon != null) {
            mRightButtonIcon!!.setImageDrawable(icon)
            mRightButtonIcon!!.visibility = View.VISIBLE
        } else mRightButtonIcon!!.visibility = View.GONE
        val iconSize = dim(R.dimen.button_view_icon_size).toInt()

        val params = LinearLayout.LayoutParams(iconSize, iconSize)
        params.setMargins(dpToPx(0), dpToPx(13), 0, dpToPx(12))
        mRightButtonIcon!!.layoutParams = params
    }

    /**
     * Changes only the end padding of the text container and keeps the rest; centred buttons have
     * none, so nothing happens.
     */
    fun setRightPadding(px: Int) {
        mTextContainer?.let {
            val paddingLeft = it.paddingLeft
            val paddingTop = it.paddingTop
            it.setPadding(paddingLeft, paddingTop, px, it.paddingBottom)
        }
    }

    fun setSubText(subtext: String?) {
        // mSubtext is null in the centred layout, so subtext is ignored there.
        if (mSubtext != null) {
            if (TextUtils.isEmpty(subtext)) mSubtext!!.visibility = View.GONE
            else {
                mSubtext!!.text = subtext
                mSubtext!!.visibility = View.VISIBLE
            }
        }
    }

    fun setText(text: CharSequence?) {
        mButtonName?.text = text
        updateLabelAfterTextChange(text)
    }

    /**
     * The arrows are tinted only when arrow is true, the icons only when changeIcon is true (so a
     * coloured icon can keep its own colours). The icon tint set here is a tint list, which is
     * separate from the colour filter used by setTextColorUno.
     */
    @JvmOverloads
    fun setTextColor(color: Int, arrow: Boolean = false, changeIcon: Boolean = true) {
        if (changeIcon) {
            ImageViewCompat.setImageTintList(mButtonIcon!!, AppCompatResources.getColorStateList(SpacesApp.instance, color))
            mRightButtonIcon?.let {
                ImageViewCompat.setImageTintList(it, AppCompatResources.getColorStateList(SpacesApp.instance, color))
            }
        }
        if (arrow)
        {
            mArrowViewCentered?.let {
                ImageViewCompat.setImageTintList(it, AppCompatResources.getColorStateList(SpacesApp.instance, color))
            }
            mArrowView?.let {
                ImageViewCompat.setImageTintList(it, AppCompatResources.getColorStateList(SpacesApp.instance, color))
            }
        }
        if (changeIcon) {
            ImageViewCompat.setImageTintList(mButtonIcon!!, AppCompatResources.getColorStateList(SpacesApp.instance, color))
        }
        // Ends by colouring the label and counter; arrow and changeIcon only decide which images
        // are tinted.
        setOnlyTextColor(color)
    }

    /**
     * Tints the icon through a SRC_IN colour filter, which setOnlyTextColor or setOnlyTextColorUno
     * with clearTint true removes.
     */
    fun setTextColorUno(color: Int) {
        mButtonIcon!!.setColorFilter(c(color), PorterDuff.Mode.SRC_IN)
        setOnlyTextColorUno(color)
    }

    /**
     * dimen is a dimension resource, applied to the label in raw pixels.
     */
    fun setTextSize(dimen: Int) {
        mButtonName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, dim(dimen))
    }

    fun showArrow() {
        if (centered) {
            mArrowViewCentered?.visibility = VISIBLE
        } else {
            mArrowContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * Also swaps the arrow image for a down arrow; showArrow() does not put the earlier image
     * back.
     */
    fun showArrowDown() {
        if (centered) {
            mArrowViewCentered?.visibility = VISIBLE
            mArrowViewCentered?.setImageDrawable(d(R.drawable.ic_arrow_down))
        } else {
            mArrowContainer?.visibility = View.VISIBLE
            mArrowView?.setImageDrawable(d(R.drawable.ic_arrow_down))
        }
    }
}
