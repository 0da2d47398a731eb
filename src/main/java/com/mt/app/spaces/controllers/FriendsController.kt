/*
 * Loads a friend list from the api/friends endpoint for a recycler adapter, either page by page or
 * in offset-and-limit chunks, and sends single friend actions. loadFromNetwork builds the query,
 * sort and paging parameters from the InitParam, then runs the request. The success callback fills
 * the returned list, replaces sorts, groupsURL, topLinks and bottomLinks, and passes pagination to
 * the adapter. A failure is stored in mNetworkException and rethrown once execute returns. The
 * companion actions report their results as Observation posts and return nothing.
 */
package com.mt.app.spaces.controllers

import android.widget.Toast
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.fragments.FriendsFragment
import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.models.PaginationModel
import com.mt.app.spaces.models.user.UserListItemModel
import cz.msebera.android.httpclient.util.TextUtils

class FriendsController(adapter: FriendsFragment.FriendsAdapter, ip: InitParam) : RecyclerController<FriendsController.InitParam, FriendsController.LoadParam>(adapter) {
    /**
     * Sent as P when pagination is on. A value above 1 whose reply has no pagination object is
     * reported to the adapter as a bad page.
     */
    var currentPage = 1
    var topLinks: ArrayList<LinkModel> = ArrayList()
    var bottomLinks: ArrayList<LinkModel> = ArrayList()
    var sorts: ArrayList<Sort> = ArrayList()
    /**
     * Taken from the last sort entry that has a url key. If no entry has one, the previous value
     * stays.
     */
    var groupsURL: String = ""
    /**
     * Set only by the failure callback and read after execute, which turns a failed request into a
     * thrown LoadException instead of an empty list.
     */
    private var mNetworkException: LoadException? = null

    init {
        init(ip)
    }

    /**
     * Asks for DEFAULT_LIMIT items from offset 0 and is marked paged in pagination mode. It
     * dereferences initParam, which the init block sets.
     */
    public override fun createDefaultLoadParams(): LoadParam = LoadParam(DEFAULT_LIMIT, 0).apply { if (initParam!!.withPagination) paged = true }
    override val adapter: FriendsFragment.FriendsAdapter get() = super.adapter as FriendsFragment.FriendsAdapter

    @Throws(LoadException::class)
    override fun loadFromNetwork(loadParam: LoadParam): ControllerList<UserListItemModel> {
        val list = ControllerList<UserListItemModel>()
        // Cleared first so a failure from an earlier load cannot fail this one.
        mNetworkException = null
        val params = ApiParams()
        if (!TextUtils.isEmpty(initParam!!.query)) params.put("query", initParam!!.query!!)
        // Pagination mode sends only the page number. Otherwise it sends an offset and a limit, so
        // offset 60 with limit 30 asks for items 61 to 90.
        if (initParam!!.withPagination) params.put("P", currentPage) else { params.put("O", loadParam.offset); params.put("L", DEFAULT_LIMIT) }
        params.put("Sort", initParam!!.sort)
        ApiQuery.post(ApiQuery.getAction("api/friends"), "list", params)
                .onSuccess { _, response ->
                    for (i in 0 until response.getJSONArray("friends").length()) {
                        val o = response.getJSONArray("friends").getJSONObject(i)
                        val model = UserListItemModel()
                        model.setAttributes(o)
                        list.add(model)
                    }
                    if (initParam?.withPagination == true) {
                        if (response.has("pagination") && !response.isNull("pagination")) {
                            with(adapter) {
                                val pagModel = PaginationModel()
                                pagModel.setAttributes(response.getJSONObject("pagination"))
                                setPagination(pagModel, paginationPlace())
                            }
                        } else if (currentPage > 1) adapter.badPagePagination(currentPage)
                    }
                    // Sorts are replaced only when the key is present. A missing count or S reads
                    // as 0, and a missing G reads as -1.
                    if (response.has("sorts") && !response.isNull("sorts")) {
                        val jSorts = response.getJSONArray("sorts")
                        val sorts = ArrayList<Sort>()
                        for (i in 0 until jSorts.length()) {
                            val item = jSorts.getJSONObject(i)
                            val title = item.getString("title")
                            val count = item.optInt("count")
                            val sort = item.optInt("S")
                            val group = item.optInt("G", -1)
                            sorts.add(Sort(title, count, sort, group))
                            if (item.has("url")) groupsURL = item.getString("url")
                        }
                        // The list is built locally and assigned at the end, so the field never
                        // holds a partial set. The same applies to both link lists below.
                        this.sorts = sorts
                    }
                    if (response.has("topLinks") && !response.isNull("topLinks")) {
                        val linksArr = response.getJSONArray("topLinks")
                        val newTopLinks = ArrayList<LinkModel>()
                        for (i in 0 until linksArr.length()) {
                            val o = linksArr.getJSONObject(i)
                            val model = LinkModel()
                            model.setAttributes(o)
                            newTopLinks.add(model)
                        }
                        this.topLinks = newTopLinks
                    }
                    if (response.has("bottomLinks") && !response.isNull("bottomLinks")) {
                        val linksArr = response.getJSONArray("bottomLinks")
                        val newBottomLinks = ArrayList<LinkModel>()
                        for (i in 0 until linksArr.length()) {
                            val o = linksArr.getJSONObject(i)
                            val model = LinkModel()
                            model.setAttributes(o)
                            newBottomLinks.add(model)
                        }
                        this.bottomLinks = newBottomLinks
                    }
                    val count = response.optInt("count")
                    // With offset 60, limit 30 and count 85, 90 >= 85, so the list is marked not
                    // full. A missing count reads as 0, which also marks it not full. The check
                    // uses the offset even in pagination mode.
                    if (loadParam.offset + DEFAULT_LIMIT >= count) list.full = false
                }
                .onFailure { _, response ->
                    when {
                        // The same code string is shown as a toast and carried by the exception.
                        response != null -> { SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT); mNetworkException = LoadException(ApiQuery.getCodeString(response))}
                        // A failure with no response (the network's) is recorded as the site not
                        // available, so the load fails instead of returning an empty list.
                        else -> mNetworkException = LoadException(Const.ERROR_DESCR.NOT_AVAIL)
                    }
                }
                .execute()
        // Thrown after execute so the caller sees the failure.
        if (mNetworkException != null) throw mNetworkException as LoadException
        return list
    }

    fun onRefresh() {
        // Clears the no-more-data flag so loading can start again after a refresh.
        setNoMoreData(false)
    }
    /**
     * Unless the params are already prepared, the offset becomes the adapter's current item count,
     * so the next chunk continues after the items already shown.
     */
    override fun prepareParams(loadParam: LoadParam) { if(!loadParam.prepared) loadParam.offset = adapter.size() }

    /**
     * The query is sent only when it is non-empty, while sort is always sent.
     */
    class InitParam(var query: String?, val sort: Int, val withPagination: Boolean = false) : RecyclerController.InitParam() {
        override fun toString(): String = ""
    }

    data class Sort(val title: String, val count: Int, val sort: Int, val group: Int)

    class LoadParam(limit: Int, offset: Int) : RecyclerController.LoadParam(limit, offset)

    companion object {
        /**
         * Shared by every instance and mutable, so a change affects all later loads.
         */
        var DEFAULT_LIMIT = 30

        /**
         * Sends a friend offer with an optional message. If the reply has offer_accepted it posts
         * ADD_FRIEND, otherwise ADD_FRIEND_PENDING. A missing friendId reads as 0.
         */
        fun add(name: String, message: String = "") { ApiQuery.post(ApiQuery.getAction("api/friends"), "offer", ApiParams().apply { put("user", name); put("CK", SpacesApp.instance.ck); put("message", message) }).onSuccess { _, response -> if (response.has("offer_accepted")) Observation.instance.post(Observation.ADD_FRIEND, response.optInt("friendId")) else Observation.instance.post(Observation.ADD_FRIEND_PENDING, response.optInt("friendId")) }.execute() }
        /**
         * Returns without a request for ids of 0 or below.
         */
        fun reject(pendingId: Int) { if (pendingId <= 0) return; ApiQuery.post(ApiQuery.getAction("api/friends"), "reject", ApiParams().apply { put("Fr", pendingId) }).onSuccess { _, response -> Observation.instance.post(Observation.REJECT_FRIEND_PENDING, response.optInt("friendId")) }.execute() }
        /**
         * Posts DELETE_FRIEND with the returned friendId. Only success is handled here.
         */
        fun delete(name: String) { ApiQuery.post(ApiQuery.getAction("api/friends"), "delete", ApiParams().apply { put("user", name); put("CK", SpacesApp.instance.ck) }).onSuccess { _, response -> Observation.instance.post(Observation.DELETE_FRIEND, response.optInt("friendId")) }.execute() }
        /**
         * Withdraws a pending offer and posts REVOKE_FRIEND_PENDING on success.
         */
        fun revoke(name: String) { ApiQuery.post(ApiQuery.getAction("api/friends"), "revokeOffer", ApiParams().apply { put("user", name); put("CK", SpacesApp.instance.ck) }).onSuccess { _, response -> Observation.instance.post(Observation.REVOKE_FRIEND_PENDING, response.optInt("friendId")) }.execute() }
    }
}
