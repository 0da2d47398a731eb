/*
 * Shows how complete the user's profile is, as a percentage text and a progress bar, and hides the
 * whole block once the profile is complete. setModel updates the text, the bar and the container's
 * visibility together.
 */
package com.mt.app.spaces.views.user.anketa

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.user.anketa.ProgressAnketaModel

class ProgressAnketaView @JvmOverloads constructor(context: Context) : LinearLayout(context) {

    private val progressBar: ProgressBar
    private val percentView: TextView
    private val allContainer: LinearLayout

    init {
        LayoutInflater.from(context).inflate(R.layout.progress_anketa_view, this, true)
        // With max fixed at 100, the model's progress maps straight onto the bar. For example, a
        // progress of 40 fills 40 percent of it.
        progressBar = findViewById<ProgressBar>(R.id.progress).apply { max = 100 }
        allContainer = findViewById(R.id.all)
        percentView = findViewById(R.id.percent)
    }

    fun setModel(model: ProgressAnketaModel) {
        // Any value below 100 shows the block. For progress 75, the text is formatted with 75 and
        // the bar is set to 75. At 100 or more the block is hidden, and the old text and bar are
        // left unchanged.
        if (model.progress < 100) {
            percentView.text = SpacesApp.s(R.string.percentage, model.progress)
            progressBar.progress = model.progress
            allContainer.visibility = View.VISIBLE
        } else {
            allContainer.visibility = View.GONE
        }
    }
}
