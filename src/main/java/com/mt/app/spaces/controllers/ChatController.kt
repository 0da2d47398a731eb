/*
 * Drives a paged list of chat messages on top of RecyclerController and wraps the other chat API
 * actions. Each page load runs prepareParams first, which sets the offset from the adapter size
 * plus reverseOffset. loadFromNetwork then posts either the "journal" or the "getMessages" action,
 * turns each widget into a ChatMessageModel, reverses the batch and throws LoadException on
 * failure; loadFromDB returns nothing. The last response leaves usersCnt and cwe in public fields.
 * sendMessage adds the message echoed back by the server on the UI thread, while the companion
 * functions send room, moderation, invite and ban actions and report back through callbacks,
 * toasts, snackbars or Observation events.
 */
package com.mt.app.spaces.controllers

import android.content.Context
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.api.ApiConst
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.fragments.AdultFragment
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.chat.ChatAnswerModel
import com.mt.app.spaces.models.chat.ChatMessageModel
import com.mt.app.spaces.models.chat.ChatRoomModel
import com.mt.app.spaces.models.files.attach.AttachModel

import org.json.JSONArray
import org.json.JSONException

class ChatController(adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out BaseModel>,
                     ip: InitParam) : RecyclerController<ChatController.InitParam, ChatController.LoadParam>(adapter) {
    /**
     * Written inside the onFailure callback and read after execute() returns, so loadFromNetwork
     * counts on the callbacks having run by then; it is reset to null at the start of every load.
     */
    private var mNetworkException: LoadException? = null

    /**
     * Added to the adapter size when prepareParams computes the next offset: with 40 items and
     * reverseOffset 5 the next page starts at offset 45.
     */
    var reverseOffset = 0
    var scpPosition = 0

    /**
     * The first page asks for RecyclerController.LIMIT messages starting at offset 0.
     */
    public override fun createDefaultLoadParams(): LoadParam {
        return LoadParam(RecyclerController.LIMIT, 0)
    }

    val pictureListCompiler: PictureListCompiler = PictureListCompiler()
    val videoListCompiler: VideoListCompiler = VideoListCompiler()

    /**
     * Only ChatMessageModel items are touched; any other item type in the adapter is skipped.
     */
    fun destroyViews() {
        adapter.applyToItems { if (it is ChatMessageModel) it.destroyAttachmentsView() }
    }

    /**
     * Built fresh on every read, in adapter order. Every item is cast to ChatMessageModel and must
     * have a non-null attachments list, or the cast or the !! fails.
     */
    val playlistFromMessageList: PlaylistModel
        get() {
            val list = PlaylistModel.getEmpty()
            adapter.applyToItems {
                val message = it as ChatMessageModel
                for (att in message.attachments!!) {
                    // type 6 marks a music attachment
                    if (att.type == ObjectConst.TYPE.MUSIC) {
                        val audio = att as AttachModel.MusicAttachModel
                        // Stamps each track with the id of the message it came from, so a track in
                        // the playlist can be traced back to its message.
                        audio.audio!!.attachId = message.outerId
                        list.addTrack(audio.audio!!)
                    }
                }
            }

            return list
        }

    /**
     * Nothing is cached locally, so every page comes from the network.
     */
    protected override fun loadFromDB(loadParam: LoadParam): List<ChatMessageModel> {
        return ArrayList()
    }

    @Throws(LoadException::class)
    protected override fun loadFromNetwork(loadParam: LoadParam): ControllerList<ChatMessageModel> {
        val result = ControllerList<ChatMessageModel>()
        mNetworkException = null
        val params = ApiParams()
        params.put("L", loadParam.limit)
        params.put("O", loadParam.offset)
        // Rid is sent only for a positive roomId; with zero or a negative id the request carries
        // no room.
        if (initParam!!.roomId > 0) {
            params.put("Rid", initParam!!.roomId)
        }
        // The journal flag from InitParam picks which server action lists the messages.
        ApiQuery.post(ApiQuery.getAction("api/chat"),
                if (initParam!!.journal) "journal" else "getMessages", params)
                .onSuccess { _, response ->
                    val widgets = response.getJSONArray("widgets")
                    for (i in 0 until widgets.length()) {
                        val model = ChatMessageModel()
                        val js = widgets.getJSONObject(i)
                        model.setAttributes(js)
                        result.add(model)
                    }
                    // Falls back to 0 when the response has no usersCnt.
                    usersCnt = response.optInt("usersCnt", 0)
                }
                .onFailure { _, errorData ->
                    if (errorData != null)
                        // code 5006 keeps the server's error text in cwe instead of failing the load
                        if (errorData.getInt("code") == ApiConst.API_CODE.CHAT.ERR_FORBIDDEN) {
                            // On this path mNetworkException stays null, so the load returns
                            // normally, possibly with no items, and callers can read the server's
                            // text from cwe.
                            cwe = errorData.getString("error")
                        } else {
                            SpacesApp.instance.showToast(ApiQuery.getCodeString(errorData), Toast.LENGTH_SHORT)
                            mNetworkException = LoadException(ApiQuery.getCodeString(errorData))
                        }
                    else
                        mNetworkException = LoadException(Const.ERROR_DESCR.NOT_AVAIL)
                }
                .execute()
        if (mNetworkException != null) throw mNetworkException as LoadException
        // A short page marks the list as not full: with a limit of 30 and 12 widgets returned,
        // setFull(false) is called.
        if (result.size < loadParam.limit) result.setFull(false)
        // Reversed so the adapter gets the batch in the opposite order from the server's widgets
        // array.
        result.reverse()
        return result
    }

    /**
     * Clears the no-more-data flag so the next load is allowed to fetch again.
     */
    fun onRefresh() {
        setNoMoreData(false)
    }

    protected override fun prepareParams(loadParam: LoadParam) {
        // Params that are already prepared, or that are marked reverse, keep their offset; all
        // others continue after the items already shown, for example 20 items plus reverseOffset 0
        // gives offset 20.
        if (!loadParam.prepared && !loadParam.reverse) loadParam.offset = adapter.size() + reverseOffset
    }

    /**
     * roomId is mutable and is read again on every load and send; journal only chooses the listing
     * action.
     */
    class InitParam(var roomId: Int, val journal: Boolean) : RecyclerController.InitParam()

    var usersCnt = 0
    class LoadParam(limit: Int, offset: Int) : RecyclerController.LoadParam(limit, offset) {
        var scp = 0
    }

    /**
     * Empty until a forbidden response stores the server's error text here.
     */
    var cwe = ""

    /**
     * Kotlin runs initializers in declaration order, so placing this block last means usersCnt and
     * cwe already hold their defaults when init(ip) runs.
     */
    init {
        init(ip)
    }

    /**
     * Builds the send request from the current roomId. The reply target is sent only when `to` is
     * non-null, and the reply id only when msgId is non-null.
     */
    fun sendMessage(message: String, to: String?, toUserId: Int, msgId: Int?, isPrivate: Boolean, attachments: List<AttachModel>?, onSent: () -> Unit) {
        val params = ApiParams()
        params.put("Rid", initParam!!.roomId)
        params.put("CK", SpacesApp.instance.ck)
        params.put("Private", isPrivate)
        params.put("msg", message)
        if (to != null)  {
            params.put("to", to)
            params.put("To_user_id", toUserId)
        }

        // A LinkedHashSet drops duplicate attachment keys and keeps their order; an attachment
        // with outerId 12 and type 3 becomes "12_3".
        val atT = LinkedHashSet<String>()

        attachments?.forEach { atT.add("${it.outerId}_${it.type}") }

        params.put("atT", atT)
        if (msgId != null) params.put("A_msg_id", msgId)
        ApiQuery.post(ApiQuery.getAction("api/chat"), "sendMessage", params)
                .onSuccess { _, response ->
                    val js = response.getJSONObject("message")
                    // The returned message is parsed and added to the list on the UI thread.
                    SpacesApp.runUI {
                        val model = ChatMessageModel()
                        model.setAttributes(js)
                        addItem(model)
                    }
                    onSent()
                }
                .onFailure { _, errorData -> if (errorData != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(errorData), Toast.LENGTH_SHORT) }
                .execute()
    }

    companion object {

        /**
         * Calls onSuccess only when the request succeeds. Community rooms are parsed only when
         * commRoomsDisabled is absent or not positive; otherwise an empty list is passed. Both
         * URLs default to empty strings.
         */
        fun getRooms(onSuccess: (rooms: ArrayList<ChatRoomModel>, commRooms: ArrayList<ChatRoomModel>, commRoomsDisabled: Boolean, moderatorsUrl: String, headsUrl: String) -> Unit) {
            val params = ApiParams()
            ApiQuery.post(ApiQuery.getAction("api/chat"), "getRooms", params)
                    .onSuccess { _, response ->
                        val js = response.getJSONArray("rooms")
                        val rooms = fillRooms(js)
                        val commRoomsDisabled = response.has("commRoomsDisabled") && response.optInt("commRoomsDisabled", 0) > 0
                        val commRooms = if (!commRoomsDisabled) {
                            val commJs = response.getJSONArray("commRooms")
                            fillRooms(commJs)
                        } else {
                            ArrayList()
                        }
                        val moderatorsUrl = response.optString("moderatorsUrl", "")
                        val headsUrl = response.optString("headsUrl", "")
                        onSuccess(rooms, commRooms, commRoomsDisabled, moderatorsUrl, headsUrl)
                    }
                    .execute()
        }

        @Throws(JSONException::class)
        fun fillRooms(roomsJSON: JSONArray): ArrayList<ChatRoomModel> {
            val rooms = ArrayList<ChatRoomModel>()
            for (i in 0 until roomsJSON.length()) {
                val room = ChatRoomModel()
                val roomJS = roomsJSON.getJSONObject(i)
                room.setAttributes(roomJS)
                rooms.add(room)
            }
            return rooms
        }

        /**
         * The retry after the age check reuses the same adult flag and callback, so onSuccess is
         * called once, only after the rooms arrive.
         */
        fun getCommRoomsList(adult: Boolean, onSuccess: (rooms: ArrayList<ChatRoomModel>) -> Unit) {
            val params = ApiParams()
            params.put("Adult", adult)
            ApiQuery.post(ApiQuery.getAction("api/chat"), "allCommRooms", params)
                    .onSuccess { _, response ->
                        // the server may ask for an age confirmation first; retry once it is given
                        if (response.has("adult_check_UI")) {
                            AdultFragment.setupAndShow { getCommRoomsList(adult, onSuccess) }
                        } else {
                            val rooms = fillRooms(response.getJSONArray("rooms"))
                            onSuccess(rooms)
                        }
                    }
                    .execute()
        }

        /**
         * Parses the "message" object of the response and hands the model to onSuccess; nothing is
         * called on failure.
         */
        fun getMessage(msgId: Int, onSuccess: (messageModel: ChatMessageModel) -> Unit) {
            val params = ApiParams()
            params.put("Msg_id", msgId)
            ApiQuery.post(ApiQuery.getAction("api/chat"), "getMessage", params)
                    .onSuccess { _, response ->
                        val model = ChatMessageModel()
                        val messageJS = response.getJSONObject("message")
                        model.setAttributes(messageJS)
                        onSuccess(model)
                    }.execute()
        }

        /**
         * On success posts HIDE_CHAT_MESSAGE with the message id, so listeners hide the reported
         * message, then shows a confirmation toast.
         */
        fun callModer(msgId: Int) {
            val params = ApiParams()
            params.put("Call_moder", msgId)
            params.put("CK", SpacesApp.instance.ck)
            ApiQuery.post(ApiQuery.getAction("api/chat"), "callModer", params)
                    .onSuccess { _, _ ->
                        Observation.instance.post(Observation.HIDE_CHAT_MESSAGE, msgId)
                        SpacesApp.instance.showToast(SpacesApp.s(R.string.chat_moder_called), Toast.LENGTH_SHORT)
                    }
                    .execute()
        }

        /**
         * Listeners are told to hide the message only after the server confirms the request.
         */
        fun hideMessage(msgId: Int) {
            val params = ApiParams()
            params.put("Msg_id", msgId)
            params.put("CK", SpacesApp.instance.ck)
            ApiQuery.post(ApiQuery.getAction("api/chat"), "hideMessage", params)
                    .onSuccess { _, _ -> Observation.instance.post(Observation.HIDE_CHAT_MESSAGE, msgId) }
                    .execute()
        }

        /**
         * The model must have a non-null mName, which is sent as the reply target. The whole
         * response object, not a nested field, fills the ChatAnswerModel.
         */
        fun answer(roomId: Int, model: ChatMessageModel, onSuccess: (answerModel: ChatAnswerModel) -> Unit) {
            val params = ApiParams()
            params.put("Msg_id", model.outerId)
            params.put("to", model.mName!!)
            params.put("Rid", roomId)
            params.put("CK", SpacesApp.instance.ck)
            ApiQuery.post(ApiQuery.getAction("api/chat"), "answer", params)
                    .onSuccess { _, response ->
                        val answerModel = ChatAnswerModel()
                        answerModel.setAttributes(response)
                        onSuccess(answerModel)

                    }.execute()
        }

        /**
         * The toast wording follows the set size: one name gives user_invited, two or more give
         * users_invited, and an empty set also gets the singular text.
         */
        fun invite(roomId: Int, usersNames: MutableSet<String>, onSuccess: () -> Unit) {
            val params = ApiParams()
            params.put("CK", SpacesApp.instance.ck)
            params.put("Rid", roomId)
            params.put("frIends", usersNames)
            ApiQuery.post(ApiQuery.getAction("api/chat"), "invite", params).onSuccess { _, _ ->
                if (usersNames.size > 1) SpacesApp.instance.showToast(SpacesApp.s(R.string.users_invited), Toast.LENGTH_SHORT)
                else SpacesApp.instance.showToast(SpacesApp.s(R.string.user_invited), Toast.LENGTH_SHORT)
                onSuccess()
            }.execute()
        }

        /**
         * A positive time shows the banned message, while zero or less shows the warned message.
         * The snackbar appears only when context is an AppActivity, but ON_USER_BAN is posted
         * either way.
         */
        fun banUser(context: Context, roomId: Int, userId: Int, msgId: Int, time: Int, reason: Int, comment: String, fileBlock: Boolean = false, commBlock: Boolean = false) {
            val params = ApiParams()
            params.put("CK", SpacesApp.instance.ck)
            params.put("Rid", roomId)
            params.put("Ban", userId)
            params.put("Banned_msg", msgId)
            params.put("Time", time)
            params.put("Ban_reason", reason)
            params.put("ban_comment", comment)
            params.put("File_block", fileBlock)
            params.put("Comm_bl", commBlock)
            ApiQuery.post(ApiQuery.getAction("api/chat"), "banUser", params)
                    .onSuccess { _, _ ->
                        if (time > 0)
                            (context as? AppActivity)?.showSnackBar(SpacesApp.s(R.string.user_banned), Snackbar.LENGTH_SHORT)
                        else
                            (context as? AppActivity)?.showSnackBar(SpacesApp.s(R.string.user_warned), Snackbar.LENGTH_SHORT)
                        Observation.instance.post(Observation.ON_USER_BAN, userId)
                    }
                    .execute()
        }

    }
}
