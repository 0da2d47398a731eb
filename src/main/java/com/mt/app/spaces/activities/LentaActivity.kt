/*
 * Shows a LentaFragment in R.id.container, optionally limited to one author, with a per-user
 * default sort and a shared AdsHub. runFragment reads the author and sort from the intent, commits
 * the first fragment and reports author_id and author_type through updateLinkId. changeWithAuthor
 * pushes an author-specific fragment onto the back stack. A back stack listener points mFragment
 * at whatever fragment now fills the container, so isCurrentFragment stays correct after back
 * navigation. The AdsHub is created in onCreate before any fragment, and is paused, resumed and
 * destroyed with the activity lifecycle.
 */
package com.mt.app.spaces.activities

import android.content.Intent
import android.os.Bundle
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.lenta.fragments.LentaFragment
import com.mt.app.spaces.classes.AdsHub
import com.mt.app.spaces.classes.api.ApiParams
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

class LentaActivity : AppActivity() {
    private var mFragment: LentaFragment? = null

    /**
     * Created in onCreate and passed to every LentaFragment, so all of them share one instance.
     */
    private var mAdsHub: AdsHub? = null

    var mSwipeRefreshLayout: SwipyRefreshLayout? = null

    var sort: Int = 0
    /**
     * Stays 0 unless an author_id extra or changeWithAuthor sets it; resetActivity sets both
     * author fields back to 0.
     */
    var authorId: Int = 0
    var authorType: Int = 0

    private fun runFragment() {
        mFragment = LentaFragment(mAdsHub)
        if (intent != null) {
            val bundle = Bundle()
            if (intent.hasExtra("author_id")) {
                authorId = intent.getIntExtra("author_id", 0)
                authorType = intent.getIntExtra("author_type", 0)
                bundle.putInt("author_id", authorId)
                bundle.putInt("author_type", authorType)
            }

            // The default sort is stored per user under "lenta_sort_<userId>". It needs user
            // set, and guests never reach this point because onCreate returns first.
            val defSort = SpacesApp.instance.sharedPreferences.getInt(
                "lenta_sort_" + SpacesApp.instance.user!!.userId,
                0
            )
            // Only stored values 0 or 2 are kept; any other value, such as a stored 1, falls back
            // to 0. A "sort" extra on the intent still overrides the result.
            val fixedSort = if (listOf(0, 2).contains(defSort)) defSort else 0
            sort = intent.getIntExtra("sort", fixedSort)
            bundle.putInt("sort", sort)
            mFragment!!.arguments = bundle
        }
        if (null != mSwipeRefreshLayout) {
            mFragment!!.setRefresher(mSwipeRefreshLayout!!)
        }
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, mFragment!!, FRAGMENT_LIST)
            .commit()
        // Built from the fields even when the intent had no author extra, in which case
        // updateLinkId receives 0 for both.
        val params = ApiParams()
        params.put("author_id", authorId)
        params.put("author_type", authorType)
        updateLinkId("Lenta", "read", params)
    }

    fun changeWithAuthor(authorType: Int, authorId: Int) {
        // Unlike runFragment, this puts no sort into the arguments and does not call updateLinkId.
        mFragment = LentaFragment(mAdsHub)
        this.authorId = authorId
        this.authorType = authorType
        val args = Bundle()
        args.putInt("author_id", this.authorId)
        args.putInt("author_type", this.authorType)
        mFragment!!.arguments = args
        if (null != mSwipeRefreshLayout)
            mFragment!!.setRefresher(mSwipeRefreshLayout!!)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, mFragment!!, FRAGMENT_LIST)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Reference comparison against the fragment last assigned here, in runFragment or by the back
     * stack listener.
     */
    fun isCurrentFragment(fragment: LentaFragment) = mFragment == fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (finishIfGuest())
            return
        setContentView(R.layout.activity_lenta)

        mAdsHub = AdsHub(this, 1)

        mSwipeRefreshLayout = findViewById(R.id.lentaRefresh)

        // Without this, mFragment would keep pointing at a fragment removed by a pop; a null
        // result passes the cast when the container is empty.
        supportFragmentManager.addOnBackStackChangedListener {
            mFragment =
                    supportFragmentManager.findFragmentById(R.id.container) as LentaFragment?
        }

        runFragment()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Uses ?. because a guest finish in onCreate returns before mAdsHub is created.
        mAdsHub?.destroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.extras != null) {
            val bundle = intent.extras
            if (bundle != null) {
                if (bundle.getBoolean("top_click"))
                    resetActivity()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // !! relies on onCreate having created the hub.
        mAdsHub!!.pause()
    }

    override fun onResume() {
        super.onResume()
        contentLayout!!.requestFocus()
        mAdsHub!!.resume()
    }

    fun resetActivity() {
        if (null != mFragment)
            mFragment!!.reset()
        if (null != mSwipeRefreshLayout)
            mSwipeRefreshLayout!!.isEnabled = true
        // The author fields are cleared only in the activity; this method leaves the fragment's
        // arguments unchanged.
        if (authorId > 0) {
            authorId = 0
            authorType = 0
        }
    }

    companion object {
        private val FRAGMENT_LIST = "list"
    }
}
