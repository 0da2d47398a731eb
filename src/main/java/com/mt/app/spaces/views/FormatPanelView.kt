package com.mt.app.spaces.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Uploader
import com.mt.app.spaces.fragments.ColorPickerFragment
import com.mt.app.spaces.views.base.ButtonView

/**
 * Row of formatting buttons over a text field. Each button wraps the selection (or inserts an
 * empty pair at the caret) in a bb-code tag; the colour buttons open ColorPickerFragment with
 * their type, and the picked colour comes back through setColor. allowAddAttaches adds buttons
 * that pick attachments which are put into the text as tags.
 */
class FormatPanelView : LinearLayout {
    private var mEditText: EditText? = null
    private var mLimit = 0
    private var mDirId = -1

    /** Created by allowAddAttaches; it uploads the attachments picked from this panel. */
    var uploader: Uploader? = null
        private set

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.format_panel_view, this, true)
        bindTag(R.id.format_bold, "b")
        bindTag(R.id.format_italic, "i")
        bindTag(R.id.format_underline, "u")
        bindTag(R.id.format_strike, "s")
        findViewById<ButtonView>(R.id.format_color).setOnClickListener { ColorPickerFragment.setupAndShow(COLOR_TYPE.TEXT) }
        findViewById<ButtonView>(R.id.format_background).setOnClickListener { ColorPickerFragment.setupAndShow(COLOR_TYPE.BACKGROUND) }
        findViewById<LinearLayout>(R.id.format_attaches).visibility = GONE
    }

    private fun bindTag(id: Int, tag: String) {
        findViewById<ButtonView>(id).setOnClickListener { wrapSelection("[$tag]", "[/$tag]") }
    }

    fun setEditText(editText: EditText?) {
        mEditText = editText
    }

    /**
     * Shows the attach buttons. The picked files go through an Uploader that marks them as active
     * attachments of fragment, so the fragment puts them into the text.
     */
    fun allowAddAttaches(fragment: Fragment, limit: Int, dirId: Int) {
        mLimit = limit
        mDirId = dirId
        uploader = Uploader(context, fragment, limit, true)
        findViewById<LinearLayout>(R.id.format_attaches).visibility = VISIBLE
        bindAttach(R.id.format_attach_picture, R.id.picture)
        bindAttach(R.id.format_attach_video, R.id.video)
        bindAttach(R.id.format_attach_audio, R.id.audio)
        bindAttach(R.id.format_attach_file, R.id.file)
    }

    private fun bindAttach(id: Int, menuId: Int) {
        findViewById<ButtonView>(id).setOnClickListener {
            uploader?.run {
                setLimit(mLimit)
                onMenuItemClick(menuId, mDirId)
            }
        }
    }

    /**
     * color is "#RRGGBB"; type is a COLOR_TYPE value and picks the tag.
     */
    fun setColor(color: String, type: Int) {
        val tag = COLOR_TAGS[type] ?: return
        wrapSelection("[$tag=$color]", "[/$tag]")
    }

    private fun wrapSelection(open: String, close: String) {
        val edit = mEditText ?: return
        val text = edit.text ?: return
        var start = edit.selectionStart
        var end = edit.selectionEnd
        if (start < 0) start = text.length
        if (end < 0) end = start
        if (start > end) {
            val t = start
            start = end
            end = t
        }
        text.insert(end, close)
        text.insert(start, open)
        edit.setSelection(start + open.length, end + open.length)
        edit.requestFocus()
    }

    object COLOR_TYPE {
        const val TEXT = 1
        const val BACKGROUND = 2
    }

    companion object {
        private val COLOR_TAGS = mapOf(COLOR_TYPE.TEXT to "color", COLOR_TYPE.BACKGROUND to "bg")

        /** Title of the colour picker for each colour type. */
        @JvmStatic
        val COLOR_TAG_TO_TITLE: Map<Int, String>
            get() = mapOf(
                COLOR_TYPE.TEXT to SpacesApp.s(R.string.text_color),
                COLOR_TYPE.BACKGROUND to SpacesApp.s(R.string.background_color)
            )
    }
}
