/*
 * Defines the numeric object type codes and the lookup tables keyed by them. The tables pair each
 * content type with its comment type in both directions and choose string resource ids for the
 * own-object, _gen and deleted texts. A further table picks the model class for each view widget
 * code. Every table is a HashMap built once when ObjectConst is first used. Which types have
 * entries differs from table to table, and a type without an entry gives null.
 */
package com.mt.app.spaces.consts

import com.mt.app.spaces.R
import com.mt.app.spaces.models.DatePickerModel
import com.mt.app.spaces.models.LabelModel
import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.models.RadioGroupModel
import com.mt.app.spaces.models.TextInputModel
import com.mt.app.spaces.models.acl.ACLSettingsModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.services.CitySelectorModel
import com.mt.app.spaces.models.user.anketa.AnketaDatingEditModel
import com.mt.app.spaces.models.user.anketa.AnketaSectionParamsModel
import com.mt.app.spaces.models.user.anketa.ProgressAnketaModel
import com.mt.app.spaces.models.user.anketa.biography.BiographyListModel
import com.mt.app.spaces.models.user.anketa.biography.BiographyObjectSelectorModel
import com.mt.app.spaces.models.user.anketa.biography.BiographyTextInputModel
import com.mt.app.spaces.models.user.friend.AddFriendModel

object ObjectConst {
    /**
     * Codes are sparse and not in ascending order (VIDEO is 25, VIDEO_DIR 24), and ADS is the only
     * negative one; JournalConst stores 0 for events without a type, a value no code here takes.
     */
    object TYPE {
        const val FILE_DIR = 1
        const val MUSIC_DIR = 2
        const val PICTURE_DIR = 3
        const val FILE = 5
        const val MUSIC = 6
        const val PICTURE = 7
        const val FORUM_TOPIC = 8
        const val DIARY_TOPIC = 9
        const val COMM = 10
        const val USER = 11
        const val DIARY_COMMENT = 12
        const val GUESTBOOK = 14
        const val MAIL_MSG = 19
        const val CHAT_MSG = 20
        const val FILE_COMMENT = 42
        const val MUSIC_COMMENT = 43
        const val PIC_COMMENT = 44
        const val VIDEO_COMMENT = 45
        /**
         * The comment tables below and JournalConst use DIARY_COMMENT_REAL, not DIARY_COMMENT
         * (12), as the diary comment type; 12 appears in none of the maps.
         */
        const val DIARY_COMMENT_REAL = 54
        const val VIDEO = 25
        const val VIDEO_DIR = 24
        const val SHARED_DIR = 39
        const val DIARY_COMM_COMMENT = 48
        const val DIARY_COMM_TOPIC = 49
        const val FORUM_COMMENT = 51
        const val APP_MSG = 72
        const val APP = 73
        const val MAIL_TALK_MSG = 80
        const val BLOGS_CHANNEL = 81
        const val EXTERNAL_VIDEO = 82
        const val FILE_COLLECTION = 84
        const val MUSIC_COLLECTION = 85
        const val PIC_COLLECTION = 86
        const val VIDEO_COLLECTION = 87
        const val CHAT_ROOM = 76
        const val ADS = -1
    }

    /**
     * Maps a comment type to the type it comments on. It inverts OBJECT_TYPE_TO_COMMENT_TYPE
     * except for DIARY_COMM_TOPIC: there 49 goes to 54, but 54 comes back here as DIARY_TOPIC (9),
     * so the round trip does not return 49.
     */
    val COMMENT_TYPE_TO_OBJECT_TYPE: Map<Int, Int> = hashMapOf<Int, Int>().apply {
        put(TYPE.FILE_COMMENT, TYPE.FILE)
        put(TYPE.MUSIC_COMMENT, TYPE.MUSIC)
        put(TYPE.PIC_COMMENT, TYPE.PICTURE)
        put(TYPE.VIDEO_COMMENT, TYPE.VIDEO)
        put(TYPE.FORUM_COMMENT, TYPE.FORUM_TOPIC)
        put(TYPE.DIARY_COMMENT_REAL, TYPE.DIARY_TOPIC)
    }

    /**
     * Only the seven content types listed have a comment type; comment types, directories,
     * collections, USER and GUESTBOOK give null.
     */
    @JvmField
    val OBJECT_TYPE_TO_COMMENT_TYPE: Map<Int, Int> = hashMapOf<Int, Int>().apply {
        put(TYPE.FILE, TYPE.FILE_COMMENT)
        put(TYPE.MUSIC, TYPE.MUSIC_COMMENT)
        put(TYPE.PICTURE, TYPE.PIC_COMMENT)
        put(TYPE.VIDEO, TYPE.VIDEO_COMMENT)
        put(TYPE.FORUM_TOPIC, TYPE.FORUM_COMMENT)
        put(TYPE.DIARY_TOPIC, TYPE.DIARY_COMMENT_REAL)
        put(TYPE.DIARY_COMM_TOPIC, TYPE.DIARY_COMMENT_REAL)
    }

    /**
     * Values are R.string ids; all six comment types share own_comment_acc and both diary topic
     * types share own_blog_record_acc.
     */
    @JvmField
    val OBJECT_TYPE_TO_OWN_OBJECT_ACC: Map<Int, Int> = hashMapOf<Int, Int>().apply {
        put(TYPE.FILE, R.string.own_file_acc)
        put(TYPE.MUSIC, R.string.own_music_acc)
        put(TYPE.PICTURE, R.string.own_picture_acc)
        put(TYPE.VIDEO, R.string.own_video_acc)
        put(TYPE.FORUM_TOPIC, R.string.own_forum_record_acc)
        put(TYPE.DIARY_TOPIC, R.string.own_blog_record_acc)
        put(TYPE.DIARY_COMM_TOPIC, R.string.own_blog_record_acc)
        put(TYPE.FILE_COMMENT, R.string.own_comment_acc)
        put(TYPE.MUSIC_COMMENT, R.string.own_comment_acc)
        put(TYPE.PIC_COMMENT, R.string.own_comment_acc)
        put(TYPE.VIDEO_COMMENT, R.string.own_comment_acc)
        put(TYPE.FORUM_COMMENT, R.string.own_comment_acc)
        put(TYPE.DIARY_COMMENT_REAL, R.string.own_comment_acc)
    }

    /**
     * Only the seven content types have an entry, so a comment type gives null here even though
     * OBJECT_TYPE_TO_OWN_OBJECT_ACC accepts it.
     */
    @JvmField
    val OBJECT_TYPE_TO_OBJECT_GEN: Map<Int, Int> = hashMapOf<Int, Int>().apply {
        put(TYPE.FILE, R.string.file_gen)
        put(TYPE.MUSIC, R.string.music_gen)
        put(TYPE.PICTURE, R.string.picture_gen)
        put(TYPE.VIDEO, R.string.video_gen)
        put(TYPE.FORUM_TOPIC, R.string.forum_record_gen)
        put(TYPE.DIARY_TOPIC, R.string.blog_record_gen)
        put(TYPE.DIARY_COMM_TOPIC, R.string.blog_record_gen)
    }

    /**
     * Covers the thirteen types of OBJECT_TYPE_TO_OWN_OBJECT_ACC plus GUESTBOOK and USER, which,
     * like every comment type, use comment_deleted.
     */
    @JvmField
    val OBJECT_TYPE_TO_DELETED_MESSAGE: Map<Int, Int> = hashMapOf<Int, Int>().apply {
        put(TYPE.FILE, R.string.file_deleted)
        put(TYPE.MUSIC, R.string.music_deleted)
        put(TYPE.PICTURE, R.string.picture_deleted)
        put(TYPE.VIDEO, R.string.video_deleted)
        put(TYPE.FORUM_TOPIC, R.string.forum_record_deleted)
        put(TYPE.DIARY_TOPIC, R.string.blog_record_deleted)
        put(TYPE.DIARY_COMM_TOPIC, R.string.blog_record_deleted)
        put(TYPE.FILE_COMMENT, R.string.comment_deleted)
        put(TYPE.PIC_COMMENT, R.string.comment_deleted)
        put(TYPE.MUSIC_COMMENT, R.string.comment_deleted)
        put(TYPE.VIDEO_COMMENT, R.string.comment_deleted)
        put(TYPE.FORUM_COMMENT, R.string.comment_deleted)
        put(TYPE.DIARY_COMMENT_REAL, R.string.comment_deleted)
        put(TYPE.GUESTBOOK, R.string.comment_deleted)
        put(TYPE.USER, R.string.comment_deleted)
    }

    /**
     * View слои
     */

    object WIDGET_TYPE {
        /**
         * WIDGET_MODEL has no class for MAIL_SEND_LINK or ADD_LENTA_AUTHOR, so lookups for them
         * return null.
         */
        const val ANKETA_PROGRESS = 1
        const val DATING_EDIT = 2
        const val ANKETA_SECTION = 3
        const val LABEL = 4
        const val LINK = 5
        const val ANKETA_BIOGRAPHY_LIST = 6
        const val ANKETA_BIOGRAPHY_TEXT_INPUT = 7
        const val ACL_SETTINGS = 8
        const val ANKETA_OBJECT_SELECTOR = 9
        const val TEXT_INPUT = 10
        const val RADIO = 11
        const val ANKETA_DATE_PICKER = 12
        const val CITY_SELECTOR = 13
        /**
         * No widget code 14 is defined, so ADD_FRIEND follows CITY_SELECTOR with a gap.
         */
        const val ADD_FRIEND = 15
        const val MAIL_SEND_LINK = 16
        const val ADD_LENTA_AUTHOR = 17
    }

    /**
     * Fourteen of the sixteen widget codes have an entry; values are Class objects of BaseModel
     * subclasses, not model instances.
     */
    val WIDGET_MODEL: Map<Int, Class<out BaseModel>> = hashMapOf<Int, Class<out BaseModel>>().apply {
        put(WIDGET_TYPE.ANKETA_PROGRESS, ProgressAnketaModel::class.java)
        put(WIDGET_TYPE.DATING_EDIT, AnketaDatingEditModel::class.java)
        put(WIDGET_TYPE.ANKETA_SECTION, AnketaSectionParamsModel::class.java)
        put(WIDGET_TYPE.LABEL, LabelModel::class.java)
        put(WIDGET_TYPE.LINK, LinkModel::class.java)
        put(WIDGET_TYPE.ANKETA_BIOGRAPHY_LIST, BiographyListModel::class.java)
        put(WIDGET_TYPE.ANKETA_BIOGRAPHY_TEXT_INPUT, BiographyTextInputModel::class.java)
        put(WIDGET_TYPE.ACL_SETTINGS, ACLSettingsModel::class.java)
        put(WIDGET_TYPE.TEXT_INPUT, TextInputModel::class.java)
        put(WIDGET_TYPE.RADIO, RadioGroupModel::class.java)
        put(WIDGET_TYPE.ANKETA_DATE_PICKER, DatePickerModel::class.java)
        put(WIDGET_TYPE.CITY_SELECTOR, CitySelectorModel::class.java)
        put(WIDGET_TYPE.ANKETA_OBJECT_SELECTOR, BiographyObjectSelectorModel::class.java)
        put(WIDGET_TYPE.ADD_FRIEND, AddFriendModel::class.java)
    }
}
