/*
 * Builds a moderation summary: a block with registration date, online time and last visit,
 * followed by remark sections, each a linked title with a count and one line per recent remark.
 * The child views are looked up once in init; setModel fills their text and rebuilds the section
 * rows from scratch, so repeated calls do not stack rows.
 */
package com.mt.app.spaces.views.user

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.models.user.BanInfoModel

class BanInfoView(context: Context) : LinearLayout(context) {

    val userInfoContainer: LinearLayout
    val regDateView: TextView
    val onlineTimeView: TextView
    val lastVisitView: TextView
    val remarksSections: LinearLayout

    init {
        LayoutInflater.from(context).inflate(R.layout.ban_info_view, this, true)
        this.userInfoContainer = findViewById(R.id.user_info)
        this.regDateView = findViewById(R.id.reg_date)
        this.onlineTimeView = findViewById(R.id.online_time)
        this.lastVisitView = findViewById(R.id.last_visit)
        this.remarksSections = findViewById(R.id.remarks_sections)
    }

    fun setModel(model: BanInfoModel) {
        // With no registration date and no sections the whole view collapses, and the early return
        // leaves any previously built section rows in place.
        if (model.regDate.isBlank() && model.remarksSections.isEmpty()) {
            visibility = GONE
            return
        }
        visibility = VISIBLE
        // A blank registration date hides the whole info block, even when online time or last
        // visit have values.
        if (model.regDate.isBlank().not()) {
            this.regDateView.text = SpacesApp.s(R.string.reg_date_is) + " " + model.regDate
            this.onlineTimeView.text = SpacesApp.s(R.string.online_time_is) + " " + model.onlineTime
            this.lastVisitView.text = SpacesApp.s(R.string.last_visit_is) + " " + model.lastVisitTime
            this.userInfoContainer.visibility = View.VISIBLE
        } else this.userInfoContainer.visibility = View.GONE
        this.remarksSections.removeAllViews()
        // Each section adds one horizontal header row plus one row per entry in lastRemarks, so a
        // section with 3 remarks adds 4 children.
        for (section in model.remarksSections) {
            val sectionView = LinearLayout(context).apply {
                orientation = HORIZONTAL
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT)
            }
            val titleView = TextView(context).apply {
                text = section.title
                setTextColor(SpacesApp.c(R.color.link))
                setOnClickListener {
                    MainActivity.redirectOnClick(it, section.url)
                }
                layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT)
            }
            sectionView.addView(titleView)
            val countView = TextView(context).apply {
                // A count of 5 renders as "(5):" right after the linked title.
                text = "(${section.count}):"
                setTextColor(SpacesApp.c(R.color.colorBlack))
                layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT)
            }
            sectionView.addView(countView)
            this.remarksSections.addView(sectionView)

            section.lastRemarks.forEach {
                this.remarksSections.addView(TextView(context).apply {
                    text = "\u00b7 [${it.date}] ${it.reason} - ${it.banTime}"
                    setTextColor(SpacesApp.c(R.color.colorBlack))
                    layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT)
                })
            }
        }
    }
}
