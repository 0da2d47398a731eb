/*
 * Builds a biography section in which each item in the model produces its own view, stacked in
 * list order. An add button appears only when the model carries an add link, and pressing it opens
 * the edit screen for the model's section.
 */
package com.mt.app.spaces.views.user.anketa.biography

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import com.mt.app.spaces.R
import com.mt.app.spaces.activities.anketa.fragments.AnketaEditFragment
import com.mt.app.spaces.models.user.anketa.biography.BiographyListModel
import com.mt.app.spaces.views.base.ButtonView

class BiographyListView(context: Context): LinearLayout(context) {
    private val itemsContainer: LinearLayout
    private val addButton: ButtonView

    init {
        LayoutInflater.from(context).inflate(R.layout.biography_list_view, this, true)

        itemsContainer = findViewById(R.id.items)

        val button = findViewById<ButtonView>(R.id.add)
        button.setTextColor(R.color.button_view)
        addButton = button
    }

    fun setModel(model: BiographyListModel) {
        // Removing the old children first lets setModel be called again without duplicating rows.
        itemsContainer.removeAllViews()
        model.items.forEach {
            itemsContainer.addView(it.display(context))
        }

        // The let block ends in an assignment, so it yields Unit and never null, which means the
        // run branch executes only when addLink itself is null.
        model.addLink?.let {
            addButton.text = it.getText()
            addButton.setOnClickListener {
                AnketaEditFragment.setupAndShow(model.section, true)
            }
            addButton.visibility = View.VISIBLE
        } ?: kotlin.run {
            addButton.visibility = View.GONE
        }
    }
}
