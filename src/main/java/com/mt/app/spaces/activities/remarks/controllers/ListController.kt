/*
 * Loads one page from the "api/remarks" endpoint, either a community ban list or a user's remarks
 * depending on InitParam, and turns the JSON into list item models for the remarks adapter.
 * loadFromNetwork builds the request from currentPage and the init parameters, then posts it. Its
 * success callback fills the returned list, sets pagination on the UI thread and updates tabs,
 * subTabs, header and userInfo. A failure is recorded in mNetworkException and rethrown once
 * execute() returns, so the method depends on the callbacks having run by that point.
 */
package com.mt.app.spaces.activities.remarks.controllers

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.activities.remarks.fragments.ListFragment
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.controllers.ControllerList
import com.mt.app.spaces.controllers.RecyclerController
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.LabelModel
import com.mt.app.spaces.models.PaginationModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.remark.RemarkBanlistItemModel
import com.mt.app.spaces.models.remark.RemarkListItemModel
import com.mt.app.spaces.models.user.BanInfoModel
import org.json.JSONArray
import org.json.JSONObject

class ListController(adapter: ListFragment.RemarksAdapter, ip: InitParam) : RecyclerController<ListController.InitParam, ListController.LoadParam>(adapter) {
   var header: LabelModel? = null
   /**
    * Carries a failure from the onFailure callback back to loadFromNetwork, which throws it.
    */
   private var mNetworkException: LoadException? = null
   var userInfo: BanInfoModel? = null
   /**
    * Sent as "P" with each request. This class only reads it, so callers set the page before a
    * load.
    */
   var currentPage = 1
   var tabs: ArrayList<Tab> = ArrayList()
   var subTabs: ArrayList<Tab> = ArrayList()

   /**
    * Clears the no-more-data flag so a refresh can load again after the last page was reached.
    */
   fun onRefresh() {
      setNoMoreData(false)
   }

   override val adapter: ListFragment.RemarksAdapter
       get() = super.adapter as ListFragment.RemarksAdapter

   @Throws(LoadException::class)
   override fun loadFromNetwork(loadParam: LoadParam): ControllerList<BaseModel> {
      val list = ControllerList<BaseModel>()
      val params = ApiParams()
      params.put("P", currentPage)
      // The ban list mode sends only the community id and service. The user mode sends the user
      // name plus the optional list and filter.
      if ((initParam as InitParam).banlist) {
         params.put("Comm", (initParam as InitParam).comId)
         params.put("Service", (initParam as InitParam).service)
      } else {
         params.put("user", (initParam as InitParam).userName)
         // List and Filter are sent only when set, so a null leaves the server's default in
         // effect.
         if (initParam!!.list != null) {
            params.put("List", initParam!!.list!!)
         }
         if (initParam!!.filter != null) {
            params.put("Filter", initParam!!.filter!!)
         }
      }
      mNetworkException = null
      val action = if ((initParam as InitParam).banlist) "banlist" else "getListPage"
      ApiQuery.post(ApiQuery.getAction("api/remarks"), action, params)
         .onSuccess { status, response ->
            if (loadParam.forReload) {
               SpacesApp.runUI {
                  adapter!!.clear(true)
               }
            }
            var item: BaseModel
            // The array key depends on the mode: "items" for the ban list, "remarks" otherwise. A
            // missing key makes getJSONArray throw.
            if ((initParam as InitParam).banlist) {
               val items = response.getJSONArray("items")
               for (i in 0 until items.length()) {
                  item = RemarkBanlistItemModel()
                  item.setAttributes(items.getJSONObject(i))
                  list.add(item)
               }
            } else {
               val remarks = response.getJSONArray("remarks")
               for (i in 0 until remarks.length()) {
                  item = RemarkListItemModel()
                  item.setAttributes(remarks.getJSONObject(i))
                  list.add(item)
               }
            }
            SpacesApp.runUI {
               // When the response has no pagination and a page after the first was asked for, the
               // adapter is told that page is bad. For example, requesting page 3 with no
               // pagination block calls badPagePagination(3).
               if (response.has("pagination") && !response.isNull("pagination")) {
                  adapter?.setPagination(PaginationModel().apply { setAttributes(response.getJSONObject("pagination")) })
               } else if (currentPage > 1) {
                  adapter!!.badPagePagination(currentPage)
               }
            }
            // Tabs are replaced only when the response includes them, so an older tab list
            // survives responses without "tabs".
            if (response.has("tabs") && !response.isNull("tabs")) {
               val tbs: JSONArray = response.getJSONArray("tabs")
               val res = ArrayList<Tab>()
               for (i in 0 until tbs.length()) {
                  val t = tbs.getJSONObject(i)
                  // Top tabs carry a count but no filter, which is fixed at 0.
                  val tab = Tab(
                     t.getString("text"),
                     t.optString("URL", ""),
                     t.optInt("List", 0),
                     0,
                     t.optInt("cnt", 0)
                  )
                  res.add(tab)
               }
               tabs = res
            }
            if (response.has("subTabs") && !response.isNull("subTabs")) {
               val sbs = response.getJSONArray("subTabs")
               val res = java.util.ArrayList<Tab>()
               for (i in 0 until sbs.length()) {
                  val t: JSONObject = sbs.getJSONObject(i)
                  // Sub-tabs carry a filter and their count is fixed at 0.
                  val tab = Tab(
                     t.getString("text"),
                     t.optString("URL", ""),
                     t.optInt("List", 0),
                     t.optInt("Filter", 0),
                     0
                  )
                  res.add(tab)
               }
               subTabs = res
            }
            // Unlike the tabs, header and userInfo are reset to null whenever the response lacks
            // them.
            header =  if (response.has("header") && !response.isNull("header")) {
               LabelModel().apply { setAttributes(response.getJSONObject("header")) }
            } else {
               null
            }
            userInfo = if (response.has("userInfo") && !response.isNull("userInfo")) {
               BanInfoModel().apply { setAttributes(response.getJSONObject("userInfo")) }
            } else {
               null
            }
         }
         .onFailure { status, jObj ->
            mNetworkException = if (jObj != null) {
               LoadException(ApiQuery.getCodeString(jObj))
            } else {
               LoadException(Const.ERROR_DESCR.NOT_AVAIL)
            }
         }
         .execute()
      // Rethrows the failure recorded by onFailure so the caller sees this load as failed. It is
      // cleared at the start of each load.
      if (mNetworkException != null) {
         throw mNetworkException!!
      }
      // A short page marks the list as not full. With limit 10 and 7 items, isFull becomes false.
      if (list.size < loadParam.limit) {
         list.isFull = false
      }
      return list
   }

   /**
    * The first load asks for DEFAULT_LIMIT (10) items from offset 0, in paged mode.
    */
   public override fun createDefaultLoadParams(): LoadParam {
      return LoadParam(DEFAULT_LIMIT, 0).apply {
         paged = true
      }
   }

   override fun prepareParams(loadParam: LoadParam) {}

   /**
    * Which constructor is used decides the mode: only the community constructor sets banlist to
    * true.
    */
   class InitParam : RecyclerController.InitParam {
      var userName: String
      var banlist = false
      var comId: Long = 0
      var service = 0
      var list: Int? = null
      var filter: Int? = null

      // Community ban list
      constructor(comId: Long, service: Int) {
         this.userName = ""
         this.banlist = true
         this.comId = comId
         this.service = service
      }

      // Remarks of a user
      constructor(userName: String, list: Int?, filter: Int?) {
         this.userName = userName
         this.list = list
         this.filter = filter
      }
   }

   class LoadParam(limit: Int, offset: Int) : RecyclerController.LoadParam(limit, offset)
   /**
    * A tab or sub-tab parsed from the response. A missing URL, List, Filter or cnt falls back to
    * an empty string or 0.
    */
   data class Tab(val title: String, val url: String, val list: Int, val filter: Int, val cnt: Int)

   companion object {
      const val DEFAULT_LIMIT = 10
   }

   /**
    * Runs after the property initializers above, so every field already has its default value when
    * init(ip) is called.
    */
   init {
      init(ip)
   }
}
