/*
 * Builds a list of square check-box rows from a model and reads back which ones are checked. Both
 * constructors inflate the same layout into this view and look up the title and the row container,
 * so every other method can rely on them. setModel stores the name that getParams later uses as
 * its map key, and it sets or hides the title before building the rows. setOptions rebuilds only
 * the rows and keeps the existing name and title. getParams and getValueAsFlags scan the container
 * children and skip any child that is not a RightRadioButton.
 */
package com.mt.app.spaces.views.base

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.CheckBoxModel
import com.mt.app.spaces.models.CheckBoxSelectModel

class CheckBoxGroupView :LinearLayout {
    /**
     * Key for getParams; it stays empty until setModel runs.
     */
    private var name:String = ""
    private lateinit var listContainer: LinearLayout
    private lateinit var title: TextView
    constructor(context: Context): super(context){
        LayoutInflater.from(getContext()).inflate(R.layout.radio_group_view, this, true)
        listContainer = findViewById(R.id.items)
        title = findViewById(R.id.title)
    }
    constructor(context: Context, attrs: AttributeSet?):super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.radio_group_view, this, true)
        listContainer = findViewById(R.id.items)
        title = findViewById(R.id.title)
    }

    fun setModel(model:CheckBoxSelectModel) {
        this.name=model.name
        // Shows the title only when the model has a label and hides it for a null label.
        model.label?.apply {
            this@CheckBoxGroupView.title.text=text
            this@CheckBoxGroupView.title.visibility=VISIBLE
        } ?: run {
            title.visibility=GONE
        }
        // Clearing first makes repeated calls replace the rows instead of appending to them.
        listContainer.removeAllViews()
        model.items.forEach {
            val btn=RightRadioButton(context, it.value, null, it.getTitle())
            btn.squaredCheckBox()
            // Unchecked items keep the button's default state rather than being set to false.
            if(it.isChecked){
                btn.isChecked=true
            }
            btn.layoutParams=LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            btn.background=SpacesApp.d(R.drawable.button_view_state_white)
            listContainer.addView(btn)
        }
    }
    fun setOptions(options:List<CheckBoxModel>) {
        listContainer.removeAllViews()
        options.forEach {
            val btn=RightRadioButton(context, it.value, null, it.getTitle())
            btn.squaredCheckBox()
            // Unlike setModel, this assigns the checked state in both directions.
            btn.isChecked=it.isChecked
            btn.layoutParams=LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            btn.background=SpacesApp.d(R.drawable.button_view_state_white)
            listContainer.addView(btn)
        }
    }
    /**
     * Returns a one-entry map from the stored name to the checkIds of the checked rows, in row
     * order, with an empty list when none is checked.
     */
    fun getParams(): Map<String, List<String>> {
        val list=ArrayList<String>()
        for(i in 0..<listContainer.childCount){
            val checkbox=listContainer.getChildAt(i) as? RightRadioButton
            checkbox?.let {
                if(it.isChecked)
                    list.add(it.checkId.toString())
            }
        }
        return mutableMapOf(name to list)
    }
    /**
     * Sets the bit for each checked row and clears it for each unchecked row, and leaves bits of
     * absent ids as in initValue; e.g. initValue 5 with id 1 checked and id 2 unchecked gives 5 or
     * 2 = 7, then 7 and not 4 = 3.
     */
    fun getValueAsFlags(initValue:Int=0):Int{
        var value=initValue
        for(i in 0..<listContainer.childCount){
            val checkbox=listContainer.getChildAt(i) as? RightRadioButton
            checkbox?.let {
                if(it.isChecked)
                    // Int shifts use only the low five bits of the count, so ids are meaningful as
                    // bit positions only in 0..31.
                    value=value or (1 shl it.checkId)
                else
                    value=value and (1 shl it.checkId).inv()
            }
        }
        return value
    }

}
