/*
 * Shows a talk's members or, when started with add_talker, a contact picker for adding members,
 * under a toolbar coloured from the top panel model and titled with the ContactModel passed in the
 * intent. The picker sends the chosen receivers to the addTalkMembers API and closes on success.
 * The members view uses TalkControlFragment with the shared refresh view. On back, the picker may
 * handle the press first; otherwise the user returns to MailDialogActivity for the same contact.
 * DialogToolbarUpdater is created in onCreate, refreshed in onResume and released in onDestroy.
 */
package com.mt.app.spaces.activities

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.contacts.fragments.NewMessageFragment
import com.mt.app.spaces.activities.mail_dialog.fragments.TalkControlFragment
import com.mt.app.spaces.activities.mail_dialog.utils.DialogToolbarUpdater
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.mail.ContactModel
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection
import java.lang.ref.WeakReference

class TalkControlActivity : AppActivity() {

    var mSwipeRefreshLayout: SwipyRefreshLayout? = null
    var toolbarUpdater: DialogToolbarUpdater? = null
    private var contactModel: ContactModel? = null

    /**
     * Set only in picker mode; onBackPressed uses it to tell the two modes apart. Being weak, it
     * does not keep the fragment alive.
     */
    private var mNewMessageFragmentRef =
        WeakReference<NewMessageFragment>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        noExtendedPlayer(true)
        super.onCreate(savedInstanceState)
        if (finishIfGuest()) {
            return
        }

        setContentView(R.layout.activity_talk_members)
        isTop = false

        contactModel = intent.getParcelableExtra("contact") as ContactModel?

        if (contactModel == null) {
            finish()
            return
        }

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        // Color.parseColor throws IllegalArgumentException if the stored color string cannot be
        // parsed.
        val topColor =
            Color.parseColor(SpacesApp.getInstance().topPanelCounterModel.color)
        toolbar.background = ColorDrawable(topColor)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.navigationContentDescription = SpacesApp.s(R.string.back)


        toolbar.findViewById<ImageButton>(R.id.menu_button).visibility = View.GONE


        toolbarUpdater = DialogToolbarUpdater(toolbar, contactModel!!)
        val title: TextView = toolbarUpdater!!.titleView

        val listRefresh: SwipyRefreshLayout = findViewById(R.id.membersRefresh)
        listRefresh.direction = SwipyRefreshLayoutDirection.TOP
        mSwipeRefreshLayout = listRefresh

        // This branch does not check savedInstanceState, so after recreation a new picker replaces
        // whatever fragment was restored under the same tag.
        if (intent.getBooleanExtra("add_talker", false)) {
            val fragment = NewMessageFragment()
            val bundle = Bundle()
            bundle.putBoolean("talk_choose", true)
            bundle.putBoolean("select", true)
            fragment.arguments = bundle
            fragment.setOnContactSelected(object : NewMessageFragment.OnContactSelected {
                override fun onContactSelected(contact: ContactModel) {
                    contact.receivers?.let { users ->
                        if (users.isNotEmpty()) {
                            //add talk members
                            val params = ApiParams()
                            // put is called once for the contact and then once per selected user
                            // under the same "reCeivers" key.
                            params.put("Contact", contactModel!!.outerId)

                            for (user in users) {
                                params.put("reCeivers", user)
                            }

                            ApiQuery.post(
                                ApiQuery.getAction("api/mail"),
                                "addTalkMembers",
                                params
                            )
                                .onSuccess { _, _ ->
                                    SpacesApp.runUI { finish() }
                                }
                                .execute()
                            // Skips the finish below, so the activity closes only in the success
                            // callback, and a failed request leaves the picker open.
                            return
                        }
                    }
                    // Reached when the selection has no receivers; the activity closes without
                    // sending a request.
                    SpacesApp.runUI { finish() }

                }

                override fun onUserListChange(usernames: Set<String>) {
                    //nothing
                }
            })

            supportFragmentManager.beginTransaction()
                .replace(R.id.list, fragment, FRAGMENT_MEMBERS)
                .commit()
            mNewMessageFragmentRef = WeakReference(fragment)
            // Pull-to-refresh is disabled while picking contacts.
            mSwipeRefreshLayout?.isEnabled = false
        } else {

            if (savedInstanceState == null) {
                val fragment = TalkControlFragment()

                val bundle = Bundle()
                bundle.putParcelable("contact", contactModel)
                bundle.putParcelable("info", intent.getParcelableExtra("info"))
                fragment.arguments = bundle

                mSwipeRefreshLayout?.let {
                    fragment.setRefresher(it)
                }

                supportFragmentManager.beginTransaction()
                    .replace(R.id.list, fragment, FRAGMENT_MEMBERS)
                    .commit()
            }
        }

        // The name is parsed as HTML in legacy mode; name!! throws if the contact has no name.
        title.text = HtmlCompat.fromHtml(
            contactModel!!.name!!,
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
    }

    fun backAction() {
        val intent = Intent(this, MailDialogActivity::class.java)
        // CLEAR_TOP makes an existing MailDialogActivity in the task come forward, with the
        // activities above it cleared, instead of stacking a second copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("data", contactModel)
        startActivity(intent)
        finish()
    }

    override fun onBackPressed() {
        val newMessageFragment = mNewMessageFragmentRef.get()
        if (newMessageFragment != null) {
            // A false result means the picker did not consume the press, so navigation returns to
            // the dialog.
            if (!newMessageFragment.onBackPressed()) {
                backAction()
            }
        } else {
            backAction()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        toolbarUpdater?.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // The subtitle is reloaded on every resume, and the toolbar update is posted to the UI
        // thread because the callback may arrive on another thread.
        contactModel?.loadSubtitle {
            SpacesApp.runUI {
                toolbarUpdater?.updateTalkSubtitle()
            }
        }
    }

    companion object {
        private const val FRAGMENT_MEMBERS = "members"
    }
}
