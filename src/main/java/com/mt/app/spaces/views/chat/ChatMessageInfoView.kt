/*
 * Builds the action panel shown for one chat message: it inflates a fixed layout, styles each
 * button, then uses the message model to fill in the author's name and extra text and to show or
 * hide the private-reply, blacklist and complaint buttons. Each of these buttons is shown only
 * when the model carries a non-empty URL for it. The public button fields let the owner attach its
 * own click handlers. Within this class only the remove-from-blacklist button gets a listener,
 * which removes the user and then swaps the two blacklist buttons back on the UI thread.
 */
package com.mt.app.spaces.views.chat

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.controllers.BlackListController
import com.mt.app.spaces.models.chat.ChatMessageModel
import com.mt.app.spaces.views.base.ButtonView

class ChatMessageInfoView : LinearLayout {
    private val additionalView: TextView
    val userLink: ButtonView
    val writeToUser: ButtonView
    val answerPrivate: ButtonView
    val addToBlackList: ButtonView
    /**
     * Kept private because its click handling is wired inside the model constructor, unlike the
     * public buttons whose handlers come from outside.
     */
    private val deleteFromBlackList: ButtonView
    val complainModer: ButtonView
    val hideMessage: ButtonView

    /**
     * Read-only copies of the model's full name and additional text, kept so callers can reuse
     * them after construction; both are empty strings when built without a model.
     */
    val name: String
    val additional: String

    constructor(context: Context, model: ChatMessageModel) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.chat_message_info_view, this, true)


        userLink = findViewById(R.id.user_link)
        userLink.setTextColor(R.color.blue_to_black, true)
        userLink.makeThin()
        userLink.showArrow()


        additionalView = findViewById(R.id.additional)

        writeToUser = findViewById(R.id.write_to)
        writeToUser.setTextColor(R.color.button_view_gray)

        answerPrivate = findViewById(R.id.answer_private)
        answerPrivate.setTextColor(R.color.button_view_gray)

        addToBlackList = findViewById(R.id.add_to_blacklist)
        addToBlackList.setTextColor(R.color.button_view_gray)

        deleteFromBlackList = findViewById(R.id.delete_from_blacklist)
        deleteFromBlackList.setTextColor(R.color.button_view_gray)

        complainModer = findViewById(R.id.complain_moder)
        complainModer.setTextColor(R.color.button_view_gray)

        hideMessage = findViewById(R.id.hide_message)
        hideMessage.setTextColor(R.color.button_view_gray)


        name = model.getFullName()
        additional = model.getAdditional()

        userLink.text = name

        // TextUtils.isEmpty is true for both null and "", so either one hides the line instead of
        // showing blank space.
        if (!TextUtils.isEmpty(additional)) {
            additionalView.text = additional
            additionalView.visibility = VISIBLE
        } else {
            additionalView.visibility = GONE
        }


        // Only visibility is decided here; what a tap does is left to whoever holds the public
        // answerPrivate field.
        if (!TextUtils.isEmpty(model.privateAnswerUrl)) {
            answerPrivate.visibility = VISIBLE
        } else {
            answerPrivate.visibility = GONE
        }



        // On success the callback restores the "add" button and hides "delete", and those view
        // changes are routed through SpacesApp.runUI. model.name!! throws if the name is null when
        // the button is tapped.
        deleteFromBlackList.setOnClickListener { view: View? ->
            BlackListController.delete(model.name!!
            ) {
                SpacesApp.runUI {
                    addToBlackList.visibility = VISIBLE
                    deleteFromBlackList.visibility = GONE
                }
            }
        }

        // Two-level rule: without an addToBlacklistUrl both blacklist buttons are hidden whatever
        // inMyBlacklist says. With the URL set and inMyBlacklist true, only "delete" shows; with
        // it false, only "add" shows.
        if (!TextUtils.isEmpty(model.addToBlacklistUrl)) {
            if (model.inMyBlacklist) {
                addToBlackList.visibility = GONE
                deleteFromBlackList.visibility = VISIBLE
            } else {
                addToBlackList.visibility = VISIBLE
                deleteFromBlackList.visibility = GONE
            }
        } else {
            addToBlackList.visibility = GONE
            deleteFromBlackList.visibility = GONE
        }


        if (!TextUtils.isEmpty(model.callModerUrl)) {
            complainModer.visibility = VISIBLE
        } else {
            complainModer.visibility = GONE
        }
    }

    /**
     * Model-free variant: the same inflation and styling, but no text or visibility is set, so
     * every child keeps the state defined in the layout.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.chat_message_info_view, this, true)
        userLink = findViewById(R.id.user_link)
        userLink.setTextColor(R.color.blue_to_black, true)
        userLink.makeThin()
        userLink.showArrow()

        additionalView = findViewById(R.id.additional)

        writeToUser = findViewById(R.id.write_to)
        writeToUser.setTextColor(R.color.button_view_gray)

        answerPrivate = findViewById(R.id.answer_private)
        answerPrivate.setTextColor(R.color.button_view_gray)

        addToBlackList = findViewById(R.id.add_to_blacklist)
        addToBlackList.setTextColor(R.color.button_view_gray)

        deleteFromBlackList = findViewById(R.id.delete_from_blacklist)
        deleteFromBlackList.setTextColor(R.color.button_view_gray)

        complainModer = findViewById(R.id.complain_moder)
        complainModer.setTextColor(R.color.button_view_gray)

        hideMessage = findViewById(R.id.hide_message)
        hideMessage.setTextColor(R.color.button_view_gray)

        name = ""
        additional = ""
    }
}
