/*
 * Builds a tappable row for a chest entry. Three strings are tied through @ModelField to the keys
 * in Contract. display() turns them into a ButtonView with a fixed "mchest" icon, the title, an
 * optional subtitle, a big icon and an arrow, and tapping passes chestUrl to
 * MainActivity.redirectOnClick.
 */
package com.mt.app.spaces.models.services

import android.content.Context
import android.view.View
import com.mt.app.spaces.R
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.base.ButtonView

class ChestRotatedModel : BaseModel() {
    @ModelField(json = Contract.TITLE)
    var title = ""

    @ModelField(json = Contract.SUB_TITLE)
    var subTitle = ""

    @ModelField(json = Contract.CHEST_URL)
    var chestUrl = ""

    object Contract : BaseModel.Contract() {
        const val TITLE = "title"
        const val SUB_TITLE = "subTitle"
        /**
         * The property is named chestUrl, but the JSON key it maps to is "chestLink".
         */
        const val CHEST_URL = "chestLink"
    }

    override fun clone(): Any {
        return super.clone()
    }

    override fun display(context: Context): View {
        val view = ButtonView(context, SpacDrawableUtils.standardIcon("mchest"), title, false)
        view.showArrow()
        view.bigIcon()
        // A subtitle that is empty or only whitespace is skipped, so the button shows just the
        // title.
        if (!subTitle.isBlank()) view.setSubText(subTitle)
        view.setTextColor(R.color.button_view, false, false)
        view.setOnClickListener { v ->
            if (chestUrl.isNotBlank()) {
                MainActivity.redirectOnClick(v, chestUrl)
            }
        }
        return view
    }

    companion object {
        @JvmField
        val CREATOR = parcelableCreator<PJModel>()
    }
}
