/*
 * Buttons call goTo, which moves the shown page at once and then asks the fragment to load it;
 * setModel sets the last page from the pagination model and updatePage corrects the shown page
 * afterwards. Every change ends in update, which redraws the label and disables the button that
 * would leave the range 1 to last page.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.PaginationModel
import com.mt.app.spaces.views.base.ButtonView
import java.lang.ref.WeakReference

/**
 * Page switcher under a paged list: back and forward buttons around "page of last". A tap asks
 * the fragment for the chosen page; updatePage moves the shown page back when that page could not
 * be loaded.
 */
class PaginationView(context: Context) : LinearLayout(context) {
    /**
     * Weak, so the view does not keep a closed fragment alive; once it is gone, taps still change
     * the label but load nothing.
     */
    private var mFragmentRef = WeakReference<RecyclerFragment?>(null)
    private val mPrevButton: ButtonView
    private val mNextButton: ButtonView
    private val mPageView: TextView
    private var mPage = 1
    private var mLastPage = 1

    init {
        LayoutInflater.from(context).inflate(R.layout.pagination_view, this, true)
        mPrevButton = findViewById(R.id.prev_page)
        mNextButton = findViewById(R.id.next_page)
        mPageView = findViewById(R.id.page)
        mPrevButton.setOnClickListener { goTo(mPage - 1) }
        mNextButton.setOnClickListener { goTo(mPage + 1) }
        update()
    }

    fun setFragment(fragment: RecyclerFragment?) {
        mFragmentRef = WeakReference(fragment)
    }

    fun setModel(model: PaginationModel) {
        // A last page of 0 becomes 1, and a page of 5 with 3 pages drops to 3.
        mLastPage = maxOf(1, model.lastPage)
        if (mPage > mLastPage) mPage = mLastPage
        update()
    }

    fun updatePage(page: Int) {
        mPage = page.coerceIn(1, mLastPage)
        update()
    }

    private fun goTo(page: Int) {
        if (page < 1 || page > mLastPage || page == mPage) return
        mPage = page
        update()
        mFragmentRef.get()?.pageClick(page)
    }

    private fun update() {
        mPageView.text = SpacesApp.s(R.string.page_of, mPage, mLastPage)
        mPrevButton.isEnabled = mPage > 1
        mNextButton.isEnabled = mPage < mLastPage
    }
}
