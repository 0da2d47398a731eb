/*
 * Collects the numeric codes of journal events, colour categories and flags, plus lookup tables
 * keyed by those codes. An event code goes to EVENT_TO_ICON for the name of its icon and to
 * EVENT_TO_OBJECT_TYPE for the ObjectConst.TYPE of the item it concerns. ANSWER_TYPES picks out
 * the content and comment events, while COLOR_TYPE_TO_COLOR is keyed by COLOR codes instead. All
 * tables are built once, when JournalConst is first used, and are exposed through read-only Map
 * and Set types.
 */
package com.mt.app.spaces.consts

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

object JournalConst {

    /**
     * Event codes are a numbering of their own and do not match ObjectConst.TYPE: 9 is FILE here
     * but DIARY_TOPIC there, and 14 is GUESTBOOK in both, yet EVENT_TO_OBJECT_TYPE sends it to
     * USER. Values are not assigned in declaration order, so a new code must be checked against
     * the whole list, because a repeated value would make the later put overwrite the earlier
     * entry in every table below.
     */
    object EVENT {
        const val FORUM_TOPIC = 1
        const val FORUM_TOPIC_COMMENT = 2
        const val DIARY = 11
        const val DIARY_COMMENT = 3
        /**
         * Each _ROOT variant gets the same icon and object type as its plain comment event in the
         * tables below.
         */
        const val DIARY_COMMENT_ROOT = 24
        const val FILE = 9
        const val FILE_COMMENT = 5
        const val FILE_COMMENT_ROOT = 25
        const val PICTURE = 8
        const val PICTURE_COMMENT = 6
        const val PICTURE_COMMENT_ROOT = 26
        const val MUSIC = 10
        const val MUSIC_COMMENT = 7
        const val MUSIC_COMMENT_ROOT = 27
        const val VIDEO = 12
        const val VIDEO_COMMENT = 13
        const val VIDEO_COMMENT_ROOT = 28
        const val GUESTBOOK = 14
        const val GUESTBOOK_COMMENT = 4
        const val LIKES = 16
        const val SHARES = 17
        const val OLD_SUBSCRIBE = 18
        const val SUBSCRIBE = 19
        const val COMM_INVITE = 20
        const val FRIEND_PENDING = 21
        const val OLD_FRIEND_PENDING = 15
        const val FRIENDSHIP_ESTABLISH = 22
        const val FILE_UNSHARED = 23
    }

    /**
     * These are the keys of COLOR_TYPE_TO_COLOR, not event codes.
     */
    object COLOR {
        const val ANSWER = 1
        const val FILE = 2
        const val LIKE = 3
        const val ANOTHER = 4
    }

    /**
     * Each flag is a distinct power of two, so flags combine bitwise without overlap: 1, 2 and 4
     * together give 7, and 6 holds IMPORTANT and VIEWED.
     */
    object FLAG {
        const val SUBSCRIBED = 1
        const val IMPORTANT = 2
        const val VIEWED = 4
    }

    /**
     * This set covers the forum, diary, file, picture, music and video events with all their
     * comment variants. It also includes GUESTBOOK_COMMENT (4) but not GUESTBOOK (14), likes,
     * shares, subscription or friendship events.
     */
    @JvmField
    val ANSWER_TYPES: Set<Int> = HashSet<Int>().apply {
        add(EVENT.DIARY)
        add(EVENT.DIARY_COMMENT)
        add(EVENT.DIARY_COMMENT_ROOT)
        add(EVENT.FORUM_TOPIC)
        add(EVENT.FORUM_TOPIC_COMMENT)
        add(EVENT.GUESTBOOK_COMMENT)
        add(EVENT.FILE)
        add(EVENT.FILE_COMMENT)
        add(EVENT.FILE_COMMENT_ROOT)
        add(EVENT.MUSIC)
        add(EVENT.MUSIC_COMMENT)
        add(EVENT.MUSIC_COMMENT_ROOT)
        add(EVENT.PICTURE)
        add(EVENT.PICTURE_COMMENT)
        add(EVENT.PICTURE_COMMENT_ROOT)
        add(EVENT.VIDEO)
        add(EVENT.VIDEO_COMMENT)
        add(EVENT.VIDEO_COMMENT_ROOT)
    }

    /**
     * Each value is what SpacesApp.c returns for the colour resource, computed once while this
     * object initializes, so whatever SpacesApp.c relies on must be ready when JournalConst is
     * first used; a code outside 1..4 yields null.
     */
    @JvmField
    val COLOR_TYPE_TO_COLOR: Map<Int, Int> = HashMap<Int, Int>().apply {
        put(COLOR.ANSWER, SpacesApp.c(R.color.journal_answer))
        put(COLOR.FILE, SpacesApp.c(R.color.journal_file))
        put(COLOR.LIKE, SpacesApp.c(R.color.journal_like))
        put(COLOR.ANOTHER, SpacesApp.c(R.color.journal_another))
    }

    /**
     * Every EVENT code has an entry, and the values are icon name strings rather than resource
     * ids; the comment and comment-root events of diary, file, picture, music and video all share
     * com_2x.
     */
    @JvmField
    val EVENT_TO_ICON: Map<Int, String> = HashMap<Int, String>().apply {
        put(EVENT.FORUM_TOPIC, "forum_2x")
        put(EVENT.FORUM_TOPIC_COMMENT, "forum_2x")
        put(EVENT.DIARY, "blogs_2x")
        put(EVENT.DIARY_COMMENT, "com_2x")
        put(EVENT.DIARY_COMMENT_ROOT, "com_2x")
        put(EVENT.FILE, "files_2x")
        put(EVENT.FILE_COMMENT, "com_2x")
        put(EVENT.FILE_COMMENT_ROOT, "com_2x")
        put(EVENT.PICTURE, "pic_2x")
        put(EVENT.PICTURE_COMMENT, "com_2x")
        put(EVENT.PICTURE_COMMENT_ROOT, "com_2x")
        put(EVENT.MUSIC, "music_2x")
        put(EVENT.MUSIC_COMMENT, "com_2x")
        put(EVENT.MUSIC_COMMENT_ROOT, "com_2x")
        put(EVENT.VIDEO, "video_2x")
        put(EVENT.VIDEO_COMMENT, "com_2x")
        put(EVENT.VIDEO_COMMENT_ROOT, "com_2x")
        put(EVENT.GUESTBOOK, "guestbook_2x")
        put(EVENT.GUESTBOOK_COMMENT, "guestbook_2x")
        put(EVENT.LIKES, "vote_up_green_small_2x")
        put(EVENT.SHARES, "shared_blue_2x")
        put(EVENT.OLD_SUBSCRIBE, "read_on_2x")
        put(EVENT.SUBSCRIBE, "read_on_2x")
        put(EVENT.COMM_INVITE, "invite_darkblue_2x")
        put(EVENT.FRIEND_PENDING, "ac_friends_green_2x")
        put(EVENT.OLD_FRIEND_PENDING, "ac_friends_green_2x")
        put(EVENT.FRIENDSHIP_ESTABLISH, "friends_2x")
        put(EVENT.FILE_UNSHARED, "close_red_2x")
    }

    /**
     * Every EVENT code has an entry. Example: PICTURE_COMMENT_ROOT (26) gives PIC_COMMENT (44),
     * which ObjectConst.COMMENT_TYPE_TO_OBJECT_TYPE turns into PICTURE (7). Both diary comment
     * events map to DIARY_COMMENT_REAL (54), not DIARY_COMMENT (12).
     */
    @JvmField
    val EVENT_TO_OBJECT_TYPE: Map<Int, Int> = HashMap<Int, Int>().apply {
        put(EVENT.FORUM_TOPIC, ObjectConst.TYPE.FORUM_TOPIC)
        put(EVENT.FORUM_TOPIC_COMMENT, ObjectConst.TYPE.FORUM_COMMENT)
        put(EVENT.DIARY, ObjectConst.TYPE.DIARY_TOPIC)
        put(EVENT.DIARY_COMMENT, ObjectConst.TYPE.DIARY_COMMENT_REAL)
        put(EVENT.DIARY_COMMENT_ROOT, ObjectConst.TYPE.DIARY_COMMENT_REAL)
        put(EVENT.FILE, ObjectConst.TYPE.FILE)
        put(EVENT.FILE_COMMENT, ObjectConst.TYPE.FILE_COMMENT)
        put(EVENT.FILE_COMMENT_ROOT, ObjectConst.TYPE.FILE_COMMENT)
        put(EVENT.PICTURE, ObjectConst.TYPE.PICTURE)
        put(EVENT.PICTURE_COMMENT, ObjectConst.TYPE.PIC_COMMENT)
        put(EVENT.PICTURE_COMMENT_ROOT, ObjectConst.TYPE.PIC_COMMENT)
        put(EVENT.MUSIC, ObjectConst.TYPE.MUSIC)
        put(EVENT.MUSIC_COMMENT, ObjectConst.TYPE.MUSIC_COMMENT)
        put(EVENT.MUSIC_COMMENT_ROOT, ObjectConst.TYPE.MUSIC_COMMENT)
        put(EVENT.VIDEO, ObjectConst.TYPE.VIDEO)
        put(EVENT.VIDEO_COMMENT, ObjectConst.TYPE.VIDEO_COMMENT)
        put(EVENT.VIDEO_COMMENT_ROOT, ObjectConst.TYPE.VIDEO_COMMENT)
        put(EVENT.GUESTBOOK, ObjectConst.TYPE.USER)
        put(EVENT.GUESTBOOK_COMMENT, ObjectConst.TYPE.GUESTBOOK)
        // Events from here on are stored with 0, a value no ObjectConst.TYPE constant uses, which
        // keeps an event with no object type apart from an unknown event key, which gives null.
        put(EVENT.LIKES, 0)
        put(EVENT.SHARES, 0)
        put(EVENT.OLD_SUBSCRIBE, 0)
        put(EVENT.SUBSCRIBE, 0)
        put(EVENT.COMM_INVITE, 0)
        put(EVENT.FRIEND_PENDING, 0)
        put(EVENT.OLD_FRIEND_PENDING, 0)
        put(EVENT.FRIENDSHIP_ESTABLISH, 0)
        put(EVENT.FILE_UNSHARED, 0)
    }
}
