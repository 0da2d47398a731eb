/*
 * Opens the action menu for a diary topic and responds to its callbacks. A delete broadcasts the
 * topic's `outerId` through `Observation`, and a pin change updates the given pin icon on the UI
 * thread.
 */
package com.mt.app.spaces.views.diary

import android.content.Context
import android.view.View

import androidx.appcompat.widget.AppCompatImageView

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.models.diary.BaseDiaryTopicModel
import com.mt.app.spaces.models.diary.DiaryPageModel
import com.mt.app.spaces.utils.SpacDrawableUtils

object DiaryViewUtils {

    fun optionsClick(context: Context, model: BaseDiaryTopicModel, pinnedView: AppCompatImageView) {
        SpacDrawableUtils.showActions(context, model.getItemActions(context, object: DiaryPageModel.ActionProcessor {
            override fun onDelete() {
                // 43: diary topic removed event
                Observation.getInstance().post(Observation.DIARY_TOPIC_DELETED, model.outerId)
            }

            // Visibility follows `model.isFixed`, not the `pinned` argument, so it relies on the
            // model already holding the new pin state.
            override fun onPin(pinned: Boolean) {
                SpacesApp.runUI {
                    if (model.isFixed) {
                        pinnedView.visibility = View.VISIBLE
                    } else {
                        pinnedView.visibility = View.GONE
                    }
                }
            }
        }))
    }
}
