package com.mt.app.spaces.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.mt.app.spaces.R
import com.mt.app.spaces.interfaces.FragmentForWrap

/**
 * Hosts one fragment given by class name in the "fragment" extra, with its arguments in
 * "extra_bundle" (an optional "style" there sets the theme). The pickers, the mail attachments
 * and the other wrapped screens run here. A FragmentForWrap gives the title, subtitle, top flag
 * and side-menu setting each time it resumes. Results set by the fragment go back to whoever
 * started this activity; a nested screen opened with start() from inside stays in this activity
 * (on its back stack), so its result returns the same way.
 */
class WrapActivity : AppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val extra = intent.getBundleExtra("extra_bundle")
        val style = extra?.getInt("style", 0) ?: 0
        if (style != 0) setTheme(style)
        // Must be set before super.onCreate, which picks the layout with or without the drawer.
        isNeedSideMenu = intent.getBooleanExtra(EXTRA_SIDE_MENU, false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wrap)
        isTop = intent.getBooleanExtra(EXTRA_TOP, false)

        if (savedInstanceState == null) {
            val name = intent.getStringExtra("fragment")
            if (name == null) {
                finish()
                return
            }
            val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, name)
            fragment.arguments = extra
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment, FRAGMENT_TAG)
                .commit()
        }
    }

    /**
     * Called by a wrapped fragment from its onResume.
     */
    fun onFragmentResume(fragment: FragmentForWrap) {
        title = fragment.getTitle() ?: ""
        setSubtitle(fragment.getSubtitle())
        isTop = fragment.isTop()
        isNeedSideMenu = fragment.isNeedSideMenu()
    }

    /**
     * One step back inside the wrapped screens; the first one closes the activity.
     */
    fun goBack() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
    }

    private fun push(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment, FRAGMENT_TAG)
            .addToBackStack(null)
            .commit()
    }

    companion object {
        private const val FRAGMENT_TAG = "wrapped"
        private const val EXTRA_TOP = "top"
        private const val EXTRA_SIDE_MENU = "side_menu"

        /**
         * Opens cls with args. From inside a WrapActivity the fragment replaces the current one
         * there; from anywhere else a new WrapActivity starts.
         */
        @JvmStatic
        @JvmOverloads
        fun start(context: Context, args: Bundle?, cls: Class<out Fragment>, top: Boolean = false, sideMenu: Boolean = false) {
            if (context is WrapActivity) {
                val fragment = context.supportFragmentManager.fragmentFactory.instantiate(context.classLoader, cls.name)
                fragment.arguments = args
                context.push(fragment)
                return
            }
            val intent = Intent(context, WrapActivity::class.java)
            intent.putExtra("fragment", cls.name)
            if (args != null) intent.putExtra("extra_bundle", args)
            intent.putExtra(EXTRA_TOP, top)
            intent.putExtra(EXTRA_SIDE_MENU, sideMenu)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
