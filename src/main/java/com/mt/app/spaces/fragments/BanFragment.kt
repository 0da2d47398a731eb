/*
 * Shows a dialog for blacklisting a user over one message. setupAndShow first posts the user,
 * object type and object id to the blacklist API's "objectMessage" action. On success it packs
 * those values and the server's "message" text into arguments and shows the fragment.
 * onCreateDialog reads the arguments, builds the duration adapter and inflates the form. The add
 * button's send passes the comment, the chosen duration key and the complaint checkbox to
 * BlackListController, and the dialog is dismissed in its callback. The shared alreadyTryShow flag
 * stops overlapping requests and is cleared on failure, when the dialog cannot be shown, or in
 * onDestroyView.
 */
package com.mt.app.spaces.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.snackbar.Snackbar
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.BlackListController
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.chat.ChatMessageModel
import com.mt.app.spaces.models.mail.MessageModel
import com.mt.app.spaces.views.author.AuthorUserView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.RightRadioButton
import com.mt.app.spaces.views.base.UpdateDrawableTextView
import org.json.JSONObject

class BanFragment : DialogFragment() {
    private var mSendComp: AppCompatCheckBox? = null
    private var mUserComment: EditText? = null
    private var mTimeValue: Spinner? = null
    /**
     * Server-supplied text describing the offending message, read from the "text" argument and
     * rendered through Toolkit.prepareTextForView.
     */
    private var mViolation: CharSequence? = null
    private var mUserModel: AuthorUserModel? = null
    private var mObjectType = 0
    private var mObjectId = 0
    private var mAdapter: TimeAdapter? = null
    /**
     * Maps the object type to a section label; any type other than the three message types gets an
     * empty label.
     */
    private fun getSectionTitle(id: Int): String {
        // 19 - mail, 20 - chat, 80 - talk
        return when (id) {
            ObjectConst.TYPE.MAIL_MSG -> SpacesApp.s(R.string.mail)
            ObjectConst.TYPE.CHAT_MSG -> SpacesApp.s(R.string.chat)
            ObjectConst.TYPE.MAIL_TALK_MSG -> SpacesApp.s(R.string.talk)
            else -> ""
        }
    }

    private fun send() {
        // These views are nulled in onDestroyView, so a click arriving after the view is gone does
        // nothing.
        if (mTimeValue == null || mSendComp == null || mUserComment == null) {
            return
        }
        // The duration sent is the key of the selected Entry: picking "6 hours" sends 6, and
        // "forever" sends 0. The trailing lambda dismisses the dialog once the controller calls
        // back.
        BlackListController.add(
                SpacesApp.context(activity),
                mObjectType,
                mObjectId,
                mUserComment!!.text.toString(),
                mUserModel!!.name!!,
                (mTimeValue!!.selectedItem as Entry).key,
                mSendComp!!.isChecked
        ) { dismiss() }
    }

    /**
     * Reads mObjectType, mViolation, mAdapter and mUserModel, so onCreateDialog must fill them
     * before calling this.
     */
    fun createView(inflater: LayoutInflater): View {
        val view = inflater.inflate(R.layout.ban_fragment, null, false)
        view.findViewById<TextView>(R.id.user_title).text = getString(R.string.inhabitant) + ":"
        view.findViewById<TextView>(R.id.section_title).text = getString(R.string.section) + ":"
        view.findViewById<TextView>(R.id.violation_title).text = getString(R.string.foul) + ":"
        view.findViewById<TextView>(R.id.time_title).text = getString(R.string.time) + ":"
        view.findViewById<TextView>(R.id.section_value).text = getSectionTitle(mObjectType)
        val violationView = view.findViewById<UpdateDrawableTextView>(R.id.violation)
        violationView.text = Toolkit.prepareTextForView(mViolation.toString(), violationView)
        mTimeValue = view.findViewById<Spinner>(R.id.time_value)
        mTimeValue?.adapter = mAdapter
        val userWidget = view.findViewById<AuthorUserView>(R.id.user_widget)
        userWidget.setModel(mUserModel!!)
        mUserComment = view.findViewById<EditText>(R.id.comment_value)
        mSendComp = view.findViewById<AppCompatCheckBox>(R.id.send_complaint_to_admin)
        mSendComp?.let {
            it.setTextColor(requireNotNull(ContextCompat.getColorStateList(SpacesApp.instance, R.color.blacklist_checkbox)))
            // Sizes the checkbox's left compound drawable to a 16dp square; setCompoundDrawables
            // then uses these bounds as given rather than the drawable's intrinsic size.
            val drawable = it.compoundDrawables[0]
            drawable.setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
            it.setCompoundDrawables(drawable, null, null, null)
        }
        val add = view.findViewById<ButtonView>(R.id.add)
        add.setTextColor(R.color.button_view)
        add.setOnClickListener { send() }
        val cancel = view.findViewById<ButtonView>(R.id.cancel)
        cancel.setTextColor(R.color.button_view_gray)
        cancel.setOnClickListener { dismiss() }
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)
        val args = arguments
        if (args != null) {
            // A missing "id" or "type" key yields -1.
            mObjectId = requireArguments().getInt("id", -1)
            mObjectType = requireArguments().getInt("type", -1)
            mUserModel = requireArguments().getParcelable("user")
            mViolation = requireArguments().getCharSequence("text")
        }
        // Created before createView, which attaches it to the spinner.
        mAdapter = TimeAdapter(requireActivity())
        val b = AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
        val inflater = layoutInflater
        return b
                .setView(createView(inflater))
                .setTitle(R.string.black_list)
                .create()
    }

    /**
     * Releases the view references used by send and resets alreadyTryShow so a later setupAndShow
     * call can start a new request.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mTimeValue = null
        mSendComp = null
        mUserComment = null
        alreadyTryShow = false
    }

    /**
     * Key is the ban length in hours, with 0 meaning forever; val is the label shown in the
     * spinner.
     */
    class Entry(var key: Int, var `val`: String)

    private inner class TimeAdapter(private val mContext: Context) : BaseAdapter() {
        private val mEntries: ArrayList<Entry>
        override fun getCount(): Int {
            return mEntries.size
        }

        override fun getItem(position: Int): Entry {
            return mEntries[position]
        }

        /**
         * Every row reports id 0, so code reading the selection must use selectedItem rather than
         * item ids, as send does.
         */
        override fun getItemId(position: Int): Long {
            return 0
        }

        /**
         * Reuses the recycled TextView when one is passed in; only a freshly inflated row gets the
         * link colour set, and the label is set in both cases.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val item = getItem(position)
            var text = convertView as TextView?
            if (convertView == null) {
                text = LayoutInflater.from(mContext).inflate(R.layout.chat_ban_list_spinner_item, parent, false) as TextView
                text.setTextColor(SpacesApp.c(R.color.link))
            }
            text!!.text = item.`val`
            convertView = text
            return convertView
        }

        /**
         * Builds a new RightRadioButton for each dropdown row without recycling. The row is
         * checked when its key equals the key of the spinner's current selection, so the open list
         * marks the chosen duration.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)
            val cur = mTimeValue?.selectedItem
            val radioButton = RightRadioButton(mContext, item.key, null, item.`val`)
            radioButton.setUnFocused()
            var selected = false
            if (cur is Entry) selected = item.key == cur.key
            if (selected) radioButton.isChecked = true
            radioButton.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return radioButton
        }

        /**
         * Five fixed durations in display order: 1, 6, 24 and 120 hours, then forever. The spinner
         * starts on the first entry.
         */
        init {
            mEntries = ArrayList()
            mEntries.add(Entry(1, "1 " + SpacesApp.s(R.string.hour_l)))
            mEntries.add(Entry(6, "6 " + SpacesApp.s(R.string.hour_l)))
            mEntries.add(Entry(24, "24 " + SpacesApp.s(R.string.hour_l)))
            mEntries.add(Entry(120, "120 " + SpacesApp.s(R.string.hour_l)))
            mEntries.add(Entry(0, SpacesApp.s(R.string.forever)))
        }
    }

    companion object {
        /**
         * Lives in the companion object, so it is shared by every instance. It is set before the
         * API request is sent, so repeated taps cannot start a second query while one is pending
         * or a dialog is open.
         */
        var alreadyTryShow = false

        fun setupAndShow(activity: AppActivity, objectType: Int, objectId: Int, userModel: AuthorUserModel) {
            if (BanFragment.alreadyTryShow) return
            alreadyTryShow = true
            val params = ApiParams()
            params.put("user", userModel.name!!)
            params.put("Ot", objectType)
            params.put("Oid", objectId)
            params.put("CK", SpacesApp.instance.ck)
            // On success the fragment is built only after the server returns the violation text.
            // On failure the server's "error" string, if a response body came back, is shown in a
            // snackbar on the calling activity.
            ApiQuery.post(ApiQuery.getAction("api/blacklist"), "objectMessage", params)
                    .onSuccess { _: Int, response: JSONObject ->
                        val ban = BanFragment()
                        val args = Bundle()
                        args.putInt("id", objectId)
                        args.putInt("type", objectType)
                        args.putParcelable("user", userModel)
                        args.putCharSequence("text", response.getString("message"))
                        ban.arguments = args
                        // Uses whichever activity is current when the response arrives, which may
                        // differ from the activity passed in.
                        val fm = SpacesApp.instance.currentActivity?.supportFragmentManager
                        // Showing a fragment after state is saved throws IllegalStateException, so
                        // in that case, or with no activity, the dialog is skipped and the flag is
                        // reset to allow a retry.
                        if (fm == null || fm.isStateSaved) {
                            alreadyTryShow = false
                        } else {
                            ban.show(fm, BanFragment::class.java.name)
                        }
                    }
                    .onFailure { _: Int, response: JSONObject? ->
                        if (response != null) activity.showSnackBar(response.getString("error"), Snackbar.LENGTH_LONG)
                        // Reset so the user can try again after a failed request.
                        alreadyTryShow = false
                    }
                    .execute()
        }

        fun setupAndShow(activity: AppActivity, message: MessageModel, userModel: AuthorUserModel) {
            // Mail messages whose author is a talk use MAIL_TALK_MSG, other mail uses MAIL_MSG,
            // and the message's outerId is the object id.
            setupAndShow(activity, if (message.author!!.isTalk) ObjectConst.TYPE.MAIL_TALK_MSG else ObjectConst.TYPE.MAIL_MSG, message.outerId, userModel)
        }

        fun setupAndShow(activity: AppActivity, chatMessage: ChatMessageModel) {
            // For chat, the user to ban is taken from the message's own author.
            setupAndShow(activity, ObjectConst.TYPE.CHAT_MSG, chatMessage.outerId, chatMessage.author())
        }
    }
}
