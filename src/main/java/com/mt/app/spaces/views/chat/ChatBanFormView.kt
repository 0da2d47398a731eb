/*
 * Shows a form for banning a chat user. setModel fills a reason group, a ban-time spinner and
 * optional file and comment checkboxes, and stores the room, user and message ids. The ban button
 * reads the current selections and sends them to ChatController.banUser. setModel has to run
 * before the button is pressed, because the listener relies on the spinner adapter, the reason
 * view and the ids that only setModel supplies.
 */
package com.mt.app.spaces.views.chat

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.get
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.controllers.ChatController
import com.mt.app.spaces.models.RadioGroupModel
import com.mt.app.spaces.models.chat.ChatBanFormModel
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.RadioGroupView
import com.mt.app.spaces.views.base.RightRadioButton

class ChatBanFormView(context: Context) : LinearLayout(context) {
    private val reasonsContainer: LinearLayout
    private val timeView: Spinner
    private val commentView: EditText
    private val additionalContainer: LinearLayout
    private val fileBlock: RightRadioButton
    private val commBlock: RightRadioButton
    private val banButton: ButtonView
    /**
     * The ids stay 0 until setModel copies them from the model.
     */
    private var roomId = 0
    private var userId = 0
    private var msgId = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.chat_ban_form, this, true)
        reasonsContainer = findViewById(R.id.reasons)
        timeView = findViewById(R.id.time)
        // The dropdown is as wide as the screen in pixels.
        timeView.dropDownWidth = SpacesApp.getInstance().resources.displayMetrics.widthPixels
        commentView = findViewById(R.id.comment)
        additionalContainer = findViewById(R.id.additional_container)
        fileBlock = findViewById(R.id.file_block)
        fileBlock.squaredCheckBox()
        fileBlock.background = SpacesApp.d(R.drawable.button_view_state_transparent)
        commBlock = findViewById(R.id.comm_block)
        commBlock.squaredCheckBox()
        commBlock.background = SpacesApp.d(R.drawable.button_view_state_transparent)
        banButton = findViewById(R.id.ban)
        banButton.setTextColor(R.color.button_view)
        banButton.background = SpacesApp.d(R.drawable.button_view_state_up)
        banButton.setOnClickListener { v: View ->
            val context = v.context
            // The cast requires an adapter with at least one entry; with none, selectedItem is
            // null and the cast throws.
            val time = (timeView.selectedItem as Entry).value
            // The first child is the view built by banReasons.display; if it is not a
            // RadioGroupView, the reason sent is 0.
            val reasonView = reasonsContainer[0] as? RadioGroupView
            val reason = reasonView?.currentValue ?: 0
            val comment = commentView.text.toString()
            ChatController.banUser(context, roomId, userId, msgId, time,
                reason, comment, fileBlock.isChecked, commBlock.isChecked)
        }
    }

    fun setModel(model: ChatBanFormModel) {
        reasonsContainer.removeAllViews()
        // banReasons and banTime are asserted non-null, so a model lacking either throws here.
        val reasonsView = model.banReasons!!.display(context)
        reasonsContainer.addView(reasonsView)
        val adapter = TimeAdapter(context, model.banTime!!)
        timeView.adapter = adapter
        roomId = model.roomId
        userId = model.userId
        msgId = model.msgId
        // The whole extra block is hidden only when both options are absent; otherwise each
        // checkbox shows only if its model part exists.
        if (model.fileBlock == null && model.commBlock == null) {
            additionalContainer.visibility = View.GONE
        } else {
            additionalContainer.visibility = View.VISIBLE
            if (model.fileBlock != null) {
                fileBlock.visibility = View.VISIBLE
            } else {
                fileBlock.visibility = View.GONE
            }
            if (model.commBlock != null) {
                commBlock.visibility = View.VISIBLE
            } else {
                commBlock.visibility = View.GONE
            }
        }
    }

    /**
     * Copies the ban-time items into a list of Entry objects once, when it is built. It renders
     * the closed spinner as a recycled TextView and each dropdown row as a new RightRadioButton. A
     * row is checked when its value equals the spinner's current selection. getItemId returns 0
     * for every position.
     */
    private inner class TimeAdapter(private val mContext: Context, banTimeModel: RadioGroupModel) : BaseAdapter() {
        private val mEntries = ArrayList<Entry>()

        override fun getCount(): Int {
            return mEntries.size
        }

        override fun getItem(position: Int): Entry {
            return mEntries[position]
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val entry = getItem(position)
            // A recycled row is reused as a TextView and only its text is replaced.
            var view: TextView? = convertView as TextView?
            if (view == null) {
                view = LayoutInflater.from(mContext)
                    .inflate(R.layout.chat_ban_list_spinner_item, parent, false) as TextView
            }
            view.text = entry.title
            return view
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val entry = getItem(position)
            // Dropdown rows are created fresh on every call rather than recycled from convertView.
            val button = RightRadioButton(mContext, entry.value, null, entry.title)
            button.setUnFocused()
            val selected = timeView.selectedItem as? Entry
            if (selected != null) {
                if (entry.value == selected.value) {
                    button.isChecked = true
                }
            }
            button.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            return button
        }

        /**
         * This runs after mEntries is initialized, because Kotlin runs property initializers and
         * init blocks in declaration order.
         */
        init {
            for (item in banTimeModel.items) {
                mEntries.add(Entry(item.value, item.getTitle()))
            }
        }
    }

    /**
     * Pairs the value sent to banUser with the title shown to the user.
     */
    class Entry(var value: Int, var title: String)
}
