/*
 * Loads synced contacts one page at a time. Every contact received, shown or not, goes into a
 * static map shared by all instances, which getById reads. The newest controller is held weakly,
 * so notifyDataSetChanged can clear and reload the open list on the UI thread. A request failure
 * is stored in a field and thrown once execute returns. The code reads result right after execute,
 * so it relies on the callbacks having run by then.
 */
package com.mt.app.spaces.controllers

import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.sync_contacts.SyncContactModel
import com.mt.app.spaces.models.sync_contacts.SyncInfoModel
import com.mt.app.spaces.models.sync_contacts.SyncItem

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * The phone contacts found on the site (sync/syncContacts) with the state of each friendship
 * offer, filtered by the statuses chosen in SyncFiltersFragment ("sync_filters" bits). A begin row
 * leads the list while syncing is off, the phone unconfirmed, or nothing was found.
 */
class SyncContactsController(adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out SyncItem>) :
    RecyclerController<RecyclerController.InitParam, RecyclerController.LoadParam>(adapter) {

    /**
     * Cleared before each request, so a failure from an earlier page is not thrown again.
     */
    private var mNetworkException: LoadException? = null

    override fun createDefaultLoadParams(): LoadParam {
        return LoadParam(RecyclerController.LIMIT, 0)
    }

    override fun prepareParams(loadParam: LoadParam) {
        // Unless the caller prepared the params, the next page starts after the rows already in
        // the adapter.
        if (!loadParam.prepared) loadParam.offset = adapter.size()
    }

    @Throws(LoadException::class)
    override fun loadFromNetwork(loadParam: LoadParam): ControllerList<SyncItem> {
        val result = ControllerList<SyncItem>()
        val user = SpacesApp.instance.user
        val canSync = user != null && user.isSynchronized && user.isConfirmPhone
        if (canSync) {
            mNetworkException = null
            // A first page starts the known contacts afresh.
            if (loadParam.offset == 0) sContacts.clear()
            val params = ApiParams()
            params.put("O", loadParam.offset)
            params.put("L", loadParam.limit)
            ApiQuery.post(ApiQuery.getAction("api/sync"), "syncContacts", params)
                .onSuccess { _, response ->
                    val contacts = response.optJSONArray("contacts")
                    // A missing "contacts" array gives zero rounds.
                    for (i in 0 until (contacts?.length() ?: 0)) {
                        val model = SyncContactModel()
                        model.setAttributes(contacts!!.getJSONObject(i))
                        sContacts[model.outerId] = model
                        if (isShown(model)) result.add(model)
                    }
                    // The raw count decides the end, not the shown count. With limit 20, a page of
                    // 20 contacts of which 5 pass the filter still asks for more.
                    if ((contacts?.length() ?: 0) < loadParam.limit) result.setFull(false)
                }
                .onFailure { _, errorData ->
                    if (errorData != null) {
                        SpacesApp.instance.showToast(ApiQuery.getCodeString(errorData), Toast.LENGTH_SHORT)
                        mNetworkException = LoadException(ApiQuery.getCodeString(errorData))
                    } else {
                        mNetworkException = LoadException(Const.ERROR_DESCR.NOT_AVAIL)
                    }
                }
                .execute()
            if (mNetworkException != null) throw mNetworkException as LoadException
        } else {
            // With syncing unavailable no request is sent and the list ends at once.
            result.setFull(false)
        }
        // Only the first page gets the begin row. The check is on the whole map, so a filter that
        // hides every contact adds no begin row.
        if (loadParam.offset == 0 && (!canSync || sContacts.isEmpty())) result.add(SyncInfoModel(true))
        return result
    }

    init {
        init(InitParam())
        // Held weakly, so a closed screen's controller can still be collected.
        sController = WeakReference(this)
    }

    companion object {
        private val sContacts = ConcurrentHashMap<Int, SyncContactModel>()
        private var sController = WeakReference<SyncContactsController>(null)

        /**
         * Filter bit of a contact, as SyncFiltersFragment.FILTERS numbers them; statuses are 1
         * waiting, 2 accepted, 3 declined.
         */
        private fun filterOf(contact: SyncContactModel): Int {
            return when {
                // Order matters: my decline wins over everything. For example, myStatus 2 with
                // friendStatus 3 gives 2, not 3.
                contact.myStatus == 3 -> 1
                contact.friendStatus == 3 -> 2
                contact.myStatus == 2 && contact.friendStatus == 2 -> 5
                contact.myStatus == 2 -> 3
                contact.friendStatus == 2 -> 4
                else -> 0
            }
        }

        private fun isShown(contact: SyncContactModel): Boolean {
            val filters = SpacesApp.instance.sharedPreferences.getInt("sync_filters", Int.MAX_VALUE)
            // The contact is shown when its bit is set. filterOf 5 tests bit 32. The default
            // Int.MAX_VALUE sets bits 0 to 30, so everything is shown.
            return 1.shl(filterOf(contact)).and(filters) > 0
        }

        @JvmStatic
        fun getById(id: Int): SyncContactModel? = sContacts[id]

        @JvmStatic
        fun getById(id: Long): SyncContactModel? = sContacts[id.toInt()]

        /**
         * Contacts or filters changed: the open list loads again.
         */
        @JvmStatic
        fun notifyDataSetChanged() {
            SpacesApp.runUI {
                sController.get()?.let {
                    it.adapter.clear(true)
                    it.loadData()
                }
            }
        }

        /**
         * Remembers the contacts the user has seen, so later lists tell new ones apart.
         */
        @JvmStatic
        fun updateSeen(ids: Collection<Long>) {
            if (ids.isEmpty()) return
            val prefs = SpacesApp.instance.sharedPreferences
            // The set is copied, because the one that SharedPreferences returns must not be
            // changed in place.
            val seen = HashSet(prefs.getStringSet("sync_seen", emptySet()) ?: emptySet())
            ids.forEach { seen.add(it.toString()) }
            prefs.edit().putStringSet("sync_seen", seen).apply()
            // Observers get the same ids that were just stored.
            Observation.instance.post(Observation.ACTION_SYNC_SEEN, ids)
        }
    }
}
