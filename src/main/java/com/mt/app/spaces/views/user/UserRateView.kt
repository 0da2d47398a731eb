/*
 * Shows a user's rate level and, only for the owner, a karma progress bar with a "current / next"
 * caption. The constructor inflates and caches the views, setModel fills them and may be called
 * again for another model, and tapping the whole block opens the model's rate URL.
 */
package com.mt.app.spaces.views.user

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.mt.app.spaces.R
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.models.user.UserRateModel

@SuppressLint("ViewConstructor")
class UserRateView(context: Context) : FrameLayout(context) {
    private val allContainer: FrameLayout
    private val rateLevelView: TextView
    private val rateCaption: TextView
    private val progressBar: ProgressBar
    private val rateBarContainer: FrameLayout

    init {

        LayoutInflater.from(context).inflate(R.layout.user_rate_view, this, true)
        allContainer = findViewById(R.id.all)
        rateLevelView = findViewById(R.id.rate_level)
        rateCaption = findViewById(R.id.rate_caption)
        progressBar = findViewById<ProgressBar>(R.id.rate_progress).apply {
            // Fixing max at 100 means karmaProgress is read as a value from 0 to 100.
            max = 100
        }
        rateBarContainer = findViewById(R.id.rate_bar_container)

    }

    fun setModel(model: UserRateModel) {
        rateLevelView.text = model.rateLevel.toString()
        if (model.owner) {
            progressBar.progress = model.karmaProgress
            rateCaption.text = "${model.karmaCurrent} / ${model.karmaNext}"
            rateBarContainer.visibility = View.VISIBLE
        } else
            rateBarContainer.visibility = View.GONE
        // A tap does nothing while rateURL is null or empty.
        allContainer.setOnClickListener {
            if (!TextUtils.isEmpty(model.rateURL)) {
                MainActivity.redirectOnClick(it, model.rateURL!!)
            }
        }
    }


}
