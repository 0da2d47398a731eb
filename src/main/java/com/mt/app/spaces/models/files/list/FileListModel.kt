/*
 * Models one file in a file list, with each field tied to a JSON key from Contract. The
 * HTML-marked name and description are read back through getHtml, the URL and type are exposed
 * through FileWithURL, and display binds the model to a new FileListView. Entries sort by
 * sortValue, largest first, when both sides have one set, and otherwise by outerId.
 */
package com.mt.app.spaces.models.files.list

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.FileWithURL
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.views.files.list.FileListView
import java.io.IOException
import kotlin.math.abs
import org.json.JSONObject

class FileListModel(params: JSONObject) : BaseModel(params), FileWithURL {

    object Contract: BaseModel.Contract() {
        const val ID = "nid"
        const val SORT_VALUE = "sort_value"
        const val TYPE = "type"
        const val PREVIEW = "preview"
        const val WEIGHT = "weight"
        const val NAME = "filename"
        const val EXT = "fileext"
        const val ADULT = "adult"
        const val ICON = "icon"
        const val COMMENTS_CNT = "commentsCnt"
        const val SHARES_CNT = "sharesCnt"
        const val DOWNLOADS_CNT = "downloadsCnt"
        const val DESCR = "description"
        const val URL = "URL"
    }

    @ModelField(json = Contract.ID)
    override var outerId: Int = 0
    /**
     * Starts at SORT_INIT_ID, which compareTo treats as unset.
     */
    override @ModelField(json = Contract.SORT_VALUE)
    var sortValue: Double = SORT_INIT_ID

    @ModelField(json = Contract.TYPE)
    private var mType: Int = 0
    @ModelField(json = Contract.PREVIEW)
    var preview: PreviewPictureModel? = null
        private set
    @ModelField(json = Contract.WEIGHT)
    var weight: String? = null
        private set
    @BaseModel.HTML
    @ModelField(json = Contract.NAME)
    private var mName: String? = null
    @ModelField(json = Contract.EXT)
    var ext: String? = null
        private set
    @ModelField(json = Contract.ADULT)
    private var mAdult: Int = 0
    @ModelField(json = Contract.ICON)
    var icon: String? = null
        private set
    @ModelField(json = Contract.COMMENTS_CNT)
    var commentsCnt: Int = 0
        private set
    @ModelField(json = Contract.SHARES_CNT)
    var sharesCnt: Int = 0
        private set
    @ModelField(json = Contract.DOWNLOADS_CNT)
    var downloadsCnt: Int = 0
        private set
    @BaseModel.HTML
    @ModelField(json = Contract.DESCR)
    private var mDescr: String? = null
    @ModelField(json = Contract.URL)
    private var url: String? = null

    /**
     * Resets fields to defaults; outerId -1 and icon "bin" mean an entry without data shows
     * files/bin_2x.png as its icon.
     */
    public override fun init() {
        super.init()
        outerId = -1
        mType = 0
        preview = null
        weight = ""
        mName = ""
        ext = ""
        mAdult = 0
        icon = "bin"
        commentsCnt = 0
        sharesCnt = 0
        downloadsCnt = 0
        mDescr = ""
        sortValue = SORT_INIT_ID
    }

    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        return this
    }

    val name: String
        get() = getHtml("mName").toString()

    val MType: Int
        get() = mType

    /**
     * Any positive adult value counts as adult, while 0 or a negative value does not.
     */
    val isAdult: Boolean
        get() = mAdult > 0

    override val fileURL: String?
        get() = url
    
    override val type: Int
        get() = mType

    override fun clone(): Any {
        return super.clone()
    }

    override fun display(context: Context): View? {
        val fileListView = FileListView(context)
        fileListView.setModel(this)
        return fileListView
    }

    @get:Throws(IOException::class)
    val iconDrawable: Drawable
        get() = SpacesApp.getInstance().assets.open("files/" + icon + "_2x.png").use { Drawable.createFromStream(it, null)!! }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<FileListModel>()
    }

    fun getDescr(): String {
        return getHtml("mDescr").toString()
    }

    /**
     * When both sortValues are set, larger values come first: this 2.0 against another 5.0 gives
     * 5.0.compareTo(2.0) = 1, so this sorts after; values closer than 1e-10 return -1.
     */
    override fun compareTo(another: SortedModel): Int {
        if (sortValue != SORT_INIT_ID && another!!.sortValue != SORT_INIT_ID) {
            return if (abs(another.sortValue - sortValue) < 0.0000000001){
                -1
            } else {
                (another.sortValue).compareTo(sortValue)
            }
        }
        // If either sortValue is unset, FileListModels fall back to ascending outerId, so 3 comes
        // before 7; any other SortedModel compares equal.
        if (another is FileListModel) {
            return outerId.compareTo(another.outerId)
        }
        return 0
    }
}
