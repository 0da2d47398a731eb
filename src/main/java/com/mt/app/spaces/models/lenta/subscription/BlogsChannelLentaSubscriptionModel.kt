/*
 * Adds a logo picture, read from the "logo" key, to the feed subscription model. The model is
 * shown through BlogsChannelLentaSubscriptionView.
 */
package com.mt.app.spaces.models.lenta.subscription

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.views.lenta.subscription.BlogsChannelLentaSubscriptionView

/**
 * A blogs channel the feed is subscribed to.
 */
class BlogsChannelLentaSubscriptionModel : LentaSubscriptionModel() {
    /**
     * This Contract extends BaseModel.Contract, so it declares only the LOGO key of its own.
     */
    object Contract : BaseModel.Contract() {
        const val LOGO = "logo"
    }

    /**
     * Stays null when the JSON carries no logo.
     */
    @ModelField(json = Contract.LOGO)
    var logo: PreviewPictureModel? = null

    /**
     * A new view is built and bound to this model on every call.
     */
    override fun display(context: Context): View {
        return BlogsChannelLentaSubscriptionView(context).also { it.setModel(this) }
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<BlogsChannelLentaSubscriptionModel>()
    }
}
