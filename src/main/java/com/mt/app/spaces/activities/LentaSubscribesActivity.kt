/*
 * Shows a LentaSubscribesFragment for the list chosen by the intent's "list" extra and connects it
 * to the layout's pull-to-refresh view. onCreate must find the refresh layout before it calls
 * runFragment, because runFragment dereferences that layout without a null check.
 */
package com.mt.app.spaces.activities

import android.os.Bundle
import android.view.View
import com.mt.app.spaces.R
import com.mt.app.spaces.activities.lenta_subscribes.fragments.LentaSubscribesFragment
import com.mt.app.spaces.classes.api.ApiParams
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

class LentaSubscribesActivity : AppActivity() {
    var mFragment: LentaSubscribesFragment? = null
    var mRootView: View? = null
    var mSwipeRefreshLayout: SwipyRefreshLayout? = null

    private fun runFragment() {
        mFragment = LentaSubscribesFragment()
        if (intent != null) {
            val bundle = Bundle()
            // Defaults to 0, so updateLinkId always gets a list value, even when the extra is
            // missing and the bundle stays empty.
            var list = 0
            if (intent.hasExtra("list")) {
                list = intent.getIntExtra("list", 0)
                bundle.putInt("list", list)
            }
            mFragment!!.arguments = bundle
            val params = ApiParams()
            params.put("list", list)
            updateLinkId("Lenta", "subscribes", params)
        }
        mFragment!!.setRefresher(mSwipeRefreshLayout!!)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, mFragment!!, FRAGMENT_LIST)
            .commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (finishIfGuest())
            return
        setContentView(R.layout.activity_lenta_subscribes)

        mSwipeRefreshLayout = findViewById(R.id.lentaSubscribesRefresh)
        mRootView = findViewById(R.id.root)
        runFragment()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // mRootView is set in onCreate; a guest finish there would leave it null.
        mRootView!!.requestFocus()
    }

    companion object {
        private val FRAGMENT_LIST = "list"
    }
}
