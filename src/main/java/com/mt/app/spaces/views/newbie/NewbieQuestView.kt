/*
 * Builds the quest summary card: a "completed of total" caption, a progress bar, and one child
 * view per quest item. setModel rebuilds the whole card from the model each time it is called.
 * Rows that are NewbieQuestItemView have their end connectors trimmed here.
 */
package com.mt.app.spaces.views.newbie

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.newbie.NewbieQuestModel

class NewbieQuestView(context: Context) : ConstraintLayout(context) {
    private val completedCnt: TextView
    private val questBar: ProgressBar
    private val itemsContainer: LinearLayout

    init {
        LayoutInflater.from(context).inflate(R.layout.newbie_quest_view, this, true)

        completedCnt = findViewById(R.id.completed_cnt)
        questBar = findViewById<ProgressBar>(R.id.quest_bar).apply {
            // The maximum is fixed at 100, so model.progress is read as a percentage; ProgressBar
            // clamps values outside 0..100.
            max = 100
        }
        itemsContainer = findViewById(R.id.items_container)


    }

    fun setModel(model: NewbieQuestModel) {
        // The total is the list size, so it always matches the number of rows added below.
        completedCnt.text = SpacesApp.s(R.string.completed_from_cnt, model.completedCnt, model.list.size)
        questBar.progress = model.progress



        // Clears old rows so calling setModel again does not duplicate them.
        itemsContainer.removeAllViews()
        model.list.forEachIndexed { index, item ->
            val view = item.display(context)
            // Only NewbieQuestItemView rows get their ends trimmed; any other view returned by
            // display is added unchanged. With three items, index 0 gets first(), index 2 gets
            // last(), and index 1 gets neither.
            if (view is NewbieQuestItemView) {
                // These are separate checks, so with a single item both first() and last() run
                // on that row.
                if (index == 0) {
                    view.first()
                }
                if (index == model.list.lastIndex) {
                    view.last()
                }
            }
            itemsContainer.addView(view)
        }

    }
}
