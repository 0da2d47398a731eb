/*
 * Loads a diary's topics (a user's, or a community's by address or id) into a recycler adapter and
 * caches the main list in the local database. It also wraps the other diary API actions in
 * companion functions, each posting to the api/diary action and passing the response to a
 * callback. The RecyclerController hooks share the controller's state: createDefaultLoadParams,
 * prepareParams, loadFromDB, loadFromNetwork, saveItemsToDB and refreshItems. Of that state,
 * initParam and currentPage shape every request, and shortMode, taken from the last getTopics
 * response, decides whether topics are built as DiaryShortListModel or DiaryListItemModel. Each
 * successful getTopics response also refreshes the description, permission flags, channels, tags
 * and attachments that other screens read from the controller.
 */
package com.mt.app.spaces.controllers

import android.text.TextUtils
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.LocationModel
import com.mt.app.spaces.models.PaginationModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.blogs.channels.ChannelCategoryModel
import com.mt.app.spaces.models.blogs.channels.ChannelForAddModel
import com.mt.app.spaces.models.diary.BaseDiaryTopicModel
import com.mt.app.spaces.models.diary.DiaryListItemModel
import com.mt.app.spaces.models.diary.DiaryPageModel
import com.mt.app.spaces.models.diary.DiaryShortListModel
import com.mt.app.spaces.models.diary.DiaryTopicForEditModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.tags.TagModel
import com.mt.app.spaces.models.user.ShortModeModel
import com.mt.app.spaces.room.DiaryTopicEntity
import java.util.LinkedList
import org.json.JSONObject

/**
 * Serves the topics of a single owner given by InitParam. The result can be narrowed by list type
 * and search query, and the init block hands ip to init() once construction reaches it.
 */
class DiaryController(
    adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out BaseDiaryTopicModel>,
    ip: InitParam
) :
    RecyclerController<DiaryController.InitParam, DiaryController.LoadParam>(
        adapter
    ) {
    /**
     * ALL is the only list type that is read from and saved to the database. getTopics sends any
     * positive value as List, so ALL is left out of the request.
     */
    object LIST_TYPE {
        const val ALL = 0
        const val POSTPONED = 4
    }

    /**
     * Describes whose topics to load. loadFromNetwork sends userName and address only when
     * non-empty and comId only when positive, so an owner given as a community address, for
     * example, goes out as just an address key.
     */
    class InitParam(
        userName: String?,
        address: String?,
        comId: Int,
        query: String? = null,
        list: Int = LIST_TYPE.ALL
    ) : RecyclerController.InitParam() {
        val address: String? = address
        val userName: String? = userName
        val comId: Int = comId
        val query: String? = query
        val list: Int = list
    }

    /**
     * Holds everything the create, edit and topicPreview requests send. All fields are private,
     * and compile() is the only way they reach the server.
     */
    class TopicCreateParams(
        private val header: String = "",
        private val body: String = "",
        private val attachments: List<AttachModel>,
        private val accessParams: ApiParams,
        private val pollId: Int = 0,
        private val ownerParams: OwnerParams? = null,
        private val postponeParams: PostponeParams? = null,
        private val adult: Boolean = false,
        private val fromComm: Boolean = false,
        private val needDeleteChannel: Boolean = false, // скидывать канал редактируемому топику
        private val newTags: String = "", // новые теги
        private val tids: ArrayList<Int> = ArrayList(),
        private val channelId: Int = 0
    ) {
        /**
         * Date and time for a postponed topic. compile() merges them into the topic request as
         * ctime_* keys.
         */
        class PostponeParams(
            private val hidden: Boolean = false,
            private val year: Int,
            private val month: Int,
            private val day: Int,
            private val hour: Int,
            private val minute: Int
        ) {
            /**
             * Returns the time fields plus the hidden flag. The month goes out one higher than
             * stored, so month 0 is sent as 1 and month 11 as 12.
             */
            fun compile(): ApiParams {
                val result = ApiParams()
                result.put("ctime_year", year)
                result.put("ctime_month", month + 1)
                result.put("ctime_day", day)
                result.put("ctime_hour", hour)
                result.put("ctime_minute", minute)
                result.put("postpone_settings_hidden", hidden)
                return result
            }
        }

        /**
         * Identifies the owner of a diary. The companion factories set exactly one of name,
         * address or comId.
         */
        class OwnerParams {
            var name: String = ""
            var address: String = ""
            var comId: Int = 0
                set(value) {
                    field = value
                }
            /**
             * True when an address is set or comId is positive, so forComm(…) results are
             * communities and forUser(…) results are not.
             */
            val isComm
                get() =
                    !TextUtils.isEmpty(address) || comId > 0

            /**
             * Adds only the fields that are set. A factory-built owner therefore yields a single
             * key, for example forComm(5) gives Comm=5 and forUser("ann") gives name=ann.
             */
            fun compile(): ApiParams {
                val result = ApiParams()
                if (!TextUtils.isEmpty(name)) {
                    result.put("name", name)
                }
                if (!TextUtils.isEmpty(address)) {
                    result.put("address", address)
                }
                if (comId > 0) {
                    result.put("Comm", comId)
                }
                return result
            }

            companion object {
                /**
                 * Picks the owner by priority: address first, then a positive comId, then
                 * userName. For example, ("bob", "", 7) returns forComm(7) and drops the name,
                 * while ("bob", "", 0) returns forUser("bob").
                 */
                fun fromParams(userName: String, address: String, comId: Int): OwnerParams {
                    if (!TextUtils.isEmpty(address)) {
                        return forComm(address)
                    } else if (comId > 0) {
                        return forComm(comId)
                    } else {
                        return forUser(userName)
                    }
                }

                fun forComm(address: String): OwnerParams {
                    val result = OwnerParams()
                    result.address = address
                    return result
                }

                fun forComm(comId: Int): OwnerParams {
                    val result = OwnerParams()
                    result.comId = comId
                    return result
                }

                fun forUser(name: String): OwnerParams {
                    val result = OwnerParams()
                    result.name = name
                    return result
                }
            }
        }

        /**
         * Builds on ApiParams made from accessParams, then adds the topic's text, token and
         * attachments. Poll, Adult and tiD are always sent, even at 0, false or empty. From_comm,
         * new_tags, Channel and ch_rst_btn are only added when set, and the postpone and owner
         * parameters are merged in with add().
         */
        fun compile(): ApiParams {
            val params: ApiParams = ApiParams(accessParams)
            params.put("headeR", header)
            params.put("subjeCt", body)
            params.put("CK", SpacesApp.getInstance().ck)
            for (item in attachments) {
                // Each attachment is encoded as outerId_type, so outerId 42 of type 3 becomes
                // "42_3".
                params.put("atT", "${item.outerId}_${item.type}")
            }
            params.put("Poll", pollId)
            params.put("Adult", adult)
            if (fromComm) {
                params.put("From_comm", true)
            }
            postponeParams?.let {
                params.add(it.compile())
            }
            ownerParams?.let {
                params.add(it.compile())
            }
            if (!TextUtils.isEmpty(newTags)) {
                params.put("new_tags", newTags)
            }
            params.put("tiD", tids)
            if (channelId > 0) {
                params.put("Channel", channelId)
            }
            if (needDeleteChannel) {
                params.put("ch_rst_btn", 1)
            }
            return params
        }
    }

    /**
     * Set by the getTopics failure callback and checked right after execute(). loadFromNetwork
     * clears it first so that an earlier failure is not thrown again.
     */
    private var mNetworkException: LoadException? = null
    /**
     * Replaced on every successful getTopics. It is null until then, and every check treats null
     * as not short, so the first database read and save use full list items.
     */
    var shortMode: ShortModeModel? = null

    /**
     * Stateless request helpers. Each builds ApiParams, posts one named action to api/diary and
     * hands the result to the caller's lambda through a response callback.
     */
    companion object {

        /**
         * Sends the search text as query and the inList flag as Il.
         */
        fun searchChannels(
            query: String,
            inList: Boolean,
            onSuccess: (list: ArrayList<ChannelForAddModel>) -> Unit
        ) {
            val params = ApiParams()
            params.put("query", query)
            params.put("Il", inList)
            ApiQuery.post(ApiQuery.getAction("api/diary"), "searchChannels", params)
                .onSuccess(SearchChannelsResponse(onSuccess))
                .execute()
        }

        fun getCategoryChannels(
            categoryId: Int,
            onSuccess: (list: ArrayList<ChannelForAddModel>) -> Unit
        ) {
            val params = ApiParams()
            params.put("Category", categoryId)
            ApiQuery.post(ApiQuery.getAction("api/diary"), "getCategoryChannels", params)
                .onSuccess(CategoryChannelsCallback(onSuccess))
                .execute()
        }

        fun getChannelCategories(
            onSuccess: (list: ArrayList<ChannelCategoryModel>) -> Unit
        ) {
            ApiQuery.post(ApiQuery.getAction("api/diary"), "getChannelsCategories", ApiParams())
                .onSuccess(ChannelCategoriesCallback(onSuccess))
                .execute()
        }

        fun getUserChannelsAndTags(
            onSuccess: Function4<
                    ArrayList<ChannelForAddModel>,
                    ArrayList<ArrayList<TagModel>>,
                    ArrayList<AttachModel>,
                    ArrayList<AttachModel>, Unit
                    >
        ) {
            ApiQuery.post(ApiQuery.getAction("api/diary"), "getUserCreateInfo", ApiParams())
                .onSuccess(UserChannelsAndTagsResponse(onSuccess))
                .execute()
        }

        /**
         * Posts the compiled topic. onSuccess gets the new topic id, and failures go to
         * onChannelError through CreateErrorCallback.
         */
        fun create(
            params: TopicCreateParams,
            onSuccess: (tid: String) -> Unit,
            onChannelError: (errorText: String) -> Unit
        ) {
            ApiQuery.post(ApiQuery.getAction("api/diary"), "create", params.compile())
                .onSuccess(CreateSuccessCallback(onSuccess))
                .onFailure(CreateErrorCallback(onChannelError))
                .execute()
        }

        @JvmStatic
        fun shareParams(text: String, shareType: Int, shareId: Int, adult: Boolean): ApiParams {
            val params = ApiParams()
            params.put("subject", text)
            params.put("Tab", 1)
            params.put("Ot", shareType)
            params.put("Oid", shareId)
            params.put("Adult", adult)
            params.put("CK", SpacesApp.getInstance().ck)
            return params
        }

        @JvmStatic
        fun share(params: ApiParams, onSuccess: (tid: String) -> Unit) {
            ApiQuery.post(ApiQuery.getAction("api/diary"), "shareObject", params)
                .onSuccess(ShareResponse(onSuccess))
                .execute()
        }

        fun getTopicForEdit(topicId: Int, onSuccess: (topic: DiaryTopicForEditModel) -> Unit) {
            val params = ApiParams()
            params.put("Id", topicId)
            ApiQuery.post(ApiQuery.getAction("api/diary"), "getTopicForEdit", params)
                .onSuccess(TopicForEditCallback(onSuccess))
                .execute()
        }

        /**
         * Toggles the topic's fixed state on the server. onSuccess receives the resulting isFixed
         * flag.
         */
        fun fix(id: Int, onSuccess: (isFixed: Boolean) -> Unit) {
            val params = ApiParams()
            params.put("Id", id)
            params.put("Ck", SpacesApp.getInstance().ck)
            ApiQuery.post(ApiQuery.getAction("api/diary"), "fix", params)
                .onSuccess(FixSuccessCallback(onSuccess))
                .execute()
        }

        fun delete(id: Int, onSuccess: () -> Unit) {
            val params = ApiParams()
            params.put("Id", id)
            params.put("Ck", SpacesApp.getInstance().ck)
            ApiQuery.post(ApiQuery.getAction("api/diary"), "delete", params)
                .onSuccess(DeleteSuccessCallback(onSuccess))
                .execute()
        }

        /**
         * Writes Id and Ck into the caller's accessParams object itself, so that object carries
         * them afterwards.
         */
        fun editAccess(id: Int, accessParams: ApiParams, onSuccess: (url: String) -> Unit) {
            accessParams.put("Id", id)
            accessParams.put("Ck", SpacesApp.getInstance().ck)
            ApiQuery.post(ApiQuery.getAction("api/diary"), "editAccess", accessParams)
                .onSuccess(EditAccessSuccessCallback(onSuccess))
                .execute()
        }

        /**
         * Sends the owner keys from owner.compile() plus the text under description. descrPreview
         * sends the same text under descr instead.
         */
        fun editDiaryDescr(
            description: String,
            owner: TopicCreateParams.OwnerParams,
            onSuccess: (result: String) -> Unit
        ) {
            val params = owner.compile()
            params.put("description", description)
            ApiQuery.post(ApiQuery.getAction("api/diary"), "editDescr", params)
                .onSuccess(EditDiaryDescrSuccessCallback(onSuccess))
                .execute()
        }

        /**
         * The url is passed both as the request parameter and to TopicPageCallback.
         */
        fun getTopicPage(
            url: String,
            onSuccess: (topic: DiaryPageModel, location: LocationModel?) -> Unit
        ) {
            val params = ApiParams()
            params.put("url", url)
            ApiQuery.post(ApiQuery.getAction("api/diary"), "getTopicPage", params)
                .onSuccess(TopicPageCallback(onSuccess, url))
                .execute()
        }

        /**
         * Publishes the topic with the given id, and onSuccess receives the resulting page.
         */
        fun publish(id: Int, onSuccess: (page: DiaryPageModel) -> Unit) {
            val params = ApiParams()
            params.put("Id", id)
            params.put("CK", SpacesApp.getInstance().ck)
            ApiQuery.post(ApiQuery.getAction("api/diary"), "publish", params)
                .onSuccess(PublishResponse(onSuccess))
                .execute()
        }

        /**
         * Previews a diary description for the given owner. Failures call onFail with no details.
         */
        fun descrPreview(
            description: String, owner: TopicCreateParams.OwnerParams,
            onSuccess: (preview: String) -> Unit,
            onFail: () -> Unit
        ) {
            val params = owner.compile()
            params.put("descr", description)
            ApiQuery.post(ApiQuery.getAction("api/diary"), "descrPreview", params)
                .onSuccess(DescrPreviewSuccessCallback(onSuccess))
                .onFailure(DescrPreviewFailCallback(onFail))
                .execute()
        }

        /**
         * Like create(), but always adds Id to the compiled parameters, which selects the topic to
         * change.
         */
        fun edit(
            topicId: Int, params: TopicCreateParams,
            onSuccess: (tid: String) -> Unit,
            onChannelError: (error: String) -> Unit
        ) {
            ApiQuery.post(ApiQuery.getAction("api/diary"), "edit", params.compile().apply {
                put("Id", topicId)
            })
                .onSuccess(EditSuccessCallback(onSuccess))
                .onFailure(EditErrorCallback(onChannelError))
                .execute()
        }

        /**
         * Id is added only for a positive topicId, so passing 0 previews a topic that has not been
         * created yet.
         */
        fun topicPreview(
            topicId: Int, params: TopicCreateParams,
            onSuccess: (page: DiaryPageModel) -> Unit,
            onFail: () -> Unit
        ) {
            ApiQuery.post(ApiQuery.getAction("api/diary"), "topicPreview", params.compile().apply {
                if (topicId > 0) {
                    put("Id", topicId)
                }
            })
                .onSuccess(TopicPreviewResponse(onSuccess))
                .onFailure(TopicPreviewFailResponse(onFail))
                .execute()
        }
        /**
         * The form for banning topics (diary/topicBanForm). The caller gets the form title, the
         * topics as short list items and the form widgets.
         */
        fun topicBanForm(
            ids: Set<Long>,
            onSuccess: (header: String, topics: ArrayList<DiaryShortListModel>, formWidgets: ArrayList<BaseModel>) -> Unit
        ) {
            // The ids set is sent as one IdS value.
            val params = ApiParams()
            params.put("IdS", ids)
            ApiQuery.post(ApiQuery.getAction("api/diary"), "topicBanForm", params)
                .onSuccess { _, response ->
                    val topics = ArrayList<DiaryShortListModel>()
                    // A missing topics array leaves the list empty, and a missing header becomes
                    // "", so onSuccess always runs on success.
                    response.optJSONArray("topics")?.let { arr ->
                        for (i in 0 until arr.length()) topics.add(DiaryShortListModel().apply { setAttributes(arr.getJSONObject(i)) })
                    }
                    onSuccess(response.optString("header", ""), topics, banFormWidgets(response))
                }
                .execute()
        }

        /**
         * Writes IdS and CK into the caller's params object. On failure the server's code string
         * is shown as a toast only when there is a response, and onSuccess is not called.
         */
        fun banTopic(ids: Set<Long>, params: ApiParams, onSuccess: () -> Unit) {
            params.put("IdS", ids)
            params.put("CK", SpacesApp.getInstance().ck)
            ApiQuery.post(ApiQuery.getAction("api/diary"), "banTopic", params)
                .onSuccess { _, _ -> onSuccess() }
                .onFailure { _, response ->
                    if (response != null) SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
                }
                .execute()
        }

        /**
         * The form for banning the author of an object from the blog (diary/userBanForm).
         */
        fun userBanForm(objectType: Int, objectId: Long, onSuccess: (formWidgets: ArrayList<BaseModel>) -> Unit) {
            // The object is identified by type (Ot) and id (Oid), the same pair banUser() sends.
            val params = ApiParams()
            params.put("Ot", objectType)
            params.put("Oid", objectId)
            ApiQuery.post(ApiQuery.getAction("api/diary"), "userBanForm", params)
                .onSuccess { _, response -> onSuccess(banFormWidgets(response)) }
                .execute()
        }

        /**
         * Bans the author; the caller shows the server's message.
         */
        fun banUser(objectType: Int, objectId: Long, params: ApiParams, onSuccess: (message: String) -> Unit) {
            // Writes Ot, Oid and CK into the caller's params, which normally hold the values from
            // userBanForm's widgets. A missing message reaches onSuccess as "".
            params.put("Ot", objectType)
            params.put("Oid", objectId)
            params.put("CK", SpacesApp.getInstance().ck)
            ApiQuery.post(ApiQuery.getAction("api/diary"), "banUser", params)
                .onSuccess { _, response -> onSuccess(response.optString("message", "")) }
                .onFailure { _, response ->
                    if (response != null) SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
                }
                .execute()
        }

        /**
         * Turns each widgets entry into a model via BaseModel.instanceByJSON and skips entries
         * that return null, so the list can be shorter than the array. A missing array gives an
         * empty list.
         */
        private fun banFormWidgets(response: JSONObject): ArrayList<BaseModel> {
            val widgets = ArrayList<BaseModel>()
            response.optJSONArray("widgets")?.let { arr ->
                for (i in 0 until arr.length()) BaseModel.instanceByJSON(arr.getJSONObject(i))?.let { widgets.add(it) }
            }
            return widgets
        }
    }

    /**
     * Both descriptions are overwritten on every successful getTopics.
     */
    var description = ""
    var rawDescription = ""
    var tagsUrl = ""
    /**
     * Only replaced when a response carries a non-null location, so a response without one keeps
     * the previous value.
     */
    var location: LocationModel? = null
    var canEditDiary: Boolean = false
    /**
     * Refilled only when a response includes microblog. Otherwise the lists from the last such
     * response stay.
     */
    var myChannels: ArrayList<ChannelForAddModel> = arrayListOf()
    var myTags: ArrayList<ArrayList<TagModel>> = arrayListOf()
    /**
     * Both attachment lists are final and cleared and refilled in place, so any holder of the
     * reference sees the new contents.
     */
    val myTileAttaches = ArrayList<AttachModel>() // прикрепления для тайлов
    val myOtherAttaches = ArrayList<AttachModel>() // остальные прикрепления
    /**
     * Sent as P with every getTopics request. prepareParams also compares it with 1 to decide
     * whether a load is the first page.
     */
    var currentPage = 1
    var canCreate = false
    /**
     * Read from postponedCnt, and 0 when the key is absent.
     */
    var postponedCnt = 0

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so every field above
     * is already set when init(ip) runs.
     */
    init {
        init(ip)
    }

    /**
     * firstLoad marks a load that may be served from the database. reset() sets it back to true
     * together with the base state.
     */
    class LoadParam(limit: Int, offset: Int) : RecyclerController.LoadParam(limit, offset) {
        var firstLoad = true

        override fun reset() {
            super.reset()
            firstLoad = true
        }
    }

    /**
     * Starts at offset 0 with RecyclerController.LIMIT items and paged set.
     */
    public override fun createDefaultLoadParams(): LoadParam {
        return LoadParam(RecyclerController.LIMIT, 0).apply { paged = true }
    }

    /**
     * Returns cached topics only for the ALL list on a first load; every other case returns an
     * empty list. The short flag is passed to the DAO as 1 or 0 from the current shortMode, so
     * rows are read in the same mode they were saved in.
     */
    override fun loadFromDB(loadParam: LoadParam): List<BaseDiaryTopicModel> {
        val list = ArrayList<BaseDiaryTopicModel>()
        // в БД сохраняю только основные списки
        if (initParam!!.list == LIST_TYPE.ALL) {
            if (loadParam.firstLoad) {
                val entities: List<DiaryTopicEntity> = when {
                    // Uses the same owner priority as OwnerParams.fromParams: address, then a
                    // positive comId, then userName.
                    !TextUtils.isEmpty(initParam!!.address) -> {
                        SpacesApp.base().diaryDao()
                            .getCommTopics(
                                initParam!!.address!!, if (shortMode?.short == true) 1 else 0, 0, 10
                            )
                    }
                    initParam!!.comId > 0 -> {
                        SpacesApp.base().diaryDao()
                            .getCommTopics(
                                initParam!!.comId, if (shortMode?.short == true) 1 else 0, 0, 10
                            )
                    }
                    else -> {
                        SpacesApp.base().diaryDao()
                            .getUserTopics(
                                initParam!!.userName!!, if (shortMode?.short == true) 1 else 0, 0, 10
                            )
                    }
                }
                // Builds the model class that matches the current mode, so the short and full
                // layouts each get their own item type.
                if (shortMode?.short == true) {
                    entities.forEach { entity ->
                        list.add(DiaryShortListModel.fromEntity(entity))
                    }
                } else {
                    entities.forEach { entity ->
                        list.add(DiaryListItemModel.fromEntity(entity))
                    }
                }
            }
        }
        return list
    }

    @Throws(LoadException::class)
    override fun loadFromNetwork(loadParam: LoadParam): ControllerList<BaseDiaryTopicModel> {
        val list = ControllerList<BaseDiaryTopicModel>()

        val params = ApiParams()

        if (!TextUtils.isEmpty(initParam!!.userName)) {
            params.put("name", initParam!!.userName!!)
        }
        if (!TextUtils.isEmpty(initParam!!.address)) {
            params.put("address", initParam!!.address!!)
        }
        if (initParam!!.comId > 0) {
            params.put("Comm", initParam!!.comId)
        }
        // Only positive list types are sent. With ALL the List key is left out.
        if (initParam!!.list > 0) {
            params.put("List", initParam!!.list)
        }
        if (!TextUtils.isEmpty(initParam!!.query)) {
            params.put("query", initParam!!.query!!)
        }
        params.put("P", currentPage)

        mNetworkException = null

        ApiQuery.post(ApiQuery.getAction("api/diary"), "getTopics", params)
            .onSuccess { code: Int, response: JSONObject ->
                shortMode = ShortModeModel().apply {
                    setAttributes(response.getJSONObject("shortMode"))
                }
                val topics = response.getJSONArray("topics")
                if (shortMode?.short == true) {
                    for (i in 0 until topics.length()) {
                        val topic = DiaryShortListModel()
                        topic.setAttributes(topics.getJSONObject(i))
                        // Every topic is stamped with the owner fields from InitParam, so later
                        // database reads by owner can find it.
                        topic.userName = initParam!!.userName!!
                        topic.address = initParam!!.address!!
                        topic.comId = initParam!!.comId
                        list += topic
                    }
                } else {
                    for (i in 0 until topics.length()) {
                        val topic = DiaryListItemModel()
                        topic.setAttributes(topics.getJSONObject(i))
                        topic.userName = initParam!!.userName!!
                        topic.address = initParam!!.address!!
                        topic.comId = initParam!!.comId
                        list += topic
                    }
                }
                description = response.getString("description")
                rawDescription = response.getString("rawDescription")
                // A pagination object is passed to the adapter when present. Without one, a page
                // after the first is reported as bad (for example, page 3 calls
                // badPagePagination(3)), while page 1 changes nothing.
                if (response.has("pagination") && !response.isNull("pagination")) {
                    adapter.setPagination(PaginationModel().apply {
                        setAttributes(response.getJSONObject("pagination"))
                    })
                } else if (currentPage > 1) { // не удалось подгрузить следующую страницу
                    adapter.badPagePagination(currentPage)
                }

                // True only when the key exists and its integer value is above 0. A value of "0"
                // or a missing key both give false.
                canEditDiary = response.has("canEditDiary")
                        && response.optInt("canEditDiary", 0) > 0
                tagsUrl = response.optString("tagsUrl", "")
                // A non-null microblog means the viewer can post, and it carries the channels,
                // tags and attachments used by the create form.
                canCreate = response.has("microblog") && !response.isNull("microblog")
                if (canCreate) { // Каналы, теги, аттачи
                    val microblog = response.getJSONObject("microblog")
                    myChannels.clear()
                    val myCh = microblog.getJSONArray("channels")
                    for (i in 0 until myCh.length()) {
                        val ch = ChannelForAddModel()
                        ch.setAttributes(myCh.getJSONObject(i))
                        myChannels.add(ch)
                    }
                    myTags.clear()
                    // tags is a list of lists, and each inner array becomes one sub-list. For
                    // example, [[a,b],[c]] gives two sub-lists, of sizes 2 and 1.
                    val myT = microblog.getJSONArray("tags")
                    for (i in 0 until myT.length()) {
                        val arr = myT.getJSONArray(i)
                        val subList = ArrayList<TagModel>()
                        for (j in 0 until arr.length()) {
                            val tag = TagModel()
                            tag.setAttributes(arr.getJSONObject(j))
                            subList.add(tag)
                        }
                        myTags.add(subList)
                    }
                    // Атачи
                    myTileAttaches.clear()
                    myOtherAttaches.clear()
                    // Tile attachments go through Toolkit.getAttachment and the rest through
                    // getAttachmentFromMail, each reading the entry's widget object. Null results
                    // and missing arrays are skipped.
                    if (microblog.has("attaches")) {
                        (microblog.getJSONObject("attaches")
                            .optJSONArray("tiles_attaches_widgets"))?.let {
                            for (i in 0 until it.length()) {
                                Toolkit.getAttachment(
                                    it.getJSONObject(i).getJSONObject("widget")
                                )?.let {
                                    myTileAttaches.add(it)
                                }
                            }
                        }
                        (microblog.getJSONObject("attaches")
                            .optJSONArray("attaches_widgets"))?.let {
                            for (i in 0 until it.length()) {
                                Toolkit.getAttachmentFromMail(
                                    it.getJSONObject(i).getJSONObject("widget")
                                )?.let {
                                    myOtherAttaches.add(it)
                                }
                            }
                        }
                    }
                }
                postponedCnt = response.optInt("postponedCnt", 0)
                // Checks both has() and isNull(), so an explicit JSON null does not reach
                // getJSONObject.
                if (response.has("location") && !response.isNull("location")) {
                    location = LocationModel().apply {
                        setAttributes(response.getJSONObject("location"))
                    }
                }
            }
            .onFailure { code: Int, response: JSONObject? ->
                if (response != null) {
                    // Показать тост с ошибкой
                    SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
                    // The toast and the exception carry the same server code string. When there is
                    // no response, the exception uses Const.ERROR_DESCR.NOT_AVAIL and no toast is
                    // shown.
                    mNetworkException = LoadException(ApiQuery.getCodeString(response))
                } else {
                    mNetworkException = LoadException(Const.ERROR_DESCR.NOT_AVAIL)
                }
            }
            .execute()


        // Rethrown outside the callback so that the base controller receives the failure from
        // loadFromNetwork itself.
        mNetworkException?.let { throw it }

        // A page shorter than the limit is marked with setFull(false). For example, 7 topics
        // against a limit of 20.
        if (list.size < loadParam.limit) {
            list.setFull(false)
        }
        return list
    }

    /**
     * Clears the no-more-data state before a refresh.
     */
    fun onRefresh() {
        setNoMoreData(false)
    }

    /**
     * Runs once per load param. When the controller is already past page 1, firstLoad is cleared
     * so loadFromDB skips the cache for later pages.
     */
    override fun prepareParams(loadParam: LoadParam) {
        if (!loadParam.prepared && currentPage > 1) {
            loadParam.firstLoad = false
        }
    }

    /**
     * Re-requests the given topics by id through getTopicsByIds. RecyclerRefreshResponse is not
     * used here; RefreshItemsResponse fills loaded with fresh models and removed with ids that are
     * gone. Removed ids are then cleared from the database and the adapter. Models that are not
     * diary topics are ignored.
     */
    override fun refreshItems(
        loadParam: LoadParam,
        models: Set<SortedModel>
    ): List<BaseModel> {
        val loaded = ArrayList<BaseDiaryTopicModel>()
        // A set, so duplicate outerIds are sent only once.
        val ids = HashSet<Int>()
        models.forEach { model ->
            if (model is BaseDiaryTopicModel) {
                ids.add(model.outerId)
            }
        }
        val isShort = (shortMode?.short == true)
        // Null userName and address become "" before fromParams, so the owner priority still
        // applies. For example, null, null and 12 resolve to Comm=12.
        val params = TopicCreateParams.OwnerParams.fromParams(
            initParam!!.userName?: "", initParam!!.address?:"", initParam!!.comId
        ).compile().apply {
            put("IdS", ids)
            put("Short", isShort)
            put("List", initParam!!.list)
        }
        val removed: MutableList<Int> = LinkedList()
        ApiQuery.post(ApiQuery.getAction("api/diary"), "getTopicsByIds", params)
            .onSuccess (RefreshItemsResponse(isShort, ids, loaded, removed))
            .execute()
        // Database work goes to mDbHandler only when something was removed.
        if (!removed.isEmpty()) {
            mDbHandler.post {
                removeItemsFromCache(removed)
            }
        }
        return loaded
    }

    /**
     * Deletes the rows first, then posts the adapter removal to the UI handler, so the list
     * changes on the UI thread after the database is updated.
     */
    private fun removeItemsFromCache(remove: List<Int>) {
        SpacesApp.base().diaryDao().deleteTopics(remove)
        mUiHandler.post {
            adapter.removeItems(RemoveItemsFilter(remove))
        }
    }

    /**
     * Deletes the stored entity of a single topic on the database handler. Each model class
     * supplies its own entity, and other types are ignored.
     */
    override fun removeItemFromCache(item: SortedModel?) {
        mDbHandler.post {
            if (item is DiaryShortListModel) {
                SpacesApp.base().diaryDao().delete(item.getEntity())
            } else if (item is DiaryListItemModel) {
                SpacesApp.base().diaryDao().delete(item.entity)
            }
        }
    }

    /**
     * Saves only the ALL list. Items are filtered to the class that matches the current shortMode,
     * so items of the other class are not saved, and each class's saveMany stores its list.
     */
    override fun saveItemsToDB(items: Collection<SortedModel>) {
        // в БД сохраняю только основные списки
        if (initParam!!.list == LIST_TYPE.ALL) {
            if (shortMode?.short == true) {
                val list = ArrayList<DiaryShortListModel>()
                items.forEach { model ->
                    if (model is DiaryShortListModel) {
                        list += model
                    }
                }
                DiaryShortListModel.saveMany(list)
            } else {
                val list = ArrayList<DiaryListItemModel>()
                items.forEach { model ->
                    if (model is DiaryListItemModel) {
                        list += model
                    }
                }
                DiaryListItemModel.saveMany(list)
            }
        }
    }
}
