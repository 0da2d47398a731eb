/*
 * Groups user-related integer codes for action button modes, sort direction and gender as nested
 * objects, which callers read as UserConst.GENDER.MALE without creating a UserConst.
 */
package com.mt.app.spaces.consts

/**
 * Константы юзерского слоя и всего что с ним связано
 */
class UserConst {
    object ACTION_BUTTONS_MODE {
        const val APART = 1
        const val ALONG = 2
        const val MINIMIZED = 3
        const val LIST_ITEM = 4
        const val SINGLE = 5
        const val TILED = 6
        const val BORDERED = 7
        const val SUBLINK = 8
    }

    object SORT_ORDER {
        const val UP = 1
        const val DOWN = 0
    }

    object GENDER {
        const val MALE = 0
        const val FEMALE = 1
    }
}
