/*
 * Holds a profile section's list of labeled fields and builds its view in code, with no separate
 * view class. display() lays the fields out in a two-column GridLayout, one field per row, where
 * each value is a wrapped row of links, a single link, or plain text. pack() writes the field
 * count and then each field. unpack() reads that many entries back as LabeledTextModel, so every
 * field in the stream must be of that type and no class name is stored per entry.
 */
package com.mt.app.spaces.models.user.anketa

import android.content.Context
import android.os.Parcelable
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.GridLayout
import android.widget.TextView

import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.LabeledTextModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

import java.util.ArrayList

class AnketaSectionParamsModel : BaseModel() {

    object Contract: BaseModel.Contract() {
        const val FIELDS = "fields"
    }

    @ModelField(json = Contract.FIELDS) var fields = ArrayList<LabeledTextModel>()

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    // Two-column grid: label on the left, value on the right; unlabeled values span both columns
    override fun display(context: Context): View {
        val gridView: GridLayout = GridLayout(context)
        gridView.setBackground(SpacesApp.d(R.drawable.button_view_state))
        val padding = Toolkit.dpToPx(8)
        gridView.setPadding(padding, padding, padding, padding)
        gridView.columnCount = 2
        // Cells use GridLayout.UNDEFINED, so the grid places them itself: a labeled field fills
        // two cells, and an unlabeled one fills a single cell spanning both columns, which keeps
        // one field per row.
        gridView.rowCount = fields.size
        var rowPosition = 0
        for (e in fields) {
            if (!TextUtils.isEmpty(e.label)) {
                val nameView: TextView = TextView(context)
                nameView.text = e.label + ":"
                nameView.setTextColor(SpacesApp.c(R.color.inactive))
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
                val nameLayoutParams = GridLayout.LayoutParams(
                        GridLayout.spec(GridLayout.UNDEFINED),
                        GridLayout.spec(GridLayout.UNDEFINED, 0.4f))
                // Width 0 with weight 0.4 here and 0.6 on the value lets the grid split the row
                // 40/60 between label and value, instead of sizing each to its text.
                nameLayoutParams.width = 0
                // Every row except the last gets a 6dp bottom gap; with three fields, rows 0 and 1
                // have it and row 2 does not.
                if (rowPosition != fields.size - 1) nameLayoutParams.setMargins(0, 0, 0, Toolkit.dpToPx(6))
                nameView.layoutParams = nameLayoutParams
                gridView.addView(nameView)
            }

            // The value form is chosen in this order: the textModels list if it has items, then a
            // single textModel, then the field's own plain text.
            val valueView: View = if (e.textModels.isNotEmpty()) {
                val flexboxLayout: FlexboxLayout = FlexboxLayout(context)
                flexboxLayout.flexWrap = FlexWrap.WRAP
                var modelPosition = 0
                for (textModel in e.textModels) {
                    val textView: TextView = TextView(context)
                    // Every item except the last gets a trailing comma, so "a", "b", "c" become
                    // "a, ", "b, " and "c"; FlexWrap.WRAP moves items that do not fit to the next
                    // line.
                    textView.text = textModel.getText() + if (modelPosition == e.textModels.size - 1) "" else ", "
                    textView.setTextColor(SpacesApp.c(R.color.link))
                    // Tapping an item opens that item's own URL through
                    // MainActivity.redirectOnClick.
                    textView.setOnClickListener { view ->
                        MainActivity.redirectOnClick(view, textModel.uRL!!)
                    }
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
                    flexboxLayout.addView(textView)
                    modelPosition++
                }
                flexboxLayout
            } else {
                val textView: TextView = TextView(context)
                if (e.textModel != null) {
                    textView.text = e.textModel!!.getText()
                    textView.setTextColor(SpacesApp.c(R.color.link))
                    textView.setOnClickListener { view ->
                        MainActivity.redirectOnClick(view, e.textModel!!.uRL!!)
                    }
                } else {
                    // Plain text is black and has no click handler, unlike the two link forms
                    // above.
                    textView.text = e.getText()
                    textView.setTextColor(SpacesApp.c(R.color.colorBlack))
                }
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
                textView
            }
            val valueLayoutParams = GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED, 0.6f))

            if (TextUtils.isEmpty(e.label)) {
                // Replacing the column spec with a span of 2 drops the 0.6 weight, so an unlabeled
                // value takes the full row width.
                valueLayoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2)
                if (rowPosition == fields.size - 1) valueLayoutParams.setMargins(0, 0, 0, 0)
                else valueLayoutParams.setMargins(0, 0, 0, Toolkit.dpToPx(6))
            } else {
                valueLayoutParams.width = 0
                // The 8dp left margin separates the value from its label.
                if (rowPosition == fields.size - 1) valueLayoutParams.setMargins(Toolkit.dpToPx(8), 0, 0, 0)
                else valueLayoutParams.setMargins(Toolkit.dpToPx(8), 0, 0, Toolkit.dpToPx(6))
            }
            gridView.addView(valueView, valueLayoutParams)
            rowPosition++
        }
        return gridView
    }

    override fun init() {
        super.init()
        fields = ArrayList<LabeledTextModel>();
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): AnketaSectionParamsModel {
        super.pack(stream, constructor)
        stream.writeInt32(fields.size)
        for (e in fields) {
            e.pack(stream)
        }
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): AnketaSectionParamsModel {
        super.unpack(stream, readConstructor, exception)
        val len: Int = stream.readInt32(exception)
        for (i in 0 until len) {
            // Each field is read with readConstructor true, as section widgets are, and is
            // appended after any fields already in the list.
            fields.add(LabeledTextModel().unpack(stream, true, exception))
        }
        return this
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel?> = PJModel.parcelableCreator<AnketaSectionParamsModel>()
    }
}
