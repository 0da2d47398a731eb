/*
 * Models one diary page (post) built from server JSON. Fields marked with ModelField are bound by
 * the base model, and setAttributes reads the rest by hand: subject text, author or community
 * widget, main and other attachments, share widget, tags and the postponed flag. Main and active
 * attachments feed two inner compilers, which give a viewer the pictures or videos in one order
 * and map a viewer position back to its attachment. Call onStartShowContent before onShowContent,
 * because onShowContent gives those compilers to the attachments. Both methods expect the
 * attachment lists to be non-null, which init guarantees.
 */
package com.mt.app.spaces.models.diary

import android.content.Context
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.infos.ActionBarInfo
import com.mt.app.spaces.interfaces.ListCompiler
import com.mt.app.spaces.models.ActionBarInfoModel
import com.mt.app.spaces.models.ActionBarModel
import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.models.ShareModel
import com.mt.app.spaces.models.author.AuthorBlogModel
import com.mt.app.spaces.models.author.AuthorModel
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.PictureModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.models.files.VideoModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.polls.PollModel
import com.mt.app.spaces.models.text.PagedTextModel
import com.mt.app.spaces.views.diary.DiaryPageView
import org.json.JSONException
import org.json.JSONObject

class DiaryPageModel : BaseDiaryTopicModel() {
    /**
     * Read from "deferredCommentsType"; init resets it to 0.
     */
    @ModelField(json = Contract.COMMENTS_TYPE)
    var commentsType : Int = 0
        private set

    @ModelField(json = Contract.HEADER)
    var header : String? = null
        private set

    @ModelField(json = Contract.TIME)
    var time : String? = null

    @ModelField(json = Contract.URL)
    var url : String? = null

    @ModelField(json = Contract.SUBJECT)
    var subject : PagedTextModel? = null
        private set

    /**
     * Filled by setAttributes from "MainAttachWidget". Both compilers walk this list first, so its
     * items take the lowest viewer positions.
     */
    var mainAttaches : List<AttachModel>? = null

    /**
     * Filled from "attachWidget". The compilers ignore this list; onShowContent only clears
     * isExternalPlaylist on its items.
     */
    var elseAttaches : List<AttachModel>? = null

    /**
     * Walked second by both compilers, after mainAttaches. In this class it is only set to an
     * empty list, by init.
     */
    var activeAttaches : List<AttachModel>? = null

    /**
     * Set to true only when "share_object_widget" is present. setAttributes never sets it back to
     * false; only init does.
     */
    @ModelField
    var isShare : Boolean = false
        private set

    @ModelField
    var shareModel : ShareModel? = null
        private set

    @ModelField(json = Contract.AVATAR)
    var avatar : PreviewPictureModel? = null


    @ModelField(json = Contract.AUTHOR)
    var author : AuthorModel? = null
        private set

    /**
     * Not a bound field: it is taken from the "name" of "commWidget" when that widget is present.
     */
    var commName : String? = null

    @ModelField(json = Contract.URL_FOR_SHARE)
    var urlForShare : String? = null

    @ModelField(json = Contract.ACTION_BAR)
    var actionBarModel : ActionBarModel? = null

    @ModelField(json = Contract.ACTION_BAR_INFO)
    var actionBarInfoModel : ActionBarInfoModel? = null

    @ModelField(json = Contract.COMM)
    var community : LinkModel? = null

    @ModelField(json = Contract.CHANNEL_WIDGET)
    var channelWidget : AuthorBlogModel? = null

    @ModelField(json = Contract.POLL_WIDGET)
    var pollWidget : PollModel? = null

    @ModelField(json = Contract.POSTPONED)
    var postponed : Boolean = false

    /**
     * setAttributes appends parsed tags here. If this list is null, every tag is skipped.
     */
    @ModelField
    var tags : ArrayList<LinkModel>? = null

    /**
     * Both compilers are null until onStartShowContent creates them.
     */
    private var pictureListCompiler : PictureListCompiler? = null
    private var videoListCompiler : VideoListCompiler? = null

    /**
     * Gives the viewer every picture from mainAttaches, then every picture from activeAttaches. An
     * attachment whose uploadType is PICTURE must be a PictureAttachModel with a non-null picture,
     * or the cast or the !! throws.
     */
    inner class PictureListCompiler : ListCompiler<PictureModel> {
        override fun compile(): ArrayList<PictureModel> {
            val list = ArrayList<PictureModel>()
            if (mainAttaches != null)
                for (model in mainAttaches!!) {
                    if (model.uploadType == ObjectConst.TYPE.PICTURE) {
                        list.add((model as AttachModel.PictureAttachModel).picture!!)
                    }
                }
            if (activeAttaches != null)
                for (model in activeAttaches!!) {
                    if (model.uploadType == ObjectConst.TYPE.PICTURE) {
                        list.add((model as AttachModel.PictureAttachModel).picture!!)
                    }
                }
            return list
        }

        /**
         * Walks pictures in the same order as compile to find the one at the viewer's position. It
         * then calls its wrapper's reenterCore with index, the number of pictures before it.
         * Example: main holds pictures A and B, active holds C, and position is 2. The main loop
         * ends with count 2 and no match, and count-1 = 1 is not 2, so the active loop runs; C
         * matches and gets index 2.
         */
        override fun viewerReturn(activity: AppCompatActivity, position: Int) {
            val count = Toolkit.Counter()
            var index = 0
            if (mainAttaches != null)
                for (model in mainAttaches!!) {
                    if (model.uploadType == ObjectConst.TYPE.PICTURE) {
                        if (count.get() == position) {
                            val wrapper = (model as AttachModel.PictureAttachModel).attachmentsWrapper
                            if (wrapper != null)
                                wrapper.reenterCore(activity, index)
                            count.incr()
                            break
                        }
                        index++
                        count.incr()
                    }
                }
            // Only look further when the picture was not found among the main attachments
            if (activeAttaches != null &&
                    count.get() - 1 != position) {
                for (model in activeAttaches!!) {
                    if (model.uploadType == ObjectConst.TYPE.PICTURE) {
                        if (count.get() == position) {
                            val wrapper = (model as AttachModel.PictureAttachModel).attachmentsWrapper
                            if (wrapper != null)
                                wrapper.reenterCore(activity, index)
                            count.incr()
                            break
                        }
                        index++
                        count.incr()
                    }
                }
            }
        }
    }

    /**
     * Does the same as PictureListCompiler for VIDEO attachments. Each one must be a
     * VideoAttachModel with a non-null video.
     */
    inner class VideoListCompiler : ListCompiler<VideoModel> {
        override fun compile(): ArrayList<VideoModel> {
            val list = ArrayList<VideoModel>()
            if (mainAttaches != null)
                for (model in mainAttaches!!) {
                    if (model.uploadType == ObjectConst.TYPE.VIDEO) {
                        list.add((model as AttachModel.VideoAttachModel).video!!)
                    }
                }
            if (activeAttaches != null)
                for (model in activeAttaches!!) {
                    if (model.uploadType == ObjectConst.TYPE.VIDEO) {
                        list.add((model as AttachModel.VideoAttachModel).video!!)
                    }
                }
            return list
        }

        /**
         * Same position walk as the picture version. index runs on across both lists, so the video
         * at position 3 gets index 3 whichever list holds it.
         */
        override fun viewerReturn(activity: AppCompatActivity, position: Int) {
            val count = Toolkit.Counter()
            var index = 0

            if (mainAttaches!= null)
                for (model in mainAttaches!!) {
                    if (model.uploadType == ObjectConst.TYPE.VIDEO) {
                        if (count.get() == position) {
                            val wrapper = (model as AttachModel.VideoAttachModel).attachmentsWrapper
                            if (wrapper != null)
                                wrapper.reenterCore(activity, index)
                            count.incr()
                            break
                        }
                        index++
                        count.incr()
                    }
                }
            // Only look further when the video was not found among the main attachments
            if (activeAttaches != null &&
                    count.get() - 1 != position) {
                for (model in activeAttaches!!) {
                    if (model.uploadType == ObjectConst.TYPE.VIDEO) {
                        if (count.get() == position) {
                            val wrapper = (model as AttachModel.VideoAttachModel).attachmentsWrapper
                            if (wrapper != null)
                                wrapper.reenterCore(activity, index)
                            count.incr()
                            break
                        }
                        index++
                        count.incr()
                    }
                }
            }
        }
    }

    /**
     * Creates fresh compilers; onShowContent hands out whatever is stored here at the time it
     * runs.
     */
    fun onStartShowContent() {
        pictureListCompiler = PictureListCompiler()
        videoListCompiler = VideoListCompiler()
    }

    /**
     * Throws if any attachment list is null. init sets all three to empty lists, and setAttributes
     * only ever replaces them with new lists.
     */
    fun onShowContent() {
        var listParams: ApiParams
        if (activeAttaches!!.size > 0)
            for (model in activeAttaches!!) {
                // Active attachments pick a compiler by uploadType. A picture gets
                // pictureListCompiler even while it is still null, while a video is only given a
                // compiler once one exists.
                if (model.uploadType == ObjectConst.TYPE.PICTURE) {
                    (model as AttachModel.PictureAttachModel).listCompiler = pictureListCompiler
                } else if (model.uploadType == ObjectConst.TYPE.VIDEO && videoListCompiler != null) {
                    (model as AttachModel.VideoAttachModel).listCompiler = videoListCompiler!!
                }
            }
        if (mainAttaches!!.size > 0)
            for (model in mainAttaches!!) {
                // Each attachment gets its own ApiParams, so each keeps its own "Lii", the
                // attachment's outerId, next to this page's outerId in "Li".
                listParams = ApiParams()
                listParams.put("Lt", 10)
                listParams.put("Li", outerId)
                listParams.put("Lii", model.outerId)

                model.setListParams(listParams)
                model.parentActionBarInfo = getParentActionBarInfo()
                model.isExternalPlaylist = false
                // Main attachments pick a compiler by type, not by uploadType as the active ones
                // do.
                if (model.type == ObjectConst.TYPE.PICTURE) {
                    (model as AttachModel.PictureAttachModel).listCompiler = pictureListCompiler
                } else if (model.type == ObjectConst.TYPE.VIDEO && videoListCompiler != null) {
                    (model as AttachModel.VideoAttachModel).listCompiler = videoListCompiler!!
                }
            }
        if (elseAttaches!!.size > 0)
            for (model in elseAttaches!!)
                model.isExternalPlaylist = false
    }

    /**
     * Resets every field to an empty or default value. The lists become empty, which is what
     * onShowContent and the tags loop rely on.
     */
    public override fun init() {
        super.init()
        commentsType = 0
        header = ""
        url = ""
        subject = null
        time = ""
        mainAttaches = ArrayList()
        elseAttaches = ArrayList()
        activeAttaches = ArrayList()
        isShare = false
        shareModel = null
        avatar = null
        author = null
        commName = ""
        urlForShare = ""
        actionBarModel = null
        actionBarInfoModel = null
        community = null
        channelWidget = null
        tags = ArrayList()
        pollWidget = null
        postponed = false
    }

    /**
     * Returns null unless both actionBarModel and actionBarInfoModel are set. A null urlForShare
     * is passed on as "".
     */
    private fun getParentActionBarInfo(): ActionBarInfo? {
        var ret: ActionBarInfo? = null
        val actionBarModel = this.actionBarModel
        val actionBarInfoModel = this.actionBarInfoModel
        if (actionBarModel != null && actionBarInfoModel != null) ret = ActionBarInfo.getInfo(if (urlForShare != null) urlForShare!! else "", actionBarModel, actionBarInfoModel)
        return ret
    }

    /**
     * super.setAttributes runs first. Any JSONException ends parsing early, and fields already set
     * stay as they are.
     */
    override fun setAttributes(json: JSONObject): DiaryPageModel {
        super.setAttributes(json)
        try {
            // Builds the subject from the raw string only while subject is still null, so a
            // subject that is already set is kept.
            if (subject == null && json.has(Contract.SUBJECT) && !json.isNull(Contract.SUBJECT)) {
                val jsoSubject = json.getString(Contract.SUBJECT)
                val subjectModel = PagedTextModel()
                subjectModel.fillWithText(jsoSubject)

                subject = subjectModel
            }

            // "commWidget" wins over "userWidget". In that case the author is an AuthorUserModel
            // that carries only siteUrl.
            if (json.has("commWidget")) {
                commName = json.getJSONObject("commWidget").getString("name")
                author = AuthorUserModel()
                (author as AuthorUserModel).siteUrl = json.getJSONObject("commWidget").getString("URL")
            } else if (json.has(Contract.AUTHOR)) {
                author = AuthorUserModel()
                author!!.setAttributes(json.getJSONObject(Contract.AUTHOR))
            }
            // A key whose value is an empty string leaves an empty list. Otherwise the value must
            // be an object, or getJSONObject throws and parsing stops here.
            if (json.has("MainAttachWidget") && !json.isNull("MainAttachWidget")) {
                mainAttaches = ArrayList()
                if (!TextUtils.isEmpty(json.getString("MainAttachWidget")))
                    Toolkit.getAttachmentsFromMainWidget(json.getJSONObject("MainAttachWidget"), mainAttaches!!)
            }
            if (json.has("attachWidget") && !json.isNull("attachWidget")) {
                elseAttaches = ArrayList()
                if (!TextUtils.isEmpty(json.getString("attachWidget")))
                    Toolkit.getAttachmentsFromElseWidget(json.getJSONObject("attachWidget"), elseAttaches!!)
            }
            if (json.has("share_object_widget")) {
                val shareJson = json.getJSONObject("share_object_widget")
                isShare = true

                shareModel = ShareModel().setAttributes(shareJson)
            }
            // Tags are appended to the current list, which is not cleared here. Calling this twice
            // on the same model doubles them until init runs again.
            if (json.has(Contract.TAGS_WIDGET)) {
                val tagsJson = json.getJSONObject(Contract.TAGS_WIDGET).getJSONArray("tags")
                var i = 0
                val len = tagsJson.length()
                while (i < len) {
                    if (tags != null) {
                        val tag = LinkModel()
                        tag.setAttributes(tagsJson.getJSONObject(i))
                        tags!!.add(tag)
                    }
                    i++
                }
            }
            // Any positive integer sets postponed. A missing or non-numeric value counts as 0 and
            // leaves the flag unchanged.
            if (json.has(Contract.POSTPONED) && json.optInt(Contract.POSTPONED, 0) > 0)
                postponed = true
        } catch (e: JSONException) {
            // Malformed fields are skipped; whatever was parsed so far is kept
        }

        return this
    }

    /**
     * Sorts pages by descending outerId. Example: this 5 and another 9 gives 9.compareTo(5) = 1,
     * so this page comes after. If either id is still INIT_ID, or the other model is not a page,
     * the result is 0.
     */
    override fun compareTo(another: SortedModel): Int {
        var ret = 0
        if (another is DiaryPageModel && outerId != INIT_ID && another.outerId != INIT_ID) {
            ret = another.outerId.compareTo(this.outerId)
        }
        return ret
    }

    override fun display(context: Context): View {
        val view = DiaryPageView(context)
        view.setModel(this)
        return view
    }

    /**
     * Same as display, but marks the view as a preview before the model is set.
     */
    fun displayPreview(context: Context): View {
        val view = DiaryPageView(context)
        view.isPreview = true
        view.setModel(this)
        return view
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone (): Any {
        return super.clone()
    }

    /**
     * Callbacks for deleting a page or changing whether it is pinned.
     */
    interface ActionProcessor {
        fun onDelete()
        fun onPin(pinned: Boolean)
    }

    /**
     * JSON keys. SHARE_WIDGET holds the same text as the literal that setAttributes uses for the
     * share widget.
     */
    object Contract : BaseModel.Contract() {
        const val COMMENTS_TYPE = "deferredCommentsType"
        const val HEADER = "header"
        const val URL = "readUrl"
        const val TIME = "time"
        const val SUBJECT = "subject"
        const val AVATAR = "avatar"
        const val AUTHOR = "userWidget"
        const val URL_FOR_SHARE = "urlForShare"
        const val ACTION_BAR = "actionBar"
        const val ACTION_BAR_INFO = "actionBarInfo"
        const val SHARE_WIDGET = "share_object_widget"
        const val CHANNEL_WIDGET = "channelWidget"
        const val COMM = "comm"
        const val TAGS_WIDGET = "tagsWidget"
        const val POLL_WIDGET = "pollWidget"
        const val POSTPONED = "postponed"
    }

    companion object {
        /**
         * Lets Android rebuild a DiaryPageModel from a Parcel, through the shared PJModel creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<DiaryPageModel>()
    }
}
