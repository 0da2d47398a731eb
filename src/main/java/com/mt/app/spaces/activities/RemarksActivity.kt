/*
 * Shows either a user's remarks list or a community banlist in one fragment container, chosen by
 * the intent extras. Guests are finished before any layout is set. Each open builds a ListFragment
 * with its own arguments and replaces the container under a tag made from those arguments. It also
 * updates the link id with matching API parameters. The first fragment after each incoming intent
 * is not put on the back stack, while later ones stack up. A breadcrumb bar built by
 * updateLocation pops that back stack when one of its steps is clicked.
 */
package com.mt.app.spaces.activities

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.LinearLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp.Companion.c
import com.mt.app.spaces.activities.remarks.fragments.ListFragment
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.views.LocationView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

class RemarksActivity : AppActivity() {
    /**
     * These fields are compared with incoming extras to skip reopening what is already shown.
     */
    var currentUserName = ""
    var currentComId = 0L
    var currentCommAddress = ""
    var currentService = 0

    var list: Int? = null
    var filter: Int? = null
    var banlist = false
    private var mSwipeRefreshLayout: SwipyRefreshLayout? = null
    /**
     * False until the first fragment of the current intent is committed; onNewIntent resets it.
     */
    private var firstFragmentOpen = false
    private var locationContainer: LinearLayout? = null
    private var locationBar: LocationView? = null

    object SECTION {
        const val LIST = 1
        const val BANLIST = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!finishIfGuest()) {
            setContentView(R.layout.activity_remarks)
            locationContainer = findViewById(R.id.location_container)
            // On recreation the fragment manager restores the fragment, so no intent is processed
            // here.
            if (savedInstanceState == null) {
                mSwipeRefreshLayout = findViewById(R.id.remarksRefresh)
                processNewIntent(intent)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        firstFragmentOpen = false
        processNewIntent(intent)
    }

    private fun processNewIntent(intent: Intent) {
        // Pops every back stack entry so the new list or banlist starts from a fresh stack. Each
        // popBackStack call is queued and runs asynchronously.
        for (i in 0 until supportFragmentManager.backStackEntryCount) {
            supportFragmentManager.popBackStack()
        }
        if (intent.hasExtra("name")) {
            var list: Int? = null
            // list and filter stay null unless their extras exist, so the 0 defaults are never
            // used.
            if (intent.hasExtra("list"))
                list = intent.getIntExtra("list", 0)
            var filter: Int? = null
            if (intent.hasExtra("filter"))
                filter = intent.getIntExtra("filter", 0)
            val userName = intent.getStringExtra("name") ?: ""
            if (userName != currentUserName)
                openList(userName, list, filter)
        } else if (intent.hasExtra("banlist")) {
            val comm = intent.getLongExtra("comm", 0)
            val service = intent.getIntExtra("service", 0)
            val commAddress = intent.getStringExtra("address") ?: ""
            val commUrl = intent.getStringExtra("url") ?: ""
            // Reopens unless a banlist for the same community id and service is already shown.
            if (!banlist || comm != currentComId || service != currentService)
                openBanlist(comm, service, commAddress, commUrl)
        } else
            finish()
    }

    fun openList(userName: String, list: Int?, filter: Int?) {
        // Create new fragment and transaction
        val newFragment = ListFragment()
        if (mSwipeRefreshLayout != null)
            newFragment.setRefresher(mSwipeRefreshLayout!!)
        // Put parameters for opening user remarks
        val bundle = Bundle()
        bundle.putString("name", userName)
        if (list != null)
            bundle.putInt("list", list)
        if (filter != null)
            bundle.putInt("filter", filter)
        newFragment.arguments = bundle
        // Replace current fragment
        val transaction = supportFragmentManager
            .beginTransaction()
            .replace(R.id.widget, newFragment, getListTag(userName, list, filter))
        // Add fragment to back stack if it's not the first fragment opened
        if (firstFragmentOpen)
            transaction.addToBackStack(null)
        // commitAllowingStateLoss does not throw when called after the state is saved, as can
        // happen from onNewIntent, but such a commit may be lost on recreation.
        transaction.commitAllowingStateLoss()
        firstFragmentOpen = true
        // The link id uses the keys userName, filter and list, which differ from the bundle's name
        // key.
        val params = ApiParams().apply {
            put("userName", userName)
            if (filter != null)
                put("filter", filter)
            if (list != null)
                put("list", list)
        }
        updateLinkId("Remarks", "list", params)
    }

    fun openBanlist(comId: Long, service: Int, commAddress: String, commUrl: String) {
        // Create new fragment and transaction
        val newFragment = ListFragment()
        if (mSwipeRefreshLayout != null)
            newFragment.setRefresher(mSwipeRefreshLayout!!)
        // Put parameters for opening the banlist
        val bundle = Bundle()
        bundle.putBoolean("banlist", true)
        bundle.putLong("comm", comId)
        bundle.putInt("service", service)
        bundle.putString("address", commAddress)
        bundle.putString("url", commUrl)
        newFragment.arguments = bundle
        // Replace current fragment
        val transaction = supportFragmentManager
            .beginTransaction()
            .replace(R.id.widget, newFragment, getBanlistTag(comId, service))
        // Add fragment to back stack if it's not the first fragment opened
        if (firstFragmentOpen)
            transaction.addToBackStack(null)
        transaction.commitAllowingStateLoss()
        firstFragmentOpen = true
        val params = ApiParams().apply {
            // Only the community id goes into the link id; service and address do not.
            put("Comm", comId)
        }
        updateLinkId("Remarks", "banlist", params)
    }

    fun updateLocation(path: ArrayList<LocationView.LocationItem>) {
        val location = LocationView(this, path, LocationView.LOCATION_TYPE.LOCATION_BAR).apply {
            // Set app behavior on location click
            setClickCommand { step: Int ->
                when (step) {
                    // LIST clears the whole back stack and returns to the first fragment opened.
                    // BANLIST pops just one entry.
                    SECTION.LIST -> {
                        for (i in 0 until supportFragmentManager.backStackEntryCount) {
                            supportFragmentManager.popBackStack()
                        }
                    }
                    SECTION.BANLIST ->
                        // Back one fragment
                        supportFragmentManager.popBackStack()
                }
            }
            background = ColorDrawable(c(R.color.transparent))
        }
        locationBar = location
        // The container is cleared first, so each call shows one bar.
        locationContainer?.apply {
            removeAllViews()
            addView(location)
        }
    }

    private fun getListTag(userName: String, list: Int?, filter: Int?): String {
        // For example, user name u, list 1 and no filter give remarksList:u:1:null, since a null
        // Int prints as null.
        return "remarksList:$userName:$list:$filter"
    }

    private fun getBanlistTag(comId: Long, service: Int): String {
        // Community 42 with service 3 gives banlist:42:3.
        return "banlist:$comId:$service"
    }
}
