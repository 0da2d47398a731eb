package com.mt.app.spaces.controllers

import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.base.SortedModel
import org.json.JSONObject

/**
 * A list that one API method (action/method) gives a page at a time. The request holds the
 * screen's params, then "O" (the items already shown) and "L" (the limit), then paramsAfter.
 * parse adds the answer's items to the page; a page shorter than the limit is the last. A failed
 * answer shows its message and stops loading until a retry.
 */
class PagedListController(
    adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out SortedModel>,
    private val limit: Int,
    private val action: String,
    private val method: String,
    private val params: (ApiParams) -> Unit,
    private val paramsAfter: (ApiParams) -> Unit = {},
    private val parse: (response: JSONObject, offset: Int, page: ControllerList<SortedModel>) -> Unit
) : RecyclerController<RecyclerController.InitParam, RecyclerController.LoadParam>(adapter) {

    init {
        init(InitParam())
    }

    fun reset() {
        setNoMoreData(false)
    }

    override fun createDefaultLoadParams() = LoadParam(limit, 0)

    override fun prepareParams(loadParam: LoadParam) {
        if (!loadParam.prepared) loadParam.offset = adapter.size()
    }

    @Throws(LoadException::class)
    override fun loadFromNetwork(loadParam: LoadParam): ControllerList<out SortedModel> {
        val result = ControllerList<SortedModel>()
        var error: LoadException? = null
        val apiParams = ApiParams()
        params(apiParams)
        apiParams.put("O", loadParam.offset)
        apiParams.put("L", loadParam.limit)
        paramsAfter(apiParams)
        ApiQuery.post(ApiQuery.getAction(action), method, apiParams)
            .onSuccess { _, response -> parse(response, loadParam.offset, result) }
            .onFailure { _, response ->
                if (response != null) {
                    SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
                    error = LoadException(ApiQuery.getCodeString(response))
                } else {
                    error = LoadException(Const.ERROR_DESCR.NOT_AVAIL)
                }
            }
            .execute()
        error?.let { throw it }
        if (result.size < loadParam.limit) result.isFull = false
        return result
    }
}
