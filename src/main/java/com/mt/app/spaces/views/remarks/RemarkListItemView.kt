/*
 * Renders one remark row as a single arrowed button with an HTML label, for either a user's remark
 * or a banlist entry; each setModel overload rewrites the label, text size and click target of
 * that same button, so a view can be rebound to either model type.
 */
package com.mt.app.spaces.views.remarks

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.remark.RemarkBanlistItemModel
import com.mt.app.spaces.models.remark.RemarkListItemModel
import com.mt.app.spaces.views.base.ButtonView

class RemarkListItemView(context: Context) : LinearLayout(context) {

    val minimizedInfo: ButtonView

    init {
        LayoutInflater.from(context).inflate(R.layout.remark_list_item_view, this, true)
        this.minimizedInfo = findViewById(R.id.minimized_info)
        this.minimizedInfo.showArrow()
    }

    fun setModel(model: RemarkListItemModel) {
        // The cancel color, as a string, goes first, then time, service and ban length, matching
        // the placeholder order of object_with_time.
        this.minimizedInfo.setHtmlText(SpacesApp.s(R.string.object_with_time,
            Toolkit.colorIntToString(SpacesApp.c(R.color.cancel)),
            model.time, model.service, model.banTime))
        this.minimizedInfo.setTextSize(R.dimen.main_text_size)
        this.minimizedInfo.setOnClickListener {
            MainActivity.redirectOnClick(it, model.detailsUrl)
        }
    }

    fun setModel(model: RemarkBanlistItemModel) {
        // banlist_title takes two color strings (inactive, then link) before date, user, moderator
        // and ban time; swapping arguments misplaces them in the text.
        this.minimizedInfo.setHtmlText(SpacesApp.s(R.string.banlist_title,
            Toolkit.colorIntToString(SpacesApp.c(R.color.inactive)),
            Toolkit.colorIntToString(SpacesApp.c(R.color.link)),
            model.date, model.userName, model.moderName, model.banTime))
        this.minimizedInfo.setTextSize(R.dimen.medium_text_size)
        this.minimizedInfo.setOnClickListener {
            MainActivity.redirectOnClick(it, model.detailsUrl)
        }
    }

}
