package com.mt.app.spaces.fragments

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.controllers.ServicesController

/**
 * Asks to confirm the age before content for adults (the server answered "adult_check_UI").
 * "Yes" confirms it on the server (services/adultConfirm) and then runs onConfirm, which repeats
 * the request that was stopped; "No" only closes. onConfirm is a plain field, so after the
 * activity is recreated the dialog only closes.
 */
class AdultFragment : DialogFragment() {
    private var onConfirm: Runnable? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        return AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
            .setTitle(R.string.adult_title)
            .setMessage(R.string.adult_confirm_text)
            .setPositiveButton(R.string.adult_confirm_yes) { _, _ ->
                val command = onConfirm
                ServicesController.adultConfirm(Runnable { command?.run() })
            }
            .setNegativeButton(R.string.adult_confirm_no) { _, _ -> }
            .create()
    }

    companion object {
        @JvmStatic
        fun setupAndShow(onConfirm: Runnable) {
            SpacesApp.runUI {
                val activity = SpacesApp.getInstance().currentActivity ?: return@runUI
                val fragment = AdultFragment()
                fragment.onConfirm = onConfirm
                fragment.show(activity.supportFragmentManager, AdultFragment::class.java.name)
            }
        }
    }
}
