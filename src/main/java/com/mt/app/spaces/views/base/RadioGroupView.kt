/*
 * Builds a labelled single-choice field from a RadioGroupModel. setModel copies the name and the
 * current value, fills or hides the caption, makes one radio button per item and shows or hides
 * the error line. The buttons are not inside a RadioGroup, so each button's click listener keeps
 * them exclusive: it writes its item's value into currentValue and then calls
 * updateViewsInContainerOnClick to uncheck the others. Callers read the choice through
 * currentValue or text.
 */
package com.mt.app.spaces.views.base

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.RadioGroupModel

/**
 * The model's label over a column of radio buttons, one for each item, and the model's error
 * under them. Each button's id is its item's value, and a tap makes it the only one checked.
 */
class RadioGroupView : LinearLayout {
    var name = ""
    /**
     * The checked item's value. setModel sets it and each tap replaces it.
     */
    var currentValue = 0
    private val captionView: TextView
    private val itemsContainer: LinearLayout
    private val errorView: TextView

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        orientation = VERTICAL
        captionView = TextView(context).apply { setTextColor(SpacesApp.c(R.color.colorBlack)) }
        itemsContainer = LinearLayout(context).apply { orientation = VERTICAL }
        errorView = TextView(context).apply {
            setTextColor(SpacesApp.c(R.color.standard_red))
            visibility = GONE
        }
        addView(captionView)
        addView(itemsContainer)
        addView(errorView)
    }

    /** Decimal form of the checked value. */
    val text: String
        get() = currentValue.toString()

    fun setModel(model: RadioGroupModel) {
        name = model.name
        currentValue = model.currentValue
        val label = model.label
        if (label != null) {
            captionView.text = label.text
            captionView.visibility = VISIBLE
        } else {
            captionView.visibility = GONE
        }
        // Buttons from an earlier model are dropped first, so setModel can be called again on a
        // reused view.
        itemsContainer.removeAllViews()
        for (item in model.items) {
            val button = AppCompatRadioButton(context)
            // The item's value is used as the view id, and updateViewsInContainerOnClick matches
            // on it. If two items share a value, both end up checked after a tap.
            button.id = item.value
            button.text = item.getTitle()
            button.setTextColor(ContextCompat.getColorStateList(SpacesApp.instance, R.color.reason_radio))
            CompoundButtonCompat.setButtonTintList(button, ContextCompat.getColorStateList(SpacesApp.instance, R.color.reason_radio))
            button.setPadding(Toolkit.dpToPx(6), Toolkit.dpToPx(8), 0, Toolkit.dpToPx(8))
            // Example: with items 1, 2 and 3 and currentValue 2, only the second button starts
            // checked. If no item matches, all start unchecked.
            button.isChecked = item.value == model.currentValue
            button.setOnClickListener {
                currentValue = item.value
                updateViewsInContainerOnClick(itemsContainer, item.value)
            }
            itemsContainer.addView(button, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // TextUtils.isEmpty treats null and "" alike, so either one hides the error line.
        if (!TextUtils.isEmpty(model.error)) {
            errorView.text = model.error
            errorView.visibility = VISIBLE
        } else {
            errorView.visibility = GONE
        }
    }

    companion object {
        /**
         * Radio buttons that are not inside a RadioGroup: checks the one whose id is id and
         * unchecks every other compound button of container.
         */
        @JvmStatic
        fun updateViewsInContainerOnClick(container: ViewGroup, id: Int) {
            // Children that are not CompoundButtons are skipped. With buttons of ids 1 and 2 and
            // id 2, button 1 ends unchecked and button 2 checked.
            for (i in 0 until container.childCount) {
                val child = container.getChildAt(i)
                if (child is CompoundButton) {
                    child.isChecked = child.id == id
                }
            }
        }
    }
}
