/*
 * Shows a user's friends list, or on request the pending list, in one container that shares a
 * swipe refresher and a location bar. The owner comes from the "name" extra or else the signed-in
 * user, and the activity closes when neither gives a name. openList and openPendings each replace
 * the fragment in that container. After the first fragment has been shown, each later replacement
 * goes on the back stack. Back, or a click on the LIST section of the location bar, then returns
 * to the previous fragment.
 */
package com.mt.app.spaces.activities

import android.os.Bundle
import android.text.TextUtils
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.friends.fragments.FriendsPendingsFragment
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.fragments.FriendsFragment
import com.mt.app.spaces.views.LocationView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

class FriendsActivity : AppActivity() {
    private var owner = ""

    private var locationBar: LocationView? = null

    private var mSwipeRefreshLayout: SwipyRefreshLayout? = null
    private var mScroll: NestedScrollView? = null
    private var locationContainer: LinearLayout? = null

    private var firstFragmentOpen = false

    /**
     * Also reports the sort and owner to updateLinkId as the Friends index parameters.
     */
    private fun openList(sort: Int = FriendsFragment.SORT.LAST_TIME) {
        val friendsFragment = FriendsFragment()
        friendsFragment.arguments = bundleOf("with_pagination" to true, "sort" to sort)
        if (mSwipeRefreshLayout != null) {
            friendsFragment.setRefresher(mSwipeRefreshLayout!!)
        }

        val transaction =
            supportFragmentManager.beginTransaction().replace(R.id.list, friendsFragment, FRAGMENT_FRIENDS)

        // The first fragment stays off the back stack, so Back from it closes the activity instead
        // of leaving an empty container.
        if (firstFragmentOpen) {
            transaction.addToBackStack(null)
        }

        transaction.commit()

        val params = ApiParams()
        params.put("sort", sort)
        params.put("user", owner)
        updateLinkId("Friends", "index", params)

        firstFragmentOpen = true
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_friends)

        owner = intent.getStringExtra("name") ?: ""

        // Fall back to the signed-in user when no owner was passed
        if (TextUtils.isEmpty(owner)) {
            owner = SpacesApp.getInstance().user?.name ?: ""
        }

        if (TextUtils.isEmpty(owner)) {
            finish()

            return
        }

        // Without a "sort" extra the list is sorted by LAST_TIME.
        val sort = intent.getIntExtra("sort", FriendsFragment.SORT.LAST_TIME)

        // Views are looked up on every creation. After recreation the restored fragment is
        // already shown, so later fragments go on the back stack.
        mSwipeRefreshLayout = findViewById(R.id.friendsRefresh)
        mScroll = findViewById(R.id.scroll)
        locationContainer = findViewById(R.id.location_container)

        if (savedInstanceState == null) {
            openList(sort)
        } else {
            firstFragmentOpen = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        mSwipeRefreshLayout = null
        mScroll = null
        locationContainer = null

        locationBar = null
    }

    /**
     * Uses the same refresher and back-stack rule as openList, so when opened over the list it can
     * be popped back to the list.
     */
    fun openPendings() {
        val pendingsFragment = FriendsPendingsFragment()
        if (mSwipeRefreshLayout != null) {
            pendingsFragment.setRefresher(mSwipeRefreshLayout!!)
        }

        val transaction =
            supportFragmentManager.beginTransaction().replace(R.id.list, pendingsFragment, FRAGMENT_PENDINGS)

        if (firstFragmentOpen) {
            transaction.addToBackStack(null)
        }

        transaction.commit()

        firstFragmentOpen = true
    }

    /**
     * Builds a new location bar from the given path each time and puts it in place of the old one.
     * Clicks on sections other than LIST do nothing here.
     */
    fun updateLocation(path: ArrayList<LocationView.LocationItem>) {
        locationBar = LocationView(this, path, LocationView.LOCATION_TYPE.LOCATION_BAR)

        // Going back to the list section pops the pendings fragment
        locationBar!!.setClickCommand { section: Int ->
            if (section == SECTION.LIST) {
                supportFragmentManager.popBackStack()
            }
        }

        if (locationContainer != null) {
            locationContainer!!.removeAllViews()
            locationContainer!!.addView(locationBar)
        }
    }

    /**
     * Section ids passed to the location bar's click command; only LIST is acted on in this
     * activity.
     */
    object SECTION {
        const val LIST: Int = 1
        const val PENDINGS: Int = 2
    }

    companion object {
        private const val FRAGMENT_FRIENDS = "friends"
        private const val FRAGMENT_PENDINGS = "pendings"
    }
}
