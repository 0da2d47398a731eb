/*
 * Holds one entry of a user list, filled from JSON through the @ModelField keys, refined by
 * setAttributes, and carried through AbstractSerializedData by pack and unpack, which must visit
 * fields in exactly the same order. A nested ChatStateModel, which can itself hold a
 * ViktorinaStateModel, carries per-chat role flags and quiz progress, and several derived values
 * depend on it. Those derived values are the AuthorUserModel from nameWidget, the subtitle from
 * additional and the sort order from compareTo, and the row is drawn by a UserListItemView that
 * display creates. Each class exposes a Parcelable CREATOR built by PJModel.parcelableCreator.
 */
package com.mt.app.spaces.models.user

import android.content.Context
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View

import androidx.core.util.ObjectsCompat

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.EmojiModel
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.views.user.UserListItemView

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

class UserListItemModel : BaseModel() {

    object Contract : BaseModel.Contract() {
        const val NAME = "name"
        const val GENDER = "gender"
        const val LAST_TIME = "last_time"
        const val LAST_VISIT = "lastVisit"
        const val IS_ONLINE = "is_online"
        const val CHAT_ROOM = "chat"

        const val ONLINE_STATUS = "online_status"
        const val AVATAR = "avatar"
        const val CHAT_STATE = "chatState"

        const val GRANT = "grant"

        const val BLOCKED = "blocked"
        const val FROZEN = "frozen"
        const val NO_INFO = "no_info"

        const val AGE = "age"
        const val REAL_NAME = "real_name"
        const val REAL_SURNAME = "real_surname"
        const val CITY = "city"
        const val COUNTRY = "country"

        const val SITE_LINK = "mysiteURL"

        const val SORT_VALUE = "sort_value"

        const val ALONG_BUTTONS = "along_buttons"
        const val MAIN_BUTTON = "main_button"

        /**
         * Внешний идентификатор объекта.
         */
        const val ID = "id"
    }

    /**
     * Flags for the user's role in a chat room plus optional quiz state; pack writes the six flags
     * in declaration order, then a presence flag and the quiz model, and unpack reads them back in
     * the same order.
     */
    class ChatStateModel : BaseModel() {

        object Contract : BaseModel.Contract() {
            const val ZNAYKO = "znayko"
            const val LAWLESS = "lawless"
            const val MODER = "moder"
            const val ADMIN = "admin"
            const val NEW = "new"
            const val ZAGS = "zags"
            const val VIKTORINA = "viktorina"
        }

        /**
         * Quiz state of a chat user: two 32-bit integers, number then points, written and read in
         * that order after the base model's data.
         */
        class ViktorinaStateModel : BaseModel() {

            object Contract : BaseModel.Contract() {
                const val NUMBER = "number"
                const val POINTS = "points"
            }

            @ModelField(json = Contract.NUMBER)
            var number: Int = 0

            @ModelField(json = Contract.POINTS)
            var points: Int = 0

            override fun clone(): Any {
                return super.clone()
            }

            override fun pack(
                data: AbstractSerializedData,
                constructor: Int
            ): ViktorinaStateModel {
                super.pack(data, constructor)

                data.writeInt32(number)
                data.writeInt32(points)
                return this
            }

            override fun unpack(
                data: AbstractSerializedData,
                readConstructor: Boolean,
                exception: Boolean
            ): ViktorinaStateModel {
                super.unpack(data, readConstructor, exception)
                number = data.readInt32(exception)
                points = data.readInt32(exception)
                return this
            }

            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<ViktorinaStateModel>()
            }

        }

        @ModelField(json = Contract.ZNAYKO)
        var znayko: Boolean = false

        @ModelField(json = Contract.LAWLESS)
        var lawless: Boolean = false

        @ModelField(json = Contract.MODER)
        var moder: Boolean = false

        @ModelField(json = Contract.ADMIN)
        var admin: Boolean = false

        @ModelField(json = Contract.NEW)
        var new: Boolean = false

        @ModelField(json = Contract.ZAGS)
        var zags: Boolean = false

        @ModelField(json = Contract.VIKTORINA)
        var viktorina: ViktorinaStateModel? = null

        override fun clone(): Any {
            return super.clone()
        }

        override fun pack(data: AbstractSerializedData, constructor: Int): ChatStateModel {
            super.pack(data, constructor)

            data.writeBool(znayko)
            data.writeBool(lawless)
            data.writeBool(moder)
            data.writeBool(admin)
            data.writeBool(new)
            data.writeBool(zags)
            // A boolean presence marker goes before the optional nested model so unpack knows
            // whether to read it; removing it would shift every later read.
            if (viktorina == null) {
                data.writeBool(false)
            } else {
                data.writeBool(true)
                viktorina!!.pack(data)
            }
            return this
        }

        override fun unpack(
            data: AbstractSerializedData,
            readConstructor: Boolean,
            exception: Boolean
        ): ChatStateModel {
            super.unpack(data, readConstructor, exception)
            znayko = data.readBool(exception)
            lawless = data.readBool(exception)
            moder = data.readBool(exception)
            admin = data.readBool(exception)
            new = data.readBool(exception)
            zags = data.readBool(exception)
            // Only when the marker is true is a fresh ViktorinaStateModel unpacked; otherwise
            // viktorina keeps its current value.
            if (data.readBool(exception)) {
                viktorina = ViktorinaStateModel().unpack(data, true, exception)
            }
            return this
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<ChatStateModel>()
        }

    }

    @ModelField(json = Contract.NAME)
    var name: String? = null

    @ModelField(json = Contract.GENDER)
    var gender: Int = 0

    @ModelField(json = Contract.AGE)
    var age: String? = null

    @ModelField(json = Contract.LAST_TIME)
    var lastTime: String? = null

    @ModelField(json = Contract.LAST_VISIT)
    var lastVisit: String = ""

    @ModelField(json = Contract.IS_ONLINE)
    var isOnline: Boolean = false

    @ModelField(json = Contract.ONLINE_STATUS)
    var onlineStatus: OnlineStatusModel? = null

    @ModelField(json = Contract.AVATAR)
    var avatar: PreviewPictureModel? = null

    @ModelField(json = Contract.CHAT_ROOM)
    var chatRoom: String? = null

    @ModelField(json = Contract.CHAT_STATE)
    var chatRoomState: ChatStateModel? = null

    @ModelField(json = Contract.GRANT)
    var grant: String? = null

    @ModelField(json = Contract.REAL_NAME)
    var rawRealName: String = ""
    /**
     * Passes the raw stored text through getHtml and returns the plain string, so any styling
     * spans it produced are dropped.
     */
    val realName: String
        get() = getHtml("rawRealName").toString()
    fun setRealName(mText: String) {
        rawRealName = mText
    }

    @ModelField(json = Contract.REAL_SURNAME)
    var rawRealSurname: String = ""
    val realSurname: String
        get() = getHtml("rawRealSurname").toString()
    fun setRealSurname(mText: String) {
        rawRealSurname = mText
    }

    @ModelField(json = Contract.CITY)
    var city: String? = null

    @ModelField(json = Contract.COUNTRY)
    var country: String? = null

    @ModelField(json = Contract.SITE_LINK)
    var siteUrl: String? = null

    @ModelField(json = Contract.ID)
    override var outerId: Int = 0

    // -Double.MAX_VALUE marks an unset sort value
    @ModelField(json = Contract.SORT_VALUE)
    override var sortValue: Double = SORT_INIT_ID

    @ModelField(json = Contract.BLOCKED)
    var blocked: Boolean = false
    @ModelField(json = Contract.FROZEN)
    var frozen: Boolean = false

    @ModelField(json = Contract.NO_INFO)
    var noInfo: Boolean = false

    /**
     * Models of mixed BaseModel subclasses; pack stores each one's class name before its data so
     * unpack can rebuild the right type.
     */
    @ModelField(json = Contract.ALONG_BUTTONS)
    var alongButtons: ArrayList<BaseModel> = ArrayList(0)

    /**
     * The emoji shown at the row's end, in the list of users who reacted.
     */
    @ModelField(json = Contract.MAIN_BUTTON)
    var mainButton: EmojiModel? = null

    var friendshipAccepted: Boolean = false

    /**
     * Resets the listed text fields to empty strings and the nested models to null; blocked,
     * frozen, noInfo, sortValue, outerId, mainButton and friendshipAccepted are not touched here.
     */
    override fun init() {
        super.init()
        name = ""
        gender = 0
        avatar = null
        chatRoomState = null

        onlineStatus = null
        isOnline = false
        lastTime = ""
        lastVisit = ""
        chatRoom = ""

        grant = ""
        siteUrl = ""
        age = ""
        rawRealName = ""
        rawRealSurname = ""
        city = ""
        country = ""
        alongButtons = ArrayList()
    }

    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Checks each field in turn and stops at the first mismatch; only the base fields, outerId,
     * name, gender, lastTime, lastVisit, chatRoom, avatar and onlineStatus count, so changes to
     * real names, city, age or chat state do not make two items differ.
     */
    override fun areContentsTheSame(o: Any): Boolean {
        if (o !is UserListItemModel) {
            return false
        }
        var eq = super.areContentsTheSame(o)
        if (eq) {
            eq = outerId == o.outerId
        }
        if (eq) {
            eq = ObjectsCompat.equals(name, o.name)
        }
        if (eq) {
            eq = gender == o.gender
        }
        if (eq) {
            eq = ObjectsCompat.equals(lastTime, o.lastTime)
        }
        if (eq) {
            eq = ObjectsCompat.equals(lastVisit, o.lastVisit)
        }
        if (eq) {
            eq = ObjectsCompat.equals(chatRoom, o.chatRoom)
        }
        if (eq) {
            eq = ObjectsCompat.equals(avatar, o.avatar)
        }
        if (eq) {
            eq = ObjectsCompat.equals(onlineStatus, o.onlineStatus)
        }
        return eq
    }

    /**
     * Builds a new UserListItemView on each call and hands it this model to render.
     */
    override fun display(context: Context): View {
        val view = UserListItemView(context)
        view.setModel(this)
        return view
    }

    /**
     * Order here is the wire format: every write must have a matching read at the same position in
     * unpack. mainButton and friendshipAccepted are not written.
     */
    override fun pack(data: AbstractSerializedData, constructor: Int): UserListItemModel {
        super.pack(data, constructor)

        data.writeString(name)
        data.writeInt32(gender)
        data.writeString(lastTime)
        data.writeString(lastVisit)
        data.writeBool(isOnline)
        // Each optional nested model is preceded by a boolean presence marker that unpack checks
        // before reading it.
        if (onlineStatus == null) {
            data.writeBool(false)
        } else {
            data.writeBool(true)
            onlineStatus!!.pack(data)
        }
        if (avatar == null) {
            data.writeBool(false)
        } else {
            data.writeBool(true)
            avatar!!.pack(data)
        }
        data.writeString(chatRoom)
        if (chatRoomState == null) {
            data.writeBool(false)
        } else {
            data.writeBool(true)
            chatRoomState!!.pack(data)
        }
        data.writeString(grant)
        data.writeBool(blocked)
        data.writeBool(frozen)
        data.writeBool(noInfo)
        data.writeString(age)
        data.writeString(rawRealName)
        data.writeString(rawRealSurname)
        data.writeString(city)
        data.writeString(country)
        data.writeString(siteUrl)
        data.writeDouble(sortValue)

        // The count goes first so unpack knows how many class-name-plus-data entries follow.
        data.writeInt32(alongButtons.size)
        for (model in alongButtons) {
            // The fully qualified runtime class name is written so unpack can load the class with
            // Class.forName.
            data.writeString(model.javaClass.name)
            model.pack(data, 0)
        }

        return this
    }

    /**
     * Runs after the base mapping. Each of the four flags is only ever switched on: when a key is
     * missing or its integer value is not above 0, the field stays as the base mapping left it.
     * For example, "frozen": 1 sets frozen to true, while "frozen": 0 leaves it unchanged.
     */
    override fun setAttributes(json: JSONObject): UserListItemModel {
        super.setAttributes(json)

        try {
            if (json.has(Contract.FROZEN) && json.optInt(Contract.FROZEN, 0) > 0) {
                frozen = true
            }
            if (json.has(Contract.BLOCKED) && json.optInt(Contract.BLOCKED, 0) > 0) {
                blocked = true
            }
            if (json.has(Contract.NO_INFO) && json.optInt(Contract.NO_INFO, 0) > 0) {
                noInfo = true
            }
            if (json.has(Contract.IS_ONLINE) && json.optInt(Contract.IS_ONLINE, 0) > 0) {
                isOnline = true
            }

        } catch(e: JSONException) {
            "USER LIST ITEM MODEL $e"
        }

        return this
    }

    /**
     * Reads fields in the exact order pack wrote them. When exception is false, a failed read does
     * not stop the method, and the fields that follow are filled from whatever the reads return.
     */
    override fun unpack(
            data: AbstractSerializedData,
            readConstructor: Boolean,
            exception: Boolean
    ): UserListItemModel {
        super.unpack(data, readConstructor, exception)

        name = data.readString(exception)
        gender = data.readInt32(exception)
        lastTime = data.readString(exception)
        lastVisit = data.readString(exception)
        isOnline = data.readBool(exception)
        // The presence marker decides whether a nested model follows; when it is false the field
        // keeps its previous value instead of being cleared.
        if (data.readBool(exception)) {
            onlineStatus = OnlineStatusModel().unpack(data, true, exception)
        }
        if (data.readBool(exception)) {
            avatar = PreviewPictureModel().unpack(data, true, exception)
        }
        chatRoom = data.readString(exception)
        if (data.readBool(exception)) {
            chatRoomState = ChatStateModel().unpack(data, true, exception)
        }
        grant = data.readString(exception)
        blocked = data.readBool(exception)
        frozen = data.readBool(exception)
        noInfo = data.readBool(exception)
        age = data.readString(exception)
        rawRealName = data.readString(exception)
        rawRealSurname = data.readString(exception)
        city = data.readString(exception)
        country = data.readString(exception)
        siteUrl = data.readString(exception)
        sortValue = data.readDouble(exception)

        // Count-prefixed list. Each entry is read as a class name, then that class's own packed
        // data. The class must extend BaseModel and have a no-argument constructor. An entry that
        // throws leaves its bytes unread, so the failure is passed on when exception is set and
        // the rest of the list is dropped otherwise.
        val ln = data.readInt32(exception)
        // Entries are appended, so items already in alongButtons stay ahead of the unpacked ones.
        for (i in 0..<ln) {
            try {
                val model = (Class.forName(data.readString(exception))
                    .asSubclass(BaseModel::class.java).getDeclaredConstructor()
                    .newInstance()).unpack(data, true, exception)
                alongButtons.add(model)
            } catch(e: Exception) {
                if (exception) throw e
                break
            }
        }

        return this
    }

    // Znayko and lawless chat users always come first
    override fun compareTo(other: SortedModel): Int {
        // Non-user models compare as equal, which leaves their relative order to the sorting
        // algorithm.
        if (other !is UserListItemModel) {
            return 0
        }
        val mine = chatRoomState?.znayko == true || chatRoomState?.lawless == true
        val theirs = other.chatRoomState?.znayko == true || other.chatRoomState?.lawless == true
        // After the chat-role rule, ties are broken by sortValue and then by outerId, both
        // descending because other is compared against this. For example, sortValues 5.0 and 3.0
        // give 3.0.compareTo(5.0) = -1, so the item with 5.0 comes first. When either side's value
        // is unset, that step is skipped, and if all steps are skipped the result is 0.
        return if (mine && !theirs) -1
        else if (theirs && !mine) 1
        else if (sortValue != SORT_INIT_ID && other.sortValue != SORT_INIT_ID) {
            return (other.sortValue).compareTo(sortValue)
        } else if (outerId != INIT_ID && other.outerId != INIT_ID) {
            return (other.outerId).compareTo(outerId)
        } else 0
    }

    /**
     * Builds a new AuthorUserModel on every access from the current fields, with a null grant
     * becoming an empty string.
     */
    val nameWidget: AuthorUserModel
        get() {
            val author = AuthorUserModel()
            author.name = name
            author.grant = grant ?: ""
            author.mOnlineStatus = onlineStatus
            author.isBlocked = blocked
            author.isFrozen = frozen

            // Users flagged znayko or lawless in the chat get no site link, so only other users'
            // names can carry it.
            if (chatRoomState?.znayko != true && chatRoomState?.lawless != true) {
                author.siteUrl = siteUrl ?: ""
            }
            return author
        }

    /**
     * Picks one of three subtitle layouts. Real names come first when the chat state has zags,
     * quiz points come next when viktorina is present, and the profile summary is used otherwise.
     */
    val additional: CharSequence
        get() {
            if (chatRoomState?.zags == true) {
                val builder = StringBuilder()
                // Name and surname are joined with a space whenever either is non-empty, so a lone
                // name such as "Ann" becomes "Ann " with a trailing space.
                if (!TextUtils.isEmpty(realName) || !TextUtils.isEmpty(realSurname)) {
                    builder.append(realName).append(" ").append(realSurname)
                }
                return builder.toString()
            } else if (chatRoomState?.viktorina != null) {
                val builder = SpannableStringBuilder()
                // The label text is looked up through SpacesApp from the string resource, and the
                // color below comes from a color resource.
                val text: String = SpacesApp.s(R.string.points_is)
                builder.append(text).append(" ")
                builder.append(chatRoomState?.viktorina?.points?.toString() ?: "0")
                // The span starts right after the label and runs to the end, so it colors the
                // separating space and the number. For example, a 6-character label with 12 points
                // gives a span over indices 6 to 9, covering " 12".
                builder.setSpan(
                        ForegroundColorSpan(
                                SpacesApp.c(R.color.text_color)
                        ),
                        text.length,
                        builder.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                return SpannableString.valueOf(builder)
            } else {
                val builder = StringBuilder()
                if (!TextUtils.isEmpty(realName) || !TextUtils.isEmpty(realSurname)) {
                    // In the profile layout the name line ends with a newline, so age and place
                    // appear on a second line.
                    builder.append(realName).append(" ").append(realSurname).append("\n")
                }
                builder.append(age)
                // A comma is added only when both an age and a place exist. For example, age "25"
                // with only country "X" gives "25, X", while an empty age with city "Y" gives just
                // "Y".
                if (!TextUtils.isEmpty(age) && (!TextUtils.isEmpty(city) || !TextUtils.isEmpty(
                            country
                    ))
                ) {
                    builder.append(", ")
                }
                // City wins over country; the country is shown only when the city is empty.
                if (!TextUtils.isEmpty(city)) {
                    builder.append(city)
                } else if (!TextUtils.isEmpty(country)) {
                    builder.append(country)
                }
                return builder.toString()
            }
        }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<UserListItemModel>()
    }

}
