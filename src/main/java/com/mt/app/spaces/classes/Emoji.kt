/*
 * Builds the keyboard's emoji groups from Unicode code points: each group joins inclusive code
 * point ranges, some with points left out, and lists of single points, each turned into a String.
 * getAll builds all eight groups anew on every call and uses each group's first emoji as its tab
 * icon.
 */
package com.mt.app.spaces.classes

/**
 * The emoji of the keyboard, in groups, taken from the Unicode emoji blocks.
 */
object Emoji {

    /**
     * Both ends are included; Character.toChars gives two chars for points above 0xFFFF, so one
     * emoji may be a two-char String.
     */
    private fun range(from: Int, to: Int, skip: Set<Int> = emptySet()): List<String> {
        val list = ArrayList<String>()
        for (cp in from..to) {
            if (cp !in skip) list.add(String(Character.toChars(cp)))
        }
        return list
    }

    private fun of(vararg codePoints: Int): List<String> = codePoints.map { String(Character.toChars(it)) }

    @JvmStatic
    fun getAll(): List<EmojiCategory> {
        // The third range spans 11 code points and skips 3 of them, leaving 8.
        val smileys = range(0x1F600, 0x1F64F) + range(0x1F910, 0x1F92F) + range(0x1F970, 0x1F97A, setOf(0x1F977, 0x1F978, 0x1F979))
        val people = range(0x1F466, 0x1F478) + of(0x1F44B, 0x1F44C, 0x1F44D, 0x1F44E, 0x1F44F, 0x1F450, 0x1F4AA, 0x1F64C, 0x1F64F, 0x270B, 0x270C, 0x261D)
        val nature = range(0x1F400, 0x1F43F) + range(0x1F330, 0x1F344)
        val food = range(0x1F345, 0x1F37F)
        val activities = range(0x1F380, 0x1F3C4) + range(0x1F3C6, 0x1F3CA)
        val travel = range(0x1F680, 0x1F6C5)
        val objects = range(0x1F4A0, 0x1F4FC)
        val symbols = range(0x1F493, 0x1F49F) + of(0x2764, 0x2757, 0x2753, 0x2705, 0x274C, 0x2B50, 0x26A1, 0x2600, 0x2601, 0x2614, 0x26C4)
        return listOf(
                EmojiCategory(smileys[0], smileys),
                EmojiCategory(people[0], people),
                EmojiCategory(nature[0], nature),
                EmojiCategory(food[0], food),
                EmojiCategory(activities[0], activities),
                EmojiCategory(travel[0], travel),
                EmojiCategory(objects[0], objects),
                EmojiCategory(symbols[0], symbols)
        )
    }
}
