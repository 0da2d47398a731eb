/*
 * Declares string key constants shared through one object, so code that stores a value and code
 * that reads it name the key through the same constant. Every value is a compile-time const:
 * Kotlin callers inline the string, and Java callers read a static final field. Each value in the
 * object is distinct. A new key must keep that, because two constants holding one string would
 * address the same entry.
 */
package com.mt.app.spaces.consts

/**
 * Holds no state or methods, so using a member needs no instance and no setup.
 */
object Extras {

    const val EXTRA_ADULT = "adult"
    const val EXTRA_TEXT = "text"
    const val EXTRA_ID = "id"
    const val EXTRA_URL = "url"
    const val EXTRA_ADDRESS = "address"
    const val EXTRA_TITLE = "title"
    const val EXTRA_ZAGS = "zags"
    const val EXTRA_QUERY = "query"
    const val EXTRA_LIST = "list"
    const val EXTRA_OFFSET = "offset"
    const val EXTRA_LIMIT = "limit"
    const val EXTRA_GONE = "gone"
    /**
     * The value is "pos", not the constant's name; code that spells out the raw string must use
     * "pos".
     */
    const val EXTRA_POSITION = "pos"
    const val EXTRA_DATA = "data"
    const val EXTRA_USER = "user"
    const val EXTRA_FRAGMENT = "fragment"
    const val EXTRA_AUTHOR_ID = "author_id"
    const val EXTRA_AUTHOR_TYPE= "author_type"
    const val EXTRA_REPLY_ID = "reply_id"
    const val EXTRA_NOTIFY = "notify"
    const val EXTRA_PRIVATE = "private"
    const val EXTRA_MIN_SIZE = "min_size"
    /**
     * The value is "code", which differs from the constant's name.
     */
    const val EXTRA_REQUEST_CODE = "code"
    const val EXTRA_STYLE = "style"
    const val EXTRA_RET = "ret"
    const val EXTRA_SEARCH_LIST = "search_list"
    const val EXTRA_REPLY = "reply"
    const val EXTRA_FRIENDS = "friends"
    const val EXTRA_PICTURE = "picture"
    const val EXTRA_FILE = "file"
    const val EXTRA_JOURNAL = "journal"
    const val EXTRA_COUNT = "count"
    const val EXTRA_DATING_EDIT = "dating_edit"
    const val EXTRA_ATTACHMENTS = "attachments"
    const val EXTRA_ROOM_ID = "room_id"
    const val EXTRA_API_PARAMS = "api_params"
    const val EXTRA_TYPE = "type"
    const val EXTRA_HIDE_COMPLAIN = "hide_complain"
    const val EXTRA_CONTACT_ID = "contact_id"
    const val EXTRA_ADD_TALKER = "add_talker"
    const val EXTRA_IMAGES = "images"
    const val EXTRA_PASSWORD = "password"
    const val EXTRA_ACTBACK = "actback"
    const val EXTRA_AUTHBACK = "authback"
    const val EXTRA_SEND = "send"
    const val EXTRA_KEY = "key"
    const val EXTRA_URLS = "urls"
    const val EXTRA_LIST_PARAMS = "list_params"
    const val EXTRA_VIDEO = "video"
    const val EXTRA_ACL = "acl"
    const val EXTRA_SORT = "sort"
    const val EXTRA_FILTER = "filter"
    const val EXTRA_CHECKBOXES = "checkboxes"
    const val EXTRA_REG_TYPE = "reg_type"
    const val EXTRA_MODE = "mode"
    const val EXTRA_OBJECT_TYPE = "object_type"
    const val EXTRA_OBJECT_ID = "object_id"
    const val EXTRA_ROOT_ID = "root_id"
    const val EXTRA_FIELDS = "fields"
    const val EXTRA_COLOR = "color"
    const val EXTRA_TOP = "top"
    const val EXTRA_TOP_CLICK = "top_click"
    /**
     * EXTRA_COMMENT and EXTRA_COMM are separate keys, "comment" and "comm". A value stored under
     * one is not found under the other.
     */
    const val EXTRA_COMMENT = "comment"
    const val EXTRA_COMM = "comm"
    const val EXTRA_MESSAGE = "message"
    const val EXTRA_COM_LIST = "com_list"
    /**
     * This is the only camelCase value here. Keys compare case-sensitively, so "closeonresult"
     * would be a different key.
     */
    const val EXTRA_CLOSE_ON_RESULT = "closeOnResult"
    const val EXTRA_DRAWABLE_RES = "drawable_res"
    const val EXTRA_LIST_ID = "list_id"
    const val EXTRA_TALK_CHOOSE = "talk_choose"
    const val EXTRA_HEADER_TYPE = "header_type"
    const val EXTRA_INTENT_ACTION = "intent_action"
    const val EXTRA_INTENT_CLASS_NAME = "intent_class_name"
    const val EXTRA_INTENT_DATA = "intent_data"

    const val EXTRA_NEED_COOKIE = "need_cookie"
    const val EXTRA_IMAGE = "image"
    const val EXTRA_WITH_PAGINATION = "with_pagination"
    const val EXTRA_CATEGORIES = "categories"
    const val EXTRA_COMMENT_ID = "comment_id"
    const val EXTRA_NO_SYNC = "no_sync"
    const val EXTRA_INFO = "info"
    const val EXTRA_IS_SHARE_INTENT = "is_share_intent"
    /**
     * The only value in this object that carries the "extra_" prefix.
     */
    const val EXTRA_BUNDLE = "extra_bundle"
    const val EXTRA_SELECT = "select"
    /**
     * select/selects, like name/names, url/urls, image/images and dir_id/dirs, are different keys
     * that address different entries.
     */
    const val EXTRA_SELECTS = "selects"
    const val EXTRA_EMPTY = "empty"
    const val EXTRA_PRO_MODE = "pro_mode"
    const val EXTRA_WIDGETS_ACCESSES = "widgets_accesses"
    const val EXTRA_STANDARD_BACK = "standard_back"
    const val EXTRA_COPY_TO_CLIPBOARD = "copy_to_clipboard"
    const val EXTRA_CASH_INFO = "cash_info"
    const val EXTRA_EXT_TYPE = "ext_type"
    const val EXTRA_COLLAPSE_TEXT = "collapse_text"
    const val EXTRA_EXPAND_TEXT = "expand_text"
    const val EXTRA_NEED_DELETE_BUTTON = "need_delete_button"
    const val EXTRA_PEOPLE = "people"
    const val EXTRA_ATTACH_BTN_HIDE = "attach_btn_hide"
    const val EXTRA_WIDGETS = "widgets"
    const val EXTRA_EXTERNAL_PLAYLIST_PROCESSING = "external_playlist_processing"
    const val EXTRA_SCP = "scp"
    const val EXTRA_REASONS = "reasons"
    const val EXTRA_CONTINUE_TRANSITION = "continue_transition"
    const val EXTRA_TAB_ID = "tab_id"
    const val EXTRA_DIARY_SHARE_ERROR = "diary_share_error"
    const val EXTRA_CWE_CODE = "cwe_code"
    /**
     * Shortened to "cwe_mess", unlike EXTRA_CWE_CODE, whose value matches its name.
     */
    const val EXTRA_CWE_MESSAGE = "cwe_mess"
    const val EXTRA_RECEIVER = "receiver"
    const val EXTRA_NAME = "name"
    const val EXTRA_NAMES = "names"
    const val EXTRA_ACTION = "action"
    const val EXTRA_RULES_TYPE = "rules_type"
    const val EXTRA_ADULT_BLOCK = "adult_block"
    const val EXTRA_FOR_SELECT = "for_select"
    const val EXTRA_MODEL = "model"
    const val EXTRA_OPEN_TOPIC = "open_topic"
    const val EXTRA_VIKTORINA = "viktorina"
    const val EXTRA_DIR_ID = "dir_id"
    const val EXTRA_DIRS = "dirs"
    const val EXTRA_ACTIVE_ATTACH = "active_attach"
    const val EXTRA_ADD_INFO = "add_info"
    const val EXTRA_FILE_WITH_URL = "file_with_url"
    const val EXTRA_EXTERNAL_VIDEO = "external_video"
    const val EXTRA_LOCATION_ITEMS = "location_items"
    const val EXTRA_BIOGRAPHY_WIDGETS = "biography_widgets"
    const val EXTRA_LIST_TYPE = "list_type"
    const val EXTRA_AVATAR_WIDGET = "avatar_widget"
    const val EXTRA_ACTION_BAR_HIDDEN = "action_bar_hidden"
    const val EXTRA_CONTACT = "contact"
    const val EXTRA_FROM_NATIVE_FILE = "from_native_file"
    /**
     * Changing a value here changes the key only for code that refers to the constant. Any place
     * that spells the string out keeps the old key.
     */
    const val EXTRA_PROGRESS = "progress"
}
