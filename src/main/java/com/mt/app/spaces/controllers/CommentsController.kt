/*
 * Loads comments for one target and keeps the CommentsFragment adapter and comment counters in
 * step with the "api/comments" endpoint. The target is either a feed object (LENTA, read with
 * "readLast") or a file container (FILE, read with "getContainer"). The constructor stores an
 * InitParam through init, and every method reads it with !!, so it must be set before any call.
 * Page loads, id lookups and add, edit, hide, delete and restore actions all turn server JSON into
 * CommentModel items or count updates. They share the mutable cnt and currentPage fields, and
 * count changes are broadcast through Observation as COMMENT_COUNT_CHANGE and
 * SUB_COMMENT_COUNT_CHANGE.
 */
package com.mt.app.spaces.controllers

import android.widget.Toast
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiConst
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.fragments.CommentsFragment
import com.mt.app.spaces.models.PaginationModel
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.comments.CommentModel
import com.mt.app.spaces.models.files.attach.AttachModel
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.min

class CommentsController : RecyclerController<CommentsController.InitParam, CommentsController.LoadParam> {
    /**
     * Last count read from the server. It holds level_cnt when this controller shows a sub-level,
     * otherwise commentsCnt or comments_cnt. Loads and updateCntOnAction overwrite it.
     */
    internal var cnt = 0
    /**
     * Cleared at the start of each loadFromNetwork and set by its failure callback. It is thrown
     * right after execute() returns.
     */
    private var mNetworkException: LoadException?
    var isSubscribed = false
    var isSuspended = false
    /**
     * One-based page sent as P or Cp when the adapter is paginated. If a response lacks pagination
     * while this is above 1, the adapter's badPagePagination is called with it.
     */
    var currentPage = 1

    /**
     * init(ip) stores the InitParam that every other method dereferences with !!.
     */
    constructor(adapter: CommentsFragment.CommentsAdapter, ip: InitParam) : super(adapter) {
        mNetworkException = null
        init(ip)
    }

    /**
     * Narrows the base adapter to the fragment's adapter type, so a different adapter type fails
     * with a ClassCastException here.
     */
    override val adapter: CommentsFragment.CommentsAdapter
        get() = super.adapter as CommentsFragment.CommentsAdapter

    /**
     * Guests get DEFAULT_LIMIT and signed-in users get their own itemsPerPage. The user!! assumes
     * the user object is loaded whenever the account manager reports isAuth.
     */
    private fun commentsPerPage(): Int {
        var per = DEFAULT_LIMIT
        if (AppAccountManager.getInstance().isAuth) per = SpacesApp.getInstance().user!!.itemsPerPage
        return per
    }

    /**
     * LENTA sends Ot and Oid. FILE sends Type and url, plus Pag=1 at top level (rootId null or 0).
     * Root_id is added only for a non-null, non-zero rootId, and Sort only when set. Example: FILE
     * with rootId 5 and sort null gives Type, url and Root_id=5, with no Pag.
     */
    private fun createApiParamsForLoad(): ApiParams {
        val params = ApiParams()

        if (initParam!!.type == InitParam.TYPE.LENTA) {
            params["Ot"] = initParam!!.objectType
            params["Oid"] = initParam!!.objectId
        } else if (initParam!!.type == InitParam.TYPE.FILE) {
            params["Type"] = initParam!!.commentType
            // A FILE InitParam without a url throws here.
            params["url"] = initParam!!.url!!

            if (initParam!!.rootId != null && initParam!!.rootId == 0) {
                params["Pag"] = 1
            } else if (initParam!!.rootId == null) {
                params["Pag"] = 1
            }
        }

        if (initParam!!.rootId != null && initParam!!.rootId != 0) {
            params["Root_id"] = initParam!!.rootId!!
        }

        if (initParam!!.sort != null) {
            params["Sort"] = initParam!!.sort!!
        }

        return params

    }

    /**
     * Any type other than LENTA or FILE leaves the method as an empty string.
     */
    private fun getMethodForLoad(): String {
        var method = ""
        if (initParam!!.type == InitParam.TYPE.LENTA) {
            method = "readLast"

        } else if (initParam!!.type == InitParam.TYPE.FILE) {
            method = "getContainer"
        }
        return method
    }

    /**
     * getInt throws a JSONException if "cnt" is missing. The total goes out keyed by objectType
     * for LENTA and by commentType for FILE. The mere presence of "level_cnt" triggers a sub-level
     * broadcast with root_id and the expand and collapse texts, but its value is not read here.
     */
    internal fun updateCntOnAction(response: JSONObject) {
        cnt = response.getInt("cnt")
        if (initParam!!.type == InitParam.TYPE.LENTA) {
            Observation.getInstance().post(Observation.COMMENT_COUNT_CHANGE, initParam!!.objectType, initParam!!.objectId, cnt, null)
        } else if (initParam!!.type == InitParam.TYPE.FILE) {
            Observation.getInstance().post(Observation.COMMENT_COUNT_CHANGE, initParam!!.commentType, initParam!!.objectId, cnt, null)
        }
        if (response.has("level_cnt")) {
            if (initParam!!.type == InitParam.TYPE.LENTA) {
                Observation.getInstance().post(Observation.SUB_COMMENT_COUNT_CHANGE, response.getInt("root_id"), initParam!!.objectType, initParam!!.objectId, response.getString("expandText"), response.getString("collapseText"))
            } else if (initParam!!.type == InitParam.TYPE.FILE) {
                Observation.getInstance().post(Observation.SUB_COMMENT_COUNT_CHANGE, response.getInt("root_id"), initParam!!.commentType, initParam!!.objectId, response.getString("expandText"), response.getString("collapseText"))
            }
        }
    }

    fun add(text: String, replyModel: CommentModel?, attachments: List<AttachModel>?, onAdd: ((CommentModel) -> Unit)?) {
        // msgId -1 makes edit omit Ec, so the request creates a new comment instead of editing
        // one.
        edit(-1, text, replyModel, attachments, onAdd)
    }

    /**
     * Hides (Hc=1) or restores visibility (Rc=1) of comment msgId through the "add" action. The
     * returned widget is appended through addItem rather than replacing the existing item. Type is
     * commentType when positive, otherwise the objectType mapping, whose !! throws for an unmapped
     * objectType.
     */
    fun changeState(msgId: Int, hide: Boolean) {
        val params = ApiParams()
        params["CK"] = SpacesApp.getInstance().ck
        if (initParam!!.commentType > 0) {
            params["Type"] = initParam!!.commentType
        } else {
            params["Type"] = ObjectConst.OBJECT_TYPE_TO_COMMENT_TYPE[initParam!!.objectType]!!
        }
        params["Id"] = initParam!!.objectId
        params["Ec"] = msgId
        if (hide) {
            params["Hc"] = 1
        } else {
            params["Rc"] = 1
        }

        ApiQuery.post(ApiQuery.getAction("api/comments"), "add", params)
            .onSuccess { _, response -> addItem(CommentModel().apply { setAttributes(response.getJSONObject("widget")) }) }.execute()
    }

    /**
     * Only a non-LENTA controller with rootId exactly 0 starts paged. A null rootId stays unpaged
     * here even though createApiParamsForLoad still sends Pag=1 for it.
     */
    override fun createDefaultLoadParams(): LoadParam {
        val param = LoadParam(DEFAULT_LIMIT, 0)
        if (initParam!!.type != InitParam.TYPE.LENTA && initParam!!.rootId != null && initParam!!.rootId == 0) {
            param.paged = true
        }

        return param
    }

    /**
     * Deletes by numeric id with Force=1. The key is lowercase "type" here, unlike the "Type" used
     * by add and edit. onSuccess runs before updateCntOnAction, so the callback still sees the old
     * cnt.
     */
    fun delete(msgId: Long, onSuccess: Command) {
        val params = ApiParams()
        params["CK"] = SpacesApp.getInstance().ck
        params["Id"] = initParam!!.objectId
        params["Dc"] = msgId
        if (initParam!!.commentType > 0) {
            params["type"] = initParam!!.commentType
        } else {
            params["type"] = ObjectConst.OBJECT_TYPE_TO_COMMENT_TYPE[initParam!!.objectType]!!
        }
        params["Force"] = 1

        ApiQuery.post(ApiQuery.getAction("api/comments"), "delete", params)
            .onSuccess({ _, response ->
                onSuccess.run()
                updateCntOnAction(response)
            }).execute()
    }

    /**
     * Same delete action, but the comment is identified by its url instead of Id and Dc.
     */
    fun delete(deleteURL: String, onSuccess: Command) {
        val params = ApiParams()
        params["CK"] = SpacesApp.getInstance().ck
        if (initParam!!.commentType > 0) {
            params["type"] = initParam!!.commentType
        } else {
            params["type"] = ObjectConst.OBJECT_TYPE_TO_COMMENT_TYPE[initParam!!.objectType]!!
        }
        params["url"] = deleteURL

        ApiQuery.post(ApiQuery.getAction("api/comments"), "delete", params)
            .onSuccess({ _, response ->
                onSuccess.run()
                updateCntOnAction(response)
            }).execute()
    }

    /**
     * Clears isHidden on every adapter item. Each lambda returns null as its result for
     * applyToItems.
     */
    fun destroyViews() {
        adapter.applyToItems { comment ->
            (comment as CommentModel).isHidden = false

            null
        }
    }

    /**
     * Each attachment becomes "outerId_type" (outerId 4, type 7 gives "4_7"). The LinkedHashSet
     * drops repeated pairs while keeping their first order.
     */
    fun edit(msgId: Int, text: String, replyModel: CommentModel?, attachments: List<AttachModel>?, onEdit: ((CommentModel) -> Unit)?) {
        // формируем параметры вложений file_id_4 и т.д.
        val atT = LinkedHashSet<String>()
        if (attachments != null) {
            for (model in attachments) {
                atT.add(model.outerId.toString() + "_" + model.type)
            }
        }

        val params = ApiParams()
        params["CK"] = SpacesApp.getInstance().ck
        if (initParam!!.commentType > 0) {
            params["Type"] = initParam!!.commentType
        } else {
            params["Type"] = ObjectConst.OBJECT_TYPE_TO_COMMENT_TYPE[initParam!!.objectType]!!
        }
        params["Id"] = initParam!!.objectId
        params["comment"] = text
        params["Com"] = 1
        // "lenta" is sent as from for FILE targets too.
        params["from"] = "lenta"
        params["atT"] = atT
        if (msgId != -1) {
            params["Ec"] = msgId
        }

        if (replyModel != null) {
            params["Cr"] = replyModel.outerId
        }

        // When paginated, the current page is sent so the response can carry pagination for that
        // same page.
        if (adapter.paginated) {
            params["Pag"] = 1
            params["P"] = currentPage
        }

        ApiQuery.post(ApiQuery.getAction("api/comments"), "add", params)
            .onSuccess { _, response ->
                if (response.has("pagination") && !response.isNull("pagination")) {
                    // The pagination block is replaced from the response. With none and a page
                    // above 1, the adapter is told the page is bad.
                    adapter.setPagination(PaginationModel().apply { setAttributes(response.getJSONObject("pagination")) }, adapter.paginationPlace())
                } else if (currentPage > 1) {
                    adapter.badPagePagination(currentPage)
                }

                val comment = CommentModel().apply { setAttributes(response.getJSONObject("widget")) }
                // With onEdit the caller places the returned model; without it the model is
                // appended. The count update happens in both cases.
                if (onEdit != null) onEdit(comment)
                else addItem(comment)

                updateCntOnAction(response)
            }
            .onFailure({ _, error ->
                if (error != null) {
                    if (error.has("errors")) {
                        val errors: JSONObject = error.getJSONObject("errors")
                        if (errors.has("comment")) {
                            SpacesApp.getInstance().showToast(errors.getString("comment"), Toast.LENGTH_SHORT)
                        } else if (errors.has("text")) {
                            SpacesApp.getInstance().showToast(errors.getString("text"), Toast.LENGTH_SHORT)
                        }
                    } else {
                        SpacesApp.getInstance().showToast(ApiQuery.getCodeString(error), Toast.LENGTH_SHORT)
                    }

                }
            }
            )
            .execute()

    }

    /**
     * Collects attached files in adapter order and skips comments without an attachedFile. If none
     * have one, the playlist stays empty.
     */
    fun getPlaylistFromMessageList(): PlaylistModel {
        val playlistModel = PlaylistModel.getEmpty()
        adapter.applyToItems { comment ->
            val file = (comment as CommentModel).attachedFile
            if (file != null) {
                playlistModel.addTrack(file)
            }

            null
        }

        return playlistModel
    }

    /**
     * Загрузка текстов кнопок подуровней
     * @param commentId
     * @param processor получает тексты кнопок
     */
    fun getSubCommentButtonTexts(commentId: Int, processor: (String, String) -> Unit) {

        // Id is the given commentId, not initParam.objectId. Missing keys reach processor as empty
        // strings because optString is used.
        val params = ApiParams()
        if (initParam!!.commentType > 0) {
            params["Type"] = initParam!!.commentType
        } else {
            params["Type"] = ObjectConst.OBJECT_TYPE_TO_COMMENT_TYPE[initParam!!.objectType]!!
        }
        params["Id"] = commentId

        ApiQuery.post(ApiQuery.getAction("api/comments"), "getSubCommentButtonTexts", params)
            .onSuccess { _, response ->
                processor(response.optString("commentButtonText"), response.optString("collapseButtonText"))
            }.execute()
    }

    // Получение комментов массовое
    fun loadCommentsById(ids: List<Int>, processor: ((List<CommentModel>) -> Unit)?) {
        // rootId 0 means no Root_id override and no count callback.
        loadCommentsById(0, ids, processor, null)
    }

    /**
     * Starts from the normal load params and adds the IdS list with Pag=1. A non-zero rootId
     * replaces any Root_id from InitParam. With processor null every model is appended; otherwise
     * only processor receives them.
     */
    fun loadCommentsById(rootId: Int, ids: List<Int>, processor: ((List<CommentModel>) -> Unit)?, countProcessor: ((String, String) -> Unit)?) {
        val params = createApiParamsForLoad()

        if (rootId != 0) {
            params["Root_id"] = rootId
        }

        params["IdS"] = ids
        params["Pag"] = 1
        if (adapter.paginated) {
            params["P"] = currentPage
        }

        ApiQuery.post(ApiQuery.getAction("api/comments"), getMethodForLoad(), params)
            .onSuccess { _, json ->
                val commentsData = json.getJSONObject("comments")

                val comments: JSONArray = commentsData.getJSONArray("comments_list")
                val models =
                    ArrayList<CommentModel>()

                for (i in 0 until comments.length()) {
                    models.add(CommentModel().apply { setAttributes(comments.getJSONObject(i)) })
                }

                if (processor == null) {
                    for (model in models) {
                        addItem(model)
                    }
                } else processor(models)
                // Паагинация
                if (json.has("pagination") && !json.isNull("pagination")) {
                    adapter.setPagination(PaginationModel().apply { setAttributes(json.getJSONObject("pagination")) }, adapter.paginationPlace())
                } else if (currentPage > 1) {
                    adapter.badPagePagination(currentPage)
                }

                // Treated as a sub-level when either the InitParam or the argument has a non-zero
                // rootId. cnt takes level_cnt, and countProcessor, if given, replaces the
                // SUB_COMMENT_COUNT_CHANGE broadcast. That broadcast carries initParam.rootId, not
                // the rootId argument.
                if ((initParam!!.rootId != null && initParam!!.rootId != 0) || rootId != 0) {
                    cnt = json.optInt("level_cnt", 0)
                    if (countProcessor != null) countProcessor(json.getString("expandText"), json.getString("collapseText")) else {
                        // кнопка дочерней загрузки
                        if (initParam!!.type == InitParam.TYPE.LENTA) {
                            Observation.getInstance().post(Observation.SUB_COMMENT_COUNT_CHANGE, initParam!!.rootId, initParam!!.objectType, initParam!!.objectId, json.getString("expandText"), json.getString("collapseText"))
                        } else if (initParam!!.type == InitParam.TYPE.FILE) {
                            Observation.getInstance().post(Observation.SUB_COMMENT_COUNT_CHANGE, initParam!!.rootId, initParam!!.commentType, initParam!!.objectId, json.getString("expandText"), json.getString("collapseText"))
                        }
                    }
                    // обновление общего кол-ва комментов
                    val commentsTotalCnt = commentsData.optInt("commentsCnt", json.optInt("comments_cnt", 0))
                    if (initParam!!.type == InitParam.TYPE.LENTA) {
                        Observation.getInstance().post(Observation.COMMENT_COUNT_CHANGE, initParam!!.objectType, initParam!!.objectId, commentsTotalCnt, null)
                    } else if (initParam!!.type == InitParam.TYPE.FILE) {
                        Observation.getInstance().post(Observation.COMMENT_COUNT_CHANGE, initParam!!.commentType, initParam!!.objectId, commentsTotalCnt, null)
                    }
                } else {
                    // At top level cnt and the broadcast total use the same fallback chain.
                    val commentsRootCnt = commentsData.optInt("commentsCnt", json.optInt("comments_cnt", 0))
                    cnt = commentsData.optInt("commentsCnt", json.optInt("comments_cnt", 0))
                    // обновление общего кол-ва комментов
                    if (initParam!!.type == InitParam.TYPE.LENTA) {
                        Observation.getInstance().post(Observation.COMMENT_COUNT_CHANGE, initParam!!.objectType, initParam!!.objectId, commentsRootCnt, null)
                    } else if (initParam!!.type == InitParam.TYPE.FILE) {
                        Observation.getInstance().post(Observation.COMMENT_COUNT_CHANGE, initParam!!.commentType, initParam!!.objectId, commentsRootCnt, null)
                    }
                }
            }
            .onFailure({ _, response ->
                if (response != null) {
                    // A forbidden code swaps the API text for the localized forbidden_record
                    // string. The error is shown with level 2 and the header hidden on the UI
                    // thread. A null body changes nothing.
                    var cwErrorText: CharSequence =
                        ApiQuery.getCodeString(response)

                    if (response.getInt("code") == ApiConst.API_CODE.COMMON.ERR_FORBIDDEN) {
                        cwErrorText = SpacesApp.s(R.string.forbidden_record)
                    }

                    SpacesApp.runUI {
                        adapter.setCwe(cwErrorText, 2)

                        adapter.hideHeader()
                    }
                }
            })
            .execute()

    }

    /**
     * Builds the request, lets the callbacks fill result or mNetworkException, then throws the
     * stored exception. That only reflects failures recorded before execute() returns.
     */
    @Throws(LoadException::class)
    override fun loadFromNetwork(loadParam: LoadParam): ControllerList<CommentModel> {

        val result = ControllerList<CommentModel>()
        mNetworkException = null

        val params: ApiParams = createApiParamsForLoad()

        var limit = 0

        // FILE always uses the per-page size. A first LENTA load asks for DEFAULT_LIMIT_FOR_FIRST
        // (2) items; later LENTA loads send Last and loadParam.limit.
        if (initParam!!.type == InitParam.TYPE.FILE) {
            limit = commentsPerPage()
        } else if (loadParam.firstLoad) {
            limit = DEFAULT_LIMIT_FOR_FIRST
        } else {
            params["Last"] = loadParam.lastCommentId
            limit = loadParam.limit
        }

        // режим лимита
        if (adapter.paginated) {
            // Paginated requests send Cp for the listed comment types and P for all others. They
            // send no L or O, so limit then only feeds the end-of-list checks.
            if (initParam!!.commentType != 0
                && listOf(ObjectConst.TYPE.FILE_COMMENT, ObjectConst.TYPE.MUSIC_COMMENT, ObjectConst.TYPE.PIC_COMMENT, ObjectConst.TYPE.VIDEO_COMMENT, ObjectConst.TYPE.DIARY_COMMENT_REAL).contains(initParam!!.commentType)
            ) {
                params["Cp"] = currentPage
            } else {
                params["P"] = currentPage
            }
        } else {
            params["L"] = limit
            params["O"] = loadParam.offset
        }

        ApiQuery.post(ApiQuery.getAction("api/comments"), getMethodForLoad(), params)
            .onSuccess({ _, json ->

                val commentsData = json.getJSONObject("comments")

                val comments: JSONArray = commentsData.getJSONArray("comments_list")
                val count = comments.length()
                for (i in 0 until count) {
                    result.add(CommentModel().apply { setAttributes(comments.getJSONObject(i)) })
                }

                if ((initParam!!.rootId != null && initParam!!.rootId != 0)) {
                    cnt = json.optInt("level_cnt", 0)
                    // Example: offset 10, limit 10 and level_cnt 15 give 20 >= 15, so
                    // setFull(false) is called.
                    if (loadParam.offset + limit >= cnt) {
                        result.setFull(false)
                    }
                    // The button count is min(cnt - offset - loaded, 10). For cnt 35, offset 10
                    // and 10 loaded it is min(15, 10) = 10.
                    adapter.setNeedMoreText(
                        Toolkit.CoNaN(
                            min(cnt - loadParam.offset - result.size, 10), R.string.more_comments, R.string.more_comments_2, R.string.more_comments_5
                        )
                    )

                } else {
                    cnt = commentsData.optInt("commentsCnt", json.optInt("comments_cnt", 0))
                    // A value of -1 marks the root count as absent, and then the overall cnt is
                    // compared instead. Example: offset 0, limit 2 and rootCommentsCnt 2 give 2 >=
                    // 2, so setFull(false) is called.
                    val rootCount = commentsData.optInt("rootCommentsCnt", json.optInt("root_cnt", -1))
                    if (loadParam.offset + limit >= if (rootCount > -1) rootCount else cnt) {
                        result.setFull(false)
                    }
                }
                // Паагинация
                if (json.has("pagination") && !json.isNull("pagination")) {
                    adapter.setPagination(PaginationModel().apply { setAttributes(json.getJSONObject("pagination")) }, adapter.paginationPlace())
                } else if (currentPage > 1) {
                    adapter.badPagePagination(currentPage)
                }
                // The optional link is forwarded with the top-level count broadcast below.
                var allCommentsLink: String? = null
                if (commentsData.has("allCommentsLink")) {
                    allCommentsLink = commentsData.getJSONObject("allCommentsLink").getString("url")
                }

                // Only top-level loads broadcast the total; sub-level counts are left to level_cnt
                // above.
                if (initParam!!.rootId == null
                    || initParam!!.rootId == 0
                ) {

                    if (initParam!!.type == InitParam.TYPE.LENTA) Observation.getInstance().post(Observation.COMMENT_COUNT_CHANGE, initParam!!.objectType, initParam!!.objectId, cnt, allCommentsLink)
                    else if (initParam!!.type == InitParam.TYPE.FILE) Observation.getInstance().post(Observation.COMMENT_COUNT_CHANGE, initParam!!.commentType, initParam!!.objectId, cnt, allCommentsLink)

                }

                // A form error is shown with level 1 on the UI thread, and the loaded items are
                // still returned.
                if (json.has("form_error") && !json.isNull("form_error")) {
                    val finalText = json.getString("form_error")
                    SpacesApp.runUI { adapter.setCwe(finalText, 1) }
                }

                if ( initParam!!.type == InitParam.TYPE.FILE) {
                    // FILE responses must contain "subscribed", otherwise getInt throws inside the
                    // callback.
                    isSubscribed = json.getInt("subscribed") > 0
                }

            })
            .onFailure({ _, json ->
                if (json != null) {
                    var cwErrorText: CharSequence =
                        ApiQuery.getCodeString(json)

                    if (json.getInt("code") == ApiConst.API_CODE.COMMON.ERR_FORBIDDEN) {
                        cwErrorText = SpacesApp.s(R.string.forbidden_record)
                    }

                    SpacesApp.runUI {
                        adapter.setCwe(cwErrorText, 2)
                        adapter.hideHeader()
                    }

                    mNetworkException = LoadException(ApiQuery.getCodeString(json))
                } else {
                    mNetworkException = LoadException(Const.ERROR_DESCR.NOT_AVAIL)
                }
            })
            .execute()

        if (mNetworkException != null) throw mNetworkException!!

        return result
    }

    override fun prepareParams(loadParam: LoadParam) {
        // A prepared LoadParam is left as it is.
        if (loadParam.prepared) return

        loadParam.offset = adapter.size()

        // Offset tracks items already shown. LENTA, or any page above 1, switches to Last mode
        // once items exist. Example: LENTA with 2 shown items sets firstLoad false and
        // lastCommentId to item 0's outerId, so loadFromNetwork then sends Last with
        // loadParam.limit.
        if (loadParam.offset > 0 && (currentPage > 1 || initParam!!.type == InitParam.TYPE.LENTA)) {
            loadParam.firstLoad = false
            loadParam.lastCommentId = adapter.get(0)!!.outerId
        }
    }

    /**
     * Restores through the "api/uobj" endpoint. Here the comment type goes as Ot and the message
     * id as Oid, and the count is refreshed after onSuccess.
     */
    fun restore(msgId: Long, onSuccess: Command) {
        val params = ApiParams()
        params["CK"] = SpacesApp.getInstance().ck
        if (initParam!!.commentType > 0) {
            params["Ot"] = initParam!!.commentType
        } else {
            params["Ot"] = ObjectConst.OBJECT_TYPE_TO_COMMENT_TYPE[initParam!!.objectType]!!
        }
        params["Oid"] = msgId
        ApiQuery.post(ApiQuery.getAction("api/uobj"), "uobj/restore", params)
            .onSuccess({ _, response ->
                onSuccess.run()
                updateCntOnAction(response)
            }).execute()
    }

    /**
     * The LENTA constructor fills objectType; the FILE constructors fill commentType and url and
     * leave objectType at 0. rootId 0 or null means top level, and any other value selects the
     * sub-level under that root.
     */
    class InitParam : RecyclerController.InitParam {
        var rootId: Int? = 0
        var objectType = 0

        var objectId = 0

        var type = 0
        var commentType = 0

        var url: String? = null

        var sort: Int? = null

        constructor(type: Int, id: Int) {
            this.objectType = type
            this.objectId = id
            this.type = TYPE.LENTA
        }

        constructor(type: Int, id: Int, url: String?) {
            this.commentType = type
            this.objectId = id
            this.url = url
            this.type = TYPE.FILE
        }

        constructor(type: Int, id: Int, url: String?, rootId: Int?, sort: Int?) {
            this.commentType = type
            this.objectId = id
            this.url = url
            this.type = TYPE.FILE
            this.rootId = rootId
            this.sort = sort
        }

        // оно не то что Клон тут
        constructor(parentParam: InitParam, sort: Int?) {
            // Copies every field from the parent except sort, which takes the new value.
            this.commentType = parentParam.commentType
            this.objectType = parentParam.objectType
            this.objectId = parentParam.objectId
            this.url = parentParam.url
            this.type = parentParam.type
            this.rootId = parentParam.rootId
            this.sort = sort
        }

        /**
         * Includes only objectType and objectId, so FILE parameters print with Ot=0.
         */
        override fun toString(): String {
            return "Ot=$objectType;Oid=$objectId"
        }
        /**
         * Values compared against InitParam.type throughout the controller.
         */
        object TYPE {
            const val LENTA = 1
            const val FILE = 2
        }
    }

    /**
     * firstLoad stays true until prepareParams finds shown items. lastCommentId is -1 until then.
     * reset restores firstLoad but keeps lastCommentId.
     */
    class LoadParam : RecyclerController.LoadParam {
        var firstLoad = true
        var lastCommentId = -1

        constructor(limit: Int, offset: Int) : super(limit, offset)

        override fun reset() {
            super.reset()
            this.firstLoad = true
        }
    }

    /**
     * These are mutable and shared by every controller. DEFAULT_LIMIT also sets the guest page
     * size and the default load limit.
     */
    companion object {
        var DEFAULT_LIMIT = 10
        var DEFAULT_LIMIT_FOR_FIRST = 2
    }
}
