package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.search.SearchClusterModel
import org.json.JSONObject

/**
 * Hands the clusters of a files search to the caller with SUCCESS, or NOT_FOUND when the search
 * found nothing.
 */
internal class FileSearchClustersSuccess(
    private val onSuccess: (Int, List<SearchClusterModel>) -> Unit
) : (Int, JSONObject) -> Unit {
    override fun invoke(responseCode: Int, response: JSONObject) {
        val clusters = ArrayList<SearchClusterModel>()
        val arr = response.optJSONArray("clusters")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                clusters.add(SearchClusterModel().apply { setAttributes(arr.getJSONObject(i)) })
            }
        }
        val result = if (clusters.isEmpty() && response.optInt("count", 0) == 0)
            SearchController.FILE_SEARCH_RESULT.NOT_FOUND
        else
            SearchController.FILE_SEARCH_RESULT.SUCCESS
        onSuccess(result, clusters)
    }
}
