/*
 * Loads paged file-search results from the api/files "search" action into a SearchAdapter and
 * slips ad entries in among the files. Before each load, prepareParams works out the offset from
 * currentPage and the page size learned on the first load. loadFromNetwork then posts the query,
 * turns each returned file into a model with a falling sortValue, passes pagination to the
 * adapter, and rethrows any failure as a LoadException. The companion holds a search token shared
 * by all instances, which is sent as "stt" with both the result search and the cluster search.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.activities.search.fragments.SearchResultsFragment
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.AdsModel
import com.mt.app.spaces.models.PaginationModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.files.list.FileListModel
import com.mt.app.spaces.models.search.SearchClusterModel

class SearchController(adapter: SearchResultsFragment.SearchAdapter, ip: InitParam) :
    RecyclerController<SearchController.InitParam, SearchController.LoadParam>(adapter) {
    /**
     * The failure callback stores the error here, and loadFromNetwork throws it after execute().
     * It is cleared at the start of each load so that an earlier error is not thrown again.
     */
    private var mNetworkException: LoadException? = null
    /**
     * Pages are counted from 1, so page 1 gives offset 0.
     */
    var currentPage = 1
    /**
     * Holds the number of files counted on the first load, and prepareParams uses it as the page
     * size. While it is still 0, every page's offset works out to 0.
     */
    var limit = 0

    init {
        init(ip)
    }

    /**
     * The page size is the user's itemsPerPage when logged in, otherwise DEFAULT_LIMIT (20), and
     * the load starts at offset 0 in paged mode.
     */
    override fun createDefaultLoadParams(): LoadParam {
        var limit = DEFAULT_LIMIT
        if (AppAccountManager.instance.isAuth)
            limit = SpacesApp.instance.user!!.itemsPerPage
        val p = LoadParam(limit, 0)
        p.paged = true
        return p
    }

    @Throws(LoadException::class)
    override fun loadFromNetwork(loadParam: LoadParam): ControllerList<BaseModel> {
        mNetworkException = null
        val returnArr = ControllerList<BaseModel>()
        val params = ApiParams()
        params.put("stt", filesSearchToken)
        params.put("word", initParam!!.query)
        params.put("Slist", initParam!!.searchList)
        params.put("A", initParam!!.adultBlock)
        // The server offset uses loadParam.limit; for example, page 3 with limit 20 sends O=40.
        params.put("O", (currentPage - 1) * loadParam.limit)

        ApiQuery.post(ApiQuery.getAction("api/files"), "search", params)
            .onSuccess { _, response ->
                adapter.setupAds()
                val totalCnt = response.getInt("count")
                val filesArr = response.getJSONArray("files")
                val cnt = filesArr.length()
                var adsShown = 0
                for (i in 0 until cnt) {
                    val fileObj = filesArr.getJSONObject(i)
                    if (fileObj.has("player")) {
                        val attachModel =
                            Toolkit.getAttachmentFromMail(filesArr.getJSONObject(i))
                        if (attachModel != null) {
                            // sortValue falls with the absolute position, starting at -2. With
                            // offset 20, i=0 gives -22.0 and i=1 gives -23.0.
                            attachModel.sortValue =
                                -2.0 + -1.0 * (i + loadParam.offset).toDouble()
                            returnArr.add(attachModel)
                        }
                    } else {
                        val fileModel = FileListModel(fileObj)
                        fileModel.sortValue = -2.0 + -1.0 * (i + loadParam.offset).toDouble()
                        returnArr.add(fileModel)
                    }
                    // filesCnt starts at the offset, so the every-fourth-file rule runs over the
                    // whole result list rather than resetting each page. With offset 20, the first
                    // file here makes it 21.
                    loadParam.filesCnt++
                    // An ad goes after every 4th file, at most 3 per page and never after the last file
                    if (loadParam.filesCnt % 4 == 0) {
                        val reklamaOff =
                            AppAccountManager.instance.isAuth && SpacesApp.instance.user!!.isReklamaOff
                        if (!reklamaOff) {
                            if (adsShown < 3 && i != cnt - 1) {
                                // adsCnt is seeded from adapter.adsCnt(), so ad ids continue from
                                // the ads already shown.
                                val adsModel = AdsModel(loadParam.adsCnt)
                                adsModel.outerId = loadParam.adsCnt
                                // The ad copies the sortValue of the file just added, which keeps
                                // it beside that file.
                                adsModel.sortValue = returnArr[returnArr.size - 1].sortValue
                                returnArr.add(adsModel)
                                loadParam.adsCnt++
                                adsShown++
                            }
                        }
                    }
                }

                // Only the first load sets the page size. For example, 20 files there make later
                // pages start at 20, 40 and so on.
                if (loadParam.firstLoad) this.limit = loadParam.filesCnt

                // If the response has no pagination object beyond page 1, the adapter is told that
                // the page is bad instead.
                if (response.has("pagination") && !response.isNull("pagination")) adapter.setPagination(
                    PaginationModel().apply {
                        setAttributes(response.getJSONObject("pagination"))
                    }
                )
                else if (currentPage > 1) adapter.badPagePagination(currentPage)

                // The list is marked with setFull(false) when the server returns no files or this
                // page reaches the total. For example, offset 40 + limit 20 ≥ 55 total.
                if (filesArr.length() == 0 || loadParam.offset + loadParam.limit >= totalCnt) {
                    returnArr.setFull(false);
                }
            }
            .onFailure { _, resp ->
                mNetworkException = if (resp != null) {
                    LoadException(ApiQuery.getCodeString(resp))
                } else {
                    LoadException(Const.ERROR_DESCR.NOT_AVAIL)
                }
            }
            .execute()
        if (mNetworkException != null) {
            throw (mNetworkException as LoadException)
        }
        return returnArr
    }

    override fun prepareParams(loadParam: LoadParam) {
        // Returns early when the params are already flagged as prepared, so their offset and
        // counters are not recomputed.
        if (loadParam.prepared) return

        loadParam.offset = (currentPage - 1) * this.limit
        loadParam.filesCnt = loadParam.offset
        loadParam.adsCnt = adapter.adsCnt()
        // Any later page clears firstLoad, so it cannot overwrite the page size fixed by the first
        // load.
        if (loadParam.offset > 0) loadParam.firstLoad = false
    }

    override val adapter: SearchResultsFragment.SearchAdapter
        get() = super.adapter as SearchResultsFragment.SearchAdapter

    /**
     * Clears the no-more-data state so that loading can resume after a refresh.
     */
    fun onRefresh() {
        setNoMoreData(false)
    }

    object FILE_SEARCH_RESULT {
        const val SUCCESS = 0
        const val NO_SEARCH = 1
        const val NOT_FOUND = 2
        const val OUTDATED = 3
    }

    class InitParam(var query: String, var searchList: Int, var adultBlock: Boolean) :
        RecyclerController.InitParam() {

        override fun toString(): String {
            // Renders the three init values in query-string form.
            return "word=" + query + "&Slist=" + searchList + "&A=" + adultBlock
        }
    }

    class LoadParam(limit: Int, offset: Int) : RecyclerController.LoadParam(limit, offset) {
        var adsCnt: Int = 0
        var filesCnt: Int = 0
        var firstLoad: Boolean = true

        /**
         * Besides the base reset, this zeroes both counters and restores firstLoad, so the next
         * load behaves like a first page.
         */
        override fun reset() {
            super.reset()
            filesCnt = 0
            adsCnt = 0
            firstLoad = true
        }
    }

    companion object {

        const val DEFAULT_LIMIT = 20
        /**
         * Sent as "stt" by both search requests, and it starts out empty.
         */
        var filesSearchToken = ""

        /**
         * Uses the same search action without Slist or an offset, and passes both the success
         * handler and the failure handler the caller's single callback.
         */
        fun getFileSearchClusters(query: String, adult: Boolean, onSuccess: (Int, List<SearchClusterModel>) -> Unit) {
            val params = ApiParams()
            params.put("word", query)
            params.put("A", adult)
            params.put("stt", filesSearchToken)

            ApiQuery.post(ApiQuery.getAction("api/files"), "search", params)
                .onSuccess(FileSearchClustersSuccess(onSuccess))
                .onFailure(FileSearchClustersFailure(onSuccess))
                .execute()
        }

        /**
         * Registers only a success handler, so the callback is reached only through a successful
         * response.
         */
        fun getSuggestions(text: String, onSuccess : (suggestions: List<String>)->Unit) {

            ApiQuery.post(ApiQuery.getAction("api/search"), "getSuggestions", ApiParams().apply { put("q", text) })
                .onSuccess(SuggestionsSuccess(onSuccess))
                .execute()
        }

        /**
         * then() runs after the token success handler, and only on success.
         */
        fun obtainFileSearchToken(then: () -> Unit = {}) {
            ApiQuery.post(ApiQuery.getAction("api/files"), "getSearchToken", ApiParams())
                .onSuccess { code, response -> ObtainFileSearchTokenSuccess(code, response); then() }
                .execute()
        }
    }
}
