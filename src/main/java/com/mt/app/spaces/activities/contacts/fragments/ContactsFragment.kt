/*
 * Lists a mail folder's dialogs in a RecyclerView whose adapter carries a header with folder tabs
 * and a search line. PagedListController fetches mail/getContacts pages of LIMIT, with List set to
 * the current folder and q added only while searching; each page is filled with ContactModel
 * items. loadData and the adapter's load-more button ask it for the next page. A change of search
 * text and refreshData drop the controller's pages, reload and fetch the tab counters again.
 * ContactsActivity switches folders through updateList and is told when the fragment is destroyed.
 * lastInstance and active expose the latest instance and whether it is resumed.
 */
package com.mt.app.spaces.activities.contacts.fragments

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.controllers.PagedListController
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.mail.ContactModel
import java.lang.ref.WeakReference

/**
 * The mail dialogs of one folder ("list": 0 inbox, then archive, spam, garbage as the server
 * names them in its sections), newest first and a page at a time (mail/getContacts), with the
 * folders as tabs that show their unread counts (mail/getSectionsCounters) and a search line.
 * A tap opens the dialog; in send mode (arguments "send" and its payload, from another app's
 * share) the payload goes along.
 */
class ContactsFragment : RecyclerFragment(), TextWatcher {
    /**
     * Folder number, set through setList. It is sent as List and compared with each tab's id.
     */
    var list = 0
        private set
    /**
     * Row to scroll to once the view is created. 0 leaves the list at the top.
     */
    private var mPosition = 0
    /**
     * Trimmed search text. Empty means no q parameter is sent.
     */
    private var mSearch = ""
    private var mAdapter: ContactsAdapter? = null
    private var mController: PagedListController? = null
    private var mTabs: TabLayout? = null
    private var mSearchView: EditText? = null

    val isSearching: Boolean
        get() = mSearch.isNotEmpty()

    fun setList(list: Int) {
        this.list = list
    }

    fun setPosition(position: Int) {
        mPosition = position
    }

    override fun getEmptyText(): String = SpacesApp.s(R.string.no_contacts)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here and again in onResume, so the instance that was resumed last is the one kept.
        lastInstance = WeakReference(this)
        mAdapter = ContactsAdapter()
        // The first lambda adds List to each request and the second adds q only while searching.
        // The last lambda turns the response's "contacts" array into page items; a missing array
        // gives an empty page.
        mController = PagedListController(mAdapter!!, LIMIT, "api/mail", "getContacts",
            { it.put("List", list) }, { if (mSearch.isNotEmpty()) it.put("q", mSearch) }) { response, _, page ->
            val contacts = response.optJSONArray("contacts")
            for (i in 0 until (contacts?.length() ?: 0)) {
                page.add(ContactModel(contacts!!.getJSONObject(i)))
            }
        }
    }

    /**
     * Returns the adapter built in onCreate, so it must not be called before onCreate.
     */
    override fun createAdapter(): ContactsAdapter = mAdapter!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadData()
        updateCounters()
        // The scroll is asked for right after the first load starts.
        if (mPosition > 0) listView?.scrollToPosition(mPosition)
    }

    override fun loadData() {
        super.loadData()
        mController?.loadData()
    }

    override fun refreshData() {
        // The controller's state is dropped before the base refresh, and the tab counters are
        // fetched again with the list.
        mController?.destroy(true)
        mController?.reset()
        super.refreshData()
        updateCounters()
    }

    override fun onResume() {
        super.onResume()
        // True only between onResume and onPause.
        active = true
        lastInstance = WeakReference(this)
    }

    override fun onPause() {
        super.onPause()
        active = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // The tabs and the search line are the adapter's header, which outlives the view.
        mTabs = null
        // The listener is removed so that edits in the header no longer reach this fragment.
        mSearchView?.removeTextChangedListener(this)
        mSearchView = null
        mController?.destroy()
        mController = null
        (activity as? ContactsActivity)?.fragmentDestroyed(this)
        // Cleared only while it still points here, so a newer instance that is already registered
        // stays.
        if (lastInstance.get() == this) lastInstance = WeakReference(null)
    }

    /**
     * The unread counts of the folders, shown on their tabs.
     */
    fun updateCounters() {
        // Each answer rebuilds all tabs from the server's sections. A failure leaves the tabs as
        // they were.
        ApiQuery.post(ApiQuery.getAction("api/mail"), "getSectionsCounters", ApiParams())
            .onSuccess { _, response ->
                val sections = response.optJSONArray("sections") ?: return@onSuccess
                SpacesApp.runUI {
                    val tabs = mTabs ?: return@runUI
                    // Listeners are removed before the tabs are rebuilt, so selecting the current
                    // folder with addTab does not call updateList; the listener is added again
                    // afterwards.
                    tabs.clearOnTabSelectedListeners()
                    tabs.removeAllTabs()
                    for (i in 0 until sections.length()) {
                        val s = sections.getJSONObject(i)
                        val cnt = s.optInt("cnt", 0)
                        val tab = tabs.newTab()
                        // A title T with cnt 3 shows as "T 3"; with cnt 0 it shows as "T".
                        tab.text = if (cnt > 0) s.optString("title") + " " + cnt else s.optString("title")
                        // The tab id holds the folder number from "list". The tab whose id equals
                        // list is selected.
                        tab.id = s.optInt("list", 0)
                        tabs.addTab(tab, tab.id == list)
                    }
                    tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                        override fun onTabSelected(tab: TabLayout.Tab) {
                            // Only a different folder is passed on to the activity.
                            if (tab.id != list) (activity as? ContactsActivity)?.updateList(tab.id)
                        }

                        override fun onTabUnselected(tab: TabLayout.Tab) {}
                        override fun onTabReselected(tab: TabLayout.Tab) {}
                    })
                }
            }
            .onFailure { _, _ -> }
            .execute()
    }

    fun redraw() {
        mAdapter?.notifyDataSetChanged()
    }

    fun endSearch() {
        mSearchView?.let {
            it.clearFocus()
            Toolkit.hideKeyboard(it)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val text = s?.toString()?.trim() ?: ""
        // The same trimmed text, for example after typing a trailing space, causes no reload.
        if (text == mSearch) return
        mSearch = text
        refreshData()
    }

    private fun openContact(contact: ContactModel) {
        val args = arguments
        // Without an activity, nothing opens.
        val intent = Intent(activity ?: return, MailDialogActivity::class.java)
        intent.putExtra("data", contact)
        intent.putExtra("list", list)
        val send = args?.getString("send")
        // In send mode the payload is copied by its kind, and this screen finishes after the
        // dialog starts.
        if (!TextUtils.isEmpty(send)) {
            intent.putExtra("send", send)
            when (send) {
                "text" -> intent.putExtra("text", args!!.getString("text"))
                "image" -> intent.putExtra("image", args!!.getParcelable<android.os.Parcelable>("image"))
                "images" -> intent.putParcelableArrayListExtra("images", args!!.getParcelableArrayList<android.os.Parcelable>("images"))
            }
            startActivity(intent)
            activity?.finish()
            return
        }
        startActivity(intent)
    }

    inner class ContactsAdapter : BaseRecyclerAdapter<ViewHolder, ContactModel>(ContactModel::class.java, false) {
        init {
            // The header is built in the adapter's init, which runs in onCreate, so mTabs and
            // mSearchView exist before the fragment's view.
            val header = LayoutInflater.from(SpacesApp.context(context)).inflate(R.layout.contacts_header, null, false) as LinearLayout
            mTabs = header.findViewById(R.id.tabs)
            mSearchView = header.findViewById<EditText>(R.id.search).also { it.addTextChangedListener(this@ContactsFragment) }
            addHeader(header)
        }

        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Each holder is an empty frame, and bind replaces its child every time.
            val frame = FrameLayout(parent.context)
            frame.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            return ViewHolder(frame)
        }

        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(get(position))
        }

        /**
         * After the base handling, the controller is asked for the next page.
         */
        override fun loadMoreClicked() {
            super.loadMoreClicked()
            mController?.loadData()
        }
    }

    inner class ViewHolder(private val frame: FrameLayout) : RecyclerView.ViewHolder(frame) {
        fun bind(contact: ContactModel) {
            frame.removeAllViews()
            // When display returns null, the frame stays empty and has no click handler.
            val row = contact.display(frame.context) ?: return
            row.setOnClickListener { openContact(contact) }
            frame.addView(row)
        }
    }

    companion object {
        /**
         * Page size passed to the controller.
         */
        private const val LIMIT = 30

        /**
         * Held weakly, so it does not keep a destroyed fragment alive.
         */
        @JvmStatic
        var lastInstance = WeakReference<ContactsFragment>(null)

        @JvmStatic
        var active = false
    }
}
