/*
 * Turns a markup string into a tree of Element nodes with a small hand-written scanner, then lets
 * callers walk that tree, collect text and write it back as markup. Builder moves a single cursor
 * through the string once, keeping a stack of open ParentElements with the document at the bottom.
 * Plain characters gather in a buffer, which becomes a text node just before each tag or comment
 * is handled. A start tag first closes the elements it implies, then is attached to the top of the
 * stack and pushed unless it is void or self-closing. An end tag pops back to its nearest open
 * match. The companion object holds the tag numbering and tag sets, plus the entity decoding used
 * while parsing and the escaping used by toString.
 */
package com.mt.app.spaces.classes.html

import java.nio.charset.Charset
import java.util.Locale

/**
 * Builds a document tree from the site's markup. Node types and tag numbers follow the HTML5
 * parser numbering the text code was written against: 1 document, 2 element, 3 text, 4 CDATA,
 * 5 comment, 6 whitespace; tag numbers are the position in TAGS, 0 for an unknown tag.
 * The markup's content goes straight into the document, which the text code walks as a container.
 */
class Parser(text: String) {

    val root: ParentElement = DocumentElement()

    init {
        // Parsing runs in the constructor, so root is complete once the Parser exists; Builder
        // pushes root first, and its popping loops stop above index 0, so root is never closed.
        Builder(text, root).build()
    }

    /**
     * Releases the tree. Elements taken from it before keep their own content.
     */
    fun close() {
        // Only root's own list is emptied, so the former top-level children still point to root
        // through parent.
        root.children.clear()
    }

    abstract class Element(val nodeType: Int) {
        /**
         * Set only through ParentElement.add; it stays null for the root and for any element never
         * added.
         */
        var parent: ParentElement? = null
            internal set

        /**
         * Text content: the text of all text nodes inside, in document order.
         */
        abstract val text: String
    }

    abstract class ParentElement(nodeType: Int) : Element(nodeType) {
        val children: MutableList<Element> = ArrayList()

        fun isEmpty(): Boolean = children.isEmpty()

        internal fun add(element: Element) {
            element.parent = this
            children.add(element)
        }

        /**
         * Comment nodes are skipped at every depth, because each child's text is itself built this
         * way; whitespace nodes are kept. Example: <p>a<!--x--><b>c</b></p> gives "ac".
         */
        override val text: String
            get() {
                val sb = StringBuilder()
                for (child in children) {
                    if (child.nodeType != COMMENT) sb.append(child.text)
                }
                return sb.toString()
            }

        /**
         * Elements below this one (not this one itself) whose class attribute holds the class.
         */
        fun getElementsByClass(className: String): List<TagElement> {
            val result = ArrayList<TagElement>()
            collectByClass(className, result)
            return result
        }

        /**
         * Depth-first, each element before its descendants, so the result is in document order;
         * only TagElements are descended into.
         */
        internal fun collectByClass(className: String, result: MutableList<TagElement>) {
            for (child in children) {
                if (child is TagElement) {
                    if (child.hasClass(className)) result.add(child)
                    child.collectByClass(className, result)
                }
            }
        }

        /**
         * Serialises each child with its own toString, so tags, escaped text and comments come
         * back as markup.
         */
        protected fun childrenHtml(): String {
            val sb = StringBuilder()
            for (child in children) sb.append(child.toString())
            return sb.toString()
        }
    }

    /**
     * The document: an element without tag or attributes (GumboProcessor reads its class as a tag's).
     */
    class DocumentElement : TagElement(0, "", emptyMap(), DOCUMENT) {
        /**
         * Emits no tag of its own, only its children's markup.
         */
        override fun toString(): String = childrenHtml()
    }

    open class TagElement(val tag: Int, val tagName: String, private val attributes: Map<String, String>,
            nodeType: Int = ELEMENT) : ParentElement(nodeType) {

        /**
         * Looked up by name, so the document's empty name is never a block.
         */
        val isBlock: Boolean
            get() = BLOCK_TAGS.contains(tagName)

        /**
         * The attribute's value, or "" when the element doesn't have it.
         */
        fun attr(name: String): String = attributes[name.lowercase(Locale.ROOT)] ?: ""

        /**
         * Unlike attr, this tells an attribute with an empty value apart from a missing one; the
         * name is lowercased because Builder stores keys lowercased.
         */
        fun hasAttr(name: String): Boolean = attributes.containsKey(name.lowercase(Locale.ROOT))

        fun hasClass(className: String): Boolean {
            val classes = attr("class")
            if (classes.isEmpty()) return false
            // Matching is exact and case-sensitive on whitespace-separated words. Example: class="
            // a  b" splits into "", "a", "b", so hasClass("a") is true.
            return classes.split(WHITESPACE).any { it == className }
        }

        /**
         * The element's markup, with its attributes and content.
         */
        override fun toString(): String {
            val sb = StringBuilder()
            sb.append('<').append(tagName)
            // Attributes come out in the order Builder stored them; one written without a value
            // comes out as key="".
            for ((key, value) in attributes) {
                sb.append(' ').append(key).append("=\"").append(escapeAttr(value)).append('"')
            }
            // Void tags are never pushed by Builder, so they have no children and are written
            // self-closed.
            if (VOID_TAGS.contains(tagName)) {
                sb.append("/>")
                return sb.toString()
            }
            sb.append('>')
            sb.append(childrenHtml())
            sb.append("</").append(tagName).append('>')
            return sb.toString()
        }
    }

    /**
     * Leaf nodes: the text is held directly and there are no children.
     */
    abstract class AbstractTextElement(nodeType: Int, override val text: String) : Element(nodeType)

    /**
     * Text (type 3), or whitespace only (type 6). The text is unescaped. Inside script, style and
     * textarea it is the raw content.
     */
    class TextElement(text: String, private val raw: Boolean = false) :
            AbstractTextElement(if (text.isNotEmpty() && text.isBlank()) WHITESPACE_NODE else TEXT, text) {
        /**
         * Raw content (script, style) is written unchanged; all other text is escaped again.
         */
        override fun toString(): String = if (raw) text else escapeText(text)
    }

    class CommentElement(text: String) : AbstractTextElement(COMMENT, text) {
        /**
         * The comment's text is written back as it was read.
         */
        override fun toString(): String = "<!--$text-->"
    }

    /**
     * Reads the markup from left to right, keeping the stack of open elements.
     */
    private class Builder(private val s: String, private val root: ParentElement) {
        /**
         * The single cursor; each read or skip method leaves it just past what it consumed.
         */
        private var pos = 0
        private val stack = ArrayList<ParentElement>()
        /**
         * Holds raw characters between markup; they are unescaped only when flushed.
         */
        private val textBuffer = StringBuilder()

        /**
         * Never empty during build: root is pushed first and no pop reaches index 0.
         */
        private val current: ParentElement
            get() = stack.last()

        fun build() {
            stack.add(root)
            while (pos < s.length) {
                val c = s[pos]
                // A '<' starts markup only when another character follows, so a trailing '<', or
                // "a < b", stays as text.
                if (c == '<' && pos + 1 < s.length) {
                    val next = s[pos + 1]
                    when {
                        // Tested before the '!' case so that comments are kept rather than skipped
                        // as declarations.
                        s.startsWith("<!--", pos) -> readComment()
                        next == '!' || next == '?' -> skipDeclaration()
                        // "</" followed by a non-letter, such as "</ >", falls to the else branch
                        // as literal text.
                        next == '/' && pos + 2 < s.length && s[pos + 2].isLetter() -> readEndTag()
                        next.isLetter() -> readStartTag()
                        else -> {
                            textBuffer.append(c)
                            pos++
                        }
                    }
                } else {
                    textBuffer.append(c)
                    pos++
                }
            }
            // Text after the last tag would otherwise be lost.
            flushText()
        }

        private fun flushText() {
            // An empty buffer adds no node, so back-to-back tags make no empty text nodes; a
            // whitespace-only buffer becomes a WHITESPACE_NODE.
            if (textBuffer.isEmpty()) return
            current.add(TextElement(unescape(textBuffer.toString())))
            textBuffer.setLength(0)
        }

        private fun readComment() {
            flushText()
            // The search starts after "<!--"; without a closing "-->" the comment takes the rest
            // of the string.
            val end = s.indexOf("-->", pos + 4)
            val content = if (end < 0) s.substring(pos + 4) else s.substring(pos + 4, end)
            current.add(CommentElement(content))
            pos = if (end < 0) s.length else end + 3
        }

        private fun skipDeclaration() {
            flushText()
            // Doctypes and other "<!" or "<?" constructs are dropped up to the next '>'.
            val end = s.indexOf('>', pos)
            pos = if (end < 0) s.length else end + 1
        }

        private fun readName(): String {
            val start = pos
            // Stops at whitespace, '>' or '/', and lowercases, so "<BR/>" reads as "br".
            while (pos < s.length && !s[pos].isWhitespace() && s[pos] != '>' && s[pos] != '/') pos++
            return s.substring(start, pos).lowercase(Locale.ROOT)
        }

        private fun skipSpaces() {
            while (pos < s.length && s[pos].isWhitespace()) pos++
        }

        private fun readEndTag() {
            flushText()
            // Steps over "</"; whatever follows the name up to '>' is ignored.
            pos += 2
            val name = readName()
            val end = s.indexOf('>', pos)
            pos = if (end < 0) s.length else end + 1
            // An end tag closes the nearest open element of that name and all inside it; one
            // without an open element is dropped.
            for (i in stack.size - 1 downTo 1) {
                val e = stack[i]
                if (e is TagElement && e.tagName == name) {
                    while (stack.size > i) stack.removeAt(stack.size - 1)
                    return
                }
            }
        }

        private fun readStartTag() {
            flushText()
            // Steps over '<'.
            pos++
            val name = readName()
            val attributes = LinkedHashMap<String, String>()
            var selfClosing = false
            while (pos < s.length) {
                skipSpaces()
                if (pos >= s.length) break
                val c = s[pos]
                if (c == '>') {
                    pos++
                    break
                }
                // A '/' marks the tag as self-closing, but a later attribute with a value clears
                // the mark, so only a slash after the last valued attribute counts.
                if (c == '/') {
                    selfClosing = true
                    pos++
                    continue
                }
                val start = pos
                // The name ends at whitespace, '=', '>' or "/>", so "<input disabled/>" reads the
                // key "disabled" and then sees the slash.
                while (pos < s.length && !s[pos].isWhitespace() && s[pos] != '=' && s[pos] != '>' &&
                        !(s[pos] == '/' && pos + 1 < s.length && s[pos + 1] == '>')) pos++
                val key = s.substring(start, pos).lowercase(Locale.ROOT)
                skipSpaces()
                var value = ""
                if (pos < s.length && s[pos] == '=') {
                    pos++
                    skipSpaces()
                    // A quoted value runs to the matching quote, and to the end of the string if
                    // none; an unquoted one runs to whitespace or '>'.
                    if (pos < s.length && (s[pos] == '"' || s[pos] == '\'')) {
                        val quote = s[pos]
                        val end = s.indexOf(quote, pos + 1)
                        value = if (end < 0) s.substring(pos + 1) else s.substring(pos + 1, end)
                        pos = if (end < 0) s.length else end + 1
                    } else {
                        val vStart = pos
                        while (pos < s.length && !s[pos].isWhitespace() && s[pos] != '>') pos++
                        value = s.substring(vStart, pos)
                    }
                    selfClosing = false
                }
                // Empty keys are dropped and the first of duplicate keys wins; values are
                // unescaped once here.
                if (key.isNotEmpty() && !attributes.containsKey(key)) {
                    attributes[key] = unescape(value)
                }
            }

            // Done before adding, so that, for example, a new li becomes a sibling of the open one
            // rather than its child.
            closeImplied(name)

            val element = TagElement(tagId(name), name, attributes)
            current.add(element)

            // Title and xmp are handled this way too. The closing tag is found case-insensitively
            // and consumed here, and the element is not pushed. Example: <script>if(a<b)</script>
            // gives one text node "if(a<b)".
            if (RAW_TEXT_TAGS.contains(name)) {
                // Script, style and textarea content is kept as it stands, up to the closing tag.
                val close = s.indexOf("</$name", pos, ignoreCase = true)
                val content = if (close < 0) s.substring(pos) else s.substring(pos, close)
                if (content.isNotEmpty()) {
                    // Title and textarea content is unescaped and escaped again on output; script,
                    // style and xmp content is marked raw and kept verbatim.
                    val rcdata = name == "textarea" || name == "title"
                    element.add(TextElement(if (rcdata) unescape(content) else content, !rcdata))
                }
                if (close < 0) {
                    pos = s.length
                } else {
                    val end = s.indexOf('>', close)
                    pos = if (end < 0) s.length else end + 1
                }
                return
            }

            // Only elements that can hold content become the new top of the stack.
            if (!selfClosing && !VOID_TAGS.contains(name)) {
                stack.add(element)
            }
        }

        /**
         * Start tags that end an open paragraph or list item, as browsers do.
         */
        private fun closeImplied(name: String) {
            // Example: stack root, p, b and "<div>" pops b and p, so the div becomes a child of
            // root; a p outside an open div, li or cell is not closed.
            if (BLOCK_TAGS.contains(name) || name == "table") {
                closeOpen("p", stopAt = setOf("div", "blockquote", "li", "td", "th"))
            }
            when (name) {
                "li" -> closeOpen("li", stopAt = setOf("ul", "ol"))
                "dt", "dd" -> {
                    // Either of dt and dd closes an open one of both kinds.
                    closeOpen("dt", stopAt = setOf("dl"))
                    closeOpen("dd", stopAt = setOf("dl"))
                }
                "option" -> closeOpen("option", stopAt = setOf("select"))
                "tr" -> closeOpen("tr", stopAt = setOf("table", "tbody", "thead", "tfoot"))
                "td", "th" -> {
                    closeOpen("td", stopAt = setOf("tr", "table"))
                    closeOpen("th", stopAt = setOf("tr", "table"))
                }
            }
        }

        /**
         * Walks down from the top; it pops through the first element named name, and gives up at a
         * stop tag. Example: a new li inside a nested ul stops at that ul and leaves the outer li
         * open.
         */
        private fun closeOpen(name: String, stopAt: Set<String>) {
            for (i in stack.size - 1 downTo 1) {
                val e = stack[i] as? TagElement ?: return
                if (e.tagName == name) {
                    while (stack.size > i) stack.removeAt(stack.size - 1)
                    return
                }
                if (stopAt.contains(e.tagName)) return
            }
        }
    }

    companion object {
        const val DOCUMENT = 1
        const val ELEMENT = 2
        const val TEXT = 3
        const val CDATA = 4
        const val COMMENT = 5
        const val WHITESPACE_NODE = 6

        private val WHITESPACE = "\\s+".toRegex()

        /**
         * Tag names by number: index + 1 is the tag's number.
         */
        private val TAGS = arrayOf(
                "html", "head", "title", "base", "link", "meta", "style", "script", "noscript", "template",
                "body", "article", "section", "nav", "aside", "h1", "h2", "h3", "h4", "h5", "h6", "hgroup",
                "header", "footer", "address", "p", "hr", "pre", "blockquote", "ol", "ul", "li", "dl", "dt",
                "dd", "figure", "figcaption", "main", "div", "a", "em", "strong", "small", "s", "cite", "q",
                "dfn", "abbr", "data", "time", "code", "var", "samp", "kbd", "sub", "sup", "i", "b", "u",
                "mark", "ruby", "rt", "rp", "bdi", "bdo", "span", "br", "wbr", "ins", "del", "image", "img",
                "iframe", "embed", "object", "param", "video", "audio", "source", "track", "canvas", "map",
                "area", "math", "mi", "mo", "mn", "ms", "mtext", "mglyph", "malignmark", "annotation-xml",
                "svg", "foreignobject", "desc", "table", "caption", "colgroup", "col", "tbody", "thead",
                "tfoot", "tr", "td", "th", "form", "fieldset", "legend", "label", "input", "button", "select",
                "datalist", "optgroup", "option", "textarea", "keygen", "output", "progress", "meter",
                "details", "summary", "menu", "menuitem", "applet", "acronym", "bgsound", "dir", "frame",
                "frameset", "noframes", "isindex", "listing", "xmp", "nextid", "noembed", "plaintext", "rb",
                "strike", "basefont", "big", "blink", "center", "font", "marquee", "multicol", "nobr",
                "spacer", "tt"
        )

        /**
         * Numbers start at 1, so 0 is free for unknown tags.
         */
        private val TAG_IDS: Map<String, Int> = HashMap<String, Int>().apply {
            TAGS.forEachIndexed { index, name -> put(name, index + 1) }
        }

        private val BLOCK_TAGS = setOf(
                "address", "article", "aside", "blockquote", "body", "center", "dd", "details", "dir", "div",
                "dl", "dt", "fieldset", "figcaption", "figure", "footer", "form", "frameset", "h1", "h2", "h3",
                "h4", "h5", "h6", "header", "hgroup", "hr", "html", "li", "listing", "main", "menu", "nav", "ol",
                "p", "plaintext", "pre", "section", "summary", "table", "tbody", "td", "tfoot", "th", "thead",
                "tr", "ul", "xmp"
        )

        private val VOID_TAGS = setOf(
                "area", "base", "br", "col", "embed", "hr", "img", "image", "input", "keygen", "link", "meta",
                "param", "source", "track", "wbr", "basefont", "bgsound", "frame", "isindex"
        )

        /**
         * Content of these tags is not parsed as markup.
         */
        private val RAW_TEXT_TAGS = setOf("script", "style", "textarea", "title", "xmp")

        private val ENTITIES = mapOf(
                "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to "\u00A0",
                "laquo" to "\u00AB", "raquo" to "\u00BB", "mdash" to "\u2014", "ndash" to "\u2013",
                "hellip" to "\u2026", "copy" to "\u00A9", "reg" to "\u00AE", "trade" to "\u2122",
                "bull" to "\u2022", "middot" to "\u00B7", "times" to "\u00D7", "deg" to "\u00B0",
                "euro" to "\u20AC", "ldquo" to "\u201C", "rdquo" to "\u201D", "lsquo" to "\u2018",
                "rsquo" to "\u2019", "bdquo" to "\u201E", "shy" to "\u00AD", "sect" to "\u00A7"
        )

        /**
         * A semicolon is required: "&amp" without it stays as written. Decimal takes up to 7
         * digits, hex up to 6, and names 2 to 11 characters.
         */
        private val ENTITY = "&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z][a-zA-Z0-9]{1,10});".toRegex()

        /**
         * Names are expected lowercased, as readName gives them; any other name maps to 0.
         */
        @JvmStatic
        fun tagId(name: String): Int = TAG_IDS[name] ?: 0

        /**
         * Replaces character references with the characters they stand for; unknown names stay.
         */
        @JvmStatic
        fun unescape(text: String): String {
            // Without '&' there is nothing to replace, and the same string is returned.
            if (text.indexOf('&') < 0) return text
            return ENTITY.replace(text) { m ->
                val ref = m.groupValues[1]
                when {
                    // An out-of-range number or invalid code point keeps the reference as written.
                    // Example: "&#65;" and "&#x41;" both give "A".
                    ref.startsWith("#x") || ref.startsWith("#X") ->
                        ref.substring(2).toIntOrNull(16)?.takeIf { Character.isValidCodePoint(it) }
                                ?.let { String(Character.toChars(it)) } ?: m.value
                    ref.startsWith("#") ->
                        ref.substring(1).toIntOrNull()?.takeIf { Character.isValidCodePoint(it) }
                                ?.let { String(Character.toChars(it)) } ?: m.value
                    else -> ENTITIES[ref] ?: ENTITIES[ref.lowercase(Locale.ROOT)] ?: m.value
                }
            }
        }

        /**
         * '&' goes first so the entities added for '<' and '>' are not escaped again.
         */
        private fun escapeText(text: String): String =
                text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

        private fun escapeAttr(text: String): String = escapeText(text).replace("\"", "&quot;")

        /**
         * The markup as UTF-8, trimmed, and without the line breaks (with the spaces around them)
         * that stand between two tags.
         */
        @JvmStatic
        fun clearSpaces(text: String): ByteArray {
            // Only whitespace holding a line break between '>' and '<' is removed. Example:
            // "<br>\n  <b>" becomes "<br><b>", while "<b> x" keeps its space.
            val cleared = text.trim().replace(">\\s*[\\r\\n]\\s*<".toRegex(), "><")
            return cleared.toByteArray(Charset.forName("UTF-8"))
        }
    }
}
