/*
 * Shows a dialog with the details of one blacklist entry for a given name. setupAndShow first
 * fetches a BlackListDetailsModel through BlackListController, then creates the fragment, fills
 * its fields and shows it. A companion flag blocks overlapping requests until the fetch fails or
 * the dialog's view is destroyed. onCreateDialog subscribes the fragment to Observation action 66,
 * which plays a voice model, and builds the view from the model, hiding every section whose data
 * is blank.
 */
package com.mt.app.spaces.fragments

import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.controllers.BlackListController
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.blacklist.BlackListDetailsModel
import com.mt.app.spaces.models.mail.VoiceModel
import com.mt.app.spaces.views.author.AuthorUserView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.TextWithCaption
import com.mt.app.spaces.views.base.UpdateDrawableTextView
import com.mt.app.spaces.views.containers.AttachmentsWrapper

class BlackListDetailsFragment : DialogFragment(), Observation.OnActionListener {
    private var detailsModel: BlackListDetailsModel? = null
    /**
     * When true, the author gets a "(you)" suffix and the delete link is never shown.
     */
    private var stranger: Boolean = false
    private var name: String = ""

    companion object {
        /**
         * Shared by all instances: set before the fetch, cleared by the failure callback or
         * onDestroyView, and left true while a fetched dialog is showing.
         */
        var alreadyTryShow = false
        fun setupAndShow(name: String, stranger: Boolean) {
            if (alreadyTryShow)
                return

            // Returns before setting the flag, so a later call can still try again.
            val activity = SpacesApp.instance.currentActivity ?: return
            alreadyTryShow = true

            // The fields are assigned before show, so createView can read them when the dialog is
            // built.
            BlackListController.details(activity, name, stranger, {
                val fragment = BlackListDetailsFragment()
                fragment.detailsModel = it
                fragment.name = name
                fragment.stranger = stranger
                fragment.show(activity.supportFragmentManager, BlackListDetailsFragment::class.java.name)
            }, {
                alreadyTryShow = false
            })
        }
    }

    override fun onAction(id: Int, vararg args: Any?) {
        // Only the fragment whose activity is current reacts, or, when no activity is current, the
        // one whose activity was last, so dialogs on background screens do not start playback.
        if(id == 66 && activity != null && (activity == SpacesApp.instance.currentActivity ||
                SpacesApp.instance.currentActivity == null && activity == SpacesApp.instance.lastActivity)) {
            run {
                // args[0] must be a VoiceModel; any other type makes this cast throw.
                val model = args[0] as VoiceModel
                // The player's playlist is replaced with one built around this track before the
                // toggle.
                AudioCenter.instance.playerPlaylist = PlaylistModel.getWithTrack(model)
                AudioCenter.instance.toggle(model)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)
        // Subscribes to action 66 each time the dialog is created.
        Observation.instance.addListener(this, 66)
        return AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog).setView(createView(layoutInflater)).create()
    }

    fun createView(inflater: LayoutInflater) : View {
        val root = inflater.inflate(R.layout.blacklist_details_fragment, null, false)
        detailsModel?.let {
            it.widget?.let { widget ->
                if(stranger)
                    // The author line gets the localized word for "you" in parentheses.
                    widget.authorAdditional = SpannableString("(${SpacesApp.s(R.string.you)})")
                val authorUserView = root.findViewById<AuthorUserView>(R.id.user_widget)
                authorUserView.setTextSize(R.dimen.main_text_size)
                authorUserView.setModel(widget)

            }
            root.findViewById<TextView>(R.id.time).text = it.time
            val section = root.findViewById<TextWithCaption>(R.id.section)
            if (!it.section.isNullOrBlank()) {
                section.setText(it.section)
            } else {
                section.visibility = View.GONE
            }
            val remark = root.findViewById<UpdateDrawableTextView>(R.id.remark)
            remark.movementMethod = LinkMovementMethod.getInstance()
            if(!it.comment.isNullOrBlank()) {
                // The callback passed here dismisses the dialog on the UI thread.
                remark.text = Toolkit.prepareTextForView(it.comment, remark) {
                    SpacesApp.runUI {
                        dismiss()
                    }
                }
            } else {
                // The caption for the remark is hidden together with the remark itself.
                root.findViewById<View>(R.id.remark_is).visibility = View.GONE
                remark.visibility = View.GONE
            }
            val attaches = root.findViewById<LinearLayout>(R.id.attaches)
            // The attachment list takes precedence over the share widget. If there are neither,
            // both the caption and the container are hidden.
            if(it.attachesWidgets.isNotEmpty()) {
                val listView = AttachmentsWrapper(attaches.context)
                listView.setList(it.attachesWidgets, mutableListOf())
                attaches.addView(listView)
            } else if(it.shareWidget != null) {
                attaches.addView(it.shareWidget!!.display(attaches.context))
            } else {
                root.findViewById<View>(R.id.attaches_is).visibility = View.GONE
                attaches.visibility = View.GONE
            }
            val comment = root.findViewById<TextWithCaption>(R.id.comment)
            if(!it.userComment.isNullOrBlank()) {
                comment.setText(it.userComment)
            } else {
                comment.visibility = View.GONE
            }
            val banTime = root.findViewById<TextWithCaption>(R.id.ban_time)
            if(!it.banTime.isNullOrBlank()) {
                banTime.setText(it.banTime)
            } else {
                banTime.visibility = View.GONE
            }
            val linkContainer = root.findViewById<LinearLayout>(R.id.links_container)
            // A delete link is added only when the model provides one and the entry is not a
            // stranger's.
            if(it.deleteLink != null && !stranger) {
                val link = it.deleteLink!!.display(linkContainer.context)
                if(link is ButtonView)
                    link.setTextColor(R.color.button_view_gray)
                link.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // The click shows a progress dialog, starts the delete and dismisses at once
                // without waiting. The success callback hides the progress, posts
                // ACTION_USER_UNBAN with the name and reloads the webview when the context is a
                // MainActivity.
                link.setOnClickListener {
                    Toolkit.showProgressDialog(R.string.loading, SpacesApp.context(link.context))
                    BlackListController.delete(name, {
                        Toolkit.hideProgressDialog()
                        SpacesApp.runUI {
                            Observation.instance.post(Observation.ACTION_USER_UNBAN, name)
                            (link.context as? MainActivity)?.webview?.reload()
                        }
                    })
                    dismiss()
                }
                linkContainer.addView(link)
            } else {
                linkContainer.visibility = View.GONE
            }
        }
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the guard so the next setupAndShow call can fetch and show again.
        alreadyTryShow = false
    }
}
