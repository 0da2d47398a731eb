/*
 * Shows a channel picker dialog: the first screen lists channel categories, tapping a category
 * loads that category's channels, and typing in the search field loads matching channels instead.
 * Tapping a channel passes it to the onChoose callback and closes the dialog. setupAndShow fetches
 * the categories first, then puts them and the callback in fields before showing the fragment.
 * onCreateDialog then attaches the category click handlers and builds the view. currentStage
 * records which list is on screen, and the back key and an emptied search field both use it to
 * decide what to redraw.
 */
package com.mt.app.spaces.activities.diary.fragments

import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.DiaryController
import com.mt.app.spaces.fragments.RulesFragment
import com.mt.app.spaces.models.blogs.channels.ChannelCategoryModel
import com.mt.app.spaces.models.blogs.channels.ChannelForAddModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.AutoCompleteViewWithClearFocus

/**
 * Categories and the callback live only in fields, not in arguments, so they must be set before
 * the dialog is created; onCreateDialog reads categories with !!.
 */
class ChannelsFragment : DialogFragment(), TextWatcher, TextView.OnEditorActionListener {

    private var channelSearchForm: AutoCompleteViewWithClearFocus? = null
    /**
     * The most recently loaded list, replaced by every category click and every non-empty search
     * result.
     */
    private var channels: ArrayList<ChannelForAddModel>? = null
    /**
     * Holds one of the STAGE constants; back handling and the emptied search field both read it.
     */
    private var currentStage = STAGE.CATEGORIES
    private var categories: ArrayList<ChannelCategoryModel>? = null
    private var onChoose: ((ChannelForAddModel) -> Unit)? = null
    private var channelsContainer: LinearLayout? = null
    /**
     * Rebuilds the container from categories, which must be non-null. Their click handlers are the
     * ones attached in onCreateDialog.
     */
    private fun fillCategories() {
        channelsContainer?.removeAllViews()
        for (i in 0 until categories!!.size) {
            channelsContainer?.addView(categories!![i].display(requireContext()))
        }
    }

    fun fillChannels() {
        // Results arrive later through SpacesApp.runUI, possibly after the dialog is gone;
        // requireContext would throw on a detached fragment.
        if (!isAdded) return
        channelsContainer?.removeAllViews()
        // The click handlers keep the list they were built from, even if the field is replaced later
        val chans = channels
        if (chans != null) {
            for (i in 0 until chans.size) {
                // If onChoose is null, the tap only dismisses the dialog.
                chans[i].onClickListener = View.OnClickListener {
                    onChoose?.invoke(chans[i])
                    dismiss()
                }
                channelsContainer?.addView(chans[i].display(requireContext()))
            }
        }
    }

    /**
     * Only clears focus and hides the keyboard; the results were already requested by
     * onTextChanged while the user typed.
     */
    private fun searchButtonAction(query: String) {
        channelSearchForm?.clearFocus()
        Toolkit.hideKeyboard(channelSearchForm)
    }

    override fun afterTextChanged(s: Editable) {}
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    fun createView(inflater: LayoutInflater): View {
        // Inflated without a parent because the view is handed to the AlertDialog through setView.
        val fragmentView = inflater.inflate(R.layout.channels_fragment, null, false)
        channelsContainer = fragmentView.findViewById(R.id.channels_container)

        // karma info
        val karmaInfoImage = fragmentView.findViewById<AppCompatImageView>(R.id.karma_info)
        // Loads the icon from the app assets on every creation; use closes the stream after
        // decoding.
        karmaInfoImage.setImageDrawable(
            SpacesApp.getInstance().assets.open("question_circle.png").use {
                Drawable.createFromStream(
                    it,
                    null
                )
            }
        )
        karmaInfoImage.setOnClickListener { RulesFragment.setupAndShow(null, specialType = RulesFragment.TYPE.KARMA) }
        val myKarmaText = fragmentView.findViewById<TextView>(R.id.my_karma_text)
        myKarmaText.text = HtmlCompat.fromHtml(
            SpacesApp.s(
                R.string.your_karma_is,
                SpacesApp.getInstance().user?.karma
            ),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        val karmaWarningText = fragmentView.findViewById<TextView>(R.id.karma_warning_text)
        karmaWarningText.movementMethod = LinkMovementMethod.getInstance()
        val warningText = SpacesApp.s(R.string.channel_select_karma_warning)
        val warningLinkTitle = SpacesApp.s(R.string.channel_select_karma_warning_link_title)
        // The span skips warningText and the joining space. For example, with a 10-character
        // warning and a 5-character title, the span covers indices 11 to 16, which is the title
        // alone.
        val fullText = SpannableString(TextUtils.concat(warningText, " ", warningLinkTitle))
        fullText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                RulesFragment.setupAndShow(null, specialType = RulesFragment.TYPE.CHANNELS)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                ds.color = SpacesApp.c(R.color.link)
            }
        }, warningText.length + 1, warningText.length + warningLinkTitle.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        karmaWarningText.text = fullText
        val karmaWarningText2 = fragmentView.findViewById<TextView>(R.id.karma_warning_text2)
        karmaWarningText2.text = HtmlCompat.fromHtml(
            SpacesApp.s(R.string.channel_select_karma_warning2),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )

        // search form
        val searchFormContainer = fragmentView.findViewById<LinearLayout>(R.id.search_form_container)
        val searchFormView = layoutInflater.inflate(R.layout.search_form, null, false)
        val searchField = searchFormView.findViewById<AutoCompleteViewWithClearFocus>(R.id.search)
        searchField.background = SpacDrawableUtils.getAroundBackground(
            R.color.sidebar_bg_search_stroke_light,
            R.color.colorWhite
        )
        searchField.setTextColor(SpacesApp.c(R.color.colorBlack))
        searchField.hint = SpacesApp.s(R.string.channel_search)
        // The fragment is both the TextWatcher and the editor action listener, so every edit
        // reaches onTextChanged.
        searchField.addTextChangedListener(this)
        searchField.setOnEditorActionListener(this)
        channelSearchForm = searchField
        searchFormContainer.addView(searchFormView)
        // The view always opens on the category list, matching the default stage.
        fillCategories()
        return fragmentView
    }

    fun getCategories(): ArrayList<ChannelCategoryModel>? {
        return categories
    }

    fun getChannels(): ArrayList<ChannelForAddModel>? {
        return channels
    }

    fun getCurrentStage(): Int {
        return currentStage
    }

    fun getOnChoose(): ((ChannelForAddModel) -> Unit)? {
        return onChoose
    }

    /**
     * Returns true when it consumed the back press by returning from the channel or search list to
     * categories. The search text is left as it was. Returning false lets the dialog treat back as
     * usual.
     */
    fun onBackPressed(): Boolean {
        if (currentStage != STAGE.CATEGORIES) {
            fillCategories()
            currentStage = STAGE.CATEGORIES
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (a rotation, a restored process), the dialog has lost its
        // categories and callback, held in fields: it closes, and the user opens it again.
        if (savedInstanceState != null) {
            // showsDialog is turned off before dismiss so no dialog is built from the empty
            // fields, which onCreateDialog would hit through categories!!.
            showsDialog = false
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        // The result of super is not used; the dialog is built from the AlertDialog.Builder below.
        super.onCreateDialog(savedInstanceState)
        // Each category loads its own channels by outerId. The response may come off the main
        // thread, so only the drawing is posted through runUI, while the fields are set directly.
        for (i in 0 until categories!!.size) {
            categories!![i].onClickListener = View.OnClickListener {
                DiaryController.getCategoryChannels(
                    categories!![i].outerId
                ) { channels ->
                    this.channels = channels
                    currentStage = STAGE.CHANNELS
                    SpacesApp.runUI { fillChannels() }
                }
            }
        }
        val builder = AlertDialog.Builder(
            requireActivity(),
            R.style.Theme_Spaces_Dialog
        )
        val inflater = LayoutInflater.from(activity)
        val dialog = builder.setView(createView(inflater)).create()
        // Only ACTION_UP of the back key is intercepted. It is consumed when onBackPressed stepped
        // back to categories; otherwise false is returned and the dialog closes normally.
        dialog.setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                return@setOnKeyListener onBackPressed()
            }
            false
        }
        return dialog
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Other IME actions, such as done or next, are left to the default handling by returning
        // false.
        return if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchButtonAction(v?.text.toString())
            true
        } else {
            false
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Each non-empty change starts a separate search request, and whichever response arrives
        // last sets channels and the SEARCH stage.
        if (!TextUtils.isEmpty(s)) {
            DiaryController.searchChannels(
                s.toString(),
                true
            ) { channels ->
                this.channels = channels
                currentStage = STAGE.SEARCH
                SpacesApp.runUI { fillChannels() }
            }
        } else {
            // Clearing the field redraws the current stage. For example, after a search for "ab"
            // the stage is SEARCH, so deleting the text shows the list still held in channels
            // rather than the categories.
            if (currentStage == STAGE.CATEGORIES) {
                fillCategories()
            } else {
                fillChannels()
            }
        }
    }

    fun setCategories(categories: ArrayList<ChannelCategoryModel>?) {
        this.categories = categories
    }

    fun setChannels(channels: ArrayList<ChannelForAddModel>?) {
        this.channels = channels
    }

    /**
     * Expects one of the STAGE constants; no check is made, and any other value acts like a
     * non-category stage.
     */
    fun setCurrentStage(currentStage: Int) {
        this.currentStage = currentStage
    }

    fun setOnChoose(onChoose: ((ChannelForAddModel) -> Unit)?) {
        this.onChoose = onChoose
    }

    /**
     * Integer stage codes stored in currentStage and compared with it.
     */
    object STAGE {
        const val CATEGORIES = 1
        const val CHANNELS = 2
        const val SEARCH = 3
    }

    companion object {
        /**
         * Lets Java callers use ChannelsFragment.setupAndShow without going through Companion.
         */
        @JvmStatic
        fun setupAndShow(
            onChooseChannel: (ChannelForAddModel) -> Unit
        ) {
            // Attached as the fragment's arguments but left empty; categories and the callback go
            // only into fields.
            val bundle = Bundle()
            // The fragment is created only after the categories arrive. If no activity is current
            // at that moment, nothing is shown and onChooseChannel is never called.
            DiaryController.getChannelCategories { categories ->
                val currentActivity =
                    SpacesApp.getInstance().currentActivity
                if (currentActivity != null) {
                    val channelsFragment = ChannelsFragment()
                    channelsFragment.categories = categories
                    channelsFragment.onChoose = onChooseChannel
                    channelsFragment.arguments = bundle
                    channelsFragment.show(
                        currentActivity.supportFragmentManager,
                        ChannelsFragment::class.java.name
                    )
                }
            }
        }
    }
}
