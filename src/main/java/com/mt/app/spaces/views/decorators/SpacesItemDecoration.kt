package com.mt.app.spaces.views.decorators

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Even gaps of space between the items of a list or grid of spanCount columns: every item gets
 * space under it, and items after the first column get space on their left.
 */
class SpacesItemDecoration(private val space: Int, private val spanCount: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        outRect.bottom = space
        if (spanCount > 1 && position % spanCount != 0) {
            outRect.left = space
        }
    }
}
