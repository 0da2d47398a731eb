package com.mt.app.spaces.interfaces

/**
 * Gets the back key before the activity handles it.
 */
interface OnBackListener {
    /**
     * Returns true when the back press was consumed.
     */
    fun onBackPressed(): Boolean
}
