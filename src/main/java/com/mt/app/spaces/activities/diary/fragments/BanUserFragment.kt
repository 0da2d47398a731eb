/*
 * Shows a ban form for an object identified by a type and an id. setupAndShow fetches the form
 * widgets through DiaryController.userBanForm and stores the type, the id and the widgets as
 * arguments. onCreateDialog restores them, createView renders the widgets, and onStart sets the
 * window height. The block button collects parameters from the widget container and calls
 * DiaryController.banUser. Its callback shows the returned message and then dismisses the dialog.
 */
package com.mt.app.spaces.activities.diary.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.controllers.DiaryController
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.views.base.ButtonView

import java.util.ArrayList

class BanUserFragment : DialogFragment() {
    /**
     * Both values stay 0 when arguments are missing and are passed to banUser as they are.
     */
    private var objectId = 0L
    private var objectType = 0

    private var widgets: ArrayList<BaseModel>? = null
    
    private var form: LinearLayout? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)

        // A dialog is built even when dismissed here, so that a non-null result is returned.
        if (arguments == null) dismiss()
        else {
            objectType = requireArguments().getInt("type")
            objectId = requireArguments().getLong("id")
            widgets = requireArguments().getParcelableArrayList("widgets")
        }
        val builder = AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)

        val inflater = layoutInflater
        return builder.setView(createView(inflater))
            .create()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.let {
            val lp = it.attributes
            // Sets the height to 80% of the screen, so a screen 2000 px tall gives 1600 px. This
            // runs after super.onStart, when the dialog's window exists.
            lp.height = (resources.displayMetrics.heightPixels * 0.8).toInt()
            it.attributes = lp
        }
    }

    fun createView(inflater: LayoutInflater): View {
        val view = inflater.inflate(R.layout.ban_user_fragment, null, false)


        val formContainer = view.findViewById<LinearLayout>(R.id.form_container)
        // Each widget spans the full width with a 12dp bottom gap; the layout's content is cleared
        // only when widgets is non-null.
        widgets?.apply {
            formContainer.removeAllViews()
            for (w in this) {
                formContainer.addView(
                    w.display(formContainer.context),
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { setMargins(0, 0, 0, Toolkit.dpToPx(12)) }
                )
            }
        }
        // Read at click time by the block button handler.
        form = formContainer

        view.findViewById<ButtonView>(R.id.block_button).apply {
            setTextColor(R.color.button_view)
            setOnClickListener {
                form?.let {
                    val parms = ApiParams.Collector().run {
                        fill(it)
                        compile()
                    }
                    // The snackbar is skipped when the host is not an AppActivity, but the dialog
                    // is dismissed either way.
                    DiaryController.banUser(objectType, objectId, parms) {msg ->
                        (activity as? AppActivity)?.showConstSnackBar(msg)
                        dismiss()
                    }
                }
            }
        }

        view.findViewById<ButtonView>(R.id.cancel_button).apply {
            setTextColor(R.color.button_view_gray)
            setOnClickListener { dismiss() }
        }


        return view
    }

    companion object {
        fun setupAndShow(objectType: Int, objectId: Long) {
            // Nothing is shown if no activity is current when this callback runs.
            DiaryController.userBanForm(objectType, objectId) { formWidgets ->
                SpacesApp.instance.currentActivity?.let {
                    val fragment = BanUserFragment()
                    val b = Bundle()
                    b.putLong("id", objectId)
                    b.putInt("type", objectType)
                    b.putParcelableArrayList("widgets", formWidgets)
                    fragment.arguments = b
                    fragment.show(it.supportFragmentManager, BanUserFragment::class.java.name)
                }
            }
        }
    }
}
