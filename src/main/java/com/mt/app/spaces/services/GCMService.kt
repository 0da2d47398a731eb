/*
 * Keeps a long-polling connection open for the signed-in user's channel and turns each server
 * event into local updates, whether the event arrives over that connection or in a push payload
 * delivered by intent. getLP builds one LongPolling per channel id on demand and replaces it when
 * the channel changes. On failure, a one-second timer throws the instance away and reconnects.
 * connect, the retry task and onDestroy all lock on the service, so they never swap the instance
 * at the same time. Every event goes through the companion's onMessage, which drops repeated
 * "_e_tag" values and dispatches on the act code to a handler that posts to Observation, calls a
 * controller, or runs an API query whose success callback posts the fetched data.
 */
package com.mt.app.spaces.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.text.TextUtils
import android.util.Log
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.activities.contacts.fragments.ContactsFragment
import com.mt.app.spaces.classes.ActionRegistry
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiConst
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.classes.network.LongPolling
import com.mt.app.spaces.controllers.ChatController
import com.mt.app.spaces.controllers.ContactsController
import com.mt.app.spaces.controllers.MessagesController
import com.mt.app.spaces.controllers.SyncContactsController
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.journal.JournalModel
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.mail.MessageModel
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import org.json.JSONException
import org.json.JSONObject

/**
 * Bound and started service: bound clients ask it to connect, and start intents either create the
 * connection or hand it one push payload.
 */
class GCMService : Service() {

    /**
     * Channel id that existedLP was built for; getLP compares it with the user's current channel
     * to tell when the instance must be replaced.
     */
    private var mCurrentChannelId = ""
    /**
     * Set under the service lock in onDestroy, and read under the same lock by the retry task, so
     * a timer that fires after destruction does not reconnect.
     */
    @Volatile
    private var mDestroyed = false
    /**
     * Only the most recently scheduled retry timer is kept here, so that onDestroy can cancel it.
     */
    @Volatile
    private var mRetryTimer: Timer? = null
    /**
     * The binder holds only a weak reference, so a client keeping the binder does not keep the
     * service alive; once the service is collected, the binder's connect does nothing.
     */
    private val binder = GCMServiceBinder(WeakReference(this))
    var existedLP: LongPolling? = null

    /**
     * Builds the connection for the current channel without connecting it, under the same lock as
     * connect and the retry task.
     */
    private fun init() {
        synchronized(this) {
            getLP()
        }
    }

    /**
     * Gets or builds the instance and connects it; when getLP returns null there is nothing to
     * connect and the call does nothing.
     */
    fun connect() {
        synchronized(this) {
            getLP()?.connect()
        }
    }

    /**
     * Returns null when there is no user or the channel id is empty, and otherwise reuses the
     * cached instance unless the channel changed. For example, a switch from channel "a" to "b"
     * disconnects the "a" instance and builds one for "b".
     */
    fun getLP(): LongPolling? {
        val channelId = SpacesApp.instance.user?.channelId ?: return null
        if (channelId.isEmpty()) return null

        if (existedLP == null || mCurrentChannelId != channelId) {
            // Checked only when a new instance is needed; while info is not loaded, the old
            // instance is left in place and null is returned, so a channel change takes effect
            // only after loading.
            if (!InfoModel.isLoaded) return null
            existedLP?.disconnect()
            mCurrentChannelId = channelId
            // The endpoint is the info model's long-polling domain plus "/lp/".
            existedLP = LongPolling(InfoModel.instance.lpDomain + "/lp/", channelId, object : LongPolling.OnMessageListener {
                override fun onMessage(response: JSONObject) {
                    try {
                        // Both the act code and the payload come from the event's "text" object,
                        // and fromGcm is false. A missing key, or a missing "_e_tag" thrown by
                        // onMessage, surfaces here as JSONException.
                        GCMService.onMessage(this@GCMService, response.getJSONObject("text").getInt("act"), response.getJSONObject("text"), false)
                    } catch (e: JSONException) {
                        e.toString()
                    }
                }

                override fun onFailure() {
                    // Reconnect with a fresh long polling instance after a short delay
                    val timer = Timer()
                    mRetryTimer = timer
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            // Cancelling inside run ends the timer's thread once this single run
                            // is done.
                            timer.cancel()
                            synchronized(this@GCMService) {
                                if (mDestroyed) return
                                // Disconnecting and then nulling the field forces getLP to build a
                                // fresh instance even though the channel id has not changed.
                                existedLP?.disconnect()
                                existedLP = null
                                // connect takes the service monitor again; this is allowed because
                                // the monitor is reentrant and is already held here.
                                connect()
                            }
                        }
                    }, 1000)
                }
            })
        }

        return existedLP
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer is cancelled before the lock is taken; a task that is already running still
        // sees mDestroyed under the lock and stops.
        mRetryTimer?.cancel()
        synchronized(this) {
            mDestroyed = true
            existedLP?.disconnect()
            existedLP = null
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            val action = intent.action
            // ACTION_START only builds the connection; connecting is left to a bound client's
            // connect.
            if (action != null && action == ACTION_START) {
                init()
            } else if (intent.hasExtra("text")) {
                // A push message that GCMIntentService handed over: its command, then the message, as
                // FCMWorker runs them.
                try {
                    val json = JSONObject(intent.getStringExtra("text")!!)
                    val act = json.getInt("act")
                    // Whatever command is returned for this act, if any, runs with the whole
                    // payload before dispatch. It therefore runs even when onMessage then drops
                    // the event as a duplicate.
                    Commands.processGCM(act)?.execute(json)
                    onMessage(this, act, json, true)
                } catch (e: JSONException) {
                    // malformed payload is ignored
                }
            }
        }
        // The result is the base Service's default start mode.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Connect requests are forwarded to the service only while the service is still reachable
     * through the weak reference.
     */
    class GCMServiceBinder(private val serviceRef: WeakReference<GCMService>) : Binder() {
        fun connect() {
            serviceRef.get()?.connect()
        }
    }

    companion object {
        /**
         * Built from the application's package name when the companion is first loaded, so
         * SpacesApp.instance must be available by then.
         */
        val ACTION_START = SpacesApp.instance.packageName + ".ACTION_START"
        // Event tags that were already handled, used to skip duplicate events
        private val mHandledEventTags = ArrayList<Long>()

        /**
         * Failure of one of the requests below: the event is dropped.
         */
        private val queryFailure: (Int, JSONObject?) -> Unit = { code, _ ->
            Log.e("JSON", "Api Query die $code")
        }

        /**
         * The message nid from a getMessagesByIds answer, with its contact filled from the answer.
         */
        @Throws(JSONException::class)
        private fun messageFromResponse(nid: Int, response: JSONObject): MessageModel {
            // "messages_preview" holds a JSON string, which is parsed again and indexed by the nid
            // as text; for example, nid 42 is read from key "42".
            val messageJson = JSONObject(response.getString("messages_preview")).getJSONObject(nid.toString())
            val model = MessageModel(messageJson)
            if (response.has("contact")) {
                // Contact attributes from the answer overwrite those parsed from the preview, but
                // only when the answer has a "contact" and the model has a contact object.
                model.contact?.setAttributes(JSONObject(response.getString("contact")))
            }
            return model
        }

        /**
         * Posts the received message to the open dialogs (ACTION_NEW_MESSAGE), with the contact's
         * spam flag and the hash of the event's model.
         */
        private fun newMessageSuccess(nid: Int, contactSpam: Int, hash: Int): (Int, JSONObject) -> Unit = { _, response ->
            try {
                // The hash was computed from the model built from the push data, not from the
                // fetched message, which lets receivers match the two.
                Observation.instance.post(Observation.ACTION_NEW_MESSAGE, messageFromResponse(nid, response), contactSpam, hash)
            } catch (e: JSONException) {
                Log.e("JSON", "New message error $e")
            }
        }

        /**
         * Same for a message this user sent from elsewhere (ACTION_NEW_SELF_MESSAGE).
         */
        private fun newSelfMessageSuccess(nid: Int, hash: Int): (Int, JSONObject) -> Unit = { _, response ->
            try {
                Observation.instance.post(Observation.ACTION_NEW_SELF_MESSAGE, messageFromResponse(nid, response), hash)
            } catch (e: JSONException) {
                Log.e("JSON", "New self message error $e")
            }
        }

        /**
         * Stores the new journal records of the answer in the local journal.
         */
        private fun journalRecordSuccess(nid: Int): (Int, JSONObject) -> Unit = { _, response ->
            try {
                // A missing or non-array "records" saves nothing; each entry found is saved as a
                // new JournalModel.
                val records = response.optJSONArray("records")
                if (records != null) {
                    for (i in 0 until records.length()) {
                        JournalModel().setAttributes(records.getJSONObject(i)).save()
                    }
                }
            } catch (e: JSONException) {
                Log.e("JSON", "Journal record $nid error $e")
            }
        }

        /**
         * An erased contact found in the local base: the contact lists refresh their counters.
         */
        private val mailContactErase: (ContactModel?) -> Unit = { contact ->
            if (contact != null) {
                // A contact that was not found in the local base produces no event.
                Observation.instance.post(Observation.ACTION_MAIL_CONTACT_TYPE_CHANGE, contact.outerId)
            }
        }

        /**
         * Run once a cleared talk's messages are gone: the contact lists refresh their counters.
         */
        private fun mailTalkClearCommand(contactId: Int): Command = object : Command() {
            override fun execute() {
                Observation.instance.post(Observation.ACTION_MAIL_CONTACT_TYPE_CHANGE, contactId)
            }
        }

        /**
         * Tells observers that a talk member left, but only when the action registry accepts the
         * key for this contact; for contact 7 the key is "LEAVE_TALK:7".
         */
        private fun leaveTalk(context: Context, json: JSONObject) {
            try {
                // Handlers that check mInstance do nothing while the application instance is not
                // set.
                if (SpacesApp.mInstance == null) return

                val data = json.getJSONObject("data")
                if (ActionRegistry.instance.makeAction("LEAVE_TALK:${data.getInt("contact_id")}")) {
                    Observation.instance.post(Observation.ACTION_TALK_LEAVE, data.getInt("contact_id"), data.getString("can_write_error"))
                }
            } catch (e: Exception) {
                e.toString()
            }
        }

        /**
         * Fetches the talk's contact id, name and avatar by talk id, then updates the contacts
         * controller before notifying observers.
         */
        private fun mailTalkChange(context: Context, json: JSONObject) {
            try {
                if (SpacesApp.mInstance == null) return

                val params = ApiParams().apply {
                    put("Talk", json.getInt("talkId"))
                }
                ApiQuery
                        .post(ApiQuery.getAction("api/mail"), "getInfoByTalkId", params)
                        .onSuccess { _, response ->
                            val contactId = response.getInt("contactId")
                            val name = response.getString("name")
                            // The query string is cut off the preview URL, so "a.jpg?v=3" becomes
                            // "a.jpg".
                            val avatarUrl = response.getJSONObject("avatar").getString("previewURL").replaceFirst("\\?.*$".toRegex(), "")
                            ContactsController.onTalkChange(contactId, name, avatarUrl)
                            Observation.instance.post(Observation.TALK_TITLE_CHANGE, contactId, name, avatarUrl)
                        }
                        .onFailure(queryFailure)
                        .execute()
            } catch (e: Exception) {
                e.toString()
            }
        }

        private fun processChatDeleteMessage(context: Context, json: JSONObject) {
            try {
                Observation.instance.post(Observation.DELETE_CHAT_MESSAGE, json.getInt("id"), json.getInt("room_id"))
            } catch (e: JSONException) {
                "Chat message delete error $e"
            }
        }

        private fun processChatSendMessage(context: Context, json: JSONObject) {
            try {
                // The message is posted only when ChatController hands it to the callback, not at
                // the time of this call.
                ChatController.getMessage(json.getInt("msg_id")) { message -> Observation.instance.post(Observation.ADD_CHAT_MESSAGE, message) }
            } catch (e: JSONException) {
                "Chat message add error $e"
            }
        }

        private fun processCommentAdd(context: Context, json: JSONObject) {
            try {
                // rootCommentId and userId default to 0 when absent; id, commentType and objectId
                // are required.
                Observation.instance.post(Observation.ADD_COMMENT
                        , json.getInt("id")
                        , json.getInt("commentType")
                        , json.getInt("objectId")
                        , json.optInt("rootCommentId", 0)
                        , json.optInt("userId", 0))
            } catch (e: JSONException) {
                "Comment add error $e"
            }
        }

        private fun processCommentDelete(context: Context, json: JSONObject) {
            try {
                val commentType = json.getInt("commentType")
                val objectId = json.getInt("objectId")
                // Here rootCommentId is required. If "cnt" is missing, the delete event has
                // already been posted but the count change is not.
                Observation.instance.post(Observation.DELETE_COMMENT, json.getInt("id"), commentType, objectId, json.getInt("rootCommentId"))
                Observation.instance.post(Observation.COMMENT_COUNT_CHANGE, commentType, objectId, json.getInt("cnt"), null)
            } catch (e: JSONException) {
                "Comment delete error $e"
            }
        }

        /**
         * Shows the counter of the given type in the current activity's action bar, or stores it
         * in the top panel model when no activity is current.
         */
        private fun processCounterUpdate(context: Context, json: JSONObject) {
            try {
                if (SpacesApp.mInstance == null) return

                if (SpacesApp.instance.currentActivity != null) {
                    val type = json.getInt("type")
                    // Type 3 while the contacts fragment is active on list 0 and not searching:
                    // the server counter is reset and the bar shows 0 in place of the received
                    // cnt.
                    if (type == 3 && ContactsFragment.active && ContactsFragment.lastInstance.get() != null) {
                        if (ContactsFragment.lastInstance.get()!!.list == 0 && !ContactsFragment.lastInstance.get()!!.isSearching) {
                            val params = ApiParams()
                            ApiQuery.post(ApiQuery.getAction("api/mail"), "resetMailEventsCnt", params).execute()
                            SpacesApp.instance.currentActivity!!.setActionBarCount(type, 0)
                            return
                        }
                    }
                    SpacesApp.instance.currentActivity!!.setActionBarCount(type, json.getInt("cnt"))
                } else {
                    SpacesApp.instance.topPanelCounterModel.setCount(json.getInt("type"), json.getInt("cnt"))
                }
            } catch (e: Exception) {
                e.toString()
            }
        }

        private fun processFlushStickersCache(context: Context, json: JSONObject) {
            // Writing null for a key in SharedPreferences removes that key, so the sticker cache
            // is rebuilt on its next use.
            SpacesApp.instance.sharedPreferences.edit().putString("stickers_cache", null).apply()
        }

        private fun processJournalRecord(context: Context, json: JSONObject) {
            try {
                // The journal record id is sent as "RiDs"; the other parameters are fixed for
                // every request.
                val nid = json.getInt("nid")
                val params = ApiParams().apply {
                    put("RiDs", nid)
                    put("Beacon", 1)
                    put("Nc", 1)
                    put("M", 2)
                    put("Pe", 0)
                }
                ApiQuery
                        .post(ApiQuery.getAction("api/journal"), "getRecordsWidgetsByIds", params)
                        .onSuccess(journalRecordSuccess(nid))
                        .onFailure(queryFailure)
                        .execute()
            } catch (e: JSONException) {
                "Journal update error $e"
            }
        }

        private fun processLoadedFile(context: Context, json: JSONObject) {
            try {
                val code = json.getInt("code")
                // Code 0 means the file was loaded: the preview is read from under "data" when
                // present, otherwise from the top level, and posted with an empty error. Any other
                // code posts a null attachment with the text for that code.
                if (code == 0) {
                    val attachModel = if (json.has("data")) {
                        Toolkit.getAttachmentFromMail(json.getJSONObject("data").getJSONObject("preview"))
                    } else {
                        Toolkit.getAttachmentFromMail(json.getJSONObject("preview"))
                    }
                    Observation.instance.post(Observation.FILE_BY_LINK_ANSWER, attachModel, "")
                } else {
                    Observation.instance.post(Observation.FILE_BY_LINK_ANSWER, null, ApiQuery.getCodeString(code))
                }
            } catch (e: JSONException) {
                e.toString()
            }
        }

        private fun processLogout(context: Context, json: JSONObject) {
            try {
                val data = json.getJSONObject("data")
                // && binds tighter than ||, so logout happens when "all" is present, or when
                // "current" is present and "sid" equals this session's sid. For example,
                // {"current":1,"sid":"x"} logs out only the session whose sid is "x".
                if (data.has("all") || data.has("current") && data.getString("sid") == SpacesApp.instance.sid) {
                    AppAccountManager.instance.logout(null)
                }
            } catch (ignored: JSONException) {
            }

        }

        private fun processMailClearGarbage(context: Context, json: JSONObject) {
            MessagesController.onCleanGarbage(false)
        }

        private fun processMailContactArchive(context: Context, json: JSONObject) {
            try {
                val contactModel = ContactModel(json.getJSONObject("data"))
                val move = json.getJSONObject("data").getInt("archive") == 1
                // The two type values swap with the flag: archive 1 passes 3 then 0, and archive 0
                // passes 0 then 3.
                ContactsController.onContactTypeChange(contactModel, if (move) 3 else 0, if (move) 0 else 3, false, 0)
            } catch (ignored: JSONException) {
            }

        }

        private fun processMailContactErase(context: Context, json: JSONObject) {
            try {
                // The contact is looked up by nid in the local base, and mailContactErase receives
                // the result.
                ContactsController.findContactInDB(json.getJSONObject("data").getInt("nid"), mailContactErase)
            } catch (ignored: JSONException) {
            }

        }

        private fun processMailContactSpam(context: Context, json: JSONObject) {
            try {
                val contactModel = ContactModel(json.getJSONObject("data"))
                val move = json.getJSONObject("data").getInt("spam") == 1
                // Same swap as for archive, with 2 in place of 3: spam 1 passes 2 then 0,
                // otherwise 0 then 2.
                ContactsController.onContactTypeChange(contactModel, if (move) 2 else 0, if (move) 0 else 2, false, 0)
            } catch (ignored: JSONException) {
            }

        }

        private fun processMailContactSwap(context: Context, json: JSONObject) {
            try {
                val contactModel = ContactModel(json.getJSONObject("data"))
                // garbage 1 in the payload becomes true.
                ContactsController.onContactSwap(contactModel, json.getJSONObject("data").getInt("garbage") == 1, false)
            } catch (ignored: JSONException) {
            }

        }

        private fun processMailMessageErase(context: Context, json: JSONObject) {
            try {
                val messageModel = MessageModel(json.getJSONObject("data"))
                MessagesController.onErase(messageModel, false)
            } catch (ignored: JSONException) {
            }

        }

        private fun processMailMessageFav(context: Context, json: JSONObject) {
            try {
                val messageModel = MessageModel(json.getJSONObject("data"))
                // fav 1 in the payload becomes true.
                MessagesController.onFavorite(messageModel.outerId, messageModel, json.getJSONObject("data").getInt("fav") == 1, false)
            } catch (ignored: JSONException) {
            }

        }

        private fun processMailMessageSwap(context: Context, json: JSONObject) {
            try {
                val messageModel = MessageModel(json.getJSONObject("data"))
                // garbage 1 in the payload becomes true.
                MessagesController.onSwap(messageModel.outerId, messageModel, json.getJSONObject("data").getInt("garbage") == 1, false)
            } catch (ignored: JSONException) {
            }

        }

        private fun processMailTalkClear(context: Context, json: JSONObject) {
            try {
                val contactId = json.getInt("contactId")
                // The command built for this contact runs once the controller has cleared the
                // talk.
                MessagesController.onClearTalk(contactId, mailTalkClearCommand(contactId))
            } catch (e: JSONException) {
                "Mail talk clear error $e"
            }
        }

        /**
         * Missing keys default to 0 or "". An event with neither a contact id nor a talk id is
         * dropped; {"talk_id":5} posts contact 0, name "" and talk 5.
         */
        private fun processMailTyping(context: Context, json: JSONObject) {
            val contactId = json.optInt("contact_id", 0)
            val talkId = json.optInt("talk_id", 0)
            val name = json.optString("user", "")
            if (contactId != 0 || talkId != 0) {
                Observation.instance.post(Observation.ACTION_IN_TYPING, contactId, name, talkId)
            }
        }

        /**
         * The deleted and updated contacts sit in separate try blocks, so a bad deleted_contact
         * does not stop the update broadcast.
         */
        private fun processMergeSyncContact(context: Context, json: JSONObject) {
            try {
                val model = ContactModel(json.getJSONObject("data").getJSONObject("deleted_contact"))
                val intent = Intent().apply {
                    putExtra("contact", model)
                    action = SpacesApp.instance.packageName + ".REMOVE_CONTACT"
                }
                // Only receivers that hold the named permission get this broadcast.
                context.sendBroadcast(intent, "com.mtgroup.app.spcs.permission.ACCESS_DATA")
            } catch (ignored: JSONException) {
            }

            try {
                val model = ContactModel(json.getJSONObject("data").getJSONObject("updated_contact"))
                val intent = Intent().apply {
                    putExtra("contact", model)
                    // "name" is listed among the changed fields only when the model has a
                    // non-empty name; otherwise that array slot is null.
                    putExtra("fields", arrayOf("new_cnt", "in_cnt", "out_cnt", "last_message_widget", "_new", "outer_id", if (TextUtils.isEmpty(model.name)) null else "name"))
                    putExtra("list", 0)
                    action = SpacesApp.instance.packageName + ".CONTACT_DATA_CHANGED"
                }
                context.sendBroadcast(intent, "com.mtgroup.app.spcs.permission.ACCESS_DATA")
            } catch (ignored: JSONException) {
            }

        }

        /**
         * The push payload gives only the ids, so the full message is fetched with
         * getMessagesByIds and posted from the success callback.
         */
        private fun processNewMessage(context: Context, json: JSONObject) {
            try {
                val data = json.getJSONObject("data")
                val messageModel = MessageModel(data)
                val nid = messageModel.outerId
                val hash = messageModel.hashCode()
                // The contact object is required here, and its spam flag defaults to 0.
                val contactSpam = data.getJSONObject("contact").optInt("spam", 0)

                // The unread counter is updated at once when the payload carries new_cnt, before
                // the fetch completes.
                if (data.has("new_cnt")) {
                    ContactsController.updateNewCnt(data.getInt("new_cnt"))
                }

                val params = ApiParams().apply {
                    put("Read", 0)
                    put("Con", 1)
                    put("MeSsages", nid)
                    put("Contact", messageModel.contact!!.outerId)
                    put("Beacon", 1)
                    // Fromapp is sent only when the current activity is the contacts screen.
                    if (SpacesApp.instance.currentActivity is ContactsActivity) {
                        put("Fromapp", 1)
                    }
                }
                ApiQuery
                        .post(ApiQuery.getAction("api/mail"), "getMessagesByIds", params)
                        .onSuccess(newMessageSuccess(nid, contactSpam, hash))
                        .onFailure(queryFailure)
                        .execute()
            } catch (e: Exception) {
                "Contact message error $e"
            }
        }

        /**
         * Same fetch as for a received message, but without the spam flag or the counter update,
         * and posted as a self message.
         */
        private fun processNewSelfMessage(context: Context, json: JSONObject) {
            try {
                val messageModel = MessageModel(json.getJSONObject("data"))
                val nid = messageModel.outerId
                val hash = messageModel.hashCode()

                val params = ApiParams().apply {
                    put("Read", 0)
                    put("Con", 1)
                    put("MeSsages", nid)
                    put("Contact", messageModel.contact!!.outerId)
                    put("Beacon", 1)
                    if (SpacesApp.instance.currentActivity is ContactsActivity) {
                        put("Fromapp", 1)
                    }
                }
                ApiQuery
                        .post(ApiQuery.getAction("api/mail"), "getMessagesByIds", params)
                        .onSuccess(newSelfMessageSuccess(nid, hash))
                        .onFailure(queryFailure)
                        .execute()
            } catch (e: Exception) {
                "My message error $e"
            }
        }

        private fun processReadContact(context: Context, json: JSONObject) {
            try {
                val nid = json.getJSONObject("data").getInt("nid")
                MessagesController.onReadContact(2, nid, false)
            } catch (ignored: JSONException) {
            }
        }

        private fun processRefreshSettings(context: Context, json: JSONObject) {
            try {
                if (SpacesApp.mInstance == null) return
                // Only the keys present are applied: "4" sets the user's name, "5" the avatar, and
                // "6" the panel layout.
                val newSettings = json.getJSONObject("newSettings")
                if (newSettings.has("4")) {
                    val newName = newSettings.getString("4")
                    SpacesApp.instance.user?.name = newName
                }

                if (newSettings.has("5")) {
                    // The avatar is index 1 of the "5" array, or empty when "5" is not an array.
                    val avatar = newSettings.optJSONArray("5")?.optString(1) ?: ""
                    SpacesApp.instance.user!!.avatar = avatar
                    SpacesApp.instance.currentActivity?.changeAvatar(avatar)
                }

                if (newSettings.has("6")) {
                    val modules = newSettings.getString("6")
                    // Saved under "panel_location", then the action bar is rebuilt to match.
                    SpacesApp.instance.updateUser("panel_location", modules)
                    SpacesApp.instance.currentActivity?.reloadActionBar()
                }
            } catch (e: Exception) {
                e.toString()
            }

        }

        private fun processRefreshWidgets(context: Context, json: JSONObject) {
            try {
                if (SpacesApp.mInstance == null) return

                val widgets = json.getInt("widgets")
                // widgets is a bit set: bit 8 or bit 1 refreshes the counters, and bit 2 refreshes
                // the sidebar. For example, 10 (8|2) refreshes both, while 2 with no current
                // activity does nothing.
                if (widgets and 8 > 0 || widgets and 1 > 0) {
                    if (SpacesApp.instance.currentActivity != null) {
                        SpacesApp.instance.currentActivity!!.updateActionBar()
                    } else {
                        SpacesApp.instance.topPanelCounterModel.update()
                    }
                }
                if (widgets and 2 > 0 && SpacesApp.instance.currentActivity != null) {
                    SpacesApp.instance.currentActivity!!.updateSidebar()
                }
            } catch (e: Exception) {
                e.toString()
            }
        }

        private fun processReklamaOff(context: Context, json: JSONObject) {
            try {
                // Only a positive "off" turns ads off; 0 or less leaves the current setting
                // unchanged.
                if (json.getInt("off") > 0) {
                    SpacesApp.instance.user!!.setReklamaOff(true)
                }
            } catch (e: JSONException) {
                "Reklama off error $e"
            }
        }

        /**
         * Applies a friend status change to a synced contact that is already known, then notifies
         * the list.
         */
        private fun syncStatusChanged(context: Context, json: JSONObject) {
            try {
                if (SpacesApp.mInstance == null) return
                val contactId = json.getInt("nid")
                val status = json.getInt("status")
                val message = json.optString("message")
                val name = json.optString("name")
                val friendId = json.optInt("friend_id")

                // Statuses other than 1, 2 and 3 are dropped, and so is an id that
                // SyncContactsController does not know.
                if (status != 1 && status != 2 && status != 3) {
                    return
                }

                val model = SyncContactsController.getById(contactId) ?: return

                // Empty message or name and a zero friend_id leave the stored values as they are.
                if (!TextUtils.isEmpty(message)) model.friendMessage = message
                if (!TextUtils.isEmpty(name)) model.friendName = name
                if (friendId != 0) model.friendId = friendId
                model.setFriendStatus(status).save()

                SyncContactsController.notifyDataSetChanged()
            } catch (e: Exception) {
                e.toString()
            }
        }

        private fun updateCurrentUser(context: Context, json: JSONObject) {
            try {
                if (SpacesApp.mInstance != null && SpacesApp.instance.user != null) {
                    // The user's data is refreshed from the network and not from this payload.
                    SpacesApp.instance.user!!.networkUpdate()
                }
            } catch (e: Exception) {
                e.toString()
            }
        }

        /**
         * Entry point for both sources of events: the long-polling listener passes fromGcm false,
         * and onStartCommand passes true.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun onMessage(context: Context, act: Int, json: JSONObject, fromGcm: Boolean) {
            // The tag is checked and recorded under a lock, so when the same event arrives by both
            // push and polling, only the first dispatches it. A missing "_e_tag" throws to the
            // caller, and a tag is recorded even if its handler then fails.
            synchronized(mHandledEventTags) {
                val tag = json.getLong("_e_tag")
                if (mHandledEventTags.contains(tag)) return
                mHandledEventTags.add(tag)
            }

            // Act codes not listed here are ignored.
            when (act) {
                ApiConst.API_ACT.MAIL_MESSAGE_RECEIVE -> processNewMessage(context, json)
                ApiConst.API_ACT.MAIL_CONTACT_READ -> processReadContact(context, json)
                ApiConst.API_ACT.MAIL_MESSAGE_SEND -> processNewSelfMessage(context, json)
                ApiConst.API_ACT.SYNC_MESSAGE_RECEIVE -> processMergeSyncContact(context, json)
                ApiConst.API_ACT.TOP_COUNTER_UPDATE -> processCounterUpdate(context, json)
                ApiConst.API_ACT.FLUSH_STICKERS_CACHE -> processFlushStickersCache(context, json)

                ApiConst.API_ACT.MAIL_CONTACT_SWAP -> processMailContactSwap(context, json)
                ApiConst.API_ACT.MAIL_CONTACT_ERASE -> processMailContactErase(context, json)
                ApiConst.API_ACT.MAIL_CONTACT_ARCHIVE -> processMailContactArchive(context, json)
                ApiConst.API_ACT.MAIL_CONTACT_SPAM -> processMailContactSpam(context, json)
                ApiConst.API_ACT.MAIL_CLEAR_GARBAGE -> processMailClearGarbage(context, json)
                ApiConst.API_ACT.MAIL_MESSAGE_FAV -> processMailMessageFav(context, json)
                ApiConst.API_ACT.MAIL_MESSAGE_SWAP -> processMailMessageSwap(context, json)
                ApiConst.API_ACT.MAIL_MESSAGE_ERASE -> processMailMessageErase(context, json)
                ApiConst.API_ACT.MAIL_TYPING -> processMailTyping(context, json)
                ApiConst.API_ACT.REFRESH_WIDGETS -> processRefreshWidgets(context, json)
                ApiConst.API_ACT.REFRESH_SETTINGS -> processRefreshSettings(context, json)
                ApiConst.API_ACT.LOGOUT -> processLogout(context, json)

                ApiConst.API_ACT.MAIL_TALK_CHANGE -> mailTalkChange(context, json)
                ApiConst.API_ACT.UPDATE_JOURNAL -> processJournalRecord(context, json)
                ApiConst.API_ACT.MAIL_TALK_CLEAR -> processMailTalkClear(context, json)
                ApiConst.API_ACT.LOADED_FILE -> processLoadedFile(context, json)
                ApiConst.API_ACT.CHAT_SEND_MESSAGE -> processChatSendMessage(context, json)
                ApiConst.API_ACT.CHAT_DELETE_MESSAGE -> processChatDeleteMessage(context, json)
                52 -> processReklamaOff(context, json)
                ApiConst.API_ACT.COMMENT_ADD -> processCommentAdd(context, json)
                ApiConst.API_ACT.COMMENT_DELETE -> processCommentDelete(context, json)
                ApiConst.API_ACT.SYNC_FRIEND_STATUS_CHANGED -> syncStatusChanged(context, json)
                ApiConst.API_ACT.UPDATE_CURRENT_USER -> updateCurrentUser(context, json)

                ApiConst.API_ACT.MAIL_TALK_MEMBER_LEAVE -> leaveTalk(context, json)
                else -> Unit
            }
        }
    }
}
