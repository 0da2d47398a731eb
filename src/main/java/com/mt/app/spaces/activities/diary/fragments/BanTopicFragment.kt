/*
 * Shows a dialog for banning one or more diary topics. setupAndShow gets the title, topic list and
 * form widgets from DiaryController.topicBanForm, puts them into the fragment's arguments along
 * with the ids, and shows the fragment on the current activity. onCreateDialog reads the arguments
 * back into fields. createView then renders the title, the topics and the widgets. The block
 * button sends parameters collected from the widget container, together with the ids, to
 * DiaryController.banTopic.
 */
package com.mt.app.spaces.activities.diary.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.controllers.DiaryController
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.diary.DiaryShortListModel
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.index.MainPageTitleView

import java.util.ArrayList

class BanTopicFragment : DialogFragment() {

    //ids of objects to ban
    private var ids: Set<Long> = mutableSetOf()

    private var header = ""
    /**
     * When null, the topics container keeps whatever the layout already holds.
     */
    private var topics: ArrayList<DiaryShortListModel>? = null
    private var widgets: ArrayList<BaseModel>? = null

    private var form: LinearLayout? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)

        // Even after dismiss, a dialog is still built from the default field values so that a
        // non-null result is returned.
        if (arguments == null) dismiss()
        else {
            ids = requireArguments().getLongArray("id")?.toMutableSet() ?: mutableSetOf()
            header = requireArguments().getString("title", "")
            topics = requireArguments().getParcelableArrayList("list")
            widgets = requireArguments().getParcelableArrayList("widgets")
        }
        val builder = AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)

        val inflater = layoutInflater
        return builder.setView(createView(inflater))
            .create()
    }

    fun createView(inflater: LayoutInflater): View {
        val view = inflater.inflate(R.layout.ban_topic_fragment, null, false)

        view.findViewById<MainPageTitleView>(R.id.ban_topic_title).setup(header, null)

        view.findViewById<LinearLayout>(R.id.topics_container).let { container ->
            topics?.apply {
                container.removeAllViews()
                for (topic in this)
                    container.addView(topic.display(container.context))
            }
        }

        val formContainer = view.findViewById<LinearLayout>(R.id.form_container)
        // Each widget spans the full width with a 12dp bottom gap; existing views are cleared only
        // when widgets is non-null.
        widgets?.apply {
            formContainer.removeAllViews()
            for (w in this) {
                formContainer.addView(
                    w.display(formContainer.context),
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { setMargins(0, 0, 0, Toolkit.dpToPx(12)) }
                )
            }
        }
        // Stored so that the click handler reads the container when the button is pressed, not
        // when it is built.
        form = formContainer

        view.findViewById<ButtonView>(R.id.block_button).apply {
            setTextColor(R.color.button_view)
            setOnClickListener {
                form?.let {
                    val parms = ApiParams.Collector().run {
                        fill(it)
                        compile()
                    }
                    // The dialog stays open until banTopic invokes its callback.
                    DiaryController.banTopic(ids, parms) { dismiss() }
                }
            }
        }

        view.findViewById<ButtonView>(R.id.cancel_button).apply {
            setTextColor(R.color.button_view_gray)
            setOnClickListener { dismiss() }
        }


        return view
    }

    companion object {
        fun setupAndShow(ids: Set<Long>) {
            // The fragment is created only inside this callback, and only when an activity is
            // current; otherwise nothing is shown.
            DiaryController.topicBanForm(ids) { header, topics, formWidgets ->
                SpacesApp.instance.currentActivity?.let {
                    val fragment = BanTopicFragment()
                    val b = Bundle()
                    // A Bundle has no set type, so the ids are stored as a LongArray and turned
                    // back into a set in onCreateDialog.
                    b.putLongArray("id", ids.toList().toLongArray())
                    b.putString("title", header)
                    b.putParcelableArrayList("list", topics)
                    b.putParcelableArrayList("widgets", formWidgets)
                    fragment.arguments = b
                    fragment.show(it.supportFragmentManager, BanTopicFragment::class.java.name)
                }
            }
        }
    }
}
