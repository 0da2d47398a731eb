package com.mt.app.spaces.models.lenta.subscription

import android.view.View
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField

/**
 * An author the feed is subscribed to (api/lenta getAuthors): a user, a community or a blogs
 * channel, each shown by its own view through display(). In the record list a row also has a back
 * button (backListener); in the blocked list it offers unblocking.
 */
abstract class LentaSubscriptionModel : BaseModel() {
    open class Contract : BaseModel.Contract() {
        companion object {
            const val AUTHOR_TYPE = "author_type"
            const val AUTHOR_ID = "author_id"
            const val NAME = "name"
            const val URL = "url"
            const val SURE_DELETE_MESSAGE = "sure_delete_message"
        }
    }

    @ModelField(json = Contract.AUTHOR_TYPE)
    var authorType: Int = 0

    @ModelField(json = Contract.AUTHOR_ID)
    var authorId: Long = 0

    @ModelField(json = Contract.NAME)
    var name: String? = null

    @ModelField(json = Contract.URL)
    var url: String? = null

    @ModelField(json = Contract.SURE_DELETE_MESSAGE)
    var sureDeleteMessage: String? = null

    var isInRecordList: Boolean = false

    var isInBlockedList: Boolean = false

    var backListener: View.OnClickListener? = null

    override fun clone(): Any {
        return super.clone()
    }
}
