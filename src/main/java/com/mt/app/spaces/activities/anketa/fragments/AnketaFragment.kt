/*
 * Shows a user's profile summary, looked up by the "name" argument that is read once in onCreate.
 * When the view is created, AnketaController.getCommon fills the stat views and getSections
 * rebuilds the section list; both results are applied through SpacesApp.runUI. View references
 * exist only between onCreateView and onDestroyView, and every write uses a safe call, so results
 * that arrive outside that window change nothing. Sections are also reloaded when Observation
 * reports UPDATE_ANKETA_SECTIONS for the same name.
 */
package com.mt.app.spaces.activities.anketa.fragments

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.widget.NestedScrollView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.controllers.AnketaController
import com.mt.app.spaces.fragments.SpacFragment
import com.mt.app.spaces.models.user.anketa.AnketaSectionModel
import com.mt.app.spaces.models.user.anketa.CommonAnketaModel

class AnketaFragment : SpacFragment(), Observation.OnActionListener {

    /**
     * View references are set in onCreateView and cleared in onDestroyView, so they are null
     * whenever no view exists.
     */
    private var forumCommentsCntView: TextView? = null
    private var lastVisitView: TextView? = null
    private var mScroller: NestedScrollView? = null
    private var onlineTimeView: TextView? = null
    private var phoneNumberView: TextView? = null
    private var placeContainer: LinearLayout? = null
    private var postCaption: TextView? = null
    private var postView: TextView? = null
    private var ratePositionView: TextView? = null
    private var rateView: TextView? = null
    private var ratingContainer: LinearLayout? = null
    private var registrationView: TextView? = null
    private var sectionsContainer: LinearLayout? = null
    private var viewsCaption: TextView? = null
    private var viewsView: TextView? = null

    /**
     * Key passed to both controller calls and compared against UPDATE_ANKETA_SECTIONS
     * notifications; it stays empty when the fragment has no arguments.
     */
    private var name = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            name = requireArguments().getString("name", "")
        }
        // The listener is registered for the fragment's lifetime rather than the view's, so a
        // notification can arrive while no view exists; updateSections then finds a null container
        // and adds nothing.
        Observation.instance.addListener(this, Observation.UPDATE_ANKETA_SECTIONS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val main =
            inflater.inflate(R.layout.fragment_anketa, container, false)

        mScroller = main.findViewById(R.id.anketa_scroll)
        registrationView = main.findViewById(R.id.registration)
        rateView = main.findViewById(R.id.rate)
        ratePositionView = main.findViewById(R.id.rate_place)
        phoneNumberView = main.findViewById(R.id.phone_number)
        postView = main.findViewById(R.id.post)
        postCaption = main.findViewById(R.id.post_caption)
        lastVisitView = main.findViewById(R.id.last_visit)
        onlineTimeView = main.findViewById(R.id.online_time)
        forumCommentsCntView = main.findViewById(R.id.forum_comments_cnt)
        viewsView = main.findViewById(R.id.views)
        viewsCaption = main.findViewById(R.id.views_caption)
        sectionsContainer = main.findViewById(R.id.sections)
        ratingContainer = main.findViewById(R.id.rating_container)
        placeContainer = main.findViewById(R.id.place_container)

        return main
    }

    override fun onDestroyView() {
        super.onDestroyView()
        registrationView = null
        rateView = null
        ratePositionView = null
        phoneNumberView = null
        postView = null
        postCaption = null
        lastVisitView = null
        onlineTimeView = null
        forumCommentsCntView = null
        viewsView = null
        viewsCaption = null
        sectionsContainer = null
        ratingContainer = null
        placeContainer = null
        mScroller = null
    }

    /**
     * Only hides the refresh indicator; no data is requested again.
     */
    override fun onSwipeRefresh() {
        if (mSwipeRefreshLayout.get()?.isRefreshing == true) {
            mSwipeRefreshLayout.get()?.isRefreshing = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The callback may fire after onDestroyView, in which case the null view fields make every
        // assignment below a no-op.
        AnketaController.getCommon(name) { model: CommonAnketaModel ->
            SpacesApp.runUI {
                registrationView?.text = model.regDate
                rateView?.text = model.rate.toString()
                // Each click listener captures the URL from the model of this load, so a later
                // load replaces it with the new model's URL.
                ratingContainer?.setOnClickListener {
                    MainActivity.redirectOnClick(
                        it,
                        model.rateInfoURL
                    )
                }
                ratePositionView?.text = model.ratePosition.toString()
                placeContainer?.setOnClickListener {
                    MainActivity.redirectOnClick(
                        it,
                        model.ratePositionURL
                    )
                }
                if (model.phoneActivated) {
                    phoneNumberView?.text =
                        SpacesApp.s(R.string.confirmed).lowercase()
                } else {
                    phoneNumberView?.text =
                        SpacesApp.s(R.string.not_confirmed).lowercase()
                }
                // The post is hidden both when the raw string is empty and when its HTML renders
                // to nothing, for example markup with no text; the caption is shown or hidden
                // together with it.
                if (!TextUtils.isEmpty(model.post)) {
                    val post: CharSequence = HtmlCompat.fromHtml(model.post, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    if (!TextUtils.isEmpty(post)) {
                        postView?.text = post
                        postView?.visibility = View.VISIBLE
                        postCaption?.visibility = View.VISIBLE
                    } else {
                        postView?.visibility = View.GONE
                        postCaption?.visibility = View.GONE
                    }
                } else {
                    postView?.visibility = View.GONE
                    postCaption?.visibility = View.GONE
                }
                lastVisitView?.text = model.lastVisit
                // Unlike lastVisit, onlineTime is parsed as HTML before display.
                onlineTimeView?.text = HtmlCompat.fromHtml(model.onlineTime, HtmlCompat.FROM_HTML_MODE_LEGACY)
                forumCommentsCntView?.text = model.forumCommentsCnt.toString()
                forumCommentsCntView?.setOnClickListener {
                    MainActivity.redirectOnClick(
                        it,
                        model.forumCommentsURL
                    )
                }
                // For allViews "120" and newViews "5" the text is "120 (5)". The span runs from
                // 3+1=4 to 3+1+3=7 and covers "(5)", leaving the space uncoloured. Without
                // newViews the text is just "120", and when allViews is empty the views row and
                // its caption are hidden.
                if (!TextUtils.isEmpty(model.allViews)) {
                    val spannable: Spannable = SpannableString(
                        model.allViews +
                                if (!TextUtils.isEmpty(model.newViews)) " (" + model.newViews + ")" else ""
                    )
                    // Grey out the " (new)" suffix
                    if (!TextUtils.isEmpty(model.newViews)) spannable.setSpan(
                        ForegroundColorSpan(SpacesApp.c(R.color.inactive)),
                        model.allViews.length + 1,
                        model.allViews.length + model.newViews.length + 3,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    viewsView?.text = spannable
                    viewsView?.visibility = View.VISIBLE
                    viewsCaption?.visibility = View.VISIBLE
                } else {
                    viewsView?.visibility = View.GONE
                    viewsCaption?.visibility = View.GONE
                }
            }
        }

        updateSections()
    }

    private fun updateSections() {
        AnketaController.getSections(name) { list: ArrayList<AnketaSectionModel> ->
            SpacesApp.runUI {
                // Clearing first keeps repeated reloads, such as those triggered by notifications,
                // from stacking duplicate section views.
                sectionsContainer?.removeAllViews()
                for (m in list) {
                    sectionsContainer?.addView(m.display(SpacesApp.context(context)))
                }
            }
        }
    }

    override fun onAction(id: Int, vararg args: Any?) {
        when (id) {
            // Action 50 carries the name of the anketa whose sections should be reloaded
            Observation.UPDATE_ANKETA_SECTIONS -> {
                // The first argument must be a String; any other type makes this cast throw.
                val name = args[0] as String
                // Notifications for other profiles are ignored, so only the profile with this name
                // is refreshed.
                if (this.name == name) updateSections()
            }
        }
    }

    /**
     * Returns null after onDestroyView, since mScroller is cleared there.
     */
    override fun viewForScroll() = mScroller

}
