package com.mt.app.spaces.classes

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.util.SparseArray
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.html.GumboProcessor
import com.mt.app.spaces.classes.html.LinkSpan
import com.mt.app.spaces.classes.html.spans.TagImageSpan
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.models.files.attach.AttachModel
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Helpers shared by the whole app: sizes, the site's markup turned into text for views, keyboard,
 * clipboard and progress dialog, dates, the app's own links, and attachments read from JSON.
 */
object Toolkit {

    // Sizes

    private val density: Float
        get() = SpacesApp.getInstance().resources.displayMetrics.density

    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * density).roundToInt()

    @JvmStatic
    fun dp(value: Int): Int = (value * density).roundToInt()

    @JvmStatic
    fun dp(value: Float): Int = (value * density).roundToInt()

    @JvmStatic
    fun spToPx(sp: Float): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, SpacesApp.getInstance().resources.displayMetrics).roundToInt()

    /**
     * Sizes the site gives (width and height of pictures and videos) are CSS pixels, which are
     * density-independent like dp.
     */
    @JvmStatic
    fun siteUnitsToDp(units: Int): Int = units

    /**
     * The size of the app's display area in pixels, read once.
     */
    @JvmField
    val displaySize: Point = Point().also {
        val metrics = SpacesApp.getInstance().resources.displayMetrics
        it.x = metrics.widthPixels
        it.y = metrics.heightPixels
    }

    /**
     * The whole screen in pixels, with system bars.
     */
    @JvmStatic
    val realScreenSize: Point
        get() {
            val size = Point()
            val wm = SpacesApp.getInstance().getSystemService(Context.WINDOW_SERVICE) as WindowManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bounds = wm.maximumWindowMetrics.bounds
                size.x = bounds.width()
                size.y = bounds.height()
            } else {
                @Suppress("DEPRECATION")
                wm.defaultDisplay.getRealSize(size)
            }
            return size
        }

    /**
     * The part of the screen that the navigation bar takes: on the right side (x) in landscape,
     * at the bottom (y) otherwise; zero when there is none.
     */
    @JvmStatic
    fun getNavigationBarSize(context: Context): Point {
        val metrics = context.resources.displayMetrics
        val real = realScreenSize
        return when {
            metrics.widthPixels < real.x -> Point(real.x - metrics.widthPixels, metrics.heightPixels)
            metrics.heightPixels < real.y -> Point(metrics.widthPixels, real.y - metrics.heightPixels)
            else -> Point()
        }
    }

    /**
     * True on screens too low to show the login form with all its buttons (under 480 dp).
     */
    @JvmStatic
    fun isSmallForForm(): Boolean = displaySize.y / density < 480

    @JvmStatic
    fun getMaxLineWidth(layout: Layout): Float {
        var max = 0f
        for (i in 0 until layout.lineCount) {
            val w = layout.getLineWidth(i)
            if (w > max) max = w
        }
        return max
    }

    // Views

    @JvmStatic
    fun deleteViewFromParent(view: View?) {
        (view?.parent as? ViewGroup)?.removeView(view)
    }

    @JvmStatic
    fun hideKeyboard(view: View?) {
        if (view == null) return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        view.clearFocus()
    }

    @JvmStatic
    fun showKeyboard(view: View) {
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    @JvmStatic
    fun showToast(text: String) {
        SpacesApp.getInstance().showToast(text, Toast.LENGTH_SHORT)
    }

    /**
     * Copies the text; toastText, when given, is shown as a toast after it.
     */
    @JvmStatic
    @JvmOverloads
    fun copyToClipboard(text: CharSequence, toastText: String? = null) {
        val clipboard = SpacesApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
        if (!toastText.isNullOrEmpty()) showToast(toastText)
    }

    private var progressDialog: AlertDialog? = null

    /**
     * Shows a modal dialog with a spinner and the message over the given context's activity (the
     * current activity when none is given). A dialog already shown is replaced.
     */
    @JvmStatic
    @JvmOverloads
    fun showProgressDialog(messageRes: Int, context: Context? = null) {
        SpacesApp.runUI {
            hideDialog()
            val activity = unwrapContext(context) ?: SpacesApp.getInstance().currentActivity ?: return@runUI
            if (activity.isFinishing) return@runUI
            val padding = dpToPx(20)
            val layout = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(padding, padding, padding, padding)
                addView(ProgressBar(activity))
                addView(TextView(activity).apply {
                    setText(messageRes)
                    setPadding(padding, 0, 0, 0)
                })
            }
            progressDialog = AlertDialog.Builder(activity)
                    .setView(layout)
                    .setCancelable(false)
                    .create()
                    .also { it.show() }
        }
    }

    @JvmStatic
    fun hideProgressDialog() {
        SpacesApp.runUI { hideDialog() }
    }

    private fun hideDialog() {
        val dialog = progressDialog ?: return
        progressDialog = null
        try {
            if (dialog.isShowing) dialog.dismiss()
        } catch (e: IllegalArgumentException) {
            // its window is already gone with the activity
        }
    }

    /**
     * The activity behind a context (through its wrappers), or null when there is none.
     */
    @JvmStatic
    fun unwrapContext(context: Context?): Activity? {
        var c = context
        while (c != null) {
            if (c is Activity) return c
            c = (c as? ContextWrapper)?.baseContext
        }
        return null
    }

    // Text

    /**
     * The site's markup as styled text. With onlyImageTag, only images are drawn and all other
     * markup stays as written (the text field's view of its own text).
     */
    @JvmStatic
    @JvmOverloads
    fun processText(text: CharSequence?, onlyImageTag: Boolean = false): CharSequence {
        if (text.isNullOrEmpty()) return ""
        return GumboProcessor(text.toString())
                .setOnlyImageTag(onlyImageTag)
                .getSpannable(null)
    }

    /**
     * The site's markup as styled text for the given view; the view's images are loaded into it
     * as they arrive. onlyText shows images by their alt text. emojiOnly draws images but leaves
     * other markup as written. bigTextIfMini doubles the size of a text that is nothing but up to
     * three images (emoji). onLink runs after a link in the text is followed.
     */
    @JvmStatic
    @JvmOverloads
    fun prepareTextForView(
            text: CharSequence?,
            tv: TextView?,
            onlyText: Boolean = false,
            emojiOnly: Boolean = false,
            bigTextIfMini: Boolean = false,
            onLink: (() -> Unit)? = null
    ): CharSequence {
        if (text.isNullOrEmpty()) return ""
        val processor = GumboProcessor(text.toString())
                .setOnlyText(onlyText)
                .setOnlyImageTag(emojiOnly)
        val result = processor.getSpannable(GumboProcessor.SimpleImageHandler(tv))
        if (onLink == null && !bigTextIfMini) return result

        val builder = SpannableStringBuilder(result)
        if (onLink != null) {
            for (span in builder.getSpans(0, builder.length, LinkSpan::class.java)) {
                span.onLink = onLink
            }
        }
        if (bigTextIfMini) {
            val images = builder.getSpans(0, builder.length, ImageSpan::class.java).size
            val rest = builder.toString().replace("\uFFFC", "").trim()
            if (images in 1..3 && rest.isEmpty()) {
                builder.setSpan(RelativeSizeSpan(2f), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return builder
    }

    /**
     * Text cut at the site's file blocks (script type="spaces/file"): subTexts[i] is the text
     * before file i, attaches[i] the file's JSON, and one more sub-text holds the text after the
     * last file.
     */
    class SplitText(val subTexts: List<CharSequence>, val attaches: List<String>?)

    @JvmStatic
    fun splitText(tv: TextView?, text: String, inline: Boolean): SplitText {
        val processor = GumboProcessor(text).setInline(inline)
        processor.fillAttaches()
        val spannable = processor.getSpannable(if (tv != null) GumboProcessor.SimpleImageHandler(tv) else null)
        val parts = ArrayList<CharSequence>()
        var start = 0
        val str = spannable.toString()
        while (true) {
            val index = str.indexOf(GumboProcessor.FILE_SEQ, start)
            if (index < 0) {
                parts.add(spannable.subSequence(start, spannable.length))
                break
            }
            parts.add(spannable.subSequence(start, index))
            start = index + GumboProcessor.FILE_SEQ.length
        }
        return SplitText(parts, processor.attaches)
    }

    /**
     * Puts the text on one line: line breaks become spaces.
     */
    @JvmStatic
    fun formatInline(builder: SpannableStringBuilder) {
        for (i in 0 until builder.length) {
            if (builder[i] == '\n') builder.replace(i, i + 1, " ")
        }
    }

    /**
     * Drops sticker pictures (and their placeholder characters) from the text.
     */
    @JvmStatic
    fun clearStickers(text: Spannable) {
        val spans = text.getSpans(0, text.length, ImageSpan::class.java)
                .filter { (it is TagImageSpan && it.tag == GumboProcessor.STICKER) || (it.source?.contains("/st/") == true) }
                .sortedByDescending { text.getSpanStart(it) }
        for (span in spans) {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            text.removeSpan(span)
            if (text is SpannableStringBuilder && start in 0 until end) {
                text.delete(start, end)
            }
        }
    }

    /**
     * The markup of a user's status icon, drawn as one picture character by the text processing
     * (an empty one without an icon).
     */
    @JvmStatic
    fun taggedUserIcon(icon: String?): String {
        return "<img src=\"" + TextUtils.htmlEncode(icon ?: "") + "\" />"
    }

    /**
     * Picks the word form for a count by the Russian rule: forms[0] for 1, 21, 31…; forms[1] for
     * 2–4, 22–24…; forms[2] for 0, 5–20, 25–30…
     */
    @JvmStatic
    fun declination(count: Int, forms: Array<out String?>): String {
        val n = Math.abs(count) % 100
        val n1 = n % 10
        val index = when {
            n in 11..19 -> 2
            n1 == 1 -> 0
            n1 in 2..4 -> 1
            else -> 2
        }
        return forms[index.coerceAtMost(forms.size - 1)] ?: ""
    }

    /**
     * A count and its noun: the string resource of the right form (see declination). A form with
     * a format placeholder gets the count in it; otherwise the count goes in front.
     */
    @JvmStatic
    fun CoNaN(count: Int, one: Int, two: Int, five: Int): String = CoNaN(count, intArrayOf(one, two, five))

    @JvmStatic
    fun CoNaN(count: Int, forms: IntArray): String {
        val res = SpacesApp.getInstance().resources
        val form = declination(count, Array(forms.size) { res.getString(forms[it]) })
        return if (form.contains("%")) String.format(form, count) else "$count $form"
    }

    /**
     * "#RRGGBB", the alpha byte dropped.
     */
    @JvmStatic
    fun colorIntToString(color: Int): String = String.format("#%06X", 0xFFFFFF and color)

    /**
     * Phone numbers in text: an optional +, then at least ten digits, which may be grouped with
     * spaces, dashes or brackets.
     */
    @JvmStatic
    fun phoneRegexp(): String = "(?<![\\w/])\\+?\\d(?:[ \\-()]{0,2}\\d){9,13}(?![\\w/])"

    /**
     * Form parameters from a query string ("a=1&b=2"); keys and values are URL-decoded.
     */
    @JvmStatic
    fun paramsFromString(s: String?): ApiParams {
        val params = ApiParams()
        if (s.isNullOrEmpty()) return params
        for (pair in s.removePrefix("?").split("&")) {
            if (pair.isEmpty()) continue
            val i = pair.indexOf('=')
            val key = URLDecoder.decode(if (i < 0) pair else pair.substring(0, i), "UTF-8")
            val value = if (i < 0) "" else URLDecoder.decode(pair.substring(i + 1), "UTF-8")
            if (key.isNotEmpty()) params.put(key, value)
        }
        return params
    }

    // Dates

    @JvmStatic
    fun currentSeconds(): Long = System.currentTimeMillis() / 1000L

    /**
     * A date as people write it, e.g. "5 марта 2024". month counts from 0.
     */
    @JvmStatic
    fun peopleDate(year: Int, month: Int, day: Int): String {
        val calendar = Calendar.getInstance()
        calendar.clear()
        calendar.set(year, month, day)
        return SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(calendar.time)
    }

    @JvmStatic
    fun peopleTime(hour: Int, minute: Int): String = String.format(Locale.ROOT, "%02d:%02d", hour, minute)

    /**
     * A time stamp in seconds as a list shows it: the time for today, day and month for this
     * year, the full date otherwise.
     */
    @JvmStatic
    fun ts2string(ts: Long): String {
        val date = Date(ts * 1000L)
        val now = Calendar.getInstance()
        val then = Calendar.getInstance().apply { time = date }
        val pattern = when {
            now.get(Calendar.YEAR) != then.get(Calendar.YEAR) -> "dd.MM.yy"
            now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR) -> "d MMM"
            else -> "HH:mm"
        }
        return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
    }

    /**
     * A duration in seconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    @JvmStatic
    fun secondsToString(seconds: Long): String {
        val s = if (seconds < 0) 0 else seconds
        val h = s / 3600
        val m = s % 3600 / 60
        val sec = s % 60
        return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec)
        else String.format(Locale.ROOT, "%d:%02d", m, sec)
    }

    @JvmStatic
    fun microsecondsToString(microseconds: Long): String = secondsToString(microseconds / 1000000L)

    @JvmStatic
    fun microsecondsToString(microseconds: Int): String = microsecondsToString(microseconds.toLong())

    // Links

    private fun hostIs(host: String?, domain: String): Boolean {
        if (host.isNullOrEmpty()) return false
        val h = host.lowercase(Locale.ROOT)
        val d = domain.substringBefore(':').lowercase(Locale.ROOT)
        return h == d || h.endsWith(".$d")
    }

    /**
     * A link to the site on its current or primary host (or their subdomains).
     */
    @JvmStatic
    fun isOurLink(uri: Uri): Boolean =
            hostIs(uri.host, Const.getHost()) || hostIs(uri.host, Const.SPACES.HOST)

    /**
     * A link to one of the site's other hosts.
     */
    @JvmStatic
    fun isOurAnotherLink(uri: Uri): Boolean =
            Const.SPACES.ANOTHER_HOSTS.any { hostIs(uri.host, it) }

    /**
     * A web page of the site (http or https on any of its hosts), where the page talks to the app.
     */
    @JvmStatic
    fun isSpacesAppUrl(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") return false
        return isOurLink(uri) || isOurAnotherLink(uri)
    }

    /**
     * A sign-in page of an outside provider (an oauth host or path), which must open in the app's
     * web view to hand the result back to the site.
     */
    @JvmStatic
    fun isOAuthLink(uri: Uri): Boolean {
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        if (host.startsWith("oauth.") || host.contains(".oauth.")) return true
        return uri.pathSegments.any { it.lowercase(Locale.ROOT).startsWith("oauth") }
    }

    /**
     * A link to the site's companion domain (Const.DOMAIN_SITE), which the app's web view opens.
     */
    @JvmStatic
    fun isExternalLinkForWebview(uri: Uri): Boolean {
        val siteHost = Uri.parse(Const.DOMAIN_SITE).host ?: return false
        return hostIs(uri.host, siteHost)
    }

    /**
     * A link on the site made absolute: "/path" and "path" get the current domain in front.
     */
    @JvmStatic
    fun toAbsoluteUrl(url: String): String {
        if (Uri.parse(url).scheme != null) return url
        if (url.startsWith("//")) return Const.protocol + ":" + url
        return Const.domain + url.removePrefix("/")
    }

    // Attachments

    private const val ATTACH_TYPE = "type"

    /**
     * An attachment from its widget JSON; the type is the JSON's "type" unless given. uploaded
     * marks a file that is already on the site (picked from there, or just sent). Null for a type
     * the app has no attachment for, or a widget it can't read.
     */
    @JvmStatic
    @JvmOverloads
    fun getAttachmentFromMail(json: JSONObject, type: Int = 0, uploaded: Boolean = false): AttachModel? {
        return try {
            val t = if (type != 0) type else json.optInt(ATTACH_TYPE, 0)
            val model = AttachModel.create(t) ?: return null
            model.setAttributes(json)
            if (uploaded) model.setUploaded()
            model
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun getAttachmentFromMail(json: JSONObject, uploaded: Boolean): AttachModel? =
            getAttachmentFromMail(json, 0, uploaded)

    /**
     * A tile attachment (shown large in a topic) from its widget JSON.
     */
    @JvmStatic
    fun getAttachment(json: JSONObject): AttachModel? = getAttachmentFromMail(json)

    /**
     * Adds the attachments of a widget to the list: each array in it holds attachment JSONs, and
     * an object with a type is one attachment. Ones the app can't read are left out.
     */
    @JvmStatic
    fun getAttachmentsFromMail(widget: JSONObject, attaches: List<AttachModel>) {
        // Callers hand in their list as List (an ArrayList underneath); it is filled in place.
        @Suppress("UNCHECKED_CAST")
        val list = attaches as MutableList<AttachModel>
        val keys = widget.keys()
        while (keys.hasNext()) {
            val value = widget.opt(keys.next())
            if (value is JSONArray) {
                for (json in iterateJSONArray(value)) {
                    getAttachmentFromMail(json)?.let { list.add(it) }
                }
            } else if (value is JSONObject && value.has(ATTACH_TYPE)) {
                getAttachmentFromMail(value)?.let { list.add(it) }
            }
        }
    }

    /**
     * The main attachments of a topic (pictures and videos shown at the top).
     */
    @JvmStatic
    fun getAttachmentsFromMainWidget(widget: JSONObject, list: List<AttachModel>) {
        getAttachmentsFromMail(widget, list)
    }

    /**
     * The other attachments of a topic (files and music below the text).
     */
    @JvmStatic
    fun getAttachmentsFromElseWidget(widget: JSONObject, list: List<AttachModel>) {
        getAttachmentsFromMail(widget, list)
    }

    // Files

    @JvmStatic
    fun getPathFromUri(uri: Uri): String? = FileUtils.getRealPath(SpacesApp.getInstance(), uri)

    /**
     * The MIME type of a file: from the content provider, else from the name's extension, else
     * "application/octet-stream".
     */
    @JvmStatic
    fun getMimeType(uri: Uri): String {
        val type = if ("content" == uri.scheme) {
            SpacesApp.getInstance().contentResolver.getType(uri)
        } else {
            val ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
                    .ifEmpty { uri.lastPathSegment?.substringAfterLast('.', "") ?: "" }
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.lowercase(Locale.ROOT))
        }
        return type ?: "application/octet-stream"
    }

    /**
     * A new empty file for the camera to write a photo into, in the app's pictures folder.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createImageFile(context: Context): File = createMediaFile(context, Environment.DIRECTORY_PICTURES, "IMG_", ".jpg")

    @JvmStatic
    @Throws(IOException::class)
    fun createVideoFile(context: Context): File = createMediaFile(context, Environment.DIRECTORY_MOVIES, "VID_", ".mp4")

    private fun createMediaFile(context: Context, dirType: String, prefix: String, suffix: String): File {
        val dir = context.getExternalFilesDir(dirType) ?: File(context.filesDir, dirType)
        if (!dir.exists() && !dir.mkdirs()) throw IOException("can't create $dir")
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(Date())
        return File.createTempFile(prefix + stamp + "_", suffix, dir)
    }

    // Collections

    @JvmStatic
    fun listEquals(a: List<*>?, b: List<*>?): Boolean {
        if (a === b) return true
        if (a == null || b == null) return a.isNullOrEmpty() && b.isNullOrEmpty()
        if (a.size != b.size) return false
        for (i in a.indices) {
            if (a[i] != b[i]) return false
        }
        return true
    }

    class SparseEntry<T>(val key: Int, val value: T)

    /**
     * The entries of a sparse array in key order. The iterator's remove() removes the entry from
     * the array.
     */
    @JvmStatic
    fun <T> iterateSparseArray(array: SparseArray<T>): MutableIterable<SparseEntry<T>> {
        return object : MutableIterable<SparseEntry<T>> {
            override fun iterator(): MutableIterator<SparseEntry<T>> = object : MutableIterator<SparseEntry<T>> {
                private var index = 0
                private var last = -1

                override fun hasNext(): Boolean = index < array.size()

                override fun next(): SparseEntry<T> {
                    if (index >= array.size()) throw NoSuchElementException()
                    last = index
                    index++
                    return SparseEntry(array.keyAt(last), array.valueAt(last))
                }

                override fun remove() {
                    check(last >= 0)
                    array.removeAt(last)
                    index = last
                    last = -1
                }
            }
        }
    }

    /**
     * The objects of a JSON array; elements that are no objects are skipped.
     */
    @JvmStatic
    fun iterateJSONArray(array: JSONArray): Iterable<JSONObject> {
        val list = ArrayList<JSONObject>(array.length())
        for (i in 0 until array.length()) {
            array.optJSONObject(i)?.let { list.add(it) }
        }
        return list
    }

    /**
     * A counter that lambdas can share and change.
     */
    class Counter {
        private var value = 0

        fun get(): Int = value

        fun incr(): Int = ++value
    }
}
