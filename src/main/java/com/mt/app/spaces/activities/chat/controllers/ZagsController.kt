/*
 * Loads chat journal records for a recycler adapter, one page at a time, from the "zagsJournal"
 * action of api/chat, and offers companion calls for the zagsAccept, zagsReg and zagsUnreg
 * actions. loadFromNetwork sends currentPage and an optional query. It turns each JSON record into
 * a ZagsRecordModel, hands any pagination block to the adapter and returns the list. A failure is
 * stored in mNetworkException by the failure callback and thrown after execute() returns.
 * currentPage is never advanced here, so callers must set it before each load.
 */
package com.mt.app.spaces.activities.chat.controllers

import android.text.TextUtils
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.chat.fragments.ZagsFragment
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.controllers.ControllerList
import com.mt.app.spaces.controllers.RecyclerController
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.PaginationModel
import com.mt.app.spaces.models.chat.ZagsRecordModel

class ZagsController(
    adapter: ZagsFragment.ZagsAdapter,
    ip: InitParam
) : RecyclerController<ZagsController.InitParam, ZagsController.LoadParam>(adapter) {

    /**
     * Sent as "P" and also read by prepareParams and by the missing-pagination branch.
     */
    var currentPage = 1
    /**
     * Carries a failure out of the onFailure callback so loadFromNetwork can throw it as a
     * LoadException.
     */
    private var mNetworkException: LoadException? = null

    init {
        init(ip)
    }

    /**
     * Only the limit of 20 is used by this controller, for the full check; the request sends a
     * page number, not this offset.
     */
    public override fun createDefaultLoadParams() = LoadParam(DEFAULT_LIMIT, 0).apply {
        paged = true
    }

    override val adapter: ZagsFragment.ZagsAdapter
        get() = super.adapter as ZagsFragment.ZagsAdapter

    fun onRefresh() {
        setNoMoreData(false)
    }

    @Throws(LoadException::class)
    override fun loadFromNetwork(loadParam: LoadParam): ControllerList<ZagsRecordModel> {
        val list = ControllerList<ZagsRecordModel>()
        // Cleared first so a failure from an earlier load is not thrown again.
        mNetworkException = null
        val params = ApiParams()
        params.put("P", currentPage)
        if (!TextUtils.isEmpty(initParam!!.query)) {
            params.put("query", initParam!!.query!!)
        }
        ApiQuery.post(
            ApiQuery.getAction("api/chat"),
            "zagsJournal",
            params
        ).onSuccess { _, response ->
            val rawList = response.getJSONArray("records")
            for (i in 0 until rawList.length()) {
                // A later regDate of 200 gives sortValue -200, which is below the -100 of a
                // regDate of 100.
                val r = ZagsRecordModel().apply {
                    setAttributes(rawList.getJSONObject(i))
                    // Newest registrations first
                    sortValue = -regDate.toDouble()
                }
                list.add(r)
            }
            // A missing or JSON-null pagination block resets pagination on pages above 1 only; on
            // page 1 the adapter is left as it is.
            if (response.has("pagination") && !response.isNull("pagination")) {
                adapter.setPagination(PaginationModel().apply {
                    setAttributes(response.getJSONObject("pagination"))
                })
            } else if (currentPage > 1) {
                adapter.badPagePagination(currentPage)
            }
        }.onFailure { _, response ->
            // A failure with no response (the network's) is recorded as the site not available.
            mNetworkException = LoadException(if (response != null) ApiQuery.getCodeString(response) else Const.ERROR_DESCR.NOT_AVAIL)
        }.execute()
        // This check relies on the callbacks having run by the time execute() returns.
        if (mNetworkException != null) {
            throw mNetworkException!!
        }
        // A short page, such as 12 records with a limit of 20, marks the list as not full.
        if (list.size < loadParam.limit) {
            list.full = false
        }
        return list
    }

    override fun prepareParams(loadParam: LoadParam) {
        // Already prepared params are left alone; past page 1 the load is no longer a first load,
        // while page 1 keeps the current value.
        if (!loadParam.prepared) {
            if (currentPage > 1) {
                loadParam.firstLoad = false
            }
        }
    }

    class InitParam(var query: String?) : RecyclerController.InitParam()

    class LoadParam(limit: Int, offset: Int) : RecyclerController.LoadParam(limit, offset) {

        var firstLoad = true

        /**
         * Restores firstLoad so the next load counts as a first load again.
         */
        override fun reset() {
            super.reset()
            firstLoad = true
        }
    }

    companion object {

        const val DEFAULT_LIMIT = 20

        /**
         * No failure handler is set on any companion call, so onSuccess runs only when the request
         * succeeds.
         */
        fun accept(onSuccess: () -> Unit) {
            val params = ApiParams()
            params.put("CK", SpacesApp.getInstance().ck)
            ApiQuery.post(ApiQuery.getAction("api/chat"), "zagsAccept", params)
                .onSuccess { _, _ ->
                    onSuccess()
                }
                .execute()
        }

        fun reg(partner: String, onSuccess: () -> Unit) {
            val params = ApiParams()
            params.put("CK", SpacesApp.getInstance().ck)
            params.put("partner", partner)
            ApiQuery.post(ApiQuery.getAction("api/chat"), "zagsReg", params)
                .onSuccess { _, response ->
                    // Notify observers about the new registration record
                    Observation.getInstance().post(Observation.NEW_ZAGS_RECORD, ZagsRecordModel().apply {
                        setAttributes(response.getJSONObject("record"))
                    })
                    onSuccess()
                }
                .execute()
        }

        fun unreg(onSuccess: () -> Unit) {
            val params = ApiParams()
            params.put("CK", SpacesApp.getInstance().ck)
            ApiQuery.post(ApiQuery.getAction("api/chat"), "zagsUnreg", params)
                .onSuccess { _, _ ->
                    onSuccess()
                }
                .execute()
        }
    }
}
