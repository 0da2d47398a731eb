/*
 * Loads pages of contacts for a recycler list from the api/user_groups action, posting mailList or
 * accessList according to the list type. InitParam fixes what is listed for the controller's
 * lifetime: an optional search string, an optional group and the talk-member flag. LoadParam
 * carries the limit and offset of each page. prepareParams moves the offset to the number of items
 * already in the adapter, then loadFromNetwork posts the request and returns the ControllerList
 * filled by the success handler. A failed query is turned into a LoadException that is thrown to
 * the caller.
 */
package com.mt.app.spaces.controllers

import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.search_contacts.SearchContactModel
import com.mt.app.spaces.models.search_contacts.SearchGroupModel

class SearchContactsController(
    adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out BaseModel>,
    ip: InitParam
) :
    RecyclerController<SearchContactsController.InitParam, SearchContactsController.LoadParam>(
        adapter
    )
{
    /**
     * Set by the failure callback and checked after execute. It is cleared before each request so
     * that an earlier failure is not thrown again.
     */
    private var mNetworkException: LoadException? = null

    /**
     * Values for InitParam.listType, and each one selects the action name that is posted.
     */
    object LIST_TYPE
    {
        const val MAIL = 1
        const val ACCESS = 2
    }

    /**
     * Hands ip to the base class init as soon as the controller is built.
     */
    init
    {
        init(ip)
    }

    /**
     * The first page uses the base class limit at offset 0.
     */
    override fun createDefaultLoadParams(): LoadParam
    {
        return LoadParam(RecyclerController.LIMIT, 0)
    }

    @Throws(LoadException::class)
    override fun loadFromNetwork(loadParam: LoadParam): ControllerList<SearchContactModel>
    {
        val controllerList = ControllerList<SearchContactModel>()

        val params = ApiParams()

        // Throws NullPointerException if no init parameters are set.
        val initParam = initParam!!

        val offset = loadParam.offset
        if (initParam.search != null)
        {
            params.put("sq", initParam.search!!)
        }
        if (initParam.talkMemberAdd)
        {
            params.put("Tma", 1)
        }
        // groupName is asserted non-null here, which holds because the group constructor sets
        // group and groupName together.
        if (initParam.group != null)
        {
            // the group filter is sent under a key built from the group id
            params.put("gl_cg_${initParam.group}", initParam.groupName!!)
        }

        // Any other list type gives an empty action name.
        val action = when (initParam.listType)
        {
            LIST_TYPE.MAIL ->
            {
                "mailList"
            }
            LIST_TYPE.ACCESS ->
            {
                "accessList"
            }
            else ->
            {
                ""
            }
        }

        params.put("L", loadParam.limit)
        params.put("O", loadParam.offset)

        mNetworkException = null

        ApiQuery.post(ApiQuery.getAction("api/user_groups"), action, params)
            .onSuccess(LoadFromNetworkSuccess(offset, controllerList, this))
            .onFailure { _, errorJson ->
                if (errorJson != null)
                {
                    SpacesApp.instance.showToast(ApiQuery.getCodeString(errorJson), Toast.LENGTH_SHORT)
                    mNetworkException = LoadException(ApiQuery.getCodeString(errorJson))
                }
                else
                {
                    mNetworkException = LoadException(Const.ERROR_DESCR.NOT_AVAIL)
                }
            }
            .execute()

        // Rethrows the exception recorded by the failure callback, which takes effect only if the
        // callbacks have run by the time execute returns.
        if (mNetworkException != null)
        {
            throw mNetworkException!!
        }

        // A short page, for example 12 items when the limit is 20, sets the list's full flag to
        // false.
        if (controllerList.size < loadParam.limit)
        {
            controllerList.setFull(false)
        }

        return controllerList
    }

    /**
     * Unless the params are already prepared, the next page starts after the items already loaded,
     * so with 40 items in the adapter the offset becomes 40.
     */
    override fun prepareParams(loadParam: LoadParam)
    {
        if (!loadParam.prepared)
        {
            loadParam.offset = adapter.size()
        }
    }

    /**
     * Built in one of two ways: from a group, which gives a mail list with no search, or from a
     * search string with a chosen list type.
     */
    class InitParam : RecyclerController.InitParam
    {
        var search: String?
        var group: Int? = null
        var groupName: String? = null
        var listType: Int
        var talkMemberAdd: Boolean
        var select = false

        constructor(groupModel: SearchGroupModel, talkMemberAdd: Boolean)
        {
            this.listType = LIST_TYPE.MAIL
            this.group = groupModel.id
            this.groupName = groupModel.name
            this.talkMemberAdd = talkMemberAdd

            search = null
        }

        constructor(
            search: String?,
            talkMemberAdd: Boolean,
            listType: Int = LIST_TYPE.MAIL
        )
        {
            this.search = search
            this.talkMemberAdd = talkMemberAdd
            this.listType = listType
        }

        // Only the search text appears in the string form.
        override fun toString(): String
        {
            return "q=$search"
        }
    }

    class LoadParam(limit: Int, offset: Int) :
        RecyclerController.LoadParam(limit, offset)
}
