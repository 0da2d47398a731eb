/*
 * Shows a labelled button with a date and opens a date dialog when it is clicked, storing the
 * picked day, month and year for form parameters. setModel seeds the fields from a model with a
 * 1-based month. onDateSet, called by the dialog or its reset button, stores a 0-based month, and
 * `params` converts it back to 1-based. A year of 0 marks the "not specified" state on the button.
 */
package com.mt.app.spaces.views.base

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.DatePickerModel
import java.util.Calendar

class DatePicker : LinearLayout, OnDateSetListener {
    private var day = 0
    /**
     * Zero-based, as DatePickerDialog reports it; the dialog's reset sets it to -1.
     */
    private var month = 0
    /**
     * Zero means no date is chosen.
     */
    private var year = 0
    private val pickerCaption: TextView
    private val pickerButton: ButtonView

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.date_picker, this, true)
        pickerCaption = findViewById(R.id.picker_caption)
        pickerButton = findViewById(R.id.picker_button)
        pickerButton.setTextColorUno(R.color.link)
        pickerButton.showArrowDown()
        pickerButton.makeThin(true)
        // With no current activity the click does nothing.
        pickerButton.setOnClickListener {
            val currentActivity = SpacesApp.instance.currentActivity
            currentActivity?.also {
                val newFragment: DialogFragment = DatePickerFragment(this)
                newFragment.show(currentActivity.supportFragmentManager, "datePicker")
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.date_picker, this, true)
        pickerCaption = findViewById(R.id.picker_caption)
        pickerButton = findViewById(R.id.picker_button)
        pickerButton.setTextColorUno(R.color.link)
        pickerButton.showArrowDown()
        pickerButton.makeThin(true)
        pickerButton.setOnClickListener {
            val currentActivity = SpacesApp.instance.currentActivity
            currentActivity?.also {
                val newFragment: DialogFragment = DatePickerFragment(this)
                newFragment.show(currentActivity.supportFragmentManager, "datePicker")
            }
        }
    }

    /**
     * For example, a model month of 3 is stored as 2 and sent as "3". After a reset, day 0, month
     * -1 and year 0 are all sent as "0".
     */
    val params: Map<String, String>
        get() {
            val params = hashMapOf<String, String>()
            params["Day"] = day.toString()
            params["Month"] = Integer.toString(month + 1)
            params["Year"] = Integer.toString(year)
            return params
        }

    /**
     * Both a real pick and the reset button come here; the reset passes null, 0, -1, 0.
     */
    override fun onDateSet(view: android.widget.DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        if (year == 0) {
            pickerButton.setText(SpacesApp.s(R.string.not_specified_fem))
        } else {
            // The month is handed to Toolkit.peopleDate zero-based, the same way setModel does
            // after subtracting one.
            pickerButton.setText(Toolkit.peopleDate(year, month, dayOfMonth))
        }
        day = dayOfMonth
        this.month = month
        this.year = year
    }

    /**
     * The model's month is 1-based and is converted to the 0-based form that onDateSet also
     * stores.
     */
    fun setModel(model: DatePickerModel) {
        val yearDate = model.currentYear
        pickerCaption.text = model.caption + ":"
        if (yearDate == 0) {
            pickerButton.setText(SpacesApp.s(R.string.not_specified_fem))
        } else {
            pickerButton.setText(Toolkit.peopleDate(yearDate, model.currentMonth - 1, model.currentDay))
        }
        day = model.currentDay
        month = model.currentMonth - 1
        year = yearDate
    }

    @SuppressLint("ValidFragment")
    class DatePickerFragment(val listener: OnDateSetListener? = null) : DialogFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Recreated by the system (a rotation, a restored process), the dialog has lost its
            // listener, held in fields: it closes, and the user opens it again.
            if (savedInstanceState != null) {
                showsDialog = false
                dismiss()
            }
        }

        /**
         * The fragment is given no date, so the dialog always opens at this computed date rather
         * than at the date the view currently holds.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Default to today's date eighteen years ago
            val c = Calendar.getInstance()
            val year = c[Calendar.YEAR] - 18
            val month = c[Calendar.MONTH]
            val day = c[Calendar.DAY_OF_MONTH]

            // Create a new instance of DatePickerDialog and return it
            val dpd = DatePickerDialog(requireContext(), listener, year, month, day)

            // The neutral button reports year 0, which the listener shows as "not specified" and
            // sends as zeros.
            dpd.setButton(DatePickerDialog.BUTTON_NEUTRAL, SpacesApp.s(R.string.to_reset)) { dialog, _ ->
                listener?.onDateSet(null, 0, -1, 0)
                dialog.dismiss()
            }
            return dpd
        }
    }
}
