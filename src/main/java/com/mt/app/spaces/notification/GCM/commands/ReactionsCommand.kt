/*
 * Turns a reaction push into a mail notification change. It skips the user's own reactions, asks
 * api/mail for the reacted message, and then either adds or removes a reaction entry in the
 * contact's cached message list or posts a standalone notification. The cached lists live in
 * MailNotificationsHub.messagesByContacts, keyed by contact id, and are shared with the mail
 * service that handles inline replies. The showing notification is looked up once, before the
 * request. The cached list is redrawn into it only when that notification exists on API 28 or
 * newer.
 */
package com.mt.app.spaces.notification.GCM.commands

import android.app.NotificationManager
import android.app.Person
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.classes.MailNotificationsHub
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.text.TextObject
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.mail.MessageModel
import com.mt.app.spaces.notification.GCM.GCMCommandInterface
import com.mt.app.spaces.notification.NotificationObject
import com.mt.app.spaces.notification.NotificationUtils
import com.mt.app.spaces.utils.SpacDrawableUtils
import org.json.JSONObject

class ReactionsCommand: GCMCommandInterface {
    override fun execute(data: JSONObject) {
        val act = data.getInt("act")
        val objectType = data.getInt("objectType")
        val objectId = data.getLong("objectId")
        val parentId = data.getLong("parentId")
        val reactingUserId = data.getLong("userId")

        val user = SpacesApp.getInstance().user
        // A push about the signed-in user's own reaction is dropped; with no signed-in user, every
        // reaction is handled.
        if(user != null && reactingUserId == user.userId.toLong()){
            return
        }

        val notificationManager = SpacesApp.getInstance()
            .applicationContext
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Finds the notification posted for this contact: its id equals parentId cut to Int, and
        // its group key contains parentId's decimal text, e.g. id 42 with a key containing "42".
        // It is captured here, before the request, and reused inside the callback.
        val activeNotification = notificationManager.activeNotifications.find {
            it.id == parentId.toInt() && it.groupKey.contains(parentId.toString())
        }

        // Other object types make no request and change nothing.
        if (objectType == ObjectConst.TYPE.MAIL_MSG || objectType == ObjectConst.TYPE.MAIL_TALK_MSG){
            val params = ApiParams()
            params.put("Contact", parentId)
            params.put("MeSsages", objectId)
            params.put("Con", 1)
            params.put("Beacon", 1)
            params.put("Read", 0)
            params.put("Fromapp", 1)
            params.put("Uid", reactingUserId)
            val messageCall = ApiQuery.post(
                ApiQuery.getAction("api/mail"),
                "getMessagesByIds", params)

            messageCall.onSuccess { code, response ->
                val json = response.getString("messages_preview")
                // messages_preview arrives as a JSON string keyed by message id, so the reacted
                // message is read under objectId's text, e.g. "500".
                val message = JSONObject(json)
                    .getJSONObject(objectId.toString())

                val item = MessageModel()
                item.setAttributes(message)

                // When item.isReceived is true the callback ends here, so neither act changes any
                // notification.
                val messageList = if (item.isReceived) {
                    return@onSuccess
                } else {
                    // The also binds only to the new list, so a list is stored for the contact
                    // only when none existed; either way, later adds and removes change the shared
                    // cached list.
                    MailNotificationsHub.messagesByContacts.get(parentId.toInt()) ?: ArrayList<MailNotificationsHub.Message>()
                        .also { MailNotificationsHub.messagesByContacts.put(parentId.toInt(), it) }
                }

                // 61 - reaction added, 62 - reaction removed
                when(act) {
                    61 -> {
                        val reactionUser = response.getJSONObject("user")
                        val reactionUserName = reactionUser.getString("name")
                        // Gender 1 selects the female wording; any other value, or a missing field
                        // read as -1, selects the male wording.
                        val text = if(reactionUser.optInt("gender", -1) == 1){
                            SpacesApp.s(R.string.female_reaction_message)
                        }else{
                            SpacesApp.s(R.string.male_reaction_message)
                        }

                        // Entries go into the cached list only when the contact's notification is
                        // showing and the Person API exists; otherwise a standalone notification
                        // is posted and the list is left unchanged.
                        if (activeNotification != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // Reaction entries use the negated objectId as id, for example 500
                            // becomes -500. Act 62 removes entries by that id together with
                            // reactionId equal to reactingUserId.
                            messageList.add(MailNotificationsHub.Message(
                                -objectId, reactingUserId, text, System.currentTimeMillis(), Person.Builder()
                                    .setIcon(null)
                                    .setName(reactionUserName).build()
                            ))
                        } else {
                            val json = response.getString("contact")
                            val contact = JSONObject(json)
                            val isExternal = (contact.optInt("external", 0) > 0)
                            val title = if (isExternal) {
                                // External contacts are titled by their address text, others by
                                // their name.
                                TextObject(contact.getString("text_addr")).prepare()
                            } else {
                                TextObject(contact.getString("name")).prepare()
                            }
                            val talkId = contact.optInt("talk_id", 0)

                            // The notification is built with parentId.toInt() and grouped under
                            // parentId's text, the same values the lookup above matches on.
                            NotificationObject(SpacesApp.getInstance().applicationContext,
                                objectId.toString(),
                                parentId.toInt(),
                                title,
                                text,
                                "Новое сообщение от " + title,
                                ""
                            )
                                .setGroup(parentId.toString())
                                .also {
                                    val intent = Intent(
                                        SpacesApp.getInstance().applicationContext,
                                        MailDialogActivity::class.java
                                    )
                                    intent.putExtra("data", ContactModel().also { it.setAttributes(contact) })
                                    intent.putExtra("external", isExternal)
                                    intent.putExtra("talk_id", talkId)
                                    intent.putExtra("system", contact.optInt("system", 0) > 0)
                                    // Reuses an existing MailDialogActivity in the task, clearing
                                    // the activities above it.
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    it.setNotificationIntent(intent)
                                }.also {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        item.contact?.setAttributes(contact)
                                        // For talk contacts, the conversation gets the talk's
                                        // avatar and name while the sender is the reacting user;
                                        // other contacts use the message's own person.
                                        if (item.contact?.isTalk == true) {
                                            val talkIcon = item.contact?.avatarBitmap?.let {
                                                SpacDrawableUtils.createNotificationIcon(it)
                                            }
                                            it.setTalk(Person.Builder()
                                                .setIcon(talkIcon?.let { Icon.createWithBitmap(it) })
                                                .setName(item.contact?.name).build()
                                            )
                                            it.setPerson(Person.Builder()
                                                .setIcon(null)
                                                .setName(reactionUserName).build()
                                            )
                                        }else{
                                            it.setPerson(item.person)
                                        }
                                    }
                                }.send()
                        }
                    }
                    62 -> {
                        // Matches nothing if the reaction was shown as a standalone notification,
                        // since that path added no entry.
                        messageList.removeIf { it.id == -objectId && it.reactionId == reactingUserId }
                    }
                }

                // Runs after both acts, so an added or removed entry is redrawn into the showing
                // notification.
                if(activeNotification != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                    NotificationUtils.updateMessagingNotification(parentId, activeNotification.notification, messageList)
                }
            }.execute()
        }
    }
}
