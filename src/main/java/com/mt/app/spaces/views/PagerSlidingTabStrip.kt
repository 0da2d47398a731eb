/*
 * setViewPager fills the strip with one weighted text tab per adapter page and subscribes to page
 * changes. A tab tap sets the pager's current item, and both taps and swipes end in
 * onPageSelected, which calls select to recolour every tab and scroll the chosen one to the
 * middle.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit

/**
 * Scrolling row of tabs over a ViewPager: one tab for each page, titled by the adapter's page
 * title. A tap shows that page; the tab of the current page is highlighted and kept in sight.
 */
class PagerSlidingTabStrip : HorizontalScrollView {
    private val tabsContainer: LinearLayout
    private var pager: ViewPager? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        isHorizontalScrollBarEnabled = false
        isFillViewport = true
        tabsContainer = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        addView(tabsContainer, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun setViewPager(viewPager: ViewPager) {
        pager = viewPager
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                select(position)
            }
        })
        // Clears tabs from an earlier pager before rebuilding; with no adapter the strip stays
        // empty.
        tabsContainer.removeAllViews()
        val adapter = viewPager.adapter ?: return
        val pad = Toolkit.dpToPx(12)
        for (i in 0 until adapter.count) {
            val tab = TextView(context).apply {
                text = adapter.getPageTitle(i)
                gravity = Gravity.CENTER
                setPadding(pad, 0, pad, 0)
                setOnClickListener { viewPager.currentItem = i }
            }
            tabsContainer.addView(tab, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        // onPageSelected fires only on a change, so the starting page is highlighted here.
        select(viewPager.currentItem)
    }

    private fun select(position: Int) {
        for (i in 0 until tabsContainer.childCount) {
            val tab = tabsContainer.getChildAt(i)
            tab.setBackgroundColor(if (i == position) SpacesApp.c(R.color.header_pressed) else SpacesApp.c(R.color.transparent))
        }
        // An out-of-range position gives null and only the colours change. The scroll is posted so
        // it runs after layout gives the tab its left and width; for a 300 wide strip and a 100
        // wide tab at 400 it scrolls to 300, putting the tab at 100 to 200 on screen.
        tabsContainer.getChildAt(position)?.let { tab ->
            post { smoothScrollTo(tab.left - (width - tab.width) / 2, 0) }
        }
    }
}
