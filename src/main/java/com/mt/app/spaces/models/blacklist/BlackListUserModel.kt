/*
 * Holds one blacklisted user, with the user widget, an id read from the nid key and a time, and
 * orders entries for sorting.
 */
package com.mt.app.spaces.models.blacklist

import android.os.Parcelable

import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel

class BlackListUserModel : BaseModel() {

    @ModelField(json = Contract.USER)
    var user: AuthorUserModel? = null
        private set

    @ModelField(json = Contract.ID)
    override var outerId: Int = -1

    @ModelField(json = Contract.TIME)
    val time: String = ""

    override fun clone(): Any = super.clone()

    override fun compareTo(other: SortedModel): Int {
        return if (other is BlackListUserModel) {
            // Reverses the usual order so higher ids come first: with this id 5 and other 9,
            // 9.compareTo(5) gives 1 and this sorts after. Any other model type yields -1.
            return other.outerId.compareTo(outerId)
        } else -1
    }

    object Contract : BaseModel.Contract() {
        const val USER = "user"
        const val ID   = "nid"
        const val TIME = "time"
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.Companion.parcelableCreator<BlackListUserModel>()
    }

}
