package com.mt.app.spaces.fragments

import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.core.text.HtmlCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

/**
 * Yes/No dialog. The question is parsed as HTML; null falls back to the are_you_sure string.
 */
class ConfirmationFragment : SpacDialogFragment() {
    var onConfirm: (() -> Unit)? = null
    private var question: String? = null

    companion object {
        fun setupAndShow(
            question: String? = null,
            onConfirm: () -> Unit
        ) {
            SpacesApp.instance.currentActivity?.let {
                ConfirmationFragment().apply {
                    // Both values are fields, not arguments, so a recreated dialog closes (onCreate).
                    this.onConfirm = onConfirm
                    this.question = question
                    show(it.supportFragmentManager, ConfirmationFragment::class.java.name)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (a rotation, a restored process), the dialog has lost its
        // question and callback, held in fields: it closes, and the user opens it again.
        if (savedInstanceState != null) {
            showsDialog = false
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)
        return AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
            .setMessage(
                HtmlCompat.fromHtml(
                    question
                        ?: SpacesApp.s(R.string.are_you_sure),
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )
            )
            .setPositiveButton(SpacesApp.s(R.string.yes)) { _: DialogInterface?, _: Int ->
                onConfirm?.invoke()
            }
            .setNegativeButton(SpacesApp.s(R.string.no)) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
            .create()
    }
}
