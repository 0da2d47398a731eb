/*
 * Shows a dialog of six checkboxes that choose which sync statuses are shown, and saves the choice
 * as a bit mask under "sync_filters" in shared preferences. setupAndShow creates the fragment on
 * the current activity and attaches the change callback. onCreateDialog wraps createView in an
 * AlertDialog. createView reads the saved mask to pre-check the boxes. On confirm it writes the
 * new mask, reports whether any filter is off, and notifies SyncContactsController.
 */
package com.mt.app.spaces.activities.sync

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.controllers.SyncContactsController
import com.mt.app.spaces.models.CheckBoxModel
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.CheckBoxGroupView
import com.mt.app.spaces.views.index.MainPageTitleView

class SyncFiltersFragment: DialogFragment() {

    private var filtersGroup: CheckBoxGroupView? = null
    private var onChange: ((Boolean) -> Unit)? = null

    /**
     * Keys must cover every index 0 to 5 that createView looks up, or the !! there throws.
     */
    private val FILTER_TITLES: Map<Int, String> = hashMapOf(
        FILTERS.WAIT to SpacesApp.s(R.string.sync_status_all_wait),
        FILTERS.MY_DECLINED to SpacesApp.s(R.string.sync_status_i_decline),
        FILTERS.FRIEND_DECLINED to SpacesApp.s(R.string.sync_status_friend_decline),
        FILTERS.MY_ACCEPTED to SpacesApp.s(R.string.sync_status_i_wait),
        FILTERS.FRIEND_ACCEPTED to SpacesApp.s(R.string.sync_status_friend_wait),
        FILTERS.FULL_ACCEPTED to SpacesApp.s(R.string.sync_status_accepted)
    )

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)
        val dialogBuilder = AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
        val inflater = layoutInflater
        val dialogView = createView(inflater)
        dialogBuilder.setView(dialogView)
        return dialogBuilder.create()
    }

    fun createView(inflater: LayoutInflater): View {
        val view = inflater.inflate(R.layout.sync_filters_fragment, null, false)

        val filtersTitle = view.findViewById<MainPageTitleView>(R.id.filters_title)
        filtersTitle.setup(SpacesApp.s(R.string.filters), null)

        val filters = view.findViewById<CheckBoxGroupView>(R.id.filters)

        // A missing key falls back to Int.MAX_VALUE, whose low six bits are all set, so every box
        // starts checked.
        val oldFiltersValue = SpacesApp.instance.sharedPreferences.getInt("sync_filters", Int.MAX_VALUE)
        // For example, a saved mask of 5 (binary 101) checks WAIT and FRIEND_DECLINED only.
        val options = arrayListOf(0, 1, 2, 3, 4, 5).map { filter ->
            val label = FILTER_TITLES[filter]!!
            // each filter is stored as its own bit in the saved flags
            val selected = (1.shl(filter).and(oldFiltersValue)).let { it > 0 }
            CheckBoxModel.newCheckBox(label, filter, selected)
        }.toList()
        filters.setOptions(options)
        filtersGroup = filters

        val yesBtn = view.findViewById<ButtonView>(R.id.yes_button)
        yesBtn.setTextColor(R.color.button_view)
        yesBtn.setOnClickListener {
            val oldFiltersValue = SpacesApp.instance.sharedPreferences.getInt("sync_filters", Int.MAX_VALUE)
            // The group gets the previously saved mask as well as its own state. When this yields
            // null, nothing is saved and the dialog stays open.
            val newFiltersValue = filtersGroup?.getValueAsFlags(oldFiltersValue)
            if (newFiltersValue != null) {
                val editor = SpacesApp.instance.sharedPreferences.edit()
                editor.putInt("sync_filters", newFiltersValue)
                // commit writes synchronously, so the value is stored before the callback and the
                // controller notification run.
                editor.commit()
                onChange?.let {
                    // Only bits 0 to 5 count. For example, 61 & 63 = 61, which is not 63, so the
                    // callback gets true because WAIT is off.
                    val newValueIsNotAllFilters = newFiltersValue.and(ALL_FILTERS_VALUE) != ALL_FILTERS_VALUE
                    it.invoke(newValueIsNotAllFilters)
                }
                SyncContactsController.notifyDataSetChanged()
                dismiss()
            }
        }

        val noBtn = view.findViewById<ButtonView>(R.id.no_button)
        noBtn.setTextColor(R.color.button_view_gray)
        noBtn.setOnClickListener {
            dismiss()
        }

        return view
    }

    object FILTERS {
        const val WAIT = 0
        const val MY_DECLINED = 1
        const val FRIEND_DECLINED = 2
        const val MY_ACCEPTED = 3
        const val FRIEND_ACCEPTED = 4
        const val FULL_ACCEPTED = 5
    }

    companion object {
        /**
         * 1 + 2 + 4 + 8 + 16 + 32 = 63, the mask with all six filters on.
         */
        val ALL_FILTERS_VALUE = arrayListOf(0, 1, 2, 3, 4, 5).sumBy { 1.shl(it) }

        /**
         * With no current activity nothing is shown and onOpen is not called.
         */
        fun setupAndShow(onOpen: (() -> Unit)? = null, onChange: ((Boolean) -> Unit)? = null) {
            val ac = SpacesApp.instance.currentActivity
            if (ac != null) {
                val f = SyncFiltersFragment()
                f.onChange = onChange
                f.show(ac.supportFragmentManager, SyncFiltersFragment::class.java.name)
                onOpen?.invoke()
            }
        }
    }
}
