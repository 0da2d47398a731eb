/*
 * Hosts a JournalFragment in R.id.container and swaps it when the mode, sort or filter changes.
 * runFragment builds the first fragment from the intent extras and passes the same values to
 * updateLinkId. loadFragmentWith pushes a replacement onto the back stack and keeps the fragment
 * it replaced in mOldFragment. onExitFromShutup reverses that swap, and resetActivity calls it
 * before resetting; resetActivity runs when onNewIntent gets a "top_click" extra. Both fragment
 * references are weak, so a fragment that has been collected reads as null.
 */
package com.mt.app.spaces.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.mt.app.spaces.R
import com.mt.app.spaces.activities.journal.fragments.JournalFragment
import com.mt.app.spaces.classes.WeakEqReference
import com.mt.app.spaces.classes.api.ApiParams
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

class JournalActivity : AppActivity() {
    var mSwipeRefreshLayout: SwipyRefreshLayout? = null
    var mRootView: View? = null
    /**
     * Weak reference to the fragment most recently placed in the container; get() returns null
     * once that fragment is collected.
     */
    var mFragment: WeakEqReference<JournalFragment?> = WeakEqReference(null)
    /**
     * Set only by loadFragmentWith to the fragment it replaced, and cleared by onExitFromShutup
     * after restoring it.
     */
    var mOldFragment: WeakEqReference<JournalFragment?> = WeakEqReference(null)

    private fun runFragment() {
        val fragment = JournalFragment()
        if (intent != null) {
            val apiParams = ApiParams()
            val bundle = Bundle()
            // Each extra is copied only when present, so the arguments and API params hold just
            // the keys the caller sent; an intent with only sort=1 yields a bundle and params
            // containing sort alone.
            if (intent.hasExtra("sort")) {
                val sort = intent.getIntExtra("sort", 2)
                bundle.putInt("sort", sort)
                apiParams.put("sort", sort)
            }
            if (intent.hasExtra("filter")) {
                bundle.putInt("filter", intent.getIntExtra("filter", 0))
                val filter = intent.getIntExtra("filter", 0)
                bundle.putInt("filter", filter)
                apiParams.put("filter", filter)
            }
            if (intent.hasExtra("mode")) {
                bundle.putInt("mode", intent.getIntExtra("mode", 0))
                val mode = intent.getIntExtra("mode", 0)
                bundle.putInt("mode", mode)
                apiParams.put("mode", mode)
            }
            fragment.arguments = bundle
            updateLinkId("Journal", "index", apiParams)
        }
        // The refresher is handed over before the transaction is committed, so the fragment holds
        // it by the time it is attached.
        if (null != mSwipeRefreshLayout) {
            fragment.setRefresher(mSwipeRefreshLayout!!)
        }
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, fragment, FRAGMENT_LIST)
            .commit()
        mFragment = WeakEqReference(fragment)
    }

    fun loadFragmentWith(mode: Int, sort: Int, filter: Int) {
        // Capture the outgoing fragment before mFragment is overwritten below, so onExitFromShutup
        // can bring it back.
        mOldFragment = WeakEqReference(mFragment.get())
        val fragment = JournalFragment()
        val bundle = Bundle()
        bundle.putInt("mode", mode)
        bundle.putInt("sort", sort)
        bundle.putInt("filter", filter)
        fragment.arguments = bundle
        if (null != mSwipeRefreshLayout) {
            fragment.setRefresher(mSwipeRefreshLayout!!)
        }
        // addToBackStack makes this replacement reversible; onExitFromShutup only pops when a back
        // stack entry exists.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, fragment, FRAGMENT_LIST)
            .addToBackStack(null)
            .commit()
        mFragment = WeakEqReference(fragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (finishIfGuest())
            return
        setContentView(R.layout.activity_journal)
        mSwipeRefreshLayout = findViewById(R.id.journalRefresh)
        mRootView = findViewById(R.id.root)
        runFragment()
    }

    fun onExitFromShutup() {
        // Does nothing when no earlier fragment was saved or it can no longer be reached.
        val fragment = mOldFragment.get()
        if (fragment != null) {
            val fm = supportFragmentManager
            // Only with a back stack entry: remove the saved fragment in its own transaction, then
            // pop the entry that loadFragmentWith pushed.
            if (fm.backStackEntryCount > 0) {
                fm.beginTransaction().remove(fragment).commit()
                fm.popBackStack()
            }
            // The saved fragment becomes current again and the saved slot is cleared, so a second
            // call does nothing.
            mFragment = WeakEqReference(fragment)
            mOldFragment = WeakEqReference(null)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.extras != null) {
            val bundle = intent.extras
            if (bundle != null) {
                // getBoolean returns false when the key is absent, so only an explicit top_click
                // triggers the reset.
                if (bundle.getBoolean("top_click"))
                    resetActivity()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // mRootView is assigned in onCreate, so this needs onCreate to have passed the guest
        // check.
        mRootView!!.requestFocus()
    }

    fun resetActivity() {
        // Restore the pre-swap fragment first so that reset acts on it and not on the replacement.
        onExitFromShutup()
        val fragment = mFragment.get()
        fragment?.reset()
        // Pull-to-refresh is re-enabled after every reset; this line needs mSwipeRefreshLayout to
        // have been assigned in onCreate.
        mSwipeRefreshLayout!!.isEnabled = true
    }

    companion object {
        /**
         * Tag for every fragment this activity puts in R.id.container.
         */
        private val FRAGMENT_LIST = "list"
    }
}
