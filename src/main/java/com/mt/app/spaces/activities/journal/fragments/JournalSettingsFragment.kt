/*
 * Shows a journal settings dialog with a pro-mode switch, a list of notification option views, and
 * save and cancel buttons. The companion's setupAndShow fetches the settings, puts them into the
 * fragment arguments and shows the dialog on the current activity. onCreateDialog reads those
 * arguments back and builds the view through createView. The switch passes its code to
 * SettingsController.journalProMode and updates proMode from the string that comes back. Save
 * collects each drop-down child's value, posts them in one request, and dismisses the dialog on
 * success.
 */
package com.mt.app.spaces.activities.journal.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.controllers.JournalController
import com.mt.app.spaces.controllers.SettingsController
import com.mt.app.spaces.models.SelectModel
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.DropDownView
import com.mt.app.spaces.views.base.SwitchView

class JournalSettingsFragment : DialogFragment() {

    /**
     * Option models read from the arguments. After onCreateDialog this is never null, because an
     * empty list replaces a missing one, and createView relies on that with !!.
     */
    private var mTopPanelNotifies: ArrayList<SelectModel>? = null
    private var mProModeView: SwitchView? = null
    private var mChangeView: ButtonView? = null
    private var mCancelView: ButtonView? = null
    private var mTopPanelNotifyView: LinearLayout? = null
    /**
     * Read from the arguments before createView runs, so it sets the switch's starting state.
     * Later only a "pro" or "lite" reply from the switch callback changes it; any other reply
     * leaves it as it is.
     */
    var proMode = false

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)
        if (arguments != null) {
            mTopPanelNotifies = requireArguments().getParcelableArrayList("selects")
            proMode = requireArguments().getBoolean("pro_mode", false)
        }
        // With no arguments or no "selects" entry, the empty list means the loop in createView
        // adds no views and the !! cannot throw.
        if (mTopPanelNotifies == null) {
            mTopPanelNotifies = ArrayList()
        }
        val builder = AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
        val layoutInflater = LayoutInflater.from(activity)
        return builder.setView(createView(layoutInflater)).create()
    }

    fun createView(inflater: LayoutInflater): View {
        val view = inflater.inflate(R.layout.journal_settings_fragment, null, false)

        view.findViewById<SwitchView>(R.id.pro_mode).apply {
            // The switch is only turned on here; when proMode is false, the switch keeps whatever
            // state the layout gives it.
            if (proMode) {
                setState(true)
            }
            setSwitchListener { code ->
                SettingsController.journalProMode(code) {
                    if ("pro" == it) {
                        proMode = true
                    } else if ("lite" == it) {
                        proMode = false
                    }
                }
            }
        }.run {
            mProModeView = this
        }

        mTopPanelNotifyView = view.findViewById(R.id.top_panel_notify)
        // Each model builds its own view through display, and every view gets an 8dp top and
        // bottom margin inside the container.
        for (select in mTopPanelNotifies!!) {
            mTopPanelNotifyView?.addView(select.display(inflater.context), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, Toolkit.dpToPx(8), 0, Toolkit.dpToPx(8))
            })
        }

        view.findViewById<ButtonView>(R.id.change).apply {
            setTextColor(R.color.button_view)
            setOnClickListener {
                val params = ApiParams()
                params.put("CK", SpacesApp.instance.ck)
                // Only DropDownView children are read; other child types are skipped. For example,
                // drop-downs named a and b yield the params CK, a and b, each with that view's
                // current value.
                for (i in 0 until (mTopPanelNotifyView?.childCount ?: 0)) {
                    val v = mTopPanelNotifyView?.getChildAt(i).let { it as? DropDownView }
                    if (v != null) {
                        params.put(v.name, v.currentValue)
                    }
                }
                // Only a success callback is attached, so the dialog stays open if the request
                // does not succeed.
                ApiQuery.post(ApiQuery.getAction("api/journal"), "changeSettings", params)
                    .onSuccess { _, _ ->
                        SpacesApp.instance.showToast(SpacesApp.s(R.string.journal_settings_saved), Toast.LENGTH_SHORT)
                        dismiss()
                    }
                    .execute()
            }
        }.run {
            mChangeView = this
        }

        view.findViewById<ButtonView>(R.id.cancel).apply {
            setTextColor(R.color.button_view_gray)
            setOnClickListener { dismiss() }
        }.run {
            mCancelView = this
        }
        return view
    }

    /**
     * Clears the view references so the fragment does not keep them after its view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mProModeView = null
        mChangeView = null
        mCancelView = null
        mTopPanelNotifyView = null
    }

    companion object {
        fun setupAndShow() {
            JournalController.getSettings { proMode, selects ->
                if (SpacesApp.instance.currentActivity == null) {
                    return@getSettings
                }
                val fragment = JournalSettingsFragment().apply {
                    arguments = Bundle().apply {
                        putParcelableArrayList("selects", selects)
                        putBoolean("pro_mode", proMode)
                    }
                }
                // The class name serves as the fragment tag.
                fragment.show(
                    SpacesApp.instance.currentActivity!!.supportFragmentManager,
                    JournalSettingsFragment::class.java.name
                )
            }
        }
    }
}
