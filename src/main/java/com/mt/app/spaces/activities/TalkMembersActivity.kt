/*
 * Pages through a talk's member list. load(reset) posts mail/getTalkMembers with offset O and page
 * size L, builds the TalkMemberModel rows on the request's callback and adds their views on the UI
 * thread, so mLoaded grows until it reaches the server's count. mLoading allows one request at a
 * time, so a refresh or "load more" tap during a load is dropped. Member views report back through
 * StateListener: the matching row is hidden or shown by outerId instead of reloading the list, and
 * a final removal also fetches the toolbar subtitle again.
 */
package com.mt.app.spaces.activities

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.mail_dialog.utils.DialogToolbarUpdater
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.mail.TalkMemberModel
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.mail.TalkMemberView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection

/**
 * All members of a talk ("contact" extra, from the talk settings), a page at a time
 * (mail/getTalkMembers). Each member row can open the member's page and, for who may, remove the
 * member from the talk. Pull-to-refresh loads the list again; back returns to the talk settings.
 */
class TalkMembersActivity : AppActivity(), TalkMemberView.StateListener {
    /**
     * Read from the intent in onCreate. When it is null, onCreate finishes, and load and the
     * subtitle calls return early.
     */
    private var contactModel: ContactModel? = null
    private var toolbarUpdater: DialogToolbarUpdater? = null
    private var mRefresh: SwipyRefreshLayout? = null
    private var mMembers: LinearLayout? = null
    private var mMore: ButtonView? = null
    /**
     * True from the moment a request is sent until its success or failure handler runs on the UI
     * thread; a load call in between returns without sending anything.
     */
    private var mLoading = false
    /**
     * Rows added since the last reset. It is the offset of the next "load more" page.
     */
    private var mLoaded = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        noExtendedPlayer(true)
        isNeedSideMenu = false
        super.onCreate(savedInstanceState)
        // When finishIfGuest returns true, nothing else is set up.
        if (finishIfGuest()) return

        setContentView(R.layout.activity_talk_members)
        isTop = false

        contactModel = intent.getParcelableExtra("contact") as ContactModel?
        val contact = contactModel
        if (contact == null) {
            finish()
            return
        }

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        // Color.parseColor throws on a string it cannot parse, so this expects the counter model
        // to hold a valid color.
        toolbar.background = ColorDrawable(Color.parseColor(SpacesApp.getInstance().topPanelCounterModel.color))
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.navigationContentDescription = SpacesApp.s(R.string.back)
        toolbar.findViewById<ImageButton>(R.id.menu_button).visibility = View.GONE
        toolbarUpdater = DialogToolbarUpdater(toolbar, contact)

        // Only a pull from the top refreshes. Paging is done by the mMore button instead.
        mRefresh = findViewById<SwipyRefreshLayout>(R.id.membersRefresh).also {
            it.direction = SwipyRefreshLayoutDirection.TOP
            it.setOnRefreshListener { _ -> load(true) }
        }

        val members = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        mMembers = members
        // Hidden until an answer shows that more members exist than are loaded.
        mMore = ButtonView(this, null, SpacesApp.s(R.string.load_more), true).also {
            it.setTextColor(R.color.button_view)
            it.visibility = View.GONE
            it.setOnClickListener { load(false) }
        }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(members)
            addView(mMore)
        }
        // The rows and the button share one scroll view, so the button comes after the last row.
        val scroll = NestedScrollView(this).apply { addView(column) }
        findViewById<FrameLayout>(R.id.list).addView(scroll, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        load(true)
    }

    /**
     * With reset true, offset 0 is sent, and the rows are cleared only when the answer arrives.
     * With reset false, it continues at mLoaded. Example: after two pages of 30, mLoaded is 60, so
     * the next tap sends O=60 and L=30.
     */
    private fun load(reset: Boolean) {
        val contact = contactModel ?: return
        if (mLoading) return
        mLoading = true
        val offset = if (reset) 0 else mLoaded
        val params = ApiParams()
        params.put("Contact", contact.outerId)
        params.put("O", offset)
        params.put("L", LIMIT)
        ApiQuery.post(ApiQuery.getAction("api/mail"), "getTalkMembers", params)
            .onSuccess { _, response ->
                val list = response.optJSONArray("members")
                val models = ArrayList<TalkMemberModel>()
                for (i in 0 until (list?.length() ?: 0)) {
                    models.add(TalkMemberModel().apply {
                        setAttributes(list!!.getJSONObject(i))
                        contactId = contact.outerId
                    })
                }
                // Without "count", total becomes offset plus this page's size, which hides the
                // button after the page. Example: O=30 and 12 members give a total of 42; mLoaded
                // becomes 42, and the button is hidden.
                val total = response.optInt("count", offset + models.size)
                SpacesApp.runUI {
                    mLoading = false
                    mRefresh?.isRefreshing = false
                    // After onDestroy the views are null, so the answer is dropped, but mLoading
                    // has already been cleared.
                    val layout = mMembers ?: return@runUI
                    if (reset) {
                        layout.removeAllViews()
                        mLoaded = 0
                    }
                    for (m in models) {
                        val view = m.display(this) as TalkMemberView
                        view.setStateListener(this)
                        layout.addView(view)
                    }
                    mLoaded += models.size
                    // The button shows only while fewer rows than total are loaded and this page
                    // was not empty. An empty page hides it even if "count" claims more.
                    mMore?.visibility = if (mLoaded < total && models.isNotEmpty()) View.VISIBLE else View.GONE
                }
            }
            .onFailure { _, response ->
                SpacesApp.runUI {
                    mLoading = false
                    mRefresh?.isRefreshing = false
                    // A null response means there was no server answer, and no toast is shown.
                    if (response != null) SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
                }
            }
            .execute()
    }

    /**
     * Every row whose currentModelId equals the model's outerId is switched. The row stays in the
     * layout, so mLoaded still counts it.
     */
    private fun setMemberVisible(model: TalkMemberModel, visible: Boolean) {
        val layout = mMembers ?: return
        for (i in 0 until layout.childCount) {
            val v = layout.getChildAt(i)
            if (v is TalkMemberView && v.currentModelId == model.outerId) {
                SpacesApp.runUI { v.visibility = if (visible) View.VISIBLE else View.GONE }
            }
        }
    }

    /** A failed removal shows the member again. */
    override fun onMemberAdd(model: TalkMemberModel) = setMemberVisible(model, true)

    /**
     * The row is only hidden, so onMemberAdd can bring it back.
     */
    override fun onMemberDelete(model: TalkMemberModel) = setMemberVisible(model, false)

    /** The member is gone for good: the talk line (members count) is fetched again. */
    override fun onMemberFullDelete(model: TalkMemberModel) {
        setMemberVisible(model, false)
        contactModel?.loadSubtitle {
            SpacesApp.runUI { toolbarUpdater?.updateTalkSubtitle() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onCreate.
        contactModel?.loadSubtitle {
            SpacesApp.runUI { toolbarUpdater?.updateTalkSubtitle() }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Nulling the views makes late request answers skip their UI work.
        toolbarUpdater?.onDestroy()
        toolbarUpdater = null
        mMembers = null
        mMore = null
        mRefresh = null
    }

    companion object {
        /**
         * Page size, sent as L.
         */
        private const val LIMIT = 30
    }
}
