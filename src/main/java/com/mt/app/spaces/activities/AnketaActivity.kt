/*
 * Shows one user's questionnaire screen. The user name comes from the "name" intent extra or else
 * from the signed-in user, and the screen closes at once when that name is empty. After that it
 * builds a breadcrumb bar, a three-tab strip and a user header, then places an AnketaFragment into
 * the widget container. It also registers for UPDATE_ANKETA_SECTIONS broadcasts and redraws the
 * header only when the broadcast names the same user. The only tab that reacts to selection is the
 * profile tab, which redirects to the user's site URL.
 */
package com.mt.app.spaces.activities

import android.os.Bundle
import android.text.TextUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.anketa.fragments.AnketaFragment
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.controllers.AnketaController
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.views.LocationView
import com.mt.app.spaces.views.containers.SpacTabLayout
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

class AnketaActivity : AppActivity(), Observation.OnActionListener {

    companion object {
        private const val FRAGMENT_ANKETA = "anketa"

        /**
         * The list order is the tab order: onTabSelected maps a tab position back through this
         * list, so position 0 is MYSITE, 1 is ANKETA and 2 is ACTIVITY.
         */
        val TAB_TYPES = listOf(TYPE.MYSITE, TYPE.ANKETA, TYPE.ACTIVITY)
        /**
         * Every entry of TAB_TYPES needs a key here, because onCreate reads the label with a
         * non-null assertion and would throw for a missing type.
         */
        val TYPE_TO_NAME: Map<Int, Int> = hashMapOf(
            TYPE.MYSITE to R.string.profile,
            TYPE.ANKETA to R.string.anketa,
            TYPE.ACTIVITY to R.string.activity
        )
    }

    object TYPE {
        const val MYSITE = 1
        const val ANKETA = 2
        const val ACTIVITY = 3
    }

    /**
     * Set once in onCreate and then used for the breadcrumb link, the fragment argument, the
     * link-id request and the broadcast match in onAction.
     */
    private var name = ""

    private var tabs: SpacTabLayout? = null
    private var locationContainer: RelativeLayout? = null
    private var locationBar: LocationView? = null
    private var mSwipeRefreshLayout: SwipyRefreshLayout? = null
    private var userContainer: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_anketa)
        // The listener is registered before the name check, so it is already in place when an
        // empty name makes the activity finish.
        Observation.getInstance().addListener(this, Observation.UPDATE_ANKETA_SECTIONS)

        // If the "name" extra exists but holds null, the result is "" rather than the signed-in
        // user's name; the fallback to the current user applies only when the extra is absent.
        name = if (intent.hasExtra("name")) intent.getStringExtra("name") ?: ""
        else (SpacesApp.getInstance().user?.name ?: "")
        // With an empty name nothing else is set up; the return keeps the views, the fragment and
        // the network requests from being created.
        if (TextUtils.isEmpty(name)) { finish(); return }

        // Two crumbs: the user name linking to the user's site URL, then the questionnaire label
        // with no link.
        locationBar = LocationView(
            this,
            arrayListOf(
                LocationView.LocationItem(0, name, InfoModel.getInstance().getMySiteUrl(name)),
                LocationView.LocationItem(0, SpacesApp.s(R.string.anketa), null)
            ),
            LocationView.LOCATION_TYPE.LOCATION_BAR
        )

        locationContainer = (findViewById<RelativeLayout>(R.id.location_container)).apply {
            addView(locationBar)
        }

        mSwipeRefreshLayout = findViewById(R.id.anketaRefresh)
        userContainer = findViewById(R.id.user_container)

        tabs = findViewById(R.id.tabs)
        // Tabs are added and ANKETA is selected before the selection listener is attached, so this
        // initial select() does not trigger the MYSITE redirect.
        for (i in TAB_TYPES) {
            val tab = tabs!!.tabs.newTab().setText(SpacesApp.s(TYPE_TO_NAME[i]!!))
            tab.view.background = SpacesApp.d(R.drawable.primal_tab_state)
            tabs!!.tabs.addTab(tab)
            if (i == TYPE.ANKETA) tab.select()
        }
        tabs!!.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab) {
                val position = tab.position
                // The position is turned back into a type through TAB_TYPES; selecting ANKETA or
                // ACTIVITY does nothing here, so only the profile tab redirects.
                when (TAB_TYPES[position]) {

                    TYPE.MYSITE -> MainActivity.redirectOnClick(
                        tabs, InfoModel.getInstance().getMySiteUrl(name)
                    )
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // updateUser starts its request first; the fragment is then placed independently and does
        // not wait for the header.
        updateUser()
        openAnketa()
    }

    private fun openAnketa() {
        // The fragment gets the same user name as an argument, and also the shared pull-to-refresh
        // layout when anketaRefresh exists in the layout.
        val fragment = AnketaFragment().apply {
            arguments = Bundle().also { it.putString("name", name) }
            if (mSwipeRefreshLayout != null) setRefresher(mSwipeRefreshLayout!!)
        }
        // replace() swaps out whatever is in the widget container; the tag lets the fragment be
        // found again by FRAGMENT_ANKETA.
        supportFragmentManager.beginTransaction()
            .replace(R.id.widget, fragment, FRAGMENT_ANKETA)
            .commit()

        // The link id for action Anketa/index with this user is fetched asynchronously and stored
        // in linkId when the reply arrives.
        updateLinkId("Anketa", "index", ApiParams().apply {
            put("user", name)
        })
    }

    private fun updateUser() {
        // The callback is moved onto the UI thread before touching views, and the container is
        // cleared first so repeated refreshes replace the header instead of stacking copies.
        AnketaController.getUser(name) { user ->
            SpacesApp.runUI {
                userContainer?.run {
                    removeAllViews()
                    addView(user.display(this@AnketaActivity))
                }
            }
        }
    }

    override fun onAction(id: Int, vararg args: Any?) {
        when (id) {
            Observation.UPDATE_ANKETA_SECTIONS ->
                if (name == args[0] as String) updateUser()
        }
    }
}
