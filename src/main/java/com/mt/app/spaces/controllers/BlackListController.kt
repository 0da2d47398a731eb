/*
 * Pages through the blacklist for a recycler list and offers standalone calls to add, remove and
 * explain a block, all against the api/blacklist endpoint. The paging part plugs into
 * RecyclerController: createDefaultLoadParams starts at offset 0, prepareParams moves the offset
 * to the adapter's size, and loadFromNetwork turns the users array into BlackListUserModel items.
 * Errors from the list request leave the callbacks through mNetworkException and are thrown as
 * LoadException. The companion functions need no controller instance and report through callbacks,
 * toasts and, for add, an Observation event.
 */
package com.mt.app.spaces.controllers

import android.content.Context
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.blacklist.BlackListDetailsModel
import com.mt.app.spaces.models.blacklist.BlackListUserModel
import com.mt.app.spaces.models.base.BaseModel

/**
 *
 * Контроллер для работы с черным списком
 */
class BlackListController(
    adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out BaseModel>,
    ip: InitParam
) : RecyclerController<BlackListController.InitParam, BlackListController.LoadParam>(adapter) {
    class InitParam : RecyclerController.InitParam() {
        /**
         * The class adds no fields, so its string form is empty.
         */
        override fun toString() = ""
    }

    class LoadParam(limit: Int, offset: Int) : RecyclerController.LoadParam(limit, offset)

    init {
        super.init(ip)
    }

    override fun createDefaultLoadParams() = LoadParam(DEFAULT_LIMIT, 0)

    @Throws(LoadException::class)
    override fun loadFromNetwork(loadParam: LoadParam): ControllerList<BlackListUserModel> {
        val items = ControllerList<BlackListUserModel>()
        // Cleared first so that an error left from an earlier call does not make this load throw.
        mNetworkException = null
        // The page size sent is DEFAULT_LIMIT read at call time, so a change to that var affects
        // the next request.
        val params = ApiParams()
            .put("O", loadParam.offset)
            .put("L", DEFAULT_LIMIT)
        ApiQuery.post(ApiQuery.getAction("api/blacklist"), "list", params)
            .onSuccess { _, result ->
                val users = result.getJSONArray("users")
                // Each entry of users becomes one model, in response order; an empty array gives
                // an empty list.
                for (i in 0 until users.length()) {
                    val user = BlackListUserModel()
                    user.setAttributes(users.getJSONObject(i))
                    items.add(user)
                }
            }
            .onFailure { _, result ->
                if (result != null) {
                    SpacesApp.getInstance().showToast(ApiQuery.getCodeString(result), Toast.LENGTH_SHORT)
                    mNetworkException = LoadException(ApiQuery.getCodeString(result))
                } else {
                    mNetworkException = LoadException(Const.ERROR_DESCR.NOT_AVAIL)
                }
            }
            .execute();
        // items and mNetworkException are filled inside the callbacks, so reading them here relies
        // on execute() having run those callbacks before it returns.
        if (mNetworkException != null)
            throw mNetworkException as LoadException
        return items
    }

    /**
     * Clears the no-more-data flag so that later loads are not stopped by an earlier end of list.
     */
    fun onRefresh() {
        setNoMoreData(false)
    }

    /**
     * Only unprepared params change: with 60 users already in the adapter the offset becomes 60,
     * so the request sends O=60 and L=30 and continues after the loaded rows.
     */
    override fun prepareParams(loadParam: LoadParam) {
        if (!loadParam.prepared) {
            loadParam.offset = adapter.size()
        }
    }

    companion object {
        /**
         * Page size for every list request; as a mutable companion var, a change applies to all
         * instances.
         */
        var DEFAULT_LIMIT = 30
        /**
         * Bans userName in the context of the object given by Ot and Oid, with banTime sent as
         * Ban_time and the complaint flag sent as Complain.
         */
        fun add(
            context: Context,
            objectType: Int,
            objectId: Int,
            commentText: String,
            userName: String,
            banTime: Int,
            sendAdminComplain: Boolean,
            onSuccess: () -> Unit
        ) {
            // The dialog is hidden in both the success and the failure callback.
            Toolkit.showProgressDialog(R.string.loading, context)
            val params = ApiParams()
                .put("user_comment", commentText)
                .put("Ban_time", banTime)
                .put("user", userName)
                .put("Ot", objectType)
                .put("Oid", objectId)
                .put("CK", SpacesApp.getInstance().ck)
            params.put("Complain", sendAdminComplain)
            ApiQuery.post(ApiQuery.getAction("api/blacklist"), "add", params)
                .onSuccess { _, result ->
                    Toolkit.hideProgressDialog()
                    // Announces the ban under ACTION_USER_BAN with the user name, so that parts of
                    // the app observing Observation can react.
                    Observation.getInstance().post(
                        Observation.ACTION_USER_BAN,
                        userName
                    )
                    SpacesApp.getInstance().showToast(
                        SpacesApp.s(R.string.user_has_been_banned),
                        Toast.LENGTH_LONG
                    )
                    onSuccess.invoke()
                }
                .onFailure { _, result ->
                    Toolkit.hideProgressDialog()
                    if (result != null) SpacesApp.getInstance().showToast(ApiQuery.getCodeString(result), Toast.LENGTH_SHORT)
                }
                .execute()
        }

        /**
         * Removes userName from the blacklist. No onFailure handler is attached here, so a failed
         * request gives the caller no callback and no toast from this code.
         */
        fun delete(userName: String, onSuccess: Runnable) {
            val params = ApiParams()
                .put("CK", SpacesApp.getInstance().ck)
                .put("user", userName)
            ApiQuery.post(ApiQuery.getAction("api/blacklist"), "delete", params)
                .onSuccess { _, result ->
                    onSuccess.run()
                }
                .execute()
        }

        /**
         * Why and until when a user is blocked (blacklist/details). stranger is true when the
         * block was set by the other user, not by me. The progress dialog shows while loading;
         * onError runs on any failure.
         */
        fun details(context: Context, userName: String, stranger: Boolean, onSuccess: (BlackListDetailsModel) -> Unit, onError: () -> Unit) {
            Toolkit.showProgressDialog(R.string.loading, context)
            val params = ApiParams()
                .put("user", userName)
                .put("Stranger", stranger)
            ApiQuery.post(ApiQuery.getAction("api/blacklist"), "details", params)
                .onSuccess { _, result ->
                    Toolkit.hideProgressDialog()
                    // The whole response object, not a nested key, fills the details model.
                    onSuccess(BlackListDetailsModel().apply { setAttributes(result) })
                }
                .onFailure { _, result ->
                    Toolkit.hideProgressDialog()
                    if (result != null) SpacesApp.getInstance().showToast(ApiQuery.getCodeString(result), Toast.LENGTH_SHORT)
                    onError()
                }
                .execute()
        }
    }

    /**
     * Written in loadFromNetwork's failure callback and read right after execute(); it lives on
     * the instance, not on the call.
     */
    private var mNetworkException: LoadException? = null
}
