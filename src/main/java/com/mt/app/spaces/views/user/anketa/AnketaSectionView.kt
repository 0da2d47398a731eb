/*
 * Renders one profile section: a title, with an edit icon when the model asks for editing, and
 * below it a list of views built from the model's widgets. Tapping the icon opens the edit screen
 * for the section's type. Each setModel call rebuilds the widget list, so the same view can be
 * bound to another model.
 */
package com.mt.app.spaces.views.user.anketa

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.anketa.fragments.AnketaEditFragment
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.LabelModel
import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.models.user.anketa.AnketaSectionModel
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.index.MainPageTitleView

class AnketaSectionView @JvmOverloads constructor(context: Context) : LinearLayout(context) {
    private val titleView: MainPageTitleView
    private val sectionWidgetsContainer: LinearLayout

    init {
        LayoutInflater.from(context).inflate(R.layout.anketa_section_view, this, true)
        titleView = findViewById(R.id.section_title)
        sectionWidgetsContainer = findViewById(R.id.section_widgets)
    }

    fun setModel(model: AnketaSectionModel) {
        if (model.needEdit) {
            titleView.setup(model.title, SpacesApp.d(R.drawable.ic_edit)) {
                // The title is disabled while the editor is opened. The callback passed to
                // setupAndShow turns it back on through enableButton.
                titleView.isEnabled = false
                AnketaEditFragment.setupAndShow(model.type) {
                    titleView.enableButton()
                }
            }
        } else {
            titleView.setup(model.title, null)
        }

        // Clearing first keeps views from an earlier setModel call from piling up when the view is
        // bound again.
        sectionWidgetsContainer.removeAllViews()

        model.widgets.forEach {
            // Null entries are skipped. return@forEach only moves on to the next widget; it does
            // not leave setModel.
            if (it == null) return@forEach
            when (it) {
                is LinkModel -> {
                    // A link becomes a ButtonView with a plus icon and the link's text.
                    val view = ButtonView(context, R.drawable.ic_plus, it.getText(), true)
                    view.setTextColor(R.color.button_view)
                    sectionWidgetsContainer.addView(view)
                }
                is LabelModel -> {
                    // A label becomes a horizontal row built in code. It holds a 56dp square icon
                    // with 10dp padding on every side, which leaves 36dp for the drawable,
                    // followed by the label text at the main text size.
                    val wrapper = LinearLayout(context).apply {
                        orientation = HORIZONTAL
                        background = SpacesApp.d(R.drawable.button_view_state)
                        addView(AppCompatImageView(context).apply {
                            setImageDrawable(it.standardIcon)
                            val p = Toolkit.dpToPx(10)
                            setPadding(p, p, p, p)
                            layoutParams = LayoutParams(Toolkit.dpToPx(56), Toolkit.dpToPx(56))
                        })
                        addView(TextView(context).apply {
                            text = it.text
                            setPadding(0, Toolkit.dpToPx(5), Toolkit.dpToPx(10), Toolkit.dpToPx(10))
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
                        })
                    }
                    sectionWidgetsContainer.addView(wrapper)
                }
                else -> {
                    // Any other widget type builds its own view. A null result adds nothing to the
                    // container.
                    val view = it.display(context)
                    if (view != null) sectionWidgetsContainer.addView(view)
                }
            }
        }
    }

}
