/*
 * The companion's setupAndShow fetches the form first. Its parsed SelectModel list, author id,
 * author type and name are passed through the fragment arguments, and the dialog is shown on the
 * current activity. onCreateDialog reads those arguments and builds an AlertDialog around the
 * inflated view, which holds one displayed view per select. save() walks those views back and
 * posts their name and value pairs. The dialog closes only after a successful save or a tap on
 * cancel.
 */
package com.mt.app.spaces.activities.lenta_subscribes.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.SelectModel
import com.mt.app.spaces.models.lenta.subscription.CommLentaSubscriptionModel
import com.mt.app.spaces.models.lenta.subscription.UserLentaSubscriptionModel
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.DropDownView

/**
 * What the feed takes from one author I follow: the server's choices (lenta/getSettingsForm),
 * one drop-down each, saved together with "Change" (lenta/updateSettings).
 */
class LentaSubscriptionSettingsFragment : DialogFragment() {
    /**
     * Comes only from the "selects" argument; an absent one gives an empty list.
     */
    private var mSelects: ArrayList<SelectModel> = ArrayList()
    private var mSelectsView: LinearLayout? = null
    /**
     * Long, because setupAndShow accepts any Number and stores it through toLong().
     */
    private var mAuthorId = 0L
    private var mAuthorType = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)
        arguments?.let {
            mSelects = it.getParcelableArrayList("selects") ?: ArrayList()
            mAuthorId = it.getLong("author_id")
            mAuthorType = it.getInt("author_type")
        }
        val builder = AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
        // The view is inflated with the activity's inflater and set as the dialog's whole content.
        return builder.setView(createView(LayoutInflater.from(activity))).create()
    }

    private fun createView(inflater: LayoutInflater): View {
        val view = inflater.inflate(R.layout.lenta_subscription_settings_fragment, null, false)
        view.findViewById<TextView>(R.id.title).text = arguments?.getString("name") ?: ""
        val selectsView = view.findViewById<LinearLayout>(R.id.selects)
        // Views are added in the server's order, each full width with 8 dp of margin above and
        // below.
        for (select in mSelects) {
            selectsView.addView(select.display(inflater.context), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, Toolkit.dpToPx(8), 0, Toolkit.dpToPx(8))
            })
        }
        // Kept only so save() can read the current values back.
        mSelectsView = selectsView

        view.findViewById<ButtonView>(R.id.change).apply {
            setTextColor(R.color.button_view)
            setOnClickListener { save() }
        }
        view.findViewById<ButtonView>(R.id.cancel).apply {
            setTextColor(R.color.button_view_gray)
            setOnClickListener { dismiss() }
        }
        return view
    }

    private fun save() {
        val params = ApiParams()
        params.put("CK", SpacesApp.instance.ck)
        params.put("Author_id", mAuthorId)
        params.put("Author_type", mAuthorType)
        // Only DropDownView children add parameters; any other child is skipped. With the view
        // already destroyed the loop runs zero times, so only CK and the author pair go.
        for (i in 0 until (mSelectsView?.childCount ?: 0)) {
            val v = mSelectsView?.getChildAt(i) as? DropDownView ?: continue
            params.put(v.name, v.currentValue)
        }
        ApiQuery.post(ApiQuery.getAction("api/lenta"), "updateSettings", params)
            .onSuccess { _, _ ->
                SpacesApp.instance.showToast(SpacesApp.s(R.string.settings_saved), Toast.LENGTH_SHORT)
                // Closes only on success. A failure shows the server's code string and leaves the
                // dialog open for another try.
                dismiss()
            }
            .onFailure { _, response ->
                if (response != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
            }
            .execute()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropped with the view, so the dialog does not hold a layout that is gone.
        mSelectsView = null
    }

    companion object {
        @JvmStatic
        fun setupAndShow(model: CommLentaSubscriptionModel) {
            setupAndShow(model.authorType, model.authorId, model.name)
        }

        @JvmStatic
        fun setupAndShow(model: UserLentaSubscriptionModel) {
            setupAndShow(model.authorType, model.authorId, model.name)
        }

        /**
         * The form request carries no CK. The dialog is created only after it succeeds, so a
         * failure shows a toast and no dialog.
         */
        private fun setupAndShow(authorType: Int, authorId: Number, name: String?) {
            val params = ApiParams()
            params.put("Author_id", authorId)
            params.put("Author_type", authorType)
            ApiQuery.post(ApiQuery.getAction("api/lenta"), "getSettingsForm", params)
                .onSuccess { _, response ->
                    val selects = ArrayList<SelectModel>()
                    val list = response.optJSONArray("selects")
                    // A missing "selects" array yields a dialog with just the title and buttons.
                    for (i in 0 until (list?.length() ?: 0)) {
                        selects.add(SelectModel().apply { setAttributes(list!!.getJSONObject(i)) })
                    }
                    SpacesApp.runUI {
                        // If no activity is current when the response arrives, the form is dropped
                        // and nothing is shown.
                        val activity = SpacesApp.instance.currentActivity ?: return@runUI
                        LentaSubscriptionSettingsFragment().apply {
                            arguments = Bundle().apply {
                                putParcelableArrayList("selects", selects)
                                putLong("author_id", authorId.toLong())
                                putInt("author_type", authorType)
                                putString("name", name)
                            }
                        }.show(activity.supportFragmentManager, LentaSubscriptionSettingsFragment::class.java.name)
                    }
                }
                .onFailure { _, response ->
                    if (response != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
                }
                .execute()
        }
    }
}
