/*
 * A compound view that lets the user pick either a single year or a start and end year range
 * through NumberPicker dialogs. setModel fills the value lists from a YearsSelectorModel and picks
 * the mode: a non-empty years list means single mode, which hides the end-year controls. Button
 * clicks open showNumberPickerDialog, whose OK handler routes the picked value through
 * setStartYear or setEndYear. Those setters guard the range, update the button text and fire the
 * callbacks. getParams and getName then report the current state, and setError toggles an error
 * frame around the content.
 */
package com.mt.app.spaces.views.user.anketa

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.user.anketa.biography.YearsSelectorModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.base.ButtonView

class YearSelectorView @JvmOverloads constructor(
	context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

	private val allContainer: LinearLayout
	private val caption: TextView
	private val fromView: TextView
	private val toView: TextView
	private val startYearButton: ButtonView
	private val endYearButton: ButtonView
	private val errorView: TextView

	/**
	 * Year lists hold decimal strings built from model ints; a value of 0 means nothing chosen and
	 * is shown with the not-chosen label in the picker.
	 */
	private var yearsFrom = ArrayList<String>()
	private var yearsTo = ArrayList<String>()
	private var years = ArrayList<String>()
	private var startYear = 0
	private var endYear = 0
	private var fieldName = ""
	/**
	 * Picker positions of the last accepted values, used to reopen the wheel at the current
	 * choice.
	 */
	private var startYearIndex = 0
	private var endYearIndex = 0

	var onYearRangeChanged: ((startYear: Int, endYear: Int) -> Unit)? = null
	var onYearSelected: ((year: Int) -> Unit)? = null

	init {
		LayoutInflater.from(context).inflate(R.layout.year_selector_view, this, true)

		allContainer = findViewById(R.id.all)
		caption = findViewById(R.id.year_selector_caption)
		fromView = findViewById(R.id.from_view)
		toView = findViewById(R.id.to_view)

		startYearButton = findViewById<ButtonView>(R.id.start_year_button).apply {
			setTextColorUno(R.color.inactive)
			makeThin()
			setOnClickListener { showNumberPickerDialog(true) }
		}

		endYearButton = findViewById<ButtonView>(R.id.end_year_button).apply {
			setTextColorUno(R.color.inactive)
			makeThin()
			setOnClickListener { showNumberPickerDialog(false) }
		}

		errorView = findViewById(R.id.error)
	}

	/**
	 * Range mode reports the fixed "Year_from" key, the same key getParams uses for the start
	 * year.
	 */
	fun getName(): String = if (years.isNotEmpty()) fieldName else "Year_from"

	private fun showNumberPickerDialog(isStartYear: Boolean) {
		val title =
			SpacesApp.s(if (isStartYear) R.string.choose_start_year else R.string.choose_end_year)

		val builder = AlertDialog.Builder(
			context, R.style.Theme_Spaces_Dialog
		).setTitle(title)

		val dialogView = LayoutInflater.from(context).inflate(R.layout.year_picker_dialog, null)
		val numberPicker = dialogView.findViewById<NumberPicker>(R.id.year_picker)

		numberPicker.minValue = 0

		if (years.isNotEmpty()) {
			numberPicker.maxValue = years.size - 1
			// Заменяем "0" на локализованную строку "не выбрано"
			numberPicker.displayedValues = years.map {
				if (it.toInt() == 0) SpacesApp.s(R.string.not_chosen_thing) else it
			}.toTypedArray()
		} else {
			val valuesToUse = if (isStartYear) yearsFrom else yearsTo
			numberPicker.maxValue = valuesToUse.size - 1
			// Заменяем "0" на локализованную строку "не выбрано"
			numberPicker.displayedValues = valuesToUse.map {
				if (it.toInt() == 0) SpacesApp.s(R.string.not_chosen_thing) else it
			}.toTypedArray()
		}

		// In single mode both paths reuse startYearIndex; in range mode each button reopens the
		// wheel at its own saved position.
		numberPicker.value = if (isStartYear || years.isNotEmpty()) startYearIndex else endYearIndex
		numberPicker.wrapSelectorWheel = false

		builder.setView(dialogView).setPositiveButton(SpacesApp.s(R.string.ok)) { _, _ ->
			// Получаем позицию выбора в текущем пикере
			val pickerValue = numberPicker.value

			if (years.isNotEmpty()) {
				val selectedYear = years[pickerValue].toInt()
				setStartYear(selectedYear)
				// The index is stored only if the setter accepted the year. For example, with
				// endYear 2010, picking 2015 is rejected, and both startYear and the saved wheel
				// position stay unchanged.
				if (startYear == selectedYear) startYearIndex = pickerValue
			} else {
				if (isStartYear) {
					val selectedYear = yearsFrom[pickerValue].toInt()
					setStartYear(selectedYear)
					if (startYear == selectedYear) startYearIndex = pickerValue
				} else {
					val selectedYear = yearsTo[pickerValue].toInt()
					setEndYear(selectedYear)
					if (endYear == selectedYear) endYearIndex = pickerValue
				}
			}
		}.setNegativeButton(SpacesApp.s(R.string.cancel)) { dialog, _ -> dialog.dismiss() }.create()
			.show()
	}

	private fun setStartYear(year: Int) {
		// Accepted when the year does not exceed endYear or no end is set (0). With endYear 2010,
		// 2005 passes and 2012 is dropped without any callback; 0 always passes.
		if (year <= endYear || endYear == 0) {
			startYear = year
			startYearButton.text = if (year > 0) year.toString() else SpacesApp.s(R.string.not_chosen_thing)
			// onYearSelected fires for start and end choices alike, then onYearRangeChanged
			// receives the whole pair.
			onYearSelected?.invoke(year)
			onYearRangeChanged?.invoke(startYear, endYear)
		}
	}

	private fun setEndYear(year: Int) {
		// Mirror of setStartYear. With startYear 2005, both 2003 and 0 are rejected, so once a
		// start is set the end cannot be reset to 0 here.
		if (year >= startYear || startYear == 0) {
			endYear = year
			endYearButton.text = if (year > 0) year.toString() else SpacesApp.s(R.string.not_chosen_thing)
			onYearSelected?.invoke(year)
			onYearRangeChanged?.invoke(startYear, endYear)
		}
	}

	fun hasValidSelection(): Boolean {
		// 0 means unset, so this returns false until both ends are chosen, including in single
		// mode where endYear is not set by setModel.
		return startYear > 0 && endYear > 0 && startYear <= endYear
	}

	fun setModel(model: YearsSelectorModel) {
		caption.text = "${model.label}:"
		fieldName = model.name

		// Проверяем режим одиночный/диапазон
		val singleSelectionMode = model.years.isNotEmpty()

		if (singleSelectionMode) {
			// Одиночный выбор
			years.clear()
			years.addAll(model.years.map { it.value.toString() })

			// Скрываем элементы диапазона
			fromView.visibility = GONE
			endYearButton.visibility = GONE
			toView.visibility = GONE

			// Установка выбранного года
			for ((index, yearModel) in model.years.withIndex()) {
				if (yearModel.selected) {
					// The setStartYear guard still applies here, checked against whatever endYear
					// is currently stored.
					setStartYear(yearModel.value)
					startYearIndex = index
					break
				}
			}
		} else {
			// Режим диапазона
			yearsFrom.clear()
			yearsFrom.addAll(model.yearsFrom.map { it.value.toString() })

			yearsTo.clear()
			yearsTo.addAll(model.yearsTo.map { it.value.toString() })

			// Установка начального года
			for ((index, yearModel) in model.yearsFrom.withIndex()) {
				if (yearModel.selected) {
					setStartYear(yearModel.value)
					startYearIndex = index
					break
				}
			}

			// Установка конечного года
			for ((index, yearModel) in model.yearsTo.withIndex()) {
				if (yearModel.selected) {
					setEndYear(yearModel.value)
					endYearIndex = index
					break
				}
			}
		}

		// This only hides the view; a model with isHidden false does not make it visible again
		// here.
		if (model.isHidden) visibility = GONE
		if (model.error) setError(model.errorText) else setError(null)
	}

	fun getParams(): MutableMap<String, String> {
		return if (years.isNotEmpty()) {
			mutableMapOf(fieldName to startYear.toString())
		} else {
			// Unset ends are sent as "0", e.g. {"Year_from":"2005","Year_to":"0"}.
			mutableMapOf("Year_from" to startYear.toString(), "Year_to" to endYear.toString())
		}
	}

	fun setError(error: String?) {
		// TextUtils.isEmpty treats null and "" alike, so either one clears the error state.
		if (!TextUtils.isEmpty(error)) {
			errorView.text = error
			errorView.visibility = VISIBLE
			allContainer.background = SpacDrawableUtils.getAroundBackground(R.color.error_text2, R.color.error_background2)
			// The 8dp top padding applies only while the error frame is shown; the else branch
			// resets it to zero.
			allContainer.setPadding(0, Toolkit.dpToPx(8), 0, 0)
		} else {
			errorView.visibility = GONE
			allContainer.background = ColorDrawable(SpacesApp.c(R.color.transparent))
			allContainer.setPadding(0, 0, 0, 0)
		}
	}
}
