/*
 * Hosts RestoreNickFragment full-screen without the side menu and lets the fragment handle Back
 * first.
 */
package com.mt.app.spaces.activities

import android.os.Bundle
import com.mt.app.spaces.R
import com.mt.app.spaces.activities.restore_nick.fragments.RestoreNickFragment

class RestoreNickActivity : AppActivity() {
    var fragment: RestoreNickFragment? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate so the flag is already set during the base class setup.
        isNeedSideMenu = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // On recreation the fragment manager restores the fragment itself, so only the reference
        // is looked up; as? gives null if anything else fills the container.
        if (savedInstanceState == null) {
            fragment = RestoreNickFragment()
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment!!, null)
                .commit()
        } else {
            fragment = supportFragmentManager.findFragmentById(android.R.id.content) as? RestoreNickFragment
        }
    }

    override fun onBackPressed() {
        // Falls through to the default Back behavior when there is no fragment or its
        // OnBackPressed returns false.
        if (!(fragment?.OnBackPressed() ?: false)) {
            super.onBackPressed()
        }
    }
}
