/*
 * Shows a dialog for editing a diary description of at most 250 symbols, with a formatting panel,
 * a live symbol counter, a preview and a save button. setupAndShow fills the text and owner fields
 * before the dialog is shown, then onCreateDialog builds the view through createView. The button
 * listeners share previewMode, previewModeTransfer and the view fields. Saving sends the text with
 * the owner to DiaryController; its callback hides the keyboard, posts the result through
 * Observation and closes the dialog. Colour choices arrive as a fragment result keyed
 * "chooseColor" and go to the format panel.
 */
package com.mt.app.spaces.activities.diary.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.DiaryController
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.EditTextWithClearFocus
import com.mt.app.spaces.views.FormatPanelView
import com.mt.app.spaces.views.base.ButtonView

import java.lang.ref.WeakReference

class DescriptionEditFragment : DialogFragment() {

    companion object {
        @JvmStatic
        fun setupAndShow(descr: String, owner: DiaryController.TopicCreateParams.OwnerParams) {
            SpacesApp.getInstance().currentActivity?.apply {
                DescriptionEditFragment().apply {
                    this.descr = descr
                    this.owner = owner
                    show(supportFragmentManager, DescriptionEditFragment::class.java.name)
                }
            }
        }
    }

    /**
     * The starting text, passed through Toolkit.processText before it enters the editor.
     */
    private var descr: String = ""
    var descrContainer: FrameLayout? = null
    var previewView: TextView? = null
    var descrView: EditTextWithClearFocus? = null
    private var formatPanel: FormatPanelView? = null
    /**
     * Being lateinit, this throws if read before setupAndShow assigns it; the save and preview
     * listeners both read it.
     */
    private lateinit var owner: DiaryController.TopicCreateParams.OwnerParams
    /**
     * True while the preview text is shown in place of the editor; each preview click toggles it.
     */
    var previewMode: Boolean = false
    /**
     * True while a preview request is pending. Clicks on the preview button are ignored meanwhile,
     * so only one request runs at a time.
     */
    var previewModeTransfer: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (a rotation, a restored process), the dialog has lost its
        // text and owner, held in fields: it closes, and the user opens it again.
        if (savedInstanceState != null) {
            showsDialog = false
            dismiss()
        }
    }

    fun createView(inflater: LayoutInflater): View {
        // Inflated without a parent because AlertDialog.Builder.setView attaches it.
        val view = inflater.inflate(R.layout.description_edit_fragment, null, false)
        val container = view.findViewById<FrameLayout>(R.id.descr_container)
        descrContainer = container
        val counter = view.findViewById<TextView>(R.id.symbol_counter)
        val edit = view.findViewById<EditTextWithClearFocus>(R.id.descr).apply {
            maxSymbols = 250
            // Held weakly so the editor does not keep the counter view alive.
            symbolCounter = WeakReference(counter)
            setText(Toolkit.processText(descr))
        }
        descrView = edit
        previewView = view.findViewById(R.id.preview)

        view.findViewById<FormatPanelView>(R.id.format_panel).apply {
            setEditText(edit)
            formatPanel = this
        }

        (view.findViewById<ButtonView>(R.id.save_button)).apply {
            background = SpacDrawableUtils.getBackgroundListWithInsets(
                R.color.textarea_border,
                R.color.colorWhite,
                R.color.btn_mail_links_pressed,
                0, 0, 1, 0
            )
            setTextColor(R.color.button_view)
            setOnClickListener {
                // Sends the editor's current text, not descr, which still holds the starting text.
                DiaryController.editDiaryDescr(descrView!!.editableText.toString(), owner) {
                    Toolkit.hideKeyboard(descrView)
                    // Hand the saved description to the observers of event 42
                    Observation.instance.post(Observation.DIARY_DESCR_CHANGED, it)
                    this@DescriptionEditFragment.dismiss()
                }
            }
        }
        (view.findViewById<ButtonView>(R.id.preview_button)).apply {
            background = SpacDrawableUtils.getBackgroundListWithInsets(
                R.color.textarea_border,
                R.color.colorWhite,
                R.color.btn_mail_links_pressed,
                0, 0, 0, 0
            )
            setTextColor(R.color.button_view_gray)
            setOnClickListener {
                if (!previewModeTransfer) {
                    // Leaving preview mode needs no request: the editor is shown again at once and
                    // the button goes back to the eye icon.
                    if (previewMode) {
                        setIcon(R.drawable.ic_eye)
                        setText(SpacesApp.s(R.string.text_preview))
                        previewView?.visibility = View.GONE
                        descrContainer?.visibility = View.VISIBLE
                        previewMode = false
                    } else {
                        // Set before the request starts, so a second click during it does nothing.
                        previewModeTransfer = true
                        DiaryController.descrPreview(
                            descrView?.editableText?.toString() ?: "", owner, {
                                // The result is applied on the UI thread because it touches views.
                                // On success both flags change together: preview on, pending off.
                                SpacesApp.runUI {
                                    setIcon(R.drawable.ic_edit)
                                    setText(SpacesApp.s(R.string.to_editor))
                                    previewView?.text = Toolkit.processText(it)
                                    previewView?.visibility = View.VISIBLE
                                    descrContainer?.visibility = View.GONE
                                    previewMode = true
                                    previewModeTransfer = false
                                }
                            },
                            {
                                // On failure only the pending flag clears. The editor stays
                                // visible and the user can click again.
                                previewModeTransfer = false
                            }
                        )
                    }
                }
            }

        }

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        // The base dialog is created but not used; the AlertDialog built below is returned
        // instead.
        super.onCreateDialog(savedInstanceState)

        // Registered with this fragment as lifecycle owner. For example, a bundle with "color" but
        // no "type" calls setColor(color, 1), and a bundle without "color" is ignored.
        parentFragmentManager.setFragmentResultListener("chooseColor", this) { _, b ->
            val color = b.getString("color")
            if (color != null) {
                formatPanel?.setColor(color, b.getInt("type", 1))
            }
        }

        return AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
            .setView(createView(LayoutInflater.from(activity)))
            .create()
    }

    /**
     * Drops the view references once the view is destroyed. The preview listener reaches
     * previewView and descrContainer only through ?. calls.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        formatPanel = null
        descrContainer = null
        descrView = null
        previewView = null
    }
}
