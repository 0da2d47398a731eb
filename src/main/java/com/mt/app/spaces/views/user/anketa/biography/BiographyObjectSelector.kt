/*
 * A form row for picking a biography object by typing. Each edit restarts a 500 ms timer. When the
 * timer fires, the text goes to ServicesController.searchBiographyObject, and the results are
 * drawn on the UI thread as radio rows, plus a create row unless some title equals the text
 * exactly. Every choice goes through selectObject, which stores the id and a plain-text caption,
 * hides the list and calls onObjectSelect. setModel fills the row before getParams reads the
 * stored caption, and input focus switches between the access-settings panel and the search
 * button.
 */
package com.mt.app.spaces.views.user.anketa.biography

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.text.HtmlCompat
import androidx.core.view.forEach
import androidx.core.view.isVisible

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.ServicesController
import com.mt.app.spaces.models.user.anketa.biography.BiographyObjectSelectorModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.AutoCompleteViewWithClearFocus
import com.mt.app.spaces.views.acl.ACLSettingsView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.RightRadioButton

import java.util.Timer
import java.util.TimerTask

/**
 * Listens to its own input field, both as the text watcher that drives searches and as the handler
 * for the keyboard's search action.
 */
class BiographyObjectSelector(context: Context) : LinearLayout(context), TextWatcher, TextView.OnEditorActionListener {

    private val allContainer: LinearLayout

    private val caption: TextView
    private val searchButton: AppCompatImageView

    private val accessSettingsView: ACLSettingsView

    /**
     * Holds the result rows; selectObject walks its children and unchecks each RightRadioButton
     * whose id differs from the chosen one.
     */
    internal val objectsContainer: LinearLayout
    private val objectView: AutoCompleteViewWithClearFocus

    private val errorView: TextView

    /**
     * parentId and biographyType are passed to every search request; name is the key getParams
     * uses for the chosen caption.
     */
    var parentId: Long = 0

    var name = ""

    var biographyType = 0

    /**
     * Id 0 is stored both by setModel and by the create row, so it doesn't tell the two apart.
     */
    private var currentObject: Int = 0
    private var currentCaption = ""

    /**
     * Replaced on every text change, so cancel here only reaches the newest pending search.
     */
    private var searchTimer = Timer()

    var onObjectSelect: ((Int) -> Unit)? = null

    init {
        // Inflated with attachToRoot true, so the findViewById calls below search this view's own
        // children.
        LayoutInflater.from(context).inflate(R.layout.object_selector_view, this, true)

        allContainer = findViewById(R.id.all)

        caption = findViewById(R.id.selector_caption)
        searchButton = findViewById(R.id.search_button)

        accessSettingsView = findViewById<ACLSettingsView>(R.id.access_settings).apply {
            this.fragmentMode = true
        }

        objectsContainer = findViewById(R.id.objects_container)

        objectView = findViewById<AutoCompleteViewWithClearFocus>(R.id.object_input).also {
            it.background = SpacDrawableUtils.getAroundBackground(R.color.sidebar_bg_search_stroke_light, R.color.colorWhite)
            it.setTextColor(SpacesApp.c(R.color.colorBlack))
            it.addTextChangedListener(this)
            it.setOnEditorActionListener(this)

            // Clearing focus, as selectObject and the search action do, shows the access settings
            // again and closes the result list.
            it.onFocusChangeListener = OnFocusChangeListener { view: View?, hasFocus ->
                if (hasFocus) {
                    accessSettingsView.visibility = GONE
                    searchButton.visibility = VISIBLE
                } else {
                    accessSettingsView.visibility = VISIBLE
                    searchButton.visibility = GONE

                    objectsContainer.visibility = GONE
                }
            }
        }

        searchButton.setOnClickListener {
            searchButtonAction(objectView.text.toString())
        }

        errorView = findViewById(R.id.error)
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Consumes only the keyboard search action; every other action returns false so the
        // default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchButtonAction(v?.text.toString())
            return true
        }

        return false
    }

    /**
     * Ends editing and hides the keyboard; the focus listener then closes the list, so results
     * only come from the timer started in onTextChanged.
     */
    private fun searchButtonAction(query: String) {
        objectView.clearFocus()
        Toolkit.hideKeyboard(objectView)
    }

    override fun afterTextChanged(s: Editable) {}
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Text written by an autocomplete completion does not start a new search.
        if (objectView.isPerformingCompletion) {
            return
        }

        // Restart the delayed search on every change, so only the last input is searched
        searchTimer.cancel()
        // Kept in a local so run() cancels its own timer, ending its thread, even after
        // searchTimer points to a newer one.
        val timer = Timer()
        searchTimer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()

                // For empty text no request is made, and the list is left as it was.
                if (!TextUtils.isEmpty(s)) {
                    ServicesController.searchBiographyObject(biographyType, parentId, s.toString(), 0, 5) { objects, total, emptyMessage ->
                        SpacesApp.runUI {
                            // Each response replaces the previous rows instead of adding to them.
                            objectsContainer.removeAllViews()

                            var isExist = false
                            if (objects.isNotEmpty()) {
                                for (model in objects) {
                                    objectsContainer.addView(RightRadioButton(context, model.outerId.toInt(), null, model.title, true).also { view ->
                                        view.setOnClick { checked ->
                                            selectObject(model.outerId.toInt(), model.title)
                                        }
                                    })

                                    // The match is exact and case-sensitive: typing "Paris"
                                    // against a title "Paris" hides the create row, while "paris"
                                    // still shows it.
                                    if (s.toString() == model.title) {
                                        isExist = true
                                    }
                                }
                            } else {
                                // With no results, the server's emptyMessage is shown as one
                                // padded row with a 40 dp compass icon.
                                objectsContainer.addView(TextView(context).also {
                                    it.text = emptyMessage

                                    val drawable = SpacesApp.d(R.drawable.ic_compass).mutate()
                                    drawable.setBounds(0, 0, Toolkit.dpToPx(40), Toolkit.dpToPx(40))

                                    it.setCompoundDrawables(drawable, null, null, null)
                                    it.compoundDrawablePadding = Toolkit.dpToPx(12)
                                    it.setPadding(Toolkit.dpToPx(12), Toolkit.dpToPx(12), Toolkit.dpToPx(12), Toolkit.dpToPx(12))
                                    it.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
                                    it.background = SpacesApp.d(R.drawable.button_view_state)
                                })
                            }

                            if (!isExist) {
                                // Offers to use the typed text as a new object, selected with id
                                // 0.
                                objectsContainer.addView(ButtonView(context, null, "").also {
                                    it.setHtmlText(SpacesApp.s(R.string.create_object, s))
                                    it.setTextColorUno(R.color.link)
                                    it.showArrow()

                                    it.setOnClickListener { view ->
                                        selectObject(0, s.toString())
                                    }
                                })
                            }

                            objectsContainer.visibility = VISIBLE
                        }
                    }
                }
            }
        }, 500L)
    }

    /**
     * A null or blank caption still clears focus and hides the list, but keeps the stored id and
     * caption and skips the callback.
     */
    internal fun selectObject(id: Int, caption: String?) {
        objectView.clearFocus()
        Toolkit.hideKeyboard(objectView)

        objectsContainer.visibility = GONE

        if (caption.isNullOrBlank()) {
            return
        }

        // Captions may carry HTML, so they are turned into plain text first; for example "A &amp;
        // B" becomes "A & B".
        val captionNormalized = HtmlCompat.fromHtml(caption, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
        objectView.setText(captionNormalized, false)

        currentObject = id
        currentCaption = captionNormalized

        // After this loop, at most the rows whose id equals the chosen id stay checked.
        objectsContainer.forEach { child ->
            (child as? RightRadioButton)?.let { radio ->
                if (radio.getCheckId() != id) {
                    radio.isChecked = false
                }
            }
        }

        onObjectSelect?.invoke(id)
    }

    /**
     * For SITES the stored caption comes from value, for other types from title. In both cases id
     * 0 is stored and onObjectSelect, if set, fires with 0.
     */
    fun setModel(model: BiographyObjectSelectorModel) {
        caption.text = "${model.label}:"

        parentId = model.parentId
        biographyType = model.type
        name = model.name

        objectView.setHint(model.placeholder)

        if(biographyType == BiographyObjectSelectorModel.BIOGRAPHY_TYPE.SITES) {
            objectView.setText(model.value, false)
            selectObject(0, model.value)
        }
        else {
            objectView.setText(model.title, false)
            selectObject(0, model.title)
        }

        objectsContainer.removeAllViews()

        // Without access settings, the search button takes the panel's place.
        model.accessSettings?.also {
            accessSettingsView.setModel(it)

            accessSettingsView.visibility = VISIBLE
            searchButton.visibility = GONE
        } ?: run {
            accessSettingsView.visibility = GONE
            searchButton.visibility = VISIBLE
        }

        // Only hides the row; a later call with isHidden false does not make it visible again.
        if (model.isHidden) {
            this.visibility = GONE
        }

        setError(model.errorText)
    }

    fun getParams(): Map<String, String> {
        // Example: name "city" and caption "Paris" give {city=Paris}. While the input has focus
        // the panel is hidden, so its parameters are left out. If a panel key equals name, putAll
        // overwrites the caption.
        return mutableMapOf(name to currentCaption).also {
            if (accessSettingsView.isVisible) {
                it.putAll(accessSettingsView.getParams())
            }
        }
    }

    fun setError(error: String?) {
        // Non-empty text outlines the whole row in error colours with 8 dp of top padding; null or
        // empty text resets it to transparent with no padding.
        if (TextUtils.isEmpty(error).not()) {
            errorView.text = error

            errorView.visibility = VISIBLE

            allContainer.background = SpacDrawableUtils.getAroundBackground(R.color.error_text2, R.color.error_background2)
            allContainer.setPadding(0, Toolkit.dpToPx(8), 0, 0)
        } else {
            errorView.visibility = GONE

            allContainer.background = ColorDrawable(SpacesApp.c(R.color.transparent))
            allContainer.setPadding(0, 0, 0, 0)
        }
    }
}
