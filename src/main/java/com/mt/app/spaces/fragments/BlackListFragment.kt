/*
 * Shows the user's blacklist as a paged list inside WrapActivity and lets each entry be removed.
 * onCreate builds one BlackListAdapter and hands it to a BlackListController, which fills the
 * adapter a page at a time. The controller's loadData runs once the view exists and again on each
 * load-more tap. Each row is rebuilt on bind from the user's view, the block time and an unblock
 * button. A confirmed unblock calls BlackListController.delete, and its callback removes the row
 * on the UI thread. refreshData and onDestroy tear the controller down.
 */
package com.mt.app.spaces.fragments

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.controllers.BlackListController
import com.mt.app.spaces.interfaces.FragmentForWrap
import com.mt.app.spaces.models.blacklist.BlackListUserModel
import com.mt.app.spaces.views.base.ButtonView

/**
 * My blacklist (blacklist/list, a page at a time): each row shows the user and when they were
 * blocked, with a button that unblocks them (blacklist/delete) after a confirmation. Opened from
 * the "black list" link of a can't-write reason, inside WrapActivity.
 */
class BlackListFragment : RecyclerFragment(), FragmentForWrap {
    /**
     * Created in onCreate and kept for the fragment's life, so createAdapter returns the same
     * instance the controller writes into; rows also use it to drop themselves after an unblock.
     */
    private var mAdapter: BlackListAdapter? = null
    /**
     * Nulled in onDestroy, so load-more taps that arrive later go through the safe calls and do
     * nothing.
     */
    private var mController: BlackListController? = null

    override fun getTitle(): CharSequence = SpacesApp.s(R.string.black_list)

    override fun getSubtitle(): CharSequence = ""

    override fun isTop(): Boolean = false

    override fun isNeedSideMenu(): Boolean = false

    override fun getEmptyText(): String = SpacesApp.s(R.string.black_list_empty)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAdapter = BlackListAdapter()
        // The adapter must exist before the controller that is given it; the !! in createAdapter
        // relies on onCreate having run first.
        mController = BlackListController(mAdapter!!, BlackListController.InitParam())
    }

    override fun createAdapter(): BlackListAdapter = mAdapter!!

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first page is asked for only after the view and its list exist.
        loadData()
    }

    override fun loadData() {
        super.loadData()
        mController?.loadData()
    }

    override fun refreshData() {
        // The controller is cleared and told to refresh before the base class refreshes.
        mController?.destroy(true)
        mController?.onRefresh()
        super.refreshData()
    }

    override fun onResume() {
        super.onResume()
        (activity as? WrapActivity)?.onFragmentResume(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The controller is released after the base class is done, then nulled so later taps
        // through mController do nothing.
        mController?.destroy()
        mController = null
    }

    inner class BlackListAdapter : BaseRecyclerAdapter<ViewHolder, BlackListUserModel>(BlackListUserModel::class.java, false) {
        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val row = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            }
            return ViewHolder(row)
        }

        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(get(position))
        }

        override fun loadMoreClicked() {
            super.loadMoreClicked()
            mController?.loadData()
        }
    }

    inner class ViewHolder(private val row: LinearLayout) : RecyclerView.ViewHolder(row) {
        fun bind(model: BlackListUserModel) {
            // Rows are recycled, so each bind empties the row first; otherwise the previous user's
            // views would pile up under the new ones.
            row.removeAllViews()
            val context = row.context
            model.user?.display(context)?.let { row.addView(it) }
            // An empty time string leaves out the time line rather than showing a blank one.
            if (model.time.isNotEmpty()) {
                row.addView(TextView(context).apply {
                    text = model.time
                    setTextColor(SpacesApp.c(R.color.inactive))
                })
            }
            // Without a user name there is nothing to pass to delete, so the row gets no unblock
            // button.
            val name = model.user?.getName() ?: return
            row.addView(ButtonView(context, null, SpacesApp.s(R.string.unblock), true).apply {
                setTextColor(R.color.button_view)
                // The tap first asks for confirmation, with the name in the text; delete is sent
                // only after the user agrees.
                setOnClickListenerWithChoice(SpacesApp.s(R.string.unblock_sure, name)) {
                    BlackListController.delete(name, Runnable {
                        // The delete callback is not assumed to be on the UI thread, so the
                        // adapter change is posted there.
                        SpacesApp.runUI { mAdapter?.remove(model) }
                    })
                }
            })
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            // Opens WrapActivity with empty arguments and this fragment's class.
            WrapActivity.start(context, Bundle(), BlackListFragment::class.java)
        }
    }
}
