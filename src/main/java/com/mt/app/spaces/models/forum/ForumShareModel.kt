package com.mt.app.spaces.models.forum

import android.os.Parcelable
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.diary.DiaryShareModel
import org.json.JSONObject

/**
 * A shared forum topic. Its widget has the diary share's shape (time, community, author, header,
 * subject and the main attach widget), and it is shown the same way.
 */
class ForumShareModel : DiaryShareModel {

    constructor() : super()
    constructor(data: AbstractSerializedData?, exception: Boolean) : super(data, exception)
    constructor(json: String?) : super(json)
    constructor(json: JSONObject?) : super(json)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<ForumShareModel>()
    }
}
