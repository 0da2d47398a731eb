/*
 * Hosts the contacts screen in one fragment container, swapping between a ContactsFragment list
 * and a NewMessageFragment picker based on intent extras. onCreate reads the "send" and "user"
 * extras. A non-empty "user" opens the picker; otherwise the list named by the "list" extra is
 * shown. setSendData copies send-mode extras and the one-shot "name"/"contact_id" extras into the
 * list fragment's arguments. Observation events for contact type changes and swaps refresh the
 * current list's counters, and onNewIntent replaces the stored intent and rebuilds the screen from
 * list 0.
 */
package com.mt.app.spaces.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.activities.contacts.fragments.ContactsFragment
import com.mt.app.spaces.activities.contacts.fragments.NewMessageFragment
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.result_contracts.TalkControlResultContract
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import java.lang.ref.WeakReference

class ContactsActivity : AppActivity(), Observation.OnActionListener {

    private var mResumed = false
    private var mSend = false
    private var mSendKey: String? = null
    private var mFragment: ContactsFragment? = null
    var mSwipeRefreshLayout: SwipyRefreshLayout? = null
    private var mNewContactBtn: AppCompatImageView? = null
    private var mRootView: View? = null
    private var newMessageBlock: Boolean = false


    /**
     * A true result from the talk-control contract finishes this activity as well.
     */
    val talkControlContract =
        registerForActivityResult(TalkControlResultContract()) { returnToResults ->
            if (returnToResults) finish()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // For guests nothing else is initialised, so every view field stays null.
        if (finishIfGuest())
            return
        setContentView(R.layout.activity_contacts)
        mSwipeRefreshLayout = findViewById(R.id.contactsRefresh)
        mNewContactBtn = findViewById(R.id.new_contact_btn)

        mSendKey = intent.getStringExtra("send")
        // In onCreate mSend is only ever set to true; it stays false for a missing or empty "send"
        // extra.
        if (!TextUtils.isEmpty(mSendKey)) {
            mSend = true
        }

        // Defaults to 0 when absent; a negative value makes runFragment skip setList.
        val list = intent.getIntExtra("list", 0)

        mRootView = findViewById(R.id.root)

        Observation.instance.addListener(this, Observation.ACTION_MAIL_CONTACT_TYPE_CHANGE)
        Observation.instance.addListener(this, Observation.ACTION_MAIL_CONTACT_SWAP)

        // A non-empty "user" extra opens the picker as the first fragment, with no back-stack
        // entry and a default minimum size of 2. Both mSend branches call runFragment the same way
        // and differ only in the title and the menu refresh.
        intent.getStringExtra("user")?.takeIf {
            !TextUtils.isEmpty(it)
        }?.let {
            openContactList(Bundle().apply {
                putBoolean("talk_choose", true)
                putBoolean("select", true)
                putString("name", it)
                putInt("min_size", intent.getIntExtra("min_size", 2))
            }, true)
        } ?: run {
            if (mSend) {
                setTitle(R.string.choose_contact)
                runFragment(list, 0, true)
            } else {
                runFragment(list, 0, true)
                invalidateOptionsMenu()
            }
        }

    }

    /**
     * Builds a fresh ContactsFragment, puts it in the container and records the list as the
     * current link. With first=true the transaction gets no back-stack entry, so Back does not
     * return to an empty container.
     */
    private fun runFragment(list: Int, position: Int, first: Boolean = false) {
        mFragment = ContactsFragment().apply {
            setPosition(position)
            if (list > -1) {
                setList(list)
            }
            mSwipeRefreshLayout?.let {
                setRefresher(it)
            }
            // setSendData consumes the one-shot extras, so only the first fragment built from an
            // intent receives "name" and "contact_id".
            arguments = setSendData(Bundle())
        }
        supportFragmentManager.beginTransaction().apply {
            replace(
                R.id.container,
                mFragment!!,
                FRAGMENT_LIST + tagList(list)
            )
            if (!first)
                addToBackStack(null)
        }.commit()
        // The listener is reassigned on each call. The button always opens the picker with a
        // minimum size of 2 and a back-stack entry.
        mNewContactBtn!!.setOnClickListener {
            openContactList(Bundle().apply {
                putInt("min_size", 2)
            })
        }
        val params = ApiParams()
        params.put("List", list)
        updateLinkId("Mail", "contact_list", params)
    }

    private fun setSendData(bundle: Bundle): Bundle {


        if (intent.hasExtra("name")) {
            bundle.putString("name", intent.getStringExtra("name"))
            // Removing the extra after copying it keeps later fragments built from the same intent
            // from receiving it again.
            intent.removeExtra("name")
        }

        if (intent.hasExtra("contact_id")) {
            // hasExtra was already checked, so the 0 default only applies when the stored value is
            // not an int.
            intent.getIntExtra("contact_id", 0).let {
                bundle.putInt("contact_id", it)
                intent.removeExtra("contact_id")
            }
        }

        // Outside send mode only the one-shot extras are passed on.
        if (!mSend)
            return bundle
        bundle.putString("send", mSendKey)
        // Any other key is forwarded as "send" with no payload.
        when (mSendKey) {
            "text" -> {
                bundle.putString("text", intent.getStringExtra("text"))
            }
            "image" -> {
                bundle.putParcelable("image", intent.getParcelableExtra("image"))
            }
            "images" -> {
                bundle.putParcelableArrayList(
                    "images",
                    intent.getParcelableArrayListExtra("images")
                )
            }
        }

        return bundle
    }

    // List 6 shares the fragment tag of list 0
    private fun tagList(list: Int): Int {
        return if (list == 6) 0 else list
    }

    fun fragmentDestroyed(fragment: ContactsFragment) {
        // Clears mFragment only while the destroyed fragment is still the current one, so a
        // replaced older fragment cannot null out its successor.
        if (fragment == mFragment) {
            mFragment = null
        }
    }

    override fun onAction(id: Int, vararg args: Any?) {
        when (id) {
            Observation.ACTION_MAIL_CONTACT_TYPE_CHANGE, Observation.ACTION_MAIL_CONTACT_SWAP -> {
                mFragment?.updateCounters()
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        mNewContactBtn?.visibility = View.VISIBLE
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A redraw happens only when the fragment has a view; a fragment without one is skipped.
        mFragment?.view?.let {
            mFragment?.redraw()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Observation.instance.removeListener(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        mSendKey = intent.getStringExtra("send")
        // Unlike onCreate, mSend is recomputed both ways here, so a new intent can leave send
        // mode.
        mSend = !TextUtils.isEmpty(mSendKey)
        resetActivity()
    }

    override fun onPause() {
        super.onPause()
        // mResumed gates updateList, so list switches requested while paused are dropped.
        mResumed = false
        mFragment?.endSearch()
    }

    override fun onResume() {
        super.onResume()
        mRootView?.requestFocus()
        mResumed = true
    }

    private var mNewMessageFragmentRef: WeakReference<NewMessageFragment>? = null
    /**
     * Replaces the container with a NewMessageFragment. Choosing a contact starts
     * MailDialogActivity with the contact under "data" and FLAG_ACTIVITY_CLEAR_TOP. While the
     * picker is shown, pull-to-refresh is disabled and the new-contact button hidden.
     * onBackPressed and resetActivity restore the button but do not re-enable refreshing.
     */
    fun openContactList(args: Bundle, first: Boolean = false) {
        val fragment = NewMessageFragment().apply {
            arguments = args
            setOnContactSelected(object : NewMessageFragment.OnContactSelected {
                override fun onUserListChange(usernames: Set<String>) {}

                override fun onContactSelected(contact: ContactModel) {
                    val intent =
                        Intent(this@ContactsActivity, MailDialogActivity::class.java).apply {
                            putExtra("data", contact)
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        }
                    startActivity(intent)
                }
            })
        }

        supportFragmentManager.beginTransaction().apply {
            replace(
                R.id.container,
                fragment,
                FRAGMENT_LIST
            )
            if (!first)
                addToBackStack(null)
        }.commit()

        mSwipeRefreshLayout?.isEnabled = false
        mNewContactBtn?.visibility = View.GONE
        newMessageBlock = true
        mNewMessageFragmentRef = WeakReference(fragment)
    }

    fun resetActivity() {
        newMessageBlock = false
        mNewContactBtn?.visibility = View.VISIBLE
        val count = supportFragmentManager.backStackEntryCount
        // Pops one entry per counted back-stack item, then shows list 0 as a root fragment with no
        // back-stack entry.
        for (i in 0 until count) {
            supportFragmentManager.popBackStack()
        }
        runFragment(0, 0, true)
        invalidateOptionsMenu()
    }

    fun updateList(list: Int) {
        // Ignored while paused; otherwise the new list is pushed onto the back stack.
        if (!mResumed) {
            return
        }
        runFragment(list, 0, false)
        invalidateOptionsMenu()
    }

    companion object {
        private const val FRAGMENT_LIST = "list"
    }
}
