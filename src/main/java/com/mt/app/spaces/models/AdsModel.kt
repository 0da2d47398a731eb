/*
 * Represents an ad slot in a sorted list, identified only by its index, and display returns null,
 * so it supplies no view of its own. Equality and content checks compare the index alone, and
 * compareTo orders ads among themselves by index.
 */
package com.mt.app.spaces.models

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel

class AdsModel(var index: Int) : BaseModel() {

    public override var sortValue: Double = SORT_INIT_ID

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    public override fun init() {
        super.init()

        sortValue = SORT_INIT_ID
    }

    public override fun equals(other: Any?): Boolean {
        return if (other !is AdsModel) {
            false
        } else index == other.index

    }

    public override fun display(context: Context): View? {
        return null
    }

    public override fun areContentsTheSame(o: Any): Boolean {
        return if (o !is AdsModel) {
            false
        } else index == o.index
    }

    /**
     * Ads compare by ascending index. Against other models, when neither sortValue is still
     * SORT_INIT_ID, the larger sortValue comes first: this at 5.0 against 3.0 gives
     * 3.0.compareTo(5.0) = -1. Values within 1e-10 of each other return 1 instead of 0. In every
     * other case the result is 0.
     */
    public override fun compareTo(another: SortedModel): Int {
        if (another is AdsModel) {
            return index.compareTo(another.index)
        } else if (this.sortValue != SORT_INIT_ID && another!!.sortValue != SORT_INIT_ID) {
            return if (Math.abs(another.sortValue - this.sortValue) < 1e-10)
                1
            else
                another.sortValue.compareTo(this.sortValue)
        }

        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
