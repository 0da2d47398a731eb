/*
 * Shows a dialog for editing a status text of up to 200 symbols. setupAndShow sets status on a new
 * instance and shows it on the current activity; onCreateDialog wraps the view from createView in
 * an AlertDialog. Save passes the edited text to AnketaController.statusEdit and closes the dialog
 * only in its callback, while cancel closes it at once.
 */
package com.mt.app.spaces.activities.anketa.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.AnketaController
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.EditTextWithClearFocus
import com.mt.app.spaces.views.base.ButtonView
import java.lang.ref.WeakReference

class StatusEditFragment : DialogFragment() {

    /**
     * Filled by setupAndShow before show, and read only when createView fills the text field.
     */
    private var status = ""
    private var textView: EditTextWithClearFocus? = null

    /**
     * The base dialog is created and discarded; the returned AlertDialog uses the custom theme and
     * the inflated view.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)
        return AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
                .setView(createView(layoutInflater)).create()
    }

    fun createView(inflater: LayoutInflater): View {
        val view = inflater.inflate(R.layout.text_edit_fragment, null, false)
        val symbolCounter = view.findViewById<TextView>(R.id.symbol_counter)
        view.findViewById<EditTextWithClearFocus>(R.id.text_edit).also {
            it.maxSymbols = 200
            // The field holds the counter weakly, so it does not keep the counter view alive.
            it.symbolCounter = WeakReference(symbolCounter)
            it.setText(Toolkit.processText(status))
            textView = it
        }
        view.findViewById<ButtonView>(R.id.save_button).also {
            it.background = SpacDrawableUtils.getBackgroundListWithInsets(R.color.textarea_border, R.color.colorWhite, R.color.btn_mail_links_pressed, 0, 0, 1, 0)
            it.setTextColor(R.color.button_view)
            it.setOnClickListener { v ->
                AnketaController.statusEdit(textView?.text.toString()) {
                    // The dialog stays open until the controller reports the save finished. The
                    // answer can come after the state was saved or the dialog was let go.
                    if (isAdded) dismissAllowingStateLoss()
                }
            }
        }
        view.findViewById<ButtonView>(R.id.cancel_button).also {
            it.background = SpacDrawableUtils.getBackgroundListWithInsets(R.color.textarea_border, R.color.colorWhite, R.color.btn_mail_links_pressed, 0, 0, 0, 0)
            it.setTextColor(R.color.button_view_gray)
            // Cancel dismisses right away and sends nothing.
            it.setOnClickListener { v ->
                dismiss()
            }
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        textView = null
    }

    companion object {

        @JvmStatic
        fun setupAndShow(status: String) {
            SpacesApp.getInstance().currentActivity?.also {
                StatusEditFragment().also { f ->
                    f.status = status
                    f.show(it.supportFragmentManager, StatusEditFragment::class.java.getName())
                }
            }
        }
    }
}
