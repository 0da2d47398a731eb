/*
 * Loads the pending friend entries for a recycler adapter, one page per request. `loadFromNetwork`
 * posts a "pendings" request with `currentPage` as `P`. It turns each JSON entry into a
 * `UserListItemModel`, hands any pagination block to the adapter, and checks the total `count`
 * against the offset. The failure callback only stores a `LoadException`, which is rethrown once
 * `execute()` returns, so errors reach the caller only if the callbacks have run by then.
 * `prepareParams` fills the offset from the adapter's item count.
 */
package com.mt.app.spaces.activities.friends.controllers

import android.widget.Toast
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.friends.fragments.FriendsPendingsFragment
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.controllers.ControllerList
import com.mt.app.spaces.controllers.RecyclerController
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.PaginationModel
import com.mt.app.spaces.models.user.UserListItemModel

class FriendsPendingsController(adapter: FriendsPendingsFragment.FriendsPendingsAdapter, ip: InitParam): RecyclerController<FriendsPendingsController.InitParam, FriendsPendingsController.LoadParam>(adapter) {


    /**
     * Set only by the failure callback and cleared just before being rethrown, so one failed load
     * does not make later loads throw.
     */
    private var mNetworkException: LoadException? = null
    var currentPage = 1


    public override fun createDefaultLoadParams(): LoadParam {
        return LoadParam(DEFAULT_LIMIT, 0).apply {
            paged = true
        }
    }

    override val adapter: FriendsPendingsFragment.FriendsPendingsAdapter
        get() = super.adapter as FriendsPendingsFragment.FriendsPendingsAdapter

    @Throws(LoadException::class)
    override fun loadFromNetwork(loadParam: LoadParam): ControllerList<UserListItemModel> {
        val models = ControllerList<UserListItemModel>()
        val params = ApiParams().apply {
            put("P", currentPage)
        }
        ApiQuery.post(ApiQuery.getAction("api/friends"), "pendings", params).onSuccess { code, data ->
            val pendings = data.getJSONArray("pendings")
            for(i in 0 until pendings.length()) {
                val user = UserListItemModel()
                val item = pendings.getJSONObject(i)
                user.setAttributes(item)
                // Negating the index gives 0.0, -1.0, -2.0 and so on, so earlier entries in the
                // server's array get higher sort values.
                user.sortValue = -i.toDouble()
                models.add(user)
            }
            // A present, non-null pagination object replaces the adapter's pagination; if it is
            // missing on any page past the first, the adapter is told which page came back without
            // it.
            if(data.has("pagination") && !data.isNull("pagination"))
                adapter.setPagination(PaginationModel().apply { setAttributes(data.getJSONObject("pagination")) })
            else if(currentPage > 1)
                adapter?.badPagePagination(currentPage)

            val count = data.getInt("count")
            // Example: offset 30, limit 30 and count 55 give 60 >= 55, so `full` is set to false.
            if(loadParam.offset + DEFAULT_LIMIT >= count) {
                models.full = false
            }

        }.onFailure { code, data ->
            data?.let {
                SpacesApp.instance.showToast(ApiQuery.getCodeString(it), Toast.LENGTH_SHORT)
                mNetworkException = LoadException(ApiQuery.getCodeString(it))
            } ?: run { mNetworkException = LoadException(Const.ERROR_DESCR.NOT_AVAIL) }
        }.execute()
        mNetworkException?.let { mNetworkException = null; throw it }
        return models
    }

    fun onRefresh() {
        setNoMoreData(false)
    }

    override fun prepareParams(loadParam: LoadParam) {
        // The offset follows the number of items already in the adapter, so 30 loaded items give
        // offset 30, unless the params were marked prepared.
        if (!loadParam.prepared) {
            loadParam.offset = adapter.size()
        }
    }


    //<editor-fold desc="NP">
    companion object {

        /**
         * Serves both as the limit in the default params and in the end-of-list check, whatever
         * limit a given `LoadParam` carries.
         */
        var DEFAULT_LIMIT = 30
    }

    /**
     * Runs after the property initializers above it, so both fields already hold their start
     * values when `init(ip)` is called.
     */
    init {
        init(ip)
    }

    class LoadParam: RecyclerController.LoadParam {
        constructor(limit: Int, offset: Int) : super(limit, offset) {}
    }

    class InitParam: RecyclerController.InitParam() {
        override fun toString(): String {
            return ""
        }
    }

    //</editor-fold>
}
