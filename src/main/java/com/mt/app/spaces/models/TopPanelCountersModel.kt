/*
 * Keeps the journal, lenta and mail counters shown in the top panel, plus the panel's colour pair,
 * and mirrors them into the private "_" shared preferences so a new instance starts from the last
 * known values. Counts live in a four-slot list indexed by TYPE constants, and setCount writes the
 * list slot and its preference key together. update first pushes the cached counts to the action
 * bar, then fetches fresh values from api/common, stores them and refreshes the bar, the avatar
 * and the menu logo. The reset variants either zero the local state or ask the server to clear the
 * mail counter. fillActionBar sets counts on the caller's thread but posts the colour change to
 * the UI thread.
 */
package com.mt.app.spaces.models

import android.content.Context
import android.os.Parcelable
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.fragments.ActionBarFragment
import com.mt.app.spaces.fragments.MenuFragment
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.PJModel
import java.util.Arrays

class TopPanelCountersModel : BaseModel() {
    var color: String?
        private set
    var focusColor: String?
        private set

    /**
     * True while a mail reset request is pending; update clears it, so a reset reply arriving
     * after an update started does not zero the freshly fetched mail count.
     */
    private var mResetting = false
    /**
     * Incremented per update call; mAppliedId holds the id of the newest applied reply. Example:
     * updates 1 and 2 are sent and reply 2 lands first, setting mAppliedId to 2, so reply 1 is
     * then dropped because 1 < 2.
     */
    private var mUpdateId = 0
    private var mAppliedId = 0
    /**
     * getCount and setCount index this list directly, so a type outside 0..3 throws
     * IndexOutOfBoundsException.
     */
    private val mTopCounts: ArrayList<Int> = memTopCounts

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    init {
        color = memColor
        focusColor = memFocusColor
    }

    fun fillActionBar(actionBar: ActionBarFragment) {
        actionBar.setCount(TYPE.JOURNAL, getCount(TYPE.JOURNAL))
        actionBar.setCount(TYPE.MAIL, getCount(TYPE.MAIL))
        actionBar.setCount(TYPE.LENTA, getCount(TYPE.LENTA))
        SpacesApp.runUI {
            actionBar.setColor(color, focusColor)
        }
    }

    /**
     * Refills the existing list in place instead of replacing it, so the mTopCounts reference
     * stays the same.
     */
    fun fillFromPref() {
        color = memColor
        focusColor = memFocusColor
        fillMemTopCounts(mTopCounts)
    }

    fun getCount(type: Int): Int {
        return mTopCounts[type]
    }

    /**
     * Zeros the counts in memory and in preferences, but restores the default colours only in
     * memory; the stored colours stay, so memColor still returns the last server values.
     */
    fun reset() {
        setCount(TYPE.JOURNAL, 0)
        setCount(TYPE.LENTA, 0)
        setCount(TYPE.MAIL, 0)

        color = STANDARD_COLOR
        focusColor = STANDARD_FOCUS_COLOR
    }

    /**
     * Only MAIL triggers a request; other types do nothing. If the request fails, mResetting stays
     * true until the next update clears it.
     */
    fun reset(type: Int, actionBar: ActionBarFragment) {
        if (type == TYPE.MAIL) {
            mResetting = true
            ApiQuery.post(ApiQuery.getAction("api/mail"), "resetMailEventsCnt", ApiParams()).onSuccess { _, _ ->
                if (!mResetting) return@onSuccess
                setCount(TYPE.MAIL, 0)
                actionBar.setCount(TYPE.MAIL, 0)
                mResetting = false
            }.onFailure { _, _ -> }.execute()
        }
    }

    fun reset(actionBar: ActionBarFragment) {
        reset()
        fillActionBar(actionBar)
    }

    fun setCount(section: Int, count: Int) {
        mTopCounts[section] = count
        // The key is the prefix plus the section, e.g. "top_count:3" for MAIL; apply() commits
        // asynchronously.
        SpacesApp.getInstance().getSharedPreferences("_", Context.MODE_PRIVATE).edit().putInt(TOP_COUNT_PREFIX + ":" + section, count).apply()
    }

    @JvmOverloads
    fun update(actionBar: ActionBarFragment? = null, menuFragment: MenuFragment? = null) {
        // When not logged in, even the cached counts are not pushed to the bar.
        if (!AppAccountManager.getInstance().isAuth) return

        if (actionBar != null) {
            actionBar.setCount(TYPE.JOURNAL, getCount(TYPE.JOURNAL))
            actionBar.setCount(TYPE.LENTA, getCount(TYPE.LENTA))
            actionBar.setCount(TYPE.MAIL, getCount(TYPE.MAIL))
        }

        val updateId = ++mUpdateId
        mResetting = false

        val params = ApiParams()
        // Response keys are the TYPE values as strings, e.g. "3" for MAIL. On failure nothing
        // changes.
        ApiQuery.post(ApiQuery.getAction("api/common"), "getTopCounts", params).onSuccess { _, response ->
            // A reply older than one already applied is dropped; each newer one still fills its bar.
            if (updateId < mAppliedId) return@onSuccess
            mAppliedId = updateId
            setCount(TYPE.JOURNAL, response.getInt(Integer.toString(TYPE.JOURNAL)))
            setCount(TYPE.LENTA, response.getInt(Integer.toString(TYPE.LENTA)))
            setCount(TYPE.MAIL, response.getInt(Integer.toString(TYPE.MAIL)))
            color = response.getString("color")
            focusColor = response.getString("focus_color")

            // Persisting the colours lets memColor return them for later instances and after a
            // restart.
            SpacesApp.getInstance().getSharedPreferences("_", Context.MODE_PRIVATE).edit().putString(COLOR_SP, color).putString(FOCUS_COLOR_SP, focusColor).apply()

            val newAvatar = response.getString("avatarUrl")
            // Both user!! calls throw if the app has no current user.
            if (newAvatar != SpacesApp.getInstance().user!!.avatar) {
                SpacesApp.getInstance().user!!.avatar = newAvatar
                actionBar?.changeAvatar(newAvatar)
            }

            actionBar?.let { fillActionBar(it) }
            menuFragment?.refreshLogo()
        }.onFailure { _, _ -> }.execute()
    }

    object TYPE {
        const val JOURNAL = 1
        const val LENTA = 2
        const val MAIL = 3
    }

    companion object {

        private const val COLOR_SP = "color"
        /**
         * Evaluated once, when the companion object is first initialised.
         */
        private val STANDARD_COLOR = Toolkit.colorIntToString(SpacesApp.getColorInt(R.color.blue_bg))

        private const val FOCUS_COLOR_SP = "focus_color"
        private val STANDARD_FOCUS_COLOR = Toolkit.colorIntToString(SpacesApp.getColorInt(R.color.blue_bg_focused))

        private const val TOP_COUNT_PREFIX = "top_count"


        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()

        /**
         * A missing key reads as 0, and the list must already hold at least four elements.
         */
        fun fillMemTopCounts(counts: ArrayList<Int>) {
            counts[TYPE.JOURNAL] = SpacesApp.getInstance().getSharedPreferences("_", Context.MODE_PRIVATE).getInt(TOP_COUNT_PREFIX + ":" + TYPE.JOURNAL, 0)
            counts[TYPE.LENTA] = SpacesApp.getInstance().getSharedPreferences("_", Context.MODE_PRIVATE).getInt(TOP_COUNT_PREFIX + ":" + TYPE.LENTA, 0)
            counts[TYPE.MAIL] = SpacesApp.getInstance().getSharedPreferences("_", Context.MODE_PRIVATE).getInt(TOP_COUNT_PREFIX + ":" + TYPE.MAIL, 0)
        }

        val memColor: String?
            get() = SpacesApp.getInstance().getSharedPreferences("_", Context.MODE_PRIVATE).getString(COLOR_SP, STANDARD_COLOR)

        val memFocusColor: String?
            get() = SpacesApp.getInstance().getSharedPreferences("_", Context.MODE_PRIVATE).getString(FOCUS_COLOR_SP, STANDARD_FOCUS_COLOR)

        // Indexed by TYPE values; slot 0 is unused
        val memTopCounts: ArrayList<Int>
            get() {
                val counts = ArrayList(Arrays.asList(0, 0, 0, 0))
                fillMemTopCounts(counts)
                return counts
            }
    }
}
