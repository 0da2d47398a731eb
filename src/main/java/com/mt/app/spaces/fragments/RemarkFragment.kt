/*
 * Shows one remark's details in a bottom sheet and keeps them current while it is open. The
 * companion's setupAndShow fetches the remark through RemarksController, stores it in a new
 * fragment's remarkModel and shows the sheet, with alreadyTryShow blocking overlapping requests
 * until the view is destroyed or the fetch fails. createView binds the model to the layout and
 * keeps references to the status, removal-time, time and edit-time views. onAction can then refill
 * just those views when Observation delivers event 64 for the same remarkId, or dismiss the sheet
 * on event 63. remarkModel must be set before the view is created; if it is null, only the title
 * is filled.
 */
package com.mt.app.spaces.fragments

import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.RemarksController
import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.models.remark.RemarkInfoModel
import com.mt.app.spaces.views.author.AuthorUserView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.UpdateDrawableTextView
import com.mt.app.spaces.views.index.MainPageTitleView
import cz.msebera.android.httpclient.util.TextUtils
import kotlin.jvm.JvmStatic

class RemarkFragment : BottomSheetDialogFragment(), Observation.OnActionListener {

    /**
     * Set by setupAndShow before show. While it is null, createView fills only the title, and the
     * fill methods and onAction do nothing.
     */
    private var remarkModel: RemarkInfoModel? = null
    /**
     * Views kept from createView so the fill methods can redraw them after an update; each stays
     * null when there is no remark.
     */
    private var statusView: TextView? = null
    /**
     * Stays null when the remark had no edit-time links at creation, so later updates add no
     * buttons then.
     */
    private var editTimesContainer: FlexboxLayout? = null
    private var removeTimeView: TextView? = null
    private var timeView: TextView? = null

    /**
     * Handles the two events registered in onCreateView. The args are cast by position, so senders
     * must pass them in this order and with these types, or the casts throw ClassCastException.
     */
    override fun onAction(id: Int, vararg args: Any?) {
        when (id) {
            // remark updated
            64 -> {
                val remarkId = args[0] as Long
                val time = args[1] as String
                val editTimeLinks = args[2] as ArrayList<LinkModel>
                val active = args[3] as Boolean
                val deleteLeft = args[4] as String
                // Events for other remarks are ignored; with a null model the id comparison is
                // false.
                if(remarkId == remarkModel?.remarkId && remarkModel != null) {
                    val r = remarkModel!!
                    with(r) {
                        remarkTime = time
                        this.editTimeLinks = editTimeLinks
                        this.active = active
                        deleteTimeLeft = deleteLeft
                        // Model fields are updated on the calling thread, but the views are
                        // touched only inside runUI.
                        SpacesApp.runUI {
                            timeView?.text = r.remarkTime
                            fillStatus()
                            fillRemoveTime()
                            fillEditTimes()
                        }
                    }
                }
            }
            // remark removed
            63 -> {
                val remarkId = args[0] as Long
                if (remarkId == remarkModel?.remarkId && remarkModel != null) {
                    (activity as? AppActivity)?.showSnackBar(SpacesApp.s(R.string.remark_deleted), Snackbar.LENGTH_SHORT)
                    // Dismissing leads to onDestroyView, which unregisters this listener and
                    // clears alreadyTryShow.
                    dismiss()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Registration happens each time the view is created and is undone in onDestroyView.
        Observation.instance.addListener(this, 63)
        Observation.instance.addListener(this, 64)
        return createView(inflater)
    }

    /**
     * An active remark is shown in red with ban_active, an inactive one in green with
     * ban_unactive.
     */
    private fun fillStatus(){
        statusView?.let { statusView ->
            remarkModel?.let {
                if (it.active) {
                    statusView.setTextColor(SpacesApp.c(R.color.standard_red))
                    statusView.text = SpacesApp.s(R.string.ban_active)
                }else{
                    statusView.setTextColor(SpacesApp.c(R.color.green))
                    statusView.text = SpacesApp.s(R.string.ban_unactive)
                }

            }
        }
    }

    private fun fillRemoveTime(){
        removeTimeView?.let { removeTimeView ->
            remarkModel?.let {
                // An empty deleteTimeLeft shows the plain "soon" text. Otherwise the value is
                // inserted into a resource string that is rendered as HTML, so any markup in the
                // value is interpreted.
                removeTimeView.text = if (TextUtils.isEmpty(it.deleteTimeLeft)){
                    SpacesApp.s(R.string.remark_will_be_removed_soon)
                }else {
                    Html.fromHtml(SpacesApp.s(R.string.remark_will_be_removed_in, it.deleteTimeLeft), Html.FROM_HTML_MODE_LEGACY)
                }
            }
        }
    }

    private fun fillEditTimes(){
        // Clearing first makes repeated calls from onAction replace the buttons instead of
        // appending to them.
        editTimesContainer?.removeAllViews()
        remarkModel?.let {
            // Each LinkModel renders its own view, and only ButtonView results get restyled and a
            // click handler. For a url with Time=24 the click calls changeTime with 24; a missing
            // or non-numeric Time sends 0. A null user sends an empty name.
            it.editTimeLinks.forEach { model ->
                editTimesContainer?.let { container ->
                    val view = model.display(SpacesApp.context(context))
                    (view as? ButtonView)?.let { btn ->
                        btn.setTextColor(R.color.button_view_gray)
                        btn.background = SpacesApp.d(R.drawable.button_view_state_transparent)
                        // Each button sets the term its link names (Time, in hours)
                        btn.setOnClickListener { _ -> RemarksController.changeTime(it.user?.name ?: "", it.remarkId, Uri.parse(model.url).getQueryParameter("Time")?.toIntOrNull() ?: 0) {} }
                    }
                    container.addView(view)
                }
            }
        }
    }

    fun createView(inflater: LayoutInflater): View{
        // Inflated without a parent; the bottom sheet dialog hosts the returned view.
        val view = inflater.inflate(R.layout.remark_fragment, null, false)
        view.findViewById<MainPageTitleView>(R.id.all_title)
            .setup(SpacesApp.s(R.string.remark_details), null)

        remarkModel?.let { remark ->
            statusView = view.findViewById(R.id.remark_status)
            fillStatus()

            removeTimeView = view.findViewById(R.id.remove_time)
            fillRemoveTime()

            remark.user?.let {
                view.findViewById<AuthorUserView>(R.id.user_widget).apply {
                    setTextSize(R.dimen.main_text_size)
                    setModel(it)
                }
            }

            view.findViewById<TextView>(R.id.create_time).text = remark.remarkCreateTime

            view.findViewById<UpdateDrawableTextView>(R.id.remark).apply {
                movementMethod = LinkMovementMethod.getInstance()
                if (remark.data.isNotBlank()) {
                    // The onLink callback dismisses the sheet on the UI thread. Blank remark text
                    // hides both the remark_is label and the text view.
                    text = Toolkit.prepareTextForView(remark.data, this, onLink = { SpacesApp.runUI { dismiss() } })
                } else {
                    view.findViewById<View>(R.id.remark_is).visibility = View.GONE
                    visibility = View.GONE
                }
            }

            // Without a moderator, both the widget and its moderator_is label are hidden.
            if(remark.moderator != null) {
                remark.moderator?.let {
                    view.findViewById<AuthorUserView>(R.id.moderator_widget).apply {
                        setTextSize(R.dimen.main_text_size)
                        setModel(it)
                    }
                }
            }else{
                view.findViewById<View>(R.id.moderator_widget).visibility = View.GONE
                view.findViewById<View>(R.id.moderator_is).visibility = View.GONE
            }

            timeView = view.findViewById<TextView>(R.id.time).apply {
                text = remark.remarkTime
            }

            // The label and container are made visible only when links exist. editTimesContainer
            // is assigned only in this branch, so later updates can rebuild the buttons only if it
            // ran.
            if(remark.editTimeLinks.isNotEmpty()){
                view.findViewById<TextView>(R.id.change_time_here).visibility = View.VISIBLE
                editTimesContainer = view.findViewById<FlexboxLayout>(R.id.change_time_container).apply {
                    // WRAP lets the buttons flow onto several lines instead of overflowing one
                    // row.
                    flexWrap = FlexWrap.WRAP
                    visibility = View.VISIBLE
                }
                fillEditTimes()
            }

            view.findViewById<TextView>(R.id.reason).apply {
                text = remark.reason
            }

            view.findViewById<UpdateDrawableTextView>(R.id.comment).apply {
                movementMethod = LinkMovementMethod.getInstance()
                // Unlike the remark text, the comment is tested after preparation, so a comment
                // that prepares to blank text hides the section and its comment_is label.
                val comment = Toolkit.prepareTextForView(remark.comment, this)
                if (comment.isNotBlank()) {
                    text = comment
                }else{
                    visibility = View.GONE
                    view.findViewById<View>(R.id.comment_is).visibility = View.GONE
                }
            }

            view.findViewById<ButtonView>(R.id.remove_remark).apply {
                // The button is shown only when the model has a deleteLink. The click calls
                // removeRemark with the user's name, or an empty string when there is no user, and
                // the remark id.
                remark.deleteLink?.let {
                    setTextColor(R.color.button_view_gray)
                    setOnClickListener {
                        RemarksController.removeRemark(remark.user?.name ?: "", remark.remarkId) {}
                    }
                    visibility = View.VISIBLE
                } ?: run {
                    visibility = View.GONE
                }
            }
        }


//        remark_status - статус бана
//        user_widget - юзер нарушившего
//        remove_time - время до удаления бана
//        remark - текст бана
//        time - время до конца бана
//        reason - причина бана
//        comment - комментарий
//        remove_remark - удаление / снятие бана

        return view
    }

    /**
     * Clearing the flag here lets the next setupAndShow call open a new sheet once this one is
     * gone. The listeners of onCreateView go with the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        Observation.instance.removeListener(this)
        alreadyTryShow = false
    }

    companion object{

        /**
         * Becomes true once a show is attempted with an activity and stays true until the view is
         * destroyed or the fetch fails. Calls made in the meantime return without fetching.
         */
        var alreadyTryShow = false

        @JvmStatic
        fun setupAndShow(user: String, remarkId: Long){
            if(alreadyTryShow){
                return
            }
            val activity = SpacesApp.instance.currentActivity
            // With no current activity the flag stays false, so a later call can try again.
            alreadyTryShow = activity != null
            activity?.let { currentActivity ->
                RemarksController.getRemark(currentActivity,
                    user,
                    remarkId,
                    {
                        RemarkFragment().apply {
                            remarkModel = it
                            val fm = currentActivity.supportFragmentManager
                            // FragmentManager rejects a show committed after its state is saved,
                            // so in that case the flag is reset and the sheet is skipped, letting
                            // a later call retry.
                            if (fm.isStateSaved) alreadyTryShow = false else show(fm, RemarkFragment::class.java.name)
                        }
                    },
                    {
                        // The failure callback clears the flag so a later call can try again.
                        alreadyTryShow = false
                    })
            }
        }

    }

}
