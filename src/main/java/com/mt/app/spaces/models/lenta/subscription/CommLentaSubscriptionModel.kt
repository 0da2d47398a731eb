/*
 * Adds a community's logo, member count and privacy flag to the shared subscription fields, each
 * bound to its JSON key by @ModelField; display() hands the whole model to a community view.
 */
package com.mt.app.spaces.models.lenta.subscription

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.views.lenta.subscription.CommLentaSubscriptionView

/**
 * A community the feed is subscribed to.
 */
class CommLentaSubscriptionModel : LentaSubscriptionModel() {
    object Contract : BaseModel.Contract() {
        const val LOGO = "logo"
        const val USERS_CNT = "users_cnt"
        const val PRIVATE = "private"
    }

    @ModelField(json = Contract.LOGO)
    var logo: PreviewPictureModel? = null

    @ModelField(json = Contract.USERS_CNT)
    var usersCnt: String? = null

    @ModelField(json = Contract.PRIVATE)
    var isPrivateGroup: Boolean = false

    override fun display(context: Context): View {
        // Makes a fresh view on each call and passes it this model, which the view reads to fill
        // itself.
        return CommLentaSubscriptionView(context).also { it.setModel(this) }
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<CommLentaSubscriptionModel>()
    }
}
