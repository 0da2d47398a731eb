/*
 * Hosts the sync list screen: onCreate looks up the views, colours the options button from the
 * stored "sync_filters" bitmask and, on a fresh start only, puts a SyncFragment into the list
 * container with the intent's extras and the swipe layout as refresher. Tapping options opens
 * SyncFiltersFragment, whose callbacks re-enable the button and switch the highlight and indicator
 * dot. updateLocation swaps in a new location bar on each call, and onDestroy drops every view
 * reference.
 */
package com.mt.app.spaces.activities

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.sync.SyncFiltersFragment
import com.mt.app.spaces.activities.sync.SyncFragment
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.views.LocationView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.RoundCountView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

class SyncActivity : AppActivity() {

    private var mSwipeRefreshLayout: SwipyRefreshLayout? = null
    private var mScroll: NestedScrollView? = null
    private var locationContainer: LinearLayout? = null
    private var locationBar: LocationView? = null
    private var options: ButtonView? = null
    private var filterIndicator: RoundCountView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync)
        // Views are looked up on every start; the list fragment is added only on a fresh start.
        // After recreation the fragment manager restores the fragment.
        run {
            mSwipeRefreshLayout = findViewById(R.id.syncRefresh)
            mScroll = findViewById(R.id.scroll)
            locationContainer = findViewById(R.id.location_container)
            // The indicator starts with no count and a 6 dp radius; only its visibility changes
            // later.
            filterIndicator = findViewById<RoundCountView>(R.id.filter_indicator).also {
                it.clearCount()
                it.setRadius(Toolkit.dpToPx(6))
            }
            options = findViewById<ButtonView>(R.id.options).also {
                // Highlight the options button while some filters are switched off
                if (SpacesApp.getInstance().sharedPreferences.getInt("sync_filters", Int.MAX_VALUE) and SyncFiltersFragment.ALL_FILTERS_VALUE != SyncFiltersFragment.ALL_FILTERS_VALUE) {
                    // With no stored value the default Int.MAX_VALUE has every non-sign bit set,
                    // so a mask without the sign bit counts as all filters on and the grey branch
                    // is taken.
                    it.setTextColor(R.color.colorBlack)
                    filterIndicator?.visibility = View.VISIBLE
                } else {
                    it.setTextColor(R.color.inactive)
                    filterIndicator?.visibility = View.GONE
                }
                // The button is disabled on tap so the dialog cannot be opened twice; the first
                // callback turns it back on, on the UI thread. The second callback gets a flag:
                // true gives black text and a visible dot, false grey text and a hidden dot.
                it.setOnClickListener { v ->
                    v.isEnabled = false
                    SyncFiltersFragment.setupAndShow({ SpacesApp.runUI { v.isEnabled = true } }) { open ->
                        if (open) {
                            options?.setTextColorUno(R.color.colorBlack)
                            filterIndicator?.visibility = View.VISIBLE
                        } else {
                            options?.setTextColorUno(R.color.inactive)
                            filterIndicator?.visibility = View.GONE
                        }
                    }
                }
            }
            if (savedInstanceState == null) openList()
        }
    }

    /**
     * Each call builds a new LocationView from path and replaces whatever the container held. The
     * minimum height copies the options button's measured height, which is 0 until layout has run;
     * options!! throws if this runs after onDestroy.
     */
    fun updateLocation(path: ArrayList<LocationView.LocationItem>) {
        locationBar = LocationView(this, path, LocationView.LOCATION_TYPE.LOCATION_BAR).also {
            it.background = ColorDrawable(SpacesApp.c(R.color.transparent))
        }
        locationContainer?.also {
            it.minimumHeight = options!!.measuredHeight
            it.removeAllViews()
            it.addView(locationBar)
        }
    }

    private fun openList() {
        (SyncFragment().also {
            // Missing extras fall back to false and 0.
            it.arguments = bundleOf(
                    "no_sync" to intent.getBooleanExtra("no_sync", false),
                    "contact_id" to intent.getIntExtra("contact_id", 0))

            mSwipeRefreshLayout?.let { layout ->
                it.setRefresher(layout)
            }
        }).also {
            // Replacing under the "sync" tag leaves one list fragment in R.id.list; allowing state
            // loss keeps the commit from throwing after state was saved.
            supportFragmentManager.beginTransaction().replace(R.id.list, it, FRAGMENT_SYNC).commitAllowingStateLoss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mSwipeRefreshLayout = null
        mScroll = null
        locationContainer = null
        locationBar = null
        options = null
        filterIndicator = null
    }

    companion object {
        private const val FRAGMENT_SYNC = "sync"
    }

}
