/*
 * Adds a user's avatar, online status, real name and surname, age, city and last visit to the
 * shared subscription fields, each bound to its JSON key by @ModelField; display() hands the model
 * to a user view. Age and last visit are held as text, not numbers.
 */
package com.mt.app.spaces.models.lenta.subscription

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.models.user.OnlineStatusModel
import com.mt.app.spaces.views.lenta.subscription.UserLentaSubscriptionView

/**
 * A user the feed is subscribed to.
 */
class UserLentaSubscriptionModel : LentaSubscriptionModel() {
    /**
     * Inside this class, Contract names this object, so the annotations below take its keys rather
     * than the base class's.
     */
    object Contract : BaseModel.Contract() {
        const val AVATAR = "avatar"
        const val ONLINE_STATUS = "online_status"
        const val REAL_NAME = "real_name"
        const val REAL_SURNAME = "real_surname"
        const val AGE = "age"
        const val CITY = "city"
        const val LAST_VISIT = "last_visit"
    }

    @ModelField(json = Contract.AVATAR)
    var avatar: PreviewPictureModel? = null

    @ModelField(json = Contract.ONLINE_STATUS)
    var onlineStatus: OnlineStatusModel? = null

    @ModelField(json = Contract.REAL_NAME)
    var realName: String? = null

    @ModelField(json = Contract.REAL_SURNAME)
    var realSurname: String? = null

    @ModelField(json = Contract.AGE)
    var age: String? = null

    @ModelField(json = Contract.CITY)
    var city: String? = null

    @ModelField(json = Contract.LAST_VISIT)
    var lastVisit: String? = null

    override fun display(context: Context): View {
        // Makes a new view on each call; setModel gives it this model to fill itself from.
        return UserLentaSubscriptionView(context).also { it.setModel(this) }
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<UserLentaSubscriptionModel>()
    }
}
