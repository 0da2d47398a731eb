/*
 * Shows one poll inside a bordered box and wires up voting and editing. Both constructors inflate
 * the same layout and cache its child views. setModel then rebuilds the content from a PollModel:
 * it refills the variants container with result rows or with checkboxes or radio buttons, switches
 * the status notices on or off, and attaches click handlers. Votes and edits go through
 * PollsController callbacks, and each returned model is passed back into setModel on the UI
 * thread, so the view redraws itself after every action.
 */
package com.mt.app.spaces.views.polls

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.core.widget.NestedScrollView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.html.ClickableMovementMethod
import com.mt.app.spaces.controllers.PollsController
import com.mt.app.spaces.models.polls.PollModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.RadioGroupView
import com.mt.app.spaces.views.base.UpdateDrawableTextView

/**
 * setModel can be called many times on one instance, and each call replaces the variant views and
 * click listeners from the previous call.
 */
class PollView : RelativeLayout {
    private val descrView: UpdateDrawableTextView
    private val variantsContainer: LinearLayout
    private val voteButton: ButtonView
    private val durationView: TextView
    private val editInfoView: TextView
    private val newRegView: TextView
    private val newRegView2: TextView
    private val phoneNotActivatedView: TextView
    private val karmaErrorView: TextView
    private val editButton: ButtonView

    // Id of the selected radio variant, -1 while nothing is selected
    private var radioViewChecked: Int = -1

    /**
     * Used when the view is created from code; it must assign every val exactly as the XML
     * constructor below does, because each constructor initialises the fields on its own.
     */
    constructor(context: Context) : super(context) {
        // attachToRoot is true, so the layout's children become children of this view and the
        // findViewById calls below resolve against them.
        LayoutInflater.from(context).inflate(R.layout.poll_view, this, true)

        editButton = findViewById(R.id.edit_button)
        descrView = findViewById(R.id.descr)
        variantsContainer = findViewById(R.id.variants_container)
        voteButton = findViewById(R.id.vote_button)
        voteButton.setTextColorUno(R.color.colorWhite)
        durationView = findViewById(R.id.poll_duration)
        editInfoView = findViewById(R.id.edit_info)
        // Each notice whose text is set from HTML is given a movement method, so that its links
        // respond to taps.
        editInfoView.movementMethod = ClickableMovementMethod.getInstance()
        newRegView = findViewById(R.id.new_reg_error)
        newRegView2 = findViewById(R.id.new_reg_error_2)
        newRegView2.movementMethod = LinkMovementMethod.getInstance()
        phoneNotActivatedView = findViewById(R.id.phone_not_activated)
        karmaErrorView = findViewById(R.id.karma_error)
        karmaErrorView.movementMethod = LinkMovementMethod.getInstance()

        // The border colour and fill are set here in code, so every instance gets the same box
        // whichever constructor ran.
        background = SpacDrawableUtils.getAroundBackground(R.color.gray_icon, R.color.colorWhite)
    }

    /**
     * Used when the view is inflated from XML; it performs the same setup as the code constructor.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.poll_view, this, true)

        editButton = findViewById(R.id.edit_button)
        descrView = findViewById(R.id.descr)
        variantsContainer = findViewById(R.id.variants_container)
        voteButton = findViewById(R.id.vote_button)
        voteButton.setTextColorUno(R.color.colorWhite)
        durationView = findViewById(R.id.poll_duration)
        editInfoView = findViewById(R.id.edit_info)
        editInfoView.movementMethod = ClickableMovementMethod.getInstance()
        newRegView = findViewById(R.id.new_reg_error)
        newRegView2 = findViewById(R.id.new_reg_error_2)
        newRegView2.movementMethod = LinkMovementMethod.getInstance()
        phoneNotActivatedView = findViewById(R.id.phone_not_activated)
        karmaErrorView = findViewById(R.id.karma_error)
        karmaErrorView.movementMethod = LinkMovementMethod.getInstance()

        background = SpacDrawableUtils.getAroundBackground(R.color.gray_icon, R.color.colorWhite)
    }

    /**
     * Requires description and variants to be non-null, because the !! operator throws on null
     * before anything is drawn.
     */
    fun setModel(model: PollModel) {
        val descText = Toolkit.prepareTextForView(model.description!!, descrView)
        descrView.setText(descText)

        // Clearing first means that repeated calls after a vote or an edit do not stack old rows,
        // and that a stale radio id is never submitted.
        variantsContainer.removeAllViews()
        radioViewChecked = -1
        for (variant in model.variants!!) {
            // renderType > 0 switches the whole poll into results mode; the same check near the
            // end of this method hides the vote button.
            if (model.renderType > 0) {
                // Results mode: each variant is shown with its vote share
                @SuppressLint("InflateParams") val view = LayoutInflater.from(context).inflate(R.layout.poll_summary_row, null, false)
                val titleView = view.findViewById<TextView>(R.id.title)
                titleView.text = variant.getText()
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
                val counterView = view.findViewById<TextView>(R.id.vote_cnt)
                // The string resource is formatted with the percentage first and the vote count
                // second.
                counterView.text = SpacesApp.s(R.string.poll_vote_cnt, variant.percentage, variant.counter)
                counterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
                val bar = view.findViewById<ProgressBar>(R.id.vote_bar)
                // The percentage is used as the progress value unchanged, so the bar fills in
                // proportion to the bar's max.
                bar.progress = variant.percentage
                bar.progressDrawable.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.green), PorterDuff.Mode.SRC_ATOP)
                bar.indeterminateDrawable.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.inactive), PorterDuff.Mode.SRC_ATOP)

                variantsContainer.addView(view)
            } else {
                // Multiple choice polls use checkboxes, single choice ones use radio buttons
                val button: CompoundButton = if (model.type > 0) AppCompatCheckBox(context) else AppCompatRadioButton(context)
                button.text = variant.getText()
                // The button id is the variant's outerId, and the vote handler reads these ids
                // back as the selected variants, so the ids must be distinct within one poll.
                button.id = variant.outerId
                button.setPadding(Toolkit.dpToPx(6), Toolkit.dpToPx(8), 0, Toolkit.dpToPx(8))
                button.gravity = Gravity.CENTER_VERTICAL
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
                button.setTextColor(ContextCompat.getColorStateList(SpacesApp.instance, R.color.reason_radio))

                if (model.type > 0) {
                    button.setButtonDrawable(R.drawable.checkbox_standard)
                } else {
                    // The radio buttons sit in a plain LinearLayout rather than a RadioGroup, so
                    // the click listener below both records the choice and unchecks the other
                    // buttons through RadioGroupView.
                    CompoundButtonCompat.setButtonTintList(button, ContextCompat.getColorStateList(SpacesApp.instance, R.color.reason_radio))

                    button.setOnClickListener {
                        radioViewChecked = variant.outerId
                        RadioGroupView.updateViewsInContainerOnClick(variantsContainer, variant.outerId)
                    }
                }

                variantsContainer.addView(button)
            }
        }

        // Only status 1 shows the timing line and the notices; any other value shows the closed
        // text and hides every notice.
        if (model.status == 1) {
            if (model.notYetBegun) {
                durationView.text = SpacesApp.s(R.string.poll_not_begun)
            } else {
                // If endPoll is empty, only the begins text is shown; otherwise the ends text is
                // appended after a single space.
                val durationText = SpacesApp.s(R.string.poll_begins_in, model.beginPoll) + (if (!TextUtils.isEmpty(model.endPoll)) " " + SpacesApp.s(R.string.poll_and_ends_in, model.endPoll) else "")
                durationView.text = durationText
            }

            if (model.editorInfo != null) {
                // The property is read into a local so that it can be null-checked and used in one
                // place.
                val editorInfo = model.editorInfo

                if (editorInfo != null) {
                    editInfoView.text = HtmlCompat.fromHtml(SpacesApp.s(R.string.poll_edit_info, editorInfo.editorUrl, editorInfo.editorName, editorInfo.editorDate), HtmlCompat.FROM_HTML_MODE_LEGACY)
                }

                editInfoView.visibility = VISIBLE
            } else {
                editInfoView.visibility = GONE
            }

            // The two registration views are always shown or hidden together, and only the second
            // one carries the link text.
            if (!TextUtils.isEmpty(model.newRegUrl)) {
                newRegView2.text = HtmlCompat.fromHtml(SpacesApp.s(R.string.go_to_registration, model.newRegUrl), HtmlCompat.FROM_HTML_MODE_LEGACY)
                newRegView.visibility = VISIBLE
                newRegView2.visibility = VISIBLE
            } else {
                newRegView.visibility = GONE
                newRegView2.visibility = GONE
            }

            if (model.phoneNotActivated) {
                phoneNotActivatedView.visibility = VISIBLE
            } else {
                phoneNotActivatedView.visibility = GONE
            }

            if (!TextUtils.isEmpty(model.karmaError)) {
                // karmaError is rendered as HTML, so any links it contains become tappable through
                // the movement method set in the constructor.
                karmaErrorView.text = HtmlCompat.fromHtml(model.karmaError!!, HtmlCompat.FROM_HTML_MODE_LEGACY)
                karmaErrorView.visibility = VISIBLE
            } else {
                karmaErrorView.visibility = GONE
            }
        } else {
            durationView.text = SpacesApp.s(R.string.poll_closed)
            editInfoView.visibility = GONE
            newRegView.visibility = GONE
            newRegView2.visibility = GONE
            phoneNotActivatedView.visibility = GONE
            karmaErrorView.visibility = GONE
        }

        // The presence of editPollUrl only decides whether the button is shown; the edit request
        // itself uses model.outerId.
        if (!TextUtils.isEmpty(model.editPollUrl)) {
            editButton.setOnClickListener {
                // The callback may arrive off the main thread, so all view work is posted through
                // runUI; here `it` is the clicked button, and its context builds the dialog.
                PollsController.getPollForEdit(model.outerId) { modelForEdit ->
                    SpacesApp.runUI {
                        val createView = PollCreateView(it.context)
                        createView.fillWithPoll(modelForEdit)

                        val padding = Toolkit.dpToPx(4)
                        createView.setPadding(padding, padding, padding, padding)

                        // The form is wrapped in a NestedScrollView so that a long poll editor can
                        // scroll inside the dialog.
                        val dialog = AlertDialog.Builder(it.context, R.style.Theme_Spaces_Dialog)
                                .setView(NestedScrollView(it.context).apply { addView(createView) })
                                .create()

                        createView.onCancel = {
                            SpacesApp.runUI { dialog.dismiss() }
                        }

                        // A null edited poll returns early and leaves the dialog open.
                        createView.onCreate = onCreate@{ _, _, editedPoll ->
                            if (editedPoll == null) {
                                return@onCreate
                            }

                            SpacesApp.runUI {
                                // The view is rebuilt from the edited poll before the dialog
                                // closes.
                                setModel(editedPoll)
                                dialog.dismiss()
                            }
                        }

                        createView.onDelete = {
                            SpacesApp.runUI {
                                // After a delete, this whole view is hidden rather than removed
                                // from its parent.
                                visibility = GONE
                                dialog.dismiss()
                            }
                        }

                        dialog.show()
                    }
                }
            }

            editButton.visibility = VISIBLE
        } else {
            editButton.visibility = GONE
        }

        if (model.renderType > 0) {
            voteButton.visibility = GONE
        } else {
            // The selected ids are collected when the button is clicked rather than when setModel
            // runs, so they reflect the boxes checked at that moment.
            voteButton.setOnClickListener {
                val selectedVariants = ArrayList<Int>()

                if (model.type > 0) {
                    for (i in 0 until variantsContainer.childCount) {
                        // Only checkbox children are considered; any other child is skipped by the
                        // safe cast.
                        val view = variantsContainer.getChildAt(i) as? AppCompatCheckBox ?: continue

                        if (view.isChecked) {
                            selectedVariants.add(view.id)
                        }
                    }
                } else {
                    // For single choice, the id recorded by the radio click listener is sent as
                    // the only entry.
                    selectedVariants.add(radioViewChecked)
                }

                // The server returns the updated poll, and setModel redraws from it, so whether
                // results or buttons appear next depends on that model's renderType.
                PollsController.vote(model.outerId, selectedVariants) { newPollModel ->
                    SpacesApp.runUI {
                        setModel(newPollModel)
                    }
                }
            }

            voteButton.visibility = VISIBLE
        }
    }
}
