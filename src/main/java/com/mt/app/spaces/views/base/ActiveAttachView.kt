/*
 * Turns markup that may embed file-attachment script blocks into a vertical stack of text views
 * and attachment wrappers. Assigning `text` clears all children and the attachment list. It then
 * splits the markup with Toolkit.splitText and, for each index, adds that sub-text above its
 * attachment, with any leftover sub-text added last. The text color, custom background and
 * isExternalPlaylist are only read while `text` is being built, so they must be set before that
 * assignment to take effect.
 */
package com.mt.app.spaces.views.base

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.widget.LinearLayout
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.containers.AttachmentsWrapper
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class ActiveAttachView : LinearLayout {
    /**
     * Taken from the View's own context at construction; every child view is created with it.
     */
    var mContext: Context = context
    /**
     * Null leaves child text views at their default color; otherwise it is a color resource id,
     * resolved through SpacesApp.c when each text view is added.
     */
    private var textColor: Int? = null
    /**
     * Replaced by a new list on every `text` assignment, so a list obtained earlier from
     * `attachments` keeps the old entries.
     */
    private var mAttaches = mutableListOf<AttachModel>()
    /**
     * Zero means no custom background, so wrappers keep their own.
     */
    var mCustomAttachBackground = 0

    constructor(context: Context) : super(context) {
        orientation = VERTICAL
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = VERTICAL
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        orientation = VERTICAL
    }

    /**
     * Returns the live list rather than a copy.
     */
    val attachments: MutableList<AttachModel>
        get() = mAttaches

    private fun addText(text: CharSequence) {
        val textView = UpdateDrawableTextView(mContext)
        val result = Toolkit.prepareTextForView(text, textView)
        addTextCommon(textView, result)
    }

    private fun addText(text: String) {
        val textView = UpdateDrawableTextView(mContext)
        val result = Toolkit.prepareTextForView(text, textView)
        addTextCommon(textView, result)
    }

    /**
     * A result that is empty or only whitespace adds no view at all. LinkMovementMethod makes
     * links inside the text respond to taps.
     */
    private fun addTextCommon(textView: UpdateDrawableTextView, result: CharSequence) {
        if (!TextUtils.isEmpty(result.trim())) {
            textColor?.let {
                textView.setTextColor(SpacesApp.c(it))
            }
            textView.movementMethod = LinkMovementMethod.getInstance()
            textView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            textView.text = result
            addView(textView)
        }
    }

    fun setCustomAttachBackground(background: Int) {
        mCustomAttachBackground = background
    }

    var isExternalPlaylist = false

    /** The markup last set; setting it rebuilds the view. */
    var text: String = ""
        set(textVal) {
            field = textVal
            var text = textVal
            removeAllViews()
            mAttaches = mutableListOf()
            if (text.contains("<script type=\"spaces/file\">")){
                text = text.replace("<br/>" + Regex("<script type=\"spaces/file\">"), "<script type=\"spaces/file\">")
                text = text.replace("</script>" + Regex("<br/>"), "</script>")
                // The `!!` calls throw if splitText returns no attaches list. Indexing subTexts by
                // i requires at least as many sub-texts as attaches.
                val result = Toolkit.splitText(null, text, false)
                for (i in 0 until result.attaches!!.size){
                    var attach: AttachModel? = null
                    try {
                        val jsonAttach = JSONObject(result.attaches!![i])
                        attach = Toolkit.getAttachmentFromMail(jsonAttach.getJSONObject("attach"))
                    } catch (e: JSONException) {
                        // One malformed attachment JSON ends the loop, which drops that index's
                        // sub-text and everything after it. The trailing check below still runs.
                        break
                    }
                    val subText: CharSequence = result.subTexts[i]
                    // Trimming with `it <= ' '` also removes control characters, so a sub-text
                    // made only of line breaks adds nothing.
                    if (!TextUtils.isEmpty(subText.toString().trim { it <= ' ' })){
                        addText(subText)
                    }
                    // The attachment is nullable, so at a null index only the text is shown and
                    // nothing is added to mAttaches.
                    if (attach != null){
                        attach.setExternalPlaylist(isExternalPlaylist)
                        val wrapper = AttachmentsWrapper(mContext)
                        if (mCustomAttachBackground != 0) {
                            wrapper.setCustomBackground(mCustomAttachBackground)
                        }
                        // Each attachment gets its own wrapper holding a one-item list, with an
                        // empty list as the second argument.
                        wrapper.setList(mutableListOf(attach), mutableListOf())
                        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                        params.setMargins(0, 0, 0, 0)
                        wrapper.layoutParams = params
                        addView(wrapper)
                        mAttaches.add(attach)
                    }
                }
                // For example, 2 attaches and 3 sub-texts means the third sub-text follows the
                // last attachment and is added at the bottom.
                if (result.subTexts.size > result.attaches!!.size){
                    val subText: CharSequence = result.subTexts[result.subTexts.size-1]
                    if (!TextUtils.isEmpty(subText)){
                        addText(subText)

                    }
                }
            } else {
                addText(text)
            }
        }

    /**
     * Only text views created by a later `text` assignment use the new color; existing ones keep
     * theirs.
     */
    fun setTextColor(newColor: Int) {
        this.textColor = newColor
    }
}
