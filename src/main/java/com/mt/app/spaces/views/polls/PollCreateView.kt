/*
 * A form view for creating or editing a poll: a topic field, between two and twenty answer fields,
 * a duration spinner and option toggles, with save, cancel and delete buttons. Both constructors
 * inflate the layout, add the two starting answer fields and wire the buttons. The save button
 * gathers the field texts and sends them to PollsController.create, first calling
 * PollsController.wipe when that toggle is checked. fillWithPoll switches the form into edit mode.
 * A successful create stores the returned id in pollId, so later saves pass it back as an edit.
 */
package com.mt.app.spaces.views.polls

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.core.view.get

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.PollsController
import com.mt.app.spaces.models.polls.PollForEditModel
import com.mt.app.spaces.models.polls.PollModel
import com.mt.app.spaces.views.EditTextWithClearFocus
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.RightRadioButton

class PollCreateView : LinearLayout {
    /**
     * Called after a successful create with the id returned by the controller, the topic text as
     * typed, and the model, which may be null.
     */
    var onCreate: ((pollId: Int, text: String, model: PollModel?) -> Unit)? = null
    var onCancel: (() -> Unit)? = null
    var onDelete: (() -> Unit)? = null
    /**
     * Built once per view instance. Its keys are exactly the six DURATION values, which are all
     * distinct, so DurationAdapter's non-null lookups always find a title.
     */
    val DURATION_TITLE: Map<Int, String> = hashMapOf(
            DURATION.INFINITE to SpacesApp.s(R.string.infinite_poll),
            DURATION.ONE_DAY to SpacesApp.s(R.string.one_day),
            DURATION.THREE_DAYS to SpacesApp.s(R.string.three_days),
            DURATION.ONE_WEEK to SpacesApp.s(R.string.one_week),
            DURATION.ONE_MONTH to SpacesApp.s(R.string.one_month),
            DURATION.THREE_MONTHS to SpacesApp.s(R.string.three_months)
    )
    private val pollTopicView: EditTextWithClearFocus
    private val variantsContainer: LinearLayout
    private val removeVariantButton: ButtonView
    private val addVariantButton: ButtonView
    private val durationTitleView: TextView
    internal val durationView: Spinner
    internal val multiVariantsView: RightRadioButton
    private val wipeView: RightRadioButton
    internal val karmaRestrictsView: RightRadioButton
    private val saveButton: ButtonView
    private val cancelButton: ButtonView
    private val deleteButton: ButtonView
    /**
     * Set through setObject. While these are null, save falls back to ObjectConst.TYPE.DIARY_TOPIC
     * and id 0.
     */
    internal var objectId: Int? = null
    internal var objectType: Int? = null
    /**
     * Zero means a new poll. Once it is above zero, save sends the edit flag as true along with
     * this id.
     */
    internal var pollId = 0

    /**
     * Counts the answer fields added so far. It is kept within MIN_VARIANTS..MAX_VARIANTS by
     * addVariantView and removeVariantView, and it also serves as the child index for removal.
     */
    private var variantCnt = 0

    companion object {
        const val MAX_VARIANTS = 20
        const val MIN_VARIANTS = 2
    }

    object DURATION {
        /**
         * Each value is a product in the same unit. INFINITE is 60 times ONE_MONTH, which gives
         * 145152000.
         */
        const val INFINITE = 60 * 24 * 60 * 60 * 28
        /**
         * Works out to 86400, the same as 24 * 60 * 60, so it matches the form of the entries
         * below.
         */
        const val ONE_DAY = 60 * 24 * 60
        const val THREE_DAYS = 3 * 24 * 60 * 60
        const val ONE_WEEK = 7 * 24 * 60 * 60
        /**
         * Months are counted as 28 days here, and THREE_MONTHS is three of these.
         */
        const val ONE_MONTH = 28 * 24 * 60 * 60
        const val THREE_MONTHS = 3 * 28 * 24 * 60 * 60
    }

    /**
     * Adds two answer fields before the buttons are looked up, so the form opens at MIN_VARIANTS.
     * addVariantView never touches the buttons, so this order is safe.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.poll_create_view, this, true)
        pollTopicView = findViewById(R.id.poll_topic)
        variantsContainer = findViewById(R.id.variants_container)
        addVariantView()
        addVariantView()
        removeVariantButton = findViewById<ButtonView>(R.id.remove_variant).apply {
            setTextColor(R.color.button_view)
        }
        removeVariantButton.setOnClickListener {
            removeVariantView()
            addVariantButton.visibility = View.VISIBLE
            // This runs after the removal has happened. For example, 3 fields become 2, and the
            // remove button hides itself.
            if (variantCnt == MIN_VARIANTS) {
                it.visibility = View.GONE
            }
        }
        addVariantButton = findViewById<ButtonView>(R.id.add_variant).apply {
            setTextColor(R.color.button_view)
        }
        addVariantButton.setOnClickListener {
            addVariantView()
            removeVariantButton.visibility = View.VISIBLE
            if (variantCnt == MAX_VARIANTS) {
                it.visibility = View.GONE
            }
        }
        durationTitleView = findViewById(R.id.duration_title)
        durationView = findViewById<Spinner>(R.id.duration).apply {
            // Sets the dropdown to the screen width minus 50dp.
            dropDownWidth = SpacesApp.instance.resources.displayMetrics.widthPixels - Toolkit.dpToPx(50)
            adapter = DurationAdapter(this.context)
        }
        multiVariantsView = findViewById<RightRadioButton>(R.id.multi_variants).apply {
            background = SpacesApp.d(R.drawable.button_view_state_transparent)
        }
        wipeView = findViewById<RightRadioButton>(R.id.wipe).apply {
            background = SpacesApp.d(R.drawable.button_view_state_transparent)
        }
        karmaRestrictsView = findViewById<RightRadioButton>(R.id.karma_restricts).apply {
            background = SpacesApp.d(R.drawable.button_view_state_transparent)
        }
        saveButton = findViewById<ButtonView>(R.id.poll_save_button).apply {
            setTextColor(R.color.button_view)
        }
        saveButton.setOnClickListener {
            val pollTopic = pollTopicView.text.toString()
            val variantsAnswers = ArrayList<String>()
            (0 until variantsContainer.childCount).forEach { index ->
                (variantsContainer[index] as? EditTextWithClearFocus)?.also {
                    variantsAnswers.add(it.text.toString())
                }
            }
            if (wipeView.isChecked)
                // When the wipe toggle is checked, create is only issued from inside wipe's
                // completion callback, so the two requests run one after the other. Inside the
                // callbacks, the lambda parameter pollId shadows the field, while the create
                // arguments still read the field.
                PollsController.wipe(pollId) {
                    PollsController.create(objectType ?: ObjectConst.TYPE.DIARY_TOPIC,
                            objectId ?: 0,
                            (durationView.selectedItem as? Entry)?.value ?: 0,
                            pollTopic,
                            variantsAnswers,
                            multiVariantsView.isChecked,
                            karmaRestrictsView.isChecked,
                            pollId > 0,
                            pollId) { pollId, model ->
                        this.pollId = pollId
                        onCreate?.invoke(pollId, pollTopic, model)
                    }
                }
            else
                PollsController.create(objectType ?: ObjectConst.TYPE.DIARY_TOPIC,
                        objectId ?: 0,
                        (durationView.selectedItem as? Entry)?.value ?: 0,
                        pollTopic,
                        variantsAnswers,
                        multiVariantsView.isChecked,
                        karmaRestrictsView.isChecked,
                        pollId > 0,
                        pollId) { pollId, model ->
                    this.pollId = pollId
                    onCreate?.invoke(pollId, pollTopic, model)
                }

        }
        cancelButton = findViewById<ButtonView>(R.id.poll_cancel_button).apply {
            setTextColor(R.color.button_view_gray)
        }
        cancelButton.setOnClickListener {
            onCancel?.invoke()
        }
        deleteButton = findViewById<ButtonView>(R.id.poll_delete_button).apply {
            setTextColor(R.color.grey_to_black)
        }
    }

    /**
     * Does the same setup as the single-argument constructor, step for step. Any change to the
     * wiring has to be made in both.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.poll_create_view, this, true)
        pollTopicView = findViewById(R.id.poll_topic)
        variantsContainer = findViewById(R.id.variants_container)
        addVariantView()
        addVariantView()
        removeVariantButton = findViewById<ButtonView>(R.id.remove_variant).apply {
            setTextColor(R.color.button_view)
        }
        removeVariantButton.setOnClickListener {
            removeVariantView()
            addVariantButton.visibility = View.VISIBLE
            if (variantCnt == MIN_VARIANTS) {
                it.visibility = View.GONE
            }
        }
        addVariantButton = findViewById<ButtonView>(R.id.add_variant).apply {
            setTextColor(R.color.button_view)
        }
        addVariantButton.setOnClickListener {
            addVariantView()
            removeVariantButton.visibility = View.VISIBLE
            if (variantCnt == MAX_VARIANTS) {
                it.visibility = View.GONE
            }
        }
        durationTitleView = findViewById(R.id.duration_title)
        durationView = findViewById<Spinner>(R.id.duration).apply {
            dropDownWidth = SpacesApp.instance.resources.displayMetrics.widthPixels - Toolkit.dpToPx(50)
            adapter = DurationAdapter(this.context)
        }
        multiVariantsView = findViewById<RightRadioButton>(R.id.multi_variants).apply {
            background = SpacesApp.d(R.drawable.button_view_state_transparent)
        }
        wipeView = findViewById<RightRadioButton>(R.id.wipe).apply {
            background = SpacesApp.d(R.drawable.button_view_state_transparent)
        }
        karmaRestrictsView = findViewById<RightRadioButton>(R.id.karma_restricts).apply {
            background = SpacesApp.d(R.drawable.button_view_state_transparent)
        }
        saveButton = findViewById<ButtonView>(R.id.poll_save_button).apply {
            setTextColor(R.color.button_view)
        }
        saveButton.setOnClickListener {
            val pollTopic = pollTopicView.text.toString()
            val variantsAnswers = ArrayList<String>()
            (0 until variantsContainer.childCount).forEach { index ->
                (variantsContainer[index] as? EditTextWithClearFocus)?.also {
                    variantsAnswers.add(it.text.toString())
                }
            }

            if (wipeView.isChecked)
                PollsController.wipe(pollId) {
                    PollsController.create(objectType ?: ObjectConst.TYPE.DIARY_TOPIC,
                            objectId ?: 0,
                            (durationView.selectedItem as? Entry)?.value ?: 0,
                            pollTopic,
                            variantsAnswers,
                            multiVariantsView.isChecked,
                            karmaRestrictsView.isChecked,
                            pollId > 0,
                            pollId) { pollId, model ->
                        this.pollId = pollId
                        onCreate?.invoke(pollId, pollTopic, model)
                    }
                }
            else
                PollsController.create(objectType ?: ObjectConst.TYPE.DIARY_TOPIC,
                        objectId ?: 0,
                        (durationView.selectedItem as? Entry)?.value ?: 0,
                        pollTopic,
                        variantsAnswers,
                        multiVariantsView.isChecked,
                        karmaRestrictsView.isChecked,
                        pollId > 0,
                        pollId) { pollId, model ->
                    this.pollId = pollId
                    onCreate?.invoke(pollId, pollTopic, model)
                }
        }
        cancelButton = findViewById<ButtonView>(R.id.poll_cancel_button).apply {
            setTextColor(R.color.button_view_gray)
        }
        cancelButton.setOnClickListener {
            onCancel?.invoke()
        }
        deleteButton = findViewById<ButtonView>(R.id.poll_delete_button).apply {
            setTextColor(R.color.grey_to_black)
        }
    }

    private fun addVariantView() {
        // Does nothing once MAX_VARIANTS fields exist, which is why fillWithPoll can call it in a
        // loop without going past 20.
        if (variantCnt < MAX_VARIANTS) {
            variantCnt++
            variantsContainer.addView(EditTextWithClearFocus(context).apply {
                // The hint number is the new count, so the third field added reads as answer 3.
                hint = SpacesApp.s(R.string.numbered_answer_variant, variantCnt)
                setHintTextColor(SpacesApp.c(R.color.comment_form_hint))
                background = SpacesApp.d(R.drawable.input_bg)
                setTextColor(SpacesApp.c(R.color.colorBlack))
                minLines = 1
                maxLines = 1
                setEms(10)
                imeOptions = EditorInfo.IME_ACTION_NEXT
                // Only the second and later fields get an 8dp top margin. The first uses whatever
                // default params addView assigns.
                if (variantCnt > 1)
                    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                        setMargins(0, Toolkit.dpToPx(8), 0, 0)
                    }
            })
        }
    }

    private fun removeVariantView() {
        if (variantCnt > MIN_VARIANTS) {
            // This relies on the container holding only answer fields, so that index variantCnt -
            // 1 is the last one. With 4 fields, it removes child 3.
            variantsContainer.removeViewAt(variantCnt - 1)
            variantCnt--
        }
    }

    /**
     * Puts the form into edit mode for an existing poll. description and variants must be
     * non-null, because the !! operator throws otherwise.
     */
    fun fillWithPoll(model: PollForEditModel) {
        pollId = model.outerId
        setObject(model.objectId, model.objectType)
        pollTopicView.setText(HtmlCompat.fromHtml(model.description!!, HtmlCompat.FROM_HTML_MODE_LEGACY))
        // Brings the field count toward the model's count, clamped by the add and remove guards.
        // For example, 25 variants yields 20 fields, and 1 variant leaves 2.
        if (model.variants!!.size > variantCnt)
            (0 until model.variants!!.size - variantCnt).forEach { _ -> addVariantView() }
        else if (model.variants!!.size < variantCnt)
            (0 until variantCnt - model.variants!!.size).forEach { _ -> removeVariantView() }
        // Button visibility is recomputed here because the loops above bypass the click handlers
        // that normally toggle it.
        if (variantCnt > MIN_VARIANTS)
            removeVariantButton.visibility = View.VISIBLE
        else
            removeVariantButton.visibility = View.GONE
        if (variantCnt < MAX_VARIANTS)
            addVariantButton.visibility = View.VISIBLE
        else
            addVariantButton.visibility = View.GONE
        (0 until minOf(variantsContainer.childCount, model.variants!!.size)).forEach { i ->
            (variantsContainer[i] as? EditTextWithClearFocus)?.setText(HtmlCompat.fromHtml(model.variants!![i], HtmlCompat.FROM_HTML_MODE_LEGACY))
        }
        karmaRestrictsView.isChecked = model.karmaRestricts
        // In edit mode the multi-answer toggle and the duration controls are hidden, and the wipe
        // toggle and delete button are shown.
        wipeView.visibility = View.VISIBLE
        multiVariantsView.visibility = View.GONE
        durationView.visibility = View.GONE
        durationTitleView.visibility = View.GONE
        deleteButton.visibility = View.VISIBLE
        // Each call replaces the previous listener, so delete always targets the most recently
        // filled poll. onDelete fires only from the controller's completion callback.
        deleteButton.setOnClickListener {
            PollsController.delete(model.outerId) {
                onDelete?.invoke()
            }
        }
    }

    /**
     * Stores the target object for later saves. It can be called on its own for a new poll, or
     * through fillWithPoll.
     */
    fun setObject(objectId: Int, objectType: Int) {
        this.objectId = objectId
        this.objectType = objectType
    }

    /**
     * Feeds the duration spinner from a fixed list of Entry items. It is an inner class so that
     * getDropDownView can read the spinner's current selection.
     */
    private inner class DurationAdapter(private val mContext: Context) : BaseAdapter() {
        private val mEntries = ArrayList<Entry>()

        init {
            // The list order sets the spinner order. INFINITE comes first, so it is what the
            // spinner shows before the user picks anything.
            listOf(DURATION.INFINITE,
                    DURATION.ONE_DAY,
                    DURATION.THREE_DAYS,
                    DURATION.ONE_WEEK,
                    DURATION.ONE_MONTH,
                    DURATION.THREE_MONTHS).forEach { value ->
                mEntries.add(Entry(value, DURATION_TITLE[value]!!))
            }
        }

        override fun getCount(): Int {
            return mEntries.size
        }

        override fun getItem(position: Int): Entry {
            return mEntries[position]
        }

        override fun getItemId(position: Int): Long {
            // Every row reports the same id, so selection is tracked by position or by
            // Entry.value, not by id.
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val entry = getItem(position)
            // Reuses a recycled row if one is passed in. Otherwise it inflates a new one and sets
            // its text size in pixels from the main text dimension.
            val view: TextView = (convertView as TextView?)
                    ?: (LayoutInflater.from(mContext).inflate(R.layout.chat_ban_list_spinner_item, parent, false) as TextView).apply {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
                    }
            view.text = entry.title
            return view
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A new RightRadioButton is built for every row and convertView is never reused. This
            // keeps the checked state from carrying over between rows.
            return getItem(position).let { entry ->
                RightRadioButton(mContext,
                        entry.value,
                        null,
                        entry.title).apply {
                    setUnFocused()
                    // Rows are compared by duration value, so only the row matching the currently
                    // selected Entry shows as checked.
                    if (entry.value == (durationView.selectedItem as? Entry)?.value)
                        this.isChecked = true
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                }
            }
        }
    }

    /**
     * value is the duration sent to PollsController.create, and title is the label shown in the
     * spinner.
     */
    class Entry(var value: Int, var title: String)
}
