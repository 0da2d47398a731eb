/*
 * Shows a dialog with a warning text, rendered as HTML from a string resource, and a single enter
 * button that runs a stored callback and then dismisses. The static setupAndShow creates the
 * instance, stores the callback on it and shows it on the current activity. The shared
 * alreadyTryShow flag makes further calls return early once a dialog has been shown. onDestroyView
 * clears that flag, so a new dialog can be shown after the view is gone.
 */
package com.mt.app.spaces.activities.chat.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.views.base.ButtonView

class BespredelWarningFragment : DialogFragment() {
    private var warning: TextView? = null
    private var enterButton: ButtonView? = null
    private var onSuccess: (() -> Unit)? = null

    /**
     * Builds the content that onCreateDialog places into the AlertDialog; it is inflated without a
     * parent. A click on the button runs onSuccess, if one was set, before dismiss(), so the
     * callback runs while the fragment is still attached.
     */
    fun createView(inflater: LayoutInflater): View {
        val contentView = inflater.inflate(R.layout.fragment_bespredel_warning, null, false)
        warning = contentView.findViewById<TextView>(R.id.warning).apply {
            text = HtmlCompat.fromHtml(SpacesApp.s(R.string.bespredel_warning), HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
        enterButton = contentView.findViewById<ButtonView>(R.id.enter_button).apply {
            setTextColor(R.color.button_view)
            setOnClickListener {
                onSuccess?.invoke()
                dismiss()
            }
        }
        return contentView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (a rotation, a restored process), the dialog has lost its
        // callback, held in fields: it closes, and the user opens it again.
        if (savedInstanceState != null) {
            showsDialog = false
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)

        val dialog = AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)

        val inflater = LayoutInflater.from(activity)

        val dialogView = createView(inflater)

        dialog.setView(dialogView)

        return dialog.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        warning = null
        enterButton = null

        // Resetting the shared flag here is the only place it returns to false after a show,
        // letting setupAndShow show a dialog again.
        alreadyTryShow = false
    }

    companion object {
        /**
         * Shared by all instances: it becomes true when a dialog is shown and stays true until
         * that dialog's view is destroyed, and calls made meanwhile do nothing.
         */
        var alreadyTryShow = false

        @JvmStatic
        fun setupAndShow(onSuccess: () -> Unit) {
            if (alreadyTryShow) return
            // With no current activity nothing is shown and the flag stays false, so a later call
            // can still try.
            SpacesApp.instance.currentActivity?.let {
                alreadyTryShow = true
                val dialog = BespredelWarningFragment()
                dialog.onSuccess = onSuccess
                dialog.show(it.supportFragmentManager, BespredelWarningFragment::class.java.name)
            }
        }
    }
}
