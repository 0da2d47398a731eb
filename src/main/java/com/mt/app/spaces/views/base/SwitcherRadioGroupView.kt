/*
 * Shows a caption over a row of equally wide buttons built from a RadioGroupModel, with at most
 * one selected button once clicked, and can show an error message inside a highlighted frame.
 * setModel rebuilds the whole row each time it is called. It also sets currentValue from whichever
 * item matches the model's value. Each button's click listener writes its item's value into
 * currentValue and then walks every child to reselect by value. The text property reports
 * currentValue as a string for callers that read the chosen value.
 */
package com.mt.app.spaces.views.base

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.RadioGroupModel
import com.mt.app.spaces.utils.SpacDrawableUtils

class SwitcherRadioGroupView: LinearLayout {
    var name = ""
    /**
     * Stays 0 until setModel finds an item matching model.currentValue or a button is clicked; if
     * no item matches, the previous value is kept.
     */
    var currentValue = 0
    private val allContainer: LinearLayout
    private val captionView: TextView
    private val itemsContainer: LinearLayout
    private val errorView: TextView

    constructor(context: Context): super(context){
        LayoutInflater.from(context).inflate(R.layout.switcher_radio_group_view, this, true)
        allContainer = findViewById(R.id.all)
        captionView = findViewById(R.id.caption)
        itemsContainer = findViewById(R.id.items)
        errorView = findViewById(R.id.error)
    }

    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {
        LayoutInflater.from(context).inflate(R.layout.switcher_radio_group_view, this, true)
        allContainer = findViewById(R.id.all)
        captionView = findViewById(R.id.caption)
        itemsContainer = findViewById(R.id.items)
        errorView = findViewById(R.id.error)
    }

    /**
     * Derived on every read, so a currentValue of 3 gives "3".
     */
    val text: String
        get() = currentValue.toString()

    fun setModel(model: RadioGroupModel) {
        val label = model.label
        // The label is asserted non-null, so a model without a label throws before any button is
        // added.
        captionView.text = label!!.text + ":"
        // Clearing first keeps repeated setModel calls from stacking old buttons next to the new
        // ones.
        itemsContainer.removeAllViews()
        for (item in model.items) {
            val view = ButtonView(context,
                    item.getIcon(), item.getTitle(), true)
            view.value = item.value
            view.setBackground(SpacesApp.d(R.drawable.button_view_state_around))
            view.setTextColor(R.color.grey_to_black)
            if (model.currentValue == item.value) {
                currentValue = item.value
                view.isSelected = true
            }
            view.setOnClickListener {
                currentValue = item.value
                val childCount = itemsContainer.childCount
                for (i in 0 until childCount) {
                    val child = itemsContainer.getChildAt(i)
                    if (child is ButtonView) {
                        // Selection is decided by value, so items that share a value are selected
                        // together.
                        child.isSelected = child.value == item.value
                    }
                }
            }
            // Zero width with weight 1 splits the row evenly: three items each take a third.
            val params = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.weight = 1.0f
            itemsContainer.addView(view, params)
        }
        // TextUtils.isEmpty treats both null and "" as no error.
        if (!TextUtils.isEmpty(model.error)) {
            errorView.text = model.error
            errorView.visibility = View.VISIBLE
            allContainer.background = SpacDrawableUtils.getAroundBackground(R.color.error_text2,
                    R.color.error_background2)
            allContainer.setPadding(0, Toolkit.dpToPx(8), 0, 0)
        } else {
            errorView.visibility = View.GONE
            allContainer.background = ColorDrawable(SpacesApp.c(R.color.transparent))
            allContainer.setPadding(0, 0, 0, 0)
        }
    }


}
