/*
 * Builds one GridView of emoji per category for a ViewPager and passes the text of a tapped emoji
 * to the listener. The pager creates and drops pages through instantiateItem and destroyItem. The
 * grid itself is the page's key object, which isViewFromObject compares by identity.
 */
package com.mt.app.spaces.adapters

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.mt.app.spaces.classes.EmojiCategory
import com.mt.app.spaces.classes.Toolkit

/**
 * One page of emoji for each category, as a grid; a tap hands the emoji to the listener. The
 * category's icon is the page title, which the tab strip shows.
 */
class EmojiPagerAdapter(
    private val context: Context,
    private val categories: List<EmojiCategory>,
    private val listener: KeyClickListener
) : PagerAdapter() {

    /**
     * Receives the text of the tapped emoji.
     */
    interface KeyClickListener {
        fun keyClickedIndex(str: CharSequence?)
    }

    override fun getCount(): Int = categories.size

    override fun getPageTitle(position: Int): CharSequence = categories[position].icon

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val category = categories[position]
        // Columns are fitted to the width at 44 dp each, and leftover space is spread over them.
        val grid = GridView(context).apply {
            numColumns = GridView.AUTO_FIT
            columnWidth = Toolkit.dpToPx(COLUMN_WIDTH_DP)
            stretchMode = GridView.STRETCH_COLUMN_WIDTH
            adapter = object : BaseAdapter() {
                override fun getCount(): Int = category.size

                override fun getItem(index: Int): Any = category[index]

                override fun getItemId(index: Int): Long = index.toLong()

                override fun getView(index: Int, convertView: View?, parent: ViewGroup): View {
                    // A recycled cell is reused only when it is a TextView; otherwise a centred 24
                    // sp cell with 4 dp padding is made.
                    val view = (convertView as? TextView) ?: TextView(context).apply {
                        gravity = Gravity.CENTER
                        textSize = EMOJI_TEXT_SIZE_SP
                        val pad = Toolkit.dpToPx(4)
                        setPadding(pad, pad, pad, pad)
                    }
                    view.text = category[index]
                    return view
                }
            }
            // The tap passes the emoji string itself, not its index.
            setOnItemClickListener { _, _, index, _ -> listener.keyClickedIndex(category[index]) }
        }
        container.addView(grid)
        return grid
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Removes the grid that instantiateItem added and returned.
        container.removeView(`object` as View)
    }

    companion object {
        private const val COLUMN_WIDTH_DP = 44
        private const val EMOJI_TEXT_SIZE_SP = 24f
    }
}
