/*
 * Custom LinearLayout for choosing between the short and extended view modes. A main button shows
 * the current mode's icon and opens or closes a dropdown of radio buttons. setModel rebuilds that
 * dropdown from the model. Picking an entry collapses the dropdown, updates the icon and the short
 * flag, and sends the choice through UserController. anotherModesShowed tracks the dropdown's
 * visibility and changes together with anotherModesContainer.visibility.
 */
package com.mt.app.spaces.views.user

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.controllers.UserController
import com.mt.app.spaces.models.user.ShortModeModel
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.RightRadioButton

class ShortModeView : LinearLayout
{
    private val anotherModesContainer: LinearLayout
    private val currentModeView: ButtonView
    // Mirrors whether anotherModesContainer is visible. Every path that changes that visibility
    // also updates this flag.
    private var anotherModesShowed: Boolean = false
    // Currently selected mode, true for short. It is set from the model and again on each pick,
    // before the server request answers.
    internal var short: Boolean = false
    // Called with the new mode only after UserController reports success.
    var onModeSelected: ((Boolean)->Unit)? = null
    
    constructor(context: Context) : super(context)
    {
        LayoutInflater.from(context)
            .inflate(R.layout.short_mode_view, this, true)
        
        anotherModesContainer = findViewById(R.id.another_modes)
        currentModeView = findViewById(R.id.current_mode)
        currentModeView.setTextColor(R.color.button_view_gray)
        currentModeView.setRightIcon(R.drawable.ic_arrow_down)
        // Clicking the main button flips the dropdown open or closed.
        currentModeView.setOnClickListener {
            if(anotherModesShowed)
            {
                anotherModesContainer.visibility = GONE
                anotherModesShowed = false
            }
            else
            {
                anotherModesContainer.visibility = VISIBLE
                anotherModesShowed = true
            }
        }
    }
    
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    {
        LayoutInflater.from(context)
            .inflate(R.layout.short_mode_view, this, true)
        
        anotherModesContainer = findViewById(R.id.another_modes)
        currentModeView = findViewById(R.id.current_mode)
        currentModeView.setTextColor(R.color.button_view_gray)
        currentModeView.setRightIcon(R.drawable.ic_arrow_down)
        currentModeView.setOnClickListener {
            if(anotherModesShowed)
            {
                anotherModesContainer.visibility = GONE
                anotherModesShowed = false
            }
            else
            {
                anotherModesContainer.visibility = VISIBLE
                anotherModesShowed = true
            }
        }
    }
    
    private fun fillMainButton(short: Boolean)
    {
        if(short) currentModeView.setIcon(R.drawable.ic_short)
        else currentModeView.setIcon(R.drawable.ic_extended)
    }
    
    fun setModel(model: ShortModeModel)
    {
        short = model.short
        fillMainButton(model.short)
        // Clearing first means repeated setModel calls replace the two entries instead of adding
        // more.
        anotherModesContainer.removeAllViews()
        // Each entry is a check id, an icon and a label. Id 1 means short and 0 means extended, so
        // short equals first > 0.
        val items = arrayListOf(
            Triple(1, R.drawable.ic_short, SpacesApp.s(R.string.short_view_mode)),
            Triple(0, R.drawable.ic_extended, SpacesApp.s(R.string.extended_view_mode))
        )
        items.forEach { item ->
            val button = RightRadioButton(context, item.first, SpacesApp.d(item.second), item.third)
            button.setOnClick { _ ->
                anotherModesContainer.visibility = GONE
                anotherModesShowed = false
                short = (item.first > 0)
                fillMainButton((item.first > 0))
                // Unchecks every entry whose id differs from the picked one, so only the picked
                // entry can remain checked.
                for(i in 0 until anotherModesContainer.childCount)
                {
                    val childAt = anotherModesContainer.getChildAt(i)
                    if(childAt is RightRadioButton)
                    {
                        if(childAt.getCheckId() != item.first) childAt.setChecked(false)
                    }
                }
                // The request uses the section from the model captured when setModel ran. The
                // local flag and icon have already changed, whatever the result.
                UserController.setShortMode(model.section, short) { success ->
                    if(success) onModeSelected?.invoke(short)
                }
            }
            // Initial check: when short is true the id 1 entry is checked, otherwise the id 0
            // entry.
            if((item.first > 0) == short) button.setChecked(true)
            button.setLayoutParams(LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            anotherModesContainer.addView(button)
        }
        
    }
}
