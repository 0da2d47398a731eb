/*
 * Lets the user search contacts and browse groups, then open a mail dialog, return one contact, or
 * build a list of recipients for a new talk. NewMessageFragment owns the search text, the list
 * type and a stage value. Its inner UserContactsAdapter owns the selected map and the header rows:
 * search form, talk button, done button, selected-user chips and group header. Every change of
 * query, group or mode follows the same order: destroy the current SearchContactsController, clear
 * the adapter, build a new controller with a fresh InitParam and call loadData. Picks and
 * selection changes go out through OnContactSelected, and onBackPressed walks the stages back
 * toward MAIN.
 */
package com.mt.app.spaces.activities.contacts.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.controllers.ContactsController
import com.mt.app.spaces.controllers.SearchContactsController
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.search_contacts.SearchContactModel
import com.mt.app.spaces.models.search_contacts.SearchEmailModel
import com.mt.app.spaces.models.search_contacts.SearchGroupModel
import com.mt.app.spaces.models.search_contacts.SearchUserModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.AutoCompleteViewWithClearFocus
import com.mt.app.spaces.views.ListLineView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.contacts.HeaderView
import com.mt.app.spaces.views.contacts.SearchEmailView
import com.mt.app.spaces.views.contacts.SearchGroupView
import com.mt.app.spaces.views.contacts.SearchUserView
import com.mt.app.spaces.views.contacts.SelectedContactView
import com.mt.app.spaces.views.search_contacts.SearchContactView

import java.io.Serializable

/**
 * Serves as the TextWatcher and editor-action listener of the search field that the adapter's init
 * builds, so typing and the keyboard search key both land in this fragment.
 */
class NewMessageFragment : RecyclerFragment(), TextWatcher, TextView.OnEditorActionListener {
    private var mAdapter: UserContactsAdapter? = null
    private var mSearchView: AutoCompleteViewWithClearFocus? = null
    private var mContactsController: SearchContactsController? = null
    /**
     * Current query. It is null until the first non-empty edit and is passed to the controllers
     * built for the main and create-talk lists, so leaving a group or switching modes keeps the
     * filter.
     */
    private var mSearchText: String? = null
    /**
     * Read from the "list_type" argument. MAIL lists get the create-talk button; start() passes
     * ACCESS.
     */
    private var listType = SearchContactsController.LIST_TYPE.MAIL
    /**
     * When true, the adapter opens straight into create-talk mode, and back from CREATE_TALK is
     * left to the caller.
     */
    private var isTalkChoose = false
    /**
     * Minimum number of selected users the done button accepts; 0 turns the check off.
     */
    private var minSize = 0

    /**
     * Holds one of the STAGE constants. Each header transition sets it, and only onBackPressed
     * reads it to pick the way back.
     */
    private var currentStage = STAGE.MAIN

    /**
     * Receives final picks and every change of the selected set; start() sets it before the
     * transaction commits.
     */
    private var onContactSelected: OnContactSelected? = null

    fun setOnContactSelected(selector: OnContactSelected?) {
        onContactSelected = selector
    }

    /**
     * Every final pick goes through here: a single user, an access contact, an email or a new
     * multi-recipient contact. Nothing happens when no listener is set.
     */
    fun choose(contact: ContactModel) {
        onContactSelected?.onContactSelected(contact)
    }

    /**
     * Relies on onCreate having built the adapter; called earlier, the null field throws.
     */
    override fun createAdapter(): UserContactsAdapter {
        return mAdapter!!
    }

    override fun getEmptyText(): String {
        return SpacesApp.s(R.string.no_contacts)
    }

    /**
     * Loads through the current controller; the adapter's loadMoreClicked reaches it for the next
     * page.
     */
    override fun loadData() {
        mContactsController!!.loadData()
    }

    /**
     * Reads the arguments and builds the adapter, whose init wires the headers and the search
     * field. Only then are the select flag and pre-selected names applied, because names go
     * through the adapter's chip list. Since this runs after the adapter's init, the argument
     * value replaces any select flag that init set.
     */
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            isTalkChoose = bundle.getBoolean("talk_choose", false)
            listType = bundle.getInt("list_type", SearchContactsController.LIST_TYPE.MAIL)
            minSize = bundle.getInt("min_size", 0)
        }
        mAdapter = UserContactsAdapter(requireActivity(), isTalkChoose)
        val arguments = arguments
        if (arguments != null) {
            mAdapter!!.select = requireArguments()
                    .getBoolean("select", false)
        }
        if (arguments != null) {
            // A single name and a names list may both be given. Each name goes through
            // addUserNameToSelected, so the MAX_TALK_MEMBERS_CNT cap applies to their total.
            if (requireArguments().containsKey("name")) {
                val name = requireArguments()
                        .getString("name", "")
                if (!TextUtils.isEmpty(name))
                    mAdapter!!.addUserNameToSelected(name!!)
            }
            val names = requireArguments()
                    .getStringArrayList("names")
            if (!names.isNullOrEmpty())
                names.forEach { mAdapter!!.addUserNameToSelected(it) }
        }
        // The first controller starts with a null query, so the list opens unfiltered.
        mContactsController = SearchContactsController(mAdapter!!, SearchContactsController.InitParam(mSearchText,
                isTalkChoose, listType)).apply { loadData() }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Skips the reload when both the old query and the new text are empty, so an edit that
        // leaves an empty query empty does not restart loading.
        if (TextUtils.isEmpty(mSearchText) && TextUtils.isEmpty(s)) return
        mSearchText = s.toString()
        // Each keystroke restarts from scratch: the old controller is destroyed before the adapter
        // is cleared, and a new controller loads for the new text.
        mContactsController?.destroy(true)
        mAdapter?.clear(true)
        mContactsController = SearchContactsController(mAdapter!!, SearchContactsController.InitParam(mSearchText,
                isTalkChoose, listType)).apply { loadData() }
    }

    override fun afterTextChanged(s: Editable) {}

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only the keyboard's search action is consumed; returning false leaves other actions to
        // default handling.
        if (actionId != EditorInfo.IME_ACTION_SEARCH) return false
        searchButtonAction(v?.text.toString())
        return true
    }

    /**
     * Shared by the keyboard search key and the search button. Unlike onTextChanged it stores the
     * query without building a controller, then hides the keyboard.
     */
    private fun searchButtonAction(query: String) {
        mSearchView?.clearFocus()
        mSearchText = query
        clear()
        Toolkit.hideKeyboard(mSearchView)
    }

    /**
     * Delegates to the adapter, which removes the chip and refreshes the matching list rows.
     */
    fun cancelUser(userName: String) {
        mAdapter?.cancelUser(userName)
    }

    /**
     * Wraps one SearchContactView; the constructor casts itemView, so only that type may be
     * passed. The bind step replaces the click listener set here for group, user and email items,
     * so a row click reaches openDialog only for items of other types.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, DialogInterface.OnClickListener {
        var view: SearchContactView
        var contact: SearchContactModel? = null

        init {
            val view = itemView as SearchContactView
            view.isClickable = true
            view.isFocusable = false
            view.isFocusableInTouchMode = false
            view.setOnClickListener(this)
            this.view = view
        }

        override fun onClick(v: View) {
            // A row click posts through SpacesApp.runUI, while the dialog-button callback below
            // calls openDialog directly.
            SpacesApp.runUI({ openDialog(contact) })
        }

        override fun onClick(dialog: DialogInterface, which: Int) {
            openDialog(contact)
        }

        private fun openDialog(contactModel: SearchContactModel?) {
            // Needs fragment arguments, or the !! throws. The contact travels under "data". When a
            // "send" argument is set, the matching payload (one image, an image list or text) is
            // copied under its own key and the hosting activity finishes, so the dialog takes this
            // screen's place.
            val arguments = arguments!!
            val intent = Intent(activity, MailDialogActivity::class.java)
            intent.putExtra("data", contactModel)
            val argSend = arguments.getString("send")
            if (!TextUtils.isEmpty(argSend)) {
                intent.putExtra("send", argSend)
                when (argSend) {
                    "image" -> intent.putExtra("image", arguments.getParcelable<Parcelable>("image"))
                    "images" -> intent.putExtra("images", arguments.getParcelableArrayList<Parcelable>("images") as Serializable?)
                    "text" -> intent.putExtra("text", arguments.getString("text"))
                }
                requireActivity().finish()
            }
            // Assigns rather than adds, so this is the only flag on the intent. With it,
            // activities above an existing MailDialogActivity in the task are closed.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

    }

    /**
     * Holds both the search results and the header rows shown above them. Its init builds the
     * headers for the starting mode, and the transition methods below add and remove headers as
     * the stage changes.
     */
    inner class UserContactsAdapter(private val mContext: Context, isTalkChoose: Boolean):
            BaseRecyclerAdapter<ViewHolder, SearchContactModel>(SearchContactModel::class.java,
                    false){

        /**
         * Chip list of selected users. It exists once create-talk mode starts, or from init on
         * (hidden) for non-MAIL lists, and selectedAdd and selectedDelete dereference it.
         */
        private var mUsersList: FlexboxLayout? = null
        private var mSearchLine: ListLineView
        private var mTalkButton: ButtonView? = null
        /**
         * Maps each username to its chip view. The key set is what onUserListChange reports and
         * what the done button sends as receivers. selectedAdd and selectedDelete keep chips and
         * keys in step, and createTalkToMain clears the map directly after removing the whole chip
         * list header.
         */
        lateinit var selected: MutableMap<String, SelectedContactView>
        /**
         * Multi-select mode: user rows show a selection state, clicks toggle membership, and group
         * clicks enter CREATE_TALK_IN_GROUP.
         */
        var select: Boolean = false
        private var mTalkButtonLine: ListLineView? = null
        private var mGroupOperationsLine: ListLineView? = null
        private var mGroupHeaderLine: ListLineView? = null
        private var mCreateTalkButtonLine: ListLineView? = null

        /**
         * Builds a fresh wrapping chip container and appends it as a header; each call replaces
         * the field with a new empty layout.
         */
        private fun addUsersList() {
            mUsersList = FlexboxLayout(activity).apply {
                flexWrap = FlexWrap.WRAP
                background = SpacesApp.d(R.drawable.button_view_state)
                addHeader(this)
            }
        }

        init {
            selected = HashMap()

            // Only MAIL lists get the create-talk button; other list types go straight to a hidden
            // chip list.
            if (listType == SearchContactsController.LIST_TYPE.MAIL) {
                mTalkButton = ButtonView(SpacesApp.context(activity),
                        R.drawable.ic_users,
                        SpacesApp.s(R.string.create_talk)).apply {
                    setTextColor(R.color.button_view)
                }
                mTalkButtonLine = ListLineView(SpacesApp.context(activity))

                // Talk-choose mode starts in CREATE_TALK with the done button and chips already
                // shown, and the talk button is never added to a header.
                if (isTalkChoose) {
                    multiDoneButton(minSize)
                    addUsersList()
                    currentStage = STAGE.CREATE_TALK
                    select = true
                } else {
                    mTalkButtonLine!!.addView(mTalkButton)
                    addHeader(mTalkButtonLine, 0)

                    // Switches to create-talk mode. The talk button row is removed, the done
                    // button and chip list are added, and the list reloads with select set so user
                    // rows render as selectable. firstLoaded is reset and setNoMoreData(false) is
                    // called so the new controller can page from the start.
                    mTalkButton!!.setOnClickListener {
                        removeHeader(mTalkButtonLine)
                        multiDoneButton(minSize)
                        addUsersList()

                        select = true

                        mContactsController?.destroy(true)
                        clear(true)

                        val initParam = SearchContactsController.InitParam(mSearchText,
                                isTalkChoose, listType)
                        initParam.select = true
                        firstLoaded = false
                        // mAdapter is still null while this init runs; it is read only inside the
                        // click, after onCreate has assigned it.
                        mContactsController = SearchContactsController(mAdapter!!, initParam)
                        mAdapter!!.setNoMoreData(false)
                        mContactsController!!.loadData()

                        currentStage = STAGE.CREATE_TALK
                    }
                }
            } else {
                // Non-MAIL lists still need the chip container, because pre-selected names from
                // the arguments go through selectedAdd, which dereferences it; GONE keeps it from
                // showing.
                addUsersList()
                mUsersList!!.visibility = View.GONE
            }

            // Inflated without a parent. The field's text and editor events feed the fragment, and
            // the search button calls the same searchButtonAction as the keyboard key.
            val view = layoutInflater
                    .inflate(R.layout.search_form, null, false)
            val searchView = view.findViewById<AutoCompleteViewWithClearFocus>(
                    R.id.search)
            searchView.background = SpacDrawableUtils.getAroundBackground(R.color.sidebar_bg_search_stroke_light,
                    R.color.colorWhite)
            searchView.setTextColor(SpacesApp.c(R.color.colorBlack))
            searchView.hint = SpacesApp.s(R.string.your_contacts_search)

            searchView.addTextChangedListener(this@NewMessageFragment)
            searchView.setOnEditorActionListener(this@NewMessageFragment)

            mSearchView = searchView

            view.findViewById<AppCompatImageView>(R.id.search_button).setOnClickListener {
                searchButtonAction(mSearchView?.text.toString())
            }

            // Wraps the form with 10dp margins on every side and appends it as a header. Entering
            // a group removes this row, and the exit methods add it back.
            mSearchLine = ListLineView(SpacesApp.context(activity)).apply {
                addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(Toolkit.dpToPx(10), Toolkit.dpToPx(10),
                            Toolkit.dpToPx(10), Toolkit.dpToPx(10))
                })
                addHeader(this)
            }
        }

        /**
         * Stays false until newDataLoaded runs; the talk-button switch resets it to false.
         */
        override val isFirstLoaded: Boolean
            get() = firstLoaded

        private var firstLoaded = false
        /**
         * Item count captured before a load-more and used once as the scroll target; 0 means
         * scroll to the top.
         */
        private var beforeLoadCnt = 0

        /**
         * Scrolls to the position saved by loadMoreClicked, then resets it. Example: with 20 items
         * shown, load more stores 20, and when the new page arrives the list scrolls to position
         * 20, the first new row; the next ordinary load scrolls to 0.
         */
        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)
            listLayoutManager?.scrollToPosition(beforeLoadCnt)
            beforeLoadCnt = 0
            firstLoaded = true
        }

        override fun loadMoreClicked() {
            super.loadMoreClicked()
            // Falls back to -1 when there is no layout manager yet.
            beforeLoadCnt = listLayoutManager?.itemCount ?: -1
            this@NewMessageFragment.loadData()
        }

        // View types: 1 - user, 2 - group, 3 - email
        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Maps the codes from getImplItemViewType; code 0, an unknown model, also gets a
            // SearchGroupView.
            val contactView: SearchContactView = when (viewType) {
                1 -> SearchUserView(mContext)
                2 -> SearchGroupView(mContext)
                3 -> SearchEmailView(mContext)
                else -> SearchGroupView(mContext)
            }
            contactView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            return ViewHolder(contactView)
        }

        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            // The view casts below depend on getImplItemViewType having chosen the matching view
            // class for this position's model.
            holder.contact = get(position)

            if (holder.contact is SearchGroupModel) {
                @Suppress("KotlinConstantConditions")
                val model = holder.contact as SearchGroupModel
                val view = holder.view as SearchGroupView
                view.setModel(model)
                // Entering a group hides the search row, and the stage records whether selection
                // is on. Outside selection the MAIL talk button is hidden too, so the exit methods
                // know which headers to restore.
                view.setOnClickListener {
                    removeHeader(mSearchLine)
                    if (select) {
                        currentStage = STAGE.CREATE_TALK_IN_GROUP
                    } else {
                        currentStage = STAGE.IN_GROUP
                        if (listType == SearchContactsController.LIST_TYPE.MAIL) removeHeader(mTalkButtonLine)
                    }

                    // Group models must have icon and name set; a null throws here.
                    val headerView = HeaderView(requireActivity(), model.icon!!, model.name!!)

                    // The group header row is reused across group clicks and emptied before the
                    // new header goes in.
                    if (mGroupHeaderLine == null) mGroupHeaderLine = ListLineView(SpacesApp.context(activity))
                    else mGroupHeaderLine!!.removeAllViews()
                    mGroupHeaderLine!!.addView(headerView)
                    addHeader(mGroupHeaderLine)

                    if (select) {
                        // A new operations row with add-all and delete-all buttons is built on
                        // each group entry in selection mode; groupToCreateTalk removes the
                        // current one.
                        mGroupOperationsLine = ListLineView(SpacesApp.context(activity))
                        val plus = ButtonView(SpacesApp.context(activity),
                                R.drawable.ic_checkbox_plus,
                                SpacesApp.s(R.string.add_all),
                                true).apply {
                            setTextColor(R.color.selected_cancel)
                            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                                weight = 1F
                            }
                            background = SpacesApp.d(R.drawable.button_view_state_right)
                        }
                        val minus = ButtonView(SpacesApp.context(activity),
                                R.drawable.ic_audioplayer_remove,
                                SpacesApp.s(R.string.delete_all),
                                true).apply {
                            setTextColor(R.color.selected_cancel)
                            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                                weight = 1F
                            }
                        }
                        val opLayout = LinearLayout(activity).apply {
                            orientation = LinearLayout.HORIZONTAL
                            addView(plus)
                            addView(minus)
                        }
                        mGroupOperationsLine!!.addView(opLayout)
                        addHeader(mGroupOperationsLine)

                        plus.setOnClickListener {
                            // Adds every listed user who has no error and is not yet selected,
                            // until the cap is reached, and refreshes each added row. Example:
                            // with 48 selected and 5 eligible users, the first 2 are added and the
                            // rest are skipped without a toast.
                            applyToItems { index, item ->
                                if (item is SearchUserModel) {
                                    if (item.error == null) {
                                        if (!selected.containsKey(item.name!!)) {
                                            if (selected.size < MAX_TALK_MEMBERS_CNT) {
                                                selectedAdd(item.name!!)
                                                notifyContentItemChanged(index)
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        minus.setOnClickListener {
                            // Acts only on listed users that are selected; selectedDelete returns
                            // false for the rest, so their rows are not refreshed.
                            applyToItems { index, item ->
                                if (item is SearchUserModel) {
                                    if (selectedDelete(item.name!!)) {
                                        notifyContentItemChanged(index)
                                    }
                                }
                            }
                        }
                    }

                    // The group's members replace the list. The param is built from the group
                    // model instead of the search text, and it carries select when in selection
                    // mode.
                    mContactsController?.destroy(true)
                    clear(true)
                    val param = SearchContactsController.InitParam(model,
                            isTalkChoose)
                    if (select) param.select = true
                    mContactsController = SearchContactsController(mAdapter!!, param).apply {
                        loadData()
                    }
                }
            } else if (holder.contact is SearchUserModel) {
                val model = holder.contact as SearchUserModel
                val view = holder.view as SearchUserView
                // The row draws its selection state from the select flag and map membership, which
                // is why selection changes call notifyContentItemChanged.
                view.setModel(model, select, selected.containsKey(model.name))
                displayImage(model.avatar, view.getAvatarView())
                view.setOnClickListener {
                    // Rows with a non-empty error ignore clicks.
                    if (TextUtils.isEmpty(model.error)) userOnClick(it as SearchUserView, model)
                }
            } else if (holder.contact is SearchEmailModel) {
                val model = holder.contact as SearchEmailModel
                val view = holder.view as SearchEmailView
                view.setModel(model)
                displayImage(model.avatar, view.getAvatarView())
                view.setOnClickListener { emailOnClick(model) }
            }
        }

        override fun getImplItemViewType(position: Int): Int {
            // Codes: 1 user, 2 group, 3 email, 0 anything else.
            val item = get(position)

            return when (item) {
                is SearchGroupModel -> 2
                is SearchUserModel -> 1
                is SearchEmailModel -> 3
                else -> 0
            }
        }

        override fun onItemRemove() {

        }

        private fun userOnClick(view: SearchUserView, user: SearchUserModel) {
            // Picks one of four outcomes in order. A user with an error opens their site page.
            // Selection mode toggles the user and refuses additions past MAX_TALK_MEMBERS_CNT with
            // a toast. ACCESS lists return a bare ContactModel holding only the name. Otherwise
            // ContactsController resolves the contact by name, and the result goes to choose.
            if (user.error != null) MainActivity.redirectOnClick(null,
                    InfoModel.instance.getMySiteUrl(user.name))
            else if (select) {
                // The view's selected state decides the direction, so it has to match the map;
                // bind keeps them matched by passing map membership to setModel.
                if (view.isSelected) {
                    view.onSelectCancel()
                    selectedDelete(user.name!!)
                } else {
                    if (selected.size < MAX_TALK_MEMBERS_CNT) {
                        view.onSelect()
                        selectedAdd(user.name!!)
                    } else {
                        SpacesApp.instance.showToast(SpacesApp.s(R.string.talk_max_users_cnt), Toast.LENGTH_SHORT)
                    }
                }
            } else if (listType == SearchContactsController.LIST_TYPE.ACCESS) {
                SpacesApp.runUI {
                    val contact = ContactModel()
                    contact.name = user.name
                    choose(contact)
                }
            } else ContactsController.findContact(requireContext(), user.name!!, isTalkChoose) { contact ->
                choose(contact)
            }
        }

        private fun emailOnClick(email: SearchEmailModel) {
            // Looks up the address with the mail API's findContact call and a List value of 0; the
            // progress dialog is hidden on both outcomes.
            val data = ApiParams()
            data.put("text_addr", email.textAddr!!)
            data.put("List", 0)
            Toolkit.showProgressDialog(R.string.searching_contact,
                    SpacesApp.context(activity))
            ApiQuery.post(ApiQuery.getAction("api/mail"), "findContact", data)
                    .onSuccess { _, response ->
                        Toolkit.hideProgressDialog()
                        choose(ContactModel(response.getJSONObject("contact")))
                    }
                    .onFailure { _, _ ->
                        // No such contact yet: start a new one with the entered address
                        Toolkit.hideProgressDialog()
                        val contact = ContactModel()
                        contact.name = email.textAddr
                        choose(contact)
                    }
                    .execute()
        }

        /**
         * Inserts the done row at index 0. With minSize 0 there is no minimum; otherwise too few
         * selected users gives a toast. Example: minSize 2 with one chip gives the toast, while
         * two chips send a new ContactModel whose receivers are the selected usernames. Exceptions
         * from building the model or from the listener are swallowed.
         */
        private fun multiDoneButton(minSize: Int = 0) {
            mCreateTalkButtonLine = ListLineView(SpacesApp.context(activity)).apply {
                addView(ButtonView(SpacesApp.context(activity),
                        R.drawable.ic_checkbox_checked,
                        SpacesApp.s(R.string.done), true).apply {
                    setTextColor(R.color.button_view)
                    setOnClickListener {
                        if (minSize != 0 && selected.size < minSize) {
                            SpacesApp.instance.showToast(SpacesApp.s(R.string.talk_min_users_cnt), Toast.LENGTH_SHORT)
                        } else {
                            try {
                                choose(ContactModel()
                                        .setNew(true).apply { receivers = selected.keys })
                            } catch (ignored: Exception) {
                            }
                        }
                    }
                })
                addHeader(this, 0)
            }
        }

        /**
         * Cap check for names supplied from outside; once 50 are selected, the name is dropped
         * with a toast.
         */
        fun addUserNameToSelected(name: String) {
            if (selected.size < MAX_TALK_MEMBERS_CNT) selectedAdd(name)
            else SpacesApp.instance.showToast(SpacesApp.s(R.string.talk_max_users_cnt), Toast.LENGTH_SHORT)
        }

        /**
         * Refreshes only the rows of the cancelled user so their selection state redraws; nothing
         * changes when the name was not selected.
         */
        fun cancelUser(userName: String) {
            if (selectedDelete(userName)) {
                applyToItems { index, item ->
                    if (item is SearchUserModel) {
                        if (item.name == userName) {
                            notifyContentItemChanged(index)
                        }
                    }
                }
            }
        }

        fun selectedAdd(username: String) {
            // The chip's cancel button routes back through cancelUser, so removing a chip also
            // refreshes the matching list row.
            val view = SelectedContactView(activity, username)
            mUsersList!!.addView(view)

            // Padding goes on with the first chip, tested before the insert, and selectedDelete
            // takes it off with the last.
            if (selected.isEmpty()) mUsersList!!.setPadding(Toolkit.dpToPx(6),
                    Toolkit.dpToPx(6), Toolkit.dpToPx(6), 0)
            selected[username] = view
            view.cancelButton.setOnClickListener { cancelUser(username) }

            onContactSelected?.onUserListChange(selected.keys)
        }

        fun selectedDelete(username: String): Boolean {
            // Returns false and changes nothing for names not in the map.
            val view = selected[username] ?: return false

            mUsersList!!.removeView(view)
            selected.remove(username)

            if (selected.isEmpty()) mUsersList!!.setPadding(0, 0, 0, 0)

            onContactSelected?.onUserListChange(selected.keys)

            return true
        }

        /**
         * Back from a plain group view: restores the headers that entering the group removed, then
         * reloads the main list with the current query.
         */
        fun groupToMain() {
            removeHeader(mGroupHeaderLine)

            if (listType == SearchContactsController.LIST_TYPE.MAIL) {
                addHeader(mTalkButtonLine)
            }
            addHeader(mSearchLine)

            mContactsController?.destroy(true)
            clear(true)

            mContactsController = SearchContactsController(mAdapter!!, SearchContactsController.InitParam(mSearchText,
                    isTalkChoose, listType)).apply { loadData() }

            currentStage = STAGE.MAIN
        }

        /**
         * Back from a group while selecting: drops the group header and operations rows, puts the
         * search row back at index 2, and reloads the main list with select kept on, so users
         * picked inside the group stay selected.
         */
        fun groupToCreateTalk() {
            removeHeader(mGroupHeaderLine)
            removeHeader(mGroupOperationsLine)
            addHeader(mSearchLine, 2)

            mContactsController?.destroy(true)
            clear(true)

            val param = SearchContactsController.InitParam(mSearchText,
                    isTalkChoose, listType)
            param.select = true
            mContactsController = SearchContactsController(mAdapter!!, param).apply {
                loadData()
            }

            currentStage = STAGE.CREATE_TALK
        }

        /**
         * Removes the done button and the chip list and turns multi-select off. The selected map
         * is cleared here too.
         */
        fun createTalkToMain() {
            // Listeners are told the selection is now empty, MAIL lists get the talk button back
            // at index 0, and setNoMoreData(false) is called before loading so paging restarts.
            removeHeader(mCreateTalkButtonLine)
            removeHeader(mUsersList)
            selected.clear()
            onContactSelected?.onUserListChange(selected.keys)
            if (listType == SearchContactsController.LIST_TYPE.MAIL) addHeader(mTalkButtonLine, 0)

            select = false

            mContactsController?.destroy(true)
            clear(true)

            mContactsController = SearchContactsController(mAdapter!!, SearchContactsController.InitParam(mSearchText,
                    isTalkChoose, listType))
            setNoMoreData(false)
            mContactsController!!.loadData()

            currentStage = STAGE.MAIN
        }
    }

    /**
     * Returns true when it handled back by moving one stage out. It returns false so the host
     * handles back at MAIN, and at CREATE_TALK in talk-choose mode, because that is the starting
     * stage there.
     */
    fun onBackPressed(): Boolean {
        when (currentStage) {
            STAGE.MAIN -> return false
            STAGE.IN_GROUP -> mAdapter!!.groupToMain()
            STAGE.CREATE_TALK -> {
                if (isTalkChoose) return false
                else mAdapter!!.createTalkToMain()
            }
            STAGE.CREATE_TALK_IN_GROUP -> mAdapter!!.groupToCreateTalk()
        }

        return true
    }

    /**
     * Plain Int constants, so currentStage compares directly in when.
     */
    object STAGE {
        const val MAIN = 1
        const val IN_GROUP = 2
        const val CREATE_TALK = 3
        const val CREATE_TALK_IN_GROUP = 4
    }

    /**
     * onContactSelected receives final picks; onUserListChange gets the current username set after
     * every add, delete and clear.
     */
    interface OnContactSelected {
        fun onContactSelected(contact: ContactModel)

        fun onUserListChange(usernames: Set<String>)
    }

    companion object {
        /**
         * Upper bound on selected users; each caller of selectedAdd checks it first.
         */
        const val MAX_TALK_MEMBERS_CNT = 50
        private const val FRAGMENT_TAG = "list"

        /**
         * Builds the fragment for an ACCESS list with the given multi-select flag and pre-selected
         * receivers, and attaches the selector directly. It then replaces the container's content
         * under the "list" tag with a back-stack entry. As an ACCESS list, the receivers become
         * hidden chips, and when multiselect is off a user click returns a bare ContactModel.
         */
        fun start(manager: FragmentManager, id: Int, receivers: ArrayList<String>,
                  multiselect: Boolean = false, selector: OnContactSelected): NewMessageFragment {
            val f = NewMessageFragment()
            val args = Bundle()
            args.putInt("list_type", SearchContactsController.LIST_TYPE.ACCESS)
            args.putBoolean("select", multiselect)
            args.putStringArrayList("names", receivers)
            f.arguments = args
            f.onContactSelected = selector

            manager.beginTransaction().replace(id, f, FRAGMENT_TAG).addToBackStack(null).commit()

            return f
        }
    }
}
