package com.mt.app.spaces.interfaces

/**
 * A fragment that WrapActivity can host: the activity takes its title, subtitle and side menu
 * setting from it.
 */
interface FragmentForWrap {
    fun getTitle(): CharSequence?

    fun getSubtitle(): CharSequence?

    /**
     * True for a top-level screen (no back arrow in the action bar).
     */
    fun isTop(): Boolean

    fun isNeedSideMenu(): Boolean
}
