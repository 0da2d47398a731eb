package com.mt.app.spaces.classes

/**
 * One page of the emoji keyboard: its tab icon (an emoji of the group) and the emoji it holds.
 */
class EmojiCategory(val icon: String, val emojis: List<String>) {
    val size: Int
        get() = emojis.size

    operator fun get(index: Int): String = emojis[index]
}
