/*
 * Converts an HTML string into an Android CharSequence with spans, and loads the images it
 * references into that text. The constructor cleans the input and builds a Parser tree.
 * getSpannable walks that tree with toSpannable, which turns leaf tags into break characters,
 * placeholders or highlighted code and joins the results of each element's children; setSpans then
 * adds style, color, link, quote and spoiler spans over each element's result. Images found during
 * the walk are queued in imageTags and, once the text is on the UI thread, passed to an
 * ImageHandler, whose SimpleImageHandler form swaps each placeholder span for the loaded drawable.
 * The set* options change how the walk behaves, so they take effect only when called before
 * getSpannable, which closes the parser after its pass.
 */
package com.mt.app.spaces.classes.html

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.text.util.Linkify
import android.view.View
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.html.spans.DrawableBackgroundSpan
import com.mt.app.spaces.classes.html.spans.ParagraphBackgroundSpan
import com.mt.app.spaces.classes.html.spans.TagImageSpan
import com.mt.app.spaces.classes.html.themes.ThemeDefault
import com.mt.app.spaces.models.InfoModel
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Arrays
import java.util.regex.Pattern

import kotlin.math.roundToInt

import pl.droidsonroids.gif.GifDrawable

import prettify.PrettifyParser

class GumboProcessor(text: String) {
    /**
     * Root of the parsed tree; getSpannable starts its walk here.
     */
    private val mDocument: Parser.Element
    private val mParser: Parser

    /**
     * Assigned by getSpannable and used only inside its UI-thread block to start image loads.
     */
    private var mImageHandler: ImageHandler? = null

    /**
     * Stays null unless fillAttaches runs; after that it collects the first child's text of each
     * file element reached outside a spoiler, in document order.
     */
    var attaches: MutableList<String>? = null
        private set

    private var mFillAttaches = false

    /**
     * True when the cleaned input begins with '<'; getSpannable then drops the first character of
     * the result.
     */
    private val startWithTag: Boolean

    /**
     * One ImageTag per image element with a non-empty src, in walk order; getSpannable hands them
     * to the image handler in this same order.
     */
    private val imageTags = ArrayList<ImageTag>()

    /**
     * Set through setInvisibleLinks; each LinkSpan made in setSpans is built with this processor.
     */
    internal var mInvisibleLinks = false
    /**
     * Inline mode swaps line breaks for no-break spaces and wraps heading ids 16 to 21 in literal
     * tag text.
     */
    private var mInline = false

    /**
     * When set, element children other than id 72 are copied as their markup and setSpans adds no
     * spans, so only images become placeholders.
     */
    private var onlyImageTag = false

    /**
     * When set, images become their alt text and create neither a placeholder nor an ImageTag.
     */
    private var onlyText = false

    /**
     * A no-break space in inline mode keeps block breaks from splitting the result over several
     * lines.
     */
    private val breakChar: Char
        get() = if (mInline) '\u00A0' else '\n'

    private val breakString: CharSequence
        get() = breakChar.toString()

    init {
        // clearSpaces returns bytes that are decoded as UTF-8; if that charset is missing, the
        // text is empty and the walk yields nothing.
        val clean = try {
            Parser.clearSpaces(text)
                    .toString(Charset.forName("UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            ""
        }

        startWithTag = clean.isNotEmpty() && clean[0] == '<'

        // A leading tag gets a placeholder character in front; it is cut off again in getSpannable
        mParser = Parser(if (startWithTag) "A$clean" else clean)
        this.mDocument = mParser.root
    }

    /**
     * Turns a color name or a "#"-prefixed hex string into an opaque-by-default ARGB int. Example:
     * "#abc" misses the name table, "abc" parses to 0xABC, and normalizeColor widens it to
     * 0xAABBCC; the alpha step then gives 0xFFAABBCC. Text that fails to parse gives black.
     */
    private fun processColor(string: String): Int {
        var color: Int
        val hex = string.drop(1)

        // The lookup uses the whole string, so only exact lowercase names such as "red" match the
        // table.
        val def = COLORS!![string]
        if (def != null) {
            return def
        }
        try {
            color = Integer.parseInt(hex, 16)
            // Hex strings of one to three digits are read as one nibble per channel and widened to
            // full bytes.
            if (hex.length <= 3) {
                color = normalizeColor(color)
            }
        } catch (e: Exception) {
            color = Color.BLACK
        }

        // Colors without an alpha channel are made opaque
        return if ((color and -0x1000000) == 0) color or -0x1000000 else color
    }

    /**
     * Adds spans over the whole of an element's converted content in inner, and may append padding
     * or replace the content. It runs after the element's children have been converted.
     */
    private fun setSpans(element: Parser.TagElement, inner: SpannableStringBuilder) {
        if (onlyImageTag) {
            return
        }

        // x is the end that later spans cover; it grows only by the characters that each step adds
        // on purpose.
        var x = inner.length

        val style = element.attr("style")

        val tag = element.tag
        // Id 40 uses its href for a LinkSpan; two ids each map to bold and italic, two to
        // strikethrough, one to underline, and id 144 to a foreground color taken from its color
        // attribute.
        if (tag == 40) {
            val href = element.attr("href")
            inner.setSpan(LinkSpan(href, this@GumboProcessor), 0, x, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else if (tag == 58 || tag == 42) {
            inner.setSpan(StyleSpan(Typeface.BOLD), 0, x, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else if (tag == 57 || tag == 41) {
            inner.setSpan(StyleSpan(Typeface.ITALIC), 0, x, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else if (tag == 59) {
            inner.setSpan(UnderlineSpan(), 0, x, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else if (tag == 44 || tag == 139) {
            inner.setSpan(StrikethroughSpan(), 0, x, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else if (tag == 144 && element.hasAttr("color")) {
            val color = processColor(element.attr("color"))
            inner.setSpan(ForegroundColorSpan(color), 0, x, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (!TextUtils.isEmpty(style)) {
            // Example: "color: red; background-color:#abc" gives {color=red,
            // background-color=#abc}. Parts with no colon or an empty value are dropped, and the
            // split limit of 2 keeps any later colons inside the value.
            val parts = style.split(";".toRegex()).toTypedArray()

            val properties = HashMap<String, String>()
            for (part in parts) {
                val subParts = part.split(":".toRegex(), 2)
                if (subParts.size == 2) {
                    if (!TextUtils.isEmpty(subParts[1])) {
                        properties[subParts[0].trim { it <= ' ' }] = subParts[1].trim { it <= ' ' }
                    }
                }
            }

            if (properties.containsKey("color")) {
                val color = processColor(properties["color"]!!)
                inner.setSpan(ForegroundColorSpan(color), 0, x, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            if (properties.containsKey("background-color")) {
                // Block elements get a background for the whole paragraph, while inline ones get a
                // background behind their characters only.
                if (element.isBlock) {
                    inner.setSpan(ParagraphBackgroundSpan(processColor(properties["background-color"]!!)), 0,
                            x, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else {
                    inner.setSpan(BackgroundColorSpan(processColor(properties["background-color"]!!)), 0,
                            x, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                // The newline goes after the background span's end; because x grows, the quote and
                // class-color spans set later cover it.
                x += 1
                inner.append("\n")
            }
        }

        // The quote background ends at x as it was before the two spaces are appended. x then
        // grows by 2, so the red or grey color spans below cover the spaces but not the trailing
        // newline.
        if (element.hasClass("quote") && !element.hasClass("spo_text")) {
            inner.append("  ")
            inner.setSpan(DrawableBackgroundSpan(R.drawable.quote_background), 0, x, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            x += 2
            inner.append("\n")
        }

        if (element.hasClass("red")) {
            inner.setSpan(ForegroundColorSpan(SpacesApp.c(R.color.standard_red)), 0, x,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else if (element.hasClass("grey")) {
            inner.setSpan(ForegroundColorSpan(SpacesApp.c(R.color.inactive)), 0, x,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // A spoiler throws away everything built for the element and shows only its description.
        // SpoilerSpan receives the first spo_text element as markup text together with that
        // description.
        if (element.hasClass("spo_all")) {
            var description = SpacesApp.s(R.string.spoiler)
            try {
                // If the description lookup fails, the error is printed and the default spoiler
                // string is kept.
                val desc = element.getElementsByClass("spo_desc")
                if (desc.isNotEmpty()) {
                    description = desc[0].text.trim { it <= ' ' }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val spoilers = element.getElementsByClass("spo_text")
            var text = ""
            if (spoilers.isNotEmpty()) {
                text = spoilers[0].toString()
            }

            inner.clear()
            inner.append(description)
            val z = inner.length
            inner.setSpan(SpoilerSpan(text, description), 0, z, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            inner.setSpan(UnderlineSpan(), 0, z, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            inner.setSpan(StyleSpan(Typeface.ITALIC), 0, z, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Recursively converts one node. Leaf tags are handled first; text nodes return their text;
     * elements and the document join their children's results and then get setSpans.
     */
    private fun toSpannable(element: Parser.Element, inSpoiler: Boolean): CharSequence {
        // Processing leaves
        if (element.nodeType == Parser.ELEMENT) {
            val tag = element as Parser.TagElement

            val tagId = tag.tag
            // Id 67 becomes a single break character, which is a newline or, in inline mode, a
            // no-break space.
            if (tagId == 67) {
                return breakString
            } else if (tagId == 8) {
                if (onlyImageTag) {
                    return tag.text
                } else if (("spaces/file" == tag.attr("type"))) {
                    if (mFillAttaches && !inSpoiler) {
                        attaches!!.add(tag.children[0].text)
                    }

                    // The whole file element is replaced by the FILE_SEQ string, with no spans.
                    return FILE_SEQ
                }

                return ""
            } else if (tagId == 7 || tagId == 116 || tagId == 3 || tagId == 2) {
                return ""
            } else if (tagId == 72) {
                val spannable = SpannableStringBuilder()

                if (onlyText) {
                    spannable.append(tag.attr("alt"))
                } else {
                    // U+FFFC holds a TagImageSpan over a transparent drawable. addImageSpan later
                    // finds it among the text's ImageSpans by position and replaces it.
                    spannable.append("" + '\uFFFC')
                    @Suppress("DEPRECATION") val cd = ColorDrawable(SpacesApp.c(R.color.transparent))
                    spannable.setSpan(TagImageSpan(cd), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                    val src = tag.attr("src")

                    // A missing width or height counts as 0, and the loaded drawable's bounds use
                    // these values converted from dp.
                    val width = if (tag.hasAttr("width")) Integer.parseInt(tag.attr("width")) else 0
                    val height = if (tag.hasAttr("height")) Integer.parseInt(tag.attr("height")) else 0

                    // An empty src still leaves a placeholder but adds no ImageTag, so there can
                    // be more placeholders than ImageTags.
                    if (!TextUtils.isEmpty(src)) {
                        imageTags.add(ImageTag(src, width, height))
                    }
                }

                return spannable
            } else if (tagId == 51) {
                if (onlyImageTag) {
                    return tag.text
                }

                // Code block: only direct children are read. Text children are kept, while an
                // element child adds at most one break (when it is a block or id 67) and its own
                // content is dropped. Example: "a", a block child, "b" gives "a\nb".
                val style = ThemeDefault()
                val sb = StringBuilder()
                for (e in tag.children) {
                    if (e is Parser.TagElement) {
                        if (e.isBlock || e.tag == 67) {
                            // Skips the break when the builder already ends in a newline, so
                            // consecutive block children give one break.
                            if (!lastCharIsBreakLine(sb)) {
                                sb.append(breakChar)
                            }
                        }

                        continue
                    }

                    if (e is Parser.TextElement) {
                        sb.append(e.text)
                    }
                }

                val lang = tag.attr("data-lang")

                val code = sb.toString().trim { it <= ' ' }

                val highlighted = SpannableStringBuilder()
                // With no data-lang the code is highlighted as "c". Each result covers code from
                // offset to offset + length, and its first style key picks the theme attributes.
                for (result in prettifyParser.parse(if (TextUtils.isEmpty(lang)) "c" else lang, code)) {
                    val styleKey = result.getStyleKeys()[0]
                    val content = code.substring(result.offset, result.offset + result.length)

                    val attrs = style.getStyle(styleKey)

                    val a = highlighted.length
                    highlighted.append(content)
                    val b = highlighted.length

                    // Theme colors are combined with a full alpha byte, so a color stored as plain
                    // RGB still draws.
                    highlighted.setSpan(ForegroundColorSpan(0xff000000.toInt() or attrs.color), a, b, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                    // A typeface of 0 means normal, so no StyleSpan is added for it.
                    if (attrs.typeface > 0) {
                        highlighted.setSpan(StyleSpan(attrs.typeface), a, b, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }

                highlighted.setSpan(
                        ParagraphBackgroundSpan(SpacesApp.c(R.color.outer_background)),
                        0,
                        highlighted.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                // A tap anywhere in the block copies the whole highlighted text, and the default
                // link underline is switched off.
                highlighted.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        Toolkit.copyToClipboard(highlighted)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = false
                    }
                }, 0, highlighted.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                return highlighted
            }
        }

        // Processing text
        if ((element.nodeType == Parser.TEXT
                        || element.nodeType == Parser.WHITESPACE_NODE)) {
            // Text and whitespace nodes reached directly are returned unchanged, without the
            // trimming or linkifying done for children below.
            return (element as Parser.AbstractTextElement).text
        } else if ((element.nodeType == Parser.ELEMENT
                        || element.nodeType == Parser.DOCUMENT)) { // Processing children
            var parent = element as Parser.ParentElement

            // An element with no children converts to "", so setSpans never runs for it.
            if (parent.isEmpty()) return ""

            val spannable = SpannableStringBuilder()

            for (e in parent.children) {
                // Inside a spoiler container, element children are skipped; text children still go
                // through, but setSpans then clears them and shows the description.
                if ((e.nodeType == Parser.ELEMENT)
                        && (element as Parser.TagElement).hasClass("spo_all")) {
                    continue
                }

                if (e.nodeType == Parser.ELEMENT) {
                    val tag = e as Parser.TagElement

                    // In this mode the child's markup is copied as text, so no spans or breaks
                    // come from it.
                    if (onlyImageTag && tag.tag != 72) {
                        spannable.append(tag.toString())
                        continue
                    }

                    // The child is converted before the break check, and the break goes in front
                    // of a block child only when the builder is non-empty and does not already end
                    // with one.
                    val t = toSpannable(tag, inSpoiler)
                    if ((spannable.isNotEmpty()
                                    && spannable[spannable.length - 1] != breakChar
                                    && tag.isBlock)) {
                        spannable.append(breakChar)
                    }

                    if (mInline) {
                        val tagId = tag.tag
                        if (tagId == 16) {
                            spannable.append("<h1>")
                        } else if (tagId == 17) {
                            spannable.append("<h2>")
                        } else if (tagId == 18) {
                            spannable.append("<h3>")
                        } else if (tagId == 19) {
                            spannable.append("<h4>")
                        } else if (tagId == 20) {
                            spannable.append("<h5>")
                        } else if (tagId == 21) {
                            spannable.append("<h6>")
                        }
                    }

                    spannable.append(t)

                    if (mInline) {
                        val tagId = tag.tag
                        if (tagId == 16) {
                            spannable.append("</h1>")
                        } else if (tagId == 17) {
                            spannable.append("</h2>")
                        } else if (tagId == 18) {
                            spannable.append("</h3>")
                        } else if (tagId == 19) {
                            spannable.append("</h4>")
                        } else if (tagId == 20) {
                            spannable.append("</h5>")
                        } else if (tagId == 21) {
                            spannable.append("</h6>")
                        }
                    }
                } else if ((e.nodeType == Parser.TEXT
                                || e.nodeType == Parser.WHITESPACE_NODE && spannable.isNotEmpty())) {
                    var charSequence = (e as Parser.AbstractTextElement).text
                    if (spannable.isEmpty()) {
                        charSequence = charSequence.replaceFirst("^\\s+".toRegex(), "")
                    }
                    // Each run of U+FFFD replacement characters becomes a single U+25FB.
                    charSequence = charSequence.replace("\uFFFD+".toRegex(), "\u25FB")

                    val s = SpannableStringBuilder(charSequence)

                    // Phone numbers matched by Toolkit's pattern become links with the "tel:"
                    // scheme.
                    val pattern = Pattern.compile(Toolkit.phoneRegexp())
                    Linkify.addLinks(s, pattern, "tel:")

                    spannable.append(s)
                }
            }

            // Spans are added after all children are joined, so they cover the full content; the
            // document root gets none.
            if (element.nodeType == Parser.ELEMENT) {
                setSpans(element as Parser.TagElement, spannable)
            }

            return spannable
        }

        // Node types other than text, whitespace, element and document contribute nothing.
        return ""
    }

    /**
     * Checks only for '\n', even in inline mode where breaks are no-break spaces.
     */
    private fun lastCharIsBreakLine(sb: StringBuilder): Boolean {
        return sb.isNotEmpty()
                && sb[sb.length - 1] == '\n'
    }

    /**
     * Must be called before getSpannable; it turns on file collection and starts an empty list.
     */
    fun fillAttaches() {
        mFillAttaches = true
        attaches = ArrayList()
    }

    /**
     * Runs the whole conversion: walks the tree, closes the parser, removes the leading
     * placeholder character and trims. It then schedules setting the text and starting image loads
     * on the UI thread, and returns the text without waiting for them.
     */
    fun getSpannable(imageHandler: SimpleImageHandler?): CharSequence {
        this.mImageHandler = imageHandler

        var result = toSpannable(mDocument, false)

        mParser.close()

        // Removes the "A" that the constructor put in front of input that starts with a tag.
        if (startWithTag) result = result.subSequence(1, result.length)

        // The trim runs after the "A" is removed, so whitespace right after it is also dropped.
        result = result.trim()

        // The text is set first so the placeholders exist before image loads start. When textView is
        // set, results go through addImageSpan and the listener here is never reached.
        SpacesApp.runUI {
            imageHandler?.textView?.text = result

            for (tag in imageTags) {
                mImageHandler?.setOnGetDrawableListener(tag, object : ImageHandler.OnGetDrawableListener {
                    override fun onGetDrawable(drawable: Drawable?) {
                    }
                })
            }
        }

        return result
    }

    /**
     * Each setter returns this, so the options can be chained before getSpannable.
     */
    @Suppress("unused")
    fun setInline(inline: Boolean): GumboProcessor {
        mInline = inline
        return this
    }

    @Suppress("unused")
    fun setInvisibleLinks(invisible: Boolean): GumboProcessor {
        mInvisibleLinks = invisible
        return this
    }

    @Suppress("unused")
    fun setOnlyImageTag(onlyImageTag: Boolean): GumboProcessor {
        this.onlyImageTag = onlyImageTag
        return this
    }

    fun setOnlyText(onlyText: Boolean): GumboProcessor {
        this.onlyText = onlyText
        return this
    }

    /**
     * Receives each ImageTag together with a listener to be given the loaded drawable.
     */
    interface ImageHandler {
        fun setOnGetDrawableListener(imageTag: ImageTag, listener: OnGetDrawableListener)

        interface OnGetDrawableListener {
            fun onGetDrawable(drawable: Drawable?)
        }
    }

    /**
     * src is the image address; width and height are dp values from the tag, with 0 when absent.
     */
    class ImageTag(val src: String, val width: Int, val height: Int)

    /**
     * Loads an image from the bundled assets when a file with a matching name exists, and
     * otherwise from the network. With a TextView, the result replaces a placeholder span; without
     * one, it goes to the listener.
     */
    class SimpleImageHandler(val textView: TextView?) : ImageHandler {
        companion object {
            /**
             * Used only to check that a drawable from the assets has a non-zero width before it is
             * used.
             */
            private val scaledDensity = SpacesApp.getInstance().resources.displayMetrics.scaledDensity
        }

        /**
         * Picasso keeps only a weak reference to its Target, so this field holds the most recent
         * one strongly until its callback runs.
         */
        private var mTarget: Target? = null
        /**
         * Each loaded or requested path is appended here, and its index is the placeholder
         * position i given to addImageSpan.
         */
        private val mPaths = ArrayList<String>()

        /**
         * Posts to the view's thread, copies the current text, sorts its ImageSpans by start, and
         * replaces the i-th one with a TagImageSpan for d over the same range. The text is only
         * changed when it is Spanned.
         */
        private fun addImageSpan(textView: TextView, d: Drawable, path: String, i: Int) {
            textView.post {
                val text = textView.text
                val s = if (text is Spanned) text else null
                if (s != null) {
                    val dirty: CharSequence = s

                    val ss = SpannableString(dirty)

                    val list = ss.getSpans(0, ss.length, ImageSpan::class.java)
                    // Sorting by start puts the spans in text order, so i refers to the i-th image
                    // in the text.
                    Arrays.sort(list) { o, o1 -> s.getSpanStart(o) - s.getSpanStart(o1) }

                    for (x in list.indices) {
                        val span = list[x]

                        if (x != i) {
                            continue
                        }

                        val start = ss.getSpanStart(span)
                        val end = ss.getSpanEnd(span)

                        ss.removeSpan(span)

                        val newLine = if ("\uFFFC".toRegex().replace(dirty, "").isNotEmpty()) 1 else 0

                        val newSpan = TagImageSpan(d, path, newLine)
                        // Paths containing "/st/" are tagged as stickers on the new span.
                        if (path.contains("/st/")) {
                            newSpan.tag = STICKER
                        }

                        ss.setSpan(newSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }

                    textView.text = ss
                }
            }

            // The TextView becomes the drawable's callback, so an animated drawable such as a GIF
            // can make the view redraw.
            d.callback = textView
        }

        private fun getExt(path: String): String {
            var ext = path.substring(path.lastIndexOf(".") + 1)
            val indexOf = ext.indexOf("?")
            if (indexOf > -1) {
                ext = ext.substring(0, indexOf)
            }

            return ext
        }

        override fun setOnGetDrawableListener(imageTag: ImageTag, listener: ImageHandler.OnGetDrawableListener) {
            var path = imageTag.src

            val scheme = Uri.parse(path).scheme
            // Addresses without a scheme, such as "//host/x.png", get "http:" in front.
            if (scheme == null || scheme == "") {
                path = "http:$path"
            }

            val ext = getExt(path)

            var file = (InfoModel.instance.iconUrl!!).toRegex().replaceFirst(path, "")
            if (file.startsWith("/")) {
                file = "/".toRegex().replaceFirst(file, "")
            }

            var drawable: Drawable? = null

            // GIFs load as animated GifDrawable and other files through the resources decoder. A
            // missing asset throws IOException, which leads to the network load.
            try {
                drawable = if (ext != "gif") {
                    val options = BitmapFactory.Options()
                    SpacesApp.getInstance().assets.open(file).use {
                        Drawable.createFromResourceStream(SpacesApp.getInstance().resources, null, it, null, options)
                    }
                } else {
                    val stream = SpacesApp.getInstance().assets.open(file)
                    GifDrawable(stream)
                }
            } catch (e: IOException) {
                // The index is reserved when the request starts, so it stays fixed however late
                // the download finishes.
                mPaths.add(path)
                val i = mPaths.size - 1

                if (ext == "gif") {
                    Glide.with(SpacesApp.getInstance())
                            .asGif()
                            .load(path)
                            .into(object : CustomTarget<com.bumptech.glide.load.resource.gif.GifDrawable>() {
                                override fun onLoadCleared(placeholder: Drawable?) {}

                                override fun onResourceReady(resource: com.bumptech.glide.load.resource.gif.GifDrawable,
                                                             transition: Transition<in com.bumptech.glide.load.resource.gif.GifDrawable>?) {
                                    // Glide's GIF buffer is rewrapped as the other library's
                                    // GifDrawable, and its bounds are set from the tag's dp size.
                                    drawable = pl.droidsonroids.gif.GifDrawable(resource.buffer)
                                    drawable?.apply {
                                        setBounds(0, 0, Toolkit.dpToPx(imageTag.width), Toolkit.dpToPx(imageTag.height))
                                    }

                                    if (textView != null) {
                                        addImageSpan(textView, drawable!!, path, i)
                                    } else {
                                        listener.onGetDrawable(drawable)
                                    }
                                }
                            })
                } else {
                    // Both network callbacks use the same dispatch: addImageSpan when there is a
                    // TextView, otherwise the listener.
                    mTarget = object : Target {
                        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                            try {
                                val bytes = ByteArrayOutputStream()
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)
                                bytes.flush()
                                bytes.close()
                            } catch (e1: IOException) {
                                e1.printStackTrace()
                            }

                            val bd = BitmapDrawable(SpacesApp.getInstance().resources, bitmap)

                            bd.setBounds(0, 0, Toolkit.dpToPx(imageTag.width), Toolkit.dpToPx(imageTag.height))

                            drawable = bd

                            if (textView != null) {
                                addImageSpan(textView, drawable!!, path, i)
                            } else {
                                listener.onGetDrawable(drawable)
                            }
                        }

                        override fun onBitmapFailed(e: Exception, errorDrawable: Drawable) {}

                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                    }

                    // The Picasso request is started on the UI thread with the Target kept in
                    // mTarget.
                    SpacesApp.runUI {
                        SpacesApp.loadCachedPictureWithCommand(path, mTarget!!)
                    }
                }

                // Cleared so the synchronous block below does nothing for a network load; that
                // result arrives only through the callbacks.
                drawable = null
            }

            val loaded = drawable
            // Only asset drawables with a positive width after scaling are used. A null or
            // zero-width one gets no mPaths entry and no span.
            if (loaded != null && (loaded.intrinsicWidth * scaledDensity).roundToInt() > 0) {
                mPaths.add(path)

                loaded.setBounds(
                        0,
                        0,
                        Toolkit.dpToPx(imageTag.width),
                        Toolkit.dpToPx(imageTag.height))

                val i = mPaths.size - 1

                if (textView != null) {
                    addImageSpan(textView, loaded, path, i)
                } else {
                    listener.onGetDrawable(loaded)
                }
            }
        }
    }

    companion object {
        /**
         * Tag value set on TagImageSpans whose path contains "/st/".
         */
        const val STICKER = 1


        /**
         * Text put in place of each file element during conversion.
         */
        var FILE_SEQ = " RONDOM TEXT WITH ERORS"

        /**
         * One highlighter shared by all instances.
         */
        private val prettifyParser = PrettifyParser()

        /**
         * Maps lowercase color names to ARGB ints; processColor checks it before trying hex.
         */
        var COLORS: HashMap<String, Int>? = HashMap()

        init {
            COLORS!!["aliceblue"] = -0xf0701
            COLORS!!["antiquewhite"] = -0x51429
            COLORS!!["aqua"] = -0xff0001
            COLORS!!["aquamarine"] = -0x80002c
            COLORS!!["azure"] = -0xf0001
            COLORS!!["beige"] = -0xa0a24
            COLORS!!["bisque"] = -0x1b3c
            COLORS!!["black"] = -0x1000000
            COLORS!!["blanchedalmond"] = -0x1433
            COLORS!!["blue"] = -0xffff01
            COLORS!!["blueviolet"] = -0x75d41e
            COLORS!!["brown"] = -0x5ad5d6
            COLORS!!["burlywood"] = -0x214779
            COLORS!!["cadetblue"] = -0xa06160
            COLORS!!["chartreuse"] = -0x800100
            COLORS!!["chocolate"] = -0x2d96e2
            COLORS!!["coral"] = -0x80b0
            COLORS!!["cornflowerblue"] = -0x9b6a13
            COLORS!!["cornsilk"] = -0x724
            COLORS!!["crimson"] = -0x23ebc4
            COLORS!!["cyan"] = -0xff0001
            COLORS!!["darkblue"] = -0xffff75
            COLORS!!["darkcyan"] = -0xff7475
            COLORS!!["darkgoldenrod"] = -0x4779f5
            COLORS!!["darkgray"] = -0x565657
            COLORS!!["darkgreen"] = -0xff9c00
            COLORS!!["darkkhaki"] = -0x424895
            COLORS!!["darkmagenta"] = -0x74ff75
            COLORS!!["darkolivegreen"] = -0xaa94d1
            COLORS!!["darkorange"] = -0x7400
            COLORS!!["darkorchid"] = -0x66cd34
            COLORS!!["darkred"] = -0x750000
            COLORS!!["darksalmon"] = -0x166986
            COLORS!!["darkseagreen"] = -0x704371
            COLORS!!["darkslateblue"] = -0xb7c275
            COLORS!!["darkslategray"] = -0xd0b0b1
            COLORS!!["darkturquoise"] = -0xff312f
            COLORS!!["darkviolet"] = -0x6bff2d
            COLORS!!["deeppink"] = -0xeb6d
            COLORS!!["deepskyblue"] = -0xff4001
            COLORS!!["dimgray"] = -0x969697
            COLORS!!["dodgerblue"] = -0xe16f01
            COLORS!!["firebrick"] = -0x4dddde
            COLORS!!["floralwhite"] = -0x510
            COLORS!!["forestgreen"] = -0xdd74de
            COLORS!!["fuchsia"] = -0xff01
            COLORS!!["gainsboro"] = -0x232324
            COLORS!!["ghostwhite"] = -0x70701
            COLORS!!["gold"] = -0x2900
            COLORS!!["goldenrod"] = -0x255ae0
            COLORS!!["gray"] = -0x7f7f80
            COLORS!!["green"] = -0xff8000
            COLORS!!["greenyellow"] = -0x5200d1
            COLORS!!["honeydew"] = -0xf0010
            COLORS!!["hotpink"] = -0x964c
            COLORS!!["indianred"] = -0x32a3a4
            COLORS!!["indigo"] = -0xb4ff7e
            COLORS!!["ivory"] = -0x10
            COLORS!!["khaki"] = -0xf1974
            COLORS!!["lavender"] = -0x191906
            COLORS!!["lavenderblush"] = -0xf0b
            COLORS!!["lawngreen"] = -0x830400
            COLORS!!["lemonchiffon"] = -0x533
            COLORS!!["lightblue"] = -0x52271a
            COLORS!!["lightcoral"] = -0xf7f80
            COLORS!!["lightcyan"] = -0x1f0001
            COLORS!!["lightgoldenrodyellow"] = -0x5052e
            COLORS!!["lightgray"] = -0x2c2c2d
            COLORS!!["lightgreen"] = -0x6f1170
            COLORS!!["lightpink"] = -0x493f
            COLORS!!["lightsalmon"] = -0x5f86
            COLORS!!["lightseagreen"] = -0xdf4d56
            COLORS!!["lightskyblue"] = -0x783106
            COLORS!!["lightslategray"] = -0x887767
            COLORS!!["lightsteelblue"] = -0x4f3b22
            COLORS!!["lightyellow"] = -0x20
            COLORS!!["lime"] = -0xff0100
            COLORS!!["limegreen"] = -0xcd32ce
            COLORS!!["linen"] = -0x50f1a
            COLORS!!["magenta"] = -0xff01
            COLORS!!["maroon"] = -0x800000
            COLORS!!["mediumaquamarine"] = -0x993256
            COLORS!!["mediumblue"] = -0xffff33
            COLORS!!["mediumorchid"] = -0x45aa2d
            COLORS!!["mediumpurple"] = -0x6c8f25
            COLORS!!["mediumseagreen"] = -0xc34c8f
            COLORS!!["mediumslateblue"] = -0x849712
            COLORS!!["mediumspringgreen"] = -0xff0566
            COLORS!!["mediumturquoise"] = -0xb72e34
            COLORS!!["mediumvioletred"] = -0x38ea7b
            COLORS!!["midnightblue"] = -0xe6e690
            COLORS!!["mintcream"] = -0xa0006
            COLORS!!["mistyrose"] = -0x1b1f
            COLORS!!["moccasin"] = -0x1b4b
            COLORS!!["navajowhite"] = -0x2153
            COLORS!!["navy"] = -0xffff80
            COLORS!!["oldlace"] = -0x20a1a
            COLORS!!["olive"] = -0x7f8000
            COLORS!!["olivedrab"] = -0x9471dd
            COLORS!!["orange"] = -0x5b00
            COLORS!!["orangered"] = -0xbb00
            COLORS!!["orchid"] = -0x258f2a
            COLORS!!["palegoldenrod"] = -0x111756
            COLORS!!["palegreen"] = -0x670468
            COLORS!!["paleturquoise"] = -0x501112
            COLORS!!["palevioletred"] = -0x248f6d
            COLORS!!["papayawhip"] = -0x102b
            COLORS!!["peachpuff"] = -0x2547
            COLORS!!["peru"] = -0x327ac1
            COLORS!!["pink"] = -0x3f35
            COLORS!!["plum"] = -0x225f23
            COLORS!!["powderblue"] = -0x4f1f1a
            COLORS!!["purple"] = -0x7fff80
            COLORS!!["rebeccapurple"] = -0x99cc67
            COLORS!!["red"] = -0x10000
            COLORS!!["rosybrown"] = -0x437071
            COLORS!!["royalblue"] = -0xbe961f
            COLORS!!["saddlebrown"] = -0x74baed
            COLORS!!["salmon"] = -0x57f8e
            COLORS!!["sandybrown"] = -0xb5ba0
            COLORS!!["seagreen"] = -0xd174a9
            COLORS!!["seashell"] = -0xa12
            COLORS!!["sienna"] = -0x5fadd3
            COLORS!!["silver"] = -0x3f3f40
            COLORS!!["skyblue"] = -0x783115
            COLORS!!["slateblue"] = -0x95a533
            COLORS!!["slategray"] = -0x8f7f70
            COLORS!!["snow"] = -0x506
            COLORS!!["springgreen"] = -0xff0081
            COLORS!!["steelblue"] = -0xb97d4c
            COLORS!!["tan"] = -0x2d4b74
            COLORS!!["teal"] = -0xff7f80
            COLORS!!["thistle"] = -0x274028
            COLORS!!["tomato"] = -0x9cb9
            COLORS!!["turquoise"] = -0xbf1f30
            COLORS!!["violet"] = -0x117d12
            COLORS!!["wheat"] = -0xa214d
            COLORS!!["white"] = -0x1
            COLORS!!["whitesmoke"] = -0xa0a0b
            COLORS!!["yellow"] = -0x100
            COLORS!!["yellowgreen"] = -0x6532ce
        }


        /**
         * Widens a three-nibble color to six hex digits by doubling each nibble in place. Example:
         * 0xABC gives 0xAABBCC; alpha is left at 0 for processColor to set.
         */
        fun normalizeColor(color: Int): Int {
            val r = (color and 0x00F) shr 0
            val g = (color and 0x0F0) shr 4
            val b = (color and 0xF00) shr 8
            return 0x00000000 or
                    (b shl 20) or
                    (b shl 16) or
                    (g shl 12) or
                    (g shl 8) or
                    (r shl 4) or
                    (r shl 0)
        }
    }
}
