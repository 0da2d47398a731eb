/*
 * Describes one file's page: its name and audio tags, type and extension data, owner, slider and
 * preview, player attachment, folder widget, download box, shared-folder links, action bar and
 * messages. Most fields are tied to JSON keys by @ModelField, and setAttributes fills the rest by
 * hand after the base mapping has run. It also copies the slider's API parameters and index into
 * the preview. display wraps the model in a FilePageView, and getItemActions builds the file's
 * context menu from its type, id and preview state.
 */
package com.mt.app.spaces.models.files

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.ComplainController
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.models.ActionBarInfoModel
import com.mt.app.spaces.models.ActionBarModel
import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.models.MessageBoxModel
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.files.dir.DirInlineModel
import com.mt.app.spaces.views.files.FilePageView

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

class FilePageModel : BaseModel {
    @Throws(CloneNotSupportedException::class)
    override fun clone() = super.clone()

    /**
     * The id is read from the "nid" key, and DownloadBoxModel uses the same constant.
     */
    @ModelField(json = Contract.ID)
    override var outerId: Int = 0
    /**
     * No JSON key is given for commentType.
     */
    @ModelField
    var commentType: Int = 0
    @ModelField(json = Contract.TYPE)
    var type: Int = 0
        private set
    @HTML
    @ModelField(json = Contract.NAME)
    private var mName: String? = null
    @ModelField(json = Contract.ARTIST)
    private var mArtist: String? = null
    @ModelField(json = Contract.TITLE)
    private var mTitle: String? = null
    @ModelField(json = Contract.ALBUM)
    private var mAlbum: String? = null
    @ModelField(json = Contract.EXT)
    var ext: String? = null
        private set
    @ModelField(json = Contract.ICON)
    var icon: String? = null
        private set
    @ModelField(json = Contract.COMPAT)
    var compat: String? = null
        private set
    @ModelField(json = Contract.EXT_TYPE)
    var extType: Int = 0
        private set
    @ModelField(json = Contract.TRACK_URL)
    var trackURL: String? = null
        private set
    @ModelField(json = Contract.ARTIST_URL)
    var artistURL: String? = null
        private set
    @ModelField(json = Contract.ALBUM_URL)
    var albumURL: String? = null
        private set
    @ModelField(json = Contract.DESCR)
    var descr: String? = null
        private set
    @ModelField(json = Contract.CTIME)
    var cTime: String? = null
        private set
    /**
     * Declared without a JSON key. It is filled by hand in setAttributes from the "shZDirs" array.
     */
    @ModelField
    private var mSZDirs: MutableList<LinkModel>? = null
    /**
     * Exposes the same mutable list, not a copy, so callers can change the model's contents
     * through it.
     */
    val sZDirs: MutableList<LinkModel>?
        get() = mSZDirs
    @ModelField(json = Contract.DIR_CAPTION)
    var dirCaption: String? = null
        private set
    @ModelField(json = Contract.ADULT)
    private var mAdult: Int = 0
    @ModelField(json = Contract.OWNER)
    var ownerModel: AuthorUserModel? = null
        private set
    @ModelField(json = Contract.CHECKED_USER)
    var checkedUser: AuthorUserModel? = null
        private set
    @ModelField(json = Contract.SLIDER)
    var sliderModel: FileSliderModel? = null
        private set
    @ModelField(json = Contract.PREVIEW)
    var previewModel: FilePreviewModel? = null
        private set
    /**
     * Declared without a JSON key. It is set in setAttributes from the "player" object through
     * Toolkit.getAttachmentFromMail.
     */
    @ModelField
    var playerModel: AttachModel? = null
        private set
    @ModelField(json = Contract.DIR_WIDGET)
    var dirModel: DirInlineModel? = null
        private set
    @ModelField(json = Contract.DOWNLOAD_BOX)
    var downloadBox: DownloadBoxModel? = null
        private set
    @ModelField(json = Contract.CHANGE_SZ_URL)
    var changeSZURL: LinkModel? = null
        private set
    @ModelField(json = Contract.ADD_SZ_URL)
    var addSZURL: LinkModel? = null
        private set
    @ModelField(json = Contract.UNSHARE_URL)
    var unshareURL: LinkModel? = null
        private set
    @ModelField(json = Contract.ACTION_BAR)
    var actionBarModel: ActionBarModel? = null
    @ModelField(json = Contract.ACTION_BAR_INFO)
    var actionBarInfoModel: ActionBarInfoModel? = null
    @ModelField(json = Contract.MESSAGES)
    var messages: ArrayList<MessageBoxModel>? = null
        private set
    @ModelField
    var readURL: String? = null
    /**
     * Each of these getters passes the backing field's name as a string, so the strings must stay
     * in step with the private property names.
     */
    val name
        get() = getHtml("mName").toString()
    val artist
        get() = getHtml("mArtist").toString()

    val title
        get() = getHtml("mTitle").toString()

    val album
        get() = getHtml("mAlbum").toString()

    @get:Throws(IOException::class)
    val iconDrawable: Drawable
        get() {
            // Opening an asset that does not exist throws IOException, which is declared on the
            // getter.
            // If the stream cannot be decoded into a drawable, the !! throws a
            // NullPointerException.
            return SpacesApp.getInstance().assets.open("files/" + icon + "_2x.png").use { Drawable.createFromStream(it, null)!! }
        }
    /**
     * Any positive value counts as adult. Zero and negative values do not.
     */
    val isAdult: Boolean
        get() = mAdult > 0

    /**
     * CONSTRUCTORS
     */

    constructor() : super()

    /**
     * @param attributes Данные модели
     */
    constructor(attributes: JSONObject) : super(attributes)

    /**
     * Sets defaults before any attributes are applied. The icon falls back to "bin", which
     * iconDrawable turns into "files/bin_2x.png". mSZDirs and messages get empty lists so that
     * later code can add to them.
     */
    override fun init() {
        super.init()
        outerId = type
        type = 0
        mName = ""
        ext = ""
        icon = "bin"
        cTime = ""
        dirCaption = ""
        ownerModel = null
        checkedUser = null
        sliderModel = null
        previewModel = null
        dirModel = null
        mSZDirs = java.util.ArrayList()
        downloadBox = null
        changeSZURL = null
        addSZURL = null
        unshareURL = null
        messages = java.util.ArrayList()
    }

    override fun display(context: Context): View {
        val view = FilePageView(context)
        view.setModel(this)
        return view
    }

    /**
     * Runs the base mapping first, so that previewModel and sliderModel are already set when they
     * are linked below.
     */
    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        try {
            // Both checks are needed because the key may be missing or may hold JSON null. Each
            // array element becomes a LinkModel appended to mSZDirs. A second call adds the
            // entries again rather than replacing them.
            if (json.has("shZDirs") && !json.isNull("shZDirs")) {
                val shZDirs = json.getJSONArray("shZDirs")
                if (shZDirs.length() > 0) {
                    for (`object` in Toolkit.iterateJSONArray(shZDirs)) {
                        val model = LinkModel()
                        model.setAttributes(`object`)
                        mSZDirs!!.add(model)
                    }
                }
            }
            // Unlike shZDirs, an explicit JSON null is not filtered out here, so getJSONObject
            // would throw and end up in the catch below.
            if (json.has("player")) {
                playerModel = Toolkit.getAttachmentFromMail(json.getJSONObject("player"))
            }
            // The preview is linked to the slider only when both were parsed. It then takes the
            // slider's API parameters and its index, so both describe the same position.
            if (previewModel != null && sliderModel != null) {
                previewModel!!.setApiParams(sliderModel!!.apiParams)
                previewModel!!.index = sliderModel!!.index
            }
        } catch (e: JSONException) {
            val s = "FILE PAGE MODEL ERROR $e"
        }

        return this
    }

    /**
     * Always starts with a complaint action. A second action is added only when a preview exists.
     * For example, a null preview gives one item, a hidden preview gives complaint plus open, and
     * a visible preview gives complaint plus hide.
     */
    fun getItemActions(hideProcessor: AttachModel.HideProcessor): List<ItemAction> = ArrayList<ItemAction>().apply {
        val model = this@FilePageModel
        add(ItemAction()
                .setName(SpacesApp.s(R.string.complaint))
                .setIcon(R.drawable.ic_complaint)
                .setTextColor(R.color.red_to_black)
                .setRun {
                    // The complaint reasons are fetched for this file type first. Only when they
                    // arrive are they shown, together with the type, the id and the hide
                    // processor.
                    ComplainController.getReasons(model.type) { reasons ->
                        ComplainController.showReasons(reasons, model.type, model.outerId, hideProcessor)
                    }
                })
        if (previewModel == null) {
            return@apply
        }
        if (previewModel!!.hidden) {
            add(ItemAction()
                    .setName(SpacesApp.s(R.string.open))
                    .setIcon(R.drawable.ic_eye)
                    .setTextColor(R.color.grey_to_black)
                    .setRun {
                        // The hide processor is told to reveal the model only from the
                        // controller's callback, after the reveal request has completed.
                        FilesController.revealFile(model.type, model.outerId) {
                            hideProcessor.reveal(model)
                        }
                    })
        } else {
            add(ItemAction()
                    .setName(SpacesApp.s(R.string.hide))
                    .setIcon(R.drawable.ic_no_eye)
                    .setTextColor(R.color.grey_to_black)
                    .setRun {
                        // Here the processor's hide is likewise called only from the controller's
                        // completion callback.
                        FilesController.hideFile(model.type, model.outerId) {
                            hideProcessor.hide(model)
                        }
                    })
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<FilePageModel>()
    }

    object Contract : BaseModel.Contract() {
        const val ID = "nid"

        const val TYPE = "type"

        const val NAME = "filename"

        const val EXT = "fileext"

        const val ICON = "icon"

        const val COMPAT = "compat"

        const val EXT_TYPE = "extType"

        const val TITLE = "title"

        const val ARTIST = "artist"

        const val ALBUM = "album"

        const val DESCR = "descr"

        const val CTIME = "ctime"

        const val DIR_CAPTION = "dirCaption"

        const val ADULT = "adult"

        const val OWNER = "owner"

        /**
         * The slider is read from the "sliderW" key.
         */
        const val SLIDER = "sliderW"

        const val PREVIEW = "preview"

        const val PLAYER = "player"

        const val DIR_WIDGET = "dir"

        const val DOWNLOAD_BOX = "downloadBox"

        const val CHANGE_SZ_URL = "changeShZDirLink"

        const val ADD_SZ_URL = "addShZDirLink"

        const val UNSHARE_URL = "unshareLink"

        const val ARTIST_URL = "catArtistURL"

        const val ALBUM_URL = "catAlbumURL"

        const val TRACK_URL = "catTrackURL"

        /**
         * This value matches the literal "shZDirs" that setAttributes reads, and the field itself
         * carries no key.
         */
        const val SZ_DIRS = "shZDirs"

        const val CHECKED_USER = "checked_by_user_widget"

        const val ACTION_BAR = "actionBar"

        const val ACTION_BAR_INFO = "actionBarInfo"

        const val MESSAGES = "msgs"
    }
}
