/*
 * Shows one diary topic page in a DiaryPageView, built from a DiaryPageModel passed as the "model"
 * argument. The fragment listens through Observation for topic deletion and goes back when the
 * deleted id matches its own. A swipe refreshes the page from model.url, and each resume is
 * reported to a hosting DiaryActivity. setScroll must be called before onCreateView, because the
 * scroll listener is only attached if a scroller is present at that point.
 */
package com.mt.app.spaces.activities.diary.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.widget.NestedScrollView

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.DiaryActivity
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.controllers.DiaryController
import com.mt.app.spaces.fragments.SpacFragment
import com.mt.app.spaces.models.diary.DiaryPageModel
import com.mt.app.spaces.views.diary.DiaryPageView

import java.lang.ref.WeakReference

class DiaryTopicFragment : SpacFragment(), Observation.OnActionListener {
    private lateinit var model: DiaryPageModel
    private var diaryPageView: DiaryPageView? = null
    private var scrollerRef: WeakReference<NestedScrollView>? = null

    /**
     * Read from the current model, so it follows any model set by updateFragment.
     */
    val topicId: Int
        get() = model.outerId

    override fun onAction(id: Int, vararg args: Any?) {
        when (id) {
            // Event 43 carries a topic id; leave the page when it is this topic
            Observation.DIARY_TOPIC_DELETED -> {
                // The comparison runs on the UI thread and reads topicId there, so it sees a model
                // replaced by a refresh.
                val delId = args[0] as Int
                SpacesApp.runUI {
                    if (topicId == delId) {
                        activity?.onBackPressed()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opening without a "model" parcelable throws here, so callers must supply one.
        model = arguments?.getParcelable("model")
            ?: throw Exception("Need model to open page fragment")

        Observation.instance.addListener(this, Observation.DIARY_TOPIC_DELETED)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        diaryPageView = DiaryPageView(
            inflater.context
        ).apply {
            // The scroller is held weakly; if it is already gone, no scroll listener is added.
            scrollerRef?.get()?.let { scroller ->
                viewTreeObserver.addOnScrollChangedListener {
                    this@DiaryTopicFragment.changePositionProcessing(scroller)
                }
            }
            setModel(this@DiaryTopicFragment.model)
        }
        return diaryPageView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        diaryPageView = null
    }

    override fun onResume() {
        super.onResume()
        (activity as? DiaryActivity)?.onTopicResume()
    }

    override fun onSwipeRefresh() {
        // The callback's model shadows the field and replaces it through updateFragment.
        DiaryController.getTopicPage(model.url!!) { model, _ ->
            SpacesApp.runUI {
                updateFragment(model)
                mSwipeRefreshLayout?.get()!!.isRefreshing = false
            }
        }
    }

    fun setScroll(scroller: NestedScrollView) {
        scrollerRef = WeakReference(scroller)
    }

    override fun viewForScroll(): View? {
        return scrollerRef?.get()
    }

    /**
     * The new model is kept even when no view exists, so the next onCreateView shows it.
     */
    fun updateFragment(model: DiaryPageModel) {
        this.model = model
        diaryPageView?.setModel(model)
    }

}
