/*
 * Holds only compile-time constants and no logic: integer action codes, integer result codes
 * grouped by area, two extra login error codes, "api/..." path strings, and method name strings
 * grouped by area. Each group is a nested object inside ApiConst, so a value is reached as
 * ApiConst.API_CODE.MAIL.ERR_DUP_MESSAGE without creating an ApiConst. Each API_METHOD group has
 * the same name as an API_ACTION entry, and many method strings repeat across groups, so a method
 * string is only unambiguous together with the path of the same name. Every member is a const val,
 * which Kotlin inlines into each call site at compile time, so only code compiled against a
 * changed value sees the change.
 */
package com.mt.app.spaces.classes.api

/**
 * Declares no members of its own. The nested objects below are reached through the class name
 * alone, so no instance is ever needed.
 */
class ApiConst {
    /**
     * Integer action identifiers. They are listed out of numeric order and leave gaps: 3, 12 to
     * 17, 23, 25, 27, 29, 31, 35 to 37, 39 and 42 to 45. No two entries share a value. A new entry
     * needs a number checked against the whole object, not just its neighbours in the listing,
     * because an equal value would make two actions indistinguishable wherever they are compared.
     */
    object API_ACT {
        const val MAIL_MESSAGE_RECEIVE = 1
        /**
         * Contact actions take 2 and 4 to 7, and message actions take 9 to 11. 3 is unassigned
         * between them.
         */
        const val MAIL_CONTACT_READ = 2
        const val MAIL_CONTACT_SWAP = 4
        const val MAIL_CONTACT_ERASE = 5
        const val MAIL_CONTACT_ARCHIVE = 6
        const val MAIL_CONTACT_SPAM = 7
        const val MAIL_CLEAR_GARBAGE = 8
        const val MAIL_MESSAGE_FAV = 9
        const val MAIL_MESSAGE_SWAP = 10
        const val MAIL_MESSAGE_ERASE = 11
        /**
         * Jumps from 11 to 18. The next number, 19, is taken by SYNC_MESSAGE_RECEIVE further down,
         * so the numbers that look free beside a line here are not necessarily free.
         */
        const val MAIL_MESSAGE_SEND = 18
        const val NOTIFICATION_SEND = 20
        const val TOP_COUNTER_UPDATE = 21
        const val FLUSH_STICKERS_CACHE = 22
        const val REFRESH_WIDGETS = 26
        const val REFRESH_SETTINGS = 28
        const val LOGOUT = 30
        const val CHAT_SEND_MESSAGE = 32
        const val CHAT_DELETE_MESSAGE = 33
        const val LOADED_FILE = 34
        const val MAIL_TALK_MEMBER_LEAVE = 38


        /**
         * 40 and 41 form a pair. 39 is unassigned, and 38 belongs to MAIL_TALK_MEMBER_LEAVE just
         * above.
         */
        const val COMMENT_ADD = 40
        const val COMMENT_DELETE = 41

        /*
        * Действие, когда нажали кнопку "Скрыть рекламу"
        * */
        const val REKLAMA_OFF = 52

        /**
         * Пора перерисоврвать бадж входящих писем в DrawerActivity
         * */
        const val SYNC_MESSAGE_RECEIVE = 19
        /**
         * In value it sits between FLUSH_STICKERS_CACHE (22) and REFRESH_WIDGETS (26), although it
         * is listed after REKLAMA_OFF (52).
         */
        const val MAIL_TYPING = 24
        /**
         * 49 and 51 interleave with UPDATE_CURRENT_USER (48) and UPDATE_JOURNAL (50) below, so 46
         * to 52 is a fully used run spread over several places in the listing.
         */
        const val MAIL_TALK_CHANGE = 49
        const val MAIL_TALK_CLEAR = 51

        /**
         * Друзья онлайн. Тут приходит friendsOnline в data.extra
         */
        const val SYNC_FRIEND_STATUS_CHANGED = 47

        const val UPDATE_CURRENT_USER = 48

        const val UPDATE_JOURNAL = 50

        /**
         * Completes the run 46 to 52. The highest value in this object is REKLAMA_OFF at 52.
         */
        const val LENTA_POPULAR_DONE = 46
    }

    /**
     * Result codes partitioned by thousands. COMMON stays below 1000, and each other group owns
     * its own block: AUTH 1xxx, MAIL 2xxx, REG 3xxx, FRIENDS 4xxx, CHAT 5xxx, FORUM 6xxx, VOTING
     * 8xxx, FILES 9xxx, COMPLAINTS 14xxx, COMMENTS 19xxx and JOURNAL 20xxx. For example, 9013
     * divided by 1000 gives 9, which lands in FILES, where it is ERR_CANT_LOAD_PIC. Some names
     * such as ERR_FORBIDDEN and ERR_WRONG_TYPE occur in two groups with different values, so they
     * have to be written with their group.
     */
    object API_CODE {
        /**
         * Runs from 1001 to 1009 without gaps.
         */
        object AUTH {
            const val ERR_AUTH_REQUIRED = 1001
            const val ERR_EMPTY_LOGIN_OR_PASSWORD = 1002
            const val ERR_WRONG_LOGIN_OR_PASSWORD = 1003
            const val ERR_SESSION_NOT_FOUND = 1004
            const val ERR_USER_MODEL_NOT_CONSTRUCTED = 1005
            const val ERR_AUTH_ERROR = 1006
            const val ERR_ALREADY_LOGGED_IN = 1007
            const val ERR_ACTIVATION_REQUIRED = 1008
            const val ERR_ACCOUNT_UNFREEZE = 1009
        }

        /**
         * SUCCESS is 0, and every other entry is named ERR_. Values run from 0 to 26 without gaps
         * and then jump to 32.
         */
        object COMMON {
            const val SUCCESS = 0
            const val ERR_NEED_CAPTCHA = 1
            const val ERR_UNKNOWN_METHOD = 2
            const val ERR_USER_NOT_FOUND = 3
            const val ERR_WRONG_CAPTCHA_CODE = 4
            const val ERR_EMPTY_MESSAGE = 5
            const val ERR_UNKNOWN_ERROR = 6
            const val ERR_OFTEN_OPERATION = 7
            const val ERR_WRONG_CK = 8
            const val ERR_SMS_NOT_SEND = 9
            const val ERR_UNKNOWN_ERROR_PLEASE_RETRY = 10
            /**
             * Has a different value from CHAT.ERR_FORBIDDEN (5006), so a check against one does
             * not match the other.
             */
            const val ERR_FORBIDDEN = 11
            const val ERR_BAD_REQUEST = 12
            const val ERR_NEED_CONFIRM_ACTION = 13
            const val ERR_USER_IN_YOUR_BLACKLIST = 14
            const val ERR_YOU_IN_USER_BLACKLIST = 15
            const val ERR_MESSAGE_TOO_LONG = 16
            const val ERR_MESSAGE_WITH_UNPAID_STICKERS = 17
            const val ERR_GCM = 18
            const val ERR_USER_ACT_PHONE_NOT_FOUND = 19
            const val ERR_OBJECT_NOT_FOUND = 20
            const val ERR_USER_IS_OWNER = 21
            const val ERR_COMM_NOT_FOUND = 22
            const val ERR_USER_IS_BLOCKED = 25
            const val ERR_USER_IS_FROZEN = 26
            /**
             * Listed out of order: 23 and 24 fill the gap between ERR_COMM_NOT_FOUND (22) and
             * ERR_USER_IS_BLOCKED (25).
             */
            const val ERR_WRONG_EMAIL = 23
            const val ERR_WRONG_PHONE = 24

            /**
             * The only COMMON value above 26. The numbers 27 to 31 have no constant here.
             */
            const val ERR_NOT_ENOUGH_KARMA = 32 // нужная карма для действия выше чем ваша карма

        }

        /**
         * Runs from 2001 to 2011 without gaps. ERR_WRONG_EMAIL_FORMAT and ERR_WRONG_PHONE_FORMAT
         * have different values from COMMON.ERR_WRONG_EMAIL (23) and COMMON.ERR_WRONG_PHONE (24),
         * so checking one pair does not catch the other.
         */
        object MAIL {
            const val ERR_CONTACT_NOT_FOUND = 2001
            const val ERR_MESSAGE_ERROR = 2002
            const val ERR_SPAM_CONTROL = 2003
            const val ERR_ADMIN_SEND_DENIED = 2004
            const val ERR_GARBAGE_IS_CLEARING = 2005
            const val ERR_CONTACT_IS_SWAPPING = 2006
            const val ERR_MESSAGE_NOT_FOUND = 2007
            const val ERR_WRONG_EMAIL_FORMAT = 2008
            const val ERR_MESSAGE_SEND_DENIED = 2009 //  кому нельзя отправить сообщение
            const val ERR_DUP_MESSAGE = 2010
            const val ERR_WRONG_PHONE_FORMAT = 2011
        }


        /**
         * Runs from 3001 to 3008 without gaps.
         */
        object REG {
            const val ERR_WRONG_CONTACT = 3001 //  неверно указан контакт для регистрации
            const val ERR_CONTACT_ALREADY_USED = 3002
            const val ERR_CONTACT_ALREADY_REGISTERED = 3003 //  почта или телефон уже привязан учёточке
            const val ERR_IP_LIMIT_EXCEEDED = 3004
            const val ERR_DOMAIN_LIMIT_EXCEEDED = 3005
            const val ERR_ACTIVATION_NOT_FOUND = 3006
            const val ERR_RESTORE_TYPE_REQUIRED = 3007
            const val ERR_WRONG_CODE = 3008
        }


        /**
         * Runs from 4001 to 4007, then 4012 and 4013. The numbers 4008 to 4011 have no constant in
         * this object.
         */
        object FRIENDS {
            const val ERR_HIS_LIMIT_EXCEEDED = 4001
            const val ERR_YOUR_LIMIT_EXCEEDED = 4002
            const val ERR_OFFER_EXISTS = 4003
            const val ERR_ALREADY_FRIENDS = 4004
            const val ERR_OFFER_BLOCKED = 4005
            const val ERR_FRIEND_NOT_FOUND = 4006
            const val ERR_PENDING_NOT_FOUND = 4007
            const val ERR_SYNC_DECLINED = 4012 // пользователь отклонил запрос на синхронизацию списка контактов
            const val ERR_SYNC_NOT_EXIST = 4013 // заявка не найдена
        }

        /**
         * Has 5001 to 5003 and 5006. The numbers 5004 and 5005 have no constant here.
         */
        object CHAT {
            const val ERR_ATTACH_SEND_DENIED = 5001
            const val ERR_ROOM_NOT_FOUND = 5002
            const val ERR_CONTACT_DENIED = 5003
            const val ERR_FORBIDDEN = 5006
        }

        /**
         * Runs from 6001 to 6005. API_CODE has no 7000 block, and VOTING follows at 8001.
         */
        object FORUM {
            const val ERR_COMMENT_NOT_FOUND = 6001
            const val ERR_TOPIC_NOT_FOUND = 6002
            const val ERR_FORUM_NOT_FOUND = 6003
            const val ERR_FORUM_IN_GARBAGE = 6004
            const val ERR_NEED_RULE_READ = 6005
        }

        /**
         * Has only 8001 and 8002.
         */
        object VOTING {
            const val ERR_VOTE_NOT_FOUND = 8001
            const val ERR_CANT_DISLIKE = 8002
        }

        /**
         * Has 9001 to 9006, 9008, 9013 to 9015 and 9019, and the numbers between them have no
         * constant. ERR_WRONG_TYPE here is 9008, while COMPLAINTS.ERR_WRONG_TYPE is 14001.
         */
        object FILES {
            const val ERR_DIR_ACCESS_DENIED = 9001
            const val ERR_FILE_NOT_FOUND = 9002
            const val ERR_RESOLUTION_NOT_AVAILABLE = 9003
            const val ERR_WRONG_SIZE = 9004
            const val ERR_BAD_VIDEO_CONVERTER_KEY = 9005
            const val ERR_UPLOAD_ERROR = 9006
            const val ERR_WRONG_TYPE = 9008
            const val ERR_CANT_LOAD_PIC = 9013
            const val ERR_CANT_LOAD_LINK = 9014
            const val ERR_COLLECTION_NOT_FOUND = 9015
            const val ERR_SEARCH_OUTDATED = 9019
        }

        /**
         * The block after FILES starts at 14001. Nothing in API_CODE falls between 9019 and 14001.
         */
        object COMPLAINTS {
            const val ERR_WRONG_TYPE = 14001
            const val ERR_WRONG_REASON = 14002
        }

        /**
         * These are result codes, a separate number space from the COMMENT_ADD and COMMENT_DELETE
         * action codes in API_ACT (40 and 41).
         */
        object COMMENTS {
            const val ERR_INVALID = 19001
            const val ERR_NOT_FOUND = 19002
            const val ERR_EDIT_TIME = 19003
        }

        /**
         * A single code, 20001, which is the highest value in API_CODE.
         */
        object JOURNAL {
            const val ERR_RECORD_NOT_FOUND = 20001
        }
    }

    /**
     * Two codes kept apart from API_CODE. Their values, 7 and 8, equal COMMON.ERR_OFTEN_OPERATION
     * and COMMON.ERR_WRONG_CK, so a bare 7 or 8 can only be read by knowing which of the two sets
     * it belongs to.
     */
    object AUTH_ERROR {
        const val LAST_PHONE_DIGITS_REQUIRED = 7 // при логине был указан не верный пароль. Надо указать последнюю цифру телефона
        const val CAPTCHA_REQUIRED = 8// при логине был указан не верный пароль. Надо подтвердить, что вы не робот
    }

    /**
     * Path strings, each made of "api/" and one segment. The segment usually matches the object
     * name in lower case, but not always: COMMENT is "api/comments", COMPLAIN is "api/complaints"
     * and USER_GROUP is "api/user_groups".
     */
    object API_ACTION {
        const val COMMON = "api/common"
        const val SESSION = "api/session"
        const val REG = "api/reg"
        const val MAIL = "api/mail"
        const val FRIENDS = "api/friends"
        const val MYSITE = "api/mysite"
        const val CHAT = "api/chat"
        const val VOTING = "api/voting"
        /**
         * USER and USERS are separate entries whose names and paths differ only by the trailing s.
         */
        const val USER = "api/user"
        const val UOBJ = "api/uobj"
        const val POLLS = "api/polls"
        const val SETTINGS = "api/settings"
        const val FILES = "api/files"
        const val COMMENT = "api/comments"
        const val DIARY = "api/diary"
        const val BLACKLIST = "api/blacklist"
        const val SYNC = "api/sync"
        const val JOURNAL = "api/journal"
        const val USERS = "api/users"
        const val LENTA = "api/lenta"
        const val REKLAMA = "api/ama1k3r"
        const val SIDEBAR = "api/sidebar"
        const val SERVICES = "api/services"
        const val INDEX = "api/index"
        const val SEARCH = "api/search"
        const val APP = "api/app"
        const val ATTACH = "api/attach"
        const val ANKETA = "api/anketa"
        const val COMPLAIN = "api/complaints"
        const val USER_GROUP = "api/user_groups"
        const val SHARED_ZONE = "api/shared_zone"
        const val ACL = "api/acl"
    }



    /**
     * Method names grouped under the same names as the API_ACTION entries, and each of the 32
     * groups has a matching path. Many strings repeat across groups: "delete" appears in eight of
     * them (FILES, FRIENDS, BLACKLIST, DIARY, VOTING, COMMENT, APP and POLLS). A method string
     * therefore picks out nothing until it is paired with its path.
     */
    object API_METHOD {
        object COMMON {
            const val GET_ACT_TEXT = "getActText"
            const val CAN_SMS_REG = "canSmsReg"
            /**
             * The constant name says Counters but the string says Counts. The string is the value
             * callers receive.
             */
            const val GET_TOP_COUNTERS = "getTopCounts"
            const val GET_CLIPBOARD_LINK = "getClipboardLink"
            const val GET_REG_TEXT = "getRegText"
            const val GET_STICKERS = "getStickers"
            const val COPY_URL = "copyURL"
            const val COUNTRY = "country"
            const val GET_COMMON_LINKS_INFO = "getCommonLinksInfo"
            const val ANDROID_NOTIFICATION_GO = "androidNotificationGo"
            const val ANDROID_NOTIFICATION_SHOW = "androidNotificationShow"
            const val ON_APP_OPEN = "onAppOpen"
            const val GET_ANDROID_TRANSFER_INFO = "getAndroidTransferInfo"
            const val ON_ACTION = "onAction"
            /**
             * The Kotlin name drops the get prefix that the string carries.
             */
            const val CURRENT_LINK_ID = "getCurrentLinkId"
            const val GET_OAUTH_LINKS = "getOAuthLinks"
        }

        object SESSION {
            const val LOGIN = "login"
            const val LOGOUT = "logout"
            const val CHECK = "check"
            const val GCM_ADD = "addGCMKey"
            const val LOGIN_EXTERNAL = "loginExternal"
        }

        object REG {
            const val NEW = "new"
            const val RESTORE_REQUEST = "restore_request"
            const val RESTORE_CONFIRM = "restore_confirm"
            const val CONFIRM = "confirm"
        }
        object MAIL {
            const val CLEAR_GARBAGE = "clearGarbage"
            /**
             * The constant is named MESSAGES, but the string is "getMessages", the same as
             * CHAT.GET_MESSAGES.
             */
            const val MESSAGES = "getMessages"
            /**
             * Same string as CHAT.SEND_MESSAGE, so the two differ only by the path they are paired
             * with.
             */
            const val SEND = "sendMessage"
            const val RESET_TOP_CNT = "resetMailEventsCnt"
            const val GET_CONTACTS = "getContacts"
            const val GET_CONTACTS_BY_IDS = "getContactsByIds"
            /**
             * Same string as JOURNAL.GET_SETTINGS.
             */
            const val GET_SETTINGS = "getSettings"
            const val MARK_CONTACTS_READ = "markContactsAsRead"
            const val FAV_MESSAGES = "favMessages"
            const val SWAP_MESSAGES = "swapMessages"
            const val ERASE_MESSAGES = "eraseMessages"
            const val ERASE_CONTACTS = "eraseContacts"
            const val SPAM_CONTACTS = "spamContacts"
            const val SWAP_CONTACTS = "swapContacts"
            const val ARCHIVE_CONTACTS = "archiveContacts"
            const val LEAVE_TALK = "leaveTalk"
            const val CLEAR_TALK = "clearTalk"
            const val GET_TALK_MEMBERS = "getTalkMembers"
            const val DELETE_TALK_MEMBER = "deleteTalkMember"
            const val INFO_BY_TALK_ID = "getInfoByTalkId"
            const val TALK_NAME_EDIT = "talkNameEdit"
            const val TALK_NOTIFICATIONS = "talkNotifications"
            const val TALK_AVATAR_DELETE = "talkAvatarDelete"
            const val TALK_AVATAR_EDIT = "talkAvatarEdit"
            const val ADD_TALK_MEMBERS = "addTalkMembers"
            const val TYPING = "typing"
            const val MESSAGES_BY_IDS = "getMessagesByIds"
            /**
             * Same string as COMMENT.GET_RAW_TEXT.
             */
            const val GET_RAW_TEXT = "getRawText"
            const val GET_TALK_SUBTITLE = "getTalkSubtitle"
            const val SECTIONS_COUNTERS = "getSectionsCounters"
            /**
             * Same string as LENTA.UPDATE_SETTINGS.
             */
            const val UPDATE_SETTINGS = "updateSettings"
            const val FIND_CONTACT = "findContact"
            const val GET_CONTACT_ATTACHES = "getContactAttaches"
        }
        object LENTA {
            const val GET_ITEMS = "getItems"
            const val GET_OBJECTS = "getObjects"
            const val OBJECT_FOR_NOTIFICATION = "getObjectForNotification"
            const val GET_OBJECTS_BY_IDS = "getObjectsByIds"
            const val GET_AUTHORS = "getAuthors"
            const val AUTHOR_ADD = "authorAdd"
            const val AUTHOR_DELETE = "authorDelete"
            const val OBJECT_DELETE = "objectDelete"
            const val GET_SETTINGS_FORM = "getSettingsForm"
            const val UPDATE_SETTINGS = "updateSettings"
            const val GET_BLOCKED_AUTHORS = "getBlockedAuthors"
            const val USER_AUTHOR_BLOCK = "authorBlock"
            const val USER_AUTHOR_BLOCK_DELETE = "authorBlockDelete"
        }

        object JOURNAL {
            const val GET_RECORDS = "getRecords"
            const val SUBSCRIBE = "subscribe"
            const val SHUT = "shut"
            const val CHANGE_SETTINGS = "changeSettings"
            const val CLEAR_NEW = "clearNew"
            const val GET_SETTINGS = "getSettings"
            /**
             * The string contains "Widgets", which the constant name leaves out.
             */
            const val RECORDS_BY_IDS = "getRecordsWidgetsByIds"
            const val DELETE_ALL = "deleteAll"
        }

        object USERS {
            /**
             * Sits under USERS, matching the "api/users" path, not USER.
             */
            const val ONLINE = "isOnline"
        }

        object FILES {
            const val GET_COLLECTIONS = "getCollections"
            const val GET_FILES = "getFiles"
            const val GET_ACTION_BAR_INFO = "getActionBarInfo"
            const val GET_FILE_PAGE = "getFilePage"
            const val GET_SEARCH_TOKEN = "getSearchToken"
            const val SEARCH = "search"
            const val GET_IMAGE = "getImage"
            const val GET_UPLOAD_INFO = "getUploadInfo"
            const val COPY2ME = "copy2me"
            const val SELECT = "select"
            const val CREATE_DIR = "createDir"
            const val DELETE = "delete"
            const val HIDE_FILE = "hideFile"
            const val REVEAL_FILE = "revealFile"
        }

        object FRIENDS {
            const val OFFER = "offer"
            const val REVOKE_OFFER = "revokeOffer"
            const val PENDINGS = "pendings"
            const val REJECT = "reject"
            /**
             * Same string as BLACKLIST.LIST and SHARED_ZONE.GET_LIST.
             */
            const val LIST = "list"
            const val DELETE = "delete"
            const val SYNC_OFFER = "syncOffer"
            const val CHANGE_SYNC_OFFER_STATUS = "changeSyncOfferStatus"
        }

        object MYSITE {
            /**
             * Same string as ANKETA.GET_USER.
             */
            const val GET_USER = "getUser"
        }

        object SIDEBAR {
            const val GET = "get"
        }

        object SYNC {
            const val SYNC_CONTACTS = "syncContacts"
        }

        object USER_GROUP {
            const val MAIL_LIST = "mailList"
            const val ACCESS_LIST = "accessList"
        }


        object BLACKLIST {
            const val ADD = "add"
            const val DELETE = "delete"
            const val LIST = "list"
            const val OBJECT_MESSAGE = "objectMessage"
        }

        object DIARY {
            const val CREATE = "create"
            const val EDIT = "edit"
            const val GET_TOPIC_PAGE = "getTopicPage"
            const val GET_USER_CREATE_INFO = "getUserCreateInfo"
            const val GET_TOPIC_FOR_EDIT = "getTopicForEdit"
            const val EDIT_DESCR = "editDescr"
            const val EDIT_ACCESS = "editAccess"
            const val PUBLISH = "publish"
            const val SHARE_OBJECT = "shareObject"
            const val DELETE = "delete"
            const val GET_CHANNELS_CATEGORIES = "getChannelsCategories"
            const val GET_CATEGORY_CHANNELS = "getCategoryChannels"
            const val SEARCH_CHANNELS = "searchChannels"
            const val GET_TOPICS = "getTopics"
            const val GET_FULL_SUBJECT = "getFullSubject"
            const val GET_TOPICS_BY_IDS = "getTopicsByIds"
            const val DESCR_PREVIEW = "descrPreview"
            const val TOPIC_PREVIEW = "topicPreview"
            const val FIX = "fix"
            const val GET_OBJECT_SHARE = "getObjectShare"
        }

        object VOTING {
            const val LIKE = "like"
            const val DELETE = "delete"
        }

        object COMMENT {
            const val ADD = "add"
            const val DELETE = "delete"
            const val GET_CONTAINER = "getContainer"
            const val GET_RAW_TEXT = "getRawText"
            const val READ_LAST = "readLast"
            const val GET_SUB_COMMENT_BUTTON_TEXTS = "getSubCommentButtonTexts"
        }

        object COMPLAIN {
            const val COMPLAIN = "complain"
            const val REASON_LIST = "getReasonList"
            const val FILE_COMPLAIN = "fileComplain"
            const val SPAM_COMPLAIN = "spamComplain"
        }

        object UOBJ {
            const val VIEW = "view"
            const val RESTORE = "uobj/restore"
        }

        object SETTINGS {
            /**
             * The string is "journal", the same as CHAT.JOURNAL, even though the constant name
             * differs.
             */
            const val JOURNAL_PRO_MODE = "journal"
        }

        object SHARED_ZONE {
            const val GET_DIR_LIST = "dirList"
            const val GET_LIST = "list"
            const val GET_RULES = "getRules"
            const val CHECK_FILE_FOR_ADD = "checkFileForAdd"
            const val ADD_FILE = "addFile"
            const val LIST_FOR_ADD = "listForAdd"
        }

        object SERVICES {
            const val ADS_OFF = "adsOff"
            const val ADS_OFF_INFO = "getAdsOffInfo"
            const val USER_HEADS_CONFIG = "getUserHeadsConfig"
            const val VERIFY_ANDROID_PURCHASE = "verifyAndroidPurchase"
            const val ADULT_CONTENT = "adultConfirm"
            const val SEARCH_CITY = "searchCity"
        }

        object INDEX {
            /**
             * The Kotlin name GET_PAGE also appears in APP, but the values differ: "page" here and
             * "appPage" there.
             */
            const val GET_PAGE = "page"
        }

        object SEARCH {
            const val GET_SUGGESTIONS = "getSuggestions"
        }

        object APP {
            /**
             * One of the eight "delete" entries, distinguished only by the "api/app" path.
             */
            const val DELETE = "delete"
            const val GET_PAGE = "appPage"
        }

        object CHAT {
            const val ANSWER = "answer"
            const val GET_MESSAGES = "getMessages"
            const val JOURNAL = "journal"
            const val GET_MESSAGE = "getMessage"
            const val ALL_COMM_ROOMS = "allCommRooms"
            const val USERS_IN_CHATS = "getUsersInChats"
            const val USERS_IN_CHAT = "getUsersInChat"
            const val GET_ROOMS = "getRooms"
            const val BAN_USER = "banUser"
            const val HIDE_MESSAGE = "hideMessage"
            const val INVITE = "invite"
            const val SEND_MESSAGE = "sendMessage"
            const val VIK_RATE = "viktorinaRating"
            const val ZAGS_REG = "zagsReg"
            const val ZAGS_UNREG = "zagsUnreg"
            const val ZAGS_ACCEPT = "zagsAccept"
            const val ZAGS_JOURNAL = "zagsJournal"
            const val CALL_MODER = "callModer"
        }

        object USER {
            const val SET_SHORT_MODE = "setShortMode"
        }

        object POLLS {
            /**
             * The string "create" also appears in DIARY.CREATE.
             */
            const val CREATE = "create"
            const val GET_POLL_FOR_EDIT = "getPollForEdit"
            const val VOTE = "vote"
            const val DELETE = "delete"
            const val WIPE = "wipe"
        }

        object ATTACH {
            const val ADD = "add"
        }

        object REKLAMA {
            const val GET_YANDEX_ID = "getYandexIdForApp"
        }

        object ANKETA {
            /**
             * Same string as MYSITE.GET_USER.
             */
            const val GET_USER = "getUser"
            const val GET_COMMON = "getCommon"
            const val GET_EDIT_WIDGETS = "getEditWidgets"
            const val GET_SECTIONS = "getSections"
            const val PHOTO_EDIT = "photoEdit"
            const val PHOTO_DELETE = "photoDelete"
            const val EDIT = "edit"
        }

        object ACL {
            const val GET_EDITOR = "getAccessEditor"
            /**
             * The last group. Like the others, it pairs with the API_ACTION entry of the same
             * name, here "api/acl".
             */
            const val SET_ACL = "setACL"
        }
    }
}
