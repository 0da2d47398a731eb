package com.mt.app.spaces.controllers

import com.mt.app.spaces.classes.api.ApiConst
import com.mt.app.spaces.models.search.SearchClusterModel
import org.json.JSONObject

/**
 * An outdated search token gives OUTDATED (the caller then asks for a new token); any other
 * failure gives NO_SEARCH. Both come with an empty cluster list.
 */
internal class FileSearchClustersFailure(
    private val onSuccess: (Int, List<SearchClusterModel>) -> Unit
) : (Int, JSONObject?) -> Unit {
    override fun invoke(responseCode: Int, response: JSONObject?) {
        val code = response?.optInt("code", 0) ?: 0
        if (code == ApiConst.API_CODE.FILES.ERR_SEARCH_OUTDATED) {
            onSuccess(SearchController.FILE_SEARCH_RESULT.OUTDATED, ArrayList())
        } else {
            onSuccess(SearchController.FILE_SEARCH_RESULT.NO_SEARCH, ArrayList())
        }
    }
}
