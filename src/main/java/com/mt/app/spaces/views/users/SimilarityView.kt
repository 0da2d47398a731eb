/*
 * Renders a similarity summary: a percentage label with a progress bar, a grid of explanation
 * rows, optional extra text and a click target. setModel clears the grid first, so it can run
 * repeatedly with new models. Each explanation adds a label cell weighted 0.35 and a value cell
 * weighted 0.65. The value cell is either one text joining the string values or a horizontal row
 * of the views that each value's display method builds.
 */
package com.mt.app.spaces.views.users

import android.content.Context
import android.view.LayoutInflater
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.plusAssign
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.primitive.StringModel
import com.mt.app.spaces.models.users.SimilarityModel

class SimilarityView(context: Context) : ConstraintLayout(context) {
    private val totalSimilarity: TextView
    private val similarityBar: ProgressBar
    private val explainContainer: GridLayout
    private val moreSimilarity: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.similarity_view, this, true)
        totalSimilarity = findViewById(R.id.total_similarity)
        similarityBar = (findViewById<ProgressBar>(R.id.similarity_bar)).apply {
            // With max fixed at 100, model.similarity reads as a percentage, so a value of 42
            // fills 42% of the bar.
            max = 100
        }
        explainContainer = findViewById(R.id.explain_container)
        moreSimilarity = findViewById(R.id.more_similarity)
    }

    fun setModel(model: SimilarityModel) {
        totalSimilarity.text = SpacesApp.s(R.string.total_similarity, model.similarity)
        similarityBar.progress = model.similarity
        // Without this, rows from earlier setModel calls would pile up in the grid.
        explainContainer.removeAllViews()
        model.explains.forEach { explain->
            explainContainer += TextView(context).apply {
                text = explain.name + ":"
                setTextColor(SpacesApp.c(R.color.inactive))
                layoutParams = GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(
                        GridLayout.UNDEFINED,
                        GridLayout.FILL,
                        0.35f
                    )
                ).apply {
                    setMargins(Toolkit.dpToPx(12), 0, Toolkit.dpToPx(12), 0)
                }
            }
            // Strings are joined with no separator, so the values "a" and "b" give "ab".
            var joinedValues = ""
            var hasStringValues = false

            explain.values.forEach {
                // If even one value is a StringModel, the early return below drops every
                // non-string value in this explanation from display.
                if (it is StringModel) {
                    joinedValues = joinedValues+it.value
                    hasStringValues = true
                }
            }
            // Plain string values are shown as a single text; otherwise each value renders its own view
            if (hasStringValues) {
                explainContainer +=
                    TextView(context).apply {
                        text = joinedValues
                        setTextColor(SpacesApp.c(R.color.blue_button))
                        layoutParams = GridLayout.LayoutParams(
                            GridLayout.spec(GridLayout.UNDEFINED),
                            GridLayout.spec(
                                GridLayout.UNDEFINED,
                                GridLayout.FILL,
                                0.65f
                            )
                        )
                    }
                // Works like continue: it moves on to the next explanation and skips the
                // view-based branch.
                return@forEach
            }

            explainContainer += LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(
                        GridLayout.UNDEFINED,
                        GridLayout.FILL,
                        0.65f
                    )
                )

                explain.values.forEach {
                    // A null value, or a display call that returns null, adds nothing. Every view
                    // that is added gets a 4dp gap on its right.
                    it?.display(context)?.let {view ->
                        addView(view, LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                            setMargins(0,0,Toolkit.dpToPx(4),0)
                        })
                    }
                }
            }
        }

        // isBlank also covers whitespace-only text, and GONE takes the view out of the layout so
        // it leaves no gap.
        if (model.moreExplainStr.isBlank()) {
            moreSimilarity.visibility = GONE
        }
        else {
            moreSimilarity.text = model.moreExplainStr
            moreSimilarity.visibility = VISIBLE
        }

        // Each call replaces the listener with one bound to this model's explainURL.
        setOnClickListener {
            MainActivity.redirectOnClick(it, model.explainURL)
        }
    }
}
