/*
 * A dialog for choosing a color in three ways: a fixed palette of swatches, a spectrum view and a
 * hex text field. Each of these calls updateColor, which repaints the preview field and pushes the
 * color into the other inputs, using its flag to skip the input that made the change. The dialog
 * reads a type from its arguments and uses it to pick its title. The paste button returns the type
 * and the spectrum's color to the parent fragment manager as a "chooseColor" result, then closes
 * the dialog. setupAndShow creates the arguments and shows the dialog on the app's current
 * activity.
 */
package com.mt.app.spaces.fragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.palette.SpectrumPalette
import com.mt.app.spaces.views.FormatPanelView
import com.mt.app.spaces.views.base.ButtonView

import java.util.Locale

import net.margaritov.preference.colorpicker.ColorPickerView

class ColorPickerFragment : DialogFragment(), TextWatcher {

	private var colorPickerSpectrum: ColorPickerView? = null
	private var colorPickerPalette: SpectrumPalette? = null
	private var colorField: TextView? = null
	private var editColor: EditText? = null

	private var type: Int = 0
	private var pasteButton: ButtonView? = null

	// "#RRGGBB", the alpha byte is dropped
	private fun colorIntToStr(color: Int): String =
			"#" + String.format(Locale.ROOT, "%06X", color and 0xFFFFFF)

	private fun updateColor(
			color: Int,
			fromSpectrum: Boolean = false,
			fromPalette: Boolean = false,
			fromEdit: Boolean = false
	) {
		// Passing the color through this string drops its alpha, so the preview and the spectrum
		// only ever get opaque colors.
		val colorStr = colorIntToStr(color)
		colorField?.background = ColorDrawable(Color.parseColor(colorStr))
		if (!fromSpectrum) {
			// The false argument keeps the spectrum from calling back into its own listener.
			colorPickerSpectrum?.setColor(Color.parseColor(colorStr), false)
		}
		if (!fromPalette) {
			// A color that came from somewhere else may not be one of the swatches, so the
			// palette's checked state is cleared.
			colorPickerPalette?.resetChecked()
		}
		if (!fromEdit) {
			// setText fires afterTextChanged, which calls updateColor again with fromEdit set, so
			// the text is not written a second time and the loop stops there.
			editColor?.setText(colorStr)
		}
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
		if (arguments == null) {
			dismiss()
		}
		// If no type is passed, the TEXT type is used. The title lookup below fails with !! when
		// the type has no entry.
		type = requireArguments().getInt("type", FormatPanelView.COLOR_TYPE.TEXT)
		val builder = AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
		val inflater = LayoutInflater.from(activity)
		return builder.setView(createView(inflater, savedInstanceState)).setTitle(FormatPanelView.COLOR_TAG_TO_TITLE[type]!!).create()
	}

	override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

	override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

	override fun afterTextChanged(s: Editable) {
		if (s.isNotEmpty()) {
			// parseColor throws on partial input such as "#12" while the user is still typing.
			// Such input is ignored, so only a full, valid color changes the other inputs.
			try {
				updateColor(
						color = Color.parseColor(s.toString()),
						fromEdit = true
				)
			} catch (_: IllegalArgumentException) {
			}
		}
	}

	fun createView(
			inflater: LayoutInflater,
			savedInstanceState: Bundle?
	): View {
		val view = inflater.inflate(R.layout.color_picker_fragment, null, false)

		view.findViewById<SpectrumPalette>(R.id.color_picker_palette)
				.apply {
					setColors(
							"#FF90CAF9 #FF80DEEA #FFA5D6A7 #FFFFF59D #FFFFCC80 #FFFFAB91 #FFCE93D8 #FF2196F3 #FF00BCD4 #FF4CAF50 #FFFFEB3B #FFFF9800 #FFF44336 #FF9C27B0 #FF1565C0 #FF00838F #FF2E7D32 #FFF9A825 #FFEF6C00 #FFC62828 #FF6A1B9A #FFECF0F1 #FFCFD8DC #FFB0BEC5 #FF97A6B0 #FF546E7A #FF44565E #FF3A474C"
									.split(" ")
									.map { color -> Color.parseColor(color) }
									.toIntArray()
					)
					setOutlineWidth(Toolkit.dpToPx(1))
					setOnColorSelectedListener { color ->
						updateColor(
								color = color,
								fromPalette = true
						)
					}
					colorPickerPalette = this
				}

		colorField = view.findViewById(R.id.color_field)
		editColor = view.findViewById<EditText>(R.id.color_edit).apply {
			addTextChangedListener(this@ColorPickerFragment)
		}

		// The spectrum has not been looked up yet, so this call fills only the preview, the
		// palette and the text field. That is why the spectrum is given the default color by hand
		// below.
		updateColor(SpacesApp.c(R.color.format_panel_default_color))

		view.findViewById<ColorPickerView>(R.id.color_picker_spectrum)
				.apply {
					setColor(SpacesApp.c(R.color.format_panel_default_color), false)
					setOnColorChangedListener { color ->
						updateColor(
								color = color,
								fromSpectrum = true
						)
					}
					colorPickerSpectrum = this
				}

		pasteButton = view.findViewById<ButtonView>(R.id.paste).apply {
			setTextColor(R.color.grey_to_black)
			setOnClickListener {
				parentFragmentManager.setFragmentResult(
					"chooseColor",
					Bundle().apply {
						putInt(
							"type",
							this@ColorPickerFragment.type
						)
						// Every path through updateColor leaves the spectrum holding the latest
						// color, so it is the one that gets read here.
						putString(
							"color",
							colorIntToStr(colorPickerSpectrum!!.color)
						)
					}
				)
				dismiss()
			}
		}

		return view
	}

	companion object {

		@JvmStatic
		fun setupAndShow(type: Int) {
			ColorPickerFragment().apply {
				arguments = Bundle().apply {
					putInt("type", type)
				}
				// This needs a current activity, or the !! throws.
				show(SpacesApp.instance.currentActivity!!.supportFragmentManager, ColorPickerFragment::class.java.name)
			}
		}
	}
}
