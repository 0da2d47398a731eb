package com.mt.app.spaces.views

import android.content.Context
import android.view.View

/**
 * The app's popup menu: the AppCompat one, with the click listener type reachable under this
 * class's name.
 */
open class PopupMenu(context: Context, anchor: View) : androidx.appcompat.widget.PopupMenu(context, anchor) {

    interface OnMenuItemClickListener : androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener
}
