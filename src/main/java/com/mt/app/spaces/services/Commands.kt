package com.mt.app.spaces.services

import com.mt.app.spaces.classes.api.ApiConst
import com.mt.app.spaces.notification.GCM.GCMCommandInterface
import com.mt.app.spaces.notification.GCM.commands.MailMessageEraseCommand
import com.mt.app.spaces.notification.GCM.commands.MessageReceiveCommand
import com.mt.app.spaces.notification.GCM.commands.ReactionsCommand
import com.mt.app.spaces.notification.GCM.commands.ReadContactCommand
import com.mt.app.spaces.notification.commands.LentaUpdateCommand
import org.json.JSONObject

/**
 * Picks the notification command for a push message by its "act". The caller runs it before
 * handing the message to GCMService.onMessage; acts without a command give null.
 */
object Commands {
    private const val REACTION_ADD = 61
    private const val REACTION_REMOVE = 62

    fun processGCM(act: Int): GCMCommandInterface? {
        return when (act) {
            ApiConst.API_ACT.MAIL_MESSAGE_RECEIVE -> MessageReceiveCommand()
            ApiConst.API_ACT.MAIL_CONTACT_READ -> ReadContactCommand()
            ApiConst.API_ACT.MAIL_MESSAGE_ERASE -> MailMessageEraseCommand()
            REACTION_ADD, REACTION_REMOVE -> ReactionsCommand()
            // The popular-in-feed notification fetches its own content.
            ApiConst.API_ACT.LENTA_POPULAR_DONE -> object : GCMCommandInterface {
                override fun execute(data: JSONObject) {
                    LentaUpdateCommand().execute()
                }
            }
            else -> null
        }
    }
}
