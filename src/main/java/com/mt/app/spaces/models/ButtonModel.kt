package com.mt.app.spaces.models

import android.graphics.drawable.Drawable
import com.mt.app.spaces.models.base.BaseModel

/**
 * What a ButtonView is made from in code: title, icon, colours, layout and the link it opens.
 */
class ButtonModel : BaseModel() {
    var title: String? = null

    var iconDrawable: Drawable? = null

    var centered: Boolean? = false

    var textColor: Int? = null

    var textColorUno: Int? = null

    var onlyTextColor: Int? = null

    var onlyTextColorUno: Int? = null

    var url: String? = null

    override fun clone(): Any {
        return super.clone()
    }
}
