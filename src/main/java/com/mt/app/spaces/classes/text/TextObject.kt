/*
 * Turns a markup string into plain text for display. prepare swaps u tags for square brackets and
 * decides whether the string needs parsing. When it does, toSpannable walks the Parser tree
 * recursively, drops the listed tags, puts one tag's alt attribute in its place and joins the text
 * children. The parser is created, read and closed within a single prepare call.
 */
package com.mt.app.spaces.classes.text

import android.os.Looper
import android.text.Html
import android.text.SpannableStringBuilder
import android.util.Log
import com.mt.app.spaces.classes.html.Parser

class TextObject(private val originalText: String) {

    // Node types: 1 and 2 hold children, 3 and 6 hold text
    private fun toSpannable(element: Parser.Element): CharSequence {
        element.also {
            if (it.nodeType == Parser.ELEMENT) {
                it as Parser.TagElement

                val tag = it.tag
                // Tags whose content is dropped from the output
                if (tag.toInt() == 67 ||
                    tag.toInt() == 8 ||
                    tag.toInt() == 7 ||
                    tag.toInt() == 116 ||
                    tag.toInt() == 3 ||
                    tag.toInt() == 2 ||
                    tag.toInt() == 51
                ) {
                    return ""
                }
                // Tag rendered as its alt text
                if (tag.toInt() == 72) {
                    return SpannableStringBuilder().append((it.attr("alt")))
                }
            }
        }
        when (element.nodeType) {
            Parser.DOCUMENT, Parser.ELEMENT -> {
                element as Parser.ParentElement
                if (!element.isEmpty()) {
                    val spannableStringBuilder = SpannableStringBuilder()

                    // Each parent starts its own builder, so the leading-whitespace strip below
                    // runs again at the start of every nested element. For "a <b> c</b>", the bold
                    // child yields "c" and the parent returns "a c".
                    for (childElement in element.children) {
                        when {
                            childElement.nodeType == Parser.ELEMENT -> {
                                spannableStringBuilder
                                    .append(toSpannable(childElement as Parser.TagElement))
                            }
                            // Precedence reads as TEXT || (WHITESPACE_NODE && builder not empty).
                            // Text nodes are always taken, and whitespace-only nodes only once
                            // something has been appended. Children of other types are skipped.
                            childElement.nodeType == Parser.TEXT || childElement.nodeType == Parser.WHITESPACE_NODE && spannableStringBuilder.isNotEmpty() -> {
                                childElement as Parser.AbstractTextElement
                                var text = childElement.text
                                if (spannableStringBuilder.isEmpty()) {
                                    text = text.replace("^\\s+".toRegex(), "")
                                }

                                spannableStringBuilder
                                    .append(SpannableStringBuilder(text))
                            }
                        }
                    }
                    return spannableStringBuilder
                }
            }
            Parser.TEXT, Parser.WHITESPACE_NODE -> {
                element as Parser.AbstractTextElement
                return element.text
            }
        }
        return ""
    }

    fun prepare(): CharSequence {
        var fixedText = originalText.replace("<u>".toRegex(), "[")
        fixedText = fixedText.replace("</u>".toRegex(), "]")

        // This only logs a stack trace on the main thread; the work below still runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.d(
                "TextObject",
                "BAD LOOPER IN TEXT PREPARE",
                Exception()
            )
        }

        var result: CharSequence = fixedText
        // The regex must match the whole string: at least one character, then digits, then at
        // least one character. So "a1b" is parsed while "1ab" and "ab1" are not, and "." does not
        // cross line breaks.
        if (fixedText.contains("<")
            || fixedText.contains("&")
            || "(.+)\\d+(.+)".toRegex().matches(fixedText)
        ) {
            val parser = Parser(fixedText)
            val root = parser.root
            result = toSpannable(root)
            parser.close()
        }
        // This runs even when parsing was skipped. toString drops any spans, so callers get plain
        // text.
        return Html.fromHtml(result.toString(), Html.FROM_HTML_MODE_LEGACY).toString()
    }

}
