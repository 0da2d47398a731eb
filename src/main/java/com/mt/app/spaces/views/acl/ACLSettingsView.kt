/*
 * Shows the chosen access group on a button and lets the user pick another group, either from an
 * inline list of radio buttons that the button expands and collapses, or through ACLFragment when
 * fragmentMode is set. setModel reads the groups, takes the first checked one as current and
 * builds the list, and onClickAction records a pick, collapses the list and syncs the radio
 * checks. getParams then reports the current group's type under the model's name, plus the stored
 * previous name and value. fragmentMode must be set before setModel, which reads it once.
 */
package com.mt.app.spaces.views.acl

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.mt.app.spaces.R
import com.mt.app.spaces.fragments.ACLFragment
import com.mt.app.spaces.models.acl.ACLSettingsModel
import com.mt.app.spaces.models.acl.ACLSettingsModel.ACLGroupModel
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.RightRadioButton

import java.io.IOException

class ACLSettingsView : LinearLayout {
    var fragmentMode = false
    private lateinit var currentAccess: ButtonView
    private var currentGroup: ACLGroupModel? = null
    /**
     * Mirrors whether the inline list is expanded; the button toggle and onClickAction keep it in
     * step with the container's visibility and the arrow icon.
     */
    private var mAnotherLinksShowed: Boolean = false
    private lateinit var anotherAccessContainer: LinearLayout
    private lateinit var titleText: TextView
    /**
     * These stay empty strings until setModel fills them from the model's virtual groups.
     */
    private var name = ""
    private var prevName = ""
    private var prevValue = ""

    /**
     * The click listener set here toggles the inline list between GONE and VISIBLE and swaps the
     * arrow; setModel replaces it in fragment mode.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.acl_settings_view, this, true)
        titleText = findViewById(R.id.main_title)
        anotherAccessContainer = findViewById(R.id.another_access)
        currentAccess = findViewById(R.id.current_access)
        currentAccess.setOnlyTextColor(R.color.blue_to_blue, false)
        currentAccess.setOnClickListener {
            if (mAnotherLinksShowed) {
                anotherAccessContainer.visibility = GONE
                mAnotherLinksShowed = false
                currentAccess.setRightIcon(R.drawable.ic_arrow_down)
            } else {
                anotherAccessContainer.visibility = VISIBLE
                mAnotherLinksShowed = true
                currentAccess.setRightIcon(R.drawable.ic_arrow_up)
            }
        }

        currentAccess.setRightIcon(R.drawable.ic_arrow_down)
    }


    /**
     * Does the same setup as the one-argument constructor, for inflation from XML layouts.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.acl_settings_view, this, true)
        titleText = findViewById(R.id.main_title)
        anotherAccessContainer = findViewById(R.id.another_access)
        currentAccess = findViewById(R.id.current_access)
        currentAccess.setOnlyTextColor(R.color.blue_to_blue, false)
        currentAccess.setOnClickListener {
            if (mAnotherLinksShowed) {
                anotherAccessContainer.visibility = GONE
                mAnotherLinksShowed = false
                currentAccess.setRightIcon(R.drawable.ic_arrow_down)
            } else {
                anotherAccessContainer.visibility = VISIBLE
                mAnotherLinksShowed = true
                currentAccess.setRightIcon(R.drawable.ic_arrow_up)
            }
        }

        currentAccess.setRightIcon(R.drawable.ic_arrow_down)
    }

    /**
     * A null icon leaves whatever icon the button already showed.
     */
    private fun fillMainButton(group: ACLGroupModel) {
        currentAccess.text = group.caption
        group.iconDrawable?.let {
            currentAccess.setIcon(it)
        }

        // Value 4 places the access button below the title instead of beside it
        (titleText.layoutParams as? RelativeLayout.LayoutParams)?.run {
            if (group.value == 4) {
                removeRule(RelativeLayout.ALIGN_BASELINE)
            } else {
                addRule(RelativeLayout.ALIGN_BASELINE, R.id.current_access)
            }
        }

        (currentAccess.layoutParams as? RelativeLayout.LayoutParams)?.run {
            if (group.value == 4) {
                addRule(RelativeLayout.BELOW, R.id.main_title)
                // An anchor of 0 clears the rule, so only one of BELOW and RIGHT_OF is active at a
                // time.
                addRule(RelativeLayout.RIGHT_OF, 0)
            } else {
                addRule(RelativeLayout.BELOW, 0)
                addRule(RelativeLayout.RIGHT_OF, R.id.main_title)
            }
        }
    }

    /**
     * Falls back to 0 while no group has been chosen.
     */
    private fun getCurrentType(): Int {
        return currentGroup?.type ?: 0
    }

    /**
     * Reached from an inline radio item's click and from the ACLFragment callback; radios are
     * matched by their check id against the group's value, so every other radio is unchecked.
     */
    internal fun onClickAction(group: ACLGroupModel) {
        anotherAccessContainer.visibility = GONE
        mAnotherLinksShowed = false
        currentGroup = group
        fillMainButton(group)
        (0 until anotherAccessContainer.childCount).forEach {
            (anotherAccessContainer.getChildAt(it) as? RightRadioButton)?.run {
               setChecked(this.getCheckId() == group.value)
            }
        }
        currentAccess.setRightIcon(R.drawable.ic_arrow_down)
    }

    /**
     * With name "acl", type 2, prevName "p" and prevValue "1" this gives {acl=2, p=1}; if both
     * keys are equal, as when both are empty before setModel, the single entry holds prevValue
     * because it is added second.
     */
    fun getParams(): Map<String, String> = hashMapOf(name to getCurrentType().toString(), prevName to prevValue)

    fun setModel(aclSettingsModel: ACLSettingsModel) {
        name = aclSettingsModel.virtualGroups?.name?:""
        prevName = aclSettingsModel.virtualGroups?.prevName?:""
        prevValue = aclSettingsModel.virtualGroups?.prevValue?: ""
        // Only the first checked group is taken; if none is checked, currentGroup keeps its
        // earlier value.
        aclSettingsModel.virtualGroups?.virtualGroups?.firstOrNull { it.checked == true }?.let {
            currentGroup = it
            fillMainButton(it)
        }
        if (aclSettingsModel.inline) {
            titleText.visibility = GONE
        } else {
            titleText.text = aclSettingsModel.caption + ":"
            titleText.visibility = VISIBLE
        }
        // The picker opens only once a current group exists.
        if (fragmentMode) {
            currentAccess.setOnClickListener {
                if (currentGroup != null) {
                    ACLFragment.setupAndShow(
                        aclSettingsModel.virtualGroups!!.virtualGroups,
                        currentGroup!!
                    ) {
                        onClickAction(it)
                    }
                }
            }
        } else {
            // Clears items from any earlier setModel call so the list is not duplicated.
            anotherAccessContainer.removeAllViews()
            aclSettingsModel.virtualGroups?.virtualGroups?.forEach {
                var icon: Drawable? = null
                try {
                    icon = it.iconDrawable
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                val item = RightRadioButton(context, it.value, icon, it.caption)
                item.setOnClick { _ ->
                    onClickAction(it)
                }

                // Without a current group, only an item whose value is 0 starts checked.
                if (it.value == (currentGroup?.value ?: 0)) {
                    item.setChecked(true)
                }
                item.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                anotherAccessContainer.addView(item)
            }
        }
    }

}
