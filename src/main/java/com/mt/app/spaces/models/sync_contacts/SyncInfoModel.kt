/*
 * Defines a list row that carries a text note instead of a contact and sorts among contact rows by
 * its seen flag and its begin flag. The seen flag is fixed at construction, text equality drives
 * content comparison, and parcelling goes through the shared generic creator.
 */
package com.mt.app.spaces.models.sync_contacts

import android.os.Parcelable
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel

class SyncInfoModel : SyncItem {
    var text: String = ""
    override var isSeen: Boolean = false
        /**
         * Only the constructor assigns this, so a row cannot change sides in the sort order after
         * it is built.
         */
        private set(value) { field = value }
    var isBeginInfo: Boolean = false
    override var outerId: Int = -1
    override var sortValue: Double = -Double.MAX_VALUE

    constructor(string: String, seen: Boolean) : super() {
        this.text = string
        this.isSeen = seen
    }

    /**
     * Rows built here keep empty text and an unseen flag, and differ from one another only by the
     * begin flag.
     */
    constructor(begin: Boolean) : super() {
        isBeginInfo = begin
    }

    override fun attachToAdapter(adapter: BaseRecyclerAdapter<*, out SortedModel>) {
        // Info rows need nothing from the adapter
    }

    override fun areContentsTheSame(o: Any): Boolean {
        // The seen flag is left out, so two rows with the same text and begin flag count as equal
        // content even when one is seen and one is not.
        return o is SyncInfoModel && text == o.text && isBeginInfo == o.isBeginInfo
    }

    /**
     * Against a contact, this row comes first unless it is unseen and the contact is seen; for
     * example, unseen against seen returns 1.
     */
    override fun compareTo(other: SortedModel): Int {
        return when (other) {
            is SyncContactModel -> {
                if (isSeen == other.isSeen) {
                    -1
                } else if (isSeen) {
                    -1
                } else 1
            }
            is SyncInfoModel -> {
                // Between two info rows, an unseen row comes before a seen one, and when both
                // flags match the begin row comes first.
                if (isSeen == other.isSeen && isBeginInfo == other.isBeginInfo) {
                    0
                } else if (isSeen == other.isSeen) {
                    if (isBeginInfo) -1 else 1
                } else if (!isSeen) {
                    -1
                } else 1
            }
            else -> 0
        }
    }

    override fun toString(): String {
        return "$text ${if (isSeen) 1 else 0}"
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<SyncInfoModel>()
    }

}
