/*
 * Loads pages of chat users from the "api/chat" endpoint into a PeopleFragment adapter. InitParam
 * selects one of three request modes: viktorina rating, users of one room, or users across chats
 * with a friend flag. loadFromNetwork turns that mode into ApiParams, posts the query, fills a
 * ControllerList and pushes clears and pagination onto the UI thread. A failure is stored by the
 * failure callback and rethrown once execute returns. currentPage supplies the "P" parameter and
 * is read by prepareParams, but nothing in this class advances it.
 */
package com.mt.app.spaces.activities.chat.controllers

import android.text.TextUtils
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.chat.fragments.PeopleFragment
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.controllers.ControllerList
import com.mt.app.spaces.controllers.RecyclerController
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.PaginationModel
import com.mt.app.spaces.models.user.UserListItemModel
import org.json.JSONObject

class PeopleController(adapter: PeopleFragment.PeopleAdapter, ip: InitParam)
    : RecyclerController<PeopleController.InitParam, PeopleController.LoadParam>(adapter) {
    /**
     * Each constructor sets only its own mode's fields, and the rest keep their defaults. The
     * friend constructor leaves roomId at 0, so getMethod returns "getUsersInChats" for it.
     */
    class InitParam : RecyclerController.InitParam {
        var roomId = 0
        var query: String? = null
        var gender: Int? = null
        var viktorina: Boolean = false
        var vikSort: Int? = null
        var friend: Boolean = false
        constructor(roomId: Int, query: String?, gender: Int?) {
            this.roomId = roomId
            this.query = query
            this.gender = gender
        }

        constructor(roomId: Int, query: String?, vik: Boolean, vikSort: Int?) {
            this.roomId = roomId
            this.query = query
            this.viktorina = vik
            this.vikSort = vikSort
        }

        constructor(query: String?, friend: Boolean) {
            this.query = query
            this.friend = friend
        }

        fun getMethod(): String {
            // viktorina is checked before roomId, so roomId 5 with viktorina true still gives
            // "viktorinaRating".
            return if (viktorina) "viktorinaRating" else if (roomId > 0) "getUsersInChat" else "getUsersInChats"
        }

        /**
         * Follows the same branches as getMethod, using the request's parameter names; roomId 0,
         * query null and friend true give "query=null;Friend=true".
         */
        override fun toString(): String {
            if (viktorina) {
                return "Rid=" + roomId + ";query=" + query + ";Vik_sort=" + vikSort
            }
            return if (roomId > 0) {
                "Rid=" + roomId + ";query=" + query + ";Gender_filter=" + gender
            } else {
                "query=" + query + ";Friend=" + friend
            }
        }
    }

    class LoadParam(limit: Int, offset: Int) : RecyclerController.LoadParam(limit, offset) {
        /**
         * Stays true until prepareParams sees currentPage above 1; reset sets it back.
         */
        var firstLoad = true

        override fun reset() {
            super.reset()
            firstLoad = true
        }
    }

    init {
        init(ip)
    }

    override val adapter: PeopleFragment.PeopleAdapter
        get() = super.adapter as PeopleFragment.PeopleAdapter

    var currentPage = 1
    private var mNetworkException: LoadException? = null
    var usersCnt = 0
    var friendsCnt = 0
    var limit = 0

    public override fun createDefaultLoadParams(): LoadParam {
        val loadParam = LoadParam(DEFAULT_LIMIT, 0)
        loadParam.paged = true
        return loadParam
    }

    override fun loadFromNetwork(loadParam: LoadParam): ControllerList<UserListItemModel> {
        val list: ControllerList<UserListItemModel> = ControllerList<UserListItemModel>()
        // Cleared before each request so that an earlier failure is not rethrown.
        mNetworkException = null

        val params = ApiParams()
        params.put("P", currentPage)

        val initParam = initParam!!
        val query = initParam.query
        // A null or empty query is left out, and the !! only runs after isEmpty has ruled out
        // null.
        if (!TextUtils.isEmpty(query)) {
            params.put("query", query!!)
        }

        // Viktorina mode sends Rid even when roomId is 0, and sends Vik_sort only when it is set.
        if (initParam.viktorina) {
            params.put("Rid", initParam.roomId)
            initParam.vikSort?.let { params.put("Vik_sort", it) }
        } else {
            if (initParam.roomId > 0) {
                params.put("Rid", initParam.roomId)
                initParam.gender?.let { params.put("Gender_filter", it) }
            } else {
                params.put("Friend", initParam.friend)
            }
        }

        ApiQuery.post(ApiQuery.getAction("api/chat"), initParam.getMethod(), params)
                .onSuccess { code: Int, data: JSONObject ->
                    if (loadParam.forReload) {
                        // A reload empties the adapter on the UI thread before the new list is
                        // returned.
                        SpacesApp.runUI { adapter.clear(true) }
                    }
                    // Missing counts fall back to 0, but a missing "users" array makes
                    // getJSONArray throw.
                    usersCnt = data.optInt("usersCnt", 0)
                    friendsCnt = data.optInt("friendsCnt", 0)
                    val users = data.getJSONArray("users")

                    for (i in 0 until users.length()) {
                        val user = UserListItemModel()
                        val attrs = users.getJSONObject(i)
                        user.setAttributes(attrs)

                        if (initParam.viktorina) {
                            val entries = user.chatRoomState?.viktorina?.number ?: 0
                            // The entry count is negated, so in ascending sortValue order a user
                            // with 12 (-12.0) comes before one with 3 (-3.0).
                            user.sortValue = -entries.toDouble()
                        }

                        list.add(user)
                    }

                    // A viktorina search with a query leaves the adapter's pagination untouched.
                    if (initParam.viktorina && !TextUtils.isEmpty(initParam.query)) {
                        // no pagination update for viktorina searches
                    } else {
                        SpacesApp.runUI(Runnable {
                            if (data.has("pagination") && !data.isNull("pagination")) {
                                adapter.setPagination(PaginationModel().also {
                                    it.setAttributes(data.getJSONObject("pagination"))
                                })
                            } else if (currentPage > 1) {
                                adapter.badPagePagination(currentPage)
                            }
                        })
                    }
                }
                .onFailure { code: Int, body: JSONObject? ->
                    mNetworkException = LoadException(if (body != null) ApiQuery.getCodeString(body) else Const.ERROR_DESCR.NOT_AVAIL)
                }
                .execute()

        // Rethrown here so the caller receives the failure as a LoadException.
        if (mNetworkException != null) {
            throw mNetworkException!!
        }

        // A short page ends paging; for example, 13 users against a limit of 20 sets full to
        // false.
        if (list.size < loadParam.limit) {
            list.full = false
        }
        return list
    }

    override fun prepareParams(loadParam: LoadParam) {
        // Runs only for params not yet prepared, and marks them as a later load once past page 1.
        if (!loadParam.prepared) {
            if (currentPage > 1) {
                loadParam.firstLoad = false
            }
        }
    }

    fun onRefresh() {
        // Clears the no-more-data state so loading can resume after a refresh.
        setNoMoreData(false)
    }

    companion object {
        const val DEFAULT_LIMIT = 20
    }
}
