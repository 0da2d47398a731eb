/*
 * Members a directory row view reads: name, count, whether to show it, icon and click listener.
 */
package com.mt.app.spaces.models.files.dir

import android.graphics.drawable.Drawable
import android.view.View

interface DirModelForView {
    var onClickListener : View.OnClickListener?
    val name: String
    val count: Int
    val needCount: Boolean
    fun getIconDrawable(): Drawable?
}
