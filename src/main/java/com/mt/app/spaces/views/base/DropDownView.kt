/*
 * Builds a titled dropdown from a button showing the chosen option and a container of radio
 * buttons, which each button click shows or hides. `fill` sets the title and the initial choice,
 * then adds one RightRadioButton per option. Choosing an option hides the container, stores that
 * option's value, relabels the button and unchecks the other options. currentValue holds an
 * option's value, not its index, and `text` exposes it as a string. `twoRows` moves the button
 * below the title.
 */
package com.mt.app.spaces.views.base

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.CheckBoxModel

class DropDownView : LinearLayout {
    private val mTitleText: TextView
    private val mainContainer: RelativeLayout
    /**
     * Mirrors whether mAnotherContainer is visible. It starts false, so the first click on the
     * button makes the container visible.
     */
    private var mAnotherLinksShowed: Boolean = false
    private val mAnotherContainer: LinearLayout
    private val mCurrent: ButtonView
    /**
     * The chosen option's value: 0 before `fill`, and -1 when `fill` gets mainCheck -1.
     */
    var currentValue = 0
    var name = ""

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.drop_down_view, this, true)
        mTitleText = findViewById(R.id.title)
        mainContainer = findViewById(R.id.main_container)
        mAnotherContainer = findViewById(R.id.another)
        mCurrent = findViewById(R.id.current)
        mCurrent.setText(SpacesApp.s(R.string.not_chosen_thing))
        mCurrent.showArrowDown()
        mCurrent.setOnlyTextColor(R.color.blue_to_blue)
        mCurrent.setOnClickListener {
            if (mAnotherLinksShowed) {
                mAnotherContainer.visibility = View.GONE
                mAnotherLinksShowed = false
            } else {
                mAnotherContainer.visibility = View.VISIBLE
                mAnotherLinksShowed = true
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.drop_down_view, this, true)
        mTitleText = findViewById(R.id.title)
        mainContainer = findViewById(R.id.main_container)
        mAnotherContainer = findViewById(R.id.another)
        mCurrent = findViewById(R.id.current)
        mCurrent.setText(SpacesApp.s(R.string.not_chosen_thing))
        mCurrent.showArrowDown()
        mCurrent.setOnlyTextColor(R.color.blue_to_blue)
        mCurrent.setOnClickListener {
            if (mAnotherLinksShowed) {
                mAnotherContainer.visibility = View.GONE
                mAnotherLinksShowed = false
            } else {
                mAnotherContainer.visibility = View.VISIBLE
                mAnotherLinksShowed = true
            }
        }
    }

    private fun fillMainButton(model: CheckBoxModel) {
        mCurrent.setText(model.getTitle())
        model.getIcon()?.let {
            mCurrent.setIcon(it)
        }
    }

    /**
     * For example, a chosen value of 5 gives "5", and nothing chosen gives "-1".
     */
    val text: String
        get() = currentValue.toString()

    /**
     * mainCheck is an index into options, so it must be in range unless it is -1. With -1, the
     * button keeps its "not chosen" label and no option is checked.
     */
    fun fill(titleText: String, options: List<CheckBoxModel>, mainCheck: Int = 0) {
        mTitleText.text = titleText
        // mainCheck picks by position while currentValue stores the value; with option values 10
        // and 20 and mainCheck 1, currentValue becomes 20.
        if (mainCheck != -1) {
            currentValue = options[mainCheck].value
            fillMainButton(options[mainCheck])
        } else {
            currentValue = -1
        }
        for (option in options) {
            val button = RightRadioButton(context, option.value, option.getIcon(), option.getTitle())
            // Picking an option closes the list in the same way as a second click on the main
            // button.
            button.setOnClick {
                mAnotherContainer.visibility = View.GONE
                mAnotherLinksShowed = false
                currentValue = option.value
                fillMainButton(option)
                for (i in 0 until mAnotherContainer.childCount) {
                    val child = mAnotherContainer.getChildAt(i)
                    // Only buttons whose checkId differs from the chosen value are unchecked; the
                    // tapped button is not changed here.
                    if (child is RightRadioButton && child.checkId != option.value) {
                        child.setChecked(false)
                    }
                }
            }
            // With mainCheck -1, no button starts checked unless an option itself has the value
            // -1.
            if (option.value == currentValue) {
                button.setChecked(true)
            }
            button.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            mAnotherContainer.addView(button)
        }
    }

    /**
     * Takes a color resource id, resolved through SpacesApp.c.
     */
    fun titleColor(colorRes: Int) {
        mTitleText.setTextColor(SpacesApp.c(colorRes))
    }

    /**
     * Replaces the layout params of the title, the button and the main container. The title sits
     * at the top left, the button sits below it, and the whole block gets a 12dp left margin via
     * Toolkit.dpToPx. Any margins or rules those views had from the inflated layout are discarded.
     */
    fun twoRows() {
        mTitleText.setTextColor(SpacesApp.c(R.color.inactive))
        mTitleText.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            addRule(RelativeLayout.ALIGN_PARENT_TOP)
        }
        mCurrent.makeThin(true)
        mCurrent.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            addRule(RelativeLayout.BELOW, R.id.title)
        }
        mainContainer.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(Toolkit.dpToPx(12), 0, 0, 0)
        }
    }

}
