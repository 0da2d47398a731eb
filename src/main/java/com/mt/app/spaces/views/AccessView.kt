/*
 * Lets the user choose who can see a record, shows a password field or a list of selected users
 * depending on that choice, and writes the result into API parameters. fill() sets the title, the
 * current type and one radio button per allowed type, and fillMainButton() then updates the
 * summary button's layout and which detail container is visible. Selected users live in receivers,
 * which addSelectedUser and deleteSelectedUser keep in step with the user list on screen and with
 * the NewMessageFragment opened by the select button. fragmentManager must be assigned before that
 * picker can open, since init leaves it pointing to null. fillParams reads the current type, the
 * password and receivers when the form is sent.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.contacts.fragments.NewMessageFragment
import com.mt.app.spaces.classes.Access
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.RightRadioButton
import com.mt.app.spaces.views.contacts.SelectedContactView
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * Compound view for choosing the access type of a record
 * (password or a list of selected users where required)
 */
class AccessView : LinearLayout {

    /**
     * string map for users
     */
    internal val receivers: MutableMap<String, SelectedContactView> = hashMapOf()

    /** new Message Fragment - need to selected user */
    internal var newMessageFragment: NewMessageFragment? = null

    /** weak reference to the FragmentManager used to show the user list */
    lateinit var fragmentManager: WeakReference<FragmentManager?>

    /**
     * True while the list of other access types is expanded; the current-access button toggles it
     * and picking a type resets it.
     */
    private var mAnotherLinksShowed = false

    private lateinit var mTitleText: TextView
    private lateinit var mAnotherAccessContainer: LinearLayout
    private lateinit var mPasswordContainer: LinearLayout
    private lateinit var mListContainer: LinearLayout
    private lateinit var mCurrentAccess: ButtonView
    private lateinit var mPasswordText: EditText
    private lateinit var mUsersList: FlexboxLayout
    private lateinit var mSelectListButton: ButtonView

    /**
     * Set by fill() and by picking a radio button; it decides which container shows and which keys
     * fillParams writes.
     */
    var currentAccessType = 0
        private set

    val password get() = mPasswordText.text.toString()

    /**
     * Returns a new list of the selected usernames on each call, in hash map order, which is not
     * necessarily the order they were added.
     */
    val usersList get() = ArrayList(receivers.keys)

    /**
     * Appended to every parameter name in fillParams, e.g. a postfix of "2" gives "M2" and
     * "pass2".
     */
    var postfix = ""

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        LayoutInflater.from(context).inflate(R.layout.access_view, this, true)

        mTitleText = findViewById(R.id.title)
        mAnotherAccessContainer = findViewById(R.id.another_access)
        mPasswordContainer = findViewById(R.id.password_container)
        mListContainer = findViewById(R.id.list_container)
        mCurrentAccess = findViewById<ButtonView>(R.id.current_access).apply {
            setOnlyTextColor(R.color.blue_to_blue)
            setOnClickListener {
                // Collapsing brings back the container that belongs to the current type; expanding
                // hides both containers and removes any open user picker.
                if (mAnotherLinksShowed) {
                    mAnotherAccessContainer.visibility = View.GONE
                    mPasswordContainer.visibility = if (currentAccessType == Access.TYPE.BY_PASSWORD) View.VISIBLE else View.GONE
                    mListContainer.visibility = if (currentAccessType == Access.TYPE.BY_ACCESS_LIST) View.VISIBLE else View.GONE
                    mAnotherLinksShowed = false
                    setRightIcon(R.drawable.ic_arrow_down)
                } else {
                    mAnotherAccessContainer.visibility = View.VISIBLE
                    mListContainer.visibility = View.GONE
                    mPasswordContainer.visibility = View.GONE
                    mAnotherLinksShowed = true
                    newMessageFragment?.let {
                        fragmentManager.get()?.beginTransaction()?.remove(it)?.commit()
                    }
                    newMessageFragment = null
                    setRightIcon(R.drawable.ic_arrow_up)
                }
            }
            setRightIcon(R.drawable.ic_arrow_down)
        }
        mPasswordText = findViewById(R.id.password)
        mUsersList = findViewById(R.id.users_list)
        // Wrapping lets the user entries flow onto new lines instead of one long row.
        mUsersList.flexWrap = FlexWrap.WRAP
        mSelectListButton = findViewById(R.id.select_list_users)

        mSelectListButton.setTextColor(R.color.button_view_gray)
        mSelectListButton.setRightIcon(R.drawable.ic_arrow_down)
        mSelectListButton.setOnClickListener {
            // Acts as a toggle: with no picker open, it starts one seeded with the current
            // receivers; otherwise it pops the back stack and forgets the picker.
            if (newMessageFragment == null) {
                mSelectListButton.setRightIcon(R.drawable.ic_arrow_up)
                fragmentManager.get()?.let {
                    newMessageFragment = NewMessageFragment.start(it, R.id.user_list_container, ArrayList(receivers.keys), true,
                            object : NewMessageFragment.OnContactSelected {
                                // Compares the picker's set with receivers so that unchanged
                                // entries stay, e.g. receivers {a, b} and usernames {b, c} remove
                                // a and add c.
                                override fun onUserListChange(usernames: Set<String>) {
                                    (receivers.keys - usernames).forEach { username ->
                                        deleteSelectedUser(username)
                                    }
                                    (usernames - receivers.keys).forEach { username ->
                                        addSelectedUser(username)
                                    }
                                }

                                // Picking a single contact closes the picker and resets the button
                                // so the next click opens it again.
                                override fun onContactSelected(contact: ContactModel) {
                                    mSelectListButton.setRightIcon(R.drawable.ic_arrow_down)
                                    fragmentManager.get()?.popBackStack()
                                    newMessageFragment = null
                                }
                            })
                }
            } else {
                mSelectListButton.setRightIcon(R.drawable.ic_arrow_down)
                fragmentManager.get()?.popBackStack()
                newMessageFragment = null
            }
        }
        // Until a caller assigns a real manager, every get() above returns null and the picker
        // does not open.
        fragmentManager = WeakReference(null)
    }

    /**
     * Adds an entry for the name whose cancel button removes it again; a name already present gets
     * a second entry while the map keeps only the newest, so callers pass only new names, as
     * onUserListChange does.
     */
    internal fun addSelectedUser(name: String) {
        val c = SelectedContactView(SpacesApp.context(context), name).apply {
            buttonPadding = Toolkit.dpToPx(10)
        }
        mUsersList.addView(c)
        // Checked before the put below, so the padding is applied only when the first entry
        // arrives; deleteSelectedUser clears it when the last one leaves.
        if (receivers.isEmpty())
            mUsersList.setPadding(Toolkit.dpToPx(6), 0, Toolkit.dpToPx(6), Toolkit.dpToPx(6))
        receivers[name] = c
        c.cancelButton.setOnClickListener {
            deleteSelectedUser(name)
        }
    }

    /**
     * Returns false if the name is not selected; otherwise it also tells an open picker to uncheck
     * the name so both sides agree.
     */
    internal fun deleteSelectedUser(name: String): Boolean {
        receivers[name]?.let {
            mUsersList.removeView(it)
            receivers.remove(name)

            if (receivers.isEmpty())
                mUsersList.setPadding(0, 0, 0, 0)

            newMessageFragment?.cancelUser(name)
            return true
        }
        return false
    }

    /**
     * Shows the type's title and icon, places the button beside or below the title, shows the
     * matching detail container and closes any open user picker.
     */
    private fun fillMainButton(access: Access) {
        mCurrentAccess.setText(access.title)
        access.iconDrawable?.let {
            mCurrentAccess.setIcon(it)
        }

        // For these two types the button moves below the title and the title's baseline alignment
        // is dropped; every other type puts it right of the title on the same baseline.
        if (access.type == Access.TYPE.BY_ACCESS_LIST || access.type == Access.TYPE.FRIENDS_OF_FRIENDS) {
            (mTitleText.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                removeRule(RelativeLayout.ALIGN_BASELINE)
            }

            (mCurrentAccess.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                addRule(RelativeLayout.BELOW, R.id.title)
                // An anchor of 0 turns the rule off, so the button no longer sits right of the
                // title.
                addRule(RelativeLayout.RIGHT_OF, 0)
            }
        } else {
            (mTitleText.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                addRule(RelativeLayout.ALIGN_BASELINE, R.id.current_access)
            }

            (mCurrentAccess.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                // Likewise, 0 turns off the below-title rule set by the other branch.
                addRule(RelativeLayout.BELOW, 0)
                addRule(RelativeLayout.RIGHT_OF, R.id.title)
            }
        }

        mPasswordContainer.visibility = if (access.type == Access.TYPE.BY_PASSWORD) View.VISIBLE else View.GONE
        mListContainer.visibility = if (access.type == Access.TYPE.BY_ACCESS_LIST) View.VISIBLE else View.GONE

        newMessageFragment?.let {
            fragmentManager.get()?.beginTransaction()?.remove(it)?.commit()
        }
        newMessageFragment = null
    }

    /**
     * Rebuilds the type buttons on each call, but adds usersList to the existing receivers without
     * clearing earlier entries.
     */
    fun fill(title: String = SpacesApp.s(R.string.who_see_record),
             accessTypes: List<Int>,
             currentAccessType: Int = 0,
             password: String = "",
             usersList: ArrayList<String> = ArrayList()) {

        mTitleText.text = title

        this.currentAccessType = currentAccessType
        fillMainButton(Access(currentAccessType))

        val typeList = mutableListOf<Access>()

        accessTypes.forEach {
            typeList.add(Access(it))
        }

        // Clears the buttons from an earlier fill() before adding the new ones.
        mAnotherAccessContainer.removeAllViews()

        typeList.forEach {
            // If loading the icon throws IOException, the button is shown without an icon.
            val d = try {
                it.iconDrawable
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }

            mAnotherAccessContainer.addView(RightRadioButton(context, it.type, d, it.title)
                    .apply {
                        // Picking a type collapses the list, stores the type, refreshes the main
                        // button and unchecks the other buttons.
                        setOnClick { _ ->
                            mAnotherAccessContainer.visibility = View.GONE
                            mAnotherLinksShowed = false
                            this@AccessView.currentAccessType = it.type
                            fillMainButton(it)
                            // uncheck every other access type button
                            (0..mAnotherAccessContainer.childCount).forEach { i ->
                                (mAnotherAccessContainer.getChildAt(i) as? RightRadioButton)?.apply {
                                    if (checkId != it.type)
                                        isChecked = false
                                }
                            }
                            mCurrentAccess.setRightIcon(R.drawable.ic_arrow_down)
                        }

                        // Pre-checks the button that matches the initial type.
                        if (it.type == currentAccessType)
                            isChecked = true
                    }
                    .apply {
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    })
        }

        mPasswordText.setText(password)

        usersList.forEach {
            addSelectedUser(it)
        }
    }

    /**
     * Always sends the type under "M" plus postfix; the password goes only with BY_PASSWORD and
     * the users only with BY_ACCESS_LIST, so data entered under another type is not sent.
     */
    fun fillParams(params: ApiParams) {
        params.put("M$postfix", currentAccessType)
        if (currentAccessType == Access.TYPE.BY_PASSWORD) {
            params.put("pass$postfix", mPasswordText.text)
        }
        if (currentAccessType == Access.TYPE.BY_ACCESS_LIST) {
            params.put("usErs$postfix", receivers.keys)
        }
    }

}
