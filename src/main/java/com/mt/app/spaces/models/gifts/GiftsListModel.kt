/*
 * Groups GiftModel entries with a count and three links: list, buy-gift and more. All are filled
 * from the keys in Contract. display hands the whole model to a GiftsListView for rendering, and
 * CREATOR supports Parcelable transfer.
 */
package com.mt.app.spaces.models.gifts

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.gifts.GiftsListView

class GiftsListModel : BaseModel() {
    @ModelField(json = Contract.GIFTS)
    var gifts = ArrayList<GiftModel>()

    /**
     * count is read separately from gifts, so it can differ from gifts.size.
     */
    @ModelField(json = Contract.COUNT)
    var count = 0

    @ModelField(json = Contract.LIST_LINK)
    var listURL = ""

    @ModelField(json = Contract.BUY_GIFT_LINK)
    var buyGiftURL = ""

    @ModelField(json = Contract.MORE_LINK)
    var moreURL = ""

    public override fun clone() = super.clone()

    /**
     * GiftsListView gets this model through setModel and does its own rendering from it.
     */
    override fun display(context: Context): View = GiftsListView(context).apply { setModel(this@GiftsListModel) }

    object Contract : BaseModel.Contract() {
        const val GIFTS = "gifts"
        const val COUNT = "count"
        const val LIST_LINK = "list_link"
        const val BUY_GIFT_LINK = "buy_gift_link"
        const val MORE_LINK = "more_link"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
