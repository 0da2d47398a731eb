/*
 * Dialog fragment that passes its dismiss event to an optional dismissListener after the base
 * handling, and drops that listener once the fragment is destroyed.
 */
package com.mt.app.spaces.fragments

import android.content.DialogInterface
import androidx.fragment.app.DialogFragment

open class SpacDialogFragment : DialogFragment() {
    var dismissListener: DialogInterface.OnDismissListener? = null

    override fun onDestroy() {
        super.onDestroy()
        dismissListener = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (dismissListener != null) {
            dismissListener!!.onDismiss(dialog)
        }
    }
}
