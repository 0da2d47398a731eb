package com.mt.app.spaces.models.files

import android.os.Parcelable
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONObject

/**
 * A track of a playlist that a site page hands to the native player (JS "playlist" and
 * "playlistInsert"): what the page tells of it is all the player knows.
 */
class SiteTrackModel : MusicTrackModel {
    object Contract : BaseModel.Contract() {
        const val ID = "nid"
        const val TITLE = "title"
        const val ARTIST = "artist"
        const val COVER = "cover"
        const val URL = "url"
        const val DURATION = "duration"
        const val DOWNLOAD_URL = "downloadURL"
    }

    @ModelField(json = Contract.ID)
    override var outerId: Int = 0

    @ModelField(json = Contract.TITLE)
    override var title: String? = null

    @ModelField(json = Contract.ARTIST)
    override var artist: String? = null

    @ModelField(json = Contract.COVER)
    override var cover: String? = null

    @ModelField(json = Contract.URL)
    override var url: String? = null

    /**
     * The length in milliseconds.
     */
    @ModelField(json = Contract.DURATION)
    override var duration: Long = 0

    @ModelField(json = Contract.DOWNLOAD_URL)
    override var downloadURL: String? = null

    constructor() : super()

    constructor(attributes: JSONObject) : super(attributes)

    override fun init() {
        super.init()
        outerId = -1
        title = null
        artist = null
        cover = null
        url = null
        duration = 0
        downloadURL = null
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<SiteTrackModel>()
    }
}
