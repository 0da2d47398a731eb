package com.mt.app.spaces.models.files.attach

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.FileActivity
import com.mt.app.spaces.activities.YoutubeVideoActivity
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.infos.ActionBarInfo
import com.mt.app.spaces.interfaces.ListCompiler
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.ExternalVideoModel
import com.mt.app.spaces.models.files.FileWithURL
import com.mt.app.spaces.models.files.MusicModel
import com.mt.app.spaces.models.mail.VoiceModel
import com.mt.app.spaces.models.files.PictureModel
import com.mt.app.spaces.models.files.VideoModel
import com.mt.app.spaces.views.containers.AttachmentsWrapper
import com.mt.app.spaces.views.files.FileView
import com.mt.app.spaces.views.files.MusicView
import com.mt.app.spaces.views.files.attach.AttachEditView
import com.mt.app.spaces.views.files.attach.FileAttachEditView
import com.mt.app.spaces.views.files.attach.MusicAttachEditView
import com.mt.app.spaces.views.files.attach.PictureAttachEditView
import java.io.File
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * An attachment of a message, comment or topic: a file of the site of one type (file 5, music 6,
 * picture 7, video 25, outside video 82), read from the file's widget JSON. The same model
 * carries a file of the device while it is uploaded: the file or uri to send, its edit tile, its
 * upload state, and the listeners told of the upload.
 */
abstract class AttachModel : BaseModel, FileWithURL {
    object Contract : BaseModel.Contract() {
        const val ID = "nid"
        const val TYPE = "type"
        const val NAME = "filename"
        const val EXT = "fileext"
        const val WEIGHT = "weight"
        const val URL = "URL"
    }

    @ModelField(json = Contract.ID)
    override var outerId: Int = -1

    @ModelField(json = Contract.TYPE)
    override var type: Int = 0

    @BaseModel.HTML
    @ModelField(json = Contract.NAME)
    private var mName: String? = null

    @ModelField(json = Contract.EXT)
    var ext: String? = null

    @ModelField(json = Contract.WEIGHT)
    var weight: String? = null

    /**
     * The address of the file's page.
     */
    @ModelField(json = Contract.URL)
    var url: String? = null

    /**
     * Set once the file is on the site: picked there, or uploaded.
     */
    @ModelField
    private var mLoaded: Boolean = false

    // Upload of a device file

    var loadFile: File? = null
    var uploadUri: Uri? = null
    private var mUploadName: String? = null
    var previewUri: Uri? = null
    var ratio: Double = 1.0
    var dirId: Int = -1
    var loadingTag: String? = null
    var loading: Boolean = false
    private var mLoadError: Boolean = false

    var isExternalPlaylist: Boolean = false
    open var parentActionBarInfo: ActionBarInfo? = null
    protected var mListParams: ApiParams? = null

    private var mContext: WeakReference<Context>? = null
    private var mListeners: MutableList<UploadListener>? = null
    private var mEditView: AttachEditView? = null

    /**
     * Told when the edit tile asks to be removed (its delete button, or a failure that can't be
     * tried again), with the tile's view.
     */
    var onRemoveEditViewListener: ((View) -> Unit)? = null

    constructor() : super()

    constructor(attributes: JSONObject) : super(attributes)

    override fun init() {
        super.init()
        outerId = -1
        mName = ""
        ext = ""
        weight = ""
        url = null
        mLoaded = false
    }

    val name: String
        get() = getHtml("mName").toString()

    override val fileURL: String?
        get() = url

    /**
     * The file type sent to the upload ("Type"), the same as the attachment's type.
     */
    val uploadType: Int
        get() = type

    /**
     * The name the file is uploaded under: the one given, else the device file's, else the
     * attachment's.
     */
    var uploadName: String?
        get() = mUploadName ?: loadFile?.name ?: name.takeIf { it.isNotEmpty() }
        set(value) {
            mUploadName = value
        }

    /**
     * The small preview of the file on the site, for the pickers' grid.
     */
    open val previewUrl: String?
        get() = null

    @set:JvmName("setContextValue")
    var context: Context?
        get() = mContext?.get()
        set(value) {
            mContext = if (value != null) WeakReference(value) else null
        }

    @JvmName("setContextRef")
    fun setContext(context: Context?) {
        this.context = context
    }

    @JvmName("setExternalPlaylistFlag")
    fun setExternalPlaylist(externalPlaylist: Boolean) {
        isExternalPlaylist = externalPlaylist
    }

    open fun setListParams(listParams: ApiParams) {
        mListParams = listParams
    }

    /**
     * The attachment as it is shown in a message, comment or topic.
     */
    abstract override fun display(context: Context): View

    /**
     * The attachment's view for the main block of a topic, built anew on every call.
     */
    fun forceMainView(context: Context): View = display(context)

    // Edit tile

    /**
     * The tile that shows the attachment in an editor while it is uploaded; made on first use.
     */
    val editView: AttachEditView
        get() {
            mEditView?.let { return it }
            val view = createEditView(SpacesApp.context(context))
            view.setModel(this)
            mEditView = view
            return view
        }

    protected open fun createEditView(context: Context): AttachEditView = AttachEditView(context)

    fun removeEditView(view: View) {
        onRemoveEditViewListener?.invoke(view)
    }

    // Upload state

    fun addUploadListener(listener: UploadListener) {
        val listeners = mListeners ?: ArrayList<UploadListener>().also { mListeners = it }
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun onStartUpload() {
        loading = true
        mLoadError = false
        mEditView?.onUploadStart()
        mListeners?.toList()?.forEach { it.onStart(this, false) }
    }

    fun setProgress(loaded: Int, total: Int) {
        mEditView?.setProgressToBar(loaded, total)
    }

    fun fireOnProgress(loaded: Int, total: Int) {
        mListeners?.toList()?.forEach { it.onProgress(this, loaded, total) }
    }

    fun setUploaded() {
        mLoaded = true
        loading = false
        mLoadError = false
        mEditView?.onUploadSuccess()
    }

    fun onUploadFail(e: LoadException) {
        loading = false
        mLoadError = true
        mEditView?.onUploadFail(e)
        fireOnFailed(e)
    }

    /**
     * The upload could not be sent: the tile offers to try again.
     */
    fun onError() {
        loading = false
        mLoadError = true
        mEditView?.onUploadFail(LoadException(null))
    }

    fun fireOnFailed(e: Exception) {
        mListeners?.toList()?.forEach { it.onFailed(this, e) }
    }

    fun cancelUpload() {
        loadingTag?.let { ApiQuery.cancelRequestsByTAG(it, true) }
        loading = false
    }

    /**
     * Lets go of the views, listeners and context that the editor gave the attachment.
     */
    fun clear() {
        mListeners?.clear()
        mEditView = null
        onRemoveEditViewListener = null
        mContext = null
    }

    fun isLoaded(): Boolean = mLoaded

    fun isLoading(): Boolean = loading

    fun isLoadError(): Boolean = mLoadError

    /**
     * A copy for another file of the same pick: it shares no tile, listeners or upload state.
     */
    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        val copy = super.clone() as AttachModel
        copy.mListeners = ArrayList()
        copy.mEditView = null
        copy.onRemoveEditViewListener = null
        copy.loadingTag = null
        copy.loading = false
        copy.mLoadError = false
        copy.userHash = 0
        return copy
    }

    // Streams: the type follows the constructor tag, so factUnpack knows the class

    override fun pack(stream: AbstractSerializedData, constructor: Int): AttachModel {
        super.pack(stream, constructor)
        stream.writeInt32(type)
        stream.writeInt32(outerId)
        stream.writeString(mName)
        stream.writeString(ext)
        stream.writeString(weight)
        stream.writeString(url)
        stream.writeBool(mLoaded)
        packContent(stream)
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): AttachModel {
        super.unpack(stream, readConstructor, exception)
        type = stream.readInt32(exception)
        unpackBody(stream, exception)
        return this
    }

    private fun unpackBody(stream: AbstractSerializedData, exception: Boolean) {
        outerId = stream.readInt32(exception)
        mName = stream.readString(exception)
        ext = stream.readString(exception)
        weight = stream.readString(exception)
        url = stream.readString(exception)
        mLoaded = stream.readBool(exception)
        unpackContent(stream, exception)
        setHtmls()
    }

    /**
     * What the attachment's type packs after the common fields: nothing, unless it holds a model.
     */
    protected open fun packContent(stream: AbstractSerializedData) {}

    protected open fun unpackContent(stream: AbstractSerializedData, exception: Boolean) {}

    /**
     * Told of the upload of an attachment.
     */
    interface UploadListener {
        fun onStart(attach: AttachModel, active: Boolean) {}

        fun onProgress(attach: AttachModel?, progress: Int, total: Int)

        fun onUploaded(attach: AttachModel, active: Boolean)

        fun onFailed(attach: AttachModel?, e: Exception)

        /**
         * The attachments waited for a permission that is now given.
         */
        fun onPermissionRequested(attaches: List<AttachModel>) {}
    }

    /**
     * Hides or shows again a file in the lists once the site has hidden or revealed it.
     */
    interface HideProcessor {
        fun hide(model: BaseModel)

        fun reveal(model: BaseModel)
    }

    /**
     * An attachment that holds the site's model of its file: read from the same widget JSON, and
     * packed after the attachment's own fields.
     */
    abstract class ContentAttachModel<T : BaseModel> : AttachModel() {
        protected abstract var content: T?

        /**
         * The file's model read from the json, or an empty one (json null) to unpack into.
         */
        protected abstract fun newContent(json: JSONObject?): T

        override fun setAttributes(json: JSONObject): BaseModel {
            super.setAttributes(json)
            content = newContent(JSONObject(json.toString()))
            return this
        }

        override fun packContent(stream: AbstractSerializedData) {
            val model = content
            stream.writeBool(model != null)
            model?.pack(stream)
        }

        @Suppress("UNCHECKED_CAST")
        override fun unpackContent(stream: AbstractSerializedData, exception: Boolean) {
            if (stream.readBool(exception)) content = newContent(null).unpack(stream, true, exception) as T
        }
    }

    /**
     * An attachment shown as a tile with its picture in its size (site units), or 150 × 150
     * without one; a tap opens the file.
     */
    abstract class TileAttachModel<T : BaseModel> : ContentAttachModel<T>() {
        abstract val width: Int

        abstract val height: Int

        abstract val tileLink: String

        protected abstract fun openContent(context: Context, item: T)

        override fun display(context: Context): View {
            val view = ImageView(context)
            view.scaleType = ImageView.ScaleType.CENTER_CROP
            val w = if (width > 0) Toolkit.dp(Toolkit.siteUnitsToDp(width)) else Toolkit.dp(150)
            val h = if (height > 0) Toolkit.dp(Toolkit.siteUnitsToDp(height)) else Toolkit.dp(150)
            view.minimumWidth = w
            view.minimumHeight = h
            view.layoutParams = android.view.ViewGroup.LayoutParams(w, h)
            val link = tileLink
            if (link.isNotEmpty()) SpacesApp.loadPictureInView(link, view)
            view.setOnClickListener { content?.let { openContent(context, it) } }
            return view
        }
    }

    /**
     * A tile of a picture or video of the site: a tap shows it in the viewer, among the files its
     * list compiler gives.
     */
    abstract class ViewerTileAttachModel<T : BaseModel> : TileAttachModel<T>() {
        private var mAttachmentsWrapper = WeakReference<AttachmentsWrapper>(null)

        @set:JvmName("setListCompilerValue")
        var listCompiler: ListCompiler<T>? = null

        @JvmName("setListCompilerRef")
        fun setListCompiler(listCompiler: ListCompiler<T>?) {
            this.listCompiler = listCompiler
        }

        open var attachmentsWrapper: AttachmentsWrapper?
            get() = mAttachmentsWrapper.get()
            set(value) {
                mAttachmentsWrapper = WeakReference(value)
            }

        protected abstract fun show(activity: AppActivity, list: ArrayList<T>, item: T)

        override fun openContent(context: Context, item: T) {
            val activity = SpacesApp.getInstance().currentActivity ?: return
            val list = listCompiler?.compile() ?: arrayListOf(item)
            if (!list.contains(item)) list.add(0, item)
            show(activity, list, item)
        }
    }

    /**
     * A picture (type 7): a tile that opens the picture viewer on the list its compiler gives.
     */
    class PictureAttachModel : ViewerTileAttachModel<PictureModel>() {
        @ModelField
        override var content: PictureModel? = null

        override fun init() {
            super.init()
            type = ObjectConst.TYPE.PICTURE
        }

        @get:JvmName("getPictureModel")
        val picture: PictureModel?
            get() = content

        fun getPicture(): PictureModel? = content

        override var attachmentsWrapper: AttachmentsWrapper?
            get() = super.attachmentsWrapper
            set(value) {
                super.attachmentsWrapper = value
                content?.attachmentsWrapper = value
            }

        override val width: Int
            get() = content?.width ?: 0

        override val height: Int
            get() = content?.height ?: 0

        /**
         * The picture as a tile: its small version, else the picture itself.
         */
        override val tileLink: String
            get() = content?.thumbLink?.takeIf { it.isNotEmpty() } ?: content?.link ?: ""

        override val previewUrl: String?
            get() = content?.thumbLink

        override var parentActionBarInfo: ActionBarInfo?
            get() = super.parentActionBarInfo
            set(value) {
                super.parentActionBarInfo = value
                content?.setParentActionBarInfo(value)
            }

        override fun setListParams(listParams: ApiParams) {
            super.setListParams(listParams)
            content?.setListParams(listParams)
        }

        override fun newContent(json: JSONObject?): PictureModel = json?.let { PictureModel(it) } ?: PictureModel()

        override fun createEditView(context: Context): AttachEditView = PictureAttachEditView(context)

        override fun show(activity: AppActivity, list: ArrayList<PictureModel>, item: PictureModel) {
            activity.showPicture(list, item, type, 0, list.size, mListParams)
        }
    }

    /**
     * A video of the site (type 25): a tile with its preview that opens the player.
     */
    class VideoAttachModel : ViewerTileAttachModel<VideoModel>() {
        @ModelField
        override var content: VideoModel? = null

        override fun init() {
            super.init()
            type = ObjectConst.TYPE.VIDEO
        }

        val video: VideoModel?
            get() = content

        override val width: Int
            get() = content?.getWidth() ?: 0

        override val height: Int
            get() = content?.getHeight() ?: 0

        override val tileLink: String
            get() = content?.previewPicture ?: ""

        override val previewUrl: String?
            get() = content?.getPreviewTinyPicture()

        override fun setListParams(listParams: ApiParams) {
            super.setListParams(listParams)
            content?.listParams = listParams
        }

        override fun newContent(json: JSONObject?): VideoModel = json?.let { VideoModel(it) } ?: VideoModel()

        override fun show(activity: AppActivity, list: ArrayList<VideoModel>, item: VideoModel) {
            activity.showVideo(list, item, false, 0, list.size, mListParams)
        }
    }

    /**
     * A video of an outside host (type 82), attached by its link: a tile that opens its player
     * page.
     */
    class ExternalVideoAttachModel : TileAttachModel<ExternalVideoModel>() {
        @ModelField
        override var content: ExternalVideoModel? = null

        override fun init() {
            super.init()
            type = ObjectConst.TYPE.EXTERNAL_VIDEO
        }

        val externalVideo: ExternalVideoModel?
            get() = content

        override val width: Int
            get() = content?.getWidth() ?: 0

        override val height: Int
            get() = content?.getHeight() ?: 0

        override val tileLink: String
            get() = content?.getPreviewPicture() ?: ""

        override val previewUrl: String?
            get() = content?.getPreviewPicture()

        override fun newContent(json: JSONObject?): ExternalVideoModel =
            json?.let { ExternalVideoModel(it) } ?: ExternalVideoModel()

        override fun openContent(context: Context, item: ExternalVideoModel) {
            val intent = Intent(context, YoutubeVideoActivity::class.java)
            intent.putExtra("external_video", item)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * A music file (type 6): a row with the track's player.
     */
    class MusicAttachModel : ContentAttachModel<MusicModel>() {
        @ModelField
        override var content: MusicModel? = null

        override fun init() {
            super.init()
            type = ObjectConst.TYPE.MUSIC
        }

        val audio: MusicModel?
            get() = content

        override val previewUrl: String?
            get() = content?.cover

        override fun newContent(json: JSONObject?): MusicModel = json?.let { MusicModel(it) } ?: MusicModel()

        override fun createEditView(context: Context): AttachEditView = MusicAttachEditView(context)

        override fun display(context: Context): View {
            val view = MusicView(context)
            if (content != null) {
                view.setModel(this)
                content?.setView(view)
                view.playButton.setOnClickListener { Observation.getInstance().post(Observation.ACTION_PLAY_MUSIC, content) }
            }
            return view
        }
    }

    /**
     * A voice message of a mail message (its "voice"): the bubble with the player, the waveform
     * and the speed; a tap on play posts event 66.
     */
    class VoiceAttachModel : ContentAttachModel<VoiceModel>() {
        @ModelField
        override var content: VoiceModel? = null

        override fun newContent(json: JSONObject?): VoiceModel = VoiceModel().also { model -> json?.let { model.setAttributes(it) } }

        override fun display(context: Context): View = content?.display(context) ?: View(context)
    }

    /**
     * Any other file (type 5): a row with its name that opens the file's page.
     */
    class FileAttachModel : AttachModel() {
        override fun init() {
            super.init()
            type = ObjectConst.TYPE.FILE
        }

        override fun createEditView(context: Context): AttachEditView = FileAttachEditView(context)

        override fun display(context: Context): View {
            val view = FileView(context)
            view.setModel(this)
            view.setOnClickListener {
                if (!TextUtils.isEmpty(url)) FileActivity.start(context, this, null)
            }
            return view
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AttachModel> = PJModel.parcelableCreator<AttachModel>()

        /**
         * An empty attachment of the type; null for a type the app has no attachment for.
         */
        @JvmStatic
        fun create(type: Int): AttachModel? {
            val model: AttachModel = when (type) {
                ObjectConst.TYPE.FILE -> FileAttachModel()
                ObjectConst.TYPE.MUSIC -> MusicAttachModel()
                ObjectConst.TYPE.PICTURE -> PictureAttachModel()
                ObjectConst.TYPE.VIDEO -> VideoAttachModel()
                ObjectConst.TYPE.EXTERNAL_VIDEO -> ExternalVideoAttachModel()
                else -> return null
            }
            model.type = type
            return model
        }

        /**
         * Reads an attachment that pack wrote, of the class its type names; null for a type the
         * app has no attachment for.
         */
        @JvmStatic
        fun factUnpack(stream: AbstractSerializedData, exception: Boolean): AttachModel? {
            stream.readInt32(exception)
            val type = stream.readInt32(exception)
            val model = create(type) ?: return null
            model.unpackBody(stream, exception)
            return model
        }
    }
}
