package com.mt.app.spaces.interfaces

import androidx.appcompat.app.AppCompatActivity

/**
 * Gathers the pictures or videos of a list for the full-screen viewer, and brings the list back to
 * the item shown when the viewer returns.
 */
interface ListCompiler<T> {
    /**
     * The items the viewer pages through, in the order the list shows them.
     */
    fun compile(): ArrayList<T & Any>

    /**
     * position indexes the list built by compile().
     */
    fun viewerReturn(activity: AppCompatActivity, position: Int)
}
