/*
 * Maps highlighter style keys to a colour and typeface, looked up one key at a time through
 * getStyle.
 */
package com.mt.app.spaces.classes.html.themes

import android.graphics.Typeface

/**
 * Colours of highlighted code, by the highlighter's style keys (prettify's default scheme).
 * Unknown keys get the plain style.
 */
class ThemeDefault {

    /**
     * The typeface defaults to Typeface.NORMAL, and no entry in this map sets another one.
     */
    class Style(val color: Int, val typeface: Int = Typeface.NORMAL)

    private val styles = HashMap<String, Style>().apply {
        put("pln", Style(0x000000))
        put("str", Style(0x008800))
        put("kwd", Style(0x000088))
        put("com", Style(0x880000))
        put("typ", Style(0x660066))
        put("lit", Style(0x006666))
        put("pun", Style(0x666600))
        put("opn", Style(0x666600))
        put("clo", Style(0x666600))
        put("tag", Style(0x000088))
        put("atn", Style(0x660066))
        put("atv", Style(0x008800))
        put("dec", Style(0x660066))
        put("var", Style(0x660066))
        put("fun", Style(0xff0000))
        put("nocode", Style(0x000000))
    }

    /**
     * The !! holds only while "pln" stays in the map; removing that entry makes every unknown key
     * throw.
     */
    fun getStyle(key: String): Style = styles[key] ?: styles["pln"]!!
}
